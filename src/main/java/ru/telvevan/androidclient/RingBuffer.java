/*
 * Byte ring buffer over a fixed array with separate read and write positions. One slot always
 * stays empty so that equal positions mean empty, and a buffer of size n holds at most n - 1
 * bytes. Callers can copy bytes in and out, or fill the region that getWriteBuffer or
 * getReadBuffer returns and then call write or read with null bytes to move the position. It has
 * no locking of its own; SocketIoThread locks the buffer object around each use.
 */
package ru.telvevan.androidclient;

import java.nio.ByteBuffer;

/**
 * \ingroup android
 */
final class RingBuffer {
    private final byte[] buffer;
    private int readPos;
    private int writePos;

    /**
     * Discards every buffered byte without touching the array.
     */
    public void reset()
    {
        readPos=0;
        writePos=0;
    }
    public RingBuffer(int size) {
        buffer = new byte[size];
        readPos = 0;
        writePos = 0;
    }

    @Override
    public String toString() {
        return "Read size: " + getReadableSize() + ", write size: " + getWritableSize() + ", Read pointer: " + readPos + ", Write Pointer: " + writePos;
    }

    int getReadableSize() {
        // Example: size 8, readPos 6 and writePos 2 give 2 - 6 + 8 = 4 readable bytes and 6 - 2 -
        // 1 = 3 writable, 7 in total.
        int size = writePos - readPos;
        if (size < 0) size += buffer.length;
        return size;
    }

    int getWritableSize() {
        int size = readPos - writePos - 1;
        if (size < 0) size += buffer.length;
        return size;
    }

    /**
     * Returns the contiguous readable run that starts at readPos, up to the array end when the
     * data wraps and up to writePos otherwise, or null when empty. With size 8, readPos 6 and
     * writePos 2 it covers only indices 6 and 7, so callers loop to reach the head.
     */
    ByteBuffer getReadBuffer() {
        int pos = readPos;
        int endSize = 0;
        if (pos > writePos) {
            endSize = buffer.length - pos;
            if (pos + endSize == buffer.length) {
                pos = 0;
            }
        }
        if (endSize == 0) {
            endSize = writePos - pos;
        } else {
            pos = readPos;
        }
        if (endSize == 0) {
            return null;
        }
        return ByteBuffer.wrap(buffer, pos, endSize);
    }

    ByteBuffer getWriteBuffer() {
        // Returns the contiguous free run from writePos, capped at the array end, or null when
        // full. With size 8, readPos 0 and writePos 5 it covers indices 5 and 6 and leaves 7 free.
        int pos = writePos;
        int endSize = readPos - pos - 1;
        if (endSize < 0) endSize += buffer.length;

        int midSize = buffer.length - pos;
        if (endSize > midSize) {
            endSize = midSize;
        }
        if (endSize == 0) {
            return null;
        }
        return ByteBuffer.wrap(buffer, pos, endSize);
    }

    /**
     * Mode 0 copies without consuming, 1 consumes, and 2 consumes only if all limit bytes are
     * readable. Null bytes skip the copy and only move readPos. It takes the tail first, then the
     * wrapped head.
     */
    int read(byte[] bytes, int offset, int limit, int mode) {
        int numRead = 0;
        if (mode != 2 || getReadableSize() >= limit) {
            int pos = readPos;
            if (pos > writePos) {
                int chunk = buffer.length - pos;
                if (chunk > limit) {
                    chunk = limit;
                }

                if (bytes != null) {
                    System.arraycopy(buffer, pos, bytes, offset, chunk);
                }

                numRead += chunk;
                offset += chunk;
                limit -= chunk;
                pos += chunk;

                if (pos == buffer.length) {
                    pos = 0;
                }
            }

            // After a partial tail copy, pos is still above writePos, so this chunk is negative
            // and skipped. Example: size 8, readPos 6, writePos 2 and limit 3 copy indices 6 and
            // 7, wrap, then copy index 0, leaving readPos at 1.
            int chunk = writePos - pos;
            if (chunk > limit) {
                chunk = limit;
            }

            if (chunk > 0) {
                if (bytes != null) {
                    System.arraycopy(buffer, pos, bytes, offset, chunk);
                }

                numRead += chunk;
                pos += chunk;
            }
            if (mode != 0) {
                readPos = pos;
            }
        }
        return numRead;
    }

    /**
     * Same modes as read, but mode 2 requires room for bytes.length. Null bytes only advance
     * writePos. Returns the count accepted, which may be less than limit.
     */
    int write(byte[] bytes, int offset, int limit, int mode) {
        int numWritten = 0;
        if (mode != 2 || getWritableSize() >= bytes.length) {
            int pos = writePos;
            for (;;) {
                // Each pass takes the smaller of the free run to the array end and the remaining
                // limit, and a zero pass ends the loop. Example: size 8, readPos 3, writePos 6 and
                // limit 4 write 6 and 7, wrap, write 0 and 1, and end with writePos 2.
                int end = readPos - pos - 1;
                if (end < 0) end += buffer.length;
                int mid = buffer.length - pos;
                if (end > mid) {
                    end = mid;
                }
                if (end > limit) {
                    end = limit;
                }

                numWritten += end;
                if (end <= 0) {
                    break;
                }

                if (bytes != null) {
                    System.arraycopy(bytes, offset, buffer, pos, end);

                }

                offset += end;
                limit -= end;
                pos += end;
                if (pos == buffer.length) {
                    pos = 0;
                }
            }
            if (mode != 0) {
                writePos = pos;
            }
        }
        return numWritten;
    }

}
