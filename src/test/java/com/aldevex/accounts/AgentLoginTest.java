package com.aldevex.accounts;

import static com.aldevex.accounts.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.AgentLoginActivity;
import com.aldevex.activities.ExpiredSubscriptionActivity;
import com.aldevex.activities.ExpiredTrialActivity;
import com.aldevex.activities.StartTrialActivity;
import com.aldevex.security.AuthManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AgentLoginTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * The agent login as the app opens it (BaseActivity.launchLogin's intent; with the brand's
     * chat on, its chat onboarding stands in front); a wrong password shows the server's error, the
     * right one meets the subscription check, which offers a trial that the server refuses.
     */
    @Test
    public void wrongPasswordIsRefusedAndRightOneMeetsTheTrialOffer() throws Exception
    {
        AgentLoginActivity login = openAgentLogin();
        type(login.getWindow().getDecorView(), R.id.username, "jreyes");
        type(login.getWindow().getDecorView(), R.id.password, "sunrise42");
        tap(login.getWindow().getDecorView(), R.id.btn_login);
        assertTrue(waitFor(() -> "Invalid username or password.".equals(alertMessage())));

        type(login.getWindow().getDecorView(), R.id.password, "sunset42");
        tap(login.getWindow().getDecorView(), R.id.btn_login);
        Intent trialIntent = waitForStarted(login);
        assertEquals(StartTrialActivity.class.getName(), trialIntent.getComponent().getClassName());
        assertEquals("jreyes", trialIntent.getStringExtra("trialEmail"));
        assertFalse(AuthManager.isAuthenticated());

        StartTrialActivity trial = Robolectric.buildActivity(StartTrialActivity.class, trialIntent).setup().get();
        type(trial.getWindow().getDecorView(), R.id.email_address, "jordan.reyes@example.com");
        tap(trial.getWindow().getDecorView(), R.id.action_button);
        assertTrue(waitFor(() -> "No subscription or trial is available for this account.".equals(alertMessage())));
        assertFalse(trial.isFinishing());
        assertFalse(AuthManager.isAuthenticated());
    }

    /**
     * The subscription check's refusals route by their code: a trial that ended opens the expired
     * trial notice, an ended subscription the expired subscription notice; each asks the server to
     * email the account, and neither signs it in.
     */
    @Test
    public void endedTrialAndEndedSubscriptionOpenTheirNotices() throws Exception
    {
        AgentLoginActivity login = openAgentLogin();
        Intent notice = logIn(login, "pnair", "bluebird7");
        assertEquals(ExpiredTrialActivity.class.getName(), notice.getComponent().getClassName());
        ExpiredTrialActivity expiredTrial = Robolectric.buildActivity(ExpiredTrialActivity.class, notice).setup().get();
        assertEquals("Your Trial Has Ended", text(expiredTrial.getWindow().getDecorView(), android.R.id.title));
        askForEmail(expiredTrial, "priya.nair@example.com");

        notice = logIn(login, "sokafor", "maple99");
        assertEquals(ExpiredSubscriptionActivity.class.getName(), notice.getComponent().getClassName());
        ExpiredSubscriptionActivity expiredSubscription =
                Robolectric.buildActivity(ExpiredSubscriptionActivity.class, notice).setup().get();
        assertEquals("Your Subscription Has Expired", text(expiredSubscription.getWindow().getDecorView(), android.R.id.title));
        askForEmail(expiredSubscription, "sam.okafor@example.com");
        assertFalse(AuthManager.isAuthenticated());
    }

    /**
     * A saved agent login is checked again when the app starts in a new process, and the
     * subscription check's refusal signs the agent out.
     */
    @Test
    public void savedAgentLoginIsCheckedAgainAtTheNextStart() throws Exception
    {
        BaseApplication.getAppPrefs().edit().putString("username", "sokafor").putString("password", "maple99")
                .putBoolean("authenticated", true).commit();
        // A new process: no session yet and no login under way.
        Field sessionActive = AuthManager.class.getDeclaredField("sessionActive");
        sessionActive.setAccessible(true);
        sessionActive.setBoolean(null, false);
        Field loginTask = AuthManager.class.getDeclaredField("loginTask");
        loginTask.setAccessible(true);
        loginTask.set(null, null);
        assertTrue(AuthManager.isLoginRequired());

        openMap();
        assertTrue(waitFor(() -> !AuthManager.isAuthenticated() && fieldIsNull(loginTask)));
        assertFalse(AuthManager.isLoginRequired());
    }

    private static boolean fieldIsNull(Field field)
    {
        try
        {
            return field.get(null) == null;
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    /** The agent login with the intent BaseActivity.launchLogin builds. */
    private static AgentLoginActivity openAgentLogin()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AgentLoginActivity.class)
                .putExtra("expiredTrial", false)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return Robolectric.buildActivity(AgentLoginActivity.class, intent).setup().get();
    }

    private static Intent logIn(AgentLoginActivity login, String username, String password) throws Exception
    {
        type(login.getWindow().getDecorView(), R.id.username, username);
        type(login.getWindow().getDecorView(), R.id.password, password);
        tap(login.getWindow().getDecorView(), R.id.btn_login);
        Intent started = waitForStarted(login);
        assertEquals(username, started.getStringExtra("trialEmail"));
        return started;
    }

    private static void askForEmail(Activity notice, String email) throws Exception
    {
        type(notice.getWindow().getDecorView(), R.id.email_address, email);
        tap(notice.getWindow().getDecorView(), R.id.action_button);
        assertTrue(waitFor(() -> ("We sent the details to " + email + ".").equals(alertMessage())));
    }
}
