/*
 * Describes one device mode as an immutable key, preferences storage name and title resource, and
 * lets it travel between Android components as a Parcelable. writeToParcel and CREATOR handle the
 * three fields in the same order, which the round trip depends on.
 */
package ru.telvevan.androidclient.mode;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A session preset: its key, the SharedPreferences file its settings live in (null means the
 * default preferences) and its title. The native preset carries the key as its name.
 */
public final class DeviceMode implements Parcelable {
	private final String key;
	private final String storageName;
	private final int titleRes;

	public DeviceMode(String key, String storageName, int titleRes) {
		this.key = key;
		this.storageName = storageName;
		this.titleRes = titleRes;
	}

	public String getKey() {
		return key;
	}

	public String getStorageName() {
		return storageName;
	}

	public int getTitleRes() {
		return titleRes;
	}

	public String getPresetName() {
		return key;
	}

	/**
	 * The in-air mode is the connection check: a sonar-only screen with no map.
	 */
	public boolean hidesMap() {
		// An exact, case-sensitive match on the key; any other key, including null, shows the map.
		return "in_air".equals(key);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(key);
		dest.writeString(storageName);
		dest.writeInt(titleRes);
	}

	public static final Creator<DeviceMode> CREATOR = new Creator<DeviceMode>() {
		@Override
		public DeviceMode createFromParcel(Parcel source) {
			// Reads back in the order writeToParcel wrote: key, storageName, titleRes. A null
			// storageName survives because writeString accepts null.
			return new DeviceMode(source.readString(), source.readString(), source.readInt());
		}

		@Override
		public DeviceMode[] newArray(int size) {
			return new DeviceMode[size];
		}
	};
}
