/*
 * Screens and handlers that no app flow reaches are started directly and checked one by one. The
 * tests cover the maps menu buttons, the recordings list with its storage permission and share
 * action, seeking in RandomAccessPlatformFile, the broadcast receiver that hands control actions
 * to VoiceService, and the drawing order of outlined text. No test depends on state another leaves
 * behind.
 */
package ru.telvevan.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.evsara.voicecontrol.service.VoiceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.telvevan.androidclient.maps.MapsMainActivity;
import ru.telvevan.androidclient.maps.view.history.HistoryActivity;
import ru.telvevan.androidclient.maps.view.myplace.MyPlacesActivity;
import ru.telvevan.androidclient.maps.view.regions.offline.OfflineRegionsActivity;
import ru.telvevan.androidclient.util.TextViewOutline;
import ru.telvevan.praktik.R;

/** Screens and handlers that nothing in the app starts: started here directly. */
@RunWith(RobolectricTestRunner.class)
public class OrphanJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mapsMainButtonsOpenTheirScreens() {
        MapsMainActivity activity = Robolectric.setupActivity(MapsMainActivity.class);
        int[] buttons = {R.id.maps_regions, R.id.maps_my_places, R.id.maps_history};
        Class<?>[] screens = {OfflineRegionsActivity.class, MyPlacesActivity.class, HistoryActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void recordingsListsCapturesAndSharesTheTappedOne() throws Exception {
        // The capture is created in the public "BNSCAP" directory, and the permission is granted
        // before the activity is created so it lists files on create.
        File capture = new File(Environment.getExternalStoragePublicDirectory("BNSCAP"), "lake.bnscap");
        capture.getParentFile().mkdirs();
        capture.createNewFile();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        RecordingsActivity activity = Robolectric.setupActivity(RecordingsActivity.class);
        ListView list = activity.findViewById(R.id.recordings);
        assertEquals("lake.bnscap", list.getAdapter().getItem(0));
        assertEquals(1, list.getAdapter().getCount());

        list.getChildAt(0).performClick();
        // The share is wrapped in a chooser, and the SEND intent inside it sits in EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(capture.getPath(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void recordingsAsksOnceWhenStorageIsDenied() {
        ActivityController<RecordingsActivity> recordings = Robolectric.buildActivity(RecordingsActivity.class).setup();
        PermissionsRequest asked = shadowOf(recordings.get()).getLastRequestedPermission();
        // Permission is not granted here, so the activity asks on create, and the denial comes
        // back with request code 1.
        recordings.get().onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        recordings.pause().resume(); // the dialog closes
        // The same request object means no second request was made on resume after the denial.
        assertSame(asked, shadowOf(recordings.get()).getLastRequestedPermission());
    }

    @Test
    public void platformFileSeeksFromWhereTheCallerStands() throws Exception {
        File path = new File(app.getFilesDir(), "history.bnscap");
        // Tracing the positions: the write ends at 10, and seek(2, 0) is absolute, so reading
        // "234" ends at 5. seek(1, 1) is relative, giving 6, and the read returns "678". seek(0,
        // 0) lets "ab" overwrite the first two bytes.
        RandomAccessPlatformFile file = new RandomAccessPlatformFile(path, "rw");
        file.writeBytes("0123456789".getBytes(), 0, 10);
        assertEquals(10, file.getStreamPosition());
        byte[] read = new byte[3];
        file.seek(2, 0);
        file.readBytes(read, 0, 3);
        assertEquals("234", new String(read));
        assertEquals(5, file.getStreamPosition());
        file.seek(1, 1);
        file.readBytes(read, 0, 3);
        assertEquals("678", new String(read));
        file.seek(0, 0);
        file.writeBytes("ab".getBytes(), 0, 2);
        file.seek(8, 0);
        // The seek before close does not change the contents, so the file reads "ab23456789".
        file.close();
        assertEquals("ab23456789", new String(Files.readAllBytes(path.toPath())));
    }

    @Test
    public void receptorHandsControlActionsToVoiceService() {
        for (String action : Arrays.asList("START_SERVICE", "DESTROY_SERVICE", "SHUTDOWN_SERVICE")) {
            // Each action broadcast is delivered on the looper idle, and the receiver starts
            // VoiceService with it.
            app.sendBroadcast(new Intent("com.evsara.voiceControl.control." + action));
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(VoiceService.class.getName(), started.getComponent().getClassName());
            VoiceService service = Robolectric.buildService(VoiceService.class, started).create().startCommand(0, 1).get();
            // Only the START action leaves the service running. The destroy and shutdown actions
            // make it stop itself.
            assertEquals(!action.startsWith("START"), shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void outlinedTextDrawsItsStroke() {
        // The parent is passed so layout params apply, but false keeps the view from being
        // attached.
        View layout = LayoutInflater.from(app).inflate(R.layout.fragment_map, new FrameLayout(app), false);
        TextViewOutline text = layout.findViewById(R.id.depthTX); // app:textStrokeColor white, app:textStrokeWidth 2
        text.setText("12.5");
        // A spec of 0 is UNSPECIFIED, so the view measures to its natural size for the text.
        text.measure(0, 0);
        text.layout(0, 0, text.getMeasuredWidth(), text.getMeasuredHeight());
        List<Integer> colours = new ArrayList<>();
        // The canvas records the view's current text colour at each drawText call, which shows the
        // view switching colours between its two text passes.
        text.draw(new Canvas(Bitmap.createBitmap(text.getWidth(), text.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(CharSequence t, int start, int end, float x, float y, Paint paint) {
                colours.add(text.getCurrentTextColor());
            }
        });
        // the text in its colour, then its outline in the stroke colour
        assertEquals(Arrays.asList(app.getColor(R.color.black), app.getColor(R.color.white)), colours);
    }
}
