/*
 * Keeps the MLS username, an encrypted copy of the password, the key it is encrypted under, a PIN
 * hash, fingerprint and chooser flags, a PIN failure count and the last login time in the app's
 * shared preferences. It also chooses which prompt to show when credentials are needed. The
 * password is encrypted with PasswordCrypto under whatever string is in the encryption-key
 * preference. Setting a PIN or enabling fingerprint replaces that string, so the in-memory
 * password must be persisted again afterwards for the stored copy to match the new key. After a
 * PIN or fingerprint success, reopenSession logs in again in the background; only the cached
 * password lives on the singleton, and nearly every other member is static.
 */
package com.aldevex.security.credentials;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.apis.mra.MraApiService;
import com.aldevex.models.AgentInfo;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.MlsAuthenticationFragment;
import com.aldevex.fragments.MlsSecurityPinFragment;
import com.aldevex.fragments.FingerprintDialogFragment;
import com.aldevex.security.AuthCallback;
import com.aldevex.security.timeout.SessionTimeout;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Store MLS Credentials for secured APIs in the Android Preferences.
 */
public class CredentialStore
{
	public static final String logTag = "c";

	private static final String PREFERENCE_KEY_CREDENTIALS_USERNAME = "mlsCredentialsUsername";
	private static final String PREFERENCE_KEY_CREDENTIALS_PASSWORD = "mlsCredentialsPassword";
	private static final String PREFERENCE_KEY_CREDENTIALS_ENCRYPTION_KEY = "mlsCredentialsEncryption";

	private static final String PREFERENCE_KEY_CREDENTIALS_HAS_CHOOSER_BEEN_SHOWN = "mlsCredentialsHasChooserBeenShown";

	private static final String PREFERENCE_KEY_CREDENTIALS_HAS_SAVED_FINGER_PRINT = "mlsCredentialsHasSavedFingerPrint";

	private static final String PREFERENCE_KEY_CREDENTIALS_SECURITY_PIN = "mlsCredentialsSecurityPin";
	private static final String PREFERENCE_KEY_CREDENTIALS_SECURITY_PIN_INACTIVE = "mlsCredentialsSecurityPinInactive";
	private static final String PREFERENCE_KEY_CREDENTIALS_SECURITY_PIN_FAILURES = "mlsCredentialsSecurityPinFailures";

	private static final String PREFERENCE_KEY_CREDENTIALS_LAST_LOGIN = "mlsCredentialsLastLogin";
	/**
	 * Created lazily by getInstance; clear() wipes its cached password but keeps the object.
	 */
	private static CredentialStore instance;

	/**
	 * Plain-text password held in memory, filled either by setCachedPassword or, when empty, by
	 * decrypting the stored copy in getCachedPassword.
	 */
	private String cachedPassword;

	public static CredentialStore getInstance()
	{
		if (instance == null)
		{
			instance = new CredentialStore();
		}

		return instance;
	}

	/**
	 * Removes every credential key except the PIN failure count, then drops the cached password so
	 * nothing stale survives in memory.
	 */
	public static void clear()
	{
		SharedPreferences.Editor editor = BaseApplication.getAppPrefs().edit();
		editor.remove(PREFERENCE_KEY_CREDENTIALS_USERNAME);
		editor.remove(PREFERENCE_KEY_CREDENTIALS_PASSWORD);
		editor.remove(PREFERENCE_KEY_CREDENTIALS_ENCRYPTION_KEY);
		editor.remove(PREFERENCE_KEY_CREDENTIALS_HAS_SAVED_FINGER_PRINT);
		editor.remove(PREFERENCE_KEY_CREDENTIALS_SECURITY_PIN);
		editor.remove(PREFERENCE_KEY_CREDENTIALS_ENCRYPTION_KEY);
		editor.remove(PREFERENCE_KEY_CREDENTIALS_SECURITY_PIN_INACTIVE);
		editor.remove(PREFERENCE_KEY_CREDENTIALS_LAST_LOGIN);
		editor.remove(PREFERENCE_KEY_CREDENTIALS_HAS_CHOOSER_BEEN_SHOWN);
		editor.apply();

		if (instance != null)
		{
			instance.cachedPassword = null;
		}
	}

	/**
	 * The unit comes from SessionTimeout, so a duration of 8 means 8 hours.
	 */
	public static boolean isLoginExpired(long sessionTimeoutDuration)
	{
		return isLoginExpiredAfter(sessionTimeoutDuration, SessionTimeout.sessionTimeout);
	}

