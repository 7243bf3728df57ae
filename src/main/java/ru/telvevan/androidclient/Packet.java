/*
 * Splits a byte buffer into typed packets. Each packet is encoded as an unsigned length byte, then
 * a type byte, then length minus one data bytes.
 */
package ru.telvevan.androidclient;

import java.util.ArrayList;
import java.util.List;

/**
 * \ingroup android
 */
final class Packet {
    public byte[] getData() {
        return data;
    }

    private final byte data[];

    public int getType() {
        return type;
    }

    private final int type;

    private Packet(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    static List<Packet> parse(byte[] buffer)
    {
        List<Packet> packets = new ArrayList<>();
        int offset = 0;
        while (offset < buffer.length) {
            // Example: {3, 7, 10, 11, 0} gives size 3, type 7 and data {10, 11}; offset 4 then
            // holds a zero size, and parsing stops.
            int size = buffer[offset] & 0xFF;
            if (size == 0) break;
            // An entry that would run past the buffer ends parsing, and the packets before it are
            // still returned.
            if (offset + 1 + size > buffer.length) break;
            int type = buffer[offset + 1];
            byte[] data = new byte[size - 1];
            System.arraycopy(buffer, offset + 2, data, 0, data.length);
            packets.add(new Packet(type, data));
            offset += size + 1;
        }
        return packets;
    }

}
