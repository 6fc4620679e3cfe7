/*
 * Registers this device's push token with the chat server and reports a Result through
 * RegisterCallback. register() runs the work as an AsyncTask when called on the main thread, and
 * directly on the calling thread otherwise; both paths go through performRegistration. That method
 * checks Google Play services and unregisters first when forced or when PushPreferences asks for
 * it. If no token has been sent yet, it fetches a token, optionally hands it to the support push
 * client, and posts it to ChatService, recording the outcome in PushPreferences.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.chat.ChatResult;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.http.exceptions.UnauthorizedException;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.io.IOException;

public class RegisterDeviceTask extends AsyncTask<Void, Void, RegisterDeviceTask.Result> {
    private RegisterCallback callback;
    private boolean force;
    private boolean retryOnUnauthorized;

    public static void register(RegisterCallback callback) {
        register(callback, false);
    }

    public static void register(RegisterCallback callback, boolean force) {
        register(callback, force, false);
    }

    public static void register(RegisterCallback callback, boolean force, boolean retryOnUnauthorized) {
        // Off the main thread the callback is invoked synchronously on the calling thread and
        // without a null check, so a callback is required there.
        boolean onMainThread = (Thread.currentThread() == Looper.getMainLooper().getThread());
        if (onMainThread) {
            new RegisterDeviceTask(callback, force, retryOnUnauthorized).execute();
        } else {
            callback.onResult(performRegistration(force, retryOnUnauthorized));
        }
    }

    /**
     * Private, so tasks are created only through register().
     */
    private RegisterDeviceTask(RegisterCallback callback, boolean force, boolean retryOnUnauthorized) {
        super();
        this.callback = callback;
        this.force = force;
        this.retryOnUnauthorized = retryOnUnauthorized;
    }

    protected Result doInBackground(Void... voids) {
        return RegisterDeviceTask.performRegistration(force, retryOnUnauthorized);
    }

    protected void onPostExecute(Result result) {
        deliverResult(result);
    }

    protected void deliverResult(Result result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    private static Result performRegistration(boolean force, boolean retryOnUnauthorized) {
        try {
            int gplayStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(BaseApplication.getInstance());
            // Without available Play services the result is ERROR and PushPreferences is left
            // untouched.
            if (gplayStatus != ConnectionResult.SUCCESS) {
                return Result.ERROR;
            }

            // performRegistration never runs on the main thread, so unregister() here completes
            // synchronously; its reset of the token-sent flag makes the next check fetch a fresh
            // token.
            if (PushPreferences.needsRegistration() || force) {
                UnregisterDeviceTask.unregister();
            }

            if (!PushPreferences.isTokenSentToServer()) {
                InstanceID instanceID = InstanceID.getInstance(BaseApplication.getInstance());
                String token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM");
                // The app version is saved as soon as a token is obtained, even if the server
                // registration below fails.
                PushPreferences.saveAppVersion();

                if (AppConfig.getInstance().isEnabled("mraEnableIntercomSupport")) {
                    IntercomPushClient pushClient = new IntercomPushClient();
                    pushClient.sendTokenToIntercom(BaseApplication.getInstance(), token);
                }

                ChatResult registrationResult = ChatService.create().registerPushToken(token);
                // Only a result of TRUE counts as registered; a null or false result falls
                // through.
                if (registrationResult.getResult() != null && ((Boolean) registrationResult.getResult())) {
                    PushPreferences.saveRegistrationTime();
                    PushPreferences.setTokenSentToServer(true);
                    return Result.SUCCESS;
                } else if (retryOnUnauthorized && registrationResult.getError() != null && registrationResult.getError() instanceof UnauthorizedException) {
                    // Re-authenticate and retry once
                    ChatService.create().reauthenticate();
                    // The retry passes retryOnUnauthorized as false, so there is at most one
                    // retry. It keeps force, so a forced run unregisters again before retrying.
                    return performRegistration(force, false);
                } else {
                    // Clearing the flag makes the next register call try again instead of
                    // returning ALREADY_REGISTERED.
                    PushPreferences.resetTokenSentToServer();
                    return Result.ERROR;
                }
            }
            // Reached when a token was already sent and no unregistration cleared that state.
            return Result.ALREADY_REGISTERED;
        } catch (IOException e) {
            // An IOException while fetching or passing on the token also clears the flag, so the
            // next attempt starts over.
            PushPreferences.resetTokenSentToServer();
            return Result.ERROR;
        }
    }

    public static enum Result {
        ALREADY_REGISTERED,
        ERROR,
        SUCCESS
    }

    public static interface RegisterCallback {
        void onResult(Result result);
    }
}
