/*
 * Robolectric tests for HistoryActivity, the My maps list opened from the main menu. Before each
 * test three maps are stored off the main thread, each with an empty record file and two depth
 * points: Lake, a layer of Lake under session s1, and Pond. Only Lake and Pond get rows, so the
 * layer stays out of the list. The RecyclerView gets no real layout here, so layout() must run
 * after each list change before rows are read by index. The tests cover search and rename,
 * deletion of a map with its layer, archive export, and resume and recreation.
 */
package ru.telvevan.androidclient.maps.view.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telvevan.androidclient.maps.MapsTestKit.offMain;
import static ru.telvevan.androidclient.maps.MapsTestKit.offerShareTarget;
import static ru.telvevan.androidclient.maps.MapsTestKit.sharedUri;
import static ru.telvevan.androidclient.maps.MapsTestKit.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ru.telvevan.androidclient.maps.MapsTestKit;
import ru.telvevan.androidclient.MainMenuActivity;
import ru.telvevan.androidclient.maps.repository.MapDao;
import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;
import ru.telvevan.androidclient.maps.util.MapConfig;
import ru.telvevan.praktik.R;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * The same repository seeds the maps and checks what the screen changed.
     */
    private final MapDao repository = MapConfig.createRepository();
    private HistoryActivity activity;
    private RecyclerView list;
    private File records;
    /**
     * Ids are kept so the delete test can check that the points of Lake and of its layer are gone.
     */
    private long lakeId;
    private long layerId;

    /**
     * Stores one map as an empty record file named after it, the map row and then two points under
     * the new id, and returns that id.
     */
    private long record(DepthMap map) throws Exception {
        new File(records, map.getFileName()).createNewFile();
        long id = repository.insertDepthMap(map);
        repository.insertDepthPoint(new DepthPoint(id, 55.75, 37.61, 3.5, 0));
        repository.insertDepthPoint(new DepthPoint(id, 55.76, 37.62, 4.5, 1000));
        return id;
    }

    @Before
    public void openMyMaps() throws Exception {
        MapsTestKit.externalStorage();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        records = Environment.getExternalStoragePublicDirectory("BNSCAP");
        // The directory must exist before record files are created in it.
        records.mkdirs();
        // Seeding runs through offMain; the Pond id it returns is not used.
        offMain(() -> {
            lakeId = record(new DepthMap("s1", "Lake", "2024-05-01T10:00:00", "lake.bnscap", null, 0));
            layerId = record(new DepthMap("s2", "Lake layer", "2024-05-02T10:00:00", "lake2.bnscap", "s1", 0));
            return record(new DepthMap("s3", "Pond", "2024-05-03T10:00:00", "pond.bnscap", null, 0));
        });
        MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
        menu.findViewById(R.id.my_maps).performClick();
        // The history screen is built from the intent that the My maps click started.
        activity = Robolectric.buildActivity(HistoryActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        list = activity.findViewById(R.id.list);
        // Two rows, not three: the layer stored with parent session s1 is not listed.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        layout();
    }

    private void layout() {
        // An explicit measure and a layout at 480 by 800 make the RecyclerView bind its rows;
        // without them getChildAt finds no children.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
    }

    private String rowTitle(int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void mapsAreListedSearchedAndRenamedThroughDialog() throws Exception {
        // Lake is the first row and Pond the second.
        assertEquals("Lake", rowTitle(0));
        assertEquals("Pond", rowTitle(1));

        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("pon", true);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        layout();
        assertEquals("Pond", rowTitle(0));

        list.getChildAt(0).findViewById(R.id.action_edit).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name_edit_text)).setText("Big pond");
        dialog.findViewById(R.id.save_button).performClick();
        // Layout runs inside the poll because the new name reaches the row only after the list
        // refreshes.
        waitFor(() -> {
            layout();
            return "Big pond".equals(rowTitle(0));
        });
        // The rename is stored too: a search by Big finds exactly one map.
        List<DepthMap> found = offMain(() -> repository.findDepthMapsByName("Big").blockingGet());
        assertEquals(1, found.size());
    }

    @Test
    public void deleteRemovesMapItsPointsAndRecordFiles() throws Exception {
        list.getChildAt(0).findViewById(R.id.action_delete).performClick();
        // Confirming the alert deletes Lake, the first row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        assertEquals(1, offMain(() -> repository.getAllDepthMaps().blockingGet()).size());
        assertTrue(offMain(() -> repository.findDepthMapsBySession("s1").blockingGet()).isEmpty());
        // The points of Lake and of its layer are removed along with the maps.
        assertTrue(offMain(() -> repository.getDepthPoints(lakeId)).isEmpty());
        assertTrue(offMain(() -> repository.getDepthPoints(layerId)).isEmpty());
        assertFalse(new File(records, "lake.bnscap").exists());
        assertFalse(new File(records, "lake2.bnscap").exists());
        // Pond's record file is left in place.
        assertTrue(new File(records, "pond.bnscap").exists());
    }

    @Test
    public void exportAfterStoragePermissionOffersSessionArchiveAndRemovesItAfterSharing() throws Exception {
        offerShareTarget();
        // With write access denied, the share click asks for permission instead of exporting.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        list.getChildAt(0).findViewById(R.id.action_share).performClick();
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Intents started so far are dropped, so the next one read is the share started after the
        // grant.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);
        // The archive is named from the map name and the layer's time string, not Lake's.
        File archive = new File(records, "Lake-2024-05-02T10:00:00.tar");
        sharedUri(activity, "/" + archive.getName());
        StringBuilder entries = new StringBuilder();
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new FileInputStream(archive))) {
            for (Object e = tar.getNextEntry(); e != null; e = tar.getNextEntry()) entries.append(tar.getCurrentEntry().getName()).append(' ');
        }
        // The layer's entries come first; each map gives a name.pts points file followed by its
        // record file.
        assertEquals("Lake layer.pts lake2.bnscap Lake.pts lake.bnscap ", entries.toString());

        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // A completed share removes the archive.
        assertFalse(archive.exists());
    }

    @Test
    public void resumedListKeepsOneDividerAndRenameDialogClosesWhenRecreated() throws Exception {
        // A second HistoryActivity is built without an intent and replaces the list under test.
        org.robolectric.android.controller.ActivityController<HistoryActivity> controller =
                Robolectric.buildActivity(HistoryActivity.class).setup();
        list = controller.get().findViewById(R.id.list);
        controller.pause().resume();
        // Pause and resume must not add another divider: the count stays at one.
        assertEquals(1, list.getItemDecorationCount());

        waitFor(() -> list.getAdapter().getItemCount() == 2);
        layout();
        list.getChildAt(0).findViewById(R.id.action_edit).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // recreated by the system, the rename dialog has lost its listener and closes
        controller.recreate();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
