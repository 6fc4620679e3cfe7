/*
 * Checks that each entry of the map screen's drawer menu opens what it should, both for a user who
 * is not signed in and for an agent. The agent is signed in by writing preferences and
 * AuthManager's static flag directly. checkEntries walks the menu's child views and reads each
 * one's ContactMenuOption tag. For each entry it opens the drawer, taps the entry through open,
 * compares the result with a map from option to expected target, and returns to the map through
 * back. open judges the outcome in priority order: an Intercom composer request first, then a
 * started activity's class name, then the fragments newly added.
 */
package com.aldevex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.activities.ChatOnBoardingActivity;
import com.aldevex.activities.HomeSpotterActivity;
import com.aldevex.activities.WebActivity;
import com.aldevex.config.AppConfig;
import com.aldevex.fragments.AgentProfileFragment;
import com.aldevex.fragments.AgentRosterFragment;
import com.aldevex.fragments.ContactUsFragment;
import com.aldevex.fragments.MlsCartsFragment;
import com.aldevex.fragments.MlsContactsFragment;
import com.aldevex.fragments.MortgageCalculatorFragment;
import com.aldevex.fragments.MyAccountDialogFragment;
import com.aldevex.fragments.SavedSearchesFragment;
import com.aldevex.fragments.ShareAppFragment;
import com.aldevex.fragments.WebPageFragment;
import com.aldevex.security.AuthManager;
import com.aldevex.views.ContactMenuOption;

