package com.aldevex.search;

import java.io.Closeable;
import java.io.IOException;

/**
 * Destination of a stored property database, written by GeocodeCache.writeTo.
 */
public interface CacheWriter extends Closeable
{
    /**
     * Writes the whole buffer as it is.
     */
    void write(byte[] buffer) throws IOException;

    /**
     * Writes length as a 4-byte int in ByteCodec's byte order, then length bytes of buffer from
     * offset, so that CacheReader.readInt gives the length back before the data.
     */
    void write(byte[] buffer, int offset, int length) throws IOException;

    @Override
    void close() throws IOException;
}
