/*
 * Stand-in for the Intercom SDK's push client (not served by Maven Central). It tells Intercom's
 * pushes apart by their "receiver" field, as the host does, and keeps the tokens and pushes it is
 * handed instead of sending or showing them.
 */
package io.intercom.android.sdk.push;

import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IntercomPushClient {
    private static final List<String> sentTokens = new ArrayList<String>();
    private static final List<Bundle> handledPushes = new ArrayList<Bundle>();

    public boolean isIntercomPush(Bundle message) {
        return message != null && "intercom_sdk".equals(message.getString("receiver"));
    }

    public void sendTokenToIntercom(Application application, String token) {
        synchronized (sentTokens) {
            sentTokens.add(token);
        }
    }

    public void handlePush(Application application, Bundle message) {
        synchronized (handledPushes) {
            handledPushes.add(new Bundle(message));
        }
    }

    public static List<String> getSentTokens() {
        synchronized (sentTokens) {
            return Collections.unmodifiableList(new ArrayList<String>(sentTokens));
        }
    }

    public static List<Bundle> getHandledPushes() {
        synchronized (handledPushes) {
            return Collections.unmodifiableList(new ArrayList<Bundle>(handledPushes));
        }
    }
}
