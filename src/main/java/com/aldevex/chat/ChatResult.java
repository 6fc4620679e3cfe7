package com.aldevex.chat;

/**
 * Outcome of a chat server call: the value it produced, or the exception that stopped it.
 */
public class ChatResult<T>
{
    private T result;
    private Exception error;

    public ChatResult()
    {
    }

    public ChatResult(T result)
    {
        this.result = result;
    }

    public T getResult()
    {
        return result;
    }

    public void setResult(T result)
    {
        this.result = result;
    }

    public Exception getError()
    {
        return error;
    }

    public void setError(Exception error)
    {
        this.error = error;
    }

    public boolean hasError()
    {
        return error != null;
    }

    /**
     * True when the call produced a value and no error.
     */
    public boolean isLoaded()
    {
        return error == null && result != null;
    }
}
