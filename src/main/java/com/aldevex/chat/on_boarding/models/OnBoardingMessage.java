package com.aldevex.chat.on_boarding.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;

import java.util.Date;
import java.util.UUID;

/**
 * ["message", text...]: each text is shown as a message from the chat's side, then the value goes
 * on unchanged.
 */
public class OnBoardingMessage extends OnBoardingAction
{
    /**
     * The profile id the chat server gives its own messages.
     */
    private static final String SYSTEM_PROFILE_ID = "p:homespotter";

    public OnBoardingMessage(JsonArray script, OnBoardingAction next)
    {
        super(script, next);
    }

    @Override
    public void evaluate(JsonElement value, OnBoardingHost host)
    {
        ChatParticipant sender = new ChatParticipant(SYSTEM_PROFILE_ID, BaseApplication.getInstance().getString(R.string.chat_on_boarding_user_name));
        for (int i = 1; i < script.size(); i++)
        {
            String text = getStringArgument(i);
            if (text != null)
            {
                ChatMessage message = new ChatMessage(sender, text, UUID.randomUUID().toString(), new Date());
                message.setHasBeenRead(true);
                host.postMessage(message, 0);
            }
        }
        host.proceed(next, value);
    }
}
