/*
 * Services the native client needs from the host platform: running tasks on UI or worker contexts,
 * timers, device providers, a clock, logging, locale and screen density. It also loads shaders,
 * textures, firmware images and demonstration recordings. PortableClient passes an implementation
 * to its native constructor and later calls cancelAllTask and destroy on it.
 */
package ru.telvevan.portableclient;

import java.io.IOException;

public interface IClientPlatform {
    
    void cancelAllTask();

    IDeviceProvider createDeviceProvider(IDeviceProviderReceiver deviceReceiver, String sourceType);
    
    IPlatformTimer createTimer(IPlatformTimerEventReceiver eventReceiver);
    
    long currentTimestamp();
    
    void destroy();

    void executeInUIContextLowLatency(IPackagedTask task);
    
    void executeInWorkerContext(IPackagedTask task);
    
    IPlatformFile[] getFirmwareImages() throws IOException;
    
    String getLocale();
    
    float getScreenDPI();

    String getShaderSource(String shaderName) throws IOException;
    
    PreparedTextureData getTexture(String textureId) throws IOException;

    IPlatformFile openDemonstrationRecording() throws IOException;

    void writeLog(String logMessage);
}
