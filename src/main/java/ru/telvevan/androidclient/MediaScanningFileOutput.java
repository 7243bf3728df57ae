package ru.telvevan.androidclient;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * \ingroup android
 */
public final class MediaScanningFileOutput extends OutputStreamPlatformFile {

    private final String path;

    public MediaScanningFileOutput(File outputFile) throws IOException {
        super(new FileOutputStream(outputFile));
        path = outputFile.getPath();
    }

    /**
     * Closes the file, then asks the media scanner to index it so other apps can see it. It uses
     * the application context.
     */
    @Override
    public void close() throws IOException {
        super.close();
        Context ctx = AndroidClientApplication.getInstance().getApplicationContext();
        MediaScannerConnection.scanFile(ctx, new String[] { path }, null, null);
    }

}
