/*
 * Runs the app's launch under Robolectric from a plain main method. main hands the nested Host
 * class to JUnit, and Host's single test follows the chain of activities the launcher starts. Once
 * the chain ends, it prints the visible texts of the last screen and renders that screen's decor
 * view into a PNG. The process exit code says whether that test passed.
 */
package ru.telvevan.androidclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README "Start"): does the host's part and no more. Robolectric starts the app from its
 * manifest, launches the launcher activity, starts each activity the app asks for, lets the main
 * looper settle, prints the screen reached and draws it to a PNG. Not a test: run it in its own JVM
 * (pom execution "start"). -Dstart.device=ID stores ID as the saved device before the launch;
 * -Dstart.png=FILE names the picture.
 */
public final class Start {

    public static void main(String[] args) {
        // JUnitCore runs Host inside this JVM. Each failure's stack trace goes to stderr, and the
        // exit code is 1 if anything failed, otherwise 0.
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode makes Canvas drawing produce real pixels, so the bitmap drawn later
     * holds the rendered screen rather than an empty image.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Host {

        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // An empty default means the preference is left untouched. commit writes
            // synchronously, so the value is stored before the first activity is built and reads
            // it.
            String device = System.getProperty("start.device", "");
            if (!device.isEmpty()) {
                PreferenceManager.getDefaultSharedPreferences(app).edit().putString("saved_device", device).commit();
            }
            // This is the manifest's launcher intent, the same one a home screen would fire.
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = null;
            // The loop ends when an activity starts nothing (null) or starts an intent with no
            // explicit component. activity then holds the last screen of the chain.
            while (intent != null && intent.getComponent() != null) {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // buildActivity(...).setup() drives the activity through create, start, resume and
                // visible, passing the intent that started it.
                activity = Robolectric.buildActivity(cls, intent).setup().get();
                // Idling runs work the activity posted to the main thread, so a startActivity
                // issued from that work is recorded before it is polled for.
                shadowOf(Looper.getMainLooper()).idle();
                // getNextStartedActivity removes the intent it returns, so each started activity
                // is followed only once.
                intent = shadowOf(activity).getNextStartedActivity();
            }
            View decor = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getName());
            System.out.println("Title: " + activity.getTitle());
            print(decor);
            // The bitmap takes the decor view's laid-out size, which setup() produced.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The default path is relative to the JVM's working directory.
            String png = System.getProperty("start.png", "target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png);
        }

        /**
         * Walks the tree depth-first in child order. An invisible or gone view is skipped together
         * with its whole subtree. Button is a TextView, so the Button label is chosen inside the
         * TextView case, and empty texts print nothing. For example, a visible layout holding a
         * Button "OK" and an empty TextView prints only "Button: OK".
         */
        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println((view instanceof Button ? "Button: " : "Text: ") + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
