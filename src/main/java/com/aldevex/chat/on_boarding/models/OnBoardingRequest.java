/*
 * Runs a chat-server call as one on-boarding step. evaluate shows progress and sends the value
 * from a background task. onPostExecute then hides progress and calls onAnswer on the UI thread,
 * which decides where the flow goes. A failure chains a message step that shows the error into a
 * button step whose option carries this step's own script, so choosing it repeats the request. A
 * success goes on with the answer's step and value where present, and otherwise with next (or a
 * terminator) and the value sent.
 */
package com.aldevex.chat.on_boarding.models;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.chat.ChatResult;
import com.aldevex.chat.ChatService;
import com.aldevex.http.BaseHttpService.HttpMethod;

import java.util.Locale;

/**
 * ["request", path, method] and ["request-no-script", path, method]: sends the value to the chat
 * server (path "/profile" and method POST when left out) and goes on with the server's answer.
 * With a script, the steps of the answer's script run first; otherwise the answer's value goes
 * straight on. A failed request shows its error and a button to try again.
 */
public class OnBoardingRequest extends OnBoardingAction
{
    /**
     * Passed on to sendRequest, and picks the step name when the script is built here.
     */
    private final boolean expectScript;

    /**
     * The first request of on-boarding: the profile, answered with a script.
     */
    public OnBoardingRequest()
    {
        this(true);
    }

    public OnBoardingRequest(boolean expectScript)
    {
        this(buildScript(expectScript ? ActionType.REQUEST : ActionType.REQUEST_NO_SCRIPT), null, expectScript);
    }

    public OnBoardingRequest(JsonArray script, OnBoardingAction next, boolean expectScript)
    {
        super(script, next);
        this.expectScript = expectScript;
    }

    public String getPath()
    {
        return getStringArgument(1);
    }

    public HttpMethod getMethod()
    {
        String method = getStringArgument(2);
        if (method != null)
        {
            for (HttpMethod candidate : HttpMethod.values())
            {
                // The argument is upper-cased in Locale.US so that "get" matches GET on any device
                // locale; a missing or unknown method falls through to POST.
                if (candidate.name().equals(method.toUpperCase(Locale.US)))
                {
                    return candidate;
                }
            }
        }
        return HttpMethod.POST;
    }

    @Override
    public void evaluate(final JsonElement value, final OnBoardingHost host)
    {
        host.showProgress();
        new AsyncTask<Void, Void, ChatResult<OnBoardingResult>>()
        {
            @Override
            protected ChatResult<OnBoardingResult> doInBackground(Void... voids)
            {
                SharedPreferences prefs = BaseApplication.getAppPrefs();
                // A primitive email or password field in the value wins; otherwise the saved
                // username or password is used, or an empty string when none is saved.
                String username = getField(value, "email", prefs.getString("username", ""));
                String password = getField(value, "password", prefs.getString("password", ""));
                return ChatService.create().sendRequest(getPath(), getMethod(), value, expectScript, next, 0, username, password);
            }

            @Override
            protected void onPostExecute(ChatResult<OnBoardingResult> result)
            {
                host.hideProgress();
                onAnswer(result, value, host);
            }
        }.execute();
    }

    void onAnswer(ChatResult<OnBoardingResult> result, JsonElement value, OnBoardingHost host)
    {
        // On success, a null next ends the flow with a terminator.
        OnBoardingAction following = next != null ? next : new OnBoardingTerminator();
        if (result.hasError())
        {
            String text = result.getError().getMessage();
            // An error without a message shows a generic server-error string instead.
            if (TextUtils.isEmpty(text))
            {
                text = BaseApplication.getInstance().getString(R.string.error_server_code_1);
            }
            JsonArray retry = new JsonArray();
            retry.add(BaseApplication.getInstance().getString(R.string.chat_on_boarding_try_again));
            retry.add(script);
            OnBoardingAction buttons = new OnBoardingButtons(buildScript(ActionType.BUTTON, retry), next);
            host.proceed(new OnBoardingMessage(buildScript(ActionType.MESSAGE, new JsonPrimitive(text)), buttons), value);
            return;
        }

        OnBoardingResult answer = result.getResult();
        // With no answer object, the flow goes on with the value that was sent.
        if (answer == null)
        {
            host.proceed(following, value);
            return;
        }
        // For example, an answer with a script but no value starts that script with the value
        // sent.
        host.proceed(answer.getNext() != null ? answer.getNext() : following, answer.getValue() != null ? answer.getValue() : value);
    }

    private static String getField(JsonElement value, String field, String fallback)
    {
        if (value != null && value.isJsonObject())
        {
            JsonObject object = value.getAsJsonObject();
            if (object.has(field) && object.get(field).isJsonPrimitive())
            {
                return object.get(field).getAsString();
            }
        }
        return fallback;
    }
}
