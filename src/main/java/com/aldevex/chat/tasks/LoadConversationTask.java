/*
 * Loads a conversation's messages off the main thread and reports them through
 * LoadConversationCallback. The silent/forceLoad constructor chains to the paging constructor and
 * then sets fetchAll equal to silent. A silent load therefore asks ChatService only for new
 * messages, and any other load asks for messages relative to previousCount. onPreExecute and
 * deliverResult send the start and finish signals unless silent. A loaded conversation is written
 * back to ChatManager and passed to onConversationLoaded only when hasNewMessages judges it
 * changed.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;

import com.aldevex.chat.ChatManager;
import com.aldevex.chat.ChatResult;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.models.ChatConversation;

public class LoadConversationTask extends AsyncTask<ChatConversation, Void, ChatResult<ChatConversation>> {
    private LoadConversationCallback callback;
    private boolean silent;
    private int messageLimit;
    private int pageIndex;
    private int previousCount;
    private boolean forceLoad;
    private boolean fetchAll;

    public LoadConversationTask(int previousMessageCount, boolean silent, boolean forceLoad, LoadConversationCallback callback) {
        // Loads built this way report pageIndex -1 to onConversationLoaded.
        this(previousMessageCount, -1, 0, callback);

        this.forceLoad = forceLoad;
        this.silent = silent;
        // fetchAll is fixed here; a later setSilent call changes only the start and finish
        // signals, not which service call is made.
        this.fetchAll = silent;
    }

    /**
     * Leaves silent, forceLoad and fetchAll false, so a paged load always fetches relative to
     * previousCount and always fires onStarted and onFinished.
     */
    public LoadConversationTask(int previousMessageCount, int pageIndex, int messageLimit, LoadConversationCallback callback) {
        this.callback = callback;
        this.messageLimit = messageLimit;
        this.pageIndex = pageIndex;
        this.previousCount = previousMessageCount;
    }

    /**
     * Must be called before execute() to affect onPreExecute.
     */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    protected void onPreExecute() {
        if (!silent && callback != null) {
            callback.onStarted(null);
        }
    }

    protected ChatResult<ChatConversation> doInBackground(ChatConversation... conversations) {
        ChatResult<ChatConversation> result = new ChatResult<>();
        // When offline, an empty ChatResult is returned without a request; its null result makes
        // hasNewMessages false, so no load is reported.
        if (ChatManager.getInstance().isOffline()) {
            return result;
        }
        // Only the first argument is used, and at least one must be passed.
        ChatConversation conversation = conversations[0];
        if (conversation != null) {
            if (fetchAll) {
                result = ChatService.create().getNewMessages(conversation);
            } else {
                result = ChatService.create().getConversationMessages(conversation, previousCount);
            }
        }

        return result;
    }

    protected void onPostExecute(ChatResult<ChatConversation> result) {
        deliverResult(result);
    }

    protected void deliverResult(ChatResult<ChatConversation> result) {
        if (callback != null) {

            // onFinished fires before the error check, so a non-silent caller gets it on both
            // success and failure.
            if (!silent) {
                callback.onFinished();
            }

            if (result.hasError()) {
                callback.onError(result.getError());
            } else {
                ChatConversation updated = result.getResult();

                if (hasNewMessages(updated, previousCount)) {
                    ChatManager.getInstance().updateConversation(updated);
                    callback.onConversationLoaded(updated, pageIndex, previousCount, fetchAll);
                }
            }
        }
    }

    /**
     * Checks run in order: missing conversation or message list, then the one-shot updated flag,
     * then forceLoad, then the count. With previousCount 20, 25 messages give true, while 20 give
     * false unless one of the earlier checks passed.
     */
    private boolean hasNewMessages(ChatConversation conversation, int previousCount) {
        if (conversation == null || conversation.getMessages() == null) return false;

        if (conversation.wasMessageUpdated()) {
            // The flag is cleared here, so the same conversation object reports the update only
            // once.
            conversation.setMessageUpdated(false);
            return true;
        }

        int count = conversation.getMessages().size();

        if (forceLoad) {
            return true;
        }

        // An empty message list never counts as new unless forceLoad or the updated flag is set.
        return count > 0 && count > previousCount;
    }

    public static interface LoadConversationCallback {
        void onStarted(String text);

        void onFinished();

        void onConversationLoaded(ChatConversation conversation, int pageIndex, int previousCount, boolean fetchAll);

        void onError(Exception e);
    }
}
