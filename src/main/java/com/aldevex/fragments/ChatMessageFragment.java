package com.aldevex.fragments;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.aldevex.R;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.ChatRefresher;
import com.aldevex.chat.ChatResult;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.adapters.ConversationListAdapter;
import com.aldevex.chat.events.ChatConversationEvent;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.events.EventBusManager;
import com.aldevex.util.Logger;

import java.util.List;

/**
 * The user's conversations, newest first, loaded from the chat server. A tap opens one
 * (ChatListEvent), the compose button starts a new message, and the edit button (or a long press)
 * selects conversations to delete. While the list is on screen a push refreshes it instead of
 * showing a notification, and it is polled every 30 seconds. initialize() sets it up for the
 * tablet, where the open conversation stays selected next to it.
 */
public class ChatMessageFragment extends BaseDialogFragment implements ConversationListAdapter.SelectionListener
{
    public static final String TAG = ChatMessageFragment.class.getSimpleName();

    private ConversationListAdapter adapter;
    private View headerView;
    private Button editButton;
    private View emptyView;
    private View progressView;

    private String selectedConversationId;
    private String sentConversationId;
    private boolean selectionEnabled;
    private boolean editingEnabled = true;
    private boolean selectionMode;
    private boolean pendingPush;
    private boolean headerVisible = true;
    private boolean loadRequested;
    private boolean silentLoad;
    private LoadTask loadTask;

    public static ChatMessageFragment newInstance(String conversationId)
    {
        ChatMessageFragment fragment = new ChatMessageFragment();
        Bundle args = new Bundle();
        args.putString("selectedConversation", conversationId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The tablet layout: the open conversation is shown selected in the list.
     */
    public void initialize()
    {
        getArguments().putBoolean("selectionEnabled", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        selectedConversationId = getArguments().getString("selectedConversation");
        selectionEnabled = getArguments().getBoolean("selectionEnabled");
        if (savedInstanceState != null)
        {
            selectedConversationId = null;
            headerVisible = savedInstanceState.getBoolean("headerVisible", true);
            editingEnabled = savedInstanceState.getBoolean("editingEnabled", true);
        }
    }

    @Override
    protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_chat_message_list, container, false);
        headerView = view.findViewById(R.id.chat_list_header);
        emptyView = view.findViewById(R.id.chat_list_empty);
        progressView = view.findViewById(android.R.id.progress);
        editButton = (Button) view.findViewById(R.id.chat_list_edit);

        adapter = new ConversationListAdapter(inflater.getContext(), selectionEnabled, this);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.chat_list_recycler);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);

