package com.aldevex.chat.on_boarding;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingChoice;
import com.aldevex.chat.on_boarding.models.OnBoardingHost;
import com.aldevex.chat.on_boarding.models.OnBoardingUserInput;
import com.aldevex.models.DeepLink;
import com.aldevex.util.Logger;
import com.aldevex.widgets.ChatButton;
import com.aldevex.widgets.ChatEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs on-boarding scripts in the chat screen: the steps' messages become chat bubbles, their
 * choices answer buttons or an action sheet, their questions the message input. When a script
 * ends, its value's (or the stored) email address and password are handed to the view to sign in.
 */
public class OnBoardingPresenter implements OnBoardingHost, ActionSheetFragment.Listener
{
    private static final String TAG = OnBoardingPresenter.class.getSimpleName();

    /**
     * What the presenter needs from the screen.
     */
    public interface OnBoardingView
    {
        /**
         * Shows a message from the chat's side after delay milliseconds, the typing indicator
         * until then.
         */
        void postMessage(ChatMessage message, int delay);

        /**
         * Shows a message from the chat's side after delay milliseconds.
         */
        void postMessageDelayed(ChatMessage message, int delay);

        /**
         * Shows the user's own answer.
         */
        void sendMessage(CharSequence message, boolean isProgress);

        void submitCredentials(String username, String password);

        void showProgress();

        void hideProgress();

        /**
         * The step now running, with the value it runs with.
         */
        void setCurrentAction(OnBoardingAction action, JsonElement transientValue);

        ChatEditText getMessageInput();

        /**
         * Asks for permissions a step needs; the answer comes back to onPermissionResult.
         */
        void requestPermission(OnBoardingAction action, JsonElement value, String... permissions);

        boolean isViewAttached();
    }

    private final View rootView;
    private final Activity activity;
    private final OnBoardingView view;
    private final Fragment fragment;
    private final LinearLayout buttonContainer;
    private final View sendButton;

    private JsonElement evaluatingValue;
    private OnBoardingUserInput pendingInput;
    private OnBoardingChoice sheetAction;
    private JsonElement sheetValue;
    private List<String> sheetLabels;
    private Uri deepLink;

    public OnBoardingPresenter(View rootView, Activity activity, OnBoardingView view, Fragment fragment)
    {
        this.rootView = rootView;
        this.activity = activity;
        this.view = view;
        this.fragment = fragment;
        this.buttonContainer = (LinearLayout) rootView.findViewById(R.id.chat_button_container);
        this.sendButton = rootView.findViewById(R.id.chat_send_button);
    }

