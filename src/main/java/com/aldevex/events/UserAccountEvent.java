/*
 * Reports how an account action ended: which action it was (logout, login or register), whether it
 * succeeded or failed, and whether single sign-on was used.
 */
package com.aldevex.events;

public class UserAccountEvent
{
    /**
     * Posted on its own as a request, and carried by a UserAccountEvent as the request's outcome.
     */
    public enum UserAccountAction
    {
        LOGOUT,
        LOGIN,
        REGISTER
    }

    /**
     * There are only two outcomes, so a receiver tells success from failure by comparing against
     * SUCCESSFUL.
     */
    public enum UserAccountResult
    {
        SUCCESSFUL,
        FAILED
    }

    private UserAccountAction action;
    private UserAccountResult result;
    /**
     * Set by whoever posts the event; nothing here derives it.
     */
    private boolean singleSignOn;

    public UserAccountEvent(UserAccountAction action, UserAccountResult result, boolean singleSignOn)
    {
        this.action = action;
        this.result = result;
        this.singleSignOn = singleSignOn;
    }

    public UserAccountAction getAction()
    {
        return action;
    }

    public UserAccountResult getResult()
    {
        return result;
    }

    public boolean isSingleSignOn()
    {
        return singleSignOn;
    }
}
