/*
 * Login dialog that checks a username and password on a background thread and, when they are
 * accepted, stores them and sets up the next unlock method. A click on the login button starts a
 * LoginTask with both field values, and the task calls the MraApiService login. Back on the main
 * thread it either records the login, chooses fingerprint, PIN setup or a saved password, notifies
 * the AuthCallback and dismisses, or it shows an error. rootView, loginTask and listener are
 * fields so that both the retained instance and the task can reach them.
 */
package com.aldevex.fragments;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.apis.mra.MraApiService;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.exceptions.UnauthorizedException;
import com.aldevex.models.AgentInfo;
import com.aldevex.security.AuthCallback;
import com.aldevex.security.credentials.CredentialStore;
import com.aldevex.security.credentials.FingerprintHelper;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.KeyboardPaddingHelper;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.ProgressButton;

import java.io.IOException;

public class MlsAuthenticationFragment extends BaseDialogFragment
{
	public static final String TAG = "ak";

	protected View rootView;
	protected LoginTask loginTask;
	protected AuthCallback listener;

	public static MlsAuthenticationFragment newInstance(AuthCallback callback)
	{
		MlsAuthenticationFragment retVal = new MlsAuthenticationFragment();
		retVal.setAdjustForSoftInput(true);
		retVal.setAlertDialog(true);
		// Keeps loginTask and listener across configuration changes, while onCreateDialogView still
		// runs again for the new view.
		retVal.setRetainInstance(true);
		retVal.setListener(callback);
		return retVal;
	}

	/**
	 * Inflates the view for the fragment.
	 *
	 * @param inflater           The layout inflater.
	 * @param container          An optional container view for the fragment.
	 * @param savedInstanceState A saved instance state for the fragment.
	 */
	@Override
	protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// rootView is replaced on every view creation, so the task's error handling writes into
		// the current view.
		rootView = inflater.inflate(R.layout.fragment_mls_authentication, container, false);

