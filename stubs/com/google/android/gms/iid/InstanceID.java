/*
 * Stand-in for Google Play services' InstanceID (Google Play services is a host program that this
 * machine lacks). Like the host's library it keeps one instance id per app and one token per
 * sender and scope until deleteInstanceID; it records every token request and deletion, and hands
 * out a token only while the GoogleApiAvailability stand-in reports Play services available,
 * failing with the host's SERVICE_NOT_AVAILABLE otherwise.
 */
package com.google.android.gms.iid;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class InstanceID {
    private static InstanceID instance;

    private final Context context;
    private String id;
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final List<String[]> tokenRequests = new ArrayList<String[]>();
    private int deletions;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID(context);
        }
        return instance;
    }

    public synchronized String getId() {
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
        }
        return id;
    }

    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        tokenRequests.add(new String[] {authorizedEntity, scope});
        checkAvailable();
        String key = authorizedEntity + "|" + scope;
        String token = tokens.get(key);
        if (token == null) {
            token = getId() + ":" + UUID.randomUUID().toString().replace("-", "");
            tokens.put(key, token);
        }
        return token;
    }

    public synchronized void deleteInstanceID() throws IOException {
        deletions++;
        checkAvailable();
        tokens.clear();
        id = null;
    }

    /**
     * For tests: each token request as {authorizedEntity, scope}, oldest first.
     */
    public synchronized List<String[]> getTokenRequests() {
        return new ArrayList<String[]>(tokenRequests);
    }

    public synchronized int getDeletionCount() {
        return deletions;
    }

    private void checkAvailable() throws IOException {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
    }
}
