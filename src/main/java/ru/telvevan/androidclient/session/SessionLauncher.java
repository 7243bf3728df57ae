/*
 * Opens the client session screen for the device saved in the default shared preferences, and does
 * nothing if none is saved. The intent carries the saved device and the initial mode, plus a
 * BACK_ACTION ordinal chosen by the caller's type: the main menu gets reopen, quick start gets
 * none, and any other caller gets finish. Only those other callers start the session for a result,
 * with request code 0.
 */
package ru.telvevan.androidclient.session;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;

import ru.telvevan.androidclient.BackAction;
import ru.telvevan.androidclient.ClientSessionActivity;
import ru.telvevan.androidclient.MainMenuActivity;
import ru.telvevan.androidclient.QuickStartActivity;
import ru.telvevan.androidclient.mode.DeviceMode;

public final class SessionLauncher {
	public static void launchSession(AppCompatActivity activity, Context context, DeviceMode initialMode) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.contains("saved_device")) {
			Intent intent = new Intent(context, ClientSessionActivity.class);
			// Brings an existing session activity to the front instead of stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			ClientSessionActivity.putDeviceExtras(intent, prefs.getString("saved_device", null), initialMode);
			BackAction backAction;
			if (MainMenuActivity.class.isInstance(activity)) {
				backAction = BackAction.REOPEN_ACTIVITY;
			} else if (QuickStartActivity.class.isInstance(activity)) {
				backAction = BackAction.NONE;
			} else {
				// The enum is passed as its ordinal, so the receiver must decode it against the
				// same constant order.
				intent.putExtra("BACK_ACTION", BackAction.FINISH.ordinal());
				activity.startActivityForResult(intent, 0);
				return;
			}
			intent.putExtra("BACK_ACTION", backAction.ordinal());
			activity.startActivity(intent);
		}
	}
}
