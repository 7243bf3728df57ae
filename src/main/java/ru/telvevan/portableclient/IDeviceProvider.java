/*
 * Searches for devices and opens one by identifier, sending that device's events to an
 * IDeviceReceiver.
 */
package ru.telvevan.portableclient;

public interface IDeviceProvider extends NativeAutoClosable {
    void startSearch();
    void stopSearch();
    IDevice tryOpenDevice(String deviceID, IDeviceReceiver deviceReceiver);
}
