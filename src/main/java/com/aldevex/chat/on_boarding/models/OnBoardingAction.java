package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.response.ChatModelMapper;

import java.util.Locale;

/**
 * One step of an on-boarding script from the chat server. A script is a JSON array whose first
 * element names the step's type and whose further elements are its arguments; each step is
 * evaluated with the value built so far (a JSON element) and hands its result to the step after
 * it. A step keeps its script, so it can be parcelled and rebuilt.
 */
public abstract class OnBoardingAction implements Parcelable
{
    public enum ActionType
    {
        ACTION_SHEET,
        ACTIONS,
        BUTTON,
        CHOOSE_AUTH_TYPE,
        CONSTANT,
        DEEP_LINK_WHEN_COMPLETE,
        DICTIONARY,
        EVENT,
        GET_FIELD,
        GET_PREF,
        GUESS_NAME,
        IDENTITY,
        LIST,
        MERGE_DICTIONARIES,
        MESSAGE,
        REMOVE_FIELDS,
        REQUEST,
        REQUEST_NO_SCRIPT,
        SET_FIELDS,
        SET_PREF,
        SUPPORTS,
        STACKED_BUTTONS,
        USER_INPUT,
        WAIT_FOR_FIRST_LAUNCH_DETAILS;

        /**
         * The name scripts use, e.g. "user-input" for USER_INPUT.
         */
        public String getName()
        {
            return name().toLowerCase(Locale.US).replace('_', '-');
        }

        /**
         * The type a script names, with dashes or underscores in any case; null for an unknown
         * name.
         */
        public static ActionType getActionType(String name)
        {
            if (name == null)
            {
                return null;
            }
            String wanted = name.trim().replace('_', '-');
            for (ActionType type : values())
            {
                if (type.getName().equalsIgnoreCase(wanted))
                {
                    return type;
                }
            }
            return null;
        }
    }

    public static final Parcelable.Creator<OnBoardingAction> CREATOR = new Parcelable.Creator<OnBoardingAction>()
    {
        public OnBoardingAction createFromParcel(Parcel in)
        {
            String script = in.readString();
            OnBoardingAction next = in.readParcelable(OnBoardingAction.class.getClassLoader());
            if (script == null)
            {
                return new OnBoardingTerminator();
            }
            return ChatModelMapper.buildAction(new JsonParser().parse(script).getAsJsonArray(), next);
        }

        public OnBoardingAction[] newArray(int size)
        {
            return new OnBoardingAction[size];
        }
    };

    protected final JsonArray script;
    protected final OnBoardingAction next;

    /**
     * script is null only for the terminator.
     */
    protected OnBoardingAction(JsonArray script, OnBoardingAction next)
    {
        this.script = script;
        this.next = next;
    }

    /**
     * A script holding only the type's name and the given arguments.
     */
    protected static JsonArray buildScript(ActionType type, JsonElement... arguments)
    {
        JsonArray script = new JsonArray();
        script.add(type.getName());
        for (JsonElement argument : arguments)
        {
            script.add(argument);
        }
        return script;
    }

    /**
     * Runs this step with the value built so far. Steps that need device permissions the user has
     * not granted throw ChatPermissionException.
     */
    public abstract void evaluate(JsonElement value, OnBoardingHost host) throws ChatPermissionException;

    /**
     * Null for the terminator.
     */
    public ActionType getType()
    {
        return script != null && script.size() > 0 && script.get(0).isJsonPrimitive()
                ? ActionType.getActionType(script.get(0).getAsString()) : null;
    }

    public OnBoardingAction getNext()
    {
        return next;
    }

    /**
     * The script element at index, or null past its end.
     */
    protected JsonElement getArgument(int index)
    {
        return script != null && index < script.size() ? script.get(index) : null;
    }

    /**
     * The script element at index as text, or null when it is missing or not a primitive.
     */
    protected String getStringArgument(int index)
    {
        JsonElement argument = getArgument(index);
        return argument != null && argument.isJsonPrimitive() ? argument.getAsString() : null;
    }

    /**
     * The step a nested script builds, continuing with this step's next; next itself when the
     * element is not a script.
     */
    protected OnBoardingAction buildBranch(JsonElement branch)
    {
        return branch != null && branch.isJsonArray() ? ChatModelMapper.buildAction(branch.getAsJsonArray(), next) : next;
    }

    /**
     * A copy of value to change, or a new object when value is not an object.
     */
    protected static JsonObject copyObject(JsonElement value)
    {
        return value != null && value.isJsonObject() ? value.getAsJsonObject().deepCopy() : new JsonObject();
    }

    protected static JsonElement copyOrNull(JsonElement value)
    {
        return value != null ? value.deepCopy() : JsonNull.INSTANCE;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(script != null ? script.toString() : null);
        out.writeParcelable(next, flags);
    }
}
