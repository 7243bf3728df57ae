/*
 * IDeviceReceiver that passes connection, read-readiness and transmit-credit events to native
 * code. It has no explicit close, so its native counterpart is released only when the object is
 * finalized.
 */
package ru.telvevan.portableclient;

final class NativeDeviceReceiver implements IDeviceReceiver {
    
    private long m_nativeInstance;

    public NativeDeviceReceiver(long nativeInstance) {
        m_nativeInstance = nativeInstance;
    }
    
    @Override
    public native void connectedChanged();
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        nativeDestructor();
    }
    
    @Override
    public native void readyForRead();

    @Override
    public native void transmitCreditsAvailable(int value);
    
    private native void nativeDestructor();
}
