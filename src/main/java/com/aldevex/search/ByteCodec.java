package com.aldevex.search;

/**
 * Reads and writes the integers of the property database (GeocodeCache, its files and the update
 * download) in big-endian byte order. Shorts and 24-bit values are unsigned; the 24-bit value
 * 0xFFFFFF marks an unused slot or id.
 */
public final class ByteCodec
{
    private ByteCodec()
    {
    }

    public static int readInt(byte[] buffer, int offset)
    {
        return (buffer[offset] & 0xFF) << 24
                | (buffer[offset + 1] & 0xFF) << 16
                | (buffer[offset + 2] & 0xFF) << 8
                | (buffer[offset + 3] & 0xFF);
    }

    /**
     * Unsigned 16-bit value, 0 to 65535.
     */
    public static int readShort(byte[] buffer, int offset)
    {
        return (buffer[offset] & 0xFF) << 8
                | (buffer[offset + 1] & 0xFF);
    }

    /**
     * Unsigned 16-bit value, 0 to 65535.
     */
    public static int readInt16(byte[] buffer, int offset)
    {
        return readShort(buffer, offset);
    }

    /**
     * Unsigned 24-bit value, 0 to 0xFFFFFF.
     */
    public static int readInt24(byte[] buffer, int offset)
    {
        return (buffer[offset] & 0xFF) << 16
                | (buffer[offset + 1] & 0xFF) << 8
                | (buffer[offset + 2] & 0xFF);
    }

    /**
     * Writes value at offset and returns the buffer; a null buffer gives a new one of offset + 4
     * bytes.
     */
    public static byte[] writeInt(int value, byte[] buffer, int offset)
    {
        if (buffer == null)
        {
            buffer = new byte[offset + 4];
        }
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
        return buffer;
    }

    /**
     * Writes the low 16 bits of value at offset and returns the buffer; a null buffer gives a new
     * one of offset + 2 bytes.
     */
    public static byte[] writeShort(int value, byte[] buffer, int offset)
    {
        if (buffer == null)
        {
            buffer = new byte[offset + 2];
        }
        buffer[offset] = (byte) (value >>> 8);
        buffer[offset + 1] = (byte) value;
        return buffer;
    }

    /**
     * Writes the low 24 bits of value at offset and returns the buffer; a null buffer gives a new
     * one of offset + 3 bytes.
     */
    public static byte[] writeInt24(int value, byte[] buffer, int offset)
    {
        if (buffer == null)
        {
            buffer = new byte[offset + 3];
        }
        buffer[offset] = (byte) (value >>> 16);
        buffer[offset + 1] = (byte) (value >>> 8);
        buffer[offset + 2] = (byte) value;
        return buffer;
    }
}
