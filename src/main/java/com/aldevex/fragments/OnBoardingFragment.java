/*
 * Runs an on-boarding flow as a chat screen, keeping the step now shown
 * (currentAction/currentValue) and the step before it (lastAction/lastValue), each with a JSON
 * value. OnBoardingPresenter evaluates and submits the steps and calls back through the view
 * methods here. The current pair comes from the fragment arguments in onCreate, is replaced by
 * saved state in onViewStateRestored, and is replayed once after the first layout that follows
 * onStart. Messages go into the adapter, where one shared progress placeholder is later swapped
 * for the real message. Login ends either at once, when a user is already logged in, or after an
 * OnBoardingTask; the device is then registered and the activity finishes with a result.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.aldevex.AppResources;
import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.adapters.ChatMessageAdapter;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatProgressMessage;
import com.aldevex.chat.on_boarding.OnBoardingPresenter;
import com.aldevex.chat.on_boarding.tasks.OnBoardingTask;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingButtons;
import com.aldevex.chat.on_boarding.models.OnBoardingRequest;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.chat.tasks.RegisterDeviceTask;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.AgentEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.security.AuthManager;
import com.aldevex.util.Logger;
import com.aldevex.util.PermissionHelper;
import com.aldevex.widgets.ChatButton;
import com.aldevex.widgets.ChatEditText;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class OnBoardingFragment extends ConversationFragment implements OnBoardingPresenter.OnBoardingView
{
    public static final String TAG = OnBoardingFragment.class.getSimpleName();

    /**
     * The step the presenter is on and its transient JSON value; setCurrentAction moves the old
     * pair into lastAction/lastValue when the step changes.
     */
    OnBoardingAction currentAction;
    JsonElement currentValue;
    OnBoardingAction lastAction;
    JsonElement lastValue;
    /**
     * The step that asked for a permission, kept so onRequestPermissionsResult can hand it back to
     * the presenter, including after a rotation.
     */
    OnBoardingAction permissionAction;
    JsonElement permissionValue;

    OnBoardingPresenter onBoardingPresenter;

    /**
     * A null conversation is replaced by an empty one, so the arguments always hold a
     * conversation. showAgentBadge is stored under the key "showRecentContacts". nextValue must be
     * JSON text, because onCreate parses it; if either key is absent, onCreate falls back to a new
     * OnBoardingRequest or an empty object.
     */
    public static OnBoardingFragment newInstance(ChatConversation conversation, boolean showAgentBadge, OnBoardingAction nextAction, String nextValue)
    {
        OnBoardingFragment fragment = new OnBoardingFragment();

        if (conversation == null)
        {
            conversation = new ChatConversation();
        }

        Bundle args = new Bundle();
        args.putParcelable("conversations", conversation);
        args.putBoolean("showRecentContacts", showAgentBadge);
        if (nextAction != null)
        {
            args.putParcelable("nextAction", nextAction);
        }
        if (nextValue != null)
        {
            args.putString("nextValue", nextValue);
        }
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Arguments must have been set, as newInstance does; this line reads them without a null
        // check.
        if (getArguments().containsKey("nextAction"))
        {
            currentAction = getArguments().getParcelable("nextAction");
        }
        else
        {
            currentAction = new OnBoardingRequest();
        }

        if (getArguments().containsKey("nextValue"))
        {
            String value = getArguments().getString("nextValue");
            // JsonParser throws on malformed text, so a bad nextValue fails the fragment's
            // creation.
            currentValue = new JsonParser().parse(value);
        }
        else
        {
            currentValue = new JsonObject();
        }
        // Starts as an empty object so that onSaveInstanceState can write it before any step
        // change; lastAction stays null until then.
        lastValue = new JsonObject();
    }


    @Override
    protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = super.onCreateDialogView(inflater, container, savedInstanceState);

        if (rootView != null)
        {
            // The presenter is created only when the base view exists. It is initialized after the
            // send button and text input are hidden, so a button-driven flow never shows free text
            // entry.
            onBoardingPresenter = new OnBoardingPresenter(rootView, getActivity(), this, this);

            View btnContainer = rootView.findViewById(AppResources.Id.chat_button_container);
            if (btnContainer != null)
            {
                btnContainer.setVisibility(View.VISIBLE);
            }

            sendButton.setVisibility(View.GONE);
            messageInput.setVisibility(View.GONE);

            onBoardingPresenter.initialize();
        }

        return rootView;
    }

    @Override
    protected ChatMessageAdapter createAdapter(Context context)
    {
        return new ChatMessageAdapter(context, conversation, true, this);
    }

    @Override
    protected LinearLayoutManager createLayoutManager(Context context)
    {
        return new ConversationLayoutManager(context, true);
    }

    @Override
    protected void onDataLoaded()
    {
        // do nothing
    }

    /**
     * Saved values replace those that onCreate read from the arguments. The permission keys are
     * present only if they were non-null when the state was saved. The presenter restores its own
     * state only if onCreateDialogView built it.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey("lastAction"))
            {
                lastAction = savedInstanceState.getParcelable("lastAction");
            }
            if (savedInstanceState.containsKey("currentAction"))
            {
                currentAction = savedInstanceState.getParcelable("currentAction");
            }
            if (savedInstanceState.containsKey("currentValue"))
            {
                currentValue = new JsonParser().parse(savedInstanceState.getString("currentValue"));
            }
            if (savedInstanceState.containsKey("lastValue"))
            {
                lastValue = new JsonParser().parse(savedInstanceState.getString("lastValue"));
            }
            if (savedInstanceState.containsKey("permissionAction"))
            {
                permissionAction = savedInstanceState.getParcelable("permissionAction");
            }
            if (savedInstanceState.containsKey("permissionValue"))
            {
                permissionValue = new JsonParser().parse(savedInstanceState.getString("permissionValue"));
            }
            if (onBoardingPresenter != null)
            {
                onBoardingPresenter.restoreState(savedInstanceState);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("actionSheetVisibility", onBoardingPresenter.getActionSheetVisibility());

        // Buttons are reset before the actions are parcelled, so a restored BUTTON step starts
        // with its buttons in their reset state.
        resetButtons(currentAction);
        outState.putParcelable("currentAction", currentAction);

        resetButtons(lastAction);
        outState.putParcelable("lastAction", lastAction);

        // Values are stored as JSON text and parsed again in onViewStateRestored.
        outState.putString("currentValue", currentValue.toString());
        outState.putString("lastValue", lastValue.toString());

        if (permissionAction != null)
        {
            outState.putParcelable("permissionAction", permissionAction);
        }
        if (permissionValue != null)
        {
            outState.putString("permissionValue", permissionValue.toString());
        }

        if (onBoardingPresenter != null)
        {
            onBoardingPresenter.saveState(outState);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        EventBusManager.register(this);

        // The listener removes itself after its first callback, so the replay below happens once
        // for each onStart.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // dont submit the action if the action sheet is displaying
                if (onBoardingPresenter.getActionSheetVisibility() != View.VISIBLE)
                {
                    try
                    {
                        if (currentAction != null)
                        {
                            // A previous BUTTON step is resubmitted with the flag false before the
                            // current step is evaluated.
                            if (lastAction != null && lastAction.getType() == OnBoardingAction.ActionType.BUTTON)
                            {
                                onBoardingPresenter.submitAction(lastAction, lastValue, false);
                            }

                            // if we were waiting for permissions, this will re-throw an exception
                            // if it is still not granted
                            currentAction.evaluate(currentValue, onBoardingPresenter);
                        }
                    }
                    catch (ChatPermissionException e)
                    {
                        // When evaluation throws for a missing permission, the current step is
                        // submitted again with the flag true.
                        onBoardingPresenter.submitAction(currentAction, currentValue, true);
                    }
                    // Runs after either path, so the input reflects whatever the presenter just
                    // did.
                    updateInputState();
                }
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBusManager.unregister(this);
    }

    /**
     * Null actions and actions that are not of the BUTTON type are ignored. A BUTTON action must
     * be an OnBoardingButtons, or the cast fails. A null button list is skipped.
     */
    void resetButtons(OnBoardingAction action)
    {
        if (action != null && action.getType() == OnBoardingAction.ActionType.BUTTON)
        {
            OnBoardingButtons buttonAction = (OnBoardingButtons)action;
            List<ChatButton> buttons = buttonAction.getButtons();
            if (buttons != null)
            {
                for (ChatButton button : buttons)
                {
                    button.reset();
                }
            }
        }
    }

    /**
     * Appends the text at once, from the current participant, to both the conversation and the
     * adapter, then clears the input. isProgress is not used here.
     */
    @Override
    public void sendMessage(CharSequence message, boolean isProgress)
    {
        messageInput.setText("");

        ChatMessage chatMessage = new ChatMessage(ChatManager.getCurrentParticipant(), message.toString(), "", null, new Date(), null);
        conversation.addMessage(chatMessage);
        chatAdapter.add(chatMessage);
        updateInputState();
    }

    /**
     * Does nothing once the view is gone. The progress placeholder appears now, and showMessage
     * swaps it for the message when the delay ends. For example, postMessage(m, 1000) shows
     * progress at once and m in its place one second later.
     */
    @Override
    public void postMessage(final ChatMessage chatMessage, int delay)
    {
        if (getView() == null)
        {
            return;
        }

        recyclerView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                showMessage(chatMessage);
                conversation.addMessage(chatMessage);
            }
        }, delay);

        showProgress();
    }

    /**
     * Same as postMessage but without adding the placeholder first; if a placeholder is already
     * present, this message still replaces it.
     */
    @Override
    public void postMessageDelayed(final ChatMessage chatMessage, int delay)
    {
        if (getView() == null)
        {
            return;
        }

        recyclerView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                showMessage(chatMessage);
                conversation.addMessage(chatMessage);
            }
        }, delay);
    }

    /**
     * If a user is already logged in, the arguments are not used. The activity gets RESULT_OK with
     * the presenter's result data, or RESULT_CANCELED if ChatManager is offline, and then finishes
     * after the chat manager is reset.
     */
    @Override
    public void submitCredentials(String username, String password)
    {
        if (AuthManager.isLoggedIn())
        {
            registerDevice();
            if (!ChatManager.getInstance().isOffline())
            {
                getActivity().setResult(Activity.RESULT_OK, onBoardingPresenter.getResultData());
            }
            else
            {
                getActivity().setResult(Activity.RESULT_CANCELED);
            }
            ChatManager.getInstance().reset();
            getActivity().finish();
            return;
        }

        showProgress();

        OnBoardingTask task = new OnBoardingTask(username, password, new OnBoardingTask.Callback()
        {
            @Override
            public void onComplete(boolean isLoggedIn)
            {
                // The device is registered whether or not the login succeeded.
                registerDevice();
                hideProgress();
                // The activity is checked because the task can finish after the fragment is
                // detached; in that case nothing is shown.
                if (isLoggedIn && getActivity() != null)
                {
                    ChatManager.getInstance().reset();
                    getActivity().setResult(Activity.RESULT_OK, onBoardingPresenter.getResultData());
                    getActivity().finish();
                }
                else if (getActivity() != null)
                {
                    // The error is posted from the current participant with a random id and no
                    // delay, so postMessage adds a placeholder and replaces it on the next loop.
                    ChatMessage errorMessage = new ChatMessage(ChatManager.getCurrentParticipant(), getString(AppResources.StringResources.error_server_code_2), UUID.randomUUID().toString());
                    postMessage(errorMessage, 0);
                }
            }
        });
        task.execute();
    }

    /**
     * On ERROR the stored registration is cleared, and on SUCCESS the registration time is saved;
     * other results change nothing.
     */
    private void registerDevice()
    {
        RegisterDeviceTask.register(new RegisterDeviceTask.RegisterCallback()
        {
            @Override
            public void onResult(RegisterDeviceTask.Result result)
            {
                switch (result)
                {
                    case ERROR:
                        PushPreferences.resetRegistration();
                        break;

                    case SUCCESS:
                        PushPreferences.saveRegistrationTime();
                        break;
                }
            }
        });
    }

    /**
     * The placeholder is a single shared instance; the contains check keeps it in the adapter at
     * most once.
     */
    @Override
    public void showProgress()
    {
        if (!chatAdapter.contains(ChatProgressMessage.getInstance()))
        {
            chatAdapter.add(ChatProgressMessage.getInstance());
        }
    }

    @Override
    public void hideProgress()
    {
        chatAdapter.remove(ChatProgressMessage.getInstance());
    }

    /**
     * The message takes the placeholder's position when one is present; otherwise it is appended
     * at the end.
     */
    void showMessage(ChatMessage chatMessage)
    {
        if (chatAdapter.contains(ChatProgressMessage.getInstance()))
        {
            chatAdapter.replace(ChatProgressMessage.getInstance(), chatMessage);
        }
        else
        {
            chatAdapter.add(chatMessage);
        }
    }

    @Override
    public void onLayoutChanged(View view, int difference)
    {
        // do nothing
    }

    /**
     * The pair shifts only when the action differs by equals. Passing the same action with a new
     * value is ignored, so the old value stays. The action must be non-null.
     */
    @Override
    public void setCurrentAction(OnBoardingAction action, JsonElement transientValue)
    {
        if (!action.equals(this.currentAction))
        {
            this.lastAction = this.currentAction;
            this.lastValue = this.currentValue;

            this.currentAction = action;
            this.currentValue = transientValue;
        }
    }

    @Override
    public ChatEditText getMessageInput()
    {
        return messageInput;
    }

    /**
     * The presenter decides whether the current step consumes the back press. The input state is
     * updated on a later pass of the view's loop, after the presenter has acted. The method
     * returns false when no presenter exists.
     */
    @Override
    public boolean handlesBackPress()
    {
        boolean result = false;
        if (onBoardingPresenter != null)
        {
            result = onBoardingPresenter.handleAction(currentAction);
            if (getView() != null)
            {
                getView().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateInputState();
                    }
                });
            }
        }
        return result;
    }

    /**
     * The request uses code 0, and the contacts rationale string is shown for every permission
     * requested here.
     */
    @Override
    public void requestPermission(OnBoardingAction action, JsonElement value, String... permissions)
    {
        // save permissions vars in case of rotation
        permissionAction = action;
        permissionValue = value;

        PermissionHelper.requestPermissionsWithRationale(this, getStringOrNull(AppResources.StringResources.permission_on_boarding_contacts), 0, permissions);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (onBoardingPresenter != null)
        {
            // The grant arrays are not read here; the presenter receives the saved step and value
            // and decides what follows.
            onBoardingPresenter.onPermissionResult(permissionAction, permissionValue);
        }
    }

    @Override
    protected String getAnalyticsScreenName()
    {
        return "onboarding";
    }

    /**
     * Only events with id 2 are handled. A count of 1 resubmits the stored account, and any other
     * count cancels and finishes the activity.
     */
    public void onEvent(AccountEvent event)
    {


        if (event.getId() == 2)
        {
            if (event.getCount() == 1)
            {

                submitPendingAccount(event.isActive());
            }
            else
            {
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }


        }


    }

    /**
     * Resubmits the stored username and password as an on-boarding request.
     * The active status is passed in only for logging purposes.
     */
    private void submitPendingAccount(boolean active)
    {

        if (active)
        {
            Logger.info(TAG,"Account status is pending. User will need to manually login");

        }

        // Missing preferences give empty strings, which are still sent as the email and password.
        String username = BaseApplication.getAppPrefs().getString("username", "");
        String password = BaseApplication.getAppPrefs().getString("password", "");


        JsonObject transientValue = new JsonObject();
        transientValue.add("email", new JsonPrimitive(String.valueOf(username)));
        // The password is left out when the config flag mraPasswordNotRequired is true.
        if (!AppConfig.getInstance().getBoolean("mraPasswordNotRequired"))
        {
            transientValue.add("password", new JsonPrimitive(String.valueOf(password)));
        }
        // The nested "transient" object carries broker-registration-status set to true alongside
        // the credentials.
        JsonObject brokerData = new JsonObject();
        brokerData.addProperty("broker-registration-status", true);
        transientValue.add("transient", brokerData);

        // Submitted as a new OnBoardingRequest(true) with the flag true, the same flag used for a
        // permission retry.
        onBoardingPresenter.submitAction(new OnBoardingRequest(true), transientValue, true);

    }

    @Override
    public boolean isViewAttached()
    {
        return (getView() != null);
    }

    /**
     * Only BRANDED events act, and they refresh the presenter's branding.
     */
    public void onEvent(AgentEvent event)
    {
        if (event.getType() == AgentEvent.Type.BRANDED)
        {
            onBoardingPresenter.refreshBranding();
        }
    }
}
