/*
 * Clears the stored location and announces an MLS switch. This runs on a worker thread when called
 * from the main thread and directly otherwise. Nothing happens unless MLS switching is enabled in
 * the config.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.os.Looper;

import com.aldevex.config.AppConfig;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.MlsSwitchedEvent;
import com.aldevex.util.AppPreferences;

public class MlsRefreshTask extends AsyncTask<Void, Void, Void> {

    public static void refreshMls() {
        boolean onMainThread = Thread.currentThread() == Looper.getMainLooper().getThread();
        // AsyncTask must be started from the main thread. Elsewhere the work runs synchronously on
        // the caller's thread.
        if (onMainThread) {
            new MlsRefreshTask().execute();
        } else {
            refreshMlsSearch();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        return runInBackground(params);
    }

    protected Void runInBackground(Void... params) {
        refreshMlsSearch();
        return null;
    }

    private static void refreshMlsSearch() {
        final AppConfig config = AppConfig.getInstance();
        if (!config.getBoolean("mraMlsSwitchingEnabled")) {
            return;
        }
        AppPreferences prefs = AppPreferences.getInstance();
        
        // clear the stored location
        prefs.setLocation(null);
        // The event carries the MLS code stored at the time of the call.
        int oldMlsCode = prefs.getMlsCode();
        EventBusManager.post(new MlsSwitchedEvent(oldMlsCode));
    }

}
