/*
 * Two static helpers, each starting an outside activity from the given Activity: a view intent on
 * a rate URL built from a string resource, and a mail-to intent wrapped in a chooser.
 */
package de.dorrodex.android.phonetracks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Rate and feedback actions of the first UI's menu.
 */
public class ActivityHelper {

    public static void launchMarket(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.rate_url, activity.getPackageName()))));
    }

    public static void sendFeedback(Activity activity) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@contact.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_subject));
        // The chooser has no title; job22 reads the mail intent back from the chooser's
        // EXTRA_INTENT.
        activity.startActivity(Intent.createChooser(emailIntent, null));
    }
}
