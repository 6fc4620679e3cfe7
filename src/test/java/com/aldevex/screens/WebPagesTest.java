/*
 * Opens the app's web pages and checks how their WebViewClient routes links. Legal pages come from
 * drawer entries into WebPageFragment, each checked for its URL and title. Book a Showing needs a
 * signed-in agent and an MLS sign-in, then starts WebActivity with a URL naming the agent. The
 * test fetches that page's HTML from the server itself, extracts its tel:, geo: and launch: links,
 * and feeds each one to the client, which must claim it and start the matching intent.
 */
package com.aldevex.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.MapActivity;
import com.aldevex.activities.WebActivity;
import com.aldevex.fragments.MlsAuthenticationFragment;
import com.aldevex.fragments.WebPageFragment;
import com.aldevex.views.ContactMenuOption;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The legal pages open in WebPageFragment from the drawer menu; Book a Showing opens the
 * agent's page in WebActivity, whose tel:, geo: and launch: links go to the apps that handle them.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest
{
    private static final String BASE = "http://127.0.0.1:8089";

    @Rule
    public StubServerRule stub = new StubServerRule();

    @After
    public void signOut() throws Exception
    {
        // The session flag is a static field, so without this reset it would carry into later
        // tests in the same process.
        Screens.signOut();
        Screens.closeAll();
    }

    @Test
    public void legalPagesOpenFromTheMenu() throws Exception
    {
        MapActivity activity = Screens.openMap().get();
        // Each row holds the drawer entry, the server path, and the string resource the page title
        // must show.
        Object[][] pages = {
                {ContactMenuOption.ShowEula, "/legal/eula", R.string.terms_of_use},
                {ContactMenuOption.ShowTermsOfUse, "/legal/terms", R.string.contact_terms_of_use},
                {ContactMenuOption.ShowPrivacyPolicy, "/legal/privacy", R.string.contact_privacy_policy},
                {ContactMenuOption.ShowDisclosure, "/legal/disclosure", R.string.contact_disclosure_title}};
        for (Object[] page : pages)
        {
            Screens.tapMenu(activity, (ContactMenuOption) page[0]);
            WebPageFragment fragment = Screens.fragment(activity, WebPageFragment.class);
            WebView web = (WebView) fragment.getView().findViewById(R.id.web_view);
            assertEquals(BASE + page[1], shadowOf(web).getLastLoadedUrl());
            assertEquals(activity.getString((Integer) page[2]),
                    ((TextView) fragment.getView().findViewById(R.id.web_page_title)).getText().toString());
            // Popping removes this page's fragment, so Screens.fragment, which returns the first
            // added match, finds the next page's fragment and not this one.
            activity.getFragmentManager().popBackStackImmediate();
        }
    }

    @Test
    public void bookAShowingOpensTheAgentsPageWithItsLinks() throws Exception
    {
        // Writes the stored credentials and sets the session flag, so the app starts as a
        // signed-in agent.
        Screens.signInAgent("jreyes", "sunset42");
        MapActivity map = Screens.openMap().get();
        // The MLS sign-in through the password prompt that the carts ask for keeps the user name.
        Screens.tapMenu(map, ContactMenuOption.MlsCarts);
        // The prompt fragment appears asynchronously, so the test waits for it to be added, and
        // after login waits for it to be gone.
        assertTrue(Screens.waitFor(() -> Screens.fragment(map, MlsAuthenticationFragment.class) != null));
        View prompt = Screens.fragment(map, MlsAuthenticationFragment.class).getDialog().getWindow().getDecorView();
        ((TextView) prompt.findViewById(R.id.username)).setText("jreyes");
        ((TextView) prompt.findViewById(R.id.password)).setText("sunset42");
        prompt.findViewById(R.id.login_button).performClick();
        assertTrue(Screens.waitFor(() -> Screens.fragment(map, MlsAuthenticationFragment.class) == null));
        Screens.tapMenu(map, ContactMenuOption.BookAShowing);
        Intent opened = Screens.nextStarted();
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());

        // Opened through Screens.open so closeAll tears this activity down too.
        WebActivity activity = Screens.open(Robolectric.buildActivity(WebActivity.class, opened)).get();
        WebView web = (WebView) activity.findViewById(R.id.web_view);
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals(BASE + "/showing/book?agentusername=jreyes", page);

        // What the WebView shows; a tap on a link asks its client first.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The links come from the HTML the server sends for that URL; only hrefs with these three
        // schemes are collected.
        List<String> links = links(page, "(tel|geo|launch):[^\"]+");
        // Each of the three schemes must appear at least once, so every branch below is exercised.
        assertEquals(3, links.stream().map(link -> link.substring(0, link.indexOf(':'))).distinct().count());
        for (String link : links)
        {
            assertTrue(link, client.shouldOverrideUrlLoading(web, link));
            Intent intent = Screens.nextStarted();
            assertNotNull(link, intent);
            if (link.startsWith("tel:"))
            {
                assertEquals(Intent.ACTION_DIAL, intent.getAction());
                // Dialing normalizes the number to +1 and its digits: a link such as
                // tel:541-555-0100 must give +15415550100.
                assertEquals("+1" + link.replaceAll("[^0-9]", ""), intent.getData().getSchemeSpecificPart());
            }
            else if (link.startsWith("geo:"))
            {
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                assertEquals(link, intent.getDataString());
            }
            else
            {
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                // A launch: link opens its remainder as a VIEW URI, with the prefix stripped.
                assertEquals(link.substring("launch:".length()), intent.getDataString());
            }
        }
        // Returning false lets the WebView load the URL itself.
        assertFalse("other links stay in the page", client.shouldOverrideUrlLoading(web, BASE + "/app"));
    }

    @Test
    public void pageLinksOpenTheirApps() throws Exception
    {
        MapActivity activity = Screens.openMap().get();
        Screens.tapMenu(activity, ContactMenuOption.ShowDisclosure);
        WebView web = (WebView) Screens.fragment(activity, WebPageFragment.class).getView().findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, "tel:541-555-0100"));
        assertEquals("+15415550100", Screens.nextStarted().getData().getSchemeSpecificPart());
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:office@example.com"));
        // mailto is started wrapped in a chooser, so the mail intent is read from its
        // EXTRA_INTENT.
        Intent mail = Screens.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:office@example.com", mail.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "geo:44.05,-121.31"));
        assertEquals("geo:44.05,-121.31", Screens.nextStarted().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(web, BASE + "/legal/terms"));
    }

    private static List<String> links(String page, String pattern) throws Exception
    {
        String html;
        try (InputStream in = new URL(page).openStream())
        {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> links = new ArrayList<String>();
        Matcher matcher = Pattern.compile("href=\"(" + pattern + ")\"").matcher(html);
        while (matcher.find())
        {
            // Only &amp; is unescaped, so query strings compare in the form the client receives
            // them.
            links.add(matcher.group(1).replace("&amp;", "&"));
        }
        return links;
    }
}
