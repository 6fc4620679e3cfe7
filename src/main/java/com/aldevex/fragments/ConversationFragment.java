/*
 * Shows a conversation and sends messages to its recipients. onCreate settles which conversation
 * to use (arguments, saved state, or a new placeholder) and prepares the draft of a shared
 * listing. onStart registers the bus subscriber, marks the conversation as the current one for
 * pushes and loads the first page. LoadConversationTask reports through the callback methods;
 * onConversationLoaded replaces the conversation, refreshMessages rebuilds the adapter, and
 * onDataLoaded marks messages read. Sends go through SendMessageTask, and their results come back
 * as ChatConversationEvent to onConversationEvent, which also triggers refreshes. Paging state is
 * pageIndex, fullPage and refreshing.
 */
package com.aldevex.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.ChatResult;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.adapters.ChatMessageAdapter;
import com.aldevex.chat.adapters.ContactsListAdapter;
import com.aldevex.chat.events.ChatContactEvent;
import com.aldevex.chat.events.ChatConversationEvent;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ChatProperty;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.chat.tasks.LoadConversationTask;
import com.aldevex.chat.tasks.MarkMessageAsReadTask;
import com.aldevex.chat.tasks.SendMessageTask;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.MessageEvent;
import com.aldevex.models.ShareContent;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.ShareAppTask;
import com.aldevex.util.Logger;
import com.aldevex.widgets.ChatEditText;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * One conversation: its messages, newest at the bottom, and the input that sends a message to its
 * recipients. A conversation without recipients is a new message, whose recipients come from the
 * device contacts (ChatContactEvent.AddContact) or, with showRecentContacts, from the people of
 * recent conversations. A listing being shared (ChatManager.getSharedProperty) is shown as a draft
 * and goes with the next message. Older messages load a page at a time from the header row; new
 * ones load when a push or a poll asks for a refresh.
 */
