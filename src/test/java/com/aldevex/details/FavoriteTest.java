/*
 * Tests the details screen's save button against the records the server keeps, which
 * DetailsScreen.serverData reads by reflection. The consumer test writes login prefs and picks a
 * listing not yet among that user's favorites. It then watches FavoritesManager change events
 * while toggling the button, and checks that a remote call made while a request is pending changes
 * nothing. The agent tests write and apply an agent-only config and sign an agent in. They then
 * pick a cart from the save button's popup menu, pass through the MLS sign-in or the type mismatch
 * dialog, and check the agent's carts on the server.
 */
package com.aldevex.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.config.AppConfig;
import com.aldevex.favorites.FavoriteChangeEvent;
import com.aldevex.favorites.FavoriteListener;
import com.aldevex.favorites.FavoritesManager;
import com.aldevex.fragments.MlsAuthenticationFragment;
import com.aldevex.fragments.MlsCartsFragment;
import com.aldevex.http.BaseHttpService;
import com.aldevex.search.HomeAnnotation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The details screen's save button favorites and unfavorites the listing on the stand-in for
 * a signed-in consumer, and in an agent-only app saves it to the signed-in agent's MLS cart, the
 * cross property cart when the picked cart is of another property type.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteTest
{
    /**
     * Used as username and email in the prefs, and as the key into the server's favorites map.
     */
    static final String EMAIL = "casey.morgan@example.com";

    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void favoriteOnAndOff() throws Exception
    {
        // what the app keeps after a consumer login
        BaseApplication.getAppPrefs().edit().putString("username", EMAIL).putString("email", EMAIL)
                .putString("password", "harbor5").putBoolean("loggedIn", true).commit();
        // Clears local favorites so the button starts unselected whatever earlier state there was.
        FavoritesManager.getInstance().clearFavorites();
        Map<String, Set<String>> favorites = DetailsScreen.serverData(stub, "favorites");
        // Picks a listing not in this user's favorites on the server, so the first click adds it.
        HomeAnnotation listing = DetailsScreen.searchListing(home -> !favorites.get(EMAIL).contains(home.getListingId()));
        List<FavoriteChangeEvent> changes = new ArrayList<FavoriteChangeEvent>();
        // Records each change event; any failure fails the test with its exception.
        FavoriteListener listener = new FavoriteListener()
        {
            @Override
            public void onFavoriteFailed(Exception e, String id)
            {
                throw new AssertionError(e);
            }

            @Override
            public void onFavoriteChanged(FavoriteChangeEvent event)
            {
                changes.add(event);
            }
        };
        // Registered before the screen opens, so no change is missed. It is removed at the end
        // because the manager is a singleton shared across tests.
        FavoritesManager.getInstance().addListener(listener);
        ListingDetailsActivity activity = DetailsScreen.openLoaded(listing);
        View save = activity.findViewById(R.id.btn_save);
        assertEquals(View.VISIBLE, save.getVisibility());
        // The button's selected state shows whether the listing is a favorite.
        assertFalse(save.isSelected());

        // The selected state flips at once, before the request finishes.
        save.performClick();
        assertTrue(save.isSelected());
        // another listing saved while the request runs is sent no request, so it stays unsaved
        FavoritesManager.getInstance().addFavoriteRemote(1, "busy-add");
        assertFalse(FavoritesManager.getInstance().isFavorite("busy-add"));
        // One change event marks the end of the add; the server's set then holds the listing.
        assertTrue(DetailsScreen.waitFor(() -> changes.size() == 1));
        assertTrue(favorites.get(EMAIL).contains(listing.getListingId()));

        save.performClick();
        assertFalse(save.isSelected());
        // busy-remove is favored locally first, so the remote remove made while the unfavorite
        // request runs can be seen to leave it in place.
        FavoritesManager.getInstance().addFavorite("busy-remove");
        FavoritesManager.getInstance().removeFavoriteRemote(1, "busy-remove");
        assertTrue(FavoritesManager.getInstance().isFavorite("busy-remove"));
        // The second event marks the end of the removal, after which the server no longer lists
        // the listing.
        assertTrue(DetailsScreen.waitFor(() -> changes.size() == 2));
        assertFalse(favorites.get(EMAIL).contains(listing.getListingId()));
        // Removed because the manager singleton would otherwise keep this listener for later
        // tests.
        FavoritesManager.getInstance().removeListener(listener);
    }

    /** Saved to the cross property cart before any MLS sign-in: the save asks for it, then saves. */
    @Test
    public void savedToMlsCart() throws Exception
    {
        HomeAnnotation listing = DetailsScreen.searchListing();
        ListingDetailsActivity activity = openAsAgentOnly(listing);
        BaseHttpService.resetCookies(true); // no MLS session yet: the save asks for the MLS sign-in first

        // In an agent-only app the save button opens a cart menu instead of toggling a favorite;
        // item 1 must be the cross property cart.
        activity.findViewById(R.id.btn_save).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Save to cross property cart", menu.getMenu().getItem(1).getTitle().toString());
        // Calls the menu's item listener through the shadow, as a tap on the item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        // The save first shows the MLS sign-in dialog, and the cart save goes on once sign-in
        // succeeds.
        assertTrue(DetailsScreen.waitFor(() -> activity.getFragmentManager().findFragmentByTag(MlsAuthenticationFragment.TAG) != null));
        Dialog prompt = ((DialogFragment) activity.getFragmentManager().findFragmentByTag(MlsAuthenticationFragment.TAG)).getDialog();
        ((TextView) prompt.findViewById(R.id.username)).setText("jreyes");
        ((TextView) prompt.findViewById(R.id.password)).setText("sunset42");
        prompt.findViewById(R.id.login_button).performClick();
        // The toast confirms the save; the server must then hold the listing in one of the agent's
        // carts.
        assertTrue(DetailsScreen.waitFor(() -> "Saved to cart".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(cartsOf("jreyes").values().stream().anyMatch(cart -> cart.contains(listing.getListingId())));
    }

    /** A cart picked for a listing of another property type refuses it; the cross property cart takes it. */
    @Test
    public void cartOfAnotherTypeOffersTheCrossPropertyCart() throws Exception
    {
        // A home with bedrooms is no lot.
        HomeAnnotation listing = DetailsScreen.searchListing(home -> home.getBedrooms() > 0);
        ListingDetailsActivity activity = openAsAgentOnly(listing);
        activity.findViewById(R.id.btn_save).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item 0 opens the cart picker rather than the cross property cart.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));

        List<String> rows = new ArrayList<String>();
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // hand the found list out.
        ListView[] list = new ListView[1];
        assertTrue(DetailsScreen.waitFor(() -> {
            MlsCartsFragment carts = (MlsCartsFragment) activity.getFragmentManager().findFragmentByTag(MlsCartsFragment.TAG);
            // The list counts as ready only once the dialog exists and its adapter has rows.
            list[0] = carts != null && carts.getDialog() != null
                    ? (ListView) carts.getDialog().findViewById(android.R.id.list) : null;
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() > 0;
        }));
        for (int i = 0; i < list[0].getAdapter().getCount(); i++) {
            // Rows are read by building each adapter view, since the ListView may not yet have
            // laid out child views.
            rows.add(((TextView) list[0].getAdapter().getView(i, null, list[0]).findViewById(android.R.id.text1)).getText().toString());
        }
        // The picker must not offer contact carts here.
        assertFalse(rows.contains("View Contact Carts"));
        // The land cart row shows a count of zero; the chosen listing has bedrooms, so it must not
        // fit there.
        int land = rows.indexOf("Lots & Land (0)");
        // performItemClick with the row's view, position and id runs the list's item listener as a
        // tap would.
        list[0].performItemClick(list[0].getAdapter().getView(land, null, list[0]), land, list[0].getItemIdAtPosition(land));

        // Picking the land cart brings up a Type Mismatch alert instead of saving.
        assertTrue(DetailsScreen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Type Mismatch".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())));
        AlertDialog mismatch = ShadowAlertDialog.getLatestAlertDialog();
        // Nothing is put in the land cart before the user answers the alert.
        assertTrue(cartsOf("jreyes").get("LND").isEmpty());
        // The positive button accepts the cross property cart that the alert offers.
        mismatch.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(DetailsScreen.waitFor(() -> "Saved to cart".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(cartsOf("jreyes").values().stream().anyMatch(cart -> cart.contains(listing.getListingId())));
        // The land cart stays empty afterwards, so the listing went to another cart.
        assertTrue(cartsOf("jreyes").get("LND").isEmpty());
    }

    /** The details screen of an agent-only app (its search context says so) with a signed-in agent. */
    private static ListingDetailsActivity openAsAgentOnly(HomeAnnotation listing) throws Exception
    {
        // Writes a config file with mraAgentAccessOnly set to true, using mode 0 (private), then
        // applies it by its name without the extension.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("agentonly.xml", 0))
        {
            out.write("<config><bool name=\"mraAgentAccessOnly\">true</bool></config>".getBytes(StandardCharsets.UTF_8));
        }
        AppConfig.getInstance().applyConfig(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getResources(), "agentonly");
        // Signs in after the config is applied, so the screen opens as an agent-only app with an
        // MLS session.
        DetailsScreen.signInAgent("jreyes", "sunset42");
        return DetailsScreen.openLoaded(listing);
    }

    /**
     * Reads a user's carts by reflection from the server's users map: each cart code maps to the
     * set of listing ids in that cart.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Set<String>> cartsOf(String username) throws Exception
    {
        Map<String, Object> users = DetailsScreen.serverData(stub, "users");
        Object user = users.get(username);
        Field carts = user.getClass().getDeclaredField("carts");
        carts.setAccessible(true);
        return (Map<String, Set<String>>) carts.get(user);
    }
}
