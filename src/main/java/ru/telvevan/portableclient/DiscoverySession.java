/*
 * Handle to a native device search, which can be started, stopped and asked to open a device by
 * identifier. Either close or finalization releases the native side.
 */
package ru.telvevan.portableclient;

public final class DiscoverySession implements NativeAutoClosable {
    
    private long m_nativeInstance;

    public DiscoverySession(long nativeInstance) {
        m_nativeInstance = nativeInstance;
    }
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        nativeDestructor();
    }
    
    @Override
    public void close() { nativeDestructor(); }

    public native void startSearch();
    
    public native void stopSearch();
    
    /**
     * Returns the opened device as an IDevice whose events go to deviceReceiver.
     */
    public native IDevice tryOpenDevice(String deviceID, IDeviceReceiver deviceReceiver);
    
    private native void nativeDestructor();
}
