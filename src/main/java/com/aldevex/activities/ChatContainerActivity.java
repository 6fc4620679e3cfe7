/*
 * Hosts the chat screens in one fragment container and moves between a conversation list, a single
 * conversation, a contact picker and contact details. Navigation is driven by event-bus events
 * received while started: each screen change records a ChatState, sets the action bar title from
 * it and pushes a fragment under its class name, and back presses walk the same states in reverse
 * before popping the stack. The launching intent chooses the first screen, and a conversation id
 * carrying an on-boarding marker first triggers a background reauthentication whose result
 * re-enters handleIntent.
 */
package com.aldevex.activities;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;

import com.aldevex.R;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.ChatResult;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.events.ChatContactEvent;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.config.AppConfig;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.MessageEvent;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.fragments.ContactDetailsFragment;
import com.aldevex.fragments.ContactPickerFragment;
import com.aldevex.fragments.ChatMessageFragment;
import com.aldevex.fragments.ConversationFragment;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.MessageAnyOneFragment;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.security.AuthManager;
import com.aldevex.util.PermissionHelper;
import com.aldevex.util.TrackingUtil;

import java.util.List;

public class ChatContainerActivity extends BaseActivity {

    /**
     * Tracks which screen is on top so handleBackNavigation knows where back leads; it is not
     * saved across re-creation and is reset to List in onCreate.
     */
    ChatState state;
    /**
     * Set when the activity was opened straight into a conversation; back from the Message state
     * then finishes instead of returning to the list.
     */
    boolean openMessageOnStart;
    /**
     * Keeps the READ_CONTACTS request to one attempt per activity instance.
     */
    boolean contactsPermissionRequested;
    /**
     * Share-this-app mode: conversation selections from the list are ignored and the activity goes
     * straight to a new conversation.
     */
    boolean shareThisApp;
    /**
     * Held so onDestroy can dismiss the account check's progress dialog if the activity is
     * destroyed first.
     */
    private ProgressDialog accountCheckDialog;

    /**
     * Each state carries the action bar title shown while it is current.
     */
    private enum ChatState {
        Contacts("Find Contacts"),
        ContactDetails("Contact"),
        List("Messages"),
        Message("Message");

        final String title;

        ChatState(String title) {
            this.title = title;
        }
    }

    /**
     * Builds the extras this activity reads; selectedConversation is left out when the id is null,
     * and isPushNotification drives the analytics event in onCreate.
     */
    public static Bundle createArguments(String conversationID, boolean isPush) {
        Bundle args = new Bundle();
        if (conversationID != null) {
            args.putString("selectedConversation", conversationID);
        }

        args.putBoolean("isPushNotification", isPush);
        return args;
    }

