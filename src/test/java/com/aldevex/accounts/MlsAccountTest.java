package com.aldevex.accounts;

import static com.aldevex.accounts.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.MapActivity;
import com.aldevex.fragments.MlsAuthenticationFragment;
import com.aldevex.fragments.MlsChangeInfoFragment;
import com.aldevex.fragments.MlsLoginFragment;
import com.aldevex.fragments.MyAccountDialogFragment;
import com.aldevex.fragments.UserAccountFragment;
import com.aldevex.security.AuthManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/**
 * The MLS account of a signed-in agent, as the tablet's My Account pane opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MlsAccountTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * The MLS login form turns a wrong password back with the reason and signs in with the
     * right one, which loads the MLS contacts; the change-info screen opens and closes.
     */
    @Test
    public void mlsLoginFormAndChangeInfo() throws Exception
    {
        signInAgent("jreyes", "sunset42");
        MapActivity map = openMap();
        tap(map.getWindow().getDecorView(), R.id.nav_menu_saved_consumer);
        MyAccountDialogFragment account = fragment(map, MyAccountDialogFragment.TAG);
        tap(screen(account), R.id.mls_account_button);
        // Without an MLS session the contacts ask for the credentials; the user declines here.
        assertTrue(waitFor(() -> fragment(map, MlsAuthenticationFragment.TAG) != null));
        ((MlsAuthenticationFragment) fragment(map, MlsAuthenticationFragment.TAG)).getDialog().cancel();
        idle();

        UserAccountFragment mlsAccount = fragment(map, UserAccountFragment.TAG3);
        assertEquals("Not signed in to the MLS", text(screen(mlsAccount), R.id.mls_username));
        tap(screen(mlsAccount), R.id.mls_login_button);
        View form = screen(fragment(map, MlsLoginFragment.TAG));
        type(form, R.id.mls_id_field, "jreyes");
        type(form, R.id.password_field, "sunrise42");
        tap(form, R.id.login_button);
        assertTrue(waitFor(() -> fragment(map, MlsLoginFragment.TAG) != null
                && "The MLS ID or password is incorrect.".equals(text(screen(fragment(map, MlsLoginFragment.TAG)), R.id.error_text))));
        form = screen(fragment(map, MlsLoginFragment.TAG));
        assertEquals("jreyes", text(form, R.id.mls_id_field));
        type(form, R.id.password_field, "sunset42");
        tap(form, R.id.login_button);
        ListView contacts = (ListView) screen(mlsAccount).findViewById(android.R.id.list);
        assertTrue(waitFor(() -> contacts.getAdapter().getCount() == 2));
        assertNull(fragment(map, MlsLoginFragment.TAG));
        assertEquals("Signed in to the MLS as jreyes", text(screen(mlsAccount), R.id.mls_username));

        tap(screen(mlsAccount), R.id.mls_change_info_button);
        MlsChangeInfoFragment changeInfo = fragment(map, MlsChangeInfoFragment.TAG);
        assertNotNull(changeInfo);
        tap(screen(changeInfo), R.id.btn_close);
        assertNull(fragment(map, MlsChangeInfoFragment.TAG));
        assertNotNull(fragment(map, UserAccountFragment.TAG3));
    }

    /** The agent's login ends with the test's process of the app. */
    @After
    public void endAgentSession() throws Exception
    {
        setSessionActive(false);
    }

    /**
     * What a successful agent login leaves behind in this process (AuthManager.login after the
     * subscription check, which the stand-in always refuses).
     */
    static void signInAgent(String username, String password) throws Exception
    {
        BaseApplication.getAppPrefs().edit().putString("username", username).putString("password", password)
                .putBoolean("authenticated", true).commit();
        setSessionActive(true);
    }

    private static void setSessionActive(boolean active) throws Exception
    {
        Field sessionActive = AuthManager.class.getDeclaredField("sessionActive");
        sessionActive.setAccessible(true);
        sessionActive.setBoolean(null, active);
    }
}
