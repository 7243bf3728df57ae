/*
 * Robolectric tests for ExtraSettingsActivity that check each item click against the intent it
 * starts. They use FirstScreensTest helpers to take the next started intent, check the session
 * mode and back action it carries, and start its target screen. The check item depends on a saved
 * device: it starts nothing until saveDevice has stored one. A successful connection result stores
 * DEVICE and closes the screen, and the help screen is checked through ShadowWebView's recorded
 * loads and back calls.
 */
package ru.telvevan.androidclient.maps.view.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telvevan.androidclient.FirstScreensTest.DEVICE;
import static ru.telvevan.androidclient.FirstScreensTest.assertSession;
import static ru.telvevan.androidclient.FirstScreensTest.next;
import static ru.telvevan.androidclient.FirstScreensTest.nextForResult;
import static ru.telvevan.androidclient.FirstScreensTest.saveDevice;
import static ru.telvevan.androidclient.FirstScreensTest.savedDevice;
import static ru.telvevan.androidclient.FirstScreensTest.start;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

import ru.telvevan.androidclient.BackAction;
import ru.telvevan.androidclient.ClientSessionActivity;
import ru.telvevan.androidclient.DeviceConnectionActivity;
import ru.telvevan.androidclient.HelpActivity;
import ru.telvevan.androidclient.maps.view.regions.offline.OfflineRegionsActivity;
import ru.telvevan.androidclient.mode.ModeList;
import ru.telvevan.praktik.R;

@RunWith(RobolectricTestRunner.class)
public class ExtraSettingsActivityTest {

    @Test
    public void itemsOpenTheirScreens() {
        ExtraSettingsActivity extra = Robolectric.setupActivity(ExtraSettingsActivity.class);
        assertEquals("1.0", ((TextView) extra.findViewById(R.id.versionTX)).getText().toString());
        extra.findViewById(R.id.demonstration_item).performClick();
        // The demonstration item starts a demo-mode session with no back action.
        assertSession(nextForResult(extra, 0), ModeList.demoMode, null);
        extra.findViewById(R.id.check_item).performClick();
        // With no saved device the check item starts nothing.
        assertNull(next(extra));
        saveDevice();
        extra.findViewById(R.id.check_item).performClick();
        Intent check = nextForResult(extra, 0);
        // Once a device is saved, the check item starts an in-air session that finishes on back,
        // and that intent must open ClientSessionActivity.
        assertSession(check, ModeList.inAirMode, BackAction.FINISH);
        start(check, ClientSessionActivity.class);
        extra.findViewById(R.id.regions_item).performClick();
        start(nextForResult(extra, 0), OfflineRegionsActivity.class);
        extra.findViewById(R.id.guide_item).performClick();
        start(nextForResult(extra, 0), HelpActivity.class);
        // The toolbar's home item is handled and finishes the screen.
        assertTrue(extra.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(extra.isFinishing());
    }

    @Test
    public void deviceConnectionResultSavesTheDeviceAndCloses() {
        ExtraSettingsActivity extra = Robolectric.setupActivity(ExtraSettingsActivity.class);
        extra.findViewById(R.id.beacon_item).performClick();
        // The beacon item is read with nextForResult and 1, where the other items use 0.
        Intent connect = nextForResult(extra, 1);
        start(connect, DeviceConnectionActivity.class);
        // A cancelled connection stores nothing and leaves the screen open.
        shadowOf(extra).receiveResult(connect, Activity.RESULT_CANCELED, null);
        assertFalse(extra.isFinishing());
        // Only RESULT_OK with the device extra stores that device and closes the screen.
        shadowOf(extra).receiveResult(connect, Activity.RESULT_OK, new Intent().putExtra("device", DEVICE));
        assertEquals(DEVICE, savedDevice());
        assertTrue(extra.isFinishing());
    }

    @Test
    public void helpShowsTheGuideAndBackWalksItsHistoryFirst() throws Exception {
        ExtraSettingsActivity extra = Robolectric.setupActivity(ExtraSettingsActivity.class);
        extra.findViewById(R.id.guide_item).performClick();
        HelpActivity help = start(nextForResult(extra, 0), HelpActivity.class);
        ShadowWebView web = shadowOf((WebView) help.findViewById(R.id.webView));
        assertEquals("file:///android_asset/user_guide.html", web.getLastLoadedUrl());
        // Opening the asset proves the guide is packaged, since open throws when the file is
        // missing.
        help.getAssets().open("user_guide.html").close();
        web.pushEntryToHistory("file:///android_asset/user_guide.html");
        // Two history entries give the page one step to go back to.
        web.pushEntryToHistory("file:///android_asset/user_guide.html#sonar");
        assertTrue(help.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // Home first goes back one page instead of finishing.
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(help.isFinishing());
        help.onBackPressed();
        // With that step taken, back finishes the screen without calling goBack again.
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(help.isFinishing());
    }
}
