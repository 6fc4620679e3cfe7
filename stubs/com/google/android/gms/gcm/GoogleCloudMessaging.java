/*
 * Stand-in for Google Play services' GoogleCloudMessaging (Google Play services is a host program
 * that this machine lacks). It sorts a received intent the way the host's library does: only the
 * GCM RECEIVE action carries a message type, which is its "message_type" extra or "gcm" for an
 * ordinary message. Each intent it is given is recorded. deliver hands a message to the app as the
 * host does when one arrives for it.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static GoogleCloudMessaging instance;
    private static final List<Bundle> deliveredMessages = new ArrayList<Bundle>();
    private final List<Intent> examinedIntents = new ArrayList<Intent>();

    /**
     * Sends the message's data to the app as the host does: the RECEIVE broadcast, limited to the
     * app's package and carrying it as category. The app's receiver is guarded, as with the host,
     * by com.google.android.c2dm.permission.SEND, which the sender must hold (a Robolectric test
     * grants it to the application first).
     */
    public static void deliver(Context context, Bundle data) {
        synchronized (deliveredMessages) {
            deliveredMessages.add(new Bundle(data));
        }
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtras(data);
        context.sendBroadcast(intent);
    }

    public static List<Bundle> getDeliveredMessages() {
        synchronized (deliveredMessages) {
            return new ArrayList<Bundle>(deliveredMessages);
        }
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public synchronized String getMessageType(Intent intent) {
        examinedIntents.add(intent);
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }

    public synchronized List<Intent> getExaminedIntents() {
        return new ArrayList<Intent>(examinedIntents);
    }
}
