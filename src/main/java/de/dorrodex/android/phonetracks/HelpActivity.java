/*
 * Shows the welcome screen with a short or long help text, chosen by the EXTRA_SHORT_VERSION
 * intent extra and inflated into the help scroll view. When no Friend is stored yet, the button
 * reads get started and opens NewEntryActivity before closing this screen; otherwise it reads okay
 * and only closes it.
 */
package de.dorrodex.android.phonetracks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.codeslap.persistence.Persistence;

import de.dorrodex.android.phonetracks.bean.Friend;
import de.dorrodex.android.phonetracks.helper.Helper;

public class HelpActivity extends Activity {
    public static final String EXTRA_SHORT_VERSION = "short_version";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);

        // A missing extra means the long help.
        final boolean shortVersion = getIntent().getBooleanExtra(EXTRA_SHORT_VERSION, false);

        final boolean newbieMode = Persistence.getAdapter(this, "db").count(Friend.class) == 0;
        int buttonText = newbieMode ? R.string.get_started : R.string.okay;
        // A dimension resource id; getDimension turns it into pixels, which is why the size is
        // then set in COMPLEX_UNIT_PX.
        int textSize = newbieMode ? R.dimen.get_started : R.dimen.ok;

        final Button btnWelcome = (Button) findViewById(R.id.btn_welcome);
        btnWelcome.setText(buttonText);
        btnWelcome.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(textSize));
        btnWelcome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (newbieMode) {
                    final Intent intent = new Intent(HelpActivity.this, NewEntryActivity.class);
                    startActivityForResult(intent, HomeActivity.NEW_ENTRY);
                }
                HelpActivity.this.finish();
            }
        });

        // Typeface setup for the help views runs only after addView, because their ids are looked
        // up in the activity's content; any exception here is logged and the screen still shows.
        try {
            Helper.setupTypeface(this, true, R.id.title, R.id.keep_track, R.id.btn_welcome);

            ScrollView scrollView = (ScrollView) findViewById(R.id.help_scroll);

            if (shortVersion) {
                scrollView.addView(getLayoutInflater().inflate(R.layout.short_help, null));

                Helper.setupTypeface(this, true, R.id.welcome_example);
                Helper.setupTypeface(this, false, R.id.help_first, R.id.help_second);
            } else {
                scrollView.addView(getLayoutInflater().inflate(R.layout.long_help, null));

                Helper.setupTypeface(this, false, R.id.welcome_first, R.id.welcome_second, R.id.welcome_third);
                Helper.setupTypeface(this, true, R.id.lbl_welcome, R.id.welcome_how_it_works, R.id.welcome_example);

            }
        } catch (final Exception e) {
            Log.e(getPackageName(), "Error reading help text", e);
        }
    }
}
