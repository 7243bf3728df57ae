/*
 * Callback for one device's connection changes, readable data and newly available transmit
 * credits.
 */
package ru.telvevan.portableclient;

public interface IDeviceReceiver {
    void connectedChanged();
    void readyForRead();
    void transmitCreditsAvailable(int value);
}
