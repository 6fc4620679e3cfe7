/*
 * Shows a notice whose title and message come from the overridable getTitleId and getMessageId,
 * with an email field prefilled from the intent on first creation only. The email button starts
 * one NotifyTask at a time: it runs sendNotice off the main thread, and on return the task clears
 * itself and shows either a sent confirmation or an error. Subclasses change the text and the
 * server call by overriding those three hooks.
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
 * Tells the user that the account's trial has ended (extra "trialEmail") and asks the server to
 * email how to subscribe. The account stays locked: the caller signs it out when this finishes.
 */
public class ExpiredTrialActivity extends BaseActivity {

    /**
     * Non-null while a request is in flight; the click handler checks it so repeated taps send
     * only once, and onPostExecute clears it so a later tap can try again.
     */
    private NotifyTask notifyTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licence_notice);

        ((TextView) findViewById(android.R.id.title)).setText(getTitleId());
        ((TextView) findViewById(android.R.id.message)).setText(getMessageId());
        final EditText emailField = (EditText) findViewById(R.id.email_address);
        // Only on first creation: after a recreation the EditText restores what the user typed,
        // and the extra would otherwise overwrite it.
        if (savedInstanceState == null) {
            emailField.setText(getIntent().getStringExtra("trialEmail"));
        }

        final ProgressButton emailButton = (ProgressButton) findViewById(R.id.action_button);
        emailButton.setText(R.string.email_me_button);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so an input of only spaces counts as empty and shows the enter-address
                // error instead of reaching the server.
                String email = emailField.getText().toString().trim();
                if (TextUtils.isEmpty(email)) {
                    showError(getString(R.string.enter_email_address), false);
                } else if (notifyTask == null) {
                    notifyTask = new NotifyTask(emailButton, email);
                    notifyTask.execute();
                }
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected int getTitleId() {
        return R.string.expired_trial_title;
    }

    protected int getMessageId() {
        return R.string.expired_trial_message;
    }

    /**
     * Called from doInBackground, so it runs on a worker thread and must not touch views.
     */
    protected void sendNotice(String emailAddress) throws AldeVexException, IOException {
        MraApiService.getInstance().notifyExpiredTrial(emailAddress);
    }

    /**
     * Returns null once the server has taken the request, or the exception of the refusal.
     */
    class NotifyTask extends AsyncTask<Void, Void, Exception> {
        private final ProgressButton button;
        private final String emailAddress;

        NotifyTask(ProgressButton button, String emailAddress) {
            this.button = button;
            this.emailAddress = emailAddress;
        }

        @Override
        protected void onPreExecute() {
            button.setIsLoading(true, getString(R.string.sending_email));
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                sendNotice(emailAddress);
                return null;
            } catch (IOException | AldeVexException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception error) {
            notifyTask = null;
            button.setIsLoading(false);
            if (error == null) {
                showDialog(getString(R.string.email_sent_title), getString(R.string.email_sent_message, emailAddress), true);
            } else {
                // Any IOException gets the generic network text, while an AldeVexException shows
                // its own message.
                showError(error instanceof IOException ? getString(R.string.network_problem) : error.getMessage(), false);
            }
        }
    }
}
