/*
 * AldeVexException subtype whose only constructor takes a message and adds no fields.
 */
package com.aldevex.http.exceptions;

import com.aldevex.exceptions.AldeVexException;

public class UnauthorizedException extends AldeVexException
{
    public UnauthorizedException(String message)
    {
        super(message);
    }
}
