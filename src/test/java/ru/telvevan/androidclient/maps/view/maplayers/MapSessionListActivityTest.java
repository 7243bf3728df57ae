/*
 * Robolectric tests for MapSessionListActivity, the list of a map's layers opened from the depth
 * map's layers menu item. The list screen is built from the very intent DepthMapActivity started.
 * Handing RESULT_OK back to DepthMapActivity makes it redraw, which the tests detect by the
 * user-location marker reappearing. Each edit or deletion is checked in the row, in the repository
 * and in the depth reported on the map. Rows draw their own thumbnails, and the last test holds
 * back the IO scheduler so that the layers load after the map is ready.
 */
package ru.telvevan.androidclient.maps.view.maplayers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.telvevan.androidclient.maps.DepthMapFixture.*;
import static ru.telvevan.androidclient.maps.MapsTestKit.offMain;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;
import ru.telvevan.androidclient.maps.util.MapConfig;
import ru.telvevan.androidclient.maps.view.depthmap.DepthMapActivity;
import ru.telvevan.praktik.R;

@RunWith(RobolectricTestRunner.class)
public class MapSessionListActivityTest {

    @Test
    public void layersListedWithThumbnailEditedAndDeletedThenMapReloads() throws Exception {
        DepthMapActivity depthMap = openFromHistory();
        shadowOf(depthMap).clickMenuItem(R.id.menu_action_layers);
        // Using the exact intent the depth map started gives the layers screen the same map.
        Intent intent = shadowOf(depthMap).getNextStartedActivity();
        MapSessionListActivity layers = Robolectric.buildActivity(MapSessionListActivity.class, intent).setup().get();
        RecyclerView list = layers.findViewById(R.id.list);
        // Editing starts only once there is one layer row and its thumbnail drawable is set.
        waitFor(() -> list.getChildCount() == 1
                && ((ImageView) list.getChildAt(0).findViewById(R.id.describe_image)).getDrawable() != null);

        list.getChildAt(0).findViewById(R.id.action_edit).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.name_edit_text)).setText("Spring");
        ((EditText) edit.findViewById(R.id.water_level_edit_text)).setText("2");
        // Water level 2 becomes the layer's correction value.
        edit.findViewById(R.id.save_button).performClick();
        // Saving sets RESULT_OK on the layers screen, which tells the caller to reload.
        waitFor(() -> shadowOf(layers).getResultCode() == Activity.RESULT_OK);
        DepthMap stored = offMain(() -> MapConfig.createRepository().findDepthMapsBySession("s1").blockingGet().get(0));
        assertEquals("Spring", stored.getName());
        assertEquals(2f, stored.getCorrectionValue(), 0);
        waitFor(() -> "Spring".contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.title)).getText()));

        // back in the depth map view the layer's soundings (3 m) now read 2 m deeper
        shadowOf(depthMap).receiveResult(intent, Activity.RESULT_OK, null);
        MapboxMap map = mapOf(depthMap);
        // Right after the result the old depth areas are cleared, before the reload finishes.
        assertTrue(map.getPolygons().isEmpty());
        waitFor(() -> titled(map, "User location") != null);
        touch(depthMap, new LatLng(LAT + 3 * STEP, LON + 10 * STEP), ViewConfiguration.getLongPressTimeout() + 50);
        // The layer's 3 m soundings plus the 2 m correction read 5.0 here.
        assertEquals("5.0", map.getSelectedMarkers().get(0).getTitle());

        list.getChildAt(0).findViewById(R.id.action_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the delete removes the row and the layer's repository entry.
        waitFor(() -> list.getChildCount() == 0);
        assertTrue(offMain(() -> MapConfig.createRepository().findDepthMapsBySession("s1").blockingGet()).isEmpty());

        // redrawn without the layer, the map outlines no area where the layer was
        shadowOf(depthMap).clickMenuItem(R.id.menu_action_layers);
        // Reopening the layers screen and returning OK reloads the map without the layer.
        shadowOf(depthMap).receiveResult(shadowOf(depthMap).getNextStartedActivity(), Activity.RESULT_OK, null);
        waitFor(() -> titled(map, "User location") != null);
        int lines = map.getPolylines().size();
        touch(depthMap, new LatLng(LAT + 3 * STEP, LON + 10 * STEP), ViewConfiguration.getLongPressTimeout() + 50);
        // A long press here now adds no polyline, whereas a spot inside a depth area adds one.
        assertEquals(lines, map.getPolylines().size());
    }

    @Test
    public void editDialogTakesALoneMinusAsZeroAndClosesWhenRecreatedAndReusedRowDropsThumbnail() throws Exception {
        DepthMapActivity depthMap = openFromHistory();
        shadowOf(depthMap).clickMenuItem(R.id.menu_action_layers);
        Intent intent = shadowOf(depthMap).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<MapSessionListActivity> controller =
                Robolectric.buildActivity(MapSessionListActivity.class, intent).setup();
        RecyclerView list = controller.get().findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 1
                && ((ImageView) list.getChildAt(0).findViewById(R.id.describe_image)).getDrawable() != null);

        list.getChildAt(0).findViewById(R.id.action_edit).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.water_level_edit_text)).setText("-");
        edit.findViewById(R.id.save_button).performClick();
        waitFor(() -> shadowOf(controller.get()).getResultCode() == Activity.RESULT_OK);
        // A lone minus sign in the water level is saved as a correction of 0.
        assertEquals(0f, offMain(() -> MapConfig.createRepository().findDepthMapsBySession("s1").blockingGet().get(0)).getCorrectionValue(), 0);

        // a row reused for a layer with no thumbnail yet shows none
        ((ru.telvevan.androidclient.maps.adapter.LayerAdapter) list.getAdapter()).setLayers(new java.util.ArrayList<>(
                java.util.Collections.singletonList(new DepthMap("s9", "Other", "2024-06-03T10:00:00", "rec9.bnscap", null, 0))));
        // The same row view is reused for a layer that has no thumbnail yet, so its old drawable
        // must be cleared.
        waitFor(() -> "Other".contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.title)).getText()));
        assertNull(((ImageView) list.getChildAt(0).findViewById(R.id.describe_image)).getDrawable());

        // the system recreates the screen with the editor open: the editor, without its listener, closes
        list.getChildAt(0).findViewById(R.id.action_edit).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        controller.recreate();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void layersLoadedAfterMapReadyGetThumbnail() throws Exception {
        DepthMap lake = store();
        // The latch keeps the single IO thread busy, so every task sent to that executor waits
        // until countDown.
        CountDownLatch hold = new CountDownLatch(1);
        ExecutorService io = Executors.newSingleThreadExecutor();
        io.execute(() -> { try { hold.await(); } catch (InterruptedException ignored) {} });
        // From here on, Schedulers.io() work runs on that blocked executor.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(io));
        try {
            MapSessionListActivity layers = Robolectric.buildActivity(MapSessionListActivity.class,
                    MapSessionListActivity.createIntent(RuntimeEnvironment.getApplication(), lake)).setup().get();
            // the map is ready and its first draw due before the layers come from the database
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // Releasing the latch lets the layer query run after the map is ready.
            hold.countDown();
            RecyclerView list = layers.findViewById(R.id.list);
            // The row must still get a thumbnail even though the layers arrived after the map's
            // first draw.
            waitFor(() -> list.getChildCount() == 1
                    && ((ImageView) list.getChildAt(0).findViewById(R.id.describe_image)).getDrawable() != null);
        } finally {
            // Restores the default IO scheduler and stops the executor so that later tests are not
            // routed to it.
            RxJavaPlugins.setIoSchedulerHandler(null);
            io.shutdown();
        }
    }
}
