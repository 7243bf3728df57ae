/*
 * Maps the native session's float-valued settings, addressed by integer index, onto typed
 * SharedPreferences entries and keeps the two in step. The constructor picks the app's default
 * preferences or a private file named by the device mode, seeds defaults from the XML resources
 * and registers a change listener. Each change then flows through pushKey into the session by
 * index. Values are converted by the type code in settingKeys: booleans become 1 or 0, strings are
 * parsed as numbers, and ints and floats pass through. applyPreset and setValue write through
 * putValue. release unregisters the listener and nulls every field, so the instance cannot be used
 * afterwards.
 */
package ru.telvevan.androidclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import ru.telvevan.androidclient.mode.DeviceMode;
import ru.telvevan.portableclient.Preset;
import ru.telvevan.portableclient.PresetSetting;
import ru.telvevan.praktik.R;

/**
 * Индексированный доступ к настройкам нативной части.
 * Значения хранятся в SharedPreferences и передаются в сессию по индексу.
 */
public final class NativeSettings {
	/**
	 * Preference XML resources whose default values the constructor writes into the chosen storage
	 * before anything is read.
	 */
	private static final int[] xmlResources = {
		R.xml.session_settings,
		R.xml.pro_settings,
		R.xml.debug_settings
	};

	/**
	 * Type codes tell putValue and readValue how to convert between the session's float and the
	 * stored preference type.
	 */
	private static final int TYPE_FLOAT   = 0;
	private static final int TYPE_STRING  = 1;
	private static final int TYPE_BOOLEAN = 2;
	private static final int TYPE_INT     = 3;

	/**
	 * Preference keys that updateEnabled leaves untouched; the set is filled in the static
	 * initializer.
	 */
	private static final HashSet<String> hiddenKeys = new HashSet<>();

	/**
	 * Links a preference key to its storage type and to the index the native session uses for it.
	 */
	private final static class SettingKey {
		public final String key;
		public final int valueType;
		public final int index;

		SettingKey(final int valueType, final int index, final String key) {
			this.valueType = valueType;
			this.index = index;
			this.key = key;
		}
	}

	// Позиция в массиве совпадает с индексом настройки
	private static final SettingKey[] settingKeys = new SettingKey[] {
		new SettingKey(TYPE_STRING, 0, "display_scale"),
		new SettingKey(TYPE_STRING, 1, "dead_zone"),
		new SettingKey(TYPE_BOOLEAN, 2, "in_air_mode"),
		new SettingKey(TYPE_BOOLEAN, 3, "show_fish_icons"),
		new SettingKey(TYPE_INT, 4, "user_level"),
		new SettingKey(TYPE_BOOLEAN, 5, "extended_display"),
		new SettingKey(TYPE_BOOLEAN, 6, "development_enable"),
		new SettingKey(TYPE_STRING, 7, "development_fish_size_adjust"),
		new SettingKey(TYPE_STRING, 8, "development_fish_threshold"),
		new SettingKey(TYPE_BOOLEAN, 9, "zoom_mode"),
		new SettingKey(TYPE_FLOAT, 10, "zoom_offset"),
		new SettingKey(TYPE_FLOAT, 11, "zoom_depth"),
		new SettingKey(TYPE_STRING, 12, "development_operating_frequency"),
		new SettingKey(TYPE_STRING, 13, "development_display_gain"),
		new SettingKey(TYPE_STRING, 14, "development_display_threshold"),
		new SettingKey(TYPE_STRING, 15, "development_duty_cycle"),
		new SettingKey(TYPE_STRING, 16, "palette"),
		new SettingKey(TYPE_FLOAT, 17, "depth_mark_position"),
		new SettingKey(TYPE_BOOLEAN, 18, "low_excitation_mode"),
		new SettingKey(TYPE_INT, 19, "noise_suppression"),
		new SettingKey(TYPE_INT, 20, "indicator_brightness"),
		new SettingKey(TYPE_BOOLEAN, 21, "display_objects_with_fish"),
		new SettingKey(TYPE_STRING, 22, "battery_reporting"),
		new SettingKey(TYPE_BOOLEAN, 23, "extra_settings_available")
	};

	/**
	 * Reverse lookup from preference key to SettingKey, used by pushKey and updateEnabled; built
	 * once from settingKeys.
	 */
	private static final HashMap<String, SettingKey> keysByName;

	static {
		HashMap<String, SettingKey> map = new HashMap<>();
		// If two entries shared a name, the later one would replace the earlier in the map.
		for (int i = 0; i < settingKeys.length; i++) {
			final SettingKey key = settingKeys[i];
			map.put(key.key, key);
		}
		keysByName = map;

		hiddenKeys.clear();
		hiddenKeys.add("extended_display");
		hiddenKeys.add("fish_alarm");
	}

