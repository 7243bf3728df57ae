/*
 * Immutable pairing of a Bluetooth device with a data byte array, which is stored and returned as
 * the same array without copying.
 */
package ru.telvevan.androidclient;

import android.bluetooth.BluetoothDevice;

/**
 * \ingroup android
 */
final class DevicePacket {
    byte[] getData() {
        return data;
    }

    private final byte data[];

    public BluetoothDevice getDevice() {
        return device;
    }

    private final BluetoothDevice device;

    DevicePacket(BluetoothDevice device, int rssi, byte[] data) {
        this.device = device;
        this.data = data;
    }

}
