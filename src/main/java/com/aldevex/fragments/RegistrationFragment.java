/*
 * Validates a four-field sign-up form and sends it to the server on a background task. A button
 * tap reads the fields, then marks the first empty one or a malformed email address. If both
 * checks pass, it starts a RegisterTask unless one is already busy. The task posts the form and
 * reads the reply as a Login. On failure it returns a message that onPostExecute shows in the
 * error text. On success the dialog is closed and the account event follows. onStop cancels a task
 * still running, and onCancelled only turns off the button's progress state.
 */
package com.aldevex.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.apis.mra.parsers.AgentInfoParser;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.UserAccountEvent;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.favorites.SessionManager;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtils;
import com.aldevex.models.Login;
import com.aldevex.parsers.LoginParser;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.KeyboardPaddingHelper;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.ProgressButton;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates a consumer account. The server answers like a login, so a new account is signed in at
 * once: the session is saved (SessionManager) and a successful REGISTER UserAccountEvent posted.
 */
public class RegistrationFragment extends BaseDialogFragment {

    public static final String TAG = "RegistrationFragment";

    private View rootView;
    private RegisterTask registerTask;

    public static RegistrationFragment newInstance() {
        return new RegistrationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is set only on first creation (no saved state), and only in alert dialog mode.
        if (savedInstanceState == null && isAlertDialog()) {
            setTitle(getString(getTitleResId()));
        }
    }

    @Override
    protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_registration, container, false);

        final EditText firstNameField = (EditText) rootView.findViewById(R.id.first_name);
        final EditText lastNameField = (EditText) rootView.findViewById(R.id.last_name);
        final EditText emailField = (EditText) rootView.findViewById(R.id.username);
        final EditText passwordField = (EditText) rootView.findViewById(R.id.password);
        final ProgressButton registerButton = (ProgressButton) rootView.findViewById(R.id.register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String firstName = firstNameField.getText().toString().trim();
                String lastName = lastNameField.getText().toString().trim();
                String email = emailField.getText().toString().trim();
                String password = passwordField.getText().toString();

                // Fields are checked in form order and the first empty one is marked. For example,
                // with last name and password both empty, lastNameField gets the error. The
                // password is not trimmed, so a password of spaces passes this check.
                EditText missing = TextUtils.isEmpty(firstName) ? firstNameField
                        : TextUtils.isEmpty(lastName) ? lastNameField
                        : TextUtils.isEmpty(email) ? emailField
                        : TextUtils.isEmpty(password) ? passwordField : null;
                if (missing != null) {
                    showError(getString(R.string.registration_missing_fields), missing);
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    showError(getString(R.string.registration_invalid_email), emailField);
                } else if (!TaskUtils.cancelIfRunning(registerTask, false)) {
                    KeyboardPaddingHelper.hideKeyboard(v);
                    registerTask = new RegisterTask(registerButton);
                    registerTask.execute(firstName, lastName, email, password);
                }
            }
        });

        TextView title = (TextView) rootView.findViewById(R.id.fragment_title);
        // In alert dialog mode the dialog carries the title set in onCreate, so the layout's own
        // title is hidden to avoid showing it twice.
        title.setVisibility(isAlertDialog() ? View.GONE : View.VISIBLE);
        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        TaskUtils.cancelIfRunning(registerTask, true);
    }

    @Override
    public int getTitleResId() {
        return R.string.registration_title;
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    /**
     * Writes the message into the shared error text and gives both that text and the field the
     * generic error style.
     */
    private void showError(String message, View field) {
        TextView errorText = (TextView) rootView.findViewById(R.id.error_text);
        ViewUtils.setErrorText(message, errorText, field);
        ViewUtils.applyErrorStyle(ViewUtils.ErrorType.Generic, errorText, field);
    }

    /**
     * Takes first name, last name, email address and password; returns null on success, or the
     * message to show.
     */
    class RegisterTask extends AsyncTask<String, Void, String> {
        private final ProgressButton button;
        private final String failedMessage;
        private final String networkMessage;

        /**
         * Both messages are read here, on the calling thread while the fragment is attached, so
         * doInBackground needs no fragment resources to report a failure.
         */
        RegisterTask(ProgressButton button) {
            this.button = button;
            failedMessage = getString(R.string.registration_failed);
            networkMessage = getString(R.string.network_problem);
        }

        @Override
        protected void onPreExecute() {
            button.setIsLoading(true, getString(R.string.registration_creating));
        }

        @Override
        protected String doInBackground(String... params) {
            // The params order must match the execute call in the click handler: first name, last
            // name, email, password.
            Map<String, String> form = new HashMap<String, String>();
            form.put("first_name", params[0]);
            form.put("last_name", params[1]);
            form.put("email", params[2]);
            form.put("password", params[3]);
            try {
                String url = BaseApplication.getInstance().getString(R.string.user_registration_url);
                String result = HttpUtils.readStreamToString(BaseHttpService.getInstance().postForStream(url, form));
                Login login = new LoginParser().parse(result);
                // Only a parsed Login whose status is exactly "success" counts. A null Login, or
                // any other status, falls through to the error message.
                if (login != null && "success".equals(login.getStatus())) {
                    // The email address and password just sent become the saved login.
                    SessionManager.saveLogin(params[2], params[3], login, true);
                    return null;
                }
                // The reason for a refusal is the response's error_message.
                String errorMessage = new AgentInfoParser().parseAgentJson(result).getErrorMessage();
                // A missing or empty error_message gives the generic registration_failed text.
                return TextUtils.isEmpty(errorMessage) ? failedMessage : errorMessage;
            } catch (IOException e) {
                // IOException maps to the network message and AldeVexException to its own message.
                // Other exceptions are not caught here.
                return networkMessage;
            } catch (AldeVexException e) {
                return e.getMessage();
            }
        }

        @Override
        protected void onCancelled(String error) {
            button.setIsLoading(false);
        }

        @Override
        protected void onPostExecute(String error) {
            button.setIsLoading(false);
            if (error != null) {
                // A server or network error is tied to no single field.
                showError(error, null);
                return;
            }
            // Closed first: the screen may change the back stack when it hears of the new account.
            dismissDialog();
            EventBusManager.post(new UserAccountEvent(UserAccountEvent.UserAccountAction.REGISTER,
                    UserAccountEvent.UserAccountResult.SUCCESSFUL, false));
        }
    }
}
