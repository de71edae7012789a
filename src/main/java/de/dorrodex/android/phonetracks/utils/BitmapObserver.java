package de.dorrodex.android.phonetracks.utils;

import android.graphics.Bitmap;
import android.os.Handler;

import de.dorrodex.android.phonetracks.RoundImageView;

/**
 * Puts a loaded photo on its view through the UI handler, unless the view has been given to
 * another contact in the meantime (recycled list rows).
 */
public class BitmapObserver {

    private final RoundImageView mView;
    private final String mLookupKey;
    private final Handler mHandler;

    public BitmapObserver(RoundImageView view, String lookupKey, Handler handler) {
        mView = view;
        mLookupKey = lookupKey;
        mHandler = handler;
        // The tag marks the contact the view now belongs to. A later observer for the same view
        // overwrites it.
        mView.setTag(lookupKey);
    }

    public void onBitmapLoaded(final Bitmap bitmap) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the UI thread just before setting, so a late photo does not land on a
                // row reused for another contact.
                if (mLookupKey.equals(mView.getTag())) {
                    mView.setBitmap(bitmap);
                }
            }
        });
    }
}
