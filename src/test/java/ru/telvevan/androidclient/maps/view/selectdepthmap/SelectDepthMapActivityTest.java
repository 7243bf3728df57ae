/*
 * Checks that SelectDepthMapActivity returns RESULT_OK and finishes both when a stored depth map
 * is chosen and when the unselect menu item is used. It also checks that the screen survives being
 * destroyed right after it is handed its maps. store() and waitFor come from DepthMapFixture;
 * store() saves one depth map, which the first test expects to be named Lake.
 */
package ru.telvevan.androidclient.maps.view.selectdepthmap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.telvevan.androidclient.maps.DepthMapFixture.*;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Collections;

import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;
import ru.telvevan.praktik.R;

@RunWith(RobolectricTestRunner.class)
public class SelectDepthMapActivityTest {

    @Test
    public void choosingMapReturnsItAndNoneReturnsUnselect() throws Exception {
        store();
        SelectDepthMapActivity select = Robolectric.setupActivity(SelectDepthMapActivity.class);
        RecyclerView list = select.findViewById(R.id.list);
        // The stored map arrives asynchronously, so the click waits until its single row is on
        // screen.
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.content).performClick();
        ShadowActivity result = shadowOf(select);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // The chosen map comes back as a Parcelable under EXTRA_SELECTED_DEPTH_MAP.
        assertEquals("Lake", ((DepthMap) result.getResultIntent().getParcelableExtra(SelectDepthMapActivity.EXTRA_SELECTED_DEPTH_MAP)).getName());
        assertTrue(select.isFinishing());

        SelectDepthMapActivity none = Robolectric.setupActivity(SelectDepthMapActivity.class);
        shadowOf(none).clickMenuItem(R.id.unselectMap);
        assertEquals(Activity.RESULT_OK, shadowOf(none).getResultCode());
        // Unselecting returns no map, only EXTRA_UNSELECT_MAP set to true.
        assertTrue(shadowOf(none).getResultIntent().getBooleanExtra(SelectDepthMapActivity.EXTRA_UNSELECT_MAP, false));
        assertTrue(none.isFinishing());
    }

    /**
     * Has no assertion: it passes if no exception is thrown while the main looper runs 200 ms of
     * work queued after showDepthMaps, with the activity already destroyed.
     */
    @Test
    public void closedRightAfterMapsArrive() throws Exception {
        DepthMap lake = store();
        ActivityController<SelectDepthMapActivity> select = Robolectric.buildActivity(SelectDepthMapActivity.class).setup();
        select.get().showDepthMaps(Collections.singletonList(lake));
        select.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
