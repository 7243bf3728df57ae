/*
 * Timer that can be armed to fire once, armed to repeat every periodMs, or disarmed.
 */
package ru.telvevan.portableclient;

public interface IPlatformTimer extends NativeAutoClosable {
    void armPeriodic(long periodMs);
    
    void armSingleShot(long fireMs);
    
    void disarm();
}
