/*
 * IDeviceProviderReceiver whose callbacks forward device arrival and removal to native code
 * through the stored handle. The native side is released only when the object is finalized.
 */
package ru.telvevan.portableclient;

final class NativeDeviceProviderReceiver implements IDeviceProviderReceiver {
    
    private long m_nativeInstance;

    public NativeDeviceProviderReceiver(long nativeInstance) {
        m_nativeInstance = nativeInstance;
    }
    
    @Override
    public native void deviceArrived(String deviceId, String deviceName);

    @Override
    public native void deviceRemoved(String deviceId);
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        nativeDestructor();
    }
    
    private native void nativeDestructor();
}
