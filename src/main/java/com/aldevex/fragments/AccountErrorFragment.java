/*
 * The AccountEvent travels in the fragment arguments as a Parcelable, so it survives when the
 * fragment is recreated. The positive button hands the event to AccountDialogFragment. The neutral
 * button posts the bare REGISTER action on the event bus. The negative button only closes the
 * dialog.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.R;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.UserAccountEvent;

/**
 * Tells a signed-out user that the action of the AccountEvent needs an account. Signing in opens
 * the sign-in dialog with the event, so the action goes on afterwards; creating an account posts
 * the REGISTER request.
 */
public class AccountErrorFragment extends BaseDialogFragment {

    public static final String TAG = "AccountErrorFragment";

    private AccountEvent accountEvent;

    public static AccountErrorFragment newInstance(AccountEvent accountEvent) {
        AccountErrorFragment fragment = new AccountErrorFragment();
        fragment.setAlertDialog(true);
        Bundle args = new Bundle();
        args.putParcelable("accountEvent", accountEvent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is read after super.onCreate because, unlike in AccountDialogFragment, the title
        // here does not depend on the event.
        accountEvent = getArguments().getParcelable("accountEvent");
        if (savedInstanceState == null) {
            setTitle(getString(getTitleResId()));
        }
    }

    @Override
    protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_error, container, false);
    }

    @Override
    protected void configureDialog(AlertDialog.Builder builder) {
        builder.setPositiveButton(R.string.login_submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The sign-in dialog gets this same event. After sign-in it reposts the event with
                // count 1, so the waiting screen can finish its action.
                FragmentUtil.showDialog(getFragmentManager(), AccountDialogFragment.newInstance(accountEvent));
            }
        });
        builder.setNeutralButton(R.string.login_create_account, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This posts the enum constant itself, not a UserAccountEvent, because the request
                // is made with the bare UserAccountAction.
                EventBusManager.post(UserAccountEvent.UserAccountAction.REGISTER);
            }
        });
        // A null listener only closes the dialog, so the pending action is dropped.
        builder.setNegativeButton(R.string.not_now, null);
    }

    @Override
    public int getTitleResId() {
        return R.string.account_error_title;
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }
}
