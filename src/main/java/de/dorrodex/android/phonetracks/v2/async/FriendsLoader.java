/*
 * Loads every stored Friend row in the background from the persistence adapter named "db". It
 * reuses cached data when starting again, if any is held.
 */
package de.dorrodex.android.phonetracks.v2.async;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.codeslap.persistence.Persistence;
import com.codeslap.persistence.SqlAdapter;

import de.dorrodex.android.phonetracks.bean.Friend;

import java.util.List;

public class FriendsLoader extends AsyncTaskLoader<List<Friend>> {

    private List<Friend> mData;

    public FriendsLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // When data is already cached it is delivered at once without a new query. Otherwise a
        // background load is forced.
        if (mData != null) {
            deliverResult(mData);
        } else {
            forceLoad();
        }
    }

    @Override
    public List<Friend> loadInBackground() {
        List<Friend> result = null;
        try {
            SqlAdapter sqlAdapter = Persistence.getAdapter(getContext(), "db");
            result = sqlAdapter.findAll(Friend.class);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Error loading friends", e);
        }
        return result;
    }

    @Override
    protected void onReset() {
        super.onReset();
        Log.d(getClass().getSimpleName(), "onReset");
        // Dropping the cache makes the next start run a fresh load.
        mData = null;
    }
}
