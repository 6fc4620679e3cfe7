package com.aldevex.chat.on_boarding.tasks;

import android.os.AsyncTask;

import com.aldevex.chat.ChatResult;
import com.aldevex.chat.ChatService;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.favorites.SessionManager;
import com.aldevex.http.LoginWebService;
import com.aldevex.models.Login;
import com.aldevex.util.Logger;

import java.io.IOException;

/**
 * Signs in with the account that on-boarding ended with: the app login (which keeps the
 * credentials and brands the app with the account's agent), then the chat login with them. The
 * callback learns whether both succeeded.
 */
public class OnBoardingTask extends AsyncTask<Void, Void, Boolean>
{
    private static final String TAG = OnBoardingTask.class.getSimpleName();

    public interface Callback
    {
        void onComplete(boolean isLoggedIn);
    }

    private final String username;
    private final String password;
    private final Callback callback;

    public OnBoardingTask(String username, String password, Callback callback)
    {
        this.username = username;
        this.password = password;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids)
    {
        try
        {
            Login login = new LoginWebService().login(username, password);
            if (login == null || !"success".equals(login.getStatus()))
            {
                return false;
            }
            SessionManager.saveLogin(username, password, login, true);
        }
        catch (IOException | AldeVexException e)
        {
            Logger.warn(TAG, "Signing in after on-boarding failed", e);
            return false;
        }

        // the chat login reads the credentials the app login saved
        ChatResult<Boolean> chatLogin = ChatService.create().reauthenticate();
        return !chatLogin.hasError() && Boolean.TRUE.equals(chatLogin.getResult());
    }

    @Override
    protected void onPostExecute(Boolean isLoggedIn)
    {
        if (callback != null)
        {
            callback.onComplete(isLoggedIn);
        }
    }
}