import io.intercom.android.sdk.Intercom;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The menu of the map screen's drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
    private static final String INTERCOM_COMPOSER = "the Intercom message composer";

    @Rule
    public StubServerRule stub = new StubServerRule();

    @After
    public void closeScreens() throws Exception
    {
        MapScreen.closeAll();
        // sessionActive is static and outlives the test instance, and the agent test sets it to
        // true. It is cleared after every test; setBoolean takes null because the field is static.
        Field sessionActive = AuthManager.class.getDeclaredField("sessionActive");
        sessionActive.setAccessible(true);
        sessionActive.setBoolean(null, false);
    }

    /** What a tap on the entry opens: an activity's class, the Intercom composer, or the fragment added. */
    private static Object open(MapScreen screen, View entry)
    {
        FragmentManager fm = screen.activity.getFragmentManager();
        // A copy of the fragment list is taken before the click, so removeAll below leaves only
        // the fragments the tap added.
        List<Fragment> before = new ArrayList<Fragment>(fm.getFragments());
        // The composer request count is read first. A rise of exactly one after the click means
        // this tap asked for the composer.
        int composers = Intercom.client().getComposerRequests();
        MapScreen.pause();
        entry.performClick();
        screen.idle();

        if (Intercom.client().getComposerRequests() == composers + 1) {
            return INTERCOM_COMPOSER;
        }
        // Robolectric returns the next started activity's intent and consumes it, or null if the
        // tap started none.
        Intent started = shadowOf(screen.activity).getNextStartedActivity();
        if (started != null) {
            return started.getComponent().getClassName();
        }
        List<Fragment> added = new ArrayList<Fragment>(fm.getFragments());
        added.removeAll(before);
        // A single new fragment is returned by itself. If no fragments or several were added, the
        // list comes back, which is empty when nothing was added.
        return added.size() == 1 ? added.get(0) : added;
    }

    /** Back to the map, as the back button goes. */
    private static void back(MapScreen screen, Object opened)
    {
        // A fragment shown as a dialog is dismissed directly. The loop then presses back once per
        // back-stack entry, idling after each press, until the stack is empty.
        if (opened instanceof DialogFragment && ((DialogFragment) opened).getShowsDialog()) {
            ((DialogFragment) opened).dismiss();
        }
        while (screen.activity.getFragmentManager().getBackStackEntryCount() > 0) {
            screen.activity.onBackPressed();
            screen.idle();
        }
    }

    /**
     * Taps each entry of the drawer's menu but the skipped ones, and checks what it opens: an
     * activity or fragment class, the Intercom composer, or the web page of a config URL key.
     */
    private static void checkEntries(MapScreen screen, Map<ContactMenuOption, Object> screens, ContactMenuOption... skipped)
    {
        ViewGroup entries = (ViewGroup) screen.activity.findViewById(R.id.contact_menu_items);
        int checked = 0;
        for (int i = 0; i < entries.getChildCount(); i++) {
            ContactMenuOption option = (ContactMenuOption) entries.getChildAt(i).getTag();
            // Skipped entries are not counted. A skipped option must therefore be absent from
            // screens, or the final count check fails.
            if (Arrays.asList(skipped).contains(option)) {
                continue;
            }
            Object expected = screens.get(option);
            // Every entry that is not skipped needs an expected value. An entry the map lacks
            // fails here with the option's name.
            assertNotNull(option.name(), expected);

            screen.openMenu();
            Object opened = open(screen, entries.getChildAt(i));
            // When several fragments were added, the first one is checked. An empty list stays as
            // it is and then fails the checks below.
            if (opened instanceof List && !((List<?>) opened).isEmpty()) {
                // Edit profile opens the profile with the account dialog over it.
                opened = ((List<?>) opened).get(0);
            }
            // The expected value's type picks the check. A Class must match the opened object's
            // type. A dotted string such as HomeSpotterActivity's full class name, or the composer
            // sentinel, must be equal to the result. Anything else, such as "EULA", is a config
            // key whose URL a WebPageFragment must carry in its "url" argument.
            if (expected instanceof Class) {
                assertTrue(option.name() + ": " + opened, ((Class<?>) expected).isInstance(opened));
            } else if (((String) expected).contains(".") || expected == INTERCOM_COMPOSER) {
                assertEquals(option.name(), expected, opened);
            } else {
                assertTrue(option.name() + ": " + opened, opened instanceof WebPageFragment);
                assertEquals(AppConfig.getInstance().getString((String) expected),
                        ((Fragment) opened).getArguments().getString("url"));
            }
            back(screen, opened);
            checked++;
        }
        assertEquals(screens.size(), checked);
    }

    private static Map<ContactMenuOption, Object> commonScreens()
    {
        // The EnumMap holds each option at most once. A later put for the same option replaces the
        // earlier value.
        Map<ContactMenuOption, Object> screens = new EnumMap<ContactMenuOption, Object>(ContactMenuOption.class);
        screens.put(ContactMenuOption.HomeSpotter, HomeSpotterActivity.class.getName());
        screens.put(ContactMenuOption.MortgageCalculator, MortgageCalculatorFragment.class);
        screens.put(ContactMenuOption.Chat, ChatContainerActivity.class.getName());
        screens.put(ContactMenuOption.ShareApp, ShareAppFragment.class);
        screens.put(ContactMenuOption.ContactUs, ContactUsFragment.class);
        screens.put(ContactMenuOption.Intercom, INTERCOM_COMPOSER);
        screens.put(ContactMenuOption.ShowEula, "EULA");
        screens.put(ContactMenuOption.ShowTermsOfUse, "mraTermsOfUseUrl");
        screens.put(ContactMenuOption.ShowPrivacyPolicy, "mraPrivacyPolicyUrl");
        screens.put(ContactMenuOption.ShowDisclosure, "mraDisclosureUrl");
        return screens;
    }

    @Test
    public void eachEntryOpensItsScreen() throws Exception
    {
        Map<ContactMenuOption, Object> screens = commonScreens();
        // These two entries are added only for the menu of a user who is not signed in; the agent
        // test maps its own set instead.
        screens.put(ContactMenuOption.Favorites, MyAccountDialogFragment.class);
        screens.put(ContactMenuOption.FindAnAgent, AgentRosterFragment.class);

        // Search nearby searches the map (LocationTest).
        checkEntries(MapScreen.open(), screens, ContactMenuOption.SearchNearby);
    }

    /**
     * A signed-in agent's menu has the MLS tools. The sign-in is the test's own: it writes what
     * AuthManager's login leaves behind (the stand-in refuses every subscription check).
     */
    @Test
    public void eachEntryOfAnAgentsMenuOpensItsScreen() throws Exception
    {
        // The preferences the test treats as what AuthManager's login leaves behind are written
        // with commit, which is synchronous, before the screen opens and reads them.
        BaseApplication.getAppPrefs().edit().putBoolean("authenticated", true).putString("username", "jreyes")
                .putString("password", "sunset42").putString("mlsCredentialsUsername", "jreyes").commit();
        Field sessionActive = AuthManager.class.getDeclaredField("sessionActive");
        sessionActive.setAccessible(true);
        // The static session flag is set to true for this test only; closeScreens sets it back to
        // false.
        sessionActive.setBoolean(null, true);
        Map<ContactMenuOption, Object> screens = commonScreens();
        screens.put(ContactMenuOption.ShowAgentProfile, AgentProfileFragment.class);
        screens.put(ContactMenuOption.EditProfile, AgentProfileFragment.class);
        screens.put(ContactMenuOption.SavedSearches, SavedSearchesFragment.class);
        screens.put(ContactMenuOption.MlsCarts, MlsCartsFragment.class);
        screens.put(ContactMenuOption.MyContacts, MlsContactsFragment.class);
        screens.put(ContactMenuOption.AgentRoster, AgentRosterFragment.class);
        screens.put(ContactMenuOption.BookAShowing, WebActivity.class.getName());
        screens.put(ContactMenuOption.Logout, ChatOnBoardingActivity.class.getName());

        // My listings and search nearby search the map.
        checkEntries(MapScreen.open(), screens, ContactMenuOption.SearchNearby, ContactMenuOption.MyListings);
    }
}
