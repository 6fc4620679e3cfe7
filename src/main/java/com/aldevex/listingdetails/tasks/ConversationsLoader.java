package com.aldevex.listingdetails.tasks;

import android.os.AsyncTask;

import com.aldevex.chat.ChatResult;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.models.ChatConversation;

import java.util.List;

/**
 * Loads the user's recent chat conversations through ChatService (which also caches them in
 * ChatManager) and hands them, or the failure, to its callback on the main thread. A cancelled
 * load calls neither.
 */
public class ConversationsLoader extends AsyncTask<Void, Void, ChatResult<List<ChatConversation>>>
{
    public interface ConversationsCallback
    {
        void onError(Exception exception);

        void onLoaded(List<ChatConversation> conversations);
    }

    final ConversationsCallback callback;

    public ConversationsLoader(ConversationsCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected ChatResult<List<ChatConversation>> doInBackground(Void... params)
    {
        return ChatService.create().getConversations();
    }

    @Override
    protected void onPostExecute(ChatResult<List<ChatConversation>> result)
    {
        if (result.hasError())
        {
            callback.onError(result.getError());
        }
        else
        {
            callback.onLoaded(result.getResult());
        }
    }
}
