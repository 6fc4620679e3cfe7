/*
 * Login form dialog whose labels, prefilled username, title and error message come from a JSON
 * form object. buildArguments copies those strings into the fragment arguments, and
 * onCreateDialogView applies each non-empty one to its view. The login button runs validateInput
 * and then submitCredentials, which shows a loading state and hands the texts to the
 * OnLoginListener. Checking the credentials is left to the listener; the view fields are kept so
 * that validation, submission and hidePassword can reach them after creation.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.ProgressButton;

public class MlsLoginFragment extends BaseDialogFragment
{
	/**
	 * TAG is used to identify the fragment when using the fragment manager.
	 */
	public static final String TAG = "aj";

	/**
	 * Interface to define callback methods for the Activity/Fragment listening for user authentication
	 * information.
	 */
	public interface OnLoginListener
	{
		/**
		 * Receives the typed MLS ID and password as plain strings once validateInput has passed.
		 */
		public void onLogin(String mlsId, String password);
	}

	/**
	 * May be null, in which case submitting only shows the loading state.
	 */
	private OnLoginListener listener;

	protected TextView mlsIdField;
	protected TextView passwordField;
	protected ProgressButton loginButton;
	/**
	 * Taken from the layout during view creation; validateInput writes its messages here.
	 */
	private TextView errorText;

	/**
	 * Method used to create a new instance of the fragment.
	 * @param formData The JsonObject that holds the form data from the mls json object.
	 */
	public static MlsLoginFragment newInstance(JsonObject formData)
	{
		MlsLoginFragment fragment = new MlsLoginFragment();

		Bundle args = buildArguments(formData);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Copies seven keys from the JSON object into a Bundle under the same names, leaving out any
	 * key that is absent or JSON null; a null object gives an empty Bundle. Values are read with
	 * getAsString, so a number such as 42 is stored as "42".
	 */
	protected static Bundle buildArguments(JsonObject formData)
	{
		Bundle args = new Bundle();

		if (formData != null) {
			String key = "hint-text";
			if (formData.has(key)) {
				JsonElement hintText = formData.get(key);
				if (!hintText.isJsonNull()) {
					args.putString(key, hintText.getAsString());
				}
			}

			key = "password-label";
			if (formData.has(key)) {
				JsonElement passwordLbl = formData.get(key);
				if (!passwordLbl.isJsonNull()) {
					args.putString(key, passwordLbl.getAsString());
				}
			}

			key = "username-label";
			if (formData.has(key)) {
				JsonElement usernameLbl = formData.get(key);
				if (!usernameLbl.isJsonNull()) {
					args.putString(key, usernameLbl.getAsString());
				}
			}

			key = "username";
			if (formData.has(key)) {
				JsonElement usernameValue = formData.get(key);
				if (!usernameValue.isJsonNull()) {
					args.putString(key, usernameValue.getAsString());
				}
			}

			key = "log-in-label";
			if (formData.has(key)) {
				JsonElement loginBtnLbl = formData.get(key);
				if (!loginBtnLbl.isJsonNull()) {
					args.putString(key, loginBtnLbl.getAsString());
				}
			}

			key = "title";
			if (formData.has(key)) {
				JsonElement titleLbl = formData.get(key);
				if (!titleLbl.isJsonNull()) {
					args.putString(key, titleLbl.getAsString());
				}
			}

			key = "error-message";
			if (formData.has(key)) {
				JsonElement errorMessage = formData.get(key);
				if (!errorMessage.isJsonNull()) {
					args.putString(key, errorMessage.getAsString());
				}
			}
		}

		return args;
	}

	@Override
	protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_mls_account, container, false);

		if (rootView != null) {
			String hintLabel = getArgument("hint-text");
			TextView hintText = (TextView) rootView.findViewById(R.id.password_hint_text);
			// The hint view is made visible only when a hint was given; otherwise it keeps its
			// layout visibility.
			if (hintText != null && !TextUtils.isEmpty(hintLabel)) {
				hintText.setVisibility(View.VISIBLE);
				hintText.setText(hintLabel);
			}

			TextView titleView = (TextView) rootView.findViewById(R.id.fragment_title);
			String titleText = getArgument("title");
			if (titleView != null && !TextUtils.isEmpty(titleText)) {
				titleView.setText(titleText);
			}

			errorText = (TextView) rootView.findViewById(R.id.error_text);
			String errorMessage = getArgument("error-message");
			// An error message in the form data is shown as soon as the form opens.
			if (errorText != null && !TextUtils.isEmpty(errorMessage)) {
				errorText.setText(errorMessage);
				errorText.setVisibility(View.VISIBLE);
			}

			mlsIdField = (TextView) rootView.findViewById(R.id.mls_id_field);
			if (mlsIdField != null) {
				String usernameLabel = getArgument("username-label");
				if (!TextUtils.isEmpty(usernameLabel)) {
					// The username label becomes the ID field's hint, which validateInput later
					// uses as the field's name in its messages.
					mlsIdField.setHint(usernameLabel);
				}

				String username = getArgument("username");
				if (!TextUtils.isEmpty(username)) {
					mlsIdField.setText(username);
				}
			}

			passwordField = (TextView) rootView.findViewById(R.id.password_field);
			String passwordLabel = getArgument("password-label");
			if (passwordField != null && !TextUtils.isEmpty(passwordLabel)) {
				passwordField.setHint(passwordLabel);
			}

			loginButton = (ProgressButton) rootView.findViewById(R.id.login_button);
			if (loginButton != null) {
				String buttonLabel = getArgument("log-in-label");
				if (!TextUtils.isEmpty(buttonLabel)) {
					loginButton.setText(buttonLabel);
				}

				loginButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (validateInput()) {
							// A field missing from the layout is submitted as an empty string.
							CharSequence mlsId = (mlsIdField != null) ? mlsIdField.getText() : "";
							CharSequence password = (passwordField != null) ? passwordField.getText() : "";

							submitCredentials(mlsId, password);
						}
					}
				});
			}

			// Focus goes to the ID field after a 500 ms delay.
			ViewUtils.requestFocus(getActivity(), mlsIdField, true, 500L);
		}

		return rootView;
	}

	@Override
	public String getScreenTitle()
	{
		return TAG;
	}

	/**
	 * Used by the container Activity to receive notifications.
	 * @param listener Any listener for this fragment.
	 */
	public void setListener(OnLoginListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Calls ViewUtils.requestFocus on the password field with false and no delay, the opposite
	 * flag and delay to the ID field call made at creation.
	 */
	public void hidePassword() {
		ViewUtils.requestFocus(getActivity(), passwordField, false, 0L);
	}

	private String getArgument(String key)
	{
		Bundle args = getArguments();
		// Returns "" for a missing key and null when there are no arguments; callers catch both
		// with TextUtils.isEmpty.
		return (args != null) ? args.getString(key, "") : null;
	}

	/**
	 * Checks that both fields are filled and names each field by its upper-cased hint. It reports
	 * only the first matching case: both empty, ID empty, or password empty. With hints "MLS ID"
	 * and "Password" and both fields empty, the message is "Enter your MLS ID and PASSWORD".
	 * Returns true when either field is missing from the layout.
	 */
	boolean validateInput()
	{
		boolean retval = true;

		if (mlsIdField != null && passwordField != null) {
			CharSequence mlsId = mlsIdField.getText();
			CharSequence password = passwordField.getText();

			String mlsIdLbl = mlsIdField.getHint().toString().toUpperCase();
			if (TextUtils.isEmpty(mlsIdLbl)) {
				mlsIdLbl = "MLS ID";
			}

			String passwordLbl = passwordField.getHint().toString().toUpperCase();
			if (TextUtils.isEmpty(passwordLbl)) {
				// These fallbacks apply only to an empty hint; the "password" fallback stays lower
				// case because it is not upper-cased.
				passwordLbl = "password";
			}

			if (TextUtils.isEmpty(mlsId) && TextUtils.isEmpty(password)) {
				String message = String.format("Enter your %s and %s", mlsIdLbl, passwordLbl);
				// Both fields take the error style, but the message is attached to the ID field.
				ViewUtils.applyErrorStyle(ViewUtils.ErrorType.Generic, errorText, mlsIdField);
				ViewUtils.applyErrorStyle(ViewUtils.ErrorType.Generic, errorText, passwordField);
				ViewUtils.setErrorText(message, errorText, mlsIdField);
				retval = false;
			}
			else if (TextUtils.isEmpty(mlsId)) {
				String message = String.format("Enter your %s", mlsIdLbl);
				ViewUtils.applyErrorStyle(ViewUtils.ErrorType.Generic, errorText, mlsIdField);
				ViewUtils.setErrorText(message, errorText, mlsIdField);
				retval = false;
			}
			else if (TextUtils.isEmpty(password)) {
				String message = String.format("Enter a %s", passwordLbl);
				ViewUtils.applyErrorStyle(ViewUtils.ErrorType.Generic, errorText, passwordField);
				ViewUtils.setErrorText(message, errorText, passwordField);
				retval = false;
			}
		}

		return retval;
	}

	void submitCredentials(CharSequence mlsId, CharSequence password)
	{
		// Does nothing once the fragment has no view, so a late click cannot update released views
		// or call the listener.
		if (getView() == null) {
			return;
		}

		if (loginButton != null) {
			// The button stays in its loading state after this; nothing in this method resets it.
			loginButton.setIsLoading(true, getString(R.string.checking_your_credentials));
		}

		if (listener != null) {
			listener.onLogin(mlsId.toString(), password.toString());
		}
	}

	@Override
	public int getTitleResId()
	{
		return 0;
	}
}
