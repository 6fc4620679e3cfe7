package com.aldevex.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.UserAccountEvent;
import com.aldevex.favorites.SessionManager;
import com.aldevex.security.AuthManager;

/**
 * My Account: who is signed in, with the saved homes, saved searches and sign-out, or sign-in and
 * registration for a signed-out user, and for a signed-in agent the way to the MLS account. The
 * choices are posted as a MyAccountEvent or a UserAccountAction for the screen to carry out.
 */
public class MyAccountDialogFragment extends BaseDialogFragment {

    public static final String TAG = "MyAccountDialogFragment";

    public enum MyAccountEvent {
        FAVORITES,
        SAVED_SEARCH
    }

    private View rootView;

    public static MyAccountDialogFragment newInstance() {
        return new MyAccountDialogFragment();
    }

    @Override
    protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_account, container, false);

        setPostOnClick(R.id.favorites_button, MyAccountEvent.FAVORITES);
        setPostOnClick(R.id.saved_searches_button, MyAccountEvent.SAVED_SEARCH);
        setPostOnClick(R.id.login_button, UserAccountEvent.UserAccountAction.LOGIN);
        setPostOnClick(R.id.register_button, UserAccountEvent.UserAccountAction.REGISTER);

        rootView.findViewById(R.id.sign_out_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen signs out while the event is posted, so the view shows the result.
                EventBusManager.post(UserAccountEvent.UserAccountAction.LOGOUT);
                updateAccountViews();
            }
        });

        rootView.findViewById(R.id.mls_account_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtil.addFragment(getFragmentManager(), UserAccountFragment.newInstance());
            }
        });

        updateAccountViews();
        return rootView;
    }

    @Override
    public int getTitleResId() {
        return R.string.my_account_title;
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    private void setPostOnClick(int viewId, final Object event) {
        rootView.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusManager.post(event);
            }
        });
    }

    /**
     * Shows the name and email address of a signed-in user (a consumer session or an app
     * account) with that user's choices, or the sign-in choices.
     */
    private void updateAccountViews() {
        boolean signedIn = SessionManager.isLoggedIn() || AuthManager.isAuthenticated();
        SharedPreferences prefs = BaseApplication.getAppPrefs();

        TextView name = (TextView) rootView.findViewById(R.id.account_name);
        TextView email = (TextView) rootView.findViewById(R.id.account_email);
        if (signedIn) {
            String fullName = prefs.getString("fullName", null);
            name.setText(TextUtils.isEmpty(fullName) ? SessionManager.getUsername() : fullName);
            email.setText(prefs.getString("email", ""));
        } else {
            name.setText(R.string.my_account_signed_out);
            email.setText("");
        }

        int signedInVisibility = signedIn ? View.VISIBLE : View.GONE;
        int signedOutVisibility = signedIn ? View.GONE : View.VISIBLE;
        rootView.findViewById(R.id.favorites_button).setVisibility(signedInVisibility);
        rootView.findViewById(R.id.saved_searches_button).setVisibility(signedInVisibility);
        rootView.findViewById(R.id.sign_out_button).setVisibility(signedInVisibility);
        rootView.findViewById(R.id.login_button).setVisibility(signedOutVisibility);
        rootView.findViewById(R.id.register_button).setVisibility(signedOutVisibility);
        // The MLS account's tools are an agent's, behind the app login's subscription check.
        rootView.findViewById(R.id.mls_account_button).setVisibility(AuthManager.isAuthenticated() ? View.VISIBLE : View.GONE);
    }
}
