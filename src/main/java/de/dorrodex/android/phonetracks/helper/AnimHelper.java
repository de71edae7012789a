/*
 * Slides a settings panel vertically by its own height. hideSettings moves the panel up out of
 * place and then hides it. showSettings makes it visible and drops it back in with a bounce. Both
 * use 700 ms translate animations sized from the view's current height, so the view must already
 * be laid out.
 */
package de.dorrodex.android.phonetracks.helper;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;

import de.dorrodex.android.phonetracks.R;

public class AnimHelper {

    public static void hideSettings(final View settingsLayout) {
        // Ends at minus the height, so a 200 px panel moves from 0 to -200 px. fillAfter holds it
        // there until the end listener hides it.
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, -settingsLayout.getHeight());
        anim.setDuration(700);
        anim.setFillAfter(true);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                settingsLayout.setVisibility(View.GONE);
                // Removes the finished, held animation after the view is gone, so its offset does
                // not carry over to the next showSettings.
                settingsLayout.clearAnimation();
            }
        });
        settingsLayout.startAnimation(anim);
    }

    public static void showSettings(final View settingsLayout) {
        // The buttons and add_note children are hidden before the panel slides in, so the revealed
        // panel lacks them.
        settingsLayout.findViewById(R.id.buttons).setVisibility(View.GONE);
        settingsLayout.findViewById(R.id.add_note).setVisibility(View.GONE);
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.ABSOLUTE, -settingsLayout.getHeight(),
                Animation.ABSOLUTE, 0);
        anim.setDuration(700);
        anim.setInterpolator(new BounceInterpolator());
        anim.setFillAfter(true);
        settingsLayout.setVisibility(View.VISIBLE);
        settingsLayout.startAnimation(anim);
    }
}