    /**
     * A new intent for a running instance rebuilds or reloads the list fragment from its extras.
     */
    @Override
    protected void onNewIntent(Intent data) {
        super.onNewIntent(data);
        showFromIntent(data);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // When not authenticated and the config requires chat on-boarding, the activity closes at
        // once; super.onCreate still runs first because Android requires it before the method
        // returns.
        if (!AuthManager.isAuthenticated()) {
            final AppConfig config = AppConfig.getInstance();
            if (config.getBoolean("mraChatOnBoardingRequired")) {
                super.onCreate(savedInstanceState);
                finish();
                return;
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_container);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int colorPrimary = ContextCompat.getColor(this, R.color.primary_color_selected);
            tintStatusBar(colorPrimary);
        }


        // Restore HomeAnnotation if we have one
        if (savedInstanceState != null) {
            // Restores the shared property saved by onSaveInstanceState, which onDestroy of the
            // previous instance cleared from ChatManager.
            HomeAnnotation annotation = savedInstanceState.getParcelable("sharedProperty");
            if (annotation != null) {
                ChatManager.getInstance().setSharedProperty(annotation);
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (null != toolbar) {
            setSupportActionBar(toolbar);
            if (this.getSupportActionBar() != null) {
                this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        state = ChatState.List;

        this.setActionBarTitle(state.title);

        PushPreferences.clearNotifications();

        // Finishes the activity when the push services check fails; the remaining setup in this
        // call still runs.
        checkPushSupport();

        TrackingUtil.track(this, TrackingUtil.AppState.ACTIVITY_START);

        shareThisApp = this.getIntent().getBooleanExtra("isShareThisApp", false);
        openMessageOnStart = getIntent().getBooleanExtra("openMessageFragment", false);

        // The start-up branches are exclusive: share mode opens a conversation while keeping
        // restored fragments, a direct-message launch goes through handleIntent, and otherwise the
        // list is only built on a fresh start, since a re-created instance keeps its fragments.
        if (shareThisApp) {
            // If we're getting re-created after a configuration change we should use the already created fragments
            openMessageOnStart = true;
            restoreOrOpen(savedInstanceState != null);

        } else if (openMessageOnStart) {
            this.handleIntent(this.getIntent(), false);

        } else if (savedInstanceState == null) {
            showFromIntent(this.getIntent());
        }

        if (this.getIntent().getBooleanExtra("isPushNotification", false)) {
            HsAnalytics.logEventWithLabel("chat", "open a chat", "in app push notification");
        }
    }

    /**
     * The event-bus handlers below receive events only between onStart and onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBusManager.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusManager.unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (accountCheckDialog != null && accountCheckDialog.isShowing()) {
            accountCheckDialog.dismiss();
        }

        // Clear home annotation
        ChatManager.getInstance().setSharedProperty(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Bundle up home annotation so we can restore if we get re-created
        outState.putParcelable("sharedProperty", ChatManager.getInstance().getSharedProperty());
    }

    /**
     * Every item is reported handled; only Home acts, routing through onBackPressed so it follows
     * the same state transitions.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }


    private void setActionBarTitle(CharSequence title) {
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(title);
            this.getSupportActionBar().setSubtitle(null);
        }
    }

    /**
     * List events: in share mode a tapped conversation is ignored, and a finished list load may
     * ask for the contacts permission.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(ChatListEvent event) {
        switch (event.getType()) {

            case ConversationSelected:
                if (!shareThisApp) {
                    showConversation(event.getConversation());
                }
                break;
            case ListLoaded:
                requestContactsPermission(event.shouldRequestContacts());
                break;

            default:
                // Other list events don't need to do anything
                break;
        }
    }

    /**
     * Contact events move forward through the picker: adding opens the picker, choosing a contact
     * opens its details with shared-element views, and choosing a phone adds that participant to
     * the conversation.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(ChatContactEvent event) {
        switch (event.getType()) {
            case AddContact:
                showContacts(event.getConversation());
                break;
            case ContactSelected:
                showContactDetails(event.getParticipant(), event.getConversation(), event.getSharedViews());
                break;
            case PhoneSelected:
                addParticipantAndShow(event.getParticipant(), event.getConversation());
                break;

            default:
                // Other Contact events don't need to do anything
                break;
        }
    }


    /**
     * Requests READ_CONTACTS at most once per instance and only when autoStart is true; when
     * requirePermissions throws PermissionDeniedException, the request is made with a rationale
     * under request code 3, whose grant reloads the list in onRequestPermissionsResult.
     */
    public void requestContactsPermission(boolean autoStart) {

        if (autoStart == true && this.contactsPermissionRequested == false) {
            try {
                this.contactsPermissionRequested = true;
                String[] requestedPermissions = {Manifest.permission.READ_CONTACTS};
                PermissionHelper.requirePermissions(requestedPermissions);

            } catch (PermissionDeniedException e) {
                String rationaleMessage = this.getString(R.string.permission_chat_list_contacts);
                PermissionHelper.requestPermissionsWithRationale(this, rationaleMessage, 3, Manifest.permission.READ_CONTACTS);
            }
        }

        // When sharing this app, continue on to the conversation
        if (this.shareThisApp) {
            // In share mode the list load is the cue to move on, whether or not permission was
            // asked; passing false skips the restored-fragment check in restoreOrOpen.
            restoreOrOpen(false);
        }
    }

    public void showConversation(ChatConversation conversation) {
        showConversationView(conversation, false);
    }

    /**
     * createNewMessage and shareThisApp are forwarded to the conversation fragment. A null or
     * placeholder conversation also shows the MessageAnyOne tooltip, unless it is already showing
     * or shouldShow declines.
     */
    public void showConversationView(ChatConversation conversation, boolean createNewMessage) {
        this.state = ChatState.Message;
        this.setActionBarTitle(this.state.title);
        replaceFragment(ConversationFragment.createFor(conversation, true, createNewMessage, shareThisApp), null);

        //If we're trying to open a new blank chat, then automatically show the "MessagAnyOne" tooltip
        if ((conversation == null || conversation.isPlaceholderConversation())
                && !FragmentUtil.isShowing(getFragmentManager(), MessageAnyOneFragment.TAG)
                && MessageAnyOneFragment.shouldShow()) {
            MessageAnyOneFragment messageAnyOneFragment = MessageAnyOneFragment.newInstance();
            FragmentUtil.showFragment(getFragmentManager(), messageAnyOneFragment);

        }
    }

    /**
     * State becomes Contacts, so back returns to Message.
     */
    private void showContacts(ChatConversation currentConversation) {
        this.state = ChatState.Contacts;
        this.setActionBarTitle(this.state.title);
        replaceFragment(ContactPickerFragment.newInstance(currentConversation), null);
    }


    public void showContactDetails(ChatParticipant participant, ChatConversation conversation, List<Pair<View, String>> sharedViews) {
        this.state = ChatState.ContactDetails;
        this.setActionBarTitle(this.state.title);

        ContactDetailsFragment fragment = ContactDetailsFragment.newInstance(participant, conversation);
        // From Lollipop on, the details fragment animates the shared views with the bounds-change
        // transition and fades in, and the list fragment, if present, fades out.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Transition autoT = TransitionInflater.from(this).inflateTransition(R.transition.bounds_change_transition);
            fragment.setSharedElementEnterTransition(autoT);
            fragment.setEnterTransition(new Fade());
            fragment.setSharedElementReturnTransition(autoT);
            ChatMessageFragment f2 = (ChatMessageFragment) getFragmentManager().findFragmentByTag(ChatMessageFragment.class.getSimpleName());
            if (f2 != null) {
                f2.setExitTransition(new Fade());
            }
        }
        replaceFragment(fragment, sharedViews);

    }

    public void addParticipantAndShow(ChatParticipant participant, ChatConversation conversation) {
        // Pops every entry back to and including the most recent ConversationFragment entry, then
        // pushes a fresh conversation with the participant added; with a null conversation only
        // the pop happens.
        getFragmentManager().popBackStack(ConversationFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

        if (conversation != null) {
            conversation.addParticipant(participant);
            showConversation(conversation);
        }
    }

    /**
     * Every screen is pushed with its class simple name as both fragment tag and back stack name;
     * the tag lookups in handleBackNavigation and the named pop in addParticipantAndShow depend on
     * this.
     */
    private void replaceFragment(Fragment fragment, List<Pair<View, String>> sharedViews) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        // Shared elements are only added from Lollipop on and only when the list has entries.
        if (sharedViews != null && sharedViews.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (Pair<View, String> sharedElement : sharedViews) {
                transaction.addSharedElement(sharedElement.first, sharedElement.second);
            }
        }
        transaction.replace(R.id.fragment_container, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName()).commit();
    }

    /**
     * Returns true when it has moved to an earlier screen itself; false tells onBackPressed to run
     * the default behaviour as well.
     */
    private boolean handleBackNavigation() {
        boolean handled = false;

        // A chat opened directly into a conversation closes rather than showing the list; handled
        // stays false, so the default back handling also runs.
        if (state == ChatState.Message && openMessageOnStart) {
            if (!this.isFinishing()) {
                finish();
            }
            return handled;
        }

        switch (state) {
            case List:
                ChatMessageFragment messageFragment = (ChatMessageFragment) getFragmentManager().findFragmentByTag(ChatMessageFragment.class.getSimpleName());
                // The list fragment may consume back itself; otherwise the activity finishes and
                // the default handling follows.
                if (messageFragment != null && messageFragment.handleBackPressed()) {
                    return true;
                }

                if (!this.isFinishing()) {
                    finish();
                }
                break;

            // Message goes back to List and tells the list fragment it is visible again.
            case Message:
                handled = true;
                this.state = ChatState.List;
                messageFragment = (ChatMessageFragment) getFragmentManager().findFragmentByTag(ChatMessageFragment.class.getSimpleName());
                if (messageFragment != null) {
                    messageFragment.onBackToList(true);
                }
                break;

            // Contacts returns to Message, and ContactDetails returns to Contacts after telling
            // the picker that the details closed.
            case Contacts:
                handled = true;
                this.state = ChatState.Message;
                break;
            case ContactDetails:
                handled = true;
                this.state = ChatState.Contacts;
                ContactPickerFragment contactPickerFragment = (ContactPickerFragment) getFragmentManager().findFragmentByTag(ContactPickerFragment.class.getSimpleName());
                if (contactPickerFragment != null) {
                    contactPickerFragment.onDetailsClosed();
                }
                break;
        }

        // For each handled step the title follows the new state, and an empty transaction is
        // committed with the close transition before the top entry is popped at once.
        if (handled) {
            setActionBarTitle(this.state.title);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            transaction.commit();
            getFragmentManager().popBackStackImmediate();
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        if (!handleBackNavigation()) {
            super.onBackPressed();
        }
    }

    /**
     * Updates both the window title and the action bar from a message event. With resource ids,
     * the base title comes from the main id and a subtitle only when the sub id isn't -1;
     * otherwise the event's text and subtext are used.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(MessageEvent event) {

        CharSequence title = null;
        CharSequence subTitle = null;
        CharSequence baseTitle = null;
        if (event.hasResId()) {
            baseTitle = getString(event.getResId());
            if (event.getSubResId() != -1) {
                subTitle = this.getString(event.getSubResId());
            }
        } else {
            title = event.getText();
            subTitle = event.getSubText();
            baseTitle = title;
        }

        // With base title Inbox and subtitle 2 new the window title becomes Inbox 2 new; without a
        // subtitle it is the base title alone.
        setTitle(subTitle != null ? TextUtils.concat(baseTitle, " ", subTitle) : baseTitle);

        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(baseTitle);
            // An empty subtitle is cleared rather than shown blank.
            this.getSupportActionBar().setSubtitle(TextUtils.isEmpty(subTitle) ? null : subTitle);
        }

    }


    /**
     * Every finish, including those from back navigation and the start-up checks, uses the fade
     * animations.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    private void checkPushSupport() {
        if (!PushPreferences.checkPlayServices(this)) {
            this.finish();
        }
    }


    /**
     * When resuming and a conversation fragment was restored, nothing is opened again. Otherwise
     * an uninitialised ChatManager gets the list built from the intent, and an initialised one
     * gets a new empty conversation.
     */
    private void restoreOrOpen(boolean resuming) {
        if (resuming == true && (ConversationFragment) getFragmentManager().findFragmentByTag(ConversationFragment.TAG) != null) {
            return;
        }

        if (!ChatManager.getInstance().isInitialized()) {
            showFromIntent(getIntent());
        } else {
            showConversation(null);
        }
    }

    /**
     * Opens the conversation named by the selectedConversation extra when there is a current
     * participant. postAuthCheck is true only when called back from checkAccountInfo, which stops
     * the on-boarding marker from starting another check.
     */
    void handleIntent(Intent intent, boolean postAuthCheck) {
        String convoid = intent.getStringExtra("selectedConversation");

        if (ChatManager.getCurrentParticipant() != null) {
            if (!postAuthCheck && convoid != null && convoid.contains("?onboarding-required=1")) {
                checkAccountInfo();
            } else {
                ChatConversation selectedConversation = ChatManager.getConversation(convoid);
                // An existing non-placeholder conversation is opened with createNewMessage true; a
                // missing or placeholder one is opened with false.
                showConversationView(selectedConversation, selectedConversation != null && !(selectedConversation.isPlaceholderConversation()));
            }
        } else {
            // With no current participant, an error dialog that finishes the activity on OK is
            // posted 200 ms later; showDialog draws nothing until onStart has set the started
            // flag, and this path can run from onCreate.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showError(getString(R.string.error_no_current_user), true);
                }
            }, 200);
        }
    }

    /**
     * Reloads an existing list fragment when the intent selects no conversation. Otherwise the old
     * list and any conversation fragment are removed and a new list fragment for the selected id
     * is added in one transaction, outside the back stack.
     */
    private void showFromIntent(Intent intent) {
        FragmentManager fragmentManager = getFragmentManager();
        ChatMessageFragment fragment = (ChatMessageFragment) fragmentManager.findFragmentByTag(ChatMessageFragment.TAG);
        Bundle extras =  intent.getExtras();
        String selectedConversation = null;
        if (extras != null && extras.containsKey("selectedConversation")) {
            selectedConversation = extras.getString("selectedConversation");
        }

        if (fragment != null && selectedConversation == null) {
            fragment.reload();

        } else {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            fragment = ChatMessageFragment.newInstance(selectedConversation);

            transaction.add(R.id.fragment_container, fragment, ChatMessageFragment.TAG);

            ConversationFragment conversationFragment = (ConversationFragment) fragmentManager.findFragmentByTag(ConversationFragment.TAG);
            if (conversationFragment != null) {
                transaction.remove(conversationFragment);
            }

            transaction.commit();
            fragment.reload();
        }
    }


    /**
     * Reauthenticates off the main thread behind a progress dialog. An authentication error is
     * handed to ChatManager; any other result, including other errors, re-enters handleIntent with
     * postAuthCheck true.
     */
    private void checkAccountInfo() {
        AsyncTask<Void, Void, ChatResult<Boolean>> checkAccountTask = new AsyncTask<Void, Void, ChatResult<Boolean>>() {
            ProgressDialog progressDialog;


            @Override
            protected ChatResult<Boolean> doInBackground(Void... params) {
                return runCheck(params);
            }

            @Override
            protected void onPostExecute(ChatResult<Boolean> booleanChatResult) {
                handleResult(booleanChatResult);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(ChatContainerActivity.this, "", "Checking account info...");
                // Stored in the activity field so onDestroy can dismiss it.
                accountCheckDialog = progressDialog;
            }

            protected ChatResult<Boolean> runCheck(Void... params) {

                ChatService chatService = ChatService.create();
                return chatService.reauthenticate();
            }

            public void handleResult(final ChatResult<Boolean> chatResult) {

                progressDialog.dismiss();

                if (chatResult.hasError() && chatResult.getError() instanceof ChatAuthenticationException) {
                    ChatAuthenticationException e = (ChatAuthenticationException) chatResult.getError();
                    ChatManager.handleAuthenticationException(ChatContainerActivity.this, e, true);
                } else {
                    handleIntent(getIntent(), true);
                }
            }
        };
        checkAccountTask.execute();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled request 99 closes the chat, and other
        // cancelled requests are ignored.
        if (resultCode == RESULT_CANCELED) {
            if (requestCode == 99) {
                this.finish();
            }
            return;
        }

        // On success with request 99, a chatDeepLink extra is passed back to the caller before
        // finishing; otherwise a direct-message launch retries handleIntent, and other launches
        // reset the title and rebuild the list.
        if (resultCode == RESULT_OK && requestCode == 99) {
            if (data != null && data.hasExtra("chatDeepLink")) {
                // The on-boarding's link is the map screen's to open.
                setResult(RESULT_OK, data);
                finish();
            } else if (openMessageOnStart) {
                handleIntent(this.getIntent(), false);
            } else {
                this.onEventMainThread(new MessageEvent(R.string.chat_title));
                // An empty intent selects no conversation, so an existing list fragment is only
                // reloaded.
                showFromIntent(new Intent());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Call super so any listeners for these permissions can be called
        for (int grantResult : grantResults) {
            // Acts on the first granted entry: request code 2 reloads contacts in the picker and
            // code 3, used by requestContactsPermission, reloads the list, returning once either
            // is handled; a grant under any other code does nothing.
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    case 2:
                        FragmentManager fragmentManager = getFragmentManager();
                        ContactPickerFragment contactPicker = (ContactPickerFragment) fragmentManager.findFragmentByTag(ContactPickerFragment.TAG);
                        if (contactPicker != null) {
                            contactPicker.loadContacts();
                        }
                        return;

                    case 3:
                    {
                        fragmentManager = getFragmentManager();
                        ChatMessageFragment chatMessageFragment = (ChatMessageFragment) fragmentManager.findFragmentByTag(ChatMessageFragment.TAG);
                        if (chatMessageFragment != null) {
                            chatMessageFragment.reload();
                        }
                        return;
                    }


                }
            }
        }
    }
}
