/*
 * Shared base for the app's activities. On creation it records the tablet flag, fixes the screen
 * orientation and starts crash reporting tagged with the stored username, and it wraps the base
 * context through Calligraphy. Each onStart marks the application session active, runs a login
 * check and may start an agent refresh, while onStop clears both the session flag and the started
 * flag. Subclasses rely on the started flag through showDialog, which only shows a dialog between
 * onStart and onStop, and onPause dismisses whatever dialog is open.
 */
package com.aldevex.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.TypedValue;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.agent.AgentMode;
import com.aldevex.config.AppConfig;
import com.aldevex.security.AuthCallback;
import com.aldevex.security.AuthManager;
import com.aldevex.security.credentials.CredentialStore;
import com.aldevex.tasks.AgentLoadTask;
import com.aldevex.util.Logger;

import io.fabric.sdk.android.Fabric;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@SuppressWarnings("unused")
public class BaseActivity extends AppCompatActivity {

	private final static String logTag = BaseActivity.class.getSimpleName();
	/**
	 * True between onStart and onStop; showDialog does nothing while it is false.
	 */
	private boolean started;
	private AlertDialog alertDialog;
	/**
	 * Read by lockOrientation during onCreate, so a subclass must set it before
	 * BaseActivity.onCreate runs; when true, phones follow the sensor like tablets instead of
	 * being held in portrait.
	 */
	protected boolean orientationLocked = false;
	
	static {
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Runs before lockOrientation, which reads isTablet to choose the orientation.
		BaseApplication.setTabletFlagFromActivity(this);

		lockOrientation();

		Fabric.with(this, new Crashlytics());

		// An absent username gives an empty identifier.
		String agentId = BaseApplication.getAppPrefs().getString("username", "");
		Crashlytics.setUserIdentifier(agentId);
		
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(wrapContext(newBase));
	}

	protected Context wrapContext(Context newBase) {
		return CalligraphyContextWrapper.wrap(newBase);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		BaseApplication.setSessionActive(true);
		started = true;
		checkLogin();
		updateAgentInfo();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		dismissDialog();
	}

	@Override
	protected void onStop() {
		BaseApplication.setSessionActive(false);
		super.onStop();
		started = false;
	}

	protected void checkLogin() {
		if (AuthManager.isLoginRequired()) {
			Logger.log(logTag, "Login call required");
			AuthManager.login();
		}
	}
	
	protected void updateAgentInfo() {
		if (AgentMode.shouldUpdate()) {
			String agentId = BaseApplication.getAppPrefs().getString("agentId", null);
			
			Logger.log(logTag, "Attempting to update agent information for agent id: " + agentId);
			// A missing id or "0" skips the load.
			if (agentId != null && !"0".equals(agentId)) {
				
				AgentLoadTask.startLoad(agentId, true);
			}
		} else {
			Logger.log(logTag, "No agent update needed yet. Too soon after last check");
		}
	}
	
	protected void lockOrientation() {

		//don't force orientation for translucent activities
		boolean requestOrientation = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			TypedValue typedValue = new TypedValue();
			// On Android O and later, a theme whose windowIsTranslucent resolves to non-zero
			// leaves the requested orientation unchanged.
			if (getTheme().resolveAttribute(android.R.attr.windowIsTranslucent, typedValue, true)) {  //argument 3 is resolveRefs which will automatically dereference attributes for us.

				//is it translucent?
				boolean isTranslucent = (typedValue.data != 0);
				if (isTranslucent) {
					requestOrientation = false;
				}
			}
		}

		if (requestOrientation) {
			// Tablets and locked activities get SENSOR; everything else is held in PORTRAIT.
			setRequestedOrientation(BaseApplication.isTablet() || this.orientationLocked ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	protected boolean isStarted() {
		return started;
	}
	
	protected void tintStatusBar(int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			//get a darker status bar color

			int red = (int) Math.min(255F, 0.6F * Color.red(color));
			int green = (int) Math.min(255F, 0.6F * Color.green(color));
			int blue = (int) Math.min(255F, 0.6F * Color.blue(color));

			// Each channel was scaled to 60 percent, so red 200 becomes 120; the 255 cap is never
			// reached, since 0.6 times 255 is 153, and alpha is forced fully opaque.
			int newColor = Color.argb(255, red, green, blue);
			getWindow().setStatusBarColor(newColor);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	protected void showError(final String message, final boolean finishOnClose) {
		showDialog(this.getString(R.string.error), message, finishOnClose);
	}

	protected void showDialog(final String title, final String message, final boolean finishOnClose) {
		// Calls made while stopped are dropped rather than queued.
		if (this.started) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AlertDialog);
			
			builder.setTitle(title)
				.setMessage(message)
				.setNeutralButton(this.getString(R.string.ok), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (finishOnClose) {
									BaseActivity.this.finish();
								}
							}
						});
			// Only one dialog is tracked, so a showing one is dismissed before the field is
			// overwritten and dismissDialog can still reach the new one.
			if (this.alertDialog != null && this.alertDialog.isShowing()) {
				this.dismissDialog();
			}
			this.alertDialog = builder.create();
	        this.alertDialog.show();
	        // Below Lollipop the dialog is restyled with the primary color after it is shown.
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
		        AppConfig appConfig = AppConfig.getInstance();
		        int colorPrimary = ContextCompat.getColor(this, R.color.primary_color);
			    appConfig.styleDialog(getResources(), alertDialog, colorPrimary);
	        }
		}
	}
	
	protected void showSecurityPrompt(final AuthCallback callback) {
		CredentialStore.promptForCredentials(this, getFragmentManager(), callback);
	}
	
	protected void dismissDialog() {
		if (this.alertDialog != null) {
			this.alertDialog.dismiss();
		}
	}

	protected void openLogin() {
		launchLogin(false);
	}

	/**
	 * Started for result with request code 1 and the expiredTrial extra, which openLogin sets to
	 * false.
	 */
	protected void launchLogin(final boolean expiredTrial) {
		Class activityClass = AgentLoginActivity.class;
		// The mraEnableChat config flag sends the user to chat on-boarding instead of the agent
		// login.
		if (AppConfig.getInstance().getBoolean("mraEnableChat")) {
			activityClass = ChatOnBoardingActivity.class;
		}
		final Intent _intent = new Intent(this, activityClass);
		_intent.putExtra("expiredTrial", expiredTrial);
		_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivityForResult(_intent, 1);
	}
	
}
