/*
 * Shows the stored friends as a filterable, sortable list and lets the user add new friends from
 * the device contacts. Each onResume hides the content, rebuilds the footer and restarts loader 0.
 * onLoadFinished then fills the adapter, shows the content, rebuilds the menu and applies the sort
 * saved in the "sorting" and "order" preferences. Adding a friend goes from onClick through the
 * purchase and free-limit checks to pickContact; onActivityResult then hands the picked contact to
 * handleContact, which stores a Friend and restarts the loader. Selecting a friend, like adding
 * one, writes its id to "detail.tab.friend.id" and asks MainActivity to update its tabs.
 */
package de.dorrodex.android.phonetracks.v2.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.codeslap.persistence.Persistence;
import com.codeslap.persistence.SqlAdapter;

import de.dorrodex.android.phonetracks.ContactInformation;
import de.dorrodex.android.phonetracks.R;
import de.dorrodex.android.phonetracks.bean.Friend;
import de.dorrodex.android.phonetracks.helper.FlurryHelper;
import de.dorrodex.android.phonetracks.helper.Helper;
import de.dorrodex.android.phonetracks.helper.PurchaseHelper;
import de.dorrodex.android.phonetracks.v2.activities.MainActivity;
import de.dorrodex.android.phonetracks.v2.activities.SettingsActivity;
import de.dorrodex.android.phonetracks.v2.adapters.FriendAdapter;
import de.dorrodex.android.phonetracks.v2.async.FriendsLoader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.robotmedia.billing.BillingController;

public class FriendListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<List<Friend>>, View.OnClickListener {