	public static boolean isLoginExpiredAfter(long sessionTimeoutDuration, TimeUnit sessionTimeoutUnit)
	{
		SharedPreferences prefs = BaseApplication.getAppPrefs();
		long currentTime = System.currentTimeMillis();
		// With no recorded login, the default equals the cutoff, and <= counts that as expired.
		// Example: a duration of 8 in HOURS gives a cutoff of now minus 28,800,000 ms; a login 9
		// hours ago is expired, one exactly 8 hours ago is expired, and one 7 hours ago is not.
		return prefs.getLong(PREFERENCE_KEY_CREDENTIALS_LAST_LOGIN, currentTime - sessionTimeoutUnit.toMillis(sessionTimeoutDuration)) <= (currentTime - sessionTimeoutUnit.toMillis(sessionTimeoutDuration));
	}

	/**
	 * Stamps the current time in milliseconds, which isLoginExpiredAfter compares against its
	 * cutoff.
	 */
	public static void recordLogin()
	{
		SharedPreferences.Editor editor = BaseApplication.getAppPrefs().edit();
		editor.putLong(PREFERENCE_KEY_CREDENTIALS_LAST_LOGIN, System.currentTimeMillis());
		editor.apply();
	}

	public static String getUsername()
	{
		return BaseApplication.getInstance().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).getString(PREFERENCE_KEY_CREDENTIALS_USERNAME, "");
	}

	public static void setUsername(String username)
	{
		SharedPreferences.Editor editor = BaseApplication.getAppPrefs().edit();
		editor.putString(PREFERENCE_KEY_CREDENTIALS_USERNAME, username);
		editor.apply();
	}

	public String getCachedPassword()
	{
		// An empty cache triggers a decrypt of the stored copy with the current key. If that
		// decrypt fails, the null result leaves the cache empty, so each later call tries again.
		if (TextUtils.isEmpty(cachedPassword))
		{
			cachedPassword = PasswordCrypto.decrypt(BaseApplication.getAppPrefs().getString(PREFERENCE_KEY_CREDENTIALS_PASSWORD, ""), getEncryptionKey());
		}

		return cachedPassword;
	}

	public void setCachedPassword(String loginPassword)
	{
		cachedPassword = loginPassword;
	}

	private static void savePassword(String loginPassword, String encryptionKey)
	{
		// Writes only when a key is present or the password is empty, so a non-empty password is
		// never written without a key. The key is stored beside the ciphertext so
		// getCachedPassword can use it later.
		if (!TextUtils.isEmpty(encryptionKey) || TextUtils.isEmpty(loginPassword))
		{
			SharedPreferences.Editor editor = BaseApplication.getAppPrefs().edit();
			editor.putString(PREFERENCE_KEY_CREDENTIALS_PASSWORD, PasswordCrypto.encrypt(loginPassword, encryptionKey));
			editor.putString(PREFERENCE_KEY_CREDENTIALS_ENCRYPTION_KEY, encryptionKey);
			editor.apply();
		}
	}

	public static boolean persistCachedPassword()
	{
		// Returns false and writes nothing when getInstance was never called or no password can be
		// obtained; otherwise it re-encrypts the password under the current key. With an empty
		// cache it first decrypts using that same current key, so a caller that has just changed
		// the key needs the password already cached.
		String password = instance != null ? instance.getCachedPassword() : null;
		if (!TextUtils.isEmpty(password))
		{
			savePassword(password, getEncryptionKey());
			return true;
		}
		return false;
	}

	/**
	 * Leaves the username, PIN hash and fingerprint flag in place.
	 */
	public static void clearPassword()
	{
		SharedPreferences.Editor editor = BaseApplication.getAppPrefs().edit();
		editor.remove(PREFERENCE_KEY_CREDENTIALS_PASSWORD);
		editor.remove(PREFERENCE_KEY_CREDENTIALS_ENCRYPTION_KEY);
		editor.apply();
	}

	public static String getEncryptionKey()
	{
		return BaseApplication.getAppPrefs().getString(PREFERENCE_KEY_CREDENTIALS_ENCRYPTION_KEY, "");
	}

	public static void setEncryptionKey(String encryptionKey)
	{
		SharedPreferences.Editor editor = BaseApplication.getAppPrefs().edit();
		editor.putString(PREFERENCE_KEY_CREDENTIALS_ENCRYPTION_KEY, encryptionKey);
		editor.apply();
	}

	private static String getSecurityPinHash()
	{
		return BaseApplication.getAppPrefs().getString(PREFERENCE_KEY_CREDENTIALS_SECURITY_PIN, "");
	}

	public static boolean hasSecurityPin()
	{
		return !TextUtils.isEmpty(getSecurityPinHash());
	}

	/**
	 * Re-derives a hash from the input using the salt and iteration count stored inside the saved
	 * hash, then compares the two.
	 */
	public static boolean checkSecurityPin(String checkPin)
	{
		return PasswordCrypto.verify(checkPin, getSecurityPinHash());
	}

	public static void setSecurityPin(String securityPin)
	{
		// The salted PIN hash doubles as the encryption key, and each call produces a different
		// hash because the salt is random. A password already stored stays encrypted under the
		// previous key until persistCachedPassword runs again.
		String encryptionKey = PasswordCrypto.hash(securityPin);
		setEncryptionKey(encryptionKey);

		SharedPreferences.Editor editor = BaseApplication.getAppPrefs().edit();
		editor.putString(PREFERENCE_KEY_CREDENTIALS_SECURITY_PIN, encryptionKey);
		editor.apply();
	}

	/**
	 * Removes the key along with the PIN, while the encrypted password and the fingerprint flag
	 * stay stored.
	 */
	public static void clearSecurityPin()
	{
		SharedPreferences.Editor editor = BaseApplication.getAppPrefs().edit();
		editor.remove(PREFERENCE_KEY_CREDENTIALS_SECURITY_PIN);
		editor.remove(PREFERENCE_KEY_CREDENTIALS_ENCRYPTION_KEY);
		editor.remove(PREFERENCE_KEY_CREDENTIALS_SECURITY_PIN_INACTIVE);
		editor.apply();
	}

	public static boolean isSecurityPinInactive()
	{
		return BaseApplication.getAppPrefs().getBoolean(PREFERENCE_KEY_CREDENTIALS_SECURITY_PIN_INACTIVE, false);
	}

	public static void setSecurityPinInactive(boolean inactive)
	{
		SharedPreferences.Editor editor = BaseApplication.getAppPrefs().edit();
		editor.putBoolean(PREFERENCE_KEY_CREDENTIALS_SECURITY_PIN_INACTIVE, inactive);
		editor.apply();
	}

	public static int getSecurityPinFailures()
	{
		return BaseApplication.getAppPrefs().getInt(PREFERENCE_KEY_CREDENTIALS_SECURITY_PIN_FAILURES, 0);
	}

	public static void setSecurityPinFailures(int securityPinFailures)
	{
		SharedPreferences.Editor editor = BaseApplication.getAppPrefs().edit();
		editor.putInt(PREFERENCE_KEY_CREDENTIALS_SECURITY_PIN_FAILURES, securityPinFailures);
		editor.apply();
	}

	public static boolean hasChooserBeenShown()
	{
		return BaseApplication.getAppPrefs().getBoolean(PREFERENCE_KEY_CREDENTIALS_HAS_CHOOSER_BEEN_SHOWN, false);
	}

	public static void setChooserBeenShown(boolean wasShown)
	{
		SharedPreferences.Editor editor = BaseApplication.getAppPrefs().edit();
		editor.putBoolean(PREFERENCE_KEY_CREDENTIALS_HAS_CHOOSER_BEEN_SHOWN, wasShown);
		editor.apply();
	}

	public static boolean hasSavedFingerPrint()
	{
		return BaseApplication.getAppPrefs().getBoolean(PREFERENCE_KEY_CREDENTIALS_HAS_SAVED_FINGER_PRINT, false);
	}

	public static void enableFingerPrint()
	{
		// The key becomes the fingerprint token, which is null when fingerprints cannot be used or
		// key creation fails. The stored password is not re-encrypted here, so callers follow with
		// persistCachedPassword while the password is still cached.
		setEncryptionKey(FingerprintHelper.getFingerprintToken());
		setSavedFingerPrint(true);
		setSecurityPinInactive(false);
	}

	/**
	 * Clears only the flag; the encryption key set by enableFingerPrint stays.
	 */
	public static void disableFingerPrint()
	{
		SharedPreferences.Editor editor = BaseApplication.getAppPrefs().edit();
		editor.remove(PREFERENCE_KEY_CREDENTIALS_HAS_SAVED_FINGER_PRINT);
		editor.apply();
	}

	private static void setSavedFingerPrint(boolean savedFingerPrint)
	{
		SharedPreferences.Editor editor = BaseApplication.getAppPrefs().edit();
		editor.putBoolean(PREFERENCE_KEY_CREDENTIALS_HAS_SAVED_FINGER_PRINT, savedFingerPrint);
		editor.apply();
	}

	/*
	 * Shows the fingerprint, security pin or login prompt, depending on which credentials the user has saved.
	 * If fingerprints are available and the chooser hasn't been shown yet, the user is first asked to pick fingerprint or pin.
	 */
	public static void promptForCredentials(final Context context, final FragmentManager fm, final AuthCallback listener)
	{
		// Fingerprint takes priority whenever its flag is set, whatever the PIN state.
		if (hasSavedFingerPrint())
		{
			showFingerprintFragment(fm, listener);
		}
		else if (hasSecurityPin() && isSecurityPinInactive())
		{
			// Both buttons set the chooser flag but cancelling does not, so a cancelled chooser
			// appears again on the next prompt. Below API level M, or with no enrolled print, the
			// PIN prompt is shown directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && FingerprintHelper.isFingerprintAvailable() && !hasChooserBeenShown())
			{
				new AlertDialog.Builder(context)
						.setTitle(R.string.fingerprint_available_title)
						.setMessage(R.string.fingerprint_available_description)
						.setPositiveButton(R.string.fingerprint_use_fingerprint, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								setChooserBeenShown(true);
								// enableFingerPrint swaps the key before persistCachedPassword
								// re-encrypts, so the password is saved under the fingerprint
								// token. This works only if the password is already in the cache,
								// because decrypting with the new key would not recover it.
								enableFingerPrint();
								persistCachedPassword();
								showFingerprintFragment(fm, listener);
							}
						})
						.setNegativeButton(R.string.fingerprint_use_pin, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								setChooserBeenShown(true);
								showSecurityPinFragment(fm, listener);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								listener.onAuthenticationCancelled();
							}
						})
						.show();
			}
			else
			{
				showSecurityPinFragment(fm, listener);
			}
		}
		else
		{
			// Reached when there is no fingerprint flag and no PIN with the inactive flag set;
			// falls back to the full username and password fragment.
			showAuthenticationFragment(fm, listener);
		}
	}

	/**
	 * A login's answer is an acceptance only with agent info whose agent ID is not "0".
	 */
	public static boolean isAcceptedLogin(AgentInfo agentInfo)
	{
		return !(agentInfo == null || "0".equals(agentInfo.getAgentID()));
	}

	/*
	 * After an accepted PIN or fingerprint: opens the MLS session again with the stored username and the
	 * password it unlocks, then tells the listener.
	 */
	public static void reopenSession(final AuthCallback listener)
	{
		// Runs the network login off the main thread, and onPostExecute reports on the main
		// thread. An IOException, an AldeVexException, a null agent info or an agent ID of "0" all
		// reach the listener as a cancellation rather than as a separate failure.
		new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... params)
			{
				try
				{
					// Calls getInstance(), so this path creates the singleton if it does not exist
					// yet; the password comes from the cache or is decrypted from storage.
					return isAcceptedLogin(MraApiService.getInstance().login(getUsername(), getInstance().getCachedPassword()));
				}
				catch (IOException | AldeVexException e)
				{
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result)
			{
				if (result)
				{
					listener.onAuthenticated();
				}
				else
				{
					listener.onAuthenticationCancelled();
				}
			}
		}.execute();
	}

	/**
	 * Reuses a fragment already attached under its tag and only re-points its listener, so
	 * repeated prompts do not stack duplicate dialogs. The fingerprint and PIN helpers below
	 * follow the same pattern.
	 */
	static void showAuthenticationFragment(FragmentManager fm, AuthCallback listener)
	{
		MlsAuthenticationFragment authFragment = (MlsAuthenticationFragment) FragmentUtil.findFragment(fm, MlsAuthenticationFragment.TAG);
		if (authFragment == null)
		{
			FragmentUtil.showFragment(fm, MlsAuthenticationFragment.newInstance(listener));
		}
		else
		{
			authFragment.setListener(listener);
		}
	}

	static void showFingerprintFragment(FragmentManager fm, AuthCallback listener)
	{
		FingerprintDialogFragment fingerprintFragment = (FingerprintDialogFragment) FragmentUtil.findFragment(fm, FingerprintDialogFragment.TAG);
		if (fingerprintFragment == null)
		{
			FragmentUtil.showFragment(fm, FingerprintDialogFragment.newInstance(listener));
		}
		else
		{
			fingerprintFragment.setListener(listener);
		}
	}

	static void showSecurityPinFragment(FragmentManager fm, AuthCallback listener)
	{
		MlsSecurityPinFragment pinFragment = (MlsSecurityPinFragment) FragmentUtil.findFragment(fm, MlsSecurityPinFragment.TAG);
		if (pinFragment == null)
		{
			FragmentUtil.showFragment(fm, MlsSecurityPinFragment.newInstance(listener));
		}
		else
		{
			pinFragment.setCallback(listener);
		}
	}
}
