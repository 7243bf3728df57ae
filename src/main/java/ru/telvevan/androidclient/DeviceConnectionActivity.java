/*
 * Connects to a device over "ble" or "wifi". Each button handler calls startConnection. On API 23
 * and up, that call checks the coarse location permission, may show a rationale, and requests the
 * permission under code 2. checkLocationAndConnect then makes sure location services are on before
 * showing DeviceSearchFragment with the chosen transport. permissionPending blocks overlapping
 * attempts while a dialog or request is open. A fragment is only committed while resumed;
 * otherwise connectPending defers it to onResumeFragments.
 */
package ru.telvevan.androidclient;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import ru.telvevan.androidclient.maps.location.LocationProvider;
import ru.telvevan.praktik.R;

public final class DeviceConnectionActivity extends BaseActivity
	implements ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Transport saved by startConnection and read whenever the search fragment is shown, which may
	 * happen later in onResumeFragments.
	 */
	private String pendingTransport;
	/**
	 * True while a rationale, permission request or location dialog belongs to the current
	 * attempt; on API 23+ startConnection ignores calls while it is set.
	 */
	private boolean permissionPending = false;
	/**
	 * Reset at the start of each attempt so the rationale shows at most once per attempt, either
	 * before the request or after a denial.
	 */
	private boolean rationaleShown = false;
	/**
	 * True from onResumeFragments until onPause.
	 */
	private boolean resumed = false;
	/**
	 * Set when the fragment could not be shown because the activity was not resumed. onResumeFragments consumes
	 * it.
	 */
	private boolean connectPending = false;
	private String locationPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
	/** Back on the location dialogs ends the attempt, so a later one is not ignored. */
	private final DialogInterface.OnCancelListener backEndsAttempt = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			permissionPending = false;
		}
	};

	/**
	 * While location services are off, permissionPending stays set until back dismisses the dialog.
	 * Cancel finishes the activity.
	 * OK opens settings under request code 2, whose result re-enters this method.
	 */
	private void checkLocationAndConnect() {
		if(!isLocationEnabled()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(DeviceConnectionActivity.this, R.style.AlertDialog);
			builder.setMessage(R.string.alert_location_not_enabled);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(intent, 2);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					permissionPending = false;
					finish();
				}
			});
			builder.setOnCancelListener(backEndsAttempt);
			builder.show();
		} else {
			permissionPending = false;
			// Reached only with the permission held (or below API 23) and location on; the shared
			// LocationProvider gets ensureEngine before the search screen appears.
			LocationProvider.getInstance(getApplicationContext()).ensureEngine(getApplicationContext());
			// The fragment transaction is only committed while resumed. Otherwise it is deferred
			// to onResumeFragments.
			if(resumed) {
				showDeviceSearchFragment(pendingTransport);
			} else {
				connectPending = true;
			}
		}
	}

	/**
	 * Replaces whatever fills the container with a new search fragment, passing the transport
	 * under "transport". The four animations cover enter, exit, pop-enter and pop-exit. The
	 * transaction is not added to the back stack.
	 */
	private void showDeviceSearchFragment(String transport) {
		final Fragment fragment = new DeviceSearchFragment();
		final Bundle args = new Bundle();
		args.putString("transport", transport);
		fragment.setArguments(args);
		final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
		transaction.replace(R.id.fragment_container, fragment);
		transaction.commit();
	}

	/**
	 * A missing LOCATION_MODE setting counts as off, and any mode other than LOCATION_MODE_OFF
	 * counts as on.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private boolean isLocationEnabled() {
		int locationMode = 0;
		try {
			locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
		} catch (Settings.SettingNotFoundException ex) {
			return false;
		}

		return locationMode != Settings.Secure.LOCATION_MODE_OFF;
	}

	private void startConnection(String transport) {
		// Below API 23 there are no runtime permissions, so both the permission and the
		// location-services checks are skipped.
		if(Build.VERSION.SDK_INT < 23) {
			pendingTransport = transport;
			permissionPending = false;
			if(resumed) {
				showDeviceSearchFragment(pendingTransport);
			} else {
				connectPending = true;
			}
		} else {
			if(permissionPending) {
				// A repeat tap during an open attempt is dropped, including its transport.
				return;
			}
			pendingTransport = transport;
			if(ContextCompat.checkSelfPermission(this, locationPermission) == PackageManager.PERMISSION_GRANTED) {
				checkLocationAndConnect();
			} else {
				permissionPending = true;
				rationaleShown = false;
				if(!showLocationRationale()) {
					requestLocationPermission();
				}
			}
		}
	}

	/**
	 * Returns true only if it showed the dialog. It shows only when it has not been shown this
	 * attempt and the system says a rationale is due. OK goes on to the request; Cancel ends the
	 * attempt.
	 */
	private boolean showLocationRationale() {
		if(!rationaleShown && ActivityCompat.shouldShowRequestPermissionRationale(this, locationPermission)) {
			rationaleShown = true;
			final AlertDialog.Builder builder = new AlertDialog.Builder(DeviceConnectionActivity.this, R.style.AlertDialog);
			builder.setMessage(R.string.alert_location_rationale);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					requestLocationPermission();
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					permissionPending = false;
				}
			});
			// Back ends the attempt as Cancel does.
			builder.setOnCancelListener(backEndsAttempt);
			builder.show();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The answer arrives in onRequestPermissionsResult, which does not check the request code.
	 */
	private void requestLocationPermission() {
		ActivityCompat.requestPermissions(this, new String[]{locationPermission}, 2);
	}

	/**
	 * On a device with no Bluetooth adapter nothing happens. If Bluetooth is off, the system
	 * enable screen is started under code 1, and onActivityResult retries "ble" only on RESULT_OK.
	 */
	public void initiateConnectionBLE(View v) {
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if(adapter != null) {
			if(adapter.isEnabled()) {
				startConnection("ble");
			} else {
				final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(intent, 1);
			}
		}
	}

	public void initiateConnectionWifi(View v) {
		startConnection("wifi");
	}

	/**
	 * Commits a search fragment that was deferred while paused, for example when the location
	 * settings screen returns through onActivityResult before this activity is resumed again.
	 */
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		resumed = true;
		if(connectPending) {
			connectPending = false;
			showDeviceSearchFragment(pendingTransport);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 1:
				if(resultCode == RESULT_OK) { // bluetooth enabled
					startConnection("ble");
				}
				// If the user refuses to enable Bluetooth, the attempt ends silently.
				break;
			case 2:
				// Clears the flag before rechecking; if location is still off, the dialog is shown
				// again.
				permissionPending = false;
				checkLocationAndConnect();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_connection);
		final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// On recreation the fragment manager restores the current fragment, so the transport
		// picker is added only on a fresh start.
		if(savedInstanceState == null) {
			final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_container, new TransportSelectFragment());
			transaction.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Cleared before super so that anything finishing after this point defers its fragment
		// commit.
		resumed = false;
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// An empty result means the request was interrupted; the attempt ends.
		if(grantResults.length == 0) {
			permissionPending = false;
		} else {
			boolean granted = true;
			// The permission counts as granted only if every entry is granted.
			for(int grantResult : grantResults) {
				if(grantResult != PackageManager.PERMISSION_GRANTED) {
					granted = false;
				}
			}
			if(!granted) {
				// After a denial the rationale may appear once if it did not appear before the
				// request; otherwise the attempt ends.
				if(!showLocationRationale()) {
					permissionPending = false;
				}
			} else {
				checkLocationAndConnect();
			}
		}
	}
}
