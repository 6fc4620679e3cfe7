/*
 * Carries the outcome of an API response: a status string plus error, error title and message
 * texts. Each field starts null and is set on its own, so any of them may still be null when read.
 */
package com.aldevex.models;

public class ResponseStatus extends ApiModel
{
    private String status;
    private String error;
    private String errorTitle;
    private String message;

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getError()
    {
        return error;
    }

    public void setError(String error)
    {
        this.error = error;
    }

    public void setErrorTitle(String errorTitle)
    {
        this.errorTitle = errorTitle;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }
}
