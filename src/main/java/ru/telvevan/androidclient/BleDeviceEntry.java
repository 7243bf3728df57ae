/*
 * Tracks one advertised BLE device; it stays fresh for 4 seconds after its last touch, measured on
 * the elapsed-realtime clock.
 */
package ru.telvevan.androidclient;

import android.os.SystemClock;

final class BleDeviceEntry {
    private static final long TIMEOUT = 4 * 1000;
    public String address;
    public String name;
    private long lastSeenTime = 0;

    void touch() {
        this.lastSeenTime = SystemClock.elapsedRealtime();
    }

    boolean isFresh() {
        return (SystemClock.elapsedRealtime() - this.lastSeenTime) < TIMEOUT;
    }
}
