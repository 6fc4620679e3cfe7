/*
 * Walks a consumer through the account screens of the map activity, against a stub server started
 * for each test. Registration is followed by sign-out and a sign-in with the new account, the
 * sign-in screen's forgot-password button is tried, and refused registration and sign-in are
 * checked. Screens are reached through the AccountScreens helpers: each tap idles the main looper,
 * and waitFor polls for up to eight seconds when a server answer is awaited.
 */
package com.aldevex.accounts;

import static com.aldevex.accounts.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.MapActivity;
import com.aldevex.favorites.SessionManager;
import com.aldevex.fragments.LoginFragment;
import com.aldevex.fragments.MyAccountDialogFragment;
import com.aldevex.fragments.RegistrationFragment;
import com.aldevex.views.ContactMenuOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsumerAccountTest
{
    /**
     * Starts the stub server before each test and stops it after, so the screens' requests get its
     * answers.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /** Register from My Account (the drawer then offers Log Out), sign out, sign in again with the new account. */
    @Test
    public void registerSignOutAndSignInAgain() throws Exception
    {
        // openMap builds and sets up the launcher activity, then idles the main looper so startup
        // work is done.
        MapActivity map = openMap();
        chooseMenu(map, ContactMenuOption.Favorites);
        // The lookup returns null unless the fragment is added and not being removed, so a closing
        // screen reads as gone.
        MyAccountDialogFragment account = fragment(map, MyAccountDialogFragment.TAG);
        // This text shows whether the user is signed out before registering.
        assertEquals("Sign in to save homes and searches.", text(account.getView(), R.id.account_name));

        tap(account.getView(), R.id.register_button);
        RegistrationFragment registration = fragment(map, RegistrationFragment.TAG);
        View form = registration.getView();
        type(form, R.id.first_name, "Robin");
        type(form, R.id.last_name, "Hale");
        type(form, R.id.username, "robin.hale@example.com");
        type(form, R.id.password, "lantern8");
        tap(form, R.id.register_button);
        // Both conditions are polled together: the registration screen must be gone and My Account
        // shown again.
        assertTrue(waitFor(() -> fragment(map, RegistrationFragment.TAG) == null
                && fragment(map, MyAccountDialogFragment.TAG) != null));
        // Looked up again by tag, so the assertion reads whichever instance is on screen now.
        account = fragment(map, MyAccountDialogFragment.TAG);
        assertEquals("Robin Hale", text(account.getView(), R.id.account_name));
        // Once signed in, the side menu offers a Log Out entry.
        assertNotNull(map.findViewById(R.id.contact_info_view).findViewWithTag(ContactMenuOption.Logout));

        tap(account.getView(), R.id.sign_out_button);
        // Checked straight after the tap, with no waiting; the tap itself idles the main looper.
        assertFalse(SessionManager.isLoggedIn());
        assertEquals("Sign in to save homes and searches.", text(account.getView(), R.id.account_name));

        tap(account.getView(), R.id.login_button);
        LoginFragment login = fragment(map, LoginFragment.TAG);
        type(login.getView(), R.id.username, "robin.hale@example.com");
        type(login.getView(), R.id.password, "lantern8");
        tap(login.getView(), R.id.login_button);
        // A finished sign-in closes the sign-in screen.
        assertTrue(waitFor(() -> fragment(map, LoginFragment.TAG) == null));
        assertTrue(SessionManager.isLoggedIn());
        account = fragment(map, MyAccountDialogFragment.TAG);
        assertEquals("Robin Hale", text(account.getView(), R.id.account_name));
    }
    /**
     * "forgot your password" on the sign-in screen refuses an empty user name, and otherwise
     * shows the server's answer: its reason for an unknown account, its confirmation for a known one.
     */
    @Test
    public void passwordResetFromTheSignInScreen() throws Exception
    {
        MapActivity map = openMap();
        chooseMenu(map, ContactMenuOption.Favorites);
        tap(fragment(map, MyAccountDialogFragment.TAG).getView(), R.id.login_button);
        View login = fragment(map, LoginFragment.TAG).getView();

        tap(login, R.id.forgot_password_button);
        // With the user name empty, the reason appears in the form at once, without waiting for
        // the server.
        assertEquals("Enter your email address or username to reset your password.", text(login, R.id.error_text));

        type(login, R.id.username, "nobody@example.com");
        tap(login, R.id.forgot_password_button);
        // The server's reason is shown in an alert dialog, polled until it appears.
        assertTrue(waitFor(() -> "We could not find that account.".equals(alertMessage())));

        type(login, R.id.username, "casey.morgan@example.com");
        tap(login, R.id.forgot_password_button);
        // The confirmation shows the address masked exactly as the server sent it.
        assertTrue(waitFor(() -> "A link to reset your password was sent to c***@example.com.".equals(alertMessage())));
    }
    /** A refused registration or sign-in shows why, and leaves the user signed out. */
    @Test
    public void refusedRegistrationAndSignInShowTheReason() throws Exception
    {
        MapActivity map = openMap();
        chooseMenu(map, ContactMenuOption.Favorites);
        tap(fragment(map, MyAccountDialogFragment.TAG).getView(), R.id.register_button);
        View form = fragment(map, RegistrationFragment.TAG).getView();
        type(form, R.id.first_name, "Casey");
        type(form, R.id.last_name, "Morgan");
        type(form, R.id.username, "casey.morgan@example.com");
        type(form, R.id.password, "harbor55");
        tap(form, R.id.register_button);
        // A refused registration shows its reason in the form's error text, not in a dialog, and
        // leaves the form open.
        assertTrue(waitFor(() -> "An account with this email address already exists. Sign in instead."
                .equals(text(form, R.id.error_text))));

        // Going back closes the registration form; idling lets the return to My Account finish
        // before it is tapped.
        map.onBackPressed();
        idle();
        tap(fragment(map, MyAccountDialogFragment.TAG).getView(), R.id.login_button);
        View login = fragment(map, LoginFragment.TAG).getView();
        type(login, R.id.username, "casey.morgan@example.com");
        type(login, R.id.password, "harbor55");
        tap(login, R.id.login_button);
        // The same email and password are refused at sign-in too, again shown in the form.
        assertTrue(waitFor(() -> "The email address or password is incorrect.".equals(text(login, R.id.error_text))));
        assertFalse(SessionManager.isLoggedIn());
    }
}
