// Stand-in for the Flurry analytics agent: sessions and events are only written to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    /**
     * Only logs; the real agent sends analytics.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "onStartSession(" + context.getClass().getSimpleName() + ", " + apiKey + ")");
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "onEndSession(" + context.getClass().getSimpleName() + ")");
    }

    public static void onEvent(String name) {
        Log.d(TAG, "onEvent(" + name + ")");
    }

    public static void onEvent(String name, Map<String, String> params) {
        Log.d(TAG, "onEvent(" + name + ", " + params + ")");
    }
}
