/*
 * Callback told when a device appears, with its identifier and name, or when a device disappears.
 */
package ru.telvevan.portableclient;

public interface IDeviceProviderReceiver {
    void deviceArrived(String deviceId, String deviceName);
    void deviceRemoved(String deviceId);
}
