/*
 * Presents an InputStream as a read-only platform file. Reads advance a tracked position and
 * writes always fail. Seeking skips forward, or, where the stream supports mark, resets to the
 * start and skips again.
 */
package ru.telvevan.androidclient;

import java.io.IOException;
import java.io.InputStream;

import ru.telvevan.portableclient.IPlatformFile;

/**
 * \ingroup android
 */
public final class InputStreamPlatformFile implements IPlatformFile {
    private final InputStream stream;
    private final int fileSize;

    private long position;

    public InputStreamPlatformFile(InputStream s) throws IOException {
        stream = s;
        if (stream.markSupported()) {
            // Marking at position 0 with an unlimited read limit lets seek rewind to the start
            // with reset().
            stream.mark(Integer.MAX_VALUE);
        }
        // The size is whatever available() reports here, and it is used only for seeks from the
        // end.
        fileSize = stream.available();
        position = 0;
    }

    @Override
    public void close() throws Exception {
        stream.close();
    }

    @Override
    public long getStreamPosition() throws IOException {
        return position;
    }

    @Override
    public long readBytes(byte[] buffer, long off, long count) throws IOException {
        int bytesRead = stream.read(buffer, (int)off, (int)count);
        // End of stream comes back as 0 bytes rather than -1, and the position does not change.
        if (bytesRead < 0) {
            return 0;
        }
        position += bytesRead;
        return bytesRead;
    }

    @Override
    public void seek(long offset, int origin) throws IOException {
        switch (origin) {
        case 0: // from start
            break;
        case 1: // from current position
            offset += position;
            break;
        case 2: // from end
            offset += fileSize;
            break;
        default:
            throw new IOException("invalid seek whence");
        }
        // Example: at position 100, seek(-30, 1) gives offset 70, so the stream resets and skips
        // 70; from 10, seek(0, 2) on a 50-byte stream skips 40 forward.
        if (position > offset) {
            if (!stream.markSupported()) {
                throw new IOException("stream is not seekable");
            }
            stream.reset();
            position = stream.skip(offset);
        } else {
            position += stream.skip(offset - position);
        }
    }

    @Override
    public void writeBytes(byte[] buffer, long off, long count) throws IOException {
        throw new IOException("Stream is read-only");
    }
}
