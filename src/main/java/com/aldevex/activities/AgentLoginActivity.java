/*
 * Signs an agent in with a username and password and reports the outcome to the calling activity
 * through setResult. The login button checks both fields, then LoginTask runs AuthManager.login
 * off the main thread and handleLoginResult finishes with RESULT_OK, shows the error, or sends
 * expired accounts to a trial or subscription screen whose result comes back in onActivityResult.
 * The returnToHome flag, set in onCreate from the saved role or the interface version, decides
 * whether going back also sends the user to the home screen.
 */
package com.aldevex.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.ExpiredSubscriptionException;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.security.AuthManager;

import java.io.IOException;

public class AgentLoginActivity extends BaseActivity {
	private static final String TAG = "AgentLoginActivity";
	/**
	 * Copied from the text fields on each click so LoginTask can read them on its background
	 * thread.
	 */
	private String username, password;
	private ProgressDialog progressDialog;
	/**
	 * returnToHome stays true unless onCreate finds a non-agent role or interface version 2.
	 */
	private boolean savePassword = true, returnToHome = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agent_login);

		ImageView logo = (ImageView) findViewById(R.id.logo);
		if(logo != null) {
			int res = AppConfig.getInstance().getInt("mraLoginLogo");
			// A resource id of 0 means no custom logo is configured, so the layout's image stays.
			if(res != 0) {
				logo.setImageResource(res);
			}
		}

		SharedPreferences prefs = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);

		// The login screen is still created beneath it, so the user comes back here after leaving
		// the expired-trial screen.
		if(getIntent() != null && getIntent().getBooleanExtra("expiredTrial", false)) {
			Intent expiredIntent = new Intent(AgentLoginActivity.this, ExpiredTrialActivity.class);
			expiredIntent.putExtra("trialEmail", prefs.getString("agentEmail", ""));
			startActivity(expiredIntent);
		}

		final TextView username = (TextView)findViewById(R.id.username);
		final TextView password = (TextView)findViewById(R.id.password);
		username.setText(prefs.getString("username", ""));

		if(AppConfig.getInstance().isEnabled("mraSavePassword")) {
			View savePasswordLayout = findViewById(R.id.save_password_layout);
			if(savePasswordLayout != null) {
				savePasswordLayout.setVisibility(View.VISIBLE);
			}

			String savedPassword = prefs.getString("savedPassword", "");
			password.setText(savedPassword);

			CheckBox savePasswordCheckbox = (CheckBox) findViewById(R.id.save_password_checkbox);
			if (savePasswordCheckbox != null) {
				savePasswordCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						savePassword = isChecked;
					}
				});
				// Set after the listener is attached so a change of checked state here also
				// updates savePassword.
				savePasswordCheckbox.setChecked(!TextUtils.isEmpty(savedPassword));
			}
		}

		Button loginButton = (Button)findViewById(R.id.btn_login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				// The username is trimmed but the password is taken as typed, so spaces in a
				// password are kept.
				AgentLoginActivity.this.username = username.getText().toString().trim();
				AgentLoginActivity.this.password = password.getText().toString();
				String title;

				if (TextUtils.isEmpty(AgentLoginActivity.this.username)) {
					title = "Please enter your username";
					showError(title, false);
				} else if (TextUtils.isEmpty(AgentLoginActivity.this.password)) {
					title = "Please enter your password";
					showError(title, false);
				} else {
					// A new task is created per click because an AsyncTask instance can be
					// executed only once.
					new LoginTask().execute();
				}
			}
		});

		Button cancelButton = (Button)findViewById(R.id.btn_cancel);
		if(cancelButton != null) {
			String role = prefs.getString("role", "");
			// Users with role "agent" get no cancel button and are sent to the home screen on
			// back; other users can cancel back to the caller, which receives the original intent
			// with RESULT_CANCELED.
			returnToHome = "agent".equals(role);

			cancelButton.setVisibility(returnToHome ? View.GONE : View.VISIBLE);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent data = getIntent();
					setResult(RESULT_CANCELED, data);
					finish();
				}
			});
		} else {
			// Layouts without a cancel button send the user to the home screen on back unless the
			// interface version is 2.
			int version = AppConfig.getInstance().getInt("mraAppInterfaceVersion");
			returnToHome = version != 2;
		}
	}

	/**
	 * Exceptions are returned from doInBackground instead of thrown so they can be handled on the
	 * UI thread in onPostExecute.
	 */
	class LoginTask extends AsyncTask<String, Void, Exception> {
		@Override
		protected Exception doInBackground(String... args) {
			try {
				AuthManager.getInstance().login(username, password);
				return null;
			} catch (IOException | AldeVexException e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Exception result) {
			handleLoginResult(result);
		}

		@Override
		public void onPreExecute() {
			progressDialog = ProgressDialog.show(AgentLoginActivity.this, "", getString(R.string.authenticating));
		}

		/**
		 * Error code 0 opens the start-trial screen with request 7, code 1 the expired-trial
		 * screen with request 6, and code 2 the expired-subscription screen without a result; this
		 * activity stays open in each case.
		 */
		protected void handleLoginResult(Exception result) {
			dismissDialog();

			if (result == null) { // success!
				setResult(RESULT_OK);
				finish();
			} else if (result instanceof ExpiredSubscriptionException) {
				ExpiredSubscriptionException expiredSubscriptionException = (ExpiredSubscriptionException) result;
				if (expiredSubscriptionException.getErrorCode() == 0) {
					Intent startTrial = new Intent(AgentLoginActivity.this, StartTrialActivity.class);
					startTrial.putExtra("trialEmail", expiredSubscriptionException.getEmailAddress());
					startActivityForResult(startTrial, 7);
				} else if (expiredSubscriptionException.getErrorCode() == 1) {
					Intent expiredTrial = new Intent(AgentLoginActivity.this, ExpiredTrialActivity.class);
					expiredTrial.putExtra("trialEmail", expiredSubscriptionException.getEmailAddress());
					startActivityForResult(expiredTrial, 6);
				} else if (expiredSubscriptionException.getErrorCode() == 2) {
					Intent expiredSub = new Intent(AgentLoginActivity.this, ExpiredSubscriptionActivity.class);
					expiredSub.putExtra("trialEmail", expiredSubscriptionException.getEmailAddress());
					startActivity(expiredSub);
				}
			} else {
				showError(result.getMessage(), false);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the expired-trial screen the session is logged out whatever its result; after the
		// start-trial screen the login completes only when the trial started with RESULT_OK.
		switch(requestCode) {
			case 6:
				AuthManager.getInstance().logout();
				break;
			case 7:
				if(resultCode == RESULT_OK) { // if they successfully start a trial, let them go into the app
					setResult(RESULT_OK);
					finish();
				} else {
					AuthManager.getInstance().logout();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void dismissDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Starts the home screen in a new task, so backing out of login leaves the app for the
		// device home screen.
		if(returnToHome) {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(home);
		}

		setResult(RESULT_CANCELED);
		finish();
	}
}
