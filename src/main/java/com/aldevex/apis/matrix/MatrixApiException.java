package com.aldevex.apis.matrix;

import com.aldevex.exceptions.AldeVexException;

import java.net.HttpURLConnection;

/**
 * A Matrix API call refused by the server, with the HTTP status it gave. 409 (Conflict) from a
 * save to cart means the listing's property type does not match the cart's.
 */
public class MatrixApiException extends AldeVexException
{
    private int errorCode;

    public MatrixApiException(int errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public boolean isCrossCartException()
    {
        return errorCode == HttpURLConnection.HTTP_CONFLICT;
    }
}
