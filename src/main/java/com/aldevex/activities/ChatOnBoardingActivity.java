/*
 * Runs the chat on-boarding flow inside one OnBoardingFragment, and offers static helpers that
 * build the extras the activity reads. On a fresh start it reads the next action, the next value
 * and the newUser flag from the intent. It gives ChatManager an on-boarding participant when it
 * has none or the user is new, then adds the fragment. Back presses go to the fragment first. If
 * the fragment does not handle them, the allowCancellation extra decides between finishing with
 * RESULT_CANCELED and sending the task to the background.
 */
package com.aldevex.activities;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.FrameLayout;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.config.AppConfig;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.OnBoardingFragment;
import com.aldevex.util.KeyboardPaddingHelper;

public class ChatOnBoardingActivity extends BaseActivity implements BaseDialogFragment.LifecycleListener {

    KeyboardPaddingHelper containerLifecycle;
    boolean allowCancellation;
    FrameLayout actionSheetContainer;

    /**
     * The keys must match the intent reads in onCreate. createNewUserArgs builds a separate
     * bundle, so a caller that needs both sets of extras has to combine them.
     */
    public static Bundle createNextActionArgs(OnBoardingAction nextAction,
                                              String nextValue, boolean allowCancellation) {
        Bundle extras = new Bundle();
        extras.putParcelable("nextAction", nextAction);
        extras.putString("nextValue", nextValue);
        extras.putBoolean("allowCancellation", allowCancellation);
        return extras;
    }

    public static Bundle createNewUserArgs(boolean newUser) {
        Bundle extras = new Bundle();
        extras.putBoolean("newUser", newUser);
        return extras;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_on_boarding);

        // The keyboard padding helper exists only on tablets. onStart and onStop skip it
        // otherwise.
        if (BaseApplication.isTablet()) {
            containerLifecycle = new KeyboardPaddingHelper(this, findViewById(R.id.fragment_container));
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            String userName = getString(R.string.chat_on_boarding_user_name);
            final SpannableString title = new SpannableString(String.format("%s %s",
                    getString(R.string.with),
                    userName));
            // Italics cover a fixed count of four characters from the start of the formatted text,
            // whatever the lengths of the two strings.
            title.setSpan(new StyleSpan(Typeface.ITALIC), 0, 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            setSupportActionBar(toolbar);
            // The titles are set from a posted runnable, so they are applied after
            // setSupportActionBar has returned. The subtitle is added only when
            // mraChatOnBoardingRequired is set.
            toolbar.post(new Runnable() {
                @Override
                public void run() {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(R.string.chat_title);
                        if (AppConfig.getInstance().getBoolean("mraChatOnBoardingRequired")) {
                            getSupportActionBar().setSubtitle(title);
                        }
                    }
                }
            });
        }
        actionSheetContainer = (FrameLayout) findViewById(R.id.action_sheet_container);
        // allowCancellation is read on every start, as the intent outlives a recreation. The other
        // extras are read only on a fresh start.
        allowCancellation = getIntent().getBooleanExtra("allowCancellation", false);
        if (savedInstanceState == null) {
            OnBoardingAction nextAction = null;
            String nextValue = null;
            boolean newUser = false;
            if (getIntent().hasExtra("nextAction")) {
                nextAction = getIntent().getParcelableExtra("nextAction");
            }
            if (getIntent().hasExtra("nextValue")) {
                nextValue = getIntent().getStringExtra("nextValue");
            }
            ChatManager manager = ChatManager.getInstance();
            if (getIntent().hasExtra("newUser")) {
                newUser = getIntent().getBooleanExtra("newUser", false);
            }
            // A new on-boarding participant is installed when none exists. When newUser is true it
            // replaces the existing one.
            if (manager.getCurrentParticipant() == null || newUser) {
                manager.setCurrentParticipant(new ChatParticipant(
                        "on-boarding", ""));
            }
            OnBoardingFragment onBoardingFragment = OnBoardingFragment.newInstance(
                    ChatManager.getInstance().getConversation(), false, nextAction, nextValue);
            // commit schedules the add, so the fragment can be found by its tag only after the
            // transaction runs.
            getFragmentManager().beginTransaction().add(R.id.fragment_container,
                    onBoardingFragment, OnBoardingFragment.TAG).commit();
        }
        // The status bar is tinted only on Lollipop or later and only when the device is not a
        // tablet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !BaseApplication.isTablet()) {
            int color = android.support.v4.content.ContextCompat.getColor(this, R.color.primary_color_selected);
            tintStatusBar(color);
        }
    }

    /**
     * The empty body without a super call keeps the base class login check from running for this
     * screen.
     */
    @Override
    protected void checkLogin() {
    }

    @Override
    public void onStart() {
        super.onStart();
        if (containerLifecycle != null) {
            containerLifecycle.addLayoutListener();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (containerLifecycle != null) {
            containerLifecycle.removeLayoutListener();
        }
    }

    @Override
    public void onAttached() {

    }

    /**
     * Hides the action sheet container once no added fragment occupies it. If a fragment is still
     * added there, the container stays visible.
     */
    @Override
    public void onDetached() {
        Fragment actionSheet = getFragmentManager().findFragmentById(R.id.action_sheet_container);
        if (actionSheet == null || !actionSheet.isAdded()) {
            actionSheetContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        OnBoardingFragment fragment = (OnBoardingFragment) getFragmentManager().findFragmentByTag(OnBoardingFragment.TAG);
        // The fragment is used without a null check, so it must be present under its tag whenever
        // back is pressed.
        boolean handled = fragment.handlesBackPress();
        if (!handled) {
            if (allowCancellation) {
                setResult(RESULT_CANCELED);
                super.onBackPressed();
            } else {
                // Without cancellation the task moves to the background instead of finishing, so
                // back alone never leaves the flow.
                moveTaskToBack(true);
            }
        }
    }
}
