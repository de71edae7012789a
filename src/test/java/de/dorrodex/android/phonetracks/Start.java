/*
 * A Robolectric test used as a launcher. The system property start picks HomeActivity for "home"
 * and MainActivity otherwise, and the activity is built, set up and idled. Then every visible
 * non-empty text in its window is printed depth-first, along with the next activity it started, if
 * any, and the decor view is drawn into a PNG under target/. Native graphics mode makes the
 * drawing produce real pixels.
 */
package de.dorrodex.android.phonetracks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.dorrodex.android.phonetracks.v2.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not part of the test run): launches MainActivity, or HomeActivity with -Dstart=home,
 * on the Robolectric host with the device stand-in, prints the texts on screen and writes a
 * screenshot to target/start-main.png or target/start-home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppHost {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("start", "main");
        Class<? extends Activity> launcher = "home".equals(name) ? HomeActivity.class : MainActivity.class;
        Activity activity = Robolectric.buildActivity(launcher).setup().get();
        // Lets loaders and photo threads post their results before the screen is read.
        idle();
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + launcher.getSimpleName() + " shows:");
        printTexts(decor);
        // Only the next started intent is reported, e.g. when the launcher hands off to another
        // screen at once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("== and starts " + next.getComponent().getShortClassName());
        }
        // After setup the decor has its laid-out size, so the bitmap matches the screen; a zero
        // width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start-" + name + ".png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not visible cuts off its whole subtree, so hidden children print nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
