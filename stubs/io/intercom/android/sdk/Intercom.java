/*
 * Stand-in for the Intercom SDK (not served by Maven Central). It keeps what the app gives it (its
 * keys, log level, logged events and composer requests) instead of talking to Intercom, and like
 * the host it hands out a client only after initialize.
 */
package io.intercom.android.sdk;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Intercom {
    private static Intercom instance;
    private static int logLevel;

    private final String apiKey;
    private final String appId;
    private final List<LoggedEvent> loggedEvents = new ArrayList<LoggedEvent>();
    private int composerRequests;

    private Intercom(String apiKey, String appId) {
        this.apiKey = apiKey;
        this.appId = appId;
    }

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        if (instance == null) {
            instance = new Intercom(apiKey, appId);
        }
    }

    public static synchronized Intercom client() {
        if (instance == null) {
            throw new IllegalStateException("Please call Intercom.initialize() before requesting the client.");
        }
        return instance;
    }

    public static synchronized void setLogLevel(int level) {
        logLevel = level;
    }

    public static synchronized int getLogLevel() {
        return logLevel;
    }

    public synchronized void logEvent(String eventName, Map<String, ?> metaData) {
        loggedEvents.add(new LoggedEvent(eventName, metaData));
    }

    public synchronized void displayMessageComposer() {
        composerRequests++;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getAppId() {
        return appId;
    }

    public synchronized List<LoggedEvent> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<LoggedEvent>(loggedEvents));
    }

    public synchronized int getComposerRequests() {
        return composerRequests;
    }

    /**
     * One logEvent call: the event's name and a copy of its metadata.
     */
    public static final class LoggedEvent {
        public final String name;
        public final Map<String, Object> metaData;

        LoggedEvent(String name, Map<String, ?> metaData) {
            this.name = name;
            this.metaData = metaData == null ? Collections.<String, Object>emptyMap()
                    : Collections.unmodifiableMap(new HashMap<String, Object>(metaData));
        }
    }
}
