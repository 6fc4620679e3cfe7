/*
 * A form that sends either a contact message or app feedback, depending on the checked radio
 * button. showFields hides the name and email fields for feedback, and send validates only the
 * fields in use before starting a SendTask. In the background the task calls one of two HTTP
 * services and turns failures into false. onPostExecute hands the result to onSent, which then
 * either shows an error or logs the event, confirms with a toast and closes the dialog. sendTask
 * is the one send in flight; onStop cancels it.
 */
package com.aldevex.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.favorites.SessionManager;
import com.aldevex.http.ContactHttpService;
import com.aldevex.http.FeedbackHttpService;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.Logger;
import com.aldevex.util.ShareUtils;
import com.aldevex.widgets.ProgressButton;

import java.io.IOException;

/**
 * The "Contact Us" screen of the menu. It sends either a message to the office (name, email and
 * message, to "mraContactUrl") or feedback on the app (to "mraAppFeedbackUrl").
 */
public class ContactUsFragment extends BaseDialogFragment
{
	public static final String TAG = ContactUsFragment.class.getSimpleName();

	private RadioGroup kindGroup;
	private EditText nameText;
	private EditText emailText;
	private EditText messageText;
	private ProgressButton sendButton;
	/**
	 * The send in flight, replaced by each send that passes validation.
	 */
	private SendTask sendTask;

	public static ContactUsFragment newInstance()
	{
		return new ContactUsFragment();
	}

	@Override
	public int getTitleResId()
	{
		return R.string.menu_contact_us;
	}

	@Override
	public String getScreenTitle()
	{
		return TAG;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// This stops a send when the screen stops; onPostExecute also drops results once the
		// fragment has no activity.
		TaskUtils.cancelIfRunning(sendTask, true);
	}

	@Override
	protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_contact_us, container, false);

		kindGroup = (RadioGroup)v.findViewById(R.id.contact_kind);
		nameText = (EditText)v.findViewById(R.id.contact_name);
		emailText = (EditText)v.findViewById(R.id.contact_email);
		messageText = (EditText)v.findViewById(R.id.contact_message);
		sendButton = (ProgressButton)v.findViewById(R.id.btn_contact_send);

		// The fields are prefilled only on first creation; after a restore the EditTexts keep what
		// the user typed.
		if(savedInstanceState == null)
		{
			// The saved "agentName" preference, or empty when none is stored.
			nameText.setText(BaseApplication.getAppPrefs().getString("agentName", ""));

			String username = SessionManager.getUsername();
			// The login username is used as the email only when it is a valid address.
			if(ShareUtils.isValidEmail(username))
				emailText.setText(username);
		}

		kindGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				showFields();
			}
		});
		// This is called once here, because the listener fires only on changes and the initial
		// choice also needs its fields set.
		showFields();

		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				send();
			}
		});

		return v;
	}

	private boolean isFeedback()
	{
		return kindGroup.getCheckedRadioButtonId() == R.id.radio_app_feedback;
	}

	/**
	 * App feedback needs only the message; a contact message also needs who sends it.
	 */
	private void showFields()
	{
		// Hidden fields are also skipped by the checks in send.
		int visibility = isFeedback() ? View.GONE : View.VISIBLE;
		nameText.setVisibility(visibility);
		emailText.setVisibility(visibility);
		messageText.setHint(isFeedback() ? R.string.contact_feedback_hint : R.string.contact_message_hint);
	}

	private void send()
	{
		// A true result ends the tap without starting a second send.
		if(TaskUtils.cancelIfRunning(sendTask, false))
			return;

		String name = nameText.getText().toString().trim();
		String email = emailText.getText().toString().trim();
		String message = messageText.getText().toString().trim();

		// The checks run in order (name, email, message) and stop at the first failure, so only
		// one field shows an error at a time.
		if(!isFeedback() && TextUtils.isEmpty(name))
		{
			nameText.setError(getString(R.string.contact_missing_name));
			return;
		}

		if(!isFeedback() && !ShareUtils.isValidEmail(email))
		{
			emailText.setError(getString(R.string.contact_invalid_email));
			return;
		}

		if(TextUtils.isEmpty(message))
		{
			messageText.setError(getString(R.string.contact_missing_message));
			return;
		}

		// The button shows its loading state until onSent resets it.
		sendButton.setIsLoading(true, getString(R.string.contact_sending));

		// The kind is captured now, so the request and the analytics event match the choice at the
		// moment of sending even if the radio button changes later.
		sendTask = new SendTask(isFeedback(), name, email, message);
		sendTask.execute();
	}

	private void onSent(boolean feedback, boolean sent)
	{
		sendButton.setIsLoading(false);

		if(!sent)
		{
			// The dialog stays open with the entered text, so the user can try again.
			showErrorMessage(getString(R.string.contact_not_sent), false);
			return;
		}

		HsAnalytics.logEvent("menu", feedback ? "send app feedback" : "send contact us");
		Toast.makeText(getActivity(), R.string.contact_sent, Toast.LENGTH_LONG).show();
		// On success the dialog closes.
		dismissDialog();
	}

	private class SendTask extends AsyncTask<Void, Void, Boolean>
	{
		private final boolean feedback;
		private final String name;
		private final String email;
		private final String message;

		SendTask(boolean feedback, String name, String email, String message)
		{
			this.feedback = feedback;
			this.name = name;
			this.email = email;
			this.message = message;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				// Each service's own boolean result is returned; feedback sends only the message,
				// without name or email.
				return feedback ? new FeedbackHttpService().sendFeedback(message)
						: new ContactHttpService().sendContactMessage(name, email, message);
			}
			catch(IOException | AldeVexException e)
			{
				// Network and app errors both become false, so onSent shows the same error for
				// either.
				Logger.error(TAG, "The message could not be sent", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean sent)
		{
			// Once the fragment is detached there is nothing to update, so the result is dropped.
			if(getActivity() != null)
				onSent(feedback, sent);
		}
	}
}
