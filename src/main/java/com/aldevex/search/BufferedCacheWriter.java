package com.aldevex.search;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * CacheWriter over a buffered stream, e.g. the app's stored database file or a gzip stream for the
 * bundled resource.
 */
public class BufferedCacheWriter implements CacheWriter
{
    private final OutputStream output;

    public BufferedCacheWriter(OutputStream outputStream)
    {
        output = new BufferedOutputStream(outputStream);
    }

    @Override
    public void write(byte[] buffer) throws IOException
    {
        output.write(buffer);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException
    {
        output.write(ByteCodec.writeInt(length, null, 0));
        output.write(buffer, offset, length);
    }

    @Override
    public void close() throws IOException
    {
        output.close();
    }
}
