/*
 * Native provider of fixed lists, namely the supported dead zones and display scales, returned as
 * float arrays. destroy or finalization releases its native side.
 */
package ru.telvevan.portableclient;

public final class StaticInformationProvider {
    
    private long m_nativeInstance;

    public StaticInformationProvider(long nativeInstance) {
        m_nativeInstance = nativeInstance;
    }

    public void destroy() { nativeDestructor(); }
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        nativeDestructor();
    }

    public native float[] getSupportedDeadZones();
    
    public native float[] getSupportedDisplayScales();
    
    private native void nativeDestructor();

}
