/*
 * Provides a fixed two-page pager. Page 0 is the friend list and page 1 is the friend fragment.
 * Both fragments are created once in the constructor and the same instances are returned on every
 * getItem call.
 */
package de.dorrodex.android.phonetracks.v2.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import de.dorrodex.android.phonetracks.v2.fragments.FriendFragment;
import de.dorrodex.android.phonetracks.v2.fragments.FriendListFragment;

public class MainFragmentAdapter extends FragmentPagerAdapter {

    private Context mContext;
    private FriendListFragment mFriendListFragment;
    private FriendFragment mFriendFragment;

    public MainFragmentAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
        mFriendListFragment = new FriendListFragment();
        mFriendFragment = new FriendFragment();
    }

    @Override
    public Fragment getItem(int i) {
        if (i == 0) {
            return mFriendListFragment;
        } else if (i == 1) {
            return mFriendFragment;
        } else {
            // Any index other than 0 or 1 gives null. The count of 2 keeps the pager within range.
            return null;
        }
    }

    @Override
    public int getCount() {
        return 2;
    }
}
