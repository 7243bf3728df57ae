/*
 * Texture data for GL upload: a format, a type, and one MipLevel of pixel bytes and dimensions per
 * mipmap level.
 */
package ru.telvevan.portableclient;

public final class PreparedTextureData {
    
    public static final class MipLevel {
        public int height;
        public byte[] rawData;
        public int width;
    }
    
    public int glFormat;
    public MipLevel[] mipLevels;
    public int glType;

}
