/*
 * Runs one fingerprint scan, tied to the fingerprint key's cipher, for as long as the dialog is
 * resumed. onResume starts the scan and onPause cancels it, so each return to the screen begins a
 * new one. The scan's callbacks and the dialog's buttons all end in one of the listener's three
 * outcomes: the reopened session, verify, or onAuthenticationCancelled.
 */
package com.aldevex.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.security.AuthCallback;
import com.aldevex.security.credentials.CredentialStore;
import com.aldevex.security.credentials.FingerprintHelper;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Unlocks the saved MLS login with the fingerprint saved for it. A recognized print opens the MLS
 * session again and reports onAuthenticated; when the fingerprint can't be used any more (no
 * reader or print, a key made invalid by a new print, too many attempts) it is switched off and
 * verify asks for the PIN or password instead; cancelling reports onAuthenticationCancelled.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintDialogFragment extends BaseDialogFragment {

    /**
     * Also serves as the screen title, which FragmentUtil uses as this dialog's fragment tag.
     */
    public static final String TAG = "FingerprintDialogFragment";

    /**
     * Must be set before the dialog shows, since every outcome calls it without a null check.
     */
    private AuthCallback listener;
    /**
     * Non-null only while a scan is running, from onResume until onPause.
     */
    private CancellationSignal cancellationSignal;
    private TextView messageView;

    public static FingerprintDialogFragment newInstance(AuthCallback listener) {
        FingerprintDialogFragment fragment = new FingerprintDialogFragment();
        fragment.setAlertDialog(true);
        // Keeps the listener across configuration changes.
        fragment.setRetainInstance(true);
        fragment.setListener(listener);
        return fragment;
    }

    public void setListener(AuthCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is set only on first creation, not when the fragment is restored from saved
        // state.
        if (savedInstanceState == null) {
            setTitle(getString(getTitleResId()));
        }
    }

    @Override
    protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is the TextView itself, which shows the failure and help messages.
        messageView = (TextView) inflater.inflate(R.layout.fragment_fingerprint, container, false);
        return messageView;
    }

    @Override
    protected void configureDialog(AlertDialog.Builder builder) {
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onAuthenticationCancelled();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        FingerprintManager fingerprintManager = FingerprintHelper.getFingerprintManager(getActivity());
        // Stays null when the key can't be loaded, which sends the flow to onFingerprintUnusable.
        Cipher cipher = null;
        try {
            cipher = FingerprintHelper.getCipher();
        } catch (GeneralSecurityException | IOException e) {
            // No usable key: handled like an invalidated one below.
        }

        if (fingerprintManager == null || cipher == null) {
            onFingerprintUnusable();
            return;
        }

        // A new signal is made on each resume because a cancelled CancellationSignal stays
        // cancelled.
        cancellationSignal = new CancellationSignal();
        fingerprintManager.authenticate(new FingerprintManager.CryptoObject(cipher), cancellationSignal, 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        // Records the login and dismisses the dialog first; reopenSession then
                        // reports the result to the listener.
                        CredentialStore.recordLogin();
                        dismiss();
                        CredentialStore.reopenSession(listener);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // The scan keeps running after an unrecognized print, so the user can try
                        // again.
                        messageView.setText(R.string.fingerprint_not_recognized);
                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                        messageView.setText(helpString);
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // Cancelled by onPause or the user; any other error ends fingerprint use.
                        if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED
                                && errorCode != FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED) {
                            // Errors such as lockout or unavailable hardware end up here.
                            onFingerprintUnusable();
                        }
                    }
                }, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (cancellationSignal != null) {
            // Cancelling makes the scan report FINGERPRINT_ERROR_CANCELED, which the callback
            // ignores. Clearing the field stops a later pause from cancelling the same signal
            // again.
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Covers the back key and touches outside the dialog; the Cancel button reports through
        // configureDialog instead.
        listener.onAuthenticationCancelled();
    }

    @Override
    public int getTitleResId() {
        return R.string.fingerprint_dialog_title;
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    private void onFingerprintUnusable() {
        // Fingerprint is switched off before dismissing, and only then is the listener asked to
        // verify with the PIN or password.
        CredentialStore.disableFingerPrint();
        dismiss();
        listener.verify();
    }
}
