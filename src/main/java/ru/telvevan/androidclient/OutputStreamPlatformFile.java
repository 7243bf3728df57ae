/*
 * Adapts an OutputStream into a write-only platform file whose position counts the bytes written.
 * Reading or seeking throws AssertionError, an Error that IOException handlers do not catch.
 */
package ru.telvevan.androidclient;

import java.io.IOException;
import java.io.OutputStream;

import ru.telvevan.portableclient.IPlatformFile;

/**
 * \ingroup android
 */
class OutputStreamPlatformFile implements IPlatformFile {

    private long position = 0;
    private final OutputStream stream;

    OutputStreamPlatformFile(OutputStream outputStream) {
        this.stream = outputStream;
    }

    @Override
    public long getStreamPosition() throws IOException {
        return position;
    }

    @Override
    public long readBytes(byte[] buffer, long off, long count) throws IOException {
        throw new AssertionError("Cannot read from OutputStreamPlatformFile");
    }

    @Override
    public void seek(long offset, int origin) throws IOException {
        throw new AssertionError("Cannot seek OutputStreamPlatformFile");
    }

    @Override
    public void writeBytes(byte[] buffer, long off, long count) throws IOException {
        stream.write(buffer, (int)off, (int)count);
        // Adds the full count, since OutputStream.write either writes every requested byte or
        // throws.
        position += count;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

}
