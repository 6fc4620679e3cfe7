/*
 * Pairs each supported request body encoding with the MIME type string returned by getMimeType.
 */
package com.aldevex.http;

public enum ContentType
{
    FORM_URL_ENCODED("application/x-www-form-urlencoded"),
    JSON("application/json");

    private final String mimeType;

    ContentType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    public String getMimeType()
    {
        return mimeType;
    }
}
