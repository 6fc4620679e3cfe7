/*
 * Keeps the login session in the application's SharedPreferences. saveLogin writes the account
 * fields and sets the loggedIn flag, isLoggedIn reads that flag, and logout removes them again.
 * saveLogin also fetches the agent when an agent id is known and refills FavoritesManager from the
 * login's favorites. logout clears those favorites and the saved contact info.
 */
package com.aldevex.favorites;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.agent.AgentMode;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.listingdetails.views.RequestInfoView;
import com.aldevex.models.Agent;
import com.aldevex.models.Login;

import java.io.IOException;
import java.util.HashMap;

public abstract class SessionManager
{
    public static boolean isLoggedIn()
    {
        SharedPreferences prefs = BaseApplication.getAppPrefs();
        return prefs.getBoolean("loggedIn", false);
    }

    public static void setLoggedIn(boolean loggedIn)
    {
        SharedPreferences.Editor editor = BaseApplication.getAppPrefs().edit();
        editor.putBoolean("loggedIn", loggedIn);
        editor.apply();
    }

    /**
     * Prefers the "username" key and falls back to "email"; returns null when both are missing or
     * empty.
     */
    public static String getUsername()
    {
        SharedPreferences prefs = BaseApplication.getAppPrefs();
        String username = prefs.getString("username", null);
        if (!TextUtils.isEmpty(username))
        {
            return username;
        }
        username = prefs.getString("email", null);
        if (!TextUtils.isEmpty(username))
        {
            return username;
        }
        return null;
    }

    public static void saveLogin(String userName, String password, Login login, final boolean brandApp)
    {
        SharedPreferences prefs = BaseApplication.getAppPrefs();
        SharedPreferences.Editor editor = BaseApplication.getAppPrefs().edit();
        editor.putString("username", userName);
        editor.putString("email", userName);
        editor.putString("password", password);
        editor.putString("fullName", login.getName());
        editor.putString("firstName", login.getFirstName());
        editor.putString("lastName", login.getLastName());
        editor.putBoolean("vowRegistration", login.isVowRegistered());
        editor.putBoolean("loggedIn", true);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // isLoggedIn sees true right after this line.
        editor.apply();

        String agentId = login.getAgentId();
        // Falls back to the "agentId" preference, which logout does not remove. A value kept there
        // from an earlier session is therefore reused when the login carries no agent id.
        if (agentId == null)
        {
            // check last saved agent id
            agentId = prefs.getString("agentId", null);
        }

        // Skips the fetch when no id is known or the id is "0".
        if (agentId != null && !"0".equals(agentId))
        {
            try
            {
                AgentMode.fetchAgent(agentId, false, new AgentMode.AgentListener()
                {
                    @Override
                    public void onAgentLoaded(final Agent agent)
                    {
                        // Logs the branding event only for a branded app and a loaded agent;
                        // otherwise the callback does nothing.
                        if (brandApp && agent != null)
                        {
                            // log event
                            HashMap<String, String> labels = new HashMap<>();
                            labels.put("Agent Id", agent.getAgentId());
                            HsAnalytics.logEventFull("agent branding", "set branded agent from sign in", AgentMode.getAgentLabel(agent), "AgentBrandingViaLogin", labels);
                        }
                    }
                });
            }
            catch (IOException | AldeVexException e)
            {
                // Fetch errors are only printed, so saving the favorites below still runs.
                e.printStackTrace();
            }
        }

        saveFavorites(login);
    }

    /**
     * Returns true when the preference edit, the favorites clearing and the contact-info clearing
     * all complete, and false if any of them throws.
     */
    public static boolean logout()
    {
        try
        {
            // clear saved user data
            SharedPreferences.Editor editor = BaseApplication.getAppPrefs().edit();
            editor.remove("username");
            editor.remove("email");
            editor.remove("password");
            editor.remove("fullName");
            editor.remove("firstName");
            editor.remove("lastName");
            editor.remove("vowRegistration");
            editor.remove("loggedIn");
            editor.apply();

            // clear favorites
            FavoritesManager.getInstance().clearFavorites();

            // clear stored contact info
            RequestInfoView.clearSavedPreferences();

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public static void saveFavorites(Login login)
    {
        FavoritesManager fm = FavoritesManager.getInstance();
        // Clears first, so the set ends up holding exactly the login's ids; a null favorites list
        // leaves it empty.
        fm.clearFavorites();

        if (login.getFavorites() != null)
        {
            for (String id : login.getFavorites())
            {
                fm.addFavorite(id);
            }
        }
    }
}
