/*
 * Drives the My Places screen end to end under Robolectric: every test starts with two stored
 * places, Lake and River, opens the screen from the main menu, and then works the map tab, the
 * list tab, the search box, the edit screen, sharing and deletion. Repository work always goes
 * through offMain, and state is read back through stored(), so each assertion checks both what the
 * views show and what was saved. Rows are read by child index, so showList must lay the list out
 * before any row is touched.
 */
package ru.telvevan.androidclient.maps.view.myplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telvevan.androidclient.maps.MapsTestKit.PHONE;
import static ru.telvevan.androidclient.maps.MapsTestKit.mapOf;
import static ru.telvevan.androidclient.maps.MapsTestKit.offMain;
import static ru.telvevan.androidclient.maps.MapsTestKit.offerShareTarget;
import static ru.telvevan.androidclient.maps.MapsTestKit.sharedUri;
import static ru.telvevan.androidclient.maps.MapsTestKit.tap;
import static ru.telvevan.androidclient.maps.MapsTestKit.waitFor;

import android.app.Dialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.telvevan.androidclient.MainMenuActivity;
import ru.telvevan.androidclient.maps.repository.MapDao;
import ru.telvevan.androidclient.maps.repository.place.MyPlace;
import ru.telvevan.androidclient.maps.util.MapConfig;
import ru.telvevan.androidclient.maps.view.editmyplace.EditMyPlaceActivity;
import ru.telvevan.androidclient.maps.view.navigation.NavigationActivity;
import ru.telvevan.praktik.R;

@RunWith(RobolectricTestRunner.class)
public class MyPlacesTest {

    /**
     * The places inserted through this repository are the ones the map and list are expected to
     * show, so the activity must read the same store.
     */
    private final MapDao repository = MapConfig.createRepository();
    private MyPlacesActivity activity;

    @Before
    public void openMyPlaces() throws Exception {
        // Set before any activity is built, so that layouts and resources are chosen for the phone
        // configuration.
        RuntimeEnvironment.setQualifiers(PHONE);
        // Repository calls run off the main thread; the lambda returns null only because offMain
        // expects a value, as in stored().
        offMain(() -> {
            repository.insertMyPlace(new MyPlace("a", "Lake", 55.75, 37.61));
            repository.insertMyPlace(new MyPlace("b", "River", 55.80, 37.70));
            return null;
        });
        // The screen is reached through the main menu button, not built directly, so that the
        // intent MainMenuActivity sends is also tested.
        MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
        menu.findViewById(R.id.my_places).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        activity = Robolectric.buildActivity(MyPlacesActivity.class, intent).setup().get();
    }

    private List<MyPlace> stored() throws Exception {
        return offMain(() -> repository.getAllMyPlaces().blockingGet());
    }

