/*
 * Re-registers the device with the chat backend whenever Google Play services reports a new
 * InstanceID token, logging when it starts and what result comes back.
 */
package com.aldevex.chat.push;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.aldevex.chat.tasks.RegisterDeviceTask;
import com.aldevex.util.Logger;

public class InstanceIDUpdateService extends InstanceIDListenerService {

    static final String LOG_TAG = InstanceIDUpdateService.class.getSimpleName();

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        Logger.log(LOG_TAG, "Token refresh was received. Beginning update now...");

        // Re-register the device
        RegisterDeviceTask.register(new RegisterDeviceTask.RegisterCallback() {
            @Override
            public void onResult(RegisterDeviceTask.Result result) {
                // The result is only logged, so a failed re-registration is not retried from here.
                Logger.log(LOG_TAG, "Token refresh result: " + result.toString());
            }
        }, true);
    }
}