		if (rootView != null) {

			String username = CredentialStore.getUsername();
			final EditText usernameField = (EditText)rootView.findViewById(R.id.username);
			// A stored username is filled in and the field locked, so only the password can be
			// entered.
			if(usernameField != null && !TextUtils.isEmpty(username)) {
				usernameField.setText(username);
				usernameField.setEnabled(false);
			}

			final EditText passwordField = (EditText)rootView.findViewById(R.id.password);
			final ProgressButton loginButton = (ProgressButton)rootView.findViewById(R.id.login_button);
			if(loginButton != null) {
				// When TaskUtils.cancelIfRunning reports true for the retained task, the recreated
				// button is put back into its loading state.
				if(TaskUtils.cancelIfRunning(loginTask, false)) {
					loginButton.setIsLoading(true, "Checking credentials...");
				}
				loginButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					String un = getText(usernameField);
					String pw = getText(passwordField);
					// A click with either field empty does nothing and shows no message.
					if(!TextUtils.isEmpty(un) && !TextUtils.isEmpty(pw)) {
						loginTask = new LoginTask(loginButton);
						loginTask.execute(un, pw);
					}
					}
				});
			}
		}

		return rootView;
	}

	@Override
	public int getTitleResId() {
		return R.string.mls_login_title;
	}

	@Override
	public String getScreenTitle() {
		return TAG;
	}

	public void setListener(AuthCallback listener) {
		this.listener = listener;
	}

	/**
	 * Returns null for a null or non-TextView argument; TextUtils.isEmpty treats that null as
	 * empty, so such a click is ignored.
	 */
	protected String getText(View view) {
		String retVal = null;
		if(view != null && (view instanceof TextView)) {
			retVal = ((TextView)view).getText().toString();
		}
		return retVal;
	}

	protected void showIncorrectPassword() {
		if(rootView != null) {
			TextView passwordField = (TextView) rootView.findViewById(R.id.password);
			TextView errorMessage = (TextView) rootView.findViewById(R.id.error_text);
			if(errorMessage != null && passwordField != null) {
				// The wrong password is cleared before the error text and style are applied to the
				// field.
				passwordField.setText("");

				ViewUtils.setErrorText("Incorrect password", errorMessage);
				ViewUtils.applyErrorStyle(ViewUtils.ErrorType.Generic, errorMessage, passwordField);
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// onCancel fires only on cancelling, so a dismiss after a successful login does not report
		// a cancellation.
		if(listener != null) {
			listener.onAuthenticationCancelled();
		}
	}

	/**
	 * Runs one login attempt. onPreExecute shows the loading state, doInBackground calls
	 * authenticate off the main thread, and onPostExecute passes the result to handleAgentInfo on
	 * the main thread.
	 */
	class LoginTask extends AsyncTask<String,Void,AgentInfo>{
		private ProgressButton button;
		/**
		 * Kept from the background call so that handleAgentInfo can store the credentials after a
		 * success.
		 */
		private String username;
		private String password;
		/**
		 * True only when the login threw something other than UnauthorizedException; a null result
		 * with no exception leaves it false and is handled as a wrong password.
		 */
		private boolean loginFailed;

		public LoginTask(ProgressButton button) {
			this.button = button;
		}

		@Override
		protected void onPreExecute() {
			if(button != null) {
				button.setIsLoading(true, "Checking credentials...");
			}
		}

		@Override
		protected AgentInfo doInBackground(String... params) {
			return authenticate(params);
		}

		@Override
		protected void onPostExecute(AgentInfo agentInfo) {
			handleAgentInfo(agentInfo);
		}

		protected AgentInfo authenticate(String... params) {
			AgentInfo retVal = null;
			try {
				username = params[0];
				password = params[1];

				retVal = MraApiService.getInstance().login(username, password);
			}
			catch (IOException | AldeVexException e) {
				// Any failure returns null; one other than a refused login (401) is flagged, so
				// handleAgentInfo reports it apart from a wrong password.
				loginFailed = !(e instanceof UnauthorizedException);
				e.printStackTrace();
			}

			return retVal;
		}

		protected void handleAgentInfo(AgentInfo agentInfo) {
			if(button != null) {
				button.setIsLoading(false);
			}

			// isAcceptedLogin decides success from the returned AgentInfo, including the null
			// returned after a failure.
			boolean success = CredentialStore.isAcceptedLogin(agentInfo);
			if(success) {
				KeyboardPaddingHelper.hideKeyboard(rootView);
				CredentialStore.recordLogin(); // Don't record login attempts that fail.
				CredentialStore.setUsername(username);
				CredentialStore.getInstance().setCachedPassword(password);

				boolean hasFingerPrint = CredentialStore.hasSavedFingerPrint();
				boolean hasPin = CredentialStore.hasSecurityPin();

				// The first match wins. With no saved fingerprint, API 23 or later and fingerprint
				// available, fingerprint is enabled and the password saved; otherwise a missing
				// PIN opens PIN setup without saving the password here; otherwise the PIN is
				// marked inactive and the password saved.
				if(!hasFingerPrint && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && FingerprintHelper.isFingerprintAvailable()) {
					CredentialStore.enableFingerPrint();
					CredentialStore.persistCachedPassword();
				}
				else if(!hasPin) {
					// Show the set up security pin fragment
					MlsSecurityPinFragment fragment = MlsSecurityPinFragment.newInstance(null);
					FragmentUtil.showFragment(getFragmentManager(), fragment);
				}
				else {
					CredentialStore.setSecurityPinInactive(true);
					CredentialStore.persistCachedPassword();
				}

				if(listener != null) {
					listener.onAuthenticated();
				}

				dismiss();
			}
			else if(loginFailed) {
				TextView errorMessage = rootView == null ? null : (TextView) rootView.findViewById(R.id.error_text);
				if(errorMessage != null) {
					// A network or server failure keeps the typed password and leaves the
					// credential store untouched.
					ViewUtils.setErrorText("Unable to check credentials. Please try again.", errorMessage);
				}
			}
			else {
				// On a refused login the stored password is cleared and the field is reset.
				CredentialStore.clearPassword();
				showIncorrectPassword();
			}
		}
	}

}
