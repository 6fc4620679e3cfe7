/*
 * Sends an account brand request to the web service for an agent, either on an AsyncTask worker or
 * directly on the caller's thread. brandAccount picks the path from the calling thread, and both
 * paths end in sendBrandRequest. That method reads the stored username and password from the app
 * preferences and posts them with the agent id. Failures are printed and never reach the caller.
 */
package com.aldevex.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AccountBrandTask extends AsyncTask<String, Void, Void> {

    /**
     * Built once, when the class loads, from the application's base URL.
     */
    protected static final String baseUrl = BaseApplication.getBaseMraUrl();

    protected AccountBrandTask() {
        // use brandAccount() instead
    }

    public static void brandAccount(String agentId) {
        boolean onMainThread = Thread.currentThread() == Looper.getMainLooper().getThread();
        // AsyncTask must be started from the main thread. Off it, the request runs synchronously
        // and blocks the caller until the post returns.
        if (onMainThread) {     // has to be started on the UI thread
            new AccountBrandTask().execute(agentId);
        } else {                // otherwise, just run it on this thread
            sendBrandRequest(agentId);
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        return runInBackground(params);
    }

    protected Void runInBackground(String... params) {
        String agentId = params[0];
        sendBrandRequest(agentId);
        return null;
    }

    private static void sendBrandRequest(String agentId) {
        // only brand when the user has stored credentials or no password is required
        SharedPreferences prefs = BaseApplication.getAppPrefs();
        String email = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        // Brands when both stored values are non-empty, or when the config flag is set. With the
        // flag set, empty email or password strings may be posted.
        if ((!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password))
                || AppConfig.getInstance().getBoolean("mraPasswordNotRequired")) {
            // send brand request to web service
            String customerId = AppConfig.getInstance().getString("mraCustomerShortCode");
            String url = baseUrl + "/account/brand/" + customerId;
            Map<String, String> form = new HashMap<String, String>();
            form.put("email_address", email);
            form.put("password", password);
            // A null agent id is sent as an empty string.
            form.put("agent_id", agentId == null ? "" : agentId);
            try {
                BaseHttpService.getInstance().post(url, form);
            } catch (IOException | AldeVexException ex) {
                ex.printStackTrace();
            }
        }
    }

}
