/*
 * Tests downloading and removing offline map regions. The region list comes from a RegionsServer
 * that serves regions.json, and downloads are held by the Mapbox OfflineManager, whose singleton
 * is cleared before every test. store() puts regions into the manager directly, onlyStored()
 * checks that exactly one complete region remains, and the other helpers lay lists out and read
 * their titles by adapter position. All asynchronous work is advanced by idling the main looper.
 */
package ru.telvevan.androidclient.maps.view.regions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telvevan.androidclient.maps.MapsTestKit.waitFor;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.telvevan.androidclient.maps.ui.dialog.MarkerSetDialog;
import ru.telvevan.androidclient.maps.view.extra.ExtraSettingsActivity;
import ru.telvevan.androidclient.maps.view.regions.add.AddRegionActivity;
import ru.telvevan.androidclient.maps.view.regions.offline.OfflineRegionsActivity;
import ru.telvevan.androidclient.maps.view.regions.offline.RegionsPresenter;
import ru.telvevan.androidclient.maps.view.regions.offline.RegionsView;
import ru.telvevan.praktik.R;
import standin.RegionsServer;

/** Offline regions, against the regions server stand-in and the Mapbox offline manager stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RegionsServer server;

    @Before
    public void startServer() throws Exception {
        // Must happen before store() or any activity calls OfflineManager.getInstance, or regions
        // from an earlier test would be counted.
        ReflectionHelpers.setStaticField(OfflineManager.class, "instance", null); // drops other tests' regions
        // The app is expected to ask regions.base.url for its region list, so the property is set
        // to the server's address before any activity starts.
        server = new RegionsServer(Paths.get(getClass().getResource("/regions.json").toURI()));
        System.setProperty("regions.base.url", server.url());
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void offlineRegionsListsDownloadedRegionsAndRemovesOne() throws InterruptedException {
        // Titles come from the "name-en" field of each region's metadata, and the id is what later
        // identifies which region survived.
        store("{\"id\":\"ladoga\",\"name-en\":\"Lake Ladoga\"}");
        store("{\"id\":\"onega\",\"name-en\":\"Lake Onega\"}");
        ExtraSettingsActivity extra = Robolectric.setupActivity(ExtraSettingsActivity.class);
        extra.findViewById(R.id.regions_item).performClick();
        Intent intent = shadowOf(extra).getNextStartedActivity();
        RecyclerView list = Robolectric.buildActivity(OfflineRegionsActivity.class, intent).setup().get().findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Lake Ladoga", "Lake Onega"), titles(list));

        // Deleting row 0 removes Lake Ladoga. The manager must then hold only the Onega region,
        // and the list must show only that region.
        row(list, 0, R.id.action_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Lake Onega"), titles(list));
        assertTrue(new String(onlyStored().getMetadata()).contains("onega"));
    }

    /**
     * Searches "lake", which matches both regions, deletes the first result, and runs the same
     * query again. Lake Ladoga must not come back from results remembered by the earlier search.
     */
    @Test
    public void regionDeletedFromSearchResultsStaysGoneInTheNextSearch() throws InterruptedException {
        store("{\"id\":\"ladoga\",\"name-en\":\"Lake Ladoga\"}");
        store("{\"id\":\"onega\",\"name-en\":\"Lake Onega\"}");
        OfflineRegionsActivity activity = Robolectric.setupActivity(OfflineRegionsActivity.class);
        RecyclerView list = activity.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("lake", true);
        idle();
        row(list, 0, R.id.action_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((SearchView) search.getActionView()).setQuery("lake", true);
        idle();
        assertEquals(Arrays.asList("Lake Onega"), titles(list));
    }

    @Test
    public void regionNamesAreReportedAlsoWhenNoneIsStored() {
        List<String> calls = new ArrayList<>();
        // The proxy records the name of every view method called and returns null for all of them;
        // the ternary only makes add() usable as an expression.
        RegionsView view = (RegionsView) Proxy.newProxyInstance(RegionsView.class.getClassLoader(),
                new Class<?>[] {RegionsView.class}, (proxy, method, args) -> calls.add(method.getName()) ? null : null);
        new RegionsPresenter(app, view).listRegionNames();
        idle();
        // With no region stored, the presenter must still call showRegionNames exactly once and
        // nothing else.
        assertEquals(Arrays.asList("showRegionNames"), calls);
    }

    @Test
    public void recreatedRegionListStillOpensSubregions() throws InterruptedException {
        org.robolectric.android.controller.ActivityController<AddRegionActivity> controller =
                Robolectric.buildActivity(AddRegionActivity.class).setup();
        // Recreating the activity checks that the row click still opens subregions once the screen
        // has been rebuilt, as on a configuration change.
        controller.recreate();
        AddRegionActivity activity = controller.get();
        waitFor(() -> list(activity).getAdapter().getItemCount() > 0);
        row(list(activity), 2, R.id.content).performClick();
        idle();
        assertEquals(Arrays.asList("Kuibyshev Reservoir", "Rybinsk Reservoir"), titles(list(activity)));
    }

    @Test
    public void addRegionListsServerRegionsSearchesAndDownloadsOne() throws InterruptedException {
        AddRegionActivity activity = Robolectric.setupActivity(AddRegionActivity.class);
        waitFor(() -> list(activity).getAdapter().getItemCount() > 0);
        // The server's top-level regions must be listed. Row 2, Volga, has subregions, and
        // clicking it replaces the list with them until back is pressed.
        assertEquals(Arrays.asList("Lake Ladoga", "Lake Onega", "Volga"), titles(list(activity)));
        row(list(activity), 2, R.id.content).performClick(); // a region with subregions opens them
        idle();
        assertEquals(Arrays.asList("Kuibyshev Reservoir", "Rybinsk Reservoir"), titles(list(activity)));
        activity.onBackPressed();
        idle();

        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("onega", true);
        idle();
        assertEquals(Arrays.asList("Lake Onega"), titles(list(activity)));
        row(list(activity), 0, R.id.content).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        OfflineRegion region = onlyStored();
        assertTrue(new String(region.getMetadata()).contains("onega"));
        // The builder orders points into north-east and south-west whatever their order of
        // inclusion, so the saved bounds must equal the box from 60.9,34.2 to 62.9,36.5.
        assertEquals(corners(new LatLngBounds.Builder().include(new LatLng(62.9, 36.5)).include(new LatLng(60.9, 34.2)).build()),
                corners(((OfflineTilePyramidRegionDefinition) region.getDefinition()).getBounds()));
    }

    @Test
    public void addRegionWithoutNetworkSaysSo() throws InterruptedException {
        // With the server closed and no active network, loading the list fails; the test expects
        // the no-internet message in the log and an empty list.
        server.close(); // nothing answers at the regions address
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AddRegionActivity activity = Robolectric.setupActivity(AddRegionActivity.class);
        String message = activity.getString(R.string.maps_error_no_internet);
        // the app reports its errors through Logger (tag "e")
        waitFor(() -> ShadowLog.getLogsForTag("e").stream().anyMatch(log -> message.equals(log.msg)));
        assertEquals(0, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void mapTabDownloadsTheVisibleArea() throws InterruptedException {
        AddRegionActivity activity = Robolectric.setupActivity(AddRegionActivity.class);
        ((BottomNavigationView) activity.findViewById(R.id.add_region_bottom_navigation_view))
                .setSelectedItemId(R.id.menu_item_add_region_map);
        idle();
        View view = activity.getSupportFragmentManager().findFragmentById(R.id.add_region_content).getView();
        // A one-element array lets the callback store the map, since the lambda cannot assign a
        // local variable.
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) view.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        // The download must cover the visible area and start at the camera zoom. That is why
        // definition.getMinZoom() is compared with 8 below.
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(60.5, 31.5), 8)); // the user pans and zooms

        view.findViewById(R.id.add_region_download).performClick();
        idle();
        // This dialog is looked up in the platform fragment manager, not the support one, under
        // the tag "".
        MarkerSetDialog dialog = (MarkerSetDialog) activity.getFragmentManager().findFragmentByTag("");
        ((EditText) dialog.getDialog().findViewById(R.id.name_edit_text)).setText("Bay");
        dialog.getDialog().findViewById(R.id.save_button).performClick();
        idle();
        OfflineRegion region = onlyStored();
        OfflineTilePyramidRegionDefinition definition = (OfflineTilePyramidRegionDefinition) region.getDefinition();
        assertEquals(corners(map[0].getProjection().getVisibleRegion().latLngBounds), corners(definition.getBounds()));
        assertEquals(8, definition.getMinZoom(), 0);
        // The quotes show that the name is stored as a JSON string value in the metadata.
        assertTrue(new String(region.getMetadata()).contains("\"Bay\""));
    }

    /**
     * Looked up afresh on every call, because opening subregions or recreating the activity may
     * replace the fragment and its list.
     */
    private static RecyclerView list(AddRegionActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.add_region_content).getView()
                .findViewById(R.id.fragment_list);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position that has not been laid out, so
     * callers must lay the list out first, as titles() does.
     */
    private static View row(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static List<String> titles(RecyclerView list) {
        list.measure(0, 0);
        // 2000 px is tall enough for every row the tests produce to get a view holder; a row
        // beyond it would make row() fail with a NullPointerException.
        list.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(list, i, R.id.title)).getText().toString());
        }
        return titles;
    }

    private static List<LatLng> corners(LatLngBounds bounds) {
        return Arrays.asList(bounds.getNorthEast(), bounds.getSouthWest());
    }

    /** Downloads a region through the offline manager, with the app's metadata. */
    private void store(String metadata) {
        // Every stored region gets the same bounds (60,30 to 61,31), zoom 0 to 10 and pixel ratio
        // 1; the regions differ only in their metadata. Making the region active starts its
        // download, which onlyStored later requires to be complete. Errors are ignored here, so a
        // failure shows up later as a wrong region count.
        OfflineManager.getInstance(app).createOfflineRegion(new OfflineTilePyramidRegionDefinition("style",
                new LatLngBounds.Builder().include(new LatLng(60, 30)).include(new LatLng(61, 31)).build(), 0, 10, 1),
                metadata.getBytes(), new OfflineManager.CreateOfflineRegionCallback() {
                    public void onCreate(OfflineRegion region) {
                        region.setDownloadState(OfflineRegion.STATE_ACTIVE);
                    }

                    public void onError(String error) {
                    }
                });
        idle();
    }

    /** The one region the offline manager holds, downloaded in full. */
    private OfflineRegion onlyStored() {
        // The callbacks only run when the looper is idled, which is why idle() comes before each
        // check of the collected values.
        List<OfflineRegion> regions = new ArrayList<>();
        OfflineManager.getInstance(app).listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            public void onList(OfflineRegion[] offlineRegions) {
                regions.addAll(Arrays.asList(offlineRegions));
            }

            public void onError(String error) {
            }
        });
        idle();
        assertEquals(1, regions.size());
        // A one-element array again, because the anonymous callback cannot assign a local
        // variable.
        boolean[] complete = new boolean[1];
        regions.get(0).getStatus(new OfflineRegion.OfflineRegionStatusCallback() {
            public void onStatus(OfflineRegionStatus status) {
                complete[0] = status.isComplete();
            }

            public void onError(String error) {
            }
        });
        idle();
        assertTrue(complete[0]);
        return regions.get(0);
    }

    /**
     * Runs the main-looper tasks that are due now; it does not move fake time forward, so delayed
     * tasks stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
