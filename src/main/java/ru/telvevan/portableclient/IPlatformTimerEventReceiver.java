/*
 * Callback run each time an IPlatformTimer fires.
 */
package ru.telvevan.portableclient;

public interface IPlatformTimerEventReceiver {
    void timerSignaled();
}
