package com.aldevex.chat.exceptions;

import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.exceptions.AldeVexException;

import org.json.JSONObject;

/**
 * The chat server answered a login with an on-boarding script instead of a session: the user has
 * to go through on-boarding, starting at the script's first action with the server's value.
 */
public class ChatAuthenticationException extends AldeVexException
{
    private final OnBoardingAction action;
    private final JSONObject value;

    public ChatAuthenticationException(OnBoardingAction action, JSONObject value)
    {
        super("Chat on-boarding is required");
        this.action = action;
        this.value = value;
    }

    public OnBoardingAction getAction()
    {
        return action;
    }

    /**
     * May be null when the server sent no value.
     */
    public JSONObject getValue()
    {
        return value;
    }
}
