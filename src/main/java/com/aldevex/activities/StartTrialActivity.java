/*
 * Collects an email address and asks the server to start a trial for the signed-in account.
 * onCreate prefills the field, wires the start button to a BeginTrialTask, and wires cancel to
 * finish. The beginTrialTask field is shared between the click handler and the task. It stays
 * non-null for the whole time a request runs, so extra taps do nothing. onPostExecute clears it
 * and either finishes with RESULT_OK or shows the error and lets the user try again.
 */
package com.aldevex.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.apis.mra.MraApiService;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.widgets.ProgressButton;

import java.io.IOException;

/**
 * Offers a free trial to an account that has no subscription yet (extra "trialEmail", the name
 * the account signed in with). The server starts the trial for that account and the email
 * address entered here; the activity finishes with RESULT_OK once it has, and with
 * RESULT_CANCELED when the user declines.
 */
public class StartTrialActivity extends BaseActivity {

    /**
     * Sent with every request, along with the address typed in the field.
     */
    private String username;
    /**
     * Non-null only while a request is in flight, which is what stops a second request from
     * starting.
     */
    private BeginTrialTask beginTrialTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout is shared, so the title, message and button texts are set in code below.
        setContentView(R.layout.activity_licence_notice);

        username = getIntent().getStringExtra("trialEmail");

        ((TextView) findViewById(android.R.id.title)).setText(R.string.start_trial_title);
        ((TextView) findViewById(android.R.id.message)).setText(R.string.start_trial_message);
        final EditText emailField = (EditText) findViewById(R.id.email_address);
        // The field is only prefilled on first creation, so after recreation the text restored by
        // the EditText is not overwritten.
        if (savedInstanceState == null) {
            emailField.setText(username);
        }

        final ProgressButton startButton = (ProgressButton) findViewById(R.id.action_button);
        startButton.setText(R.string.start_trial_button);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means an address of only spaces counts as empty and shows the prompt
                // instead of a request.
                String email = emailField.getText().toString().trim();
                if (TextUtils.isEmpty(email)) {
                    showError(getString(R.string.enter_email_address), false);
                } else if (beginTrialTask == null) {
                    // The field is set before execute, so the guard above already holds while
                    // onPreExecute runs.
                    beginTrialTask = new BeginTrialTask(startButton);
                    beginTrialTask.execute(email);
                }
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Returns null once the trial has started, or the exception of the refusal.
     */
    class BeginTrialTask extends AsyncTask<String, Void, Exception> {
        private final ProgressButton button;

        BeginTrialTask(ProgressButton button) {
            this.button = button;
        }

        @Override
        protected void onPreExecute() {
            // The button stays in its loading state until onPostExecute turns it off, whatever the
            // outcome.
            button.setIsLoading(true, getString(R.string.starting_trial));
        }

        @Override
        protected Exception doInBackground(String... params) {
            try {
                // params[0] is the trimmed address from the click handler.
                MraApiService.getInstance().beginTrial(username, params[0]);
                return null;
            } catch (IOException | AldeVexException e) {
                // Only these two exception types become a result. Any other exception is thrown
                // from the background thread.
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception error) {
            // The field is cleared first, so after a failure the next tap can start a new request.
            beginTrialTask = null;
            button.setIsLoading(false);
            if (error == null) {
                setResult(RESULT_OK);
                finish();
            } else {
                // A network failure shows a fixed message. A server refusal shows the message
                // carried by the AldeVexException.
                showError(error instanceof IOException ? getString(R.string.network_problem) : error.getMessage(), false);
            }
        }
    }
}
