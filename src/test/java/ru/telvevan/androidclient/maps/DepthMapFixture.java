/*
 * Seeds the database and storage the map screen tests start from, and drives the app's own screens
 * onto that data. store writes a record file and then, on a worker thread, the map rows, points
 * and place. openFirstMap must come after store, since it clicks the first row of My maps and
 * replays the resulting intent into the depth map screen. mapOf, titled, touch and waitFor then
 * let tests find markers and press the map at geographic positions.
 */
package ru.telvevan.androidclient.maps;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.telvevan.androidclient.maps.repository.MapDao;
import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;
import ru.telvevan.androidclient.maps.repository.place.MyPlace;
import ru.telvevan.androidclient.maps.util.MapConfig;
import ru.telvevan.androidclient.maps.view.depthmap.DepthMapActivity;
import ru.telvevan.androidclient.maps.view.history.HistoryActivity;
import ru.telvevan.praktik.R;

/**
 * A recorded depth map for the map screens' tests, stored through the app's repository: map "Lake"
 * (session s1) with a 7x7 grid of soundings round a pit 8 m deep, walked back and forth row by row
 * one second apart from 1000 ms; its layer "Layer" (session s2, parent s1) east of it; the place "Pier"; and
 * the record file rec1.bnscap in BNSCAP.
 */
public final class DepthMapFixture {

    /**
     * LAT and LON are the grid's south-west corner. STEP is the spacing in degrees between
     * neighbouring soundings in both directions.
     */
    public static final double LAT = 55.0, LON = 37.0, STEP = 0.0002;

    public static DepthMap store() throws Exception {
        // mkdirs's result is ignored, since an existing directory is fine. Files.write replaces
        // any earlier rec1.bnscap.
        File dir = Environment.getExternalStoragePublicDirectory("BNSCAP");
        dir.mkdirs();
        Files.write(new File(dir, "rec1.bnscap").toPath(),
                "1000 3.5 14.5 87\n2000 4.5 14.5 87\n3000 6.0 14.4 86\n4000 7.0 14.4 86\n".getBytes(StandardCharsets.UTF_8));
        // All repository calls run inside one offMain call on a worker thread. The map returned
        // carries its database id.
        return MapsTestKit.offMain(() -> {
            MapDao repository = MapConfig.createRepository();
            DepthMap map = new DepthMap("s1", "Lake", "2024-06-01T09:00:00", "rec1.bnscap", null, 0);
            // The id returned by the insert is set on the object before any point is stored,
            // because the points refer to it.
            map.setId(repository.insertDepthMap(map));
            DepthMap layer = new DepthMap("s2", "Layer", "2024-06-02T10:00:00", "rec2.bnscap", "s1", 0);
            layer.setId(repository.insertDepthMap(layer));
            // t counts samples 0 to 48 across both loops. Even rows run west to east (j = k) and
            // odd rows east to west (j = 6 - k). For example, row 1, k = 0 gives j = 6, so the
            // walk carries on from where row 0 ended.
            for (int i = 0, t = 0; i < 7; i++) {
                for (int k = 0; k < 7; k++, t++) {
                    int j = i % 2 == 0 ? k : 6 - k;
                    // Depth is 8 minus the distance in grid steps from the centre cell (3,3). The
                    // centre gets 8 m and the corner (0,0) gets 8 - √18 ≈ 3.76 m. The time is 1000
                    // + 1000·t ms, so the last sample is at 49000 ms.
                    repository.insertDepthPoint(new DepthPoint(map.getId(), LAT + i * STEP, LON + j * STEP,
                            8 - Math.hypot(i - 3, j - 3), 1000 + 1000L * t));
                    // The layer's columns are shifted by 7 (j + 7), so it lies right beside the
                    // lake without overlap. It has a flat 3 m depth and a time of t ms.
                    repository.insertDepthPoint(new DepthPoint(layer.getId(), LAT + i * STEP, LON + (j + 7) * STEP, 3, t));
                }
            }
            // The place sits on the grid's origin corner.
            repository.insertMyPlace(new MyPlace("p1", "Pier", LAT, LON));
            return map;
        });
    }

    /** Stores the map and opens it from My maps. */
    public static DepthMapActivity openFromHistory() throws Exception {
        store();
        return openFirstMap();
    }

    /** Opens the first map in My maps as a row click does; waits until its layers and route are drawn. */
    public static DepthMapActivity openFirstMap() throws Exception {
        // setupActivity brings My maps up to resumed. Its list fills asynchronously, hence the
        // wait before touching a row.
        HistoryActivity history = Robolectric.setupActivity(HistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() > 0);
        // The click goes to the row's content view, as a user's tap would. The intent it starts is
        // then replayed to build the depth map screen.
        list.getChildAt(0).findViewById(R.id.content).performClick();
        Intent intent = shadowOf(history).getNextStartedActivity();
        DepthMapActivity activity = Robolectric.buildActivity(DepthMapActivity.class, intent).setup().get();
        // mapOf is called again on every pass, because the map object may become available only
        // after the looper has run for a while.
        waitFor(() -> titled(mapOf(activity), "User location") != null);
        return activity;
    }

    public static MapboxMap mapOf(android.app.Activity activity) {
        return MapsTestKit.mapOf((MapView) activity.findViewById(R.id.map));
    }

    public static Marker titled(MapboxMap map, String title) {
        // Returns the first marker whose title matches, or null if none does. Calling equals on
        // the given title also copes with markers that have no title.
        for (Marker m : map.getMarkers())
            if (title.equals(m.getTitle()))
                return m;
        return null;
    }

    /** A finger on the map view at the place, lifted after heldMs. */
    public static void touch(android.app.Activity activity, LatLng at, long heldMs) {
        // The screen point comes from the map's current camera, so it hits the place only after
        // the camera has settled.
        PointF p = mapOf(activity).getProjection().toScreenLocation(at);
        MapView view = activity.findViewById(R.id.map);
        // Both events share the same down time, and the up event's time is down + heldMs. The
        // looper is not idled here, so the touch takes effect only once the caller idles or waits.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + heldMs, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    /** Runs the main looper, its clock going with real time, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // There are at most 3000 passes. Each advances the main looper's clock by 10 ms, running
        // delayed messages that fall due, and sleeps 10 ms of real time. That gives about 30 s
        // before the test fails.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