    /**
     * Request code for the contact picker; onActivityResult only acts on results that carry it.
     */
    private static final int NEW_ENTRY = 0;
    /**
     * Active sort key, one of "alpha", "reminder" or "lastspoke"; any other value makes sort()
     * leave the adapter order untouched.
     */
    private String mCurrentSorting = "alpha";
    /**
     * Factor of +1 or -1 applied to every comparator result. With the default -1, alpha puts names
     * in reverse order: "Bea" vs "Al" compares positive, times -1 gives negative, so "Bea" comes
     * first.
     */
    private int mSortingSignum = -1;
    private View mContent;
    private View mLoading;
    /**
     * The current footer view, kept so that setupFooter can remove it before adding a new one.
     */
    private View mFooter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Restores the sort key and direction that onOptionsItemSelected saves, so the last choice
        // survives a restart of the fragment.
        mSortingSignum = prefs.getInt("order", -1);
        mCurrentSorting = prefs.getString("sorting", "alpha");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friendlist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContent = view.findViewById(R.id.content);
        mLoading = view.findViewById(R.id.loading);
        // The footer is added before setListAdapter because on older platform releases ListView
        // accepts footers only before an adapter is set.
        setupFooter();
        // Starts with an empty list; onLoadFinished replaces the data once the loader delivers it.
        setListAdapter(new FriendAdapter(getActivity(), new ArrayList<Friend>()));
        view.findViewById(R.id.no_friends_add_friend).setOnClickListener(this);
        Helper.setupRobotoTypeface(getActivity(), Helper.ROBOTO_FONT.ROBOTO_DEFAULT, R.id.search);
        Helper.setupRobotoTypeface(getActivity(), Helper.ROBOTO_FONT.ROBOTO_LIGHT, R.id.no_friends_text, R.id.no_friends_title);
        ((EditText) view.findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            // Each edit reruns the adapter filter with the full current text of the field, not
            // just the changed part.
            @Override
            public void afterTextChanged(Editable editable) {
                ((FriendAdapter) getListAdapter()).getFilter().filter(editable.toString());
            }
        });
    }

    private void setupFooter() {
        // Removing the old footer first keeps repeated calls, one per onResume, from stacking
        // footers under the list.
        if(mFooter != null) getListView().removeFooterView(mFooter);
        // Once the free contact limit is reached, the upgrade layout is used instead. Both layouts
        // need an add_friend view, because its click listener is set without a check.
        mFooter = LayoutInflater.from(getActivity()).inflate(Helper.maximumFreeContactsReached(getActivity()) ? R.layout.footer_upgrade : R.layout.footer_friendlist, null);
        mFooter.findViewById(R.id.add_friend).setOnClickListener(this);
        Helper.setupRobotoTypeface(getActivity(), Helper.ROBOTO_FONT.ROBOTO_DEFAULT, R.id.tap_here);
        Helper.setupRobotoTypeface(getActivity(), Helper.ROBOTO_FONT.ROBOTO_LIGHT, (TextView) mFooter.findViewById(R.id.add_contact));
        ((TextView) mFooter.findViewById(R.id.tap_here)).setText(Persistence.getAdapter(getActivity(), "db").count(Friend.class) > 0 ? R.string.tap_here : R.string.add_contact_hint);
        // Passing false makes the footer unselectable, so it never reaches onListItemClick; the
        // tap_here hint above changes once any Friend row is stored.
        getListView().addFooterView(mFooter, null, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The content stays hidden behind the loading view until onLoadFinished swaps them back.
        mContent.setVisibility(View.GONE);
        mLoading.setVisibility(View.VISIBLE);
        setupFooter();
        // restartLoader, unlike initLoader, discards any previous result, so every resume reloads
        // the friends from storage.
        getLoaderManager().restartLoader(0, null, this);

    }

    @Override
    public Loader<List<Friend>> onCreateLoader(int i, Bundle bundle) {
        // The same loader serves id 0 both from onResume and after handleContact stores a new
        // friend.
        return new FriendsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<Friend>> listLoader, List<Friend> friends) {
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
        mContent.setVisibility(View.VISIBLE);
        mLoading.setVisibility(View.GONE);
        // A null result leaves the adapter's previous data in place, but the check below still
        // treats it as empty.
        if(friends != null) {
            ((FriendAdapter) getListAdapter()).setFriends(friends);
            FlurryHelper.pack(getActivity(), "Friend Count", "Count", friends.size());
        }

        // With no friends, whether null or an empty list, the activity's tabs are set up again
        // with false.
        if(friends == null || friends.size() == 0) {
            ((MainActivity) getActivity()).setupTabs(false);
        }
        // Rebuilding the menu lets onCreateOptionsMenu see the new adapter count and either show
        // the items or clear them.
        getSherlockActivity().supportInvalidateOptionsMenu();
        // Sorting runs after setFriends so the fresh data gets the saved order.
        sort();
    }

    @Override
    public void onLoaderReset(Loader<List<Friend>> listLoader) {
    }

    @Override
    public void onClick(View view) {
        // The footer button and the empty-state button both land here. Having bought extra
        // contacts skips the limit check; otherwise the free limit decides between opening the
        // picker and a purchase request, which needs billing support reported by MainActivity.
        if(view.getId() == R.id.add_friend || view.getId() == R.id.no_friends_add_friend) {
            if(PurchaseHelper.hasPurchasedAdditionalContacts(getActivity())) {
                pickContact();
            } else {
                if(Helper.maximumFreeContactsReached(getActivity())) {
                    if(((MainActivity) getActivity()).billingSupported) {
                        BillingController.requestPurchase(getActivity(), "add.ten.contacts");
                    } else {
                        Toast.makeText(getActivity(), R.string.in_app_billing_unavailable, Toast.LENGTH_LONG).show();
                    }
                } else {
                    pickContact();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, meaning any result other than RESULT_OK, are ignored.
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == NEW_ENTRY) {
                handleContact(data);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // With an empty list the menu is left with no items at all, so sorting and searching are
        // unavailable until friends load.
        if(getListAdapter().getCount() == 0) {
            menu.clear();
        } else {
            inflater.inflate(R.menu.v2_friendlist, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.settings) {
            startActivity(new Intent(getActivity().getApplicationContext(), SettingsActivity.class));
        } else if(item.getItemId() == R.id.help) {
            Helper.showHelpDialog(getActivity());
        } else if(item.getItemId() == R.id.rate) {
            // The store link is built from a string resource, with the package name as its format
            // argument.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.rate_url, getActivity().getPackageName()))));
        } else if(item.getItemId() == R.id.feedback) {
            // Offers a chooser of apps that handle the mailto SENDTO intent, with the subject
            // preset.
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@contact.example")).putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject)), null));
        } else if(item.getItemId() == R.id.sort_alpha) {
            // Choosing the active key again flips the direction (-1 becomes 1); switching to
            // another key keeps the current direction. The choice is committed before sorting so
            // that onCreate restores it later.
            if("alpha".equals(mCurrentSorting)) mSortingSignum = -mSortingSignum;
            mCurrentSorting = "alpha";
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("sorting", "alpha").putInt("order", mSortingSignum).commit();
            sort();
        } else if(item.getItemId() == R.id.sort_last_spoke) {
            if("lastspoke".equals(mCurrentSorting)) mSortingSignum = -mSortingSignum;
            mCurrentSorting = "lastspoke";
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("sorting", "lastspoke").putInt("order", mSortingSignum).commit();
            sort();
        } else if(item.getItemId() == R.id.sort_reminder) {
            if("reminder".equals(mCurrentSorting)) mSortingSignum = -mSortingSignum;
            mCurrentSorting = "reminder";
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("sorting", "reminder").putInt("order", mSortingSignum).commit();
            sort();
        } else if(item.getItemId() == R.id.search) {
            // This only reveals the search field; the filtering itself happens in the TextWatcher
            // set up in onViewCreated.
            getView().findViewById(R.id.search).setVisibility(View.VISIBLE);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The footer comes after all items and cannot be selected, so position indexes the adapter
        // directly.
        Friend friend = (Friend) getListAdapter().getItem(position);
        // The selected id reaches the detail tab through this shared preference; MainActivity then
        // refreshes its tabs.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("detail.tab.friend.id", friend.getId()).commit();
        ((MainActivity) getActivity()).updateTabs(false);
    }

    private void handleContact(Intent data) {
        // Reads the lookup key, display name and phone flag of the contact URI returned by the
        // picker; the lookup key becomes the Friend id.
        Cursor cursor = getActivity().getContentResolver().query(data.getData(), new String[] {ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER}, null, null, null);
        try {
            // An empty cursor gets the same no-phone-number message as a contact without a phone
            // number.
            if(cursor.moveToFirst()) {
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                int hasPhoneNumber = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                if(hasPhoneNumber == 0) {
                    Toast.makeText(getActivity(), R.string.no_phone_number, Toast.LENGTH_LONG).show();
                } else {
                    ContactInformation information = ContactInformation.createFromLookupKey(getActivity(), id);
                    // When no contact information can be built from the lookup key, the picker
                    // reopens so the user can choose again.
                    if(information == null) {
                        Toast.makeText(getActivity(), R.string.invalid_contact, Toast.LENGTH_LONG).show();
                        pickContact();
                    } else {
                        SqlAdapter sqlAdapter = Persistence.getAdapter(getActivity(), "db");
                        Friend friend = new Friend();
                        friend.setId(id);
                        // New rows get call frequency -1 and snooze 0 before they are stored.
                        friend.setCallFrequency(-1);
                        friend.setSnooze(0);
                        sqlAdapter.store(friend);
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("detail.tab.friend.id", friend.getId()).commit();
                        ((MainActivity) getActivity()).updateTabs(false);
                    }
                }
            } else {
                Toast.makeText(getActivity(), R.string.no_phone_number, Toast.LENGTH_LONG).show();
            }
            // The loader restarts on every path through this method, so the list shows any friend
            // that was just stored.
            getLoaderManager().restartLoader(0, null, this);
        } finally {
            // The finally block closes the cursor even if showing a Toast or storing the friend
            // throws.
            cursor.close();
        }
    }

    private void pickContact() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        // The result arrives in onActivityResult under NEW_ENTRY.
        startActivityForResult(intent, NEW_ENTRY);
    }

    private void sort() {
        // Each comparator multiplies by mSortingSignum, so a single sign flip reverses whichever
        // key is active.
        if("alpha".equals(mCurrentSorting)) {
            ((FriendAdapter) getListAdapter()).sort(new Comparator<Friend>() {
                @Override
                public int compare(Friend friend1, Friend friend2) {
                    // The names come from contact information that is built again for both friends
                    // on every comparison.
                    ContactInformation contact1 = ContactInformation.createFromFriend(getActivity(), friend1);
                    ContactInformation contact2 = ContactInformation.createFromFriend(getActivity(), friend2);
                    return mSortingSignum * contact1.mName.compareTo(contact2.mName);
                }
            });
        } else if("reminder".equals(mCurrentSorting)) {
            ((FriendAdapter) getListAdapter()).sort(new Comparator<Friend>() {

                @Override
                public int compare(Friend friend, Friend friend2) {
                    // Reminder order is negated before the sign is applied, so with signum -1
                    // earlier reminders come first: 100 vs 200 gives compareTo -1, negated to 1,
                    // times -1 gives -1.
                    return mSortingSignum * (-((Long) friend.getNextReminder()).compareTo(friend2.getNextReminder()));
                }
            });
        } else if("lastspoke".equals(mCurrentSorting)) {
            ((FriendAdapter) getListAdapter()).sort(new Comparator<Friend>() {

                @Override
                public int compare(Friend friend, Friend friend2) {
                    ContactInformation contact1 = ContactInformation.createFromFriend(getActivity(), friend);
                    ContactInformation contact2 = ContactInformation.createFromFriend(getActivity(), friend2);
                    // Orders by each contact's last call, using that value's own compareTo.
                    return mSortingSignum * (contact1.lastCall.compareTo(contact2.lastCall));
                }
            });
        }
    }
}
