package com.aldevex.accounts;

import static com.aldevex.accounts.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.webkit.WebView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.WebActivity;
import com.aldevex.fragments.FingerprintDialogFragment;
import com.aldevex.fragments.MlsAuthenticationFragment;
import com.aldevex.fragments.MlsSecurityPinFragment;
import com.aldevex.security.credentials.CredentialStore;
import com.aldevex.security.credentials.PasswordCrypto;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.concurrent.TimeUnit;

/**
 * The MLS credentials prompt (CredentialStore.promptForCredentials) where the app asks for it on
 * its own: the listing edit page, which needs an MLS login from the last four hours.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityPromptTest
{
    private static final String EDIT_URL = "http://127.0.0.1:8089/mls-update/edit/LK3001";

    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * The password prompt opens for an expired login; after the password the user creates
     * and confirms a PIN, and the next expired login is unlocked with that PIN.
     */
    @Test
    public void passwordThenNewPinUnlocksTheNextExpiredLogin() throws Exception
    {
        WebActivity web = openEditPage();
        MlsAuthenticationFragment password = fragment(web, MlsAuthenticationFragment.TAG);
        type(screen(password), R.id.username, "jreyes");
        type(screen(password), R.id.password, "sunset42");
        tap(screen(password), R.id.login_button);
        assertTrue(waitFor(() -> fragment(web, MlsSecurityPinFragment.TAG) != null));
        assertEquals(EDIT_URL, loadedUrl(web));

        View pin = screen(fragment(web, MlsSecurityPinFragment.TAG));
        tap(pin, R.id.button_create_pin_confirm);
        enterPin(pin, "2580");
        enterPin(pin, "2580");
        assertEquals(View.VISIBLE, pin.findViewById(R.id.success_container).getVisibility());
        tap(pin, android.R.id.closeButton);
        assertNull(fragment(web, MlsSecurityPinFragment.TAG));

        expireLogin();
        WebActivity again = openEditPage();
        assertNull(fragment(again, MlsAuthenticationFragment.TAG));
        enterPin(screen(fragment(again, MlsSecurityPinFragment.TAG)), "2580");
        assertNull(fragment(again, MlsSecurityPinFragment.TAG));
        assertTrue(waitFor(() -> EDIT_URL.equals(loadedUrl(again))));
        assertFalse(CredentialStore.isLoginExpired(4L));
    }

    /**
     * Five wrong PINs lock the PIN out and the password prompt takes its place; the misses count
     * across prompts, and each miss shows what is left of the five.
     */
    @Test
    public void fiveWrongPinsFallBackToThePassword() throws Exception
    {
        leavePin("2580", "sunset42");
        expireLogin();
        WebActivity web = openEditPage();
        MlsSecurityPinFragment prompt = fragment(web, MlsSecurityPinFragment.TAG);
        enterPin(screen(prompt), "1111");
        enterPin(screen(prompt), "1112");
        assertEquals("Incorrect PIN. 3 Remaining Attempts", text(screen(prompt), R.id.error_text));
        prompt.getDialog().cancel();
        idle();
        assertTrue(web.isFinishing());

        WebActivity again = openEditPage();
        View pin = screen(fragment(again, MlsSecurityPinFragment.TAG));
        assertEquals("Incorrect PIN. 3 Remaining Attempts", text(pin, R.id.error_text));
        enterPin(pin, "1113");
        enterPin(pin, "1114");
        assertEquals("Incorrect PIN. 1 Remaining Attempt", text(pin, R.id.error_text));
        enterPin(pin, "1115");
        assertNull(fragment(again, MlsSecurityPinFragment.TAG));
        assertFalse(CredentialStore.isSecurityPinInactive());
        assertNull(loadedUrl(again));

        // A wrong password is told as such; the right one unlocks and brings the PIN back, with
        // five tries again.
        View password = screen(fragment(again, MlsAuthenticationFragment.TAG));
        type(password, R.id.password, "sunset41");
        tap(password, R.id.login_button);
        assertTrue(waitFor(() -> "Incorrect password".equals(text(password, R.id.error_text))));
        type(password, R.id.password, "sunset42");
        tap(password, R.id.login_button);
        assertTrue(waitFor(() -> EDIT_URL.equals(loadedUrl(again))));
        expireLogin();
        WebActivity later = openEditPage();
        assertEquals(View.GONE, screen(fragment(later, MlsSecurityPinFragment.TAG)).findViewById(R.id.error_text).getVisibility());
    }

    /** The edit page opens at once up to four hours after the last MLS login, and asks after. */
    @Test
    public void loginExpiresFourHoursAfterTheLastOne() throws Exception
    {
        lastLogin(TimeUnit.HOURS.toMillis(4) - TimeUnit.MINUTES.toMillis(1));
        WebActivity web = openEditPage();
        assertEquals(EDIT_URL, loadedUrl(web));
        assertNull(fragment(web, MlsAuthenticationFragment.TAG));

        expireLogin();
        WebActivity expired = openEditPage();
        assertNull(loadedUrl(expired));
        assertNotNull(fragment(expired, MlsAuthenticationFragment.TAG));
    }

    /**
     * Fingerprint: with a print enrolled, the password login saves the fingerprint unlock instead
     * of asking for a PIN, and the next expired login opens with a recognized print.
     */
    @Test
    public void fingerprintUnlocksTheNextExpiredLogin() throws Exception
    {
        DeviceKeyStore.install();
        try
        {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
            ShadowFingerprintManager reader = Shadow.extract(RuntimeEnvironment.getApplication()
                    .getSystemService(FingerprintManager.class));
            reader.setIsHardwareDetected(true);
            reader.setDefaultFingerprints(1);

            WebActivity web = openEditPage();
            MlsAuthenticationFragment password = fragment(web, MlsAuthenticationFragment.TAG);
            type(screen(password), R.id.username, "jreyes");
            type(screen(password), R.id.password, "sunset42");
            tap(screen(password), R.id.login_button);
            assertTrue(waitFor(() -> fragment(web, MlsAuthenticationFragment.TAG) == null));
            assertNull(fragment(web, MlsSecurityPinFragment.TAG));
            assertTrue(CredentialStore.hasSavedFingerPrint());

            expireLogin();
            WebActivity again = openEditPage();
            assertNotNull(fragment(again, FingerprintDialogFragment.TAG));
            assertNull(loadedUrl(again));
            reader.authenticationSucceeds();
            idle();
            assertNull(fragment(again, FingerprintDialogFragment.TAG));
            assertTrue(waitFor(() -> EDIT_URL.equals(loadedUrl(again))));
            CredentialStore.getInstance().setCachedPassword(null);
            assertEquals("sunset42", CredentialStore.getInstance().getCachedPassword());
        }
        finally
        {
            DeviceKeyStore.uninstall();
        }
    }

    /**
     * The MLS password is saved only encrypted, with the key of the PIN, and is read back once the
     * app has forgotten it; without a key it is not saved at all.
     */
    @Test
    public void savedPasswordIsEncryptedWithThePinsKey()
    {
        CredentialStore.getInstance().setCachedPassword("sunset42");
        CredentialStore.persistCachedPassword();
        assertFalse(BaseApplication.getAppPrefs().contains("mlsCredentialsPassword"));

        CredentialStore.setSecurityPin("2580");
        CredentialStore.persistCachedPassword();
        String saved = BaseApplication.getAppPrefs().getString("mlsCredentialsPassword", "");
        assertFalse(saved.isEmpty() || saved.contains("sunset42"));
        assertNotEquals("sunset42", PasswordCrypto.decrypt(saved, PasswordCrypto.hash("2580")));

        CredentialStore.getInstance().setCachedPassword(null);
        assertEquals("sunset42", CredentialStore.getInstance().getCachedPassword());
    }

    /** What the app leaves after the password prompt and a confirmed PIN. */
    static void leavePin(String pin, String password)
    {
        CredentialStore.setUsername("jreyes");
        CredentialStore.getInstance().setCachedPassword(password);
        CredentialStore.setSecurityPinInactive(true);
        CredentialStore.setSecurityPin(pin);
        CredentialStore.persistCachedPassword();
    }

    /** The edit page as the listing photos screen opens it. */
    static WebActivity openEditPage() throws InterruptedException
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("com.aldevex.URL", EDIT_URL);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        idle();
        return web;
    }

    static String loadedUrl(WebActivity web)
    {
        return shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    static void enterPin(View pin, String digits)
    {
        int[] fields = {R.id.pin_number_1, R.id.pin_number_2, R.id.pin_number_3, R.id.pin_number_4};
        for (int i = 0; i < 4; i++)
        {
            type(pin, fields[i], digits.substring(i, i + 1));
        }
        idle();
    }

    /** Moves the last MLS login back past the four hours the edit page allows. */
    static void expireLogin()
    {
        lastLogin(TimeUnit.HOURS.toMillis(4) + 1);
    }

    static void lastLogin(long agoMillis)
    {
        BaseApplication.getAppPrefs().edit()
                .putLong("mlsCredentialsLastLogin", System.currentTimeMillis() - agoMillis).commit();
    }
}
