/*
 * Entry point to the native client. The constructor builds the native instance around an
 * IClientPlatform, and native factory methods then create device, demonstration and history
 * sessions, discovery sessions and the static information provider. The platform reference is kept
 * so that cancelAllTask and destroy can reach it.
 */
package ru.telvevan.portableclient;

public final class PortableClient {
    
    private IClientPlatform platform;
    
    private long m_nativeInstance;

    static {
        NativeLoader.loadLibrary();
    }
    
    public PortableClient(IClientPlatform platform) {
        // The native instance is constructed before the platform field is set.
        nativeConstructor(platform);
        this.platform = platform;
    }

    /**
     * Any exception from the platform is printed and not rethrown.
     */
    public void cancelAllTask() {
        try {
            platform.cancelAllTask();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public native ClientSession createDemonstrationSession();

    public native ClientSession createDeviceSession(String targetDeviceID);

    public native ClientSession createHistorySession(IPlatformFile[] historyFiles);
    
    public native StaticInformationProvider createStaticInformationProvider();
    
    /**
     * Platform exceptions are ignored so that the native instance is still destroyed. Afterwards
     * the platform field is null, so a second call skips the platform step.
     */
    public void destroy() {
        if (platform != null) {
            try {
                platform.destroy();
            } catch (Exception e) {}
        }
        nativeDestructor();
        platform = null;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        nativeDestructor();
    }
    
    public IClientPlatform getClientPlatform() { return platform; }
    
    private native void nativeConstructor(IClientPlatform clientPlatform);
    
    private native void nativeDestructor();

    public native DiscoverySession startDiscovery(IDeviceProviderReceiver providerReceiver, String targetDeviceType);
}
