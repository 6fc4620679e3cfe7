/*
 * Removes this device's push registration: the current token is read, the instance ID is deleted,
 * local registration state is cleared, and the server is asked to drop the token. unregister()
 * pauses registration in ChatService first and resumes it once the work ends. Off the main thread
 * that happens synchronously; on the main thread it happens in onPostExecute after the background
 * run.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.iid.InstanceID;
import com.aldevex.BaseApplication;
import com.aldevex.chat.ChatResult;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.util.Logger;

import java.io.IOException;

public class UnregisterDeviceTask extends AsyncTask<Void, Void, Boolean> {
    protected Boolean doInBackground(Void... voids) {
        return UnregisterDeviceTask.performUnregister();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        deliverResult(aBoolean);
    }

    protected void deliverResult(Boolean result) {
        // Registration resumes whatever the outcome; the result is only logged.
        ChatService.resumeRegistration(true);
        Logger.log("UnregisterDeviceTask", "Unregister successful? " + result);
    }

    public static void unregister() {
        ChatService.pauseRegistration(true);
        boolean onMainThread = (Thread.currentThread() == Looper.getMainLooper().getThread());
        // On the main thread unregister() returns before the work is done, and registration stays
        // paused until onPostExecute.
        if (onMainThread) {
            new UnregisterDeviceTask().execute();
        } else {
            performUnregister();
            ChatService.resumeRegistration(true);
        }
    }

    private static boolean performUnregister() {
        boolean result = false;
        try {
            InstanceID instanceID = InstanceID.getInstance(BaseApplication.getInstance());
            // The token is read before the instance ID is deleted so the old token can still be
            // sent to the server afterwards.
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM");
            instanceID.deleteInstanceID();
            // Local state is cleared before the server call, so a later registration fetches a new
            // token even if the server request fails.
            PushPreferences.clearLegacyRegistration();
            PushPreferences.resetTokenSentToServer();

            ChatResult<Boolean> unregisterResult = ChatService.create().unregisterPushToken(token);
            // Only a result of TRUE counts; a null or false result leaves false.
            if (unregisterResult.getResult() != null && unregisterResult.getResult()) {
                result = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
