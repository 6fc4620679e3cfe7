/*
 * AldeVexException subtype passing its message straight to the superclass constructor.
 */
package com.aldevex.http.exceptions;

import com.aldevex.exceptions.AldeVexException;

public class ServerException extends AldeVexException
{
    public ServerException(String message)
    {
        super(message);
    }
}
