/*
 * Sends each analytics event to Flurry, Intercom, a Google Analytics Tracker and a chat service.
 * logAnnotatedEvent builds one capped parameter map and passes it straight to Flurry and Intercom.
 * It sends category, action and label to the Tracker, and queues a background task that forwards
 * "category > action" with the same map to ChatService. A lazily created singleton holds the
 * Tracker, the executor and three custom dimension values (MLS name, user type, audience), which
 * the update methods recompute from preferences, AgentMode and chat state. Dimensions are read at
 * send time, so an update method must run before the events that should carry the new value.
 */
package com.aldevex.analytics;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.aldevex.BaseApplication;
import com.aldevex.agent.AgentMode;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.config.AppConfig;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.Logger;
import com.aldevex.util.SyncManager;

import io.intercom.android.sdk.Intercom;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HsAnalytics {
    public static final String TAG = "HsAnalytics";

    /**
     * Unbounded work queue backing the executor; EventTask also removes itself from it after
     * running.
     */
    static LinkedBlockingQueue<Runnable> eventQueue;
    static ThreadPoolExecutor executor;
    private static HsAnalytics instance;

    Tracker tracker;
    String mlsName = "Unknown";
    String userType = "Unknown";
    String audience = "";

    private HsAnalytics() {
        eventQueue = new LinkedBlockingQueue<>();
        // Because the work queue is unbounded, the pool never grows past its single core thread,
        // so queued chat tasks run one at a time in submission order; the maximum of 5 and the 5
        // second keep-alive only govern threads above the core size.
        executor = new ThreadPoolExecutor(1, 5, 5000, TimeUnit.MILLISECONDS, eventQueue);
        // Null when the application has no tracker; isTrackerReady then turns every Tracker send
        // into a no-op while Flurry, Intercom and chat logging continue.
        tracker = BaseApplication.getGoogleAnalyticsTracker();
    }

    private static HsAnalytics getInstance() {
        if (instance == null)
            instance = new HsAnalytics();
        return instance;
    }

    public static void logEvent(String category, String action) {
        logEventFull(category, action, null, null, null);
    }

    public static void logEventWithLabel(String category, String action, String label) {
        logEventFull(category, action, label, null, null);
    }

    public static void logEventWithLabelAndParams(String category, String action, String label, Map<String, String> parameters) {
        logAnnotatedEvent(category, action, label, null, parameters, null);
    }

    public static void logEventWithCategory(String category, String action, String label, String event) {
        logAnnotatedEvent(category, action, label, event, null, null);
    }

    public static void logEventFull(String category, String action, String label, String event, Map<String, String> parameters) {
        logAnnotatedEvent(category, action, label, event, parameters, null);
    }

    /**
     * Nothing is sent from builds that are neither release nor QA, so debug runs reach no
     * analytics service at all.
     */
    public static void logAnnotatedEvent(String category, String action, String label, String event, Map<String, String> parameters, HomeAnnotation annotation) {
        if (!BaseApplication.isReleaseOrQaBuild()) {
            Logger.d(TAG, "Skipping analytics logging -- Build doesn't appear to be a 'release' or 'qa' build");
            return;
        }

        // One map is built and shared by Flurry, Intercom and the chat task, so the label, listing
        // details and agent fields reach all three, while the Tracker receives the label as its
        // own field instead.
        Map<String, String> allParameters = buildEventParams(parameters, label, annotation);

        logToFlurry(category, action, event, allParameters);

        logIntercomEvent(action, allParameters);

        // A value of 0 means no event value is attached to the hit.
        getInstance().sendTrackerEvent(category, action, label, 0);

        getInstance().queueEvent(category, action, allParameters);
    }

    /**
     * Attaches dimension 3 (MLS name) and dimension 2 (user type) when they are non-empty; the
     * audience dimension is not attached to screen views.
     */
    public static void sendScreenView(String screenName) {
        if (!isTrackerReady()) {
            return;
        }
        getInstance().tracker.setScreenName(screenName);
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        String mlsName = getInstance().mlsName;
        if (!TextUtils.isEmpty(mlsName)) {
            builder.setCustomDimension(3, mlsName);
        }
        String userType = getInstance().userType;
        if (!TextUtils.isEmpty(userType)) {
            builder.setCustomDimension(2, userType);
        }

        getInstance().tracker.send(builder.build());

        // Clear the screen name field when we're done.
        getInstance().tracker.setScreenName(null);
    }

    /**
     * Audience is empty, which makes sendTrackerEvent omit dimension 1, when agent mode hides it
     * or the saved role is "listhub-consumer" in any letter case; otherwise agent mode supplies
     * its own audience and every other user gets "Company".
     */
    public static void updateAudience() {
        SharedPreferences prefs = BaseApplication.getAppPrefs();
        String role = prefs.getString("role", "");

        String audience;
        if (AgentMode.isActive()) {
            if (AgentMode.isAudienceHidden())
                audience = "";
            else
                audience = AgentMode.getAudience();
        } else if ("listhub-consumer".equalsIgnoreCase(role)) {
            audience = "";
        } else {
            audience = "Company";
        }
        getInstance().audience = audience;
    }

    /**
     * Resolution order is the string preference "currentMlsId", then the int preference
     * "currentMls", then SyncManager's default name; for example a saved "abc" fails to parse,
     * stays 0 and falls through to "currentMls". An empty name becomes "Unknown" so dimension 3 is
     * still sent.
     */
    public static void updateMlsName() {
        SharedPreferences prefs = BaseApplication.getAppPrefs();
        int mlsId = 0;
        try {
            String savedId = prefs.getString("currentMlsId", "0");
            mlsId = Integer.parseInt(savedId);
        } catch (NumberFormatException ignored) {
        }
        if (mlsId == 0)
            mlsId = prefs.getInt("currentMls", 0);

        String mlsName;
        if (mlsId == 0)
            mlsName = SyncManager.getInstance().getDefaultMlsName();
        else
            mlsName = SyncManager.getInstance().getMlsName(mlsId);
        if (TextUtils.isEmpty(mlsName))
            mlsName = "Unknown";
        getInstance().mlsName = mlsName;
    }

    public static void updateUserType() {
        SharedPreferences prefs = BaseApplication.getAppPrefs();
        String userType;
        // With chat disabled the user type is "IDX Consumer" whatever the saved role.
        if (AppConfig.getInstance().getBoolean("mraEnableChat")) {
            String role;
            ChatParticipant user = ChatManager.getInstance().getCurrentParticipant();
            // A non-empty secondary id on the current chat participant takes precedence over the
            // saved role.
            if (user != null && !TextUtils.isEmpty(user.getSecondaryId()))
                role = user.getSecondaryId();
            else
                role = prefs.getString("role", "");

            switch (role) {
                // Both "agent" and "verified-agent" map to "Verified Agent"; any unlisted role,
                // including the empty default, becomes "Unknown".
                case "agent":
                case "verified-agent":
                    userType = "Verified Agent";
                    break;
                case "unverified-agent":
                    userType = "Unverified Agent";
                    break;
                case "idx-consumer":
                    userType = "IDX Consumer";
                    break;
                case "listhub-consumer":
                    userType = "ListHub";
                    break;
                default:
                    userType = "Unknown";
                    break;
            }
        } else {
            userType = "IDX Consumer";
        }
        getInstance().userType = userType;
    }

    /**
     * The send methods treat null as empty, so after this call no custom dimensions are attached
     * until the update methods run again.
     */
    public static void clearDimensions() {
        getInstance().mlsName = null;
        getInstance().userType = null;
        getInstance().audience = null;
    }

    /**
     * The task runs on the executor thread, keeping the ChatService call off the caller's thread;
     * "Search" and "Tap" give the event name "Search > Tap".
     */
    private void queueEvent(String category, String action, Map<String, String> parameters) {
        String event = category + " > " + action;
        executor.execute(new EventTask(event, parameters));
    }

    private void sendTrackerEvent(String category, String action, String label, long value) {
        if (!isTrackerReady()) {
            return;
        }
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label);
        if (value != 0) {
            builder.setValue(value);
        }
        // Dimension indexes are fixed: 1 audience, 2 user type, 3 MLS name; null or empty values
        // are left off the hit.
        if (!TextUtils.isEmpty(mlsName)) {
            builder.setCustomDimension(3, mlsName);
        }
        if (!TextUtils.isEmpty(userType)) {
            builder.setCustomDimension(2, userType);
        }
        if (!TextUtils.isEmpty(audience)) {
            builder.setCustomDimension(1, audience);
        }

        tracker.send(builder.build());
    }

    private static void logToFlurry(String category, String action, String event, Map<String, String> parameters) {
        // Flurry gets the explicit event name when one is given, otherwise the same "category >
        // action" form the chat service receives.
        if (TextUtils.isEmpty(event))
            event = category + " > " + action;
        FlurryAgent.logEvent(event, parameters);
    }

    /**
     * Intercom receives only the action as its event name, never the category, and nothing is sent
     * while the "mraEnableIntercomSupport" flag is off.
     */
    public static void logIntercomEvent(String eventName, Map<String, String> parameters) {
        if (!isIntercomEnabled()) {
            return;
        }
        Intercom.client().logEvent(eventName, parameters);
    }

    private static Map<String, String> buildEventParams(Map<String, String> parameters, String label, HomeAnnotation annotation) {
        if (parameters == null)
            parameters = new HashMap<>();
        // Copies into a map capped at 10 entries, leaving the caller's map untouched. Caller
        // entries go in first, so later additions can evict them: 9 caller entries plus a label
        // make 10, and the following ShortCode makes 11, evicting the first caller entry. Which
        // caller entry counts as first depends on the caller map's iteration order.
        Map<String, String> allParameters = new MaxSizeHashMap<>(parameters, 10);

        if (!TextUtils.isEmpty(label))
            allParameters.put("label", label);

        if (annotation != null) {
            allParameters.put("ShortCode", AppConfig.getInstance().getString("mraCustomerShortCode"));
            allParameters.put("MLSID", String.valueOf(annotation.getMlsId()));
            allParameters.put("MLSNumber", annotation.getMlsNumber());
            allParameters.put("Address", annotation.getAddress());
            allParameters.put("ListingShortCode", annotation.getListingShortCode());
            if (annotation.getLocation() != null)
                allParameters.put("ListingCoords", String.format(Locale.getDefault(), "%s, %s", annotation.getLocation().getLatitude(), annotation.getLocation().getLongitude()));
        }

        // In agent mode every event carries the branded agent's id and name from preferences,
        // empty strings when unset.
        if (AgentMode.isActive()) {
            SharedPreferences prefs = BaseApplication.getAppPrefs();
            allParameters.put("BrandedAgentId", prefs.getString("agentId", ""));
            allParameters.put("BrandedAgentName", prefs.getString("agentName", ""));
        }

        return allParameters;
    }

    private static boolean isTrackerReady() {
        return getInstance().tracker != null;
    }

    private static boolean isIntercomEnabled() {
        return AppConfig.getInstance().getBoolean("mraEnableIntercomSupport");
    }

    /**
     * Non-static inner class run on the executor; it holds the joined event name and the shared
     * parameter map until ChatService is called.
     */
    class EventTask implements Runnable {
        private String eventName;
        private Map<String, String> params;

        public EventTask(String name, Map<String, String> params) {
            this.eventName = name;
            this.params = params;
        }

        @Override
        public void run() {
            ChatService.create().trackEvent(eventName, params);
            eventQueue.remove(this);
        }
    }

    /**
     * LinkedHashMap keeps insertion order and consults removeEldestEntry after each put, so the
     * oldest entry is dropped once size exceeds maxSize and the map never holds more than maxSize
     * entries.
     */
    static class MaxSizeHashMap<K, V> extends LinkedHashMap<K, V> {
        private final int maxSize;

        public MaxSizeHashMap(Map<K, V> existing, int maxSize) {
            // maxSize must be set before putAll, because putAll triggers removeEldestEntry; with
            // the field still 0 every inserted entry would be evicted at once.
            this.maxSize = maxSize;
            if (existing != null)
                putAll(existing);
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            return size() > maxSize;
        }
    }
}
