package com.aldevex.search;

import java.io.Closeable;
import java.io.IOException;

/**
 * Source of a stored property database, read by GeocodeCache.load.
 */
public interface CacheReader extends Closeable
{
    /**
     * Fills the whole buffer, or throws EOFException when the data ends first.
     */
    void readFully(byte[] buffer) throws IOException;

    /**
     * Reads a 4-byte int in ByteCodec's byte order, e.g. the length that CacheWriter.write(byte[],
     * int, int) puts before a block of data.
     */
    int readInt() throws IOException;

    @Override
    void close() throws IOException;
}
