/*
 * Holds fixed UUIDs, parsed once at class load, for one GATT service, two characteristics and the
 * client configuration descriptor.
 */
package ru.telvevan.androidclient;

import java.util.UUID;

final class GattUuids {
	static final UUID sessionServiceUuid = UUID.fromString("812FDE53-3F62-4339-99D1-8299E6F70E12");

	/**
	 * Uses the Bluetooth base UUID form, like the characteristic below, so it stands for a 16-bit
	 * short UUID.
	 */
	static final UUID rxCharacteristicUuid = UUID.fromString("0000FF00-0000-1000-8000-00805F9B34FB");

	static final UUID txCharacteristicUuid = UUID.fromString("0000FF01-0000-1000-8000-00805F9B34FB");

	/**
	 * Standard UUID of the GATT client characteristic configuration descriptor.
	 */
	static final UUID clientConfigDescriptorUuid =
			UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
}
