/*
 * IDevice implemented entirely by native methods that act on the handle passed to the constructor.
 * close, destroy and finalization each call nativeDestructor. The native device is released either
 * explicitly through one of the two methods or when the object is collected.
 */
package ru.telvevan.portableclient;

public class NativeDevice implements IDevice {
    
    /**
     * Handle stored for the native side; no Java code here reads it.
     */
    private long m_nativeInstance;

    public NativeDevice(long nativeInstance) {
        m_nativeInstance = nativeInstance;
    }
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        nativeDestructor();
    }
    
    @Override
    public void close() { nativeDestructor(); }
    
    @Override
    public native void commitTransmit();

    @Override
    public void destroy() { nativeDestructor(); }
    
    private native void nativeDestructor();
    
    @Override
    public native boolean isConnected();
    
    @Override
    public native boolean isConnectionRequested();

    @Override
    public native boolean prepareTransmit(byte[] dataToTransmit, int offset, int length);

    @Override
    public native int readData(byte[] buffer, int offset, int length, int transferType);
    
    @Override
    public native int receptionBufferSize();

    @Override
    public native void resetConnection();
    
    @Override
    public native int serialNumber();

    @Override
    public native void setConnectionRequested(boolean requested);

    @Override
    public native int transmitCreditsAvailable();
    
}