	/**
	 * Keys starting with "diag_" are skipped. Every other key goes to onSettingChanged, while pushKey
	 * ignores names not in settingKeys.
	 */
	private final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onSharedPreferenceChanged(
			final SharedPreferences preferences, String key) {
			if (key.startsWith("diag_"))
				return;
			// pushKey runs first, so the session receives the new value before the bridge is told
			// of the change.
			pushKey(key);
			bridge.onSettingChanged(key);
		}
	}

	private DeviceMode source;
	private SharedPreferences preferences;
	private PreferenceChangeListener listener = new PreferenceChangeListener();
	private SessionProvider bridge;
	/**
	 * Defaults to 1. The settings fragment hides four preferences when the level is 2.
	 */
	protected int level = 1;

	public NativeSettings(
		final Context context,
		final DeviceMode mode,
		final SessionProvider bridge) {
		source = mode;
		this.bridge = bridge;
		final String storageName = mode.getStorageName();
		// A null storage name means the app-wide default preferences; otherwise a private file
		// with that name is used, and the settings fragment chooses the same way.
		if (storageName == null) {
			for(int xmlResource : xmlResources) {
				PreferenceManager.setDefaultValues(context, xmlResource, false);
			}
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
		} else {
			for(int xmlResource : xmlResources) {
				PreferenceManager.setDefaultValues(context, storageName,
						Context.MODE_PRIVATE, xmlResource, false);
			}
			preferences = context.getSharedPreferences(
					storageName, Context.MODE_PRIVATE);
		}
		// SharedPreferences holds listeners weakly, so the listener field is what keeps it
		// registered until release.
		preferences.registerOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Stages one value in the editor without committing it. A boolean becomes true for any nonzero
	 * value, an int is truncated (3.9 gives 3), and a string is stored without a fraction when the
	 * value is whole: 2.0 gives "2" and 2.5 gives "2.5".
	 */
	private void putValue(
		final SharedPreferences.Editor updateEditor,
		final int index, final float value) {
		if (index < 0 || index >= settingKeys.length)
			throw new RuntimeException(String.format(Locale.ROOT,
					"Native setting key is out of range: %d", index));
		final SettingKey key = settingKeys[index];
		switch (key.valueType) {
			case TYPE_BOOLEAN:
				updateEditor.putBoolean(key.key, value != 0.0f);
				break;
			case TYPE_FLOAT:
				updateEditor.putFloat(key.key, value);
				break;
			case TYPE_STRING: {
				final int intValue = (int)value;
				updateEditor.putString(key.key,
					intValue == value ? Integer.toString(intValue) : Float.toString(value));
				break;
			}
			case TYPE_INT:
				updateEditor.putInt(key.key, (int)value);
				break;
			default:
				throw new RuntimeException("Invalid key type");
		}
	}

	/**
	 * Any exception while unregistering is swallowed, for example when release runs a second time
	 * and preferences is already null.
	 */
	public void release() {
		try {
			preferences.unregisterOnSharedPreferenceChangeListener(listener);
		} catch (Exception ex) {}
		source = null;
		bridge = null;
		preferences = null;
		listener = null;
	}

	public int getLevel() {
		return level;
	}

	public float getValue(final int index) {
		return readValue(index, null);
	}

	/**
	 * Missing entries read as 0: false, 0f, the string "0" and 0. A stored string such as "1.5" is
	 * parsed to 1.5, and a non-numeric string makes parseFloat throw NumberFormatException.
	 */
	public float readValue(final int index, final String name) {
		if (index < 0 || index >= settingKeys.length)
			throw new RuntimeException(String.format(Locale.ROOT,
					"Native setting key is out of range: %d", index));
		final SettingKey key = settingKeys[index];
		switch (key.valueType) {
			case TYPE_BOOLEAN:
				return preferences.getBoolean(key.key, false) ? 1.0f : 0.0f;
			case TYPE_FLOAT:
				return preferences.getFloat(key.key, 0.f);
			case TYPE_STRING:
				return Float.parseFloat(preferences.getString(key.key, "0"));
			case TYPE_INT:
				return preferences.getInt(key.key, 0);
			default:
				throw new RuntimeException("Invalid key type");
		}
	}

	public SharedPreferences getPreferences() { return preferences; }
	public String getStorageName() { return source.getStorageName(); }

	/**
	 * Throws when the mode's preset name is unknown. Each preset setting is stored and sent
	 * straight to the session. A NullPointerException from a missing session is caught for each
	 * setting, so storing continues. One apply at the end writes everything, and the change
	 * listener then pushes the changed keys again through pushKey.
	 */
	public void applyPreset() {
		final Preset preset = Preset.findPresetByName(source.getPresetName());
		if (preset == null)
			throw new RuntimeException(String.format(
					"Requested preset %s was not found", source.getPresetName()));

		final SharedPreferences.Editor updateEditor = preferences.edit();
		for (final PresetSetting s : preset.settings) {
			putValue(updateEditor, s.setting, s.value);
			try {
				bridge.getSession().setSettingValue(s.setting, s.value);
			}
			catch (NullPointerException npe){
				npe.printStackTrace();
			}
		}
		updateEditor.apply();
	}

	/**
	 * Sends every setting to the session in index order, reading each one from storage through
	 * getValue.
	 */
	public void pushAllToBridge() {
		for (int i = 0; i < settingKeys.length; ++i)
			bridge.getSession().setSettingValue(i, getValue(i));
	}

	public void setLevel(final int newLevel) {
		level = newLevel;
	}

	/**
	 * The write is asynchronous. The session is updated only afterwards, when the change listener
	 * calls pushKey for the key.
	 */
	public void setValue(final int index, final float value) {
		final SharedPreferences.Editor updateEditor = preferences.edit();
		putValue(updateEditor, index, value);
		updateEditor.apply();
	}

	/**
	 * Names missing from settingKeys are ignored. A NullPointerException, such as one from a
	 * missing session, is printed rather than thrown.
	 */
	public void pushKey(final String key) {
		final SettingKey sKey = keysByName.get(key);
		if (sKey != null) {
			try {
				bridge.getSession().setSettingValue(sKey.index, readValue(sKey.index, sKey.key));
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Known keys are enabled or disabled by the session. Keys in hiddenKeys are skipped, and every
	 * other key, diag_ entries included, gets the hidden layout.
	 */
	public void updateEnabled(final Preference preference) {
		if (hiddenKeys.contains(preference.getKey()))
			return;
		final SettingKey sKey = keysByName.get(preference.getKey());
		if (sKey != null) {
			preference.setEnabled(bridge.getSession().isSettingEnabled(sKey.index));
		} else {
			preference.setLayoutResource(R.layout.hidden);
		}
	}
}
