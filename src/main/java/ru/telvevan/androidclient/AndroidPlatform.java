/*
 * Implements the portable client's platform interface on Android. It maps timers, UI and worker
 * execution, device providers, logging and locale onto Android services, and it loads firmware
 * images, shaders, textures and the demo recording from the app's assets and resources. Worker
 * tasks run as AsyncTasks kept in a list so that cancelAllTask and destroy can cancel them. After
 * destroy the list is null and further worker tasks are ignored. The loaders reach the Context
 * through AndroidClientApplication.getInstance, so they depend on the application's onCreate
 * having run.
 */
package ru.telvevan.androidclient;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.telvevan.portableclient.IClientPlatform;
import ru.telvevan.portableclient.IDeviceProvider;
import ru.telvevan.portableclient.IDeviceProviderReceiver;
import ru.telvevan.portableclient.IPackagedTask;
import ru.telvevan.portableclient.IPlatformFile;
import ru.telvevan.portableclient.IPlatformTimer;
import ru.telvevan.portableclient.IPlatformTimerEventReceiver;
import ru.telvevan.portableclient.PreparedTextureData;

final class AndroidPlatform implements IClientPlatform {

    private static final String TAG = "AndroidPlatform";
    /**
     * Grows with every worker task and is emptied only by cancelAllTask, so finished tasks stay
     * referenced until then.
     */
    private List<AsyncTask> asyncTasks = new ArrayList<>();

    @Override
    public void cancelAllTask() {
        for(AsyncTask task : asyncTasks){
            try{
                task.cancel(true);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        try {
            asyncTasks.clear();
        }
        catch (Exception e){

        }
    }

    @Override
    public IDeviceProvider createDeviceProvider(IDeviceProviderReceiver receiver, String protocol) {
        // Only the part before the first colon picks the transport, so "ble:x" and "ble" both
        // select BLE. A name with no supported, available transport ends in an AssertionError.
        int extsep = protocol.indexOf(':');
        if( extsep>=0 )
            protocol = protocol.substring(0, extsep);
        if( protocol.equals("ble") && BleProviderFactory.isSupported() )
            return BleProviderFactory.create(receiver);
        else if( protocol.equals("wifi") && WifiProviderFactory.isSupported() )
            return WifiProviderFactory.create(receiver);
        throw new AssertionError(String.format("Unsupported device provider requested: %s", protocol));
    }

    @Override
    public IPlatformTimer createTimer(IPlatformTimerEventReceiver eventReceiver) {
        return new HandlerTimer(eventReceiver);
    }

    @Override
    public long currentTimestamp() {
        return System.currentTimeMillis();
    }

    @Override
    public void destroy() {
        cancelAllTask();
        asyncTasks = null;
    }

    /**
     * Posts the task to the main thread's queue and returns at once. The task runs later on the UI
     * thread, never inline, even when this is called from that thread.
     */
    @Override
    public void executeInUIContextLowLatency(IPackagedTask task) {
        (new Handler(Looper.getMainLooper())).post(task::run);
    }

    @Override
    public void executeInWorkerContext(IPackagedTask task) {
        if(asyncTasks != null) {
            // execute returns the task itself, which is stored so that it can be cancelled later.
            asyncTasks.add(new PackagedTaskRunner().execute(task));
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public IPlatformFile[] getFirmwareImages() throws IOException {
        Context context = AndroidClientApplication.getInstance().getApplicationContext();
        AssetManager assets = context.getAssets();
        ArrayList<IPlatformFile> files = new ArrayList<>();
        // Each file under the firmware asset folder gets an open stream, and the returned wrappers
        // take those streams over. An empty folder yields an empty array.
        String[] assetList = assets.list("firmware");

        for(String f : assetList) {
            InputStream is = assets.open("firmware/" + f);
            files.add(new InputStreamPlatformFile(is));
        }
        return files.toArray(new IPlatformFile[files.size()]);
    }

    @Override
    public String getLocale() {
        return Locale.getDefault().toString();
    }

    @Override
    public float getScreenDPI() {
        DisplayMetrics metrics = AndroidClientApplication.getInstance().getApplicationContext().getResources().getDisplayMetrics();
        // Only the horizontal density is returned; ydpi can differ from it.
        return metrics.xdpi;
    }

    @Override
    public String getShaderSource(String shaderName) throws IOException {
        Context context = AndroidClientApplication.getInstance().getApplicationContext();
        StringBuilder sb = new StringBuilder();
        InputStream input = context.getAssets().open("shaders/"+shaderName);
        try{
            byte[] buffer = new byte[256];
            while(true){
                int r = input.read(buffer);
                // read returns -1 at the end of the stream, which ends the loop.
                if(r<=0) break;
                sb.append(new String(buffer, 0, r));
            }
        }
        finally {
            input.close();
        }
        return sb.toString();
    }

    @Override
    public PreparedTextureData getTexture(String textureName) throws IOException {
        Context context = AndroidClientApplication.getInstance().getApplicationContext();
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(textureName, "drawable", context.getPackageName()));
        PreparedTextureData output = new PreparedTextureData();
        output.glFormat = GLES20.GL_RGBA;
        output.glType = GLES20.GL_UNSIGNED_BYTE;
        PreparedTextureData.MipLevel level = new PreparedTextureData.MipLevel();
        level.width = bmp.getWidth();
        level.height = bmp.getHeight();
        // Uses four bytes per pixel, so a 2x2 bitmap gives 4 ints and a 16-byte buffer. The buffer
        // is big-endian by default, so each int written through the IntBuffer view lands in the
        // backing array most significant byte first.
        ByteBuffer bb = ByteBuffer.allocate(level.width*level.height*4);
        int[] pixels = new int[level.width*level.height];
        bmp.getPixels(pixels, 0, level.width, 0, 0, level.width, level.height);
        // Convert pixel format ARGB to RGBA
        convertARGB2RGBA(pixels);
        IntBuffer ib = bb.asIntBuffer();
        ib.put(pixels);
        // The IntBuffer view wrote into this same array, so it already holds the converted pixels.
        // Only one mip level is supplied.
        level.rawData = bb.array();
        output.mipLevels = new PreparedTextureData.MipLevel[1];
        output.mipLevels[0] = level;
        return output;
    }

    @Override
    public IPlatformFile openDemonstrationRecording() throws IOException {
        Context context = AndroidClientApplication.getInstance().getApplicationContext();
        AssetManager assets = context.getAssets();
        InputStream is = assets.open("demo.bnscap");
        return new InputStreamPlatformFile(is);
    }

    @Override
    public void writeLog(String message) {
        Log.d(TAG, message);
    }

    /**
     * Implemented in native code, so the library that provides it must already be loaded when
     * getTexture runs, or the call throws UnsatisfiedLinkError.
     */
    private native void convertARGB2RGBA(int[] pixelsInOut);
}
