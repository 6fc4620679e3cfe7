/*
 * Runs a screen with a conversation list pane and a message pane. In portrait only one pane shows
 * at a time, and the list container is hidden while a conversation is open. On a fresh start
 * onCreate builds a message fragment from the launch intent; after recreation it reuses the
 * fragment the fragment manager still holds and only restores pane visibility. While resumed the
 * activity is registered on the event bus, and list, contact and message events drive the titles,
 * the pane swaps and the fragment changes through onConversationChanged and
 * showConversationFragments. The current conversation id goes to PushPreferences on resume and is
 * taken back on pause.
 */
package com.aldevex.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.WindowInsetsCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.chat.events.ChatContactEvent;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.config.AppConfig;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.MenuButtonEvent;
import com.aldevex.events.MessageEvent;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.ChatMessageFragment;
import com.aldevex.fragments.ContactDetailsFragment;
import com.aldevex.fragments.ContactPickerFragment;
import com.aldevex.fragments.ConversationFragment;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.MessageAnyOneFragment;
import com.aldevex.util.DrawableUtil;
import com.aldevex.util.KeyboardPaddingHelper;
import com.aldevex.util.Logger;
import com.aldevex.views.NavigationMenuView;

public class ChatContainerTabletActivity extends BaseActivity
        implements View.OnClickListener {

    public static final String TAG = "ChatContainerTabletActivity";

    private TextView chatMessageTitle;
    private TextView chatMessageSubtitle;
    private View chatListContainer;
    private View emptyConversationsView;
    private ImageView navigationIcon;
    /**
     * Holds the conversation id taken from PushPreferences in onPause so onResume can hand it
     * back. It is null until the first pause, so the first onResume passes null.
     */
    private String pendingConversationId;
    /**
     * Created only when the layout has a chat_message_container view. onStart and onStop skip it
     * while it is null.
     */
    private KeyboardPaddingHelper containerLifecycle;
    /**
     * Stays true until refreshMessages first finds a message fragment. That first load passes
     * false to loadMessages, and every later load passes true.
     */
    private boolean initialLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_container_tablet);
        View container = findViewById(R.id.chat_message_container);
        if (container != null) {
            containerLifecycle = new KeyboardPaddingHelper(this, container);
            container.setVisibility(View.VISIBLE);
        }
        NavigationMenuView menuView = (NavigationMenuView) findViewById(R.id.navigation_menu);
        if (menuView != null) {
            menuView.setSelectedButton(NavigationMenuView.MenuButton.Chat);
        }
        chatListContainer = findViewById(R.id.chat_list_container);
        if (chatListContainer != null) {
            chatListContainer.setVisibility(View.VISIBLE);
        }
        emptyConversationsView = findViewById(R.id.empty_conversations_list_view);
        if (emptyConversationsView != null) {
            TextView emptyTitle = (TextView) emptyConversationsView.findViewById(R.id.empty_list_title);
            TextView emptyText = (TextView) emptyConversationsView.findViewById(R.id.empty_list_text);
            // When the mraDisableIdx config flag is set, the empty-list texts switch to the no_idx
            // strings; otherwise the layout's own texts stay. Both text views are used without
            // null checks, so the empty view must contain both ids.
            if (AppConfig.getInstance().getBoolean("mraDisableIdx")) {
                emptyTitle.setText(R.string.no_conversations_title_no_idx);
                emptyText.setText(R.string.no_conversations_text_no_idx);
            }
        }
        chatMessageTitle = (TextView) findViewById(R.id.chat_message_title);
        chatMessageSubtitle = (TextView) findViewById(R.id.chat_message_subtitle);
        navigationIcon = (ImageView) findViewById(R.id.navigation_icon);
        if (navigationIcon != null) {
            int arrowColor = android.support.v4.content.ContextCompat.getColor(this, R.color.default_title_text_color);
            Drawable backArrow = DrawableUtil.getTintedDrawable(this, R.drawable.ic_navigation_back, arrowColor);
            navigationIcon.setImageDrawable(backArrow);
            navigationIcon.setOnClickListener(this);
            // The back arrow starts hidden. It becomes visible only when portrait mode hides the
            // list to show a conversation.
            navigationIcon.setVisibility(View.GONE);
        }
        // Taps on the title container go to onClick, which behaves like the back key.
        View closeButton = findViewById(R.id.chat_message_title_container);
        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }
        // After recreation no new fragment is built. Only view visibility and titles are set again
        // from the fragment that is already present.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            Intent intent = getIntent();
            handleIntent(intent);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Shifts the headers below the status bar once, then removes itself.
            android.support.v4.view.ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                    int inset = insets.getSystemWindowInsetTop();

                    NavigationMenuView navigationMenu = (NavigationMenuView) findViewById(R.id.navigation_menu);
                    if (navigationMenu != null) {
                        navigationMenu.setTopInset(inset);
                    }

                    View conversationListHeader = findViewById(R.id.conversation_list_header);
                    if (conversationListHeader != null) {
                        ViewGroup.LayoutParams layoutParams = conversationListHeader.getLayoutParams();
                        // Height and top padding grow by the same inset, so the content keeps its
                        // size below the status bar. With an inset of 24, a header 56 tall becomes
                        // 80 tall with 24 more top padding.
                        layoutParams.height += inset;
                        conversationListHeader.setLayoutParams(layoutParams);
                        conversationListHeader.setPadding(
                                conversationListHeader.getPaddingLeft(),
                                conversationListHeader.getPaddingTop() + inset,
                                conversationListHeader.getPaddingRight(),
                                conversationListHeader.getPaddingBottom());
                    }

                    View conversationMessageHeader = findViewById(R.id.conversation_message_header);
                    if (conversationMessageHeader != null) {
                        ViewGroup.LayoutParams layoutParams = conversationMessageHeader.getLayoutParams();
                        layoutParams.height += inset;
                        conversationMessageHeader.setLayoutParams(layoutParams);
                        conversationMessageHeader.setPadding(
                                conversationMessageHeader.getPaddingLeft(),
                                conversationMessageHeader.getPaddingTop() + inset,
                                conversationMessageHeader.getPaddingRight(),
                                conversationMessageHeader.getPaddingBottom());
                    }

                    View titleBarContainer = findViewById(R.id.chat_message_title_bar_container);
                    if (titleBarContainer != null) {
                        ViewGroup.LayoutParams layoutParams = titleBarContainer.getLayoutParams();
                        layoutParams.height += inset;
                        titleBarContainer.setLayoutParams(layoutParams);
                        titleBarContainer.setPadding(
                                titleBarContainer.getPaddingLeft(),
                                titleBarContainer.getPaddingTop() + inset,
                                titleBarContainer.getPaddingRight(),
                                titleBarContainer.getPaddingBottom());
                    }

                    View divider = findViewById(R.id.divider);
                    if (divider != null) {
                        // The cast requires the divider to sit inside a LinearLayout. The divider
                        // moves down through its top margin, not through padding.
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) divider.getLayoutParams();
                        layoutParams.topMargin += inset;
                        divider.setLayoutParams(layoutParams);
                    }

                    // If the listener stayed, every later inset dispatch would add the inset again
                    // and the headers would keep growing.
                    android.support.v4.view.ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), null);
                    return insets;
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (containerLifecycle != null) {
            containerLifecycle.addLayoutListener();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resize mode while resumed lets the window shrink for the keyboard; onPause switches to
        // pan mode.
        adjustSoftInputMode(false);
        // Registering here and unregistering in onPause means events are delivered only while the
        // activity is resumed.
        EventBusManager.register(this);
        PushPreferences.setCurrentConversationId(pendingConversationId);
    }

    @Override
    public void onPause() {
        super.onPause();
        adjustSoftInputMode(true);
        EventBusManager.unregister(this);
        // The shared value is stashed, then replaced with an empty string for as long as the
        // activity is paused.
        pendingConversationId = PushPreferences.getCurrentConversationId();
        PushPreferences.setCurrentConversationId("");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (containerLifecycle != null) {
            containerLifecycle.removeLayoutListener();
        }
    }

    /**
     * Passes the selectedConversation extra to the new fragment, or null when the bundle or the
     * key is missing. In portrait it then sets the chat title with no subtitle.
     */
    private void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        ChatMessageFragment fragment = ChatMessageFragment.newInstance(
                extras != null && extras.containsKey("selectedConversation")
                        ? extras.getString("selectedConversation")
                        : null);
        fragment.initialize();
        FragmentUtil.addFragment(getFragmentManager(), fragment);

        if (isPortrait()) {
            setTitles(getString(R.string.chat), null);
        }
    }

    /**
     * Both modes keep the keyboard hidden on entry. true selects pan, where the window shifts
     * instead of resizing; false selects resize. onResume passes false and onPause passes true.
     */
    public void adjustSoftInputMode(boolean menuOpen) {
        int inputMode = menuOpen
                ? WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                : WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        getWindow().setSoftInputMode(inputMode);
    }

    /**
     * The bundle itself is not read; the state comes from the message fragment. In portrait an
     * open conversation hides the list and shows the arrow, and otherwise the title is reset. In
     * landscape a fragment that has not loaded messages brings up the empty state.
     */
    protected void restoreState(Bundle savedInstanceState) {
        Logger.log(TAG, "restoreInstanceState() was called");
        ChatMessageFragment fragment = getMessageFragment();
        if (isPortrait()) {
            if (fragment != null && fragment.hasConversation()) {
                chatListContainer.setVisibility(View.INVISIBLE);
                navigationIcon.setVisibility(View.VISIBLE);
            } else {
                chatMessageTitle.setText(getString(R.string.chat));
                navigationIcon.setVisibility(View.GONE);
            }
        } else {
            if (fragment != null && !fragment.hasLoadedMessages()) {
                setEmptyStateVisible(true);
            }
        }
    }

    protected boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Selections that come from a notification return at once and leave titles and panes as they
     * are. A null conversation means a new message: the title becomes new_message and the keyboard
     * is toggled. Editing is enabled only for an existing conversation.
     */
    public void onConversationChanged(ChatConversation conversation, boolean fromNotification) {
        if (fromNotification) {
            return;
        }
        if (conversation != null) {
            setTitles(getString(R.string.chat_title), null);
        } else {
            setTitles(getString(R.string.new_message), null);
            KeyboardPaddingHelper.toggleKeyboard(findViewById(android.R.id.content));
        }

        // Runs before the portrait swap, so the message fragment already points at the new
        // conversation when its pane becomes visible.
        showConversationFragments(conversation);

        if (isPortrait()) {
            chatListContainer.setVisibility(View.INVISIBLE);
            navigationIcon.setVisibility(View.VISIBLE);
        }

        final ChatMessageFragment messageFragment = getMessageFragment();
        if (messageFragment != null && conversation != null) {
            messageFragment.setEditingEnabled(true);
        }
    }

    /**
     * Ignored in portrait while the list pane is showing, so the list title stays. When the
     * event's text is null, both title and subtitle come from its resource ids, and any text
     * subtitle is replaced.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(MessageEvent event) {
        if (isPortrait() && chatListContainer.getVisibility() == View.VISIBLE) {
            return;
        }
        if (event.hasContent()) {
            CharSequence title = event.getText();
            CharSequence subtitle = event.getSubText();

            if (title == null) {
                title = getString(event.getResId());
                subtitle = getString(event.getSubResId());
            }
            setTitles(title, subtitle);
        }
    }

    /**
     * Any button other than Chat finishes the activity with RESULT_OK and puts the pressed button
     * in the navigationMenuButton extra. A Chat press does nothing.
     */
    @SuppressWarnings("unused")
    public void onEvent(MenuButtonEvent event) {
        if (event.getButton() != NavigationMenuView.MenuButton.Chat) {
            Intent intent = new Intent();
            intent.putExtra("navigationMenuButton", event.getButton());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Event types not named here are ignored.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(ChatListEvent event) {
        switch (event.getType()) {
            case ConversationSelected:
                onConversationChanged(event.getConversation(), event.isFromNotification());
                break;
            case ListLoaded:
                // An empty list shows the empty state only in landscape. It also clears both title
                // lines and removes the conversation fragment. In portrait, or when there are
                // conversations, the empty state is hidden, and a conversation carried by the
                // event is opened as if the user had selected it.
                if (!event.hasConversations() && !isPortrait()) {
                    setEmptyStateVisible(true);
                    setTitles("", "");
                    FragmentUtil.removeFragment(getFragmentManager(), ConversationFragment.TAG);
                } else {
                    setEmptyStateVisible(false);
                    if (event.getConversation() != null) {
                        onConversationChanged(event.getConversation(), event.isFromNotification());
                    }
                }
                break;
        }
    }

    /**
     * The three cases form a chain: AddContact opens the contact picker, ContactSelected opens the
     * phone picker for that contact, and PhoneSelected closes both and adds the participant.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(ChatContactEvent event) {
        switch (event.getType()) {
            case AddContact:
                showContactPicker(event.getConversation());
                break;
            case ContactSelected:
                showPhonePicker(event.getParticipant(), event.getConversation());
                break;
            case PhoneSelected:
                onPhoneSelected(event.getParticipant(), event.getConversation());
                break;
        }
    }

    /**
     * A null title leaves both views untouched, whatever the subtitle is. A title alone hides the
     * subtitle view, and a title with a subtitle shows it. The ListLoaded call with two empty
     * strings takes the first branch, so it shows an empty subtitle line.
     */
    private void setTitles(CharSequence title, CharSequence subtitle) {
        if (title != null && subtitle != null) {
            if (chatMessageTitle != null) {
                chatMessageTitle.setText(title);
            }
            if (chatMessageSubtitle != null) {
                chatMessageSubtitle.setText(subtitle);
                chatMessageSubtitle.setVisibility(View.VISIBLE);
            }
        } else if (title != null) {
            if (chatMessageTitle != null) {
                chatMessageTitle.setText(title);
            }
            if (chatMessageSubtitle != null) {
                chatMessageSubtitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks a pending push when PushPreferences reports notifications, then loads. With no message
     * fragment nothing happens and initialLoad stays true.
     */
    public void refreshMessages() {
        ChatMessageFragment messageFragment = getMessageFragment();
        if (messageFragment != null) {
            if (PushPreferences.hasNotifications()) {
                messageFragment.setPendingPush(true);
            }
            messageFragment.loadMessages(initialLoad == false);
            initialLoad = false;
        }
    }

    /**
     * Points the existing message fragment at the conversation, or starts a new conversation for
     * null. It then adds a fresh ConversationFragment. For a null or placeholder conversation it
     * also shows MessageAnyOneFragment, but only when that fragment's shouldShow check passes.
     */
    private void showConversationFragments(ChatConversation conversation) {
        ConversationFragment newConversationFragment = ConversationFragment.newInstance(conversation, false);
        ChatMessageFragment messageFragment = getMessageFragment();
        if (messageFragment != null) {
            if (conversation == null) {
                messageFragment.startNewConversation();
            } else {
                messageFragment.setConversation(conversation);
            }
        }
        FragmentUtil.addFragment(getFragmentManager(), newConversationFragment);

        if (conversation == null || conversation.isPlaceholderConversation()) {
            if (MessageAnyOneFragment.shouldShow()) {
                MessageAnyOneFragment anyOneFragment = MessageAnyOneFragment.newInstance();
                FragmentUtil.showFragment(getFragmentManager(), anyOneFragment);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In portrait with the list hidden, back returns to the list instead of leaving. The
        // message fragment's header is shown, its conversation is cleared and it is reset; then
        // the list and the chat title come back and the arrow hides. In every other case the
        // activity finishes.
        if (isPortrait() && chatListContainer.getVisibility() == View.INVISIBLE) {
            ChatMessageFragment messageFragment = getMessageFragment();
            if (messageFragment != null) {
                messageFragment.setHeaderVisible(true);
                messageFragment.setConversation(null);
                messageFragment.reset();
            }
            chatListContainer.setVisibility(View.VISIBLE);
            navigationIcon.setVisibility(View.GONE);
            setTitles(getString(R.string.chat), null);
        } else {
            finish();
        }
    }

    /**
     * Returns true only when a BaseDialogFragment under the tag was found and dismissed. A
     * fragment of any other type under that tag is left in place.
     */
    private boolean dismissDialog(String tag) {
        Fragment dialog = FragmentUtil.findFragment(getFragmentManager(), tag);
        if (dialog != null && dialog instanceof BaseDialogFragment) {
            ((BaseDialogFragment) dialog).dismiss();
            return true;
        }
        return false;
    }

    private ConversationFragment getConversationFragment() {
        return (ConversationFragment) FragmentUtil.findFragment(getFragmentManager(), ConversationFragment.TAG);
    }

    private ChatMessageFragment getMessageFragment() {
        return (ChatMessageFragment) FragmentUtil.findFragment(getFragmentManager(), ChatMessageFragment.TAG);
    }

    private void setEmptyStateVisible(boolean visible) {
        if (emptyConversationsView != null) {
            emptyConversationsView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing when no conversation fragment is present.
     */
    private void addParticipantToConversation(ChatParticipant participant) {
        ConversationFragment fragment = getConversationFragment();
        if (fragment != null) {
            fragment.addParticipant(participant);
        }
    }

    public void showContactPicker(ChatConversation conversation) {
        // Shown under its TAG, so dismissDialog and onRequestPermissionsResult can find it again.
        ContactPickerFragment fragment = ContactPickerFragment.newInstance(conversation);
        fragment.setDismissible(true);
        fragment.setTitle("Select a Contact...");
        fragment.show(getFragmentManager(), ContactPickerFragment.TAG);
    }

    public void showPhonePicker(ChatParticipant contact, ChatConversation conversation) {
        ContactDetailsFragment fragment = ContactDetailsFragment.newInstance(contact, conversation);
        fragment.setDismissible(true);
        fragment.setTitle("Select a Phone Number...");
        fragment.show(getFragmentManager(), ContactDetailsFragment.TAG);
    }

    /**
     * Both pickers are closed, the phone picker first, and then the participant is added. The
     * conversation argument is not read.
     */
    @SuppressWarnings("unused")
    public void onPhoneSelected(ChatParticipant participant, ChatConversation conversation) {
        dismissDialog(ContactDetailsFragment.TAG);
        dismissDialog(ContactPickerFragment.TAG);
        addParticipantToConversation(participant);
    }

    /**
     * The back arrow and the title container both end up here: the keyboard is hidden first, then
     * the tap acts like the back key.
     */
    @Override
    public void onClick(View v) {
        KeyboardPaddingHelper.hideKeyboard(v);
        onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 99 is handled. A cancelled result finishes this activity, an OK result
        // reloads messages, and any other result code is ignored.
        if (requestCode == 99) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            } else if (resultCode == Activity.RESULT_OK) {
                refreshMessages();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Acts on the first granted entry and then returns, so several grants trigger one action,
        // and an empty or all-denied result triggers none. Code 2 makes an open contact picker
        // load its contacts; code 3 reloads messages.
        for (int i : grantResults) {
            if (i == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    case 2:
                        ContactPickerFragment fragment = (ContactPickerFragment) FragmentUtil.findFragment(getFragmentManager(), ContactPickerFragment.TAG);
                        if (fragment != null) {
                            fragment.loadContacts();
                        }
                        break;
                    case 3:
                        refreshMessages();
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }
}
