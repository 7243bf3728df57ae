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

/**
 * Settings screen backed by the host's NativeSettings storage.
 */
public final class SessionSettingsFragment extends PreferenceFragmentCompat {
	
	private static final String TAG = SessionSettingsFragment.class.getSimpleName();

	private SharedPreferences preferences = null;
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = null;

	/**
	 * Screens and categories recurse into their children. Leaves are handled only when D() is
	 * true.
	 */
	private void bindPreferences(final NativeSettings settings, final Preference preference) {
		if (preference instanceof PreferenceScreen) {
			PreferenceGroup preferenceScreen = (PreferenceScreen)preference;
			final int childCount = preferenceScreen.G0();
			for (int i = 0; i < childCount; ++i)
				bindPreferences(settings, preferenceScreen.F0(i));
		}
		else if (preference instanceof PreferenceCategory) {
			PreferenceGroup preferenceCategory = (PreferenceCategory)preference;
			final int childCount = preferenceCategory.G0();
			for (int i = 0; i < childCount; ++i)
				bindPreferences(settings, preferenceCategory.F0(i));
		} else if (preference.D()) {
			settings.updateEnabled(preference);
			final String key = preference.p();
			// "diagcmd_" does not start with "diag_", so the two branches never overlap.
			if (key.startsWith("diag_")) {
				final SessionHost sessionHost = (SessionHost)R();
				// This return ends only the current leaf; sibling preferences are still bound.
				if (sessionHost == null)
					return;
				final NativeSettings status = sessionHost.getStatus();
				final SharedPreferences prefs = status.getPreferences();
				preference.j0(prefs.contains(key));
				preference.s0(prefs.getString(key, ""));
			} else if (key.startsWith("diagcmd_")) {
				preference.q0(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean a(Preference preference) {
						final SessionHost sessionHost = (SessionHost)R();
						if (sessionHost == null)
							return true;
						// Strips the 8-character "diagcmd_" prefix: "diagcmd_reset" sends "reset".
						sessionHost.getSession().executeDiagnosticCommand(key.substring(8));
						return true;
					}
				});
			}
		}
	}

	@Override
	public View V0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.V0(inflater, container, savedInstanceState);

		if (root != null) {
			root.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			root.setBackgroundColor(ContextCompat.c(e0(), R.color.color_background_gray));
		}
		return root;
	}

	@Override
	public void h1() {
		super.h1();
		// The listener is null when k1 returned early without a host.
		if (preferenceListener != null) {
			preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
			preferenceListener = null;
		}
	}

	@Override
    public void k1() {
    	super.k1();
    	ClientSessionActivity.K = true;
		DepthMapActivity.S = true;
		final SessionHost sessionHost = (SessionHost)R();		
		if( sessionHost == null )
			return;		
    	final NativeSettings status = sessionHost.getStatus();
    	// Level 2 passes R.layout.hidden to these four preferences.
    	if( status.getLevel() == 2 )
		{
            Preference pp = u("display_scale");
            pp.o0(R.layout.hidden);
            pp = u("dead_zone");
			pp.o0(R.layout.hidden);
            pp = u("extended_display");
            pp.o0(R.layout.hidden);
            pp = u("low_excitation_mode");
            pp.o0(R.layout.hidden);
		}
    	// Only "diag_" changes update this screen. Other keys are sent to the session by
    	// NativeSettings' own listener.
    	preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
    		@Override
			public void onSharedPreferenceChanged(
				final SharedPreferences sharedPreferences, final String key) {
    			if (key.startsWith("diag_")) {
					final Preference preference = m2().C0(key);
					if (preference != null) {
						final boolean isEnabled = sharedPreferences.contains(key);
						preference.j0(isEnabled);
						if (!isEnabled)
							Log.d(TAG, "Disabled for: " + key);
						preference.s0(sharedPreferences.getString(key, ""));
					}
				} else {
					Log.d(TAG, "Prefs: " + key);
    			}
			}
    	};
		// preferences comes from q2, which returns early without a host, just as k1 does.
		preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
		bindPreferences(status, m2());
    }
    
    @Override
    public void n1() {
    	super.n1();
    	ClientSessionActivity.K = false;
		DepthMapActivity.S = false;    	
    }

	@Override
	public void q2(Bundle savedInstanceState, String rootKey) {
		final SessionHost sessionHost = (SessionHost)R();
		if (sessionHost == null)
			return;
		final NativeSettings status = sessionHost.getStatus();
		final String storageName = status.getStorageName();
		Log.d(TAG, "Storage group: "+storageName);
		// Uses the same name and private mode that NativeSettings opens, so both read the same
		// file.
		if (storageName != null) {
			PreferenceManager preferenceManager = l2();
			preferenceManager.v(storageName);
			preferenceManager.u(Context.MODE_PRIVATE);
		}
		y2(R.xml.session_settings, rootKey);
		preferences = status.getPreferences();
		// The pro section is added only when the stored "extra_settings_available" flag is true.
		if (preferences.getBoolean("extra_settings_available", false))
			h2(R.xml.pro_settings);
	}
}
