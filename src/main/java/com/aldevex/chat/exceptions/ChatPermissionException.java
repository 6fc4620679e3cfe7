package com.aldevex.chat.exceptions;

/**
 * An on-boarding action needs device permissions that are not granted yet.
 */
public class ChatPermissionException extends Exception
{
    private final String[] permissions;

    public ChatPermissionException(String... permissions)
    {
        super("Missing permissions for on-boarding");
        this.permissions = permissions;
    }

    public String[] getPermissions()
    {
        return permissions;
    }
}
