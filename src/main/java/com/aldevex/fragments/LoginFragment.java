/*
 * Signs a user in and sends password reset requests, each in its own AsyncTask whose progress
 * shows on the login button. Login failures show in the form's error text, pointed at a field
 * where one applies, while reset results appear in an alert dialog. Both tasks are cancelled in
 * onStop, and their onCancelled resets the button.
 */
package com.aldevex.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.apis.mra.MraApiService;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.UserAccountEvent;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.favorites.SessionManager;
import com.aldevex.http.LoginWebService;
import com.aldevex.models.Login;
import com.aldevex.models.ResponseStatus;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.KeyboardPaddingHelper;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.ProgressButton;

import java.io.IOException;

/**
 * Consumer sign-in with an email address and password at the brand's login URL. A success saves
 * the session (SessionManager) and posts a successful LOGIN UserAccountEvent; "create an account"
 * posts the REGISTER request, and "forgot your password" asks the server to send a reset link.
 */
public class LoginFragment extends BaseDialogFragment {

    public static final String TAG = "LoginFragment";

    /**
     * Kept for showError and for LoginTask's lookup of the password field.
     */
    protected View rootView;
    private LoginTask loginTask;
    private PasswordResetTask resetTask;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login, container, false);

        final EditText usernameField = (EditText) rootView.findViewById(R.id.username);
        final EditText passwordField = (EditText) rootView.findViewById(R.id.password);
        // Prefills the username that SessionManager last saved.
        String username = SessionManager.getUsername();
        if (!TextUtils.isEmpty(username)) {
            usernameField.setText(username);
        }

        final ProgressButton loginButton = (ProgressButton) rootView.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameField.getText().toString().trim();
                // The username is trimmed, but the password is used as typed.
                String password = passwordField.getText().toString();
                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                    // The error points at the username field when it is empty, and otherwise at
                    // the password field.
                    showError(getString(R.string.login_enter_credentials),
                            TextUtils.isEmpty(username) ? usernameField : passwordField);
                } else if (!TaskUtils.cancelIfRunning(loginTask, false)) {
                    KeyboardPaddingHelper.hideKeyboard(v);
                    loginTask = new LoginTask(loginButton);
                    loginTask.execute(username, password);
                }
            }
        });

        rootView.findViewById(R.id.forgot_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameField.getText().toString().trim();
                if (TextUtils.isEmpty(username)) {
                    showError(getString(R.string.password_reset_enter_username), usernameField);
                } else if (!TaskUtils.cancelIfRunning(resetTask, false)) {
                    // The reset borrows the login button to show its progress.
                    resetTask = new PasswordResetTask(loginButton);
                    resetTask.execute(username);
                }
            }
        });

        rootView.findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegisterSelected();
            }
        });

        TextView title = (TextView) rootView.findViewById(R.id.fragment_title);
        title.setText(getTitleResId());
        // An alert dialog shows the title in its own title bar.
        title.setVisibility(isAlertDialog() ? View.GONE : View.VISIBLE);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is set only on first creation, not on a restore with saved state.
        if (savedInstanceState == null && isAlertDialog()) {
            setTitle(getString(getTitleResId()));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A login or reset cut off here is not resumed; the user has to tap again.
        TaskUtils.cancelIfRunning(loginTask, true);
        TaskUtils.cancelIfRunning(resetTask, true);
    }

    @Override
    public int getTitleResId() {
        return R.string.login_title;
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    protected void onLoginSucceeded() {
        EventBusManager.post(new UserAccountEvent(UserAccountEvent.UserAccountAction.LOGIN,
                UserAccountEvent.UserAccountResult.SUCCESSFUL, false));
    }

    protected void onRegisterSelected() {
        EventBusManager.post(UserAccountEvent.UserAccountAction.REGISTER);
    }

    private void showError(String message, View field) {
        TextView errorText = (TextView) rootView.findViewById(R.id.error_text);
        ViewUtils.setErrorText(message, errorText, field);
        ViewUtils.applyErrorStyle(ViewUtils.ErrorType.Generic, errorText, field);
    }

    /**
     * Returns the exception of a failed request, or null; a refused login leaves loginRefused set.
     */
    class LoginTask extends AsyncTask<String, Void, Exception> {
        private final ProgressButton button;
        /**
         * Tells a server refusal apart from a failed request, which comes back as the returned
         * exception.
         */
        private boolean loginRefused;

        LoginTask(ProgressButton button) {
            this.button = button;
        }

        @Override
        protected void onPreExecute() {
            button.setIsLoading(true, getString(R.string.authenticating));
        }

        @Override
        protected Exception doInBackground(String... params) {
            try {
                Login login = new LoginWebService().login(params[0], params[1]);
                // Only the status "success" counts; a null login or any other status sets
                // loginRefused.
                if (login != null && "success".equals(login.getStatus())) {
                    SessionManager.saveLogin(params[0], params[1], login, true);
                } else {
                    loginRefused = true;
                }
                return null;
            } catch (IOException | AldeVexException e) {
                return e;
            }
        }

        @Override
        protected void onCancelled(Exception error) {
            // A cancelled task only restores the button and shows no message.
            button.setIsLoading(false);
        }

        @Override
        protected void onPostExecute(Exception error) {
            button.setIsLoading(false);
            if (error != null) {
                // An IOException shows network_problem and an AldeVexException shows its own
                // message, neither pointed at a field.
                showError(error instanceof IOException ? getString(R.string.network_problem) : error.getMessage(), null);
            } else if (loginRefused) {
                // A refused login marks the password field.
                showError(getString(R.string.login_failed), rootView.findViewById(R.id.password));
            } else {
                onLoginSucceeded();
            }
        }
    }

    class PasswordResetTask extends AsyncTask<String, Void, ResponseStatus> {
        private final ProgressButton button;

        PasswordResetTask(ProgressButton button) {
            this.button = button;
        }

        @Override
        protected void onPreExecute() {
            button.setIsLoading(true, getString(R.string.password_reset_sending));
        }

        @Override
        protected ResponseStatus doInBackground(String... params) {
            return MraApiService.getInstance().requestPasswordReset(params[0]);
        }

        @Override
        protected void onCancelled(ResponseStatus response) {
            button.setIsLoading(false);
        }

        @Override
        protected void onPostExecute(ResponseStatus response) {
            button.setIsLoading(false);
            // Status "success" shows the message; for a failure, the error shows when it has text
            // and the message shows when it does not.
            String message = "success".equals(response.getStatus()) || TextUtils.isEmpty(response.getError())
                    ? response.getMessage() : response.getError();
            showAlertDialog(getString(R.string.password_reset_title), message, false);
        }
    }
}
