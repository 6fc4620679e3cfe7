/*
 * Reads a stored cache through a DataInputStream over a BufferedInputStream. readInt decodes four
 * bytes through ByteCodec rather than through DataInputStream's own readInt.
 */
package com.aldevex.search;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * CacheReader over a buffered stream, e.g. the app's stored database file or the unzipped bundled
 * resource.
 */
public class BufferedCacheReader implements CacheReader
{
    private final DataInputStream input;
    /**
     * Reused by every readInt call, so one reader must not be read from two threads at once.
     */
    private final byte[] intBuffer = new byte[4];

    public BufferedCacheReader(InputStream inputStream)
    {
        input = new DataInputStream(new BufferedInputStream(inputStream));
    }

    @Override
    public void readFully(byte[] buffer) throws IOException
    {
        input.readFully(buffer);
    }

    @Override
    public int readInt() throws IOException
    {
        readFully(intBuffer);
        return ByteCodec.readInt(intBuffer, 0);
    }

    @Override
    public void close() throws IOException
    {
        // Closing the DataInputStream also closes the buffered stream and the stream passed in.
        input.close();
    }
}
