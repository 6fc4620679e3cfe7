/*
 * Keeps push-related state in the app's default SharedPreferences: the notification text of each
 * conversation, registration time and flags, the saved app version, and the conversation currently
 * on screen. Notification text is stored as one string per conversation under a shared key prefix,
 * which lets hasNotifications and clearNotifications find every entry by a prefix scan. The cancel
 * methods clear that stored text and cancel the matching system notifications by the conversation
 * id's hash, then post a ChatConversationEvent so listeners refresh.
 */
package com.aldevex.chat.push;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.aldevex.BaseApplication;
import com.aldevex.chat.events.ChatConversationEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.tasks.UnregisterDeviceTask;
import com.aldevex.events.EventBusManager;

import java.util.List;

public class PushPreferences {

    /**
     * Returns false only when Play services are unavailable with an error the user cannot resolve;
     * for a resolvable error it shows the system dialog and still returns true.
     */
    public static boolean checkPlayServices(Activity activity) {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
                Dialog playServicesErrorDialog = GooglePlayServicesUtil.getErrorDialog(result, activity, 9000);
                if (playServicesErrorDialog != null) {
                    playServicesErrorDialog.show();
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Prefix of the keys holding each conversation's text; the id is appended directly, so a null
     * id gives a key ending in "null".
     */
    private static final String CHAT_NOTIFICATIONS_KEY = "currentNotifications";

    public static void setEventListener(Object eventHandler, boolean hasStickyEvent) {
        EventBusManager.registerPushHandler(eventHandler, hasStickyEvent);
    }

    public static void setStickyEventListener(Object eventHandler, boolean hasStickyEvent) {
        EventBusManager.registerPushHandler(eventHandler, hasStickyEvent);
    }

    /**
     * Messages are joined with the separator "__!!__": storing "hi" then "yo" leaves "hi__!!__yo",
     * which getNotifications splits back into two entries. apply() writes to disk later, but reads
     * in this process see the new value at once.
     */
    public static void appendNotification(String conversationId, String notification) {
        final SharedPreferences preferences = BaseApplication.getDefaultPrefs();
        SharedPreferences.Editor e = preferences.edit();
        String current = preferences.getString(CHAT_NOTIFICATIONS_KEY + conversationId, "");
        if (!TextUtils.isEmpty(current)) current += "__!!__";
        current += notification;
        e.putString(CHAT_NOTIFICATIONS_KEY + conversationId, current);
        e.apply();
    }

    /**
     * Removals are collected while looping over the key snapshot from getAll and applied together
     * once the loop ends.
     */
    public static void clearNotifications() {
        final SharedPreferences preferences = BaseApplication.getDefaultPrefs();
        SharedPreferences.Editor e = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(CHAT_NOTIFICATIONS_KEY)) {
                e.remove(key);
            }
        }
        e.apply();
    }