        view.findViewById(R.id.chat_list_compose).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (selectionMode)
                {
                    adapter.toggleSelectionMode(false);
                }
                EventBusManager.post(new ChatListEvent(null, false));
            }
        });
        editButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (selectionMode)
                {
                    deleteSelectedConversations();
                }
                else
                {
                    adapter.toggleSelectionMode(false);
                }
            }
        });

        headerView.setVisibility(headerVisible ? View.VISIBLE : View.GONE);
        editButton.setEnabled(editingEnabled);
        updateEmptyView();
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // while the list is showing, pushes refresh it instead of posting notifications
        EventBusManager.registerPushHandler(this, true);
        // the shared list may have changed while the list was away
        adapter.notifyDataSetChanged();
        updateEmptyView();
        if (loadRequested || selectedConversationId != null || !ChatManager.getInstance().isInitialized())
        {
            loadMessages(loadRequested && silentLoad);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ChatRefresher.getInstance().start();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        ChatRefresher.getInstance().stop();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBusManager.unregisterPushHandler(this, true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("headerVisible", headerVisible);
        outState.putBoolean("editingEnabled", editingEnabled);
    }

    /**
     * Loads the conversations again, now or, before the list is shown, once it is.
     */
    public void reload()
    {
        loadMessages(selectedConversationId == null && ChatManager.getInstance().isInitialized());
    }

    /**
     * Loads the conversations from the server. A refresh keeps the screen as it is while it loads
     * and leaves the open conversation alone; otherwise the conversation named when the list was
     * made is opened.
     */
    public void loadMessages(boolean refresh)
    {
        if (!isAdded() || adapter == null)
        {
            loadRequested = true;
            silentLoad = refresh;
            return;
        }
        loadRequested = false;
        if (loadTask != null)
        {
            return;
        }
        if (!refresh)
        {
            progressView.setVisibility(View.VISIBLE);
        }
        loadTask = new LoadTask(refresh);
        loadTask.execute();
    }

    /**
     * A push arrived for these conversations: the next load clears its notifications.
     */
    public void setPendingPush(boolean pendingPush)
    {
        this.pendingPush = pendingPush;
    }

    public boolean hasConversation()
    {
        return adapter != null && adapter.hasSelectedConversation();
    }

    public boolean hasLoadedMessages()
    {
        return ChatManager.getInstance().isInitialized() && !ChatManager.getInstance().getConversations().isEmpty();
    }

    public void setEditingEnabled(boolean enabled)
    {
        editingEnabled = enabled;
        if (editButton != null)
        {
            editButton.setEnabled(enabled);
        }
    }

    public void setHeaderVisible(boolean visible)
    {
        headerVisible = visible;
        if (headerView != null)
        {
            headerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows a selected "new message" row at the top, for the message being written.
     */
    public void startNewConversation()
    {
        if (adapter != null)
        {
            adapter.addNewConversationPlaceholder();
        }
    }

    /**
     * Marks the open conversation in the list; null clears the mark.
     */
    public void setConversation(ChatConversation conversation)
    {
        if (adapter == null)
        {
            return;
        }
        if (conversation != null && !conversation.isPlaceholderConversation() && adapter.isPlaceholderShown())
        {
            adapter.removeNewConversationPlaceholder();
        }
        adapter.setSelectedConversation(conversation);
        if (conversation == null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Back to the plain list: no selection mode, no new-message row, no open conversation.
     */
    public void reset()
    {
        if (adapter == null)
        {
            return;
        }
        if (selectionMode)
        {
            adapter.toggleSelectionMode(false);
        }
        if (adapter.isPlaceholderShown())
        {
            adapter.removeNewConversationPlaceholder();
            adapter.setSelectedConversation(null);
        }
        PushPreferences.setCurrentConversationId("");
        adapter.notifyDataSetChanged();
    }

    /**
     * Back leaves selection mode first.
     */
    public boolean handleBackPressed()
    {
        if (selectionMode && adapter != null)
        {
            adapter.toggleSelectionMode(false);
            return true;
        }
        return false;
    }

    /**
     * The phone screen came back to the list from a conversation; refresh shows what changed
     * there.
     */
    public void onBackToList(boolean refresh)
    {
        PushPreferences.setCurrentConversationId("");
        if (refresh)
        {
            loadMessages(true);
        }
        else if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSelectionChanged(boolean selectionMode, int selectionCount)
    {
        this.selectionMode = selectionMode;
        if (editButton != null)
        {
            editButton.setText(selectionMode ? R.string.chat_delete : R.string.chat_edit);
        }
        updateEmptyView();
    }

    /**
     * Removes the checked conversations from the list and deletes them on the server; if that
     * fails the list is loaded again.
     */
    private void deleteSelectedConversations()
    {
        final ChatConversation[] selected = adapter.getSelectedConversations();
        adapter.toggleSelectionMode(true);
        if (selected == null)
        {
            return;
        }
        new AsyncTask<Void, Void, ChatResult<Boolean>>()
        {
            @Override
            protected ChatResult<Boolean> doInBackground(Void... voids)
            {
                return ChatService.create().deleteConversations(selected);
            }

            @Override
            protected void onPostExecute(ChatResult<Boolean> result)
            {
                if (result.hasError() && isAdded())
                {
                    showErrorMessage(getStringOrNull(R.string.chat_error_delete), false);
                    loadMessages(true);
                }
            }
        }.execute();
    }

    private void updateEmptyView()
    {
        if (emptyView != null && adapter != null)
        {
            emptyView.setVisibility(ChatManager.getInstance().isInitialized() && adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void onConversationsLoaded(boolean refresh, ChatResult<List<ChatConversation>> result)
    {
        progressView.setVisibility(View.GONE);
        if (result.hasError())
        {
            if (result.getError() instanceof ChatAuthenticationException)
            {
                ChatManager.handleAuthenticationException(getActivity(), (ChatAuthenticationException) result.getError(), true);
            }
            else if (refresh)
            {
                Logger.warn(TAG, "Refreshing the conversations failed", result.getError());
            }
            else
            {
                showErrorMessage(result.getError().getMessage(), false);
            }
            return;
        }

        List<ChatConversation> conversations = ChatManager.getInstance().getConversations();
        ChatConversation sentTo = sentConversationId != null ? ChatManager.getConversation(sentConversationId) : null;
        sentConversationId = null;
        if (adapter.isPlaceholderShown())
        {
            // the load replaced the list, new-message row included; once the new message has
            // been sent its conversation takes the row's place
            adapter.setPlaceholderShown(false);
            if (sentTo != null)
            {
                adapter.setSelectedConversation(sentTo);
            }
            else
            {
                adapter.addNewConversationPlaceholder();
            }
        }
        adapter.notifyDataSetChanged();
        updateEmptyView();

        if (pendingPush)
        {
            pendingPush = false;
            PushPreferences.cancelNotifications(getActivity(), conversations);
        }

        ChatConversation selected = null;
        if (!refresh)
        {
            selected = !TextUtils.isEmpty(selectedConversationId) ? ChatManager.getConversation(selectedConversationId) : null;
            selectedConversationId = null;
            if (selected == null && selectionEnabled && !conversations.isEmpty() && !isPortrait())
            {
                selected = conversations.get(0);
            }
        }
        if (selected != null)
        {
            adapter.setSelectedConversation(selected);
        }

        if (selectionEnabled)
        {
            EventBusManager.post(new ChatListEvent(conversations, selected, refresh, !refresh));
        }
        else
        {
            EventBusManager.post(new ChatListEvent(conversations, null, refresh, !refresh));
            if (selected != null)
            {
                EventBusManager.post(new ChatListEvent(selected, false));
            }
        }
    }

    private boolean isPortrait()
    {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * A push or a poll asks for a refresh; a message sent from a conversation shows in the list.
     */
    public void onEventMainThread(ChatConversationEvent event)
    {
        if (event.getMessage() != null)
        {
            if (event.isSuccessful())
            {
                sentConversationId = event.getMessage().getConversationId();
                loadMessages(true);
            }
        }
        else if (event.shouldUpdateConversations() || event.shouldUpdateMessages())
        {
            loadMessages(true);
        }
    }

    /**
     * A conversation's unread state changed elsewhere, e.g. it was read.
     */
    public void onEventMainThread(ChatManager.ChatUpdateEvent event)
    {
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
            updateEmptyView();
        }
    }

    @Override
    public String getScreenTitle()
    {
        return TAG;
    }

    @Override
    public int getTitleResId()
    {
        return R.string.chat_title;
    }

    /**
     * On a tablet the list goes in the chat screen's list pane.
     */
    @Override
    public int getFallbackContainerId()
    {
        return R.id.chat_list_fragment_container;
    }

    @Override
    protected String getAnalyticsScreenName()
    {
        return "conversation list";
    }

    private class LoadTask extends AsyncTask<Void, Void, ChatResult<List<ChatConversation>>>
    {
        private final boolean refresh;

        LoadTask(boolean refresh)
        {
            this.refresh = refresh;
        }

        @Override
        protected ChatResult<List<ChatConversation>> doInBackground(Void... voids)
        {
            return ChatService.create().getConversations();
        }

        @Override
        protected void onPostExecute(ChatResult<List<ChatConversation>> result)
        {
            loadTask = null;
            if (isAdded() && getView() != null)
            {
                onConversationsLoaded(refresh, result);
            }
        }
    }
}
