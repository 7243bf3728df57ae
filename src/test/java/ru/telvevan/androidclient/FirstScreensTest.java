/*
 * Tests walk the first screens by catching each intent an activity sends and starting its target
 * from that intent, and start checks that the intent names the expected class. The "saved_device"
 * preference decides whether the splash screen leads to the landing screen or the main menu, and
 * whether Echo starts anything. assertSession checks session intents: a demo has SessionType 1 and
 * no device, and a device session has SessionType 2 with DEVICE and a back action.
 */
package ru.telvevan.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import ru.telvevan.androidclient.maps.view.extra.ExtraSettingsActivity;
import ru.telvevan.androidclient.maps.view.history.HistoryActivity;
import ru.telvevan.androidclient.maps.view.myplace.MyPlacesActivity;
import ru.telvevan.androidclient.mode.DeviceMode;
import ru.telvevan.androidclient.mode.ModeList;
import ru.telvevan.praktik.R;

/** Landing, main menu and quick start, each reached and left through the intents the app sends. */
@RunWith(RobolectricTestRunner.class)
public class FirstScreensTest {
    public static final String DEVICE = "wifi:aa:bb:cc:dd:ee:ff!sonar-1";

    public static String savedDevice() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("saved_device", null);
    }

    public static void saveDevice() {
        // commit writes synchronously, so the next read and the next activity see the device at
        // once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("saved_device", DEVICE).commit();
    }

    public static <T extends Activity> T start(Intent intent, Class<T> cls) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume before the test touches it.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    public static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The started activity is recorded in two queues, and this takes the matching entry from both
     * so a later next sees only later starts.
     */
    public static Intent nextForResult(Activity activity, int requestCode) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return next(activity);
    }

    /** Checks a session intent: device session of the saved device, or demo, in the given mode. */
    public static void assertSession(Intent intent, DeviceMode mode, BackAction back) {
        assertEquals(ClientSessionActivity.class.getName(), intent.getComponent().getClassName());
        // A null back action stands for the demo: SessionType 1, no device identifier and no
        // BACK_ACTION extra, read back as -1. Otherwise it is SessionType 2 with DEVICE and the
        // action's ordinal.
        assertEquals(back == null ? 1 : 2, intent.getIntExtra("SessionType", 0));
        assertEquals(back == null ? null : DEVICE, intent.getStringExtra("DeviceIdentifier"));
        // assertSame requires the very mode instance from ModeList, not an equal copy.
        assertSame(mode, intent.getParcelableExtra("PresetConfiguration"));
        assertEquals(back == null ? -1 : back.ordinal(), intent.getIntExtra("BACK_ACTION", -1));
    }

    private static void clickText(Activity activity, int text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // The first view whose text matches is clicked, so the text has to be unique on the
        // screen.
        views.get(0).performClick();
    }

    @Test
    public void landingConnectSavesTheChosenDeviceAndOpensTheMainMenu() {
        // No device is saved, so the splash screen goes to the landing screen.
        LandingActivity landing = start(next(Robolectric.setupActivity(SplashActivity.class)), LandingActivity.class);
        clickText(landing, R.string.connect);
        Intent connect = nextForResult(landing, 0);
        start(connect, DeviceConnectionActivity.class);
        // A cancelled pick leaves the landing screen open and starts nothing.
        shadowOf(landing).receiveResult(connect, Activity.RESULT_CANCELED, null);
        assertNull(next(landing));
        assertFalse(landing.isFinishing());
        shadowOf(landing).receiveResult(connect, Activity.RESULT_OK, new Intent().putExtra("device", DEVICE));
        assertEquals(DEVICE, savedDevice());
        start(next(landing), MainMenuActivity.class);
        assertTrue(landing.isFinishing());
    }

    @Test
    public void landingDemoStartsTheDemonstrationSession() {
        LandingActivity landing = Robolectric.setupActivity(LandingActivity.class);
        clickText(landing, R.string.demonstration);
        Intent demo = next(landing);
        assertSession(demo, ModeList.demoMode, null);
        start(demo, ClientSessionActivity.class);
    }

    @Test
    public void mainMenuButtonsOpenTheirScreens() {
        saveDevice();
        // With a device saved, the splash screen skips the landing screen and opens the main menu.
        MainMenuActivity menu = start(next(Robolectric.setupActivity(SplashActivity.class)), MainMenuActivity.class);
        menu.findViewById(R.id.my_places).performClick();
        start(nextForResult(menu, 0), MyPlacesActivity.class);
        menu.findViewById(R.id.my_maps).performClick();
        start(nextForResult(menu, 0), HistoryActivity.class);
        menu.findViewById(R.id.fast_start).performClick();
        start(nextForResult(menu, 0), QuickStartActivity.class);
        menu.findViewById(R.id.additional).performClick();
        start(nextForResult(menu, 0), ExtraSettingsActivity.class);
        menu.findViewById(R.id.help).performClick();
        Intent help = nextForResult(menu, 0);
        // Help opens the FAQ page in a browser through ACTION_VIEW, not a screen of the app.
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://vendor.example/faq/sonar-wi-fi/", help.getDataString());
    }

    @Test
    public void mainMenuEchoStartsTheInAirSessionOfTheSavedDevice() {
        MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
        menu.findViewById(R.id.echo).performClick();
        // Without a saved device, Echo starts nothing.
        assertNull(next(menu));
        saveDevice();
        menu.findViewById(R.id.echo).performClick();
        Intent echo = next(menu);
        assertSession(echo, ModeList.inAirMode, BackAction.REOPEN_ACTIVITY);
        start(echo, ClientSessionActivity.class);
    }

    @Test
    public void backFromTheMainMenuUnwindsTheStack() {
        MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
        menu.findViewById(R.id.fast_start).performClick();
        ActivityController<QuickStartActivity> quickStart =
                Robolectric.buildActivity(QuickStartActivity.class, nextForResult(menu, 0)).setup().pause();
        // Back on the menu finishes it. The paused quick start screen then finishes itself when it
        // resumes.
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
        quickStart.resume();
        // finishing is static, so it is cleared here and does not leak into later tests in the
        // same process.
        MainMenuActivity.finishing = false;
        assertTrue(quickStart.get().isFinishing());
    }

    @Test
    public void quickStartItemsStartSessionsInTheirModes() {
        saveDevice();
        QuickStartActivity quickStart = Robolectric.setupActivity(QuickStartActivity.class);
        // items and modes are matched by index: each item must start a session in the mode at the
        // same position.
        int[] items = {R.id.shallow_item, R.id.throw_item, R.id.trolling_item, R.id.winter_item};
        DeviceMode[] modes = {ModeList.shallowMode, ModeList.throwMode, ModeList.trollingMode, ModeList.winterMode};
        for (int i = 0; i < items.length; i++) {
            quickStart.findViewById(items[i]).performClick();
            assertSession(next(quickStart), modes[i], BackAction.NONE);
        }
    }
}
