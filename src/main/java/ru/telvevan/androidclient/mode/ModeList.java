/*
 * A fixed, shared set of device modes. Each is built from two strings and a string resource for
 * its title, and the second string is null except in the two entries built from identical strings.
 * sameMode compares only the modes' getKey results.
 */
package ru.telvevan.androidclient.mode;

import ru.telvevan.praktik.R;

public final class ModeList {
	public static final DeviceMode proEchoMode = new DeviceMode("pro", "pro", R.string.echo);
	public static final DeviceMode depthMapPresetMode = new DeviceMode("pro", "pro", R.string.depthmap_preset_title);
	public static final DeviceMode demoMode = new DeviceMode("demo", null, R.string.demo_depth_map_dialog_title);
	public static final DeviceMode shallowMode = new DeviceMode("shallow", null, R.string.shallow);
	public static final DeviceMode inAirMode = new DeviceMode("in_air", null, R.string.setting_in_air_mode);
	public static final DeviceMode winterMode = new DeviceMode("winter", null, R.string.winter);
	public static final DeviceMode trollingMode = new DeviceMode("trolling", null, R.string.trolling);
	public static final DeviceMode throwMode = new DeviceMode("throw", null, R.string.throw_mode);

	public static boolean sameMode(DeviceMode deviceMode, DeviceMode deviceMode2) {
		try {
			// A null mode, or a null key on the first mode, never matches.
			return deviceMode.getKey().equals(deviceMode2.getKey());
		} catch (NullPointerException ex) {
			return false;
		}
	}

}
