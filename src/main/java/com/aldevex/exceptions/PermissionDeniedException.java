/*
 * A checked exception naming the permissions the failed operation needs. It is built with no
 * message, so getMessage returns null.
 */
package com.aldevex.exceptions;

public class PermissionDeniedException extends Exception
{
    private final String[] neededPermissions;

    public PermissionDeniedException(String[] neededPermissions)
    {
        this.neededPermissions = neededPermissions;
    }

    public String[] getNeededPermissions()
    {
        return neededPermissions;
    }
}
