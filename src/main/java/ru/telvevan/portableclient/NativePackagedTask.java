/*
 * IPackagedTask whose run and completeOnMainThread steps execute native code. The handle is final,
 * and the native task is released only on finalization.
 */
package ru.telvevan.portableclient;

final class NativePackagedTask implements IPackagedTask {
    
    private final long m_nativeInstance;

    public NativePackagedTask(final long nativeInstance) {
        m_nativeInstance = nativeInstance;
    }
    
    @Override
    public native void completeOnMainThread();
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        nativeDestructor();
    }
    
    private native void nativeDestructor();

    @Override
    public native void run();
}
