/*
 * Gathers the steps the map screen tests share. Database calls run on a throwaway worker thread,
 * and waits idle the main looper while polling a condition. Map taps are turned from geographic
 * points into touch events, and fake storage plus a share target are set up. sharedUri then checks
 * the chooser intent a screen sent. Every helper is static and works on Robolectric's single main
 * looper.
 */
package ru.telvevan.androidclient.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Shared steps of the map screen tests: database work off the main thread, waits, map taps. */
public final class MapsTestKit {

    /** A phone-sized screen (1080x1920 px), so that maps fit their places with the app's padding. */
    public static final String PHONE = "w360dp-h640dp-xxhdpi";

    /** Runs the call on a worker thread (Room refuses the main thread) and returns its result. */
    public static <T> T offMain(Callable<T> call) throws Exception {
        // A fresh single-thread executor is used for each call and shut down in finally. get
        // blocks until the call ends, and an exception thrown inside it comes back wrapped in
        // ExecutionException, which the tests unwrap with getCause.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(call).get();
        } finally {
            worker.shutdown();
        }
    }

    /** Idles the main looper until the condition holds (background Rx work included). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // There are up to 500 passes with a 10 ms sleep each, roughly 5 s of real time. idle runs
        // only messages already due and does not move the clock, unlike DepthMapFixture.waitFor.
        // The sleep gives background threads time to post their results.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("condition not met");
    }

    /** The view's map, asked for only once the screen's own request has been served. */
    public static MapboxMap mapOf(MapView view) {
        shadowOf(Looper.getMainLooper()).idle();
        AtomicReference<MapboxMap> map = new AtomicReference<>();
        // The callback is posted rather than run at once. The second idle delivers it, and if the
        // map is still not ready the method returns null.
        view.getMapAsync(map::set);
        shadowOf(Looper.getMainLooper()).idle();
        return map.get();
    }

    /** A finger down and up at the point's screen location; held for the long-press timeout if longPress. */
    public static void tap(MapView view, LatLng point, boolean longPress) {
        PointF p = mapOf(view).getProjection().toScreenLocation(point);
        long down = SystemClock.uptimeMillis();
        // A long press is held 10 ms past the timeout so that it surely exceeds it, and a short
        // tap is held 50 ms. For example, with a 500 ms timeout the up event comes at down + 510.
        long up = down + (longPress ? ViewConfiguration.getLongPressTimeout() + 10 : 50);
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // Idling runs the click or long-click listeners before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * As on a device, public directories lie under the external storage root that the FileProvider
     * serves. Also forgets the FileProvider roots an earlier test cached: statics outlive a test
     * here, while each test gets new app directories.
     */
    public static void externalStorage() throws Exception {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // sCache is FileProvider's private static cache of path roots. It is read by reflection,
        // and clearing it makes the next lookup rebuild the roots from this test's directories.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Some app on the phone takes shared files. */
    public static void offerShareTarget() throws Exception {
        externalStorage();
        ComponentName target = new ComponentName("org.example.mail", "org.example.mail.Send");
        // The activity is known only to the shadow package manager.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "*/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(target, filter);
    }

    /** The activity started a share chooser for a file of the app's FileProvider ending in name. */
    public static Uri sharedUri(Activity activity, String name) throws InterruptedException {
        // The share can be started after background work finishes, so the test waits for it. peek
        // leaves the intent queued, and the next line removes it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The scheme and authority are compared as one string. The path check's failure message is
        // the path itself.
        assertEquals("content://ru.telvevan.praktik", uri.getScheme() + "://" + uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith(name));
        return uri;
    }
}
