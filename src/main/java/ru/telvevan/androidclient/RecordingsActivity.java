/*
 * Lists the files in the public external "BNSCAP" directory and shares a tapped one. Storage
 * permission is checked on every resume; while it is granted the list reloads, and otherwise it is
 * requested at most once per activity instance. A grant calls back into the check to reload.
 * openRecording sends the file through a chooser.
 */
package ru.telvevan.androidclient;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import ru.telvevan.praktik.R;

public final class RecordingsActivity extends AppCompatActivity {

	private RecordingListAdapter adapter = null;
	/**
	 * Kept only in this instance, not in saved state, so a recreated activity may ask again.
	 */
	private boolean permissionRequested = false;

	/**
	 * Reloads when READ_EXTERNAL_STORAGE is granted. Otherwise it requests the permission under
	 * code 1, once per screen, and a grant calls back into this method to reload.
	 */
	private void checkStoragePermission() {
		final String perm = Manifest.permission.READ_EXTERNAL_STORAGE;
		if(ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED) {
			adapter.reload();
		} else if (!permissionRequested) {
			permissionRequested = true;
			ActivityCompat.requestPermissions(this, new String[]{perm}, 1);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recordings);
		final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		adapter = new RecordingListAdapter(this);

		ListView listView = (ListView)findViewById(R.id.recordings);
		listView.setAdapter(adapter);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only the first result is checked, and the request code is ignored.
		if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			checkStoragePermission();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkStoragePermission();
	}

	public void openRecording(final View view) {
		final TextView textView = (TextView)view;
		Log.d("RecordingsActivity", String.format("Selected %s", textView.getText()));

		final Uri.Builder builder = new Uri.Builder();
		builder.scheme("file");
		builder.path(String.format("%s/%s", Environment.getExternalStoragePublicDirectory("BNSCAP").getPath(), textView.getText()));

		final Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, builder.build());
		shareIntent.setType("*/*");
		startActivity(Intent.createChooser(shareIntent, "Send"));
	}

	private static final class RecordingListAdapter extends ArrayAdapter<String> {

		RecordingListAdapter(final Context context) {
			super(context, R.layout.recording_item);
		}

		void reload() {
			// Notifications are off during clear and add, so the list redraws once at
			// notifyDataSetChanged, which also turns them back on.
			setNotifyOnChange(false);
			clear();

			File directory = Environment.getExternalStoragePublicDirectory("BNSCAP");
			File[] files = directory.listFiles();
			// listFiles returns null when the directory is missing or unreadable, which leaves the
			// list empty. Names appear in the order listFiles gives, unsorted.
			if(files != null) {
				for(final File file : files) {
					add(file.getName());
				}
			}
			notifyDataSetChanged();
		}
	}
}