    /**
     * Takes over the screen's send button and input for the steps' questions, and the action sheet
     * a recreated screen still shows.
     */
    public void initialize()
    {
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submitInput();
            }
        });
        view.getMessageInput().setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP))
                {
                    submitInput();
                    return true;
                }
                return false;
            }
        });
        ActionSheetFragment sheet = findActionSheet();
        if (sheet != null)
        {
            sheet.setListener(this);
        }
    }

    public void saveState(Bundle outState)
    {
        if (sheetAction != null)
        {
            outState.putParcelable("actionSheetAction", sheetAction);
            outState.putString("actionSheetValue", sheetValue != null ? sheetValue.toString() : "{}");
        }
    }

    /**
     * A choice that was showing in the action sheet is run again with its value, so a pick in the
     * restored sheet goes on from it.
     */
    public void restoreState(Bundle savedInstanceState)
    {
        if (savedInstanceState.containsKey("actionSheetAction"))
        {
            OnBoardingAction action = savedInstanceState.getParcelable("actionSheetAction");
            JsonElement value = new JsonParser().parse(savedInstanceState.getString("actionSheetValue"));
            if (action != null && savedInstanceState.getInt("actionSheetVisibility", View.GONE) == View.VISIBLE)
            {
                evaluate(action, value);
            }
        }
    }

    /**
     * VISIBLE while the action sheet shows.
     */
    public int getActionSheetVisibility()
    {
        View container = activity.findViewById(R.id.action_sheet_container);
        if (container != null)
        {
            return container.getVisibility();
        }
        return findActionSheet() != null ? View.VISIBLE : View.GONE;
    }

    /**
     * Runs action with value. When record is set it becomes the current step of the screen; a
     * step shown again, such as the answered buttons after a rotation, is not recorded.
     */
    public void submitAction(OnBoardingAction action, JsonElement value, boolean record)
    {
        if (action == null)
        {
            return;
        }
        if (record)
        {
            view.setCurrentAction(action, value);
        }
        evaluate(action, value);
    }

    /**
     * The user answered a permission request for action: it runs again, and if the permission is
     * still missing the step is left out.
     */
    public void onPermissionResult(OnBoardingAction action, JsonElement value)
    {
        if (action == null)
        {
            return;
        }
        evaluatingValue = value;
        try
        {
            action.evaluate(value, this);
        }
        catch (ChatPermissionException e)
        {
            Logger.info(TAG, "On-boarding goes on without the permission for " + action.getType());
            proceed(action.getNext(), value);
        }
    }

    /**
     * Back pressed during action: an open action sheet gives way to the same choices as buttons in
     * the chat. Returns whether the press was used.
     */
    public boolean handleAction(OnBoardingAction action)
    {
        if (sheetAction != null && getActionSheetVisibility() == View.VISIBLE)
        {
            OnBoardingChoice choice = sheetAction;
            List<String> labels = sheetLabels;
            hideActionSheet();
            showButtons(choice, labels, true);
            return true;
        }
        return false;
    }

    /**
     * The app was branded with an agent: the chat's messages are drawn again with the agent's
     * name.
     */
    public void refreshBranding()
    {
        RecyclerView messages = (RecyclerView) rootView.findViewById(R.id.chat_recycler_view);
        if (messages != null && messages.getAdapter() != null)
        {
            messages.getAdapter().notifyDataSetChanged();
        }
    }

    // ---- OnBoardingHost

    @Override
    public void proceed(OnBoardingAction action, JsonElement value)
    {
        if (!view.isViewAttached())
        {
            return;
        }
        if (action == null)
        {
            clearButtons();
            hideInput();
            view.hideProgress();
            return;
        }
        submitAction(action, value, true);
    }

    @Override
    public void postMessage(ChatMessage message, int delay)
    {
        if (view.isViewAttached())
        {
            view.postMessage(message, delay);
        }
    }

    @Override
    public void sendMessage(CharSequence message, boolean isProgress)
    {
        if (view.isViewAttached())
        {
            view.sendMessage(message, isProgress);
        }
    }

    @Override
    public List<ChatButton> showButtons(final OnBoardingChoice action, List<String> labels, boolean stacked)
    {
        clearButtons();
        hideInput();
        buttonContainer.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

        final List<ChatButton> buttons = new ArrayList<ChatButton>();
        LayoutInflater inflater = LayoutInflater.from(buttonContainer.getContext());
        for (int i = 0; i < labels.size(); i++)
        {
            final int index = i;
            ChatButton button = (ChatButton) inflater.inflate(R.layout.view_chat_button, buttonContainer, false);
            button.setText(labels.get(i));
            LinearLayout.LayoutParams params = stacked
                    ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    : new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // one answer per row: the row stops taking taps and shows the one given
                    for (ChatButton shown : buttons)
                    {
                        shown.setEnabled(false);
                    }
                    v.setSelected(true);
                    action.select(index, OnBoardingPresenter.this);
                }
            });
            buttonContainer.addView(button, params);
            buttons.add(button);
        }
        buttonContainer.setVisibility(View.VISIBLE);
        return buttons;
    }

    @Override
    public void showActionSheet(OnBoardingChoice action, String title, List<String> labels)
    {
        clearButtons();
        hideInput();
        sheetAction = action;
        sheetValue = evaluatingValue;
        sheetLabels = new ArrayList<String>(labels);

        ActionSheetFragment sheet = findActionSheet();
        View container = activity.findViewById(R.id.action_sheet_container);
        if (sheet == null)
        {
            sheet = ActionSheetFragment.newInstance(title, labels);
            if (container != null)
            {
                fragment.getFragmentManager().beginTransaction().add(R.id.action_sheet_container, sheet, ActionSheetFragment.TAG).commitAllowingStateLoss();
            }
            else
            {
                sheet.show(fragment.getFragmentManager(), ActionSheetFragment.TAG);
            }
        }
        sheet.setListener(this);
        if (container != null)
        {
            container.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActionSheetItemSelected(int index)
    {
        OnBoardingChoice action = sheetAction;
        hideActionSheet();
        if (action != null)
        {
            action.select(index, this);
        }
    }

    @Override
    public void requestUserInput(OnBoardingUserInput action, String hint, int inputType)
    {
        clearButtons();
        pendingInput = action;
        ChatEditText input = view.getMessageInput();
        input.setText("");
        input.setHint(hint);
        input.setInputType(inputType);
        input.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.VISIBLE);
        input.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void showProgress()
    {
        if (view.isViewAttached())
        {
            view.showProgress();
        }
    }

    @Override
    public void hideProgress()
    {
        if (view.isViewAttached())
        {
            view.hideProgress();
        }
    }

    @Override
    public void setDeepLink(Uri link)
    {
        deepLink = link;
    }

    /**
     * The script ended: the account it ended with signs in, and the link it named goes back with
     * the result (getResultData).
     */
    @Override
    public void complete(JsonElement value)
    {
        clearButtons();
        hideInput();
        SharedPreferences prefs = BaseApplication.getAppPrefs();
        view.submitCredentials(getField(value, "email", prefs.getString("username", "")),
                getField(value, "password", prefs.getString("password", "")));
    }

    /**
     * The on-boarding's result: the link the script named, for the map screen to open, or none.
     */
    public Intent getResultData()
    {
        return deepLink == null ? null : new Intent().putExtra("chatDeepLink", new DeepLink(deepLink));
    }

    // ---- helpers

    private void evaluate(OnBoardingAction action, JsonElement value)
    {
        evaluatingValue = value;
        try
        {
            action.evaluate(value, this);
        }
        catch (ChatPermissionException e)
        {
            view.requestPermission(action, value, e.getPermissions());
        }
    }

    /**
     * The typed answer goes to the step that asked for it.
     */
    private void submitInput()
    {
        OnBoardingUserInput action = pendingInput;
        CharSequence text = view.getMessageInput().getText();
        if (action == null || text == null || TextUtils.isEmpty(text.toString().trim()))
        {
            return;
        }
        pendingInput = null;
        hideInput();
        action.submit(text.toString(), this);
    }

    private void hideInput()
    {
        pendingInput = null;
        ChatEditText input = view.getMessageInput();
        if (input.getVisibility() == View.VISIBLE)
        {
            InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
        input.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);
    }

    private void clearButtons()
    {
        buttonContainer.removeAllViews();
        buttonContainer.setVisibility(View.GONE);
    }

    private void hideActionSheet()
    {
        sheetAction = null;
        sheetValue = null;
        sheetLabels = null;
        ActionSheetFragment sheet = findActionSheet();
        if (sheet != null)
        {
            sheet.setListener(null);
            if (sheet.getShowsDialog())
            {
                sheet.dismissAllowingStateLoss();
            }
            else
            {
                fragment.getFragmentManager().beginTransaction().remove(sheet).commitAllowingStateLoss();
            }
        }
        View container = activity.findViewById(R.id.action_sheet_container);
        if (container != null)
        {
            container.setVisibility(View.GONE);
        }
    }

    private ActionSheetFragment findActionSheet()
    {
        FragmentManager manager = fragment.getFragmentManager();
        return manager != null ? (ActionSheetFragment) manager.findFragmentByTag(ActionSheetFragment.TAG) : null;
    }

    private static String getField(JsonElement value, String field, String fallback)
    {
        if (value != null && value.isJsonObject())
        {
            JsonObject object = value.getAsJsonObject();
            if (object.has(field) && object.get(field).isJsonPrimitive())
            {
                return object.get(field).getAsString();
            }
        }
        return fallback;
    }
}
