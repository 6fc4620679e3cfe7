/*
 * Turns a response stream into a typed result, as GeocodeParser does.
 */
package com.aldevex.http;

import com.aldevex.exceptions.AldeVexException;

import java.io.IOException;
import java.io.InputStream;

public interface ResponseHandler<T>
{
    T parse(InputStream inputStream) throws IOException, AldeVexException;
}
