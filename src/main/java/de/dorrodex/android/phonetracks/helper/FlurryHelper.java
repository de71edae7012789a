/*
 * Sends analytics through the Flurry agent, starting a new thread for each agent call so the
 * caller does not wait. flurryStart and flurryEnd open and close a session for an activity, keyed
 * by the flurry_id string resource. pack logs a named event with string parameters.
 */
package de.dorrodex.android.phonetracks.helper;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import de.dorrodex.android.phonetracks.R;

import java.util.HashMap;
import java.util.Map;

public class FlurryHelper {
    public static void flurryStart(final Activity context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FlurryAgent.onStartSession(context, context.getString(R.string.flurry_id));
            }
        }).start();
    }

    public static void flurryEnd(final Activity context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FlurryAgent.onEndSession(context);
            }
        }).start();
    }

    /**
     * params alternate key, value, key, value, and each is turned into a string with
     * String.valueOf. For example, pack(a, "call", "length", 30) sends the event call with
     * {length=30}.
     */
    public static void pack(Activity activity, final String name, Object... params) {
        final Map<String, String> flurryParams = new HashMap<String, String>();
        try {
            // With an odd number of params, the last key has no value and reading it throws. The
            // catch logs the error and no event is sent.
            for (int i = 0, paramsLength = params.length; i < paramsLength; i += 2) {
                String key = String.valueOf(params[i]);
                String value = String.valueOf(params[i + 1]);
                flurryParams.put(key, value);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (flurryParams == null)
                        FlurryAgent.onEvent(name);
                    else
                        FlurryAgent.onEvent(name, flurryParams);
                }
            }).start();
        } catch (Exception e) {
            Log.e(FlurryHelper.class.getSimpleName(), "Error sending event", e);
        }
    }
}
