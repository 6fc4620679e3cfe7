/*
 * Signals that no network is available; as an IOException it reaches existing IOException
 * handlers.
 */
package com.aldevex.exceptions;

import java.io.IOException;

public class NoNetworkException extends IOException
{
    public NoNetworkException(String message)
    {
        super(message);
    }
}
