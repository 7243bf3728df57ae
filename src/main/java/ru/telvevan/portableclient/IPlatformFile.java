/*
 * Seekable byte stream used for recordings and firmware images, with reads, writes, position
 * queries and seeks whose origin is one of the WHENCE values.
 */
package ru.telvevan.portableclient;

import java.io.IOException;

public interface IPlatformFile extends NativeAutoClosable {
    
    /**
     * Origins for the whence argument of seek.
     */
    public static final int WHENCE_BEGIN = 0;
    public static final int WHENCE_CURRENT = 1;
    public static final int WHENCE_END = 2;
    
    public long getStreamPosition() throws IOException;

    public long readBytes(byte[] outputBuffer, long outputOffset, long bytesToRead) throws IOException;
    
    public void seek(long distance, int whence) throws IOException;
    public void writeBytes(final byte[] buffer, final long offset, final long length) throws IOException;
}
