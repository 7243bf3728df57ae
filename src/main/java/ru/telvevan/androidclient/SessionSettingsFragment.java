/*
 * A settings screen that edits the same storage as the host activity's NativeSettings, so native
 * pushes happen through that class's listener. onCreatePreferences points the preference manager
 * at the storage name, then inflates session_settings and, when extra_settings_available is set,
 * pro_settings. onResume raises two static open flags, hides four preferences at level 2,
 * registers a listener that refreshes diag_ entries and walks the tree through bindPreferences.
 * onPause unregisters that listener and onStop clears the flags. The host activity is cast to
 * SessionHost everywhere and is expected to implement it.
 */
package ru.telvevan.androidclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.telvevan.androidclient.maps.view.depthmap.DepthMapActivity;
import ru.telvevan.praktik.R;

public final class SessionSettingsFragment extends PreferenceFragmentCompat {
	
	private static final String TAG = SessionSettingsFragment.class.getSimpleName();

	/**
	 * Taken from NativeSettings in onCreatePreferences; onResume and onPause register and
	 * unregister the listener on it.
	 */
	private SharedPreferences preferences = null;
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = null;

	/**
	 * Screens and categories recurse into their children. Leaves are handled only when hasKey() is
	 * true.
	 */
	private void bindPreferences(final NativeSettings settings, final Preference preference) {
		if (preference instanceof PreferenceScreen) {
			PreferenceGroup preferenceScreen = (PreferenceScreen)preference;
			final int childCount = preferenceScreen.getPreferenceCount();
			for (int i = 0; i < childCount; ++i)
				bindPreferences(settings, preferenceScreen.getPreference(i));
		}
		else if (preference instanceof PreferenceCategory) {
			PreferenceGroup preferenceCategory = (PreferenceCategory)preference;
			final int childCount = preferenceCategory.getPreferenceCount();
			for (int i = 0; i < childCount; ++i)
				bindPreferences(settings, preferenceCategory.getPreference(i));
		} else if (preference.hasKey()) {
			// updateEnabled runs first; for diag_ keys the enabled state it set is then replaced
			// by whether a value is stored.
			settings.updateEnabled(preference);
			final String key = preference.getKey();
			// diag_ entries are read-only displays. The stored string becomes the summary, and the
			// entry is disabled while the key is absent.
			if (key.startsWith("diag_")) {
				final SessionHost sessionHost = (SessionHost)getActivity();
				if (sessionHost == null)
					return;
				final NativeSettings status = sessionHost.getSettings();
				final SharedPreferences prefs = status.getPreferences();
				preference.setEnabled(prefs.contains(key));
				preference.setSummary(prefs.getString(key, ""));
			} else if (key.startsWith("diagcmd_")) {
				preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The host is looked up at click time because the fragment may be detached
						// by then; the click is reported as handled either way.
						final SessionHost sessionHost = (SessionHost)getActivity();
						if (sessionHost == null)
							return true;
						sessionHost.getSession().executeDiagnosticCommand(key.substring(8));
						return true;
					}
				});
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is forced to fill its container and given a gray background.
		View root = super.onCreateView(inflater, container, savedInstanceState);

		if (root != null) {
			root.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			root.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.color_background_gray));
		}
		return root;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The listener is null when onResume returned early without a host.
		if (preferenceListener != null) {
			preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
			preferenceListener = null;
		}
	}

	@Override
    public void onResume() {
    	super.onResume();
    	// The flags are set before the host check, so they are raised even when the rest is
    	// skipped; onStop clears them.
    	ClientSessionActivity.settingsOpen = true;
		DepthMapActivity.settingsVisible = true;
		final SessionHost sessionHost = (SessionHost)getActivity();		
		if( sessionHost == null )
			return;		
    	final NativeSettings status = sessionHost.getSettings();
    	// At level 2 these four preferences are hidden by swapping in the hidden layout, not by
    	// removing them.
    	if( status.getLevel() == 2 )
		{
            Preference preference = findPreference("display_scale");
            preference.setLayoutResource(R.layout.hidden);
            preference = findPreference("dead_zone");
			preference.setLayoutResource(R.layout.hidden);
            preference = findPreference("extended_display");
            preference.setLayoutResource(R.layout.hidden);
            preference = findPreference("low_excitation_mode");
            preference.setLayoutResource(R.layout.hidden);
		}
    	preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
    		@Override
			public void onSharedPreferenceChanged(
				final SharedPreferences sharedPreferences, final String key) {
    			// Keeps diag_ entries current while the screen is visible, using the same rule as
    			// bindPreferences; other keys are only logged.
    			if (key.startsWith("diag_")) {
					final Preference preference = getPreferenceScreen().findPreference(key);
					if (preference != null) {
						final boolean isEnabled = sharedPreferences.contains(key);
						preference.setEnabled(isEnabled);
						if (!isEnabled)
							Log.d(TAG, "Disabled for: " + key);
						preference.setSummary(sharedPreferences.getString(key, ""));
					}
				} else {
					Log.d(TAG, "Prefs: " + key);
    			}
			}
    	};
		// preferences comes from onCreatePreferences, which returns early without a host, just as onResume does.
		preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
		// Binding runs after registration, so the preferences reflect the storage as it stands
		// when the screen resumes.
		bindPreferences(status, getPreferenceScreen());
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	ClientSessionActivity.settingsOpen = false;
		DepthMapActivity.settingsVisible = false;    	
    }

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// The storage name must be set before setPreferencesFromResource, so the inflated
		// preferences read and write the same file as NativeSettings. When the name is null, the
		// manager's default storage matches NativeSettings' default preferences.
		final SessionHost sessionHost = (SessionHost)getActivity();
		if (sessionHost == null)
			return;
		final NativeSettings status = sessionHost.getSettings();
		final String storageName = status.getStorageName();
		Log.d(TAG, "Storage group: "+storageName);
		if (storageName != null) {
			PreferenceManager preferenceManager = getPreferenceManager();
			preferenceManager.setSharedPreferencesName(storageName);
			preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
		}
		setPreferencesFromResource(R.xml.session_settings, rootKey);
		preferences = status.getPreferences();
		// The flag is read only when the preferences are created, so pro_settings appears only
		// when the fragment is created with the flag already set.
		if (preferences.getBoolean("extra_settings_available", false))
			addPreferencesFromResource(R.xml.pro_settings);
	}
}
