package ru.telvevan.androidclient;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import ru.telvevan.portableclient.IPlatformFile;

/**
 * \ingroup android
 */
public final class RandomAccessPlatformFile implements IPlatformFile {
    /**
     * Both streams share one descriptor with the RandomAccessFile, so all three move the same file
     * pointer.
     */
    private final RandomAccessFile file;
    FileInputStream inputStream;
    BufferedInputStream bufferedInput;
    FileOutputStream outputStream;
    BufferedOutputStream bufferedOutput;

    public RandomAccessPlatformFile(File file, String mode) throws IOException {
        this.file = new RandomAccessFile(file, mode);
        inputStream = new FileInputStream(this.file.getFD());
        // Reads use a 32 KiB buffer and writes a 4 KiB buffer.
        bufferedInput = new BufferedInputStream(inputStream, 32*1024);

        outputStream = new FileOutputStream(this.file.getFD());
        bufferedOutput = new BufferedOutputStream(outputStream, 4*1024);
    }


    @Override
    public void close() {
        try {
            // Flush first so buffered writes reach the file before anything is closed. Failures
            // are logged, not thrown.
            bufferedOutput.flush();
            bufferedInput.close();
            bufferedOutput.close();
            file.close();
        } catch (IOException ex) {
            Log.e("RAPF", String.format("RandomAccessFile.close failed: %s", ex.toString()));
        } finally {
            try { file.close(); } catch (IOException ignored) { }
        }
    }

    @Override
    public long getStreamPosition() {
        // Returns 0 if the pointer cannot be read.
        long pos = 0;
        try {
            // Bytes still waiting in the write buffer are written first; bytes read ahead into the
            // read buffer are not yet consumed, so they are taken off the file pointer.
            bufferedOutput.flush();
            pos = file.getFilePointer() - bufferedInput.available() + inputStream.available();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return pos;
    }
    @Override
    public long readBytes(byte[] buffer, long off, long count)
    {
        int r = 0;
        try
        {
            // End of file and I/O errors both return 0.
            r = bufferedInput.read(buffer,(int) off,(int) count);
            if(r < 0)
                return 0;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return r;
    }
    @Override
    public void seek(long p, int origin)
    {
        try
        {
            // Seeks are ignored on an empty file and for unknown origins. Errors are only printed.
            // Pending writes go to the file and bytes read ahead are dropped, so the pointer stands
            // at the caller's position before it moves.
            file.seek(getStreamPosition());
            bufferedInput = new BufferedInputStream(inputStream, 32*1024);
            switch (origin) {
                case 0: // from start
                    if(file.length() > 0)
                        file.seek(p);
                    break;
                case 1: // from current position
                    if(file.length() > 0)
                        file.seek(file.getFilePointer() + p);
                    break;
                case 2: // from end
                    if(file.length() > 0)
                        file.seek(file.length() + p);
                    break;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    @Override

    public void writeBytes(byte[] buffer, long off, long count) throws IOException {
        // Bytes may stay in the write buffer until it fills or a seek, position query or close flushes it.
        bufferedOutput.write(buffer, (int) off, (int) count);
    }
}
