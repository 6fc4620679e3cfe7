/*
 * AldeVexException subtype built from a message alone, adding no state.
 */
package com.aldevex.http.exceptions;

import com.aldevex.exceptions.AldeVexException;

public class NotFoundException extends AldeVexException
{
    public NotFoundException(String message)
    {
        super(message);
    }
}
