/*
 * Start screen. openConnect runs DeviceConnectionActivity for a result; openDemonstration starts a
 * demo session without connecting. A RESULT_OK result carrying "device" is saved under
 * "saved_device", and the main menu then replaces this screen.
 */
package ru.telvevan.androidclient;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.view.View;

import ru.telvevan.androidclient.mode.ModeList;
import ru.telvevan.praktik.R;

public final class LandingActivity extends AppCompatActivity {

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
	                             Intent data) {
		// The request code is not checked; any OK result is handled the same way.
		if(resultCode != RESULT_OK) {
			return;
		}

		if(data.hasExtra("device")) {
			String transport = data.getStringExtra("device");
			PreferenceManager.getDefaultSharedPreferences(this)
				.edit()
				.putString("saved_device", transport)
				.apply();
			startActivity(new Intent(this, MainMenuActivity.class));
			// Finishing means back from the main menu does not return to this screen.
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_landing);
	}

	public void openConnect(View view) {
		startActivityForResult(new Intent(this, DeviceConnectionActivity.class), 0);
	}

	public void openDemonstration(View view) {
		Intent intent = new Intent(this, ClientSessionActivity.class);
		ClientSessionActivity.putDemonstrationExtras(intent, ModeList.demoMode);
		startActivity(intent);
	}
}
