package de.dorrodex.android.phonetracks;

import android.app.Activity;

/**
 * Common base of the plain (non list) screens of the first UI.
 */
public class BaseActivity extends Activity {
}
