package com.aldevex.security;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.apis.mra.MraApiService;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.exceptions.ExpiredSubscriptionException;
import com.aldevex.favorites.SessionManager;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.AgentSubscription;
import com.aldevex.security.auth.LoginAuthenticator;
import com.aldevex.security.credentials.CredentialStore;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The signed-in app account. A login checks the credentials with the server and, for an agent
 * account, the subscription. A success is kept in the app prefs with the credentials, so it
 * outlives the process, but the server session it opened does not: in a new process the first
 * activity start signs in again in the background.
 */
public class AuthManager
{
    private static final String TAG = "AuthManager";

    /** Subscription states that refuse a login, in the order of ExpiredSubscriptionException's error codes. */
    private static final List<String> EXPIRED_STATUSES = Arrays.asList("no_trial", "trial_expired", "subscription_expired");

    private static AuthManager instance;

    /** True once a login succeeded in this process. */
    private static volatile boolean sessionActive;

    private static LoginTask loginTask;

    public static synchronized AuthManager getInstance()
    {
        if (instance == null)
        {
            instance = new AuthManager();
        }
        return instance;
    }

    public static boolean isAuthenticated()
    {
        return BaseApplication.getAppPrefs().getBoolean("authenticated", false);
    }

    /**
     * True for a signed-in account or a saved consumer login.
     */
    public static boolean isLoggedIn()
    {
        return isAuthenticated() || SessionManager.isLoggedIn();
    }

    public static boolean isLoginRequired()
    {
        return isAuthenticated() && !sessionActive && loginTask == null;
    }

    /**
     * Signs in again with the saved credentials, off the main thread.
     */
    public static void login()
    {
        loginTask = new LoginTask();
        loginTask.execute();
    }

    public void login(String username, String password) throws IOException, AldeVexException
    {
        AgentInfo agentInfo = new LoginAuthenticator().authenticate(username, password);
        String agentId = agentInfo.getAgentID();
        if (!TextUtils.isEmpty(agentId) && !"0".equals(agentId))
        {
            checkSubscription(username, password);
        }

        SharedPreferences.Editor editor = BaseApplication.getAppPrefs().edit();
        editor.putString("username", username);
        editor.putString("password", password);
        editor.putBoolean("authenticated", true);
        editor.apply();
        sessionActive = true;
    }

    public void logout()
    {
        sessionActive = false;
        BaseApplication.getAppPrefs().edit().remove("authenticated").apply();
        SessionManager.logout();
        CredentialStore.clear();
    }

    private void checkSubscription(String username, String password) throws IOException, AldeVexException
    {
        AgentSubscription subscription = MraApiService.getInstance().getAgentSubscription(username, password);
        String status = subscription.getStatus();
        if (!"success".equals(status))
        {
            String message = TextUtils.isEmpty(subscription.getError())
                    ? "Your subscription could not be confirmed." : subscription.getError();
            int errorCode = EXPIRED_STATUSES.indexOf(status);
            if (errorCode < 0)
            {
                throw new AldeVexException(message);
            }
            throw new ExpiredSubscriptionException(message, errorCode, username);
        }
    }

    /**
     * A refused login (credentials or subscription) signs the account out; without a connection
     * the next activity start tries again.
     */
    static class LoginTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            SharedPreferences prefs = BaseApplication.getAppPrefs();
            try
            {
                getInstance().login(prefs.getString("username", ""), prefs.getString("password", ""));
            }
            catch (AldeVexException e)
            {
                Logger.warn(TAG, "Saved login refused, signing out", e);
                getInstance().logout();
            }
            catch (IOException e)
            {
                Logger.warn(TAG, "Saved login failed", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            loginTask = null;
        }
    }
}
