/*
 * Runs MraApiService's calls against the server that StubServerRule provides, and checks each
 * answer against what that server holds. Each test first runs loggedOut, which resets cookies and
 * then fetches the service. The not-logged-in check in errorsCarryTheServersMessage depends on
 * that reset. Most tests chain their calls: a login, a read, a change, then a second read that
 * must show the change. The last two tests fix which exception type and message each failure path
 * gives, and which calls return null instead of throwing when there is no network.
 */
package com.aldevex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.aldevex.StubServerRule;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.apis.mra.MraApiService;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.exceptions.NoNetworkException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.exceptions.ServerException;
import com.aldevex.http.exceptions.UnauthorizedException;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.SavedSearch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;

/**
 * The MLS API calls of MraApiService against the server stand-in, one per call family, and the
 * error paths their callers rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class MraApiServiceTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Set in loggedOut after the cookie reset, so each test starts using it with no earlier login.
     */
    private MraApiService api;

    @Before
    public void loggedOut()
    {
        // Runs before getInstance; errorsCarryTheServersMessage expects a 401 from getContacts
        // before any login, so it depends on no session cookie being left.
        BaseHttpService.resetCookies(true);
        api = MraApiService.getInstance();
    }

    @Test
    public void loginChecksThePassword() throws Exception
    {
        // Valid credentials: the agent carries status "success", its id and exactly one MLS id.
        AgentInfo agent = api.login("jreyes", "sunset42");
        assertEquals("success", agent.getStatus());
        assertEquals("A101", agent.getAgentID());
        assertEquals(1, agent.getMlsIds().size());

        // The same user with the password's last digit changed must raise UnauthorizedException,
        // and its message must contain the server's text.
        try {
            api.login("jreyes", "sunset43");
            fail("wrong password accepted");
        } catch (UnauthorizedException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid username or password."));
        }
    }

    @Test
    public void contactAddedIsListed() throws Exception
    {
        api.login("jreyes", "sunset42");
        // Counted first, so the check below holds however many contacts the server already has.
        int before = api.getContacts().size();

        // Empty strings fill the fields that are not given. The returned contact must already
        // carry an id from the server.
        IMraContact added = api.addContact("Robin", "Fairley", "robin.fairley@example.com", "", "", "541-555-0177");
        assertFalse(added.getId().isEmpty());

        List<IMraContact> contacts = api.getContacts();
        assertEquals(before + 1, contacts.size());
        // The new contact is expected last in the list, with the same id and the fields it was
        // sent with.
        IMraContact listed = contacts.get(contacts.size() - 1);
        assertEquals(added.getId(), listed.getId());
        assertEquals("Fairley", listed.getLastName());
        assertEquals("robin.fairley@example.com", listed.getEmailAddress());
        assertEquals("541-555-0177", listed.getCellPhone());
    }

    @Test
    public void cartCountsWhatWasAdded() throws Exception
    {
        api.login("pnair", "bluebird7");
        // Taken before adding, so the size check below is relative to whatever the cart held.
        List<String> keysBefore = api.getCartListingKeys();

        // Three adds, two of them with the same key. The test expects the key list to grow by
        // exactly 2, for example from 0 keys to 2.
        api.addToCart("LK3002");
        api.addToCart("LK3002");
        api.addToCart("LK3004");

        List<String> keys = api.getCartListingKeys();
        assertEquals(keysBefore.size() + 2, keys.size());
        assertTrue(keys.contains("LK3002") && keys.contains("LK3004"));
        // Sums getPriority over every cart returned. The assertion below requires that sum to
        // equal the key count, so with 2 keys the priorities must total 2.
        int total = 0;
        for (MraCartInfo cart : api.getCartContents()) {
            total += cart.getPriority();
        }
        assertEquals(keys.size(), total);
    }

    @Test
    public void savedSearchResultsMatchTheirCriteria() throws Exception
    {
        api.login("jreyes", "sunset42");
        List<SavedSearch> searches = api.getSavedSearches();
        // The first saved search must be the Bayview one; its key drives the results call.
        assertEquals("Bayview under $900k", searches.get(0).getValue());

        List<String> keys = api.getSavedSearchResults(searches.get(0).getKey());
        // The same listings as the listing search for Bayview up to $900k.
        JSONArray listings = standInListings("city=Bayview&max_price=900000");
        // Both sides become TreeSets, so order and duplicates do not affect the comparison.
        Set<String> expected = new TreeSet<String>();
        for (int i = 0; i < listings.length(); i++) {
            expected.add(listings.getJSONObject(i).getString("listingId"));
        }
        // Guards against the comparison passing only because both sets are empty.
        assertFalse(expected.isEmpty());
        assertEquals(expected, new TreeSet<String>(keys));
    }

    @Test
    public void mortgageRateIsTheServers() throws Exception
    {
        // A delta of 0 means the parsed rate must be exactly 0.06375 as a double.
        assertEquals(0.06375, api.getMortgageRate(), 0);
    }

    @Test
    public void searchSuggestionsNameAreasWithTheirBoundary() throws Exception
    {
        // Null second argument. The first suggestion for "Cedar" is the area "Cedar Heights", and
        // its URL ends in the encoded name, with the space as %20.
        List<MraSearchItem> items = api.searchSuggestions("Cedar", null);
        assertEquals("Cedar Heights", items.get(0).getQuery());
        assertTrue(items.get(0).getUrl(), items.get(0).getUrl().endsWith("/boundary/Cedar%20Heights"));
        // Following the suggestion's URL with fetchText must return boundary text that contains
        // "coordinates".
        assertTrue(api.fetchText(items.get(0).getUrl()).contains("coordinates"));
    }

    @Test
    public void errorsCarryTheServersMessage() throws Exception
    {
        // Not logged in: 401.
        try {
            // No login after the reset: the server answers 401, which must surface as
            // UnauthorizedException carrying the server's message.
            api.getContacts();
            fail("contacts without a login");
        } catch (UnauthorizedException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Please log in."));
        }

        // Any other failure status: ServerException with the body.
        api.login("jreyes", "sunset42");
        try {
            // Logged in this time, but with a malformed email. A failure that is not a 401 must
            // become ServerException, with the response body in its message.
            api.addContact("Robin", "Fairley", "not-an-address", "", "", "");
            fail("invalid email accepted");
        } catch (ServerException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("The email address is not valid."));
        }

        // A JSON call turns the server's error list into the message itself.
        Map<String, String> edit = new HashMap<String, String>();
        edit.put("id", "1");
        edit.put("title", "Front view of the house from across the street");
        try {
            api.postJson("/mls-update/images/install-1/edit", edit);
            fail("photo title over the limit accepted");
        } catch (AldeVexException e) {
            // assertEquals, not contains: the message must be exactly the server's error text,
            // with nothing added.
            assertEquals("The title may have 40 characters and the description 250.", e.getMessage());
        }
    }

    @Test
    public void withoutNetworkCallsFailOrAnswerNothing() throws Exception
    {
        // Setting the active network to null through Robolectric's shadow makes the device report
        // no connection.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);

        try {
            // Without a network, login throws NoNetworkException with a non-empty message.
            api.login("jreyes", "sunset42");
            fail("login without a network");
        } catch (NoNetworkException e) {
            assertFalse(e.getMessage().isEmpty());
        }
        // These two calls return null instead of throwing.
        assertNull(api.searchSuggestions("Bay", null));
        assertNull(api.getMlsCheckList(44.05, -121.3));
    }

    private static JSONArray standInListings(String query) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8089/listings/search").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(query.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // body as one token.
            return new JSONObject(in.useDelimiter("\\A").next()).getJSONArray("results");
        }
    }
}
