/*
 * Runs the app's launch sequence on the IntentService worker thread and reports each stage to the
 * UI through events posted via EventBusManager. onHandleIntent chooses between a geocode-only
 * retry run and a full run. The full run calls handleStartupChecks for logins, search
 * configuration, sync, MLS refresh and the server message, then opens the property database,
 * starts the geocode update, restores the saved agent and registers for push. The service is also
 * the GeocodeUpdater's listener, and the propertyDatabaseUpdateRetry field set at the start of
 * each intent decides whether update errors reach the UI.
 */
package com.aldevex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.iid.InstanceID;
import com.aldevex.agent.AgentMode;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.StreamUtils;
import com.aldevex.apis.mra.MraApiService;
import com.aldevex.apis.mra.model.AgentMessage;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.chat.tasks.RegisterDeviceTask;
import com.aldevex.config.AppConfig;
import com.aldevex.events.ErrorEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.ProgressEvent;
import com.aldevex.events.ServerMessageEvent;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.favorites.SessionManager;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.LoginWebService;
import com.aldevex.http.PropertyDbUpdateListener;
import com.aldevex.http.PropertyDbUpdateWebService;
import com.aldevex.models.Agent;
import com.aldevex.models.Login;
import com.aldevex.search.GeocodeUpdater;
import com.aldevex.security.AuthManager;
import com.aldevex.tasks.AgentLoadTask;
import com.aldevex.tasks.MlsRefreshTask;
import com.aldevex.util.LoanCalculator;
import com.aldevex.util.Logger;
import com.aldevex.util.SyncManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartupService extends IntentService implements PropertyDbUpdateListener {
	public static final String TAG = StartupService.class.getSimpleName();
	/**
	 * Set from the intent at the start of every onHandleIntent call and read later by
	 * onUpdateError to keep retry failures silent.
	 */
	private boolean propertyDatabaseUpdateRetry;

	public StartupService() {
		super("StartupService");
	}

	public StartupService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent counts as a normal full run.
		propertyDatabaseUpdateRetry = intent != null && intent.getBooleanExtra("propertyDatabaseUpdateRetry", false);

		// A retry run only restarts the geocode update; no logins, checks or progress events
		// happen.
		if(propertyDatabaseUpdateRetry) {
			updateGeocodes();
		} else {
			AppConfig config = AppConfig.getInstance();
			SharedPreferences prefs = BaseApplication.getAppPrefs();

			// When the user has already seen a server message, the checks and the property open
			// are skipped so the message is not fetched and shown again, and the run continues at
			// stage 0.
			boolean userHasSeenServerMessage = intent != null && intent.getBooleanExtra("userHasSeenServerMessage", false);
			if (!userHasSeenServerMessage) {
				try {
					// True means the run must stop here: either onboarding needs the phone-based
					// agent lookup or a server message was posted for the user to answer.
					if(handleStartupChecks(config, prefs)) {
						return;
					}

					// PROPERTY UPDATE
					loadPropertyData();
				} catch (AldeVexException | IOException e) {
					e.printStackTrace();
					// Error code 6 is posted sticky and the run ends, so neither stage 0 nor stage
					// 2 is posted.
					postError(6, "Error", e.getMessage());
					return;
				}
			}

			postProgress(0);
			updateGeocodes();
			// "agentId" is written by fetchAgentFromPhone when its lookup returns a valid message.
			String agentId = prefs.getString("agentId", null);
			if (agentId != null) {
				selectAgent(agentId);
			}

			LoanCalculator.fetchCurrentInterestRate();

			HsAnalytics.updateMlsName();
			com.crashlytics.android.Crashlytics.setUserIdentifier(prefs.getString("username", null));

			//PUSH NOTIFICATION
			if(config.isEnabled("mraEnableChat")) {
				// Push registration is attempted only when the chat reauthentication result is
				// true; otherwise only a warning is logged.
				if(ChatService.create().reauthenticate().getResult()) {
					// The callback only logs the registration result and the stored push
					// identifiers.
					RegisterDeviceTask.register(new RegisterDeviceTask.RegisterCallback() {
						@Override
						public void onResult(RegisterDeviceTask.Result result) {
							Logger.info(TAG, "Push registration result: " + result.toString());
							Logger.info(TAG, "Push token set? " + PushPreferences.isTokenSentToServer());
							Logger.info(TAG, "Push token instance id: " + InstanceID.getInstance(StartupService.this).getId());
							Logger.info(TAG, "Push registration id: " + PushPreferences.getRegistrationId());
						}
					});
				} else {
					Logger.warn(TAG, "Skipping register device for push notifications since there is not a valid chat login.");
				}
			}

			// Stage 2 is posted at the end of every full run that gets this far, whether or not
			// push registration was attempted.
			postProgress(2);
		}
	}

	/**
	 * Returns true in only two cases: the chat onboarding path sent the user to the phone lookup,
	 * or a non-empty "mraCheckForMessagesUrl" returned at least one message. An IOException from
	 * the server-message fetch or from loginSavedUser propagates to onHandleIntent, which posts
	 * error 6.
	 */
	protected boolean handleStartupChecks(AppConfig config, SharedPreferences prefs) throws AldeVexException, IOException {
		// AGENT DATA
		if (config.isEnabled("mraEnableChat") && config.isEnabled("mraChatOnBoardingRequired")) {
			// Without a chat login the onboarding path stops at the phone lookup, and every later
			// check in this method is skipped.
			if (!isChatLoggedIn()) {
				fetchAgentFromPhone(prefs);
				return true;
			} else {
				SharedPreferences.Editor editor = prefs.edit();
				// A fresh random session id is stored for each launch that already has a chat
				// login.
				editor.putString("appSession", UUID.randomUUID().toString());
				editor.apply();
			}

			// Logs in again with the stored credentials; if that throws AldeVexException the user
			// is sent back to the phone lookup and the run stops, while an IOException propagates.
			if(isChatLoggedIn()) {
				try {
					String username = prefs.getString("username", "");
					String password = prefs.getString("password", "");
					AuthManager.getInstance().login(username, password);
				} catch (AldeVexException e) {
					e.printStackTrace();
					fetchAgentFromPhone(prefs);
					return true;
				}
			}
		} else if (!config.isEnabled("mraAgentAccessOnly")) {
			// When onboarding is not required, agent-access-only builds skip the saved-user login.
			loginSavedUser(prefs);
		}

		// SEARCH CONFIGURATION
		if (config.isEnabled("mraDynamicSearchContext")) {
			String searchContext = prefs.getString("searchContext", null);
			((BaseApplication) getApplicationContext()).fetchSearchConfiguration(searchContext);
		}

		SyncManager.getInstance().sync();

		if (config.isEnabled("mraMlsSwitchingEnabled")) {
			MlsRefreshTask.refreshMls();
		}

		String checkUrl = config.getString("mraCheckForMessagesUrl"); // see if there are any active server messages
		// An empty or missing URL skips the check and lets the run continue.
		return !TextUtils.isEmpty(checkUrl) && fetchServerMessage(checkUrl);
	}

	protected void postProgress(int stage) {
		EventBusManager.postSticky(new ProgressEvent(stage));
	}

	protected void postError(int code, String title, String message) {
		EventBusManager.postSticky(new ErrorEvent(code, title, message));
	}

	protected void postServerMessage(String title, String message, String okUrl, String okButton, String cancelButton) {
		EventBusManager.postSticky(new ServerMessageEvent(title, message, okUrl, okButton, cancelButton));
	}

	/**
	 * The IOException is rethrown with a user-facing message because onHandleIntent shows
	 * getMessage() in the error event.
	 */
	protected void loadPropertyData() throws IOException {
		try {
			BaseApplication.getPropertyDb().open();
		} catch (IOException e) {
			throw new IOException("There was a problem while trying to access the property data. Please try again later.");
		}
	}

	/**
	 * Failures here are only printed and never post an error event, so a missing property database
	 * does not stop the rest of the run.
	 */
	protected void updateGeocodes() {
		try {
			if(AppConfig.getInstance().getString("mraGeocodeUpdateUrlBase") != null) {	// check for URL before loading property data
				loadPropertyData();

				if(GeocodeUpdater.needsUpdate()) {
					GeocodeUpdater updater = new GeocodeUpdater();
					updater.setListener(this);
					updater.start();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a JSON body holding a "messages" array and posts only its first entry as a sticky
	 * ServerMessageEvent; an empty array returns false. An empty body, a network or API failure
	 * and malformed JSON all become one IOException with a generic message.
	 */
	private boolean fetchServerMessage(String serverMessageUrl) throws IOException {
		try {
			BaseHttpService http = BaseHttpService.getInstance();
			InputStream stream = http.get(serverMessageUrl);
			String response = StreamUtils.readString(stream);
			if(TextUtils.isEmpty(response)) {
				throw new IOException("");
			} else {
				JSONObject data = new JSONObject(response);
				JSONArray messages = data.getJSONArray("messages");
				if(messages.length() > 0) { // only process first server message
					JSONObject message = messages.getJSONObject(0);
					// isNull is true both for a missing key and for a JSON null, so either case
					// yields a Java null rather than a string.
					String title = message.isNull("title") ? null : message.optString("title");
					String messageText = message.isNull("message") ? null : message.optString("message");
					String okUrl = message.isNull("okurl") ? null : message.optString("okurl");
					String okButton = message.isNull("okbutton") ? null : message.optString("okbutton");
					String cancelButton = message.isNull("cancelbutton") ? null : message.optString("cancelbutton");
					postServerMessage(title, messageText, okUrl, okButton, cancelButton);
					return true;
				}
			}
		} catch (AldeVexException | IOException | JSONException e) {
			e.printStackTrace();
			throw new IOException("There was an issue trying to retrieve information required to use the app. Please try again.");
		}
		return false;
	}

	private boolean isChatLoggedIn() {
		return AuthManager.isLoggedIn();
	}

	/**
	 * The network lookup runs only while no "agentMessageId" is stored, so once a valid
	 * AgentMessage is saved later launches go straight to stage 1. Without the phone-state
	 * permission getLine1Number throws SecurityException and the lookup is sent with an empty
	 * phone number; a null or invalid reply stores nothing.
	 */
	private void fetchAgentFromPhone(SharedPreferences prefs) {
		String messageId = prefs.getString("agentMessageId", null);
		if (messageId == null) {
			String phoneNumber = "";
			String osVersion = Build.VERSION.RELEASE;
			try {
				TelephonyManager telephonyManager = (TelephonyManager) BaseApplication.getAppSystemService(Context.TELEPHONY_SERVICE);
				phoneNumber = telephonyManager.getLine1Number();
			} catch (SecurityException e) {
				e.printStackTrace();
			}

			MraApiService mraService = MraApiService.getInstance();
			AgentMessage agentMessage = mraService.getBrandedAgentCheck(phoneNumber, osVersion);
			if(agentMessage != null && agentMessage.isValid()) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("agentId", agentMessage.getAgentId());
				editor.putString("agentMessageId", agentMessage.getMessageId());
				editor.apply();
			}
		}
		// Stage 1 is posted whether or not the lookup ran or succeeded.
		postProgress(1);
	}

	/**
	 * Does nothing when no username is saved. A reply counts as success only when its status is
	 * exactly "success"; any other reply, including null, logs the session out, while a thrown
	 * exception leaves the session as it was and propagates.
	 */
	public static void loginSavedUser(SharedPreferences prefs) throws AldeVexException, IOException {
		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		if (!TextUtils.isEmpty(username)) {
			LoginWebService loginService = new LoginWebService();
			Login login = loginService.login(username, password);
			if ((login != null) && (login.getStatus() != null) && ("success".equals(login.getStatus()))) {
				SessionManager.saveLogin(username, password, login, false);
			} else {
				SessionManager.logout();
			}
		}
	}

	protected void selectAgent(String agentId) {
		// An id of "0" is skipped without loading an agent.
		if(!"0".equals(agentId)) {
			Agent agent = AgentLoadTask.fetchAgent(agentId);
			if (agent != null) {
				AgentMode.setSelected(agent, !AgentMode.isSelected(agent));
			}
		}
	}

	@Override
	public void onUpdateProgress(String eventTxt, double progress) {
		// Geocode update progress is posted as stage 3 with the progress value; unlike the startup
		// stages these events are not sticky.
		EventBusManager.post(new ProgressEvent(3, progress));
	}

	@Override
	public void onUpdateStatus(PropertyDbUpdateWebService.UpdateStatus status) {
		EventBusManager.post(new ProgressEvent(4));
	}

	@Override
	public void onUpdateComplete() {
	}

	@Override
	public void onUpdateError(Exception e) {
		if(!propertyDatabaseUpdateRetry) {
			// Errors during a retry run are dropped, so only non-retry runs show error code 5.
			EventBusManager.postSticky(new ErrorEvent(5, "Property Update Error", e.getMessage()));
		}
	}
}
