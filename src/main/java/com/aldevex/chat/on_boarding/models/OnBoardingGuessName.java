/*
 * Checks the contacts permission, reads the device owner's profile name through ContactLookup, and
 * adds a first and last name to a copy of the value without overwriting fields it already holds,
 * then goes on with that copy.
 */
package com.aldevex.chat.on_boarding.models;

import android.Manifest;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aldevex.BaseApplication;
import com.aldevex.chat.ContactLookup;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.util.PermissionHelper;

/**
 * ["guess-name"]: fills "first-name" and "last-name" from the device owner's profile where the
 * value has none yet. Needs the contacts permission.
 */
public class OnBoardingGuessName extends OnBoardingAction
{
    public OnBoardingGuessName(OnBoardingAction next)
    {
        super(buildScript(ActionType.GUESS_NAME), next);
    }

    @Override
    public void evaluate(JsonElement value, OnBoardingHost host) throws ChatPermissionException
    {
        try
        {
            PermissionHelper.requirePermissions(Manifest.permission.READ_CONTACTS);
        }
        catch (PermissionDeniedException e)
        {
            // A denied permission is rethrown as ChatPermissionException carrying the needed
            // permissions, so the step stops before proceeding.
            throw new ChatPermissionException(e.getNeededPermissions());
        }

        JsonObject result = copyObject(value);
        String[] parts = ContactLookup.getProfileNameParts(BaseApplication.getInstance());
        if (parts != null && parts.length > 0)
        {
            String firstName = parts[0];
            String lastName = parts.length > 1 ? parts[1] : "";
            // A single part is taken as the whole name, so ChatParticipant.splitName divides it
            // into first and last.
            if (parts.length == 1)
            {
                Pair<String, String> split = ChatParticipant.splitName(parts[0]);
                firstName = split.first;
                lastName = split.second;
            }
            putIfMissing(result, "first-name", firstName);
            putIfMissing(result, "last-name", lastName);
        }
        host.proceed(next, result);
    }

    private static void putIfMissing(JsonObject result, String field, String text)
    {
        // Empty names and fields the value already holds are skipped, so answers given earlier are
        // kept.
        if (!TextUtils.isEmpty(text) && !result.has(field))
        {
            result.addProperty(field, text);
        }
    }
}
