/*
 * Shows the tutorial screen, sets its four texts in the hand-drawn typeface, and closes the screen
 * when the welcome text is tapped.
 */
package de.dorrodex.android.phonetracks;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import de.dorrodex.android.phonetracks.helper.Helper;

public class TutorialActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_activity);
        // Must come after setContentView, because Helper finds these ids in this activity's views.
        // Any id it cannot find is skipped.
        Helper.setupHandTypeface(this, R.id.tutorial_welcome, R.id.tutorial_add_contacts, R.id.tutorial_help, R.id.tutorial_settings);
        findViewById(R.id.tutorial_welcome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