public class ConversationFragment extends BaseDialogFragment implements ChatMessageAdapter.MessageListener,
        LoadConversationTask.LoadConversationCallback
{
    public static final String TAG = ConversationFragment.class.getSimpleName();

    /**
     * The number of messages per page; it also decides whether the last page was full.
     */
    private static final int PAGE_SIZE = 25;

    protected View rootView;
    protected View sendButton;
    protected ChatEditText messageInput;
    protected RecyclerView recyclerView;
    protected ChatConversation conversation;
    protected ChatMessageAdapter chatAdapter;

    private View participantsBar;
    private TextView participantsView;
    private View addParticipantButton;
    private ListView recentContactsView;
    private View progressView;

    private boolean showRecentContacts;
    private boolean createNewMessage;
    private boolean shareThisApp;
    private boolean shareMode;
    /**
     * Counts the earlier pages requested since the last loadMessages, which resets it to 0.
     */
    private int pageIndex;
    /**
     * Set once the first page has been requested, so that later starts do not reload.
     */
    private boolean loaded;
    /**
     * True while loadNewMessages runs, so its failures are logged instead of shown.
     */
    private boolean refreshing;
    /**
     * Whether the last page load brought at least PAGE_SIZE messages, so that more may exist.
     */
    private boolean fullPage;
    /**
     * Created once and reused, because onMessageClicked recognizes it by identity.
     */
    private ChatMessage headerMessage;
    /**
     * The shared listing shown as the last row until the next send.
     */
    private ChatMessage propertyDraft;
    private ShareAppTask shareTask;
    private AsyncTask<Void, Void, ChatResult<List<ChatConversation>>> recentContactsTask;
    /**
     * Registered in onStart and unregistered in onStop, so bus events reach this fragment only
     * while it is started.
     */
    private final EventSubscriber eventSubscriber = new EventSubscriber();

    public static ConversationFragment newInstance(ChatConversation conversation, boolean showRecentContacts)
    {
        ConversationFragment fragment = new ConversationFragment();
        Bundle args = new Bundle();
        if (conversation != null)
        {
            // The argument key is "conversations", while saved state uses "conversation"; onCreate
            // reads each under its own key.
            args.putParcelable("conversations", conversation);
        }
        args.putBoolean("showRecentContacts", showRecentContacts);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * createNewMessage opens the keyboard on the input at once; shareThisApp fills the input with
     * the app's share text and sends it as an invitation.
     */
    public static Fragment createFor(ChatConversation conversation, boolean showRecentContacts, boolean createNewMessage, boolean shareThisApp)
    {
        ConversationFragment fragment = newInstance(conversation, showRecentContacts);
        // This builds on the arguments newInstance created and adds the two flags to them.
        fragment.getArguments().putBoolean("createNewMessage", createNewMessage);
        fragment.getArguments().putBoolean("shareThisApp", shareThisApp);
        return fragment;
    }

    /**
     * In share mode (a dialog sharing a listing) the dialog closes once the message is sent.
     */
    public void setShareMode(boolean shareMode)
    {
        this.shareMode = shareMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without arguments every flag reads false and the conversation reads null, which leads to
        // the placeholder below.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        showRecentContacts = args.getBoolean("showRecentContacts");
        createNewMessage = args.getBoolean("createNewMessage");
        shareThisApp = args.getBoolean("shareThisApp");
        conversation = args.getParcelable("conversations");
        if (savedInstanceState != null)
        {
            shareMode = savedInstanceState.getBoolean("shareMode");
            if (savedInstanceState.containsKey("conversation"))
            {
                // The saved conversation replaces the argument one, keeping recipients and an id
                // gained after creation.
                conversation = savedInstanceState.getParcelable("conversation");
            }
        }
        if (conversation == null)
        {
            conversation = ChatConversation.getNewConversationPlaceholder();
        }
        else if (!conversation.getRecipients().isEmpty())
        {
            // Only a conversation that already has recipients has its temporary participants
            // removed here.
            conversation.removeTemporaryParticipants();
        }

        HomeAnnotation sharedProperty = ChatManager.getInstance().getSharedProperty();
        // An app invitation carries no listing, so no draft is made while shareThisApp is set.
        if (sharedProperty != null && !shareThisApp)
        {
            propertyDraft = ChatMessage.getPropertyDraftMessage(ChatManager.getCurrentParticipant(), sharedProperty);
        }
    }

    @Override
    protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_conversation, container, false);

        participantsBar = rootView.findViewById(R.id.chat_participants_bar);
        participantsView = (TextView) rootView.findViewById(R.id.chat_participants);
        addParticipantButton = rootView.findViewById(R.id.chat_add_participant);
        recentContactsView = (ListView) rootView.findViewById(R.id.chat_recent_contacts);
        progressView = rootView.findViewById(android.R.id.progress);
        sendButton = rootView.findViewById(R.id.chat_send_button);
        messageInput = (ChatEditText) rootView.findViewById(R.id.chat_message_input);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.chat_recycler_view);

        Context context = inflater.getContext();
        chatAdapter = createAdapter(context);
        recyclerView.setLayoutManager(createLayoutManager(context));
        recyclerView.setAdapter(chatAdapter);
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // oldBottom 0 is the first layout, which has nothing to compare against. Otherwise
                // the difference is old height minus new height: for example, with a top of 0, a
                // bottom going from 1800 to 1200 gives 600, and the list scrolls to the newest
                // message.
                if (oldBottom != 0 && bottom != oldBottom)
                {
                    onLayoutChanged(v, (oldBottom - oldTop) - (bottom - top));
                }
            }
        });

        addParticipantButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The host decides how to add a contact; this fragment only reacts later through
                // addParticipant.
                EventBusManager.post(new ChatContactEvent(ChatContactEvent.Type.AddContact, conversation, null, null));
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Messages sent from the button show their delivery state.
                sendMessage(messageInput.getText(), true);
            }
        });
        messageInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                updateInputState();
            }
        });

        // refreshMessages fills the adapter before updateInputState scrolls to its last row.
        refreshMessages();
        updateParticipants();
        updateInputState();
        return rootView;
    }

    protected ChatMessageAdapter createAdapter(Context context)
    {
        return new ChatMessageAdapter(context, conversation, false, this);
    }

    protected LinearLayoutManager createLayoutManager(Context context)
    {
        return new ConversationLayoutManager(context, true);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        EventBusManager.register(eventSubscriber);

        String id = conversation.getId();
        if (!TextUtils.isEmpty(id))
        {
            // Marks this conversation as the one on screen; onStop clears the mark only while it
            // still holds this id.
            PushPreferences.setCurrentConversationId(id);
            // The notifications for this conversation are cancelled only when some are pending.
            if (PushPreferences.getNotifications(id).length > 0)
            {
                PushPreferences.cancelConversationNotification(getActivity(), conversation);
            }
        }
        if (!loaded)
        {
            loadMessages();
        }
        // Recent contacts are offered only for a new, unsent message that has no recipients yet.
        if (showRecentContacts && conversation.getRecipients().isEmpty() && TextUtils.isEmpty(id))
        {
            loadRecentContacts();
        }
        // Neither a running share task nor existing input text leads to another share-text load.
        if (shareThisApp && shareTask == null && TextUtils.isEmpty(messageInput.getText()))
        {
            loadShareText();
        }
        if (createNewMessage && messageInput.getVisibility() == View.VISIBLE)
        {
            // Cleared first, so the keyboard opens only on the first start.
            createNewMessage = false;
            messageInput.requestFocus();
            InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
        }
        postTitle();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBusManager.unregister(eventSubscriber);
        // Cleared only if it still holds this id, so a conversation that took over meanwhile keeps
        // its mark.
        if (!TextUtils.isEmpty(conversation.getId()) && conversation.getId().equals(PushPreferences.getCurrentConversationId()))
        {
            PushPreferences.setCurrentConversationId("");
        }
        if (recentContactsTask != null)
        {
            // The recent-contacts result is not wanted after stop; a later start requests it
            // again.
            recentContactsTask.cancel(true);
            recentContactsTask = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saving the conversation keeps recipients, id and messages across recreation; onCreate
        // prefers it over the arguments.
        outState.putParcelable("conversation", conversation);
        outState.putBoolean("shareMode", shareMode);
    }

    /**
     * Adds a recipient to this new conversation and loads what the user already wrote with the
     * recipients, if anything.
     */
    public void addParticipant(ChatParticipant participant)
    {
        conversation.addParticipant(participant);
        onParticipantsChanged();
    }

    private void onParticipantsChanged()
    {
        conversation.removeTemporaryParticipants();
        updateParticipants();
        updateInputState();
        postTitle();
        // Only a conversation without an id loads again here; one with an id keeps its messages.
        if (TextUtils.isEmpty(conversation.getId()))
        {
            loadMessages();
        }
    }

    /**
     * Sends the text, with the shared listing if one is shown, to the conversation's recipients.
     * Without recipients the contact picker opens first and the text stays in the input.
     * isProgress shows the message's delivery state under it.
     */
    public void sendMessage(CharSequence message, boolean isProgress)
    {
        // A null message is treated as empty text.
        String text = message != null ? message.toString().trim() : "";
        // A shown listing can be sent with empty text; plain empty text cannot.
        if (TextUtils.isEmpty(text) && propertyDraft == null)
        {
            return;
        }
        if (conversation.getRecipients().isEmpty())
        {
            // The input is left untouched, so the text can be sent once recipients are added.
            EventBusManager.post(new ChatContactEvent(ChatContactEvent.Type.AddContact, conversation, null, null));
            return;
        }

        ChatProperty property = null;
        HomeAnnotation sharedProperty = ChatManager.getInstance().getSharedProperty();
        // The listing goes with the message only while both the draft and the manager's shared
        // listing exist; the draft row is removed either way.
        if (propertyDraft != null && sharedProperty != null)
        {
            property = new ChatProperty(sharedProperty);
        }
        if (propertyDraft != null)
        {
            chatAdapter.remove(propertyDraft);
            propertyDraft = null;
        }

        // Each message gets a fresh random id, its sender is the current participant and its time
        // is now.
        ChatMessage chatMessage = new ChatMessage(ChatManager.getCurrentParticipant(), text, UUID.randomUUID().toString(), property, new Date(), null);
        // The user's own message is marked read, so it never counts among unread messages.
        chatMessage.setHasBeenRead(true);
        chatMessage.setIsShareAppMessage(shareThisApp);
        chatMessage.setShowStatusMessage(isProgress);
        // SENDING lets onConversationEvent turn a failure into SEND_ERROR, and lets
        // onMessageClicked retry it.
        chatMessage.setStatusState(ChatMessage.SENDING);

        // Adding it to the conversation as well makes countMessages include it in later page
        // counts.
        conversation.addMessage(chatMessage);
        chatAdapter.add(chatMessage);
        // Clearing the input also fires afterTextChanged, which calls updateInputState again.
        messageInput.setText("");
        updateInputState();

        new SendMessageTask(conversation).execute(chatMessage);
    }

    /**
     * Enables sending once there is text, and shows the newest message.
     */
    protected void updateInputState()
    {
        if (sendButton != null && messageInput != null)
        {
            // Whitespace-only input keeps the button disabled.
            sendButton.setEnabled(!TextUtils.isEmpty(messageInput.getText().toString().trim()));
        }
        if (recyclerView != null && chatAdapter != null && chatAdapter.getItemCount() > 0)
        {
            // The last row is the listing draft when one is shown, otherwise the newest message.
            recyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
        }
    }

    /**
     * The message list changed height by difference pixels (positive when it shrank, as when the
     * keyboard opens); the newest message stays in sight.
     */
    public void onLayoutChanged(View view, int difference)
    {
        // Only a shrinking list scrolls; growing, for example when the keyboard closes, leaves the
        // position alone.
        if (difference > 0 && chatAdapter.getItemCount() > 0)
        {
            recyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
        }
    }

    /**
     * Called after messages were loaded: they count as read, and pushes for this conversation now
     * update it in place.
     */
    protected void onDataLoaded()
    {
        String id = conversation.getId();
        if (!TextUtils.isEmpty(id))
        {
            // With an id the conversation exists on the server, so it stops being a placeholder;
            // it becomes current for pushes only while resumed.
            conversation.setIsPlaceHolderConversation(false);
            if (isResumed())
            {
                PushPreferences.setCurrentConversationId(id);
            }
        }
        if (!conversation.getUnreadMessages().isEmpty())
        {
            new MarkMessageAsReadTask(new MarkMessageAsReadTask.MarkReadCallback()
            {
                @Override
                public void onMarked(ChatConversation updated)
                {
                    // Bus listeners are told once the unread messages have been marked read.
                    EventBusManager.post(new ChatConversationEvent(false, true));
                }
            }).execute(conversation);
        }
        updateParticipants();
        postTitle();
    }

    @Override
    public void onMessageClicked(ChatMessage message)
    {
        // Header is compared by identity with the single header row shown.
        if (message == headerMessage)
        {
            loadEarlierMessages();
        }
        else if (message.hasError())
        {
            // A failed message is resent as the same object, back in the SENDING state.
            message.setStatusState(ChatMessage.SENDING);
            chatAdapter.update(message);
            new SendMessageTask(conversation).execute(message);
        }
    }

    // ---- loading

    private void loadMessages()
    {
        // A new message without recipients has nothing to load.
        if (TextUtils.isEmpty(conversation.getId()) && conversation.getRecipients().isEmpty())
        {
            return;
        }
        // loaded is set before the task runs, so onStart does not start a second load while the
        // first is still in flight.
        loaded = true;
        pageIndex = 0;
        // the first page replaces what the conversation list cached
        conversation.setMessages(null);
        new LoadConversationTask(0, 0, PAGE_SIZE, this).execute(conversation);
    }

    private void loadEarlierMessages()
    {
        pageIndex++;
        // The count of messages already held goes with the request; the callback reports it back
        // as previousCount for the fullPage check.
        new LoadConversationTask(countMessages(), pageIndex, PAGE_SIZE, this).execute(conversation);
    }

    private void loadNewMessages()
    {
        if (!TextUtils.isEmpty(conversation.getId()))
        {
            // Only a conversation with an id can have new messages on the server.
            refreshing = true;
            new LoadConversationTask(countMessages(), true, false, this).execute(conversation);
        }
    }

    /**
     * Counts real messages only. For example, header row plus 10 messages plus a listing draft
     * gives 10.
     */
    private int countMessages()
    {
        int count = 0;
        for (ChatMessage message : conversation.getMessages())
        {
            if (!message.isHeader() && !message.hasPropertyDraft())
            {
                count++;
            }
        }
        return count;
    }

    @Override
    public void onStarted(String text)
    {
        if (progressView != null)
        {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFinished()
    {
        if (progressView != null)
        {
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConversationLoaded(ChatConversation loadedConversation, int loadedPage, int previousCount, boolean fetchAll)
    {
        // The state is updated even when the view is gone, so a later view shows the loaded
        // conversation.
        refreshing = false;
        conversation = loadedConversation;
        if (getView() == null)
        {
            return;
        }
        int before = chatAdapter.getItemCount();
        if (loadedPage >= 0)
        {
            // With 25 messages before and 50 after, 50 - 25 = 25 ≥ 25 makes fullPage true; a page
            // of 10 makes it false. A negative loadedPage leaves it unchanged.
            fullPage = countMessages() - previousCount >= PAGE_SIZE;
        }
        refreshMessages();
        if (loadedPage > 0)
        {
            // an earlier page went on top: keep the message that was first in sight
            recyclerView.scrollToPosition(Math.max(0, chatAdapter.getItemCount() - before));
        }
        else
        {
            recyclerView.scrollToPosition(Math.max(0, chatAdapter.getItemCount() - 1));
        }
        onDataLoaded();
    }

    @Override
    public void onError(Exception e)
    {
        if (getActivity() == null)
        {
            return;
        }
        if (e instanceof ChatAuthenticationException)
        {
            // Authentication failures go to ChatManager, whatever load caused them.
            ChatManager.handleAuthenticationException(getActivity(), (ChatAuthenticationException) e, true);
        }
        else if (refreshing)
        {
            // a background refresh tries again with the next push or poll
            Logger.warn(TAG, "Refreshing the conversation failed", e);
        }
        else
        {
            // Loads the user asked for show their error message.
            showErrorMessage(e.getMessage(), false);
        }
        // Cleared after any error, so the next refresh starts fresh.
        refreshing = false;
    }

    /**
     * Shows the conversation's messages, under a row that loads earlier ones while the server holds
     * more or the last page loaded was full, and over the draft of a listing being shared.
     */
    private void refreshMessages()
    {
        List<ChatMessage> shown = new ArrayList<ChatMessage>();
        // Total 60 on the server with 25 held shows the header; so does a full last page even when
        // the totals match.
        if (conversation.getTotalMessages() > countMessages() || fullPage)
        {
            if (headerMessage == null)
            {
                headerMessage = ChatMessage.getHeaderMessage(getString(R.string.chat_load_earlier));
            }
            shown.add(headerMessage);
        }
        for (ChatMessage message : conversation.getMessages())
        {
            // Header rows already stored in the conversation are skipped, so at most one header is
            // shown.
            if (!message.isHeader())
            {
                shown.add(message);
            }
        }
        if (propertyDraft != null)
        {
            shown.add(propertyDraft);
        }
        // The adapter receives a fresh list on each call, rebuilt from the conversation.
        chatAdapter.setMessages(shown);
    }

    private void updateParticipants()
    {
        if (participantsBar == null)
        {
            return;
        }
        // A new message is a placeholder without an id; only then can recipients be added.
        boolean newMessage = conversation.isPlaceholderConversation() && TextUtils.isEmpty(conversation.getId());
        String names = conversation.getRecipients().isEmpty() ? "" : conversation.getConversationTitle(ChatManager.getCurrentParticipant());
        participantsView.setText(getString(R.string.chat_to, names));
        addParticipantButton.setVisibility(newMessage ? View.VISIBLE : View.GONE);
        // The bar stays visible for a new message even before it has names.
        participantsBar.setVisibility(newMessage || !TextUtils.isEmpty(names) ? View.VISIBLE : View.GONE);
        if (!conversation.getRecipients().isEmpty())
        {
            // Once recipients exist, recent contacts are no longer offered.
            recentContactsView.setVisibility(View.GONE);
        }
    }

    /**
     * The screen's title becomes the names of the people in the conversation.
     */
    private void postTitle()
    {
        // Without recipients the title stays as it is.
        if (!conversation.getRecipients().isEmpty())
        {
            EventBusManager.post(new MessageEvent(conversation.getConversationTitle(ChatManager.getCurrentParticipant())));
        }
    }

    private void loadRecentContacts()
    {
        if (recentContactsTask != null)
        {
            // Only one request runs at a time.
            return;
        }
        recentContactsTask = new AsyncTask<Void, Void, ChatResult<List<ChatConversation>>>()
        {
            @Override
            protected ChatResult<List<ChatConversation>> doInBackground(Void... voids)
            {
                return ChatService.create().getContacts();
            }

            @Override
            protected void onPostExecute(ChatResult<List<ChatConversation>> result)
            {
                recentContactsTask = null;
                // Recipients added while the request ran mean the suggestions are no longer
                // needed.
                if (result.isLoaded() && getView() != null && conversation.getRecipients().isEmpty())
                {
                    showRecentContacts(result.getResult());
                }
            }
        };
        recentContactsTask.execute();
    }

    private void showRecentContacts(final List<ChatConversation> recent)
    {
        if (recent.isEmpty())
        {
            // With no recent conversations the list stays hidden.
            return;
        }
        recentContactsView.setAdapter(new ContactsListAdapter(getActivity(), ChatManager.getCurrentParticipant(), recent));
        recentContactsView.setVisibility(View.VISIBLE);
        recentContactsView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Picking a recent conversation adds all of its recipients at once.
                for (ChatParticipant participant : recent.get(position).getRecipients())
                {
                    conversation.addParticipant(participant);
                }
                onParticipantsChanged();
            }
        });
    }

    private void loadShareText()
    {
        // The saved "agentId" preference, or null when none is stored.
        shareTask = new ShareAppTask(BaseApplication.getAppPrefs().getString("agentId", null), new ShareAppTask.ShareAppListener()
        {
            @Override
            public void onShareInfoLoaded(ShareContent shareInfo)
            {
                // The share text fills the input only if the user has not typed anything
                // meanwhile.
                if (shareInfo != null && messageInput != null && TextUtils.isEmpty(messageInput.getText()))
                {
                    messageInput.setText(shareInfo.getText());
                }
            }
        });
        shareTask.execute();
    }

    private void onConversationEvent(ChatConversationEvent event)
    {
        // Events with a message report a send; those without can ask for a refresh.
        ChatMessage sent = event.getMessage();
        if (sent != null)
        {
            // A message this adapter does not show belongs to another screen and is ignored.
            if (chatAdapter == null || !chatAdapter.contains(sent))
            {
                return;
            }
            // Only a message still in SENDING becomes SEND_ERROR.
            if (!event.isSuccessful() && sent.getStatusState() == ChatMessage.SENDING)
            {
                sent.setStatusState(ChatMessage.SEND_ERROR);
            }
            // The first successful send of a new conversation gives it its server id, which then
            // makes pushes and loads work.
            if (event.isSuccessful() && TextUtils.isEmpty(conversation.getId()) && !TextUtils.isEmpty(sent.getConversationId()))
            {
                conversation.setId(sent.getConversationId());
                conversation.setIsPlaceHolderConversation(false);
                PushPreferences.setCurrentConversationId(sent.getConversationId());
                ChatManager.getInstance().updateConversation(conversation);
                updateParticipants();
            }
            chatAdapter.update(sent);
            if (event.isSuccessful() && shareMode && getShowsDialog())
            {
                // In share mode, a dialog closes after any successful send.
                dismiss();
            }
        }
        else if (event.shouldUpdateMessages())
        {
            loadNewMessages();
        }
    }

    @Override
    public String getScreenTitle()
    {
        // Uses the runtime class, so subclasses report their own name.
        return getClass().getSimpleName();
    }

    @Override
    public int getTitleResId()
    {
        return R.string.chat_title;
    }

    /**
     * On a tablet the conversation goes in the chat screen's message pane.
     */
    @Override
    public int getFallbackContainerId()
    {
        // The id of the chat screen's message pane.
        return R.id.chat_message_fragment_container;
    }

    @Override
    protected String getAnalyticsScreenName()
    {
        return "conversation";
    }

    /**
     * Takes this fragment's bus events, so that subclasses registering themselves for theirs do not
     * clash with it.
     */
    public class EventSubscriber
    {
        public void onEventMainThread(ChatConversationEvent event)
        {
            // The event is handed on to this fragment's own handler, whatever class the fragment
            // is.
            onConversationEvent(event);
        }
    }
}
