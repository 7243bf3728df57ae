/*
 * Timer callback that forwards each timerSignaled event to native code; it defines no destructor
 * or finalize.
 */
package ru.telvevan.portableclient;

final class PlatformTimerNativeEventReceiver implements IPlatformTimerEventReceiver {

    private long m_nativeInstance;
    
    public PlatformTimerNativeEventReceiver(long nativeInstance) {
        m_nativeInstance = nativeInstance;
    }
    
    @Override
    public native void timerSignaled();
    
}