    /**
     * Switches to the list tab and waits until the adapter holds at least one place. It then gives
     * the list a measure and layout pass: without one there are no child rows for getChildAt to
     * return. 1500 px is tall enough for both rows.
     */
    private RecyclerView showList() throws Exception {
        ((BottomNavigationView) activity.findViewById(R.id.my_places_bottom_navigation_view))
                .setSelectedItemId(R.id.menu_item_my_places_list);
        RecyclerView list = activity.findViewById(R.id.fragment_list);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1500);
        return list;
    }

    /**
     * Child index i is the i-th row on screen; it equals adapter position i only while the list is
     * scrolled to the top, as it always is in these tests.
     */
    private static String rowTitle(RecyclerView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString();
    }

    /**
     * The map half and the list half each have to start NavigationActivity with the chosen place.
     */
    @Test
    public void placesLoadOnBothTabsSearchAndChosenPlaceOpensNavigation() throws Exception {
        MapView view = activity.findViewById(R.id.map);
        MapboxMap map = mapOf(view);
        // Markers arrive from the repository asynchronously, so the tap waits until both are on
        // the map.
        waitFor(() -> map.getMarkers().size() == 2);
        tap(view, new LatLng(55.75, 37.61), false);
        view.findViewById(R.id.marker_navigate).performClick();
        assertNavigationTo("Lake");

        RecyclerView list = showList();
        assertEquals(2, list.getChildCount());
        assertEquals("Lake", rowTitle(list, 0));

        // The query "riv" must match River but not Lake. It only matches if the filter ignores
        // case, because the title starts with a capital R.
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("riv", true);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The filtered adapter has new rows, so the list needs another layout pass before row 0
        // can be read.
        list.layout(0, 0, 1080, 1500);
        assertEquals("River", rowTitle(list, 0));

        list.getChildAt(0).findViewById(R.id.content).performClick();
        assertNavigationTo("River");
    }

    @Test
    public void shareAllIsOfferedOnceSlowlyLoadingPlacesArrive() throws Exception {
        // Every io scheduler is swapped for a TestScheduler, so the list stays empty until
        // triggerActions runs the queued loading work.
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        try {
            ((BottomNavigationView) activity.findViewById(R.id.my_places_bottom_navigation_view))
                    .setSelectedItemId(R.id.menu_item_my_places_list);
            // Runs the main-looper work queued by the tab switch, so the menu reflects the empty
            // state before visibility is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(toolbar.getMenu().findItem(R.id.menu_action_bar_share).isVisible()); // nothing loaded yet
            // The queued loading work touches the repository, so it runs off the main thread like
            // the other repository calls.
            offMain(() -> {
                io.triggerActions();
                return null;
            });
        } finally {
            // Resetting in finally gives later tests the normal schedulers even if an assertion
            // above fails.
            RxJavaPlugins.reset();
        }
        // The loaded result reaches the main thread later, so the looper is stepped 20 ms at a
        // time until the share-all item appears.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return toolbar.getMenu().findItem(R.id.menu_action_bar_share).isVisible();
        });
    }

    /**
     * Takes the next started-activity intent, which removes it from the queue, so each navigation
     * must be checked in the order it happened. The place travels as a Parcelable under
     * "my_place".
     */
    private void assertNavigationTo(String name) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(name, ((MyPlace) next.getParcelableExtra("my_place")).getName());
    }

    @Test
    public void placeAddedOnMapThroughMarkerDialogIsStored() throws Exception {
        MapView view = activity.findViewById(R.id.map);
        MapboxMap map = mapOf(view);
        waitFor(() -> map.getMarkers().size() == 2);
        LatLng point = new LatLng(55.77, 37.65);
        // The first tap on an empty point adds a third marker, and the second tap on that marker
        // opens the dialog that names it.
        tap(view, point, false);
        assertEquals(3, map.getMarkers().size());
        tap(view, point, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name_edit_text)).setText("Bay");
        dialog.findViewById(R.id.save_button).performClick();
        // Saving is asynchronous; the test waits until the new marker (index 2) has the title
        // before it reads the store.
        waitFor(() -> "Bay".equals(map.getMarkers().get(2).getTitle()));
        List<MyPlace> places = stored();
        assertEquals(3, places.size());
        assertEquals("Bay", places.get(2).getName());
        assertEquals(55.77, places.get(2).getLatitude(), 1e-3);
        // with the icon the dialog offers a location marker
        assertEquals(R.drawable.ic_main_pin_r, places.get(2).getIconId());
    }

    @Test
    public void editInEditScreenRefusesEmptyNameThenSavesAndListReloads() throws Exception {
        RecyclerView list = showList();
        // The edit button starts EditMyPlaceActivity for a result, so the intent is taken from the
        // for-result queue and the editor is built from it.
        list.getChildAt(0).findViewById(R.id.action_edit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        EditMyPlaceActivity editor = Robolectric.buildActivity(EditMyPlaceActivity.class, edit).setup().get();
        EditText name = editor.findViewById(R.id.edit_place_name);
        assertEquals("Lake", name.getText().toString());

        // An empty name must be refused with a toast, and the editor must stay open.
        name.setText("");
        editor.findViewById(R.id.buttonSave).performClick();
        assertEquals(editor.getString(R.string.maps_dialog_error_empty_name), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        name.setText("Deep lake");
        RecyclerView icons = editor.findViewById(R.id.recycler_icons);
        // The icon at position 1 is the one the later check expects as ic_big_fish_p.
        icons.getChildAt(1).performClick();
        LatLng moved = new LatLng(45.0, 20.0);
        tap((MapView) editor.findViewById(R.id.map), moved, false);
        editor.findViewById(R.id.buttonSave).performClick();
        waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        MyPlace saved = stored().get(0);
        assertEquals("Deep lake", saved.getName());
        assertEquals(R.drawable.ic_big_fish_p, saved.getIconId());
        // The 0.5 degree tolerance accepts a stored point near the tapped one rather than an exact
        // match.
        assertEquals(45.0, saved.getLatitude(), 0.5);
        assertEquals(20.0, saved.getLongitude(), 0.5);

        // The editor was built as a separate activity, so its result is handed back to the list
        // screen by hand; the reload is expected to be triggered by this result.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, null);
        waitFor(() -> {
            list.layout(0, 0, 1080, 1500);
            return "Deep lake".equals(rowTitle(list, 0));
        });
    }

    @Test
    public void shareOneOrAllOffersFileThroughProviderAndDeleteRemovesPlace() throws Exception {
        // Makes a share target available, so the share actions have an activity to send to.
        offerShareTarget();
        RecyclerView list = showList();
        list.getChildAt(1).findViewById(R.id.action_share).performClick();
        // Sharing one row writes My_place_file.plc, and sharing all from the toolbar writes
        // Places_file.plc.
        assertTrue(sharedText("My_place_file.plc").contains("River"));

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_action_bar_share, 0);
        String all = sharedText("Places_file.plc");
        assertTrue(all.contains("Lake") && all.contains("River"));

        // The delete view is kept so that the same row can be tapped again after it has left the
        // list.
        View delete = list.getChildAt(0).findViewById(R.id.action_delete);
        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        delete.performClick(); // a second tap on the row that is leaving is ignored
        List<MyPlace> places = stored();
        assertEquals(1, places.size());
        assertEquals("River", places.get(0).getName());
    }

    /**
     * Checks the shared uri against the file name, then reads the file from the app's files
     * directory. The "\A" delimiter makes next() return the whole file as one token; on an empty
     * file next() throws instead.
     */
    private String sharedText(String name) throws Exception {
        sharedUri(activity, "/" + name);
        try (Scanner file = new Scanner(new File(activity.getFilesDir(), name))) {
            return file.useDelimiter("\\A").next();
        }
    }
}
