/*
 * Thrown when access ends because a trial or subscription has expired or never started. Besides
 * the message, it carries the numeric reason code and an email address.
 */
package com.aldevex.exceptions;

public class ExpiredSubscriptionException extends AldeVexException
{
    private final int errorCode;
    private final String emailAddress;

    /**
     * @param errorCode 0 = no trial started yet, 1 = trial expired, 2 = subscription expired.
     */
    public ExpiredSubscriptionException(String message, int errorCode, String emailAddress)
    {
        super(message);
        // The code is stored as given; nothing here limits it to 0 through 2.
        this.errorCode = errorCode;
        this.emailAddress = emailAddress;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getEmailAddress()
    {
        return emailAddress;
    }
}
