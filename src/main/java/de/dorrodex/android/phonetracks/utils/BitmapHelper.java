package de.dorrodex.android.phonetracks.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.dorrodex.android.phonetracks.helper.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches contact photos by lookup key; a photo not cached yet is loaded off the UI thread and
 * handed to the observer.
 */
public class BitmapHelper {

    private static BitmapHelper sInstance;

    /**
     * A contact without a photo is cached as null, so it is not looked up again.
     */
    private final Map<String, Bitmap> mCache = new HashMap<String, Bitmap>();

    /**
     * Synchronized so that two threads cannot create two separate caches.
     */
    public static synchronized BitmapHelper getInstance() {
        if (sInstance == null) {
            sInstance = new BitmapHelper();
        }
        return sInstance;
    }

    /**
     * Returns the cached photo, or null while it is being loaded (or when the contact has none).
     */
    public Bitmap getBitmap(final String lookupKey, final BitmapObserver observer, final Context context) {
        // containsKey, not a null check on get, tells a contact cached without a photo apart from
        // one not looked up yet.
        synchronized (mCache) {
            if (mCache.containsKey(lookupKey)) {
                return mCache.get(lookupKey);
            }
        }
        // The load runs off the calling thread. The caller gets null now and the bitmap later
        // through the observer.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream photo = Helper.getContactPhoto(context, lookupKey);
                Bitmap bitmap = photo == null ? null : BitmapFactory.decodeStream(photo);
                try {
                    if (photo != null) photo.close();
                } catch (IOException e) {
                    // the bitmap is already decoded
                }
                synchronized (mCache) {
                    mCache.put(lookupKey, bitmap);
                }
                // The observer only hears of a real photo. A view waiting on a contact without one
                // keeps what it shows.
                if (bitmap != null) {
                    observer.onBitmapLoaded(bitmap);
                }
            }
        }).start();
        return null;
    }
}
