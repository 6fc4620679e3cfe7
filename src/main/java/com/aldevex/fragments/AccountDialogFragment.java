package com.aldevex.fragments;

import android.os.Bundle;

import com.aldevex.R;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.EventBusManager;

/**
 * The sign-in form as a dialog, for a screen whose action needs an account. The AccountEvent of
 * that action (its count 0 while signed out) is posted again with count 1 once the user has
 * signed in, so the screen can finish the action.
 */
public class AccountDialogFragment extends LoginFragment {

    public static final String TAG = "AccountDialogFragment";

    private AccountEvent accountEvent;

    public static AccountDialogFragment newInstance() {
        return newInstance(null);
    }

    public static AccountDialogFragment newInstance(AccountEvent accountEvent) {
        AccountDialogFragment fragment = new AccountDialogFragment();
        fragment.setAlertDialog(true);
        fragment.setAdjustForSoftInput(true);
        Bundle args = new Bundle();
        args.putParcelable("accountEvent", accountEvent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read first: the title that LoginFragment sets depends on it.
        accountEvent = getArguments().getParcelable("accountEvent");
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getTitleResId() {
        return accountEvent != null ? R.string.account_dialog_title : R.string.login_title;
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    @Override
    protected void onLoginSucceeded() {
        super.onLoginSucceeded();
        if (accountEvent != null) {
            accountEvent.setCount(1);
            EventBusManager.post(accountEvent);
        }
        dismiss();
    }

    /**
     * Registration opens as a dialog too, since the screen under this one may have no place for
     * it.
     */
    @Override
    protected void onRegisterSelected() {
        RegistrationFragment registration = RegistrationFragment.newInstance();
        registration.setAlertDialog(true);
        FragmentUtil.showDialog(getFragmentManager(), registration);
        dismiss();
    }
}