    /**
     * True if any conversation has a stored-notification key, whatever its content.
     */
    public static boolean hasNotifications() {
        final SharedPreferences preferences = BaseApplication.getDefaultPrefs();
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(CHAT_NOTIFICATIONS_KEY)) return true;
        }
        return false;
    }

    /**
     * Unregisters the device, forgets the registration time so isRegistrationRecent becomes false,
     * and drops all stored notification text.
     */
    public static void resetRegistration() {
        UnregisterDeviceTask.unregister();

        final SharedPreferences preferences = BaseApplication.getDefaultPrefs();
        SharedPreferences.Editor e = preferences.edit();
        e.remove("deviceRegistrationTime");
        e.apply();

        clearNotifications();
    }

    // at most 5 minutes old
    public static boolean isRegistrationRecent(){
        final SharedPreferences preferences = BaseApplication.getDefaultPrefs();
        // A missing time reads as 0, so the elapsed time is huge and the check fails; the window
        // is 5 * 60 * 1000 = 300000 ms.
        long created = preferences.getLong("deviceRegistrationTime", 0);
        return (System.currentTimeMillis() - created) < (5 * 60 * 1000);
    }

    /**
     * A missing or empty entry gives an empty array, which the summary and inbox builders treat as
     * zero messages.
     */
    public static String[] getNotifications(String conversationId) {
        String notifications = BaseApplication.getDefaultPrefs().getString(CHAT_NOTIFICATIONS_KEY + conversationId, null);
        if (notifications == null || TextUtils.isEmpty(notifications)) {
            return new String[0];
        }
        return notifications.split("__!!__");
    }

    public static boolean hasPendingNotifications(List<ChatConversation> conversations) {
        for (ChatConversation conversation : conversations) {
            String[] notifications = getNotifications(conversation.getId());
            if (notifications != null && notifications.length > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the stored text of every conversation, not only the listed ones, but cancels system
     * notifications only for listed conversations that have an id.
     */
    public static void cancelNotifications(Context context, List<ChatConversation> conversations) {
        // Clear local cached notifications
        clearNotifications();

        // Remove notifications from shade
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (ChatConversation item : conversations) {
            if (item.getId() != null) {
                mNotificationManager.cancel(item.getId().hashCode());
            }
        }

        publishChatState();
    }

    public static void cancelConversationNotification(Context context, ChatConversation conversation) {
        cancelNotificationById(context, conversation.getId());
    }

    /**
     * The stored text is removed first so the hasNotifications check below no longer sees it; when
     * no conversation has stored text left, the group summary with id 500 is cancelled too.
     */
    public static void cancelNotificationById(Context context, String conversationId) {
        SharedPreferences preferences = BaseApplication.getDefaultPrefs();
        SharedPreferences.Editor e = preferences.edit();
        e.remove(CHAT_NOTIFICATIONS_KEY + conversationId);
        e.apply();
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (conversationId != null) mNotificationManager.cancel(conversationId.hashCode());
        boolean isEmpty = !hasNotifications();
        if (isEmpty) mNotificationManager.cancel(500);

        publishChatState();
    }

    private static void publishChatState() {
        EventBusManager.post(new ChatConversationEvent(true, false));
    }

    /**
     * True when getRegistrationId still returns a non-empty legacy id or the saved version differs
     * from the current version code.
     */
    public static boolean needsRegistration() {
        String registrationId = getRegistrationId();
        int lastVersion = getLastAppVersion();
        int currentVersion = BaseApplication.getVersionCode();
        return !TextUtils.isEmpty(registrationId) || lastVersion != currentVersion;
    }

    public static boolean isTokenSentToServer() {
        final SharedPreferences prefs = BaseApplication.getDefaultPrefs();
        return prefs.getBoolean("tokenSentToServer", false);
    }

    public static void resetTokenSentToServer() {
        setTokenSentToServer(false);
    }

    /**
     * Clearing removes the key instead of storing false; isTokenSentToServer reads false either
     * way.
     */
    public static void setTokenSentToServer(boolean value) {
        final SharedPreferences prefs = BaseApplication.getDefaultPrefs();
        SharedPreferences.Editor e = prefs.edit();
        if (value) {
            e.putBoolean("tokenSentToServer", true);
        } else {
            e.remove("tokenSentToServer");
        }
        e.apply();
    }

    public static void saveAppVersion() {
        SharedPreferences prefs = BaseApplication.getDefaultPrefs();
        SharedPreferences.Editor e = prefs.edit();
        e.putInt("lastAppVersion", BaseApplication.getVersionCode());
        e.apply();
    }

    public static void saveRegistrationTime() {
        final SharedPreferences prefs = BaseApplication.getDefaultPrefs();
        SharedPreferences.Editor e = prefs.edit();
        e.putLong("deviceRegistrationTime", System.currentTimeMillis());
        e.apply();
    }

    /**
     * Defaults to the empty string, never null, so callers can compare it with equals directly.
     */
    public static String getCurrentConversationId() {
        final SharedPreferences prefs = BaseApplication.getDefaultPrefs();
        return prefs.getString("currentConversationId", "");
    }

    public static void setCurrentConversationId(String conversationId) {
        final SharedPreferences prefs = BaseApplication.getDefaultPrefs();
        SharedPreferences.Editor e = prefs.edit();
        e.putString("currentConversationId", conversationId);
        e.apply();
    }

    private static int getLastAppVersion() {
        SharedPreferences prefs = BaseApplication.getDefaultPrefs();
        // Integer.MIN_VALUE as the default makes a version that was never saved count as different
        // from the current one.
        return prefs.getInt("lastAppVersion", Integer.MIN_VALUE);
    }

    @Deprecated
    public static String getRegistrationId() {
        // A missing or empty legacy id and an id saved under a different app version both come
        // back as "", never null.
        String registrationId = getLegacyRegistrationId();
        if (registrationId == null || registrationId.isEmpty()) {
            return "";
        }
        int lastVersion = getLastAppVersion();
        int currentVersion = BaseApplication.getVersionCode();
        if (lastVersion != currentVersion) {
            // app was updated, require new device registration id
            registrationId = "";
        }
        return registrationId;
    }

    /**
     * Removes the legacy id together with the registration time, so isRegistrationRecent also
     * becomes false.
     */
    @Deprecated
    public static void clearLegacyRegistration() {
        SharedPreferences preferences = BaseApplication.getDefaultPrefs();
        SharedPreferences.Editor e = preferences.edit();
        e.remove("gcmRegistrationId");
        e.remove("deviceRegistrationTime");
        e.apply();
    }

    @Deprecated
    private static String getLegacyRegistrationId() {
        final SharedPreferences prefs = BaseApplication.getDefaultPrefs();
        return prefs.getString("gcmRegistrationId", null);
    }
}
