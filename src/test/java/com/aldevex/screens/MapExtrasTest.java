/*
 * Tests four extras of the map screen, each on a freshly opened map. The info button opens the
 * legend, whose web view loads the server's info page, and a long press shows the version. An
 * offline banner follows connectivity broadcasts. A picked area's boundary is drawn as an outline
 * in the polygon stroke colour. A partner ad opens a web page. Asynchronous results are awaited
 * with Screens.waitFor, and the connectivity test instead advances the main looper's clock.
 */
package com.aldevex.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.activities.MapActivity;
import com.aldevex.activities.WebActivity;
import com.aldevex.fragments.MapLegendFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The map's info button (legend and its page; a long press shows the version), the banner
 * shown while offline, the boundary of an area picked in the search, and the partner ad over the map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MapExtrasTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    @After
    public void closeScreens()
    {
        Screens.closeAll();
    }

    @Test
    public void infoButtonShowsTheLegendAndItsPageAndALongPressTheVersion() throws Exception
    {
        MapActivity activity = Screens.openMap().get();
        View info = activity.findViewById(R.id.mra_map_button_info);
        info.performClick();
        Screens.idle();
        View legend = Screens.fragment(activity, MapLegendFragment.class).getView();
        // The legend labels are the container's direct children, read in order.
        ViewGroup labels = (ViewGroup) legend.findViewById(R.id.marker_container);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < labels.getChildCount(); i++)
        {
            names.add(((TextView) labels.getChildAt(i)).getText().toString());
        }
        // The order matters: these four labels in exactly this order.
        assertEquals(Arrays.asList("Active", "Pending", "Sold", "Foreclosure"), names);
        // The URL carries the platform and a version number as query parameters.
        assertEquals("http://127.0.0.1:8089/info/basic?app=android&version=2",
                shadowOf((WebView) legend.findViewById(R.id.web_view)).getLastLoadedUrl());

        info.performLongClick();
        Screens.idle();
        // Only the prefix is checked, and on failure the message shows the whole toast text.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Version: 1.0"));
    }

    @Test
    public void offlineBannerFollowsTheConnection() throws Exception
    {
        MapActivity activity = Screens.openMap().get();
        View banner = activity.findViewById(R.id.no_connection_message);
        assertEquals(View.GONE, banner.getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the same network can be restored later in the test.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // The broadcast makes the app check the connection again; changing the shadow alone sends
        // no notice.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screens.idle();
        assertEquals(View.VISIBLE, banner.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Advances the main looper two seconds rather than just idling, so work posted with a
        // delay up to that long also runs before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void boundaryOfAPickedAreaIsDrawn() throws Exception
    {
        MapActivity activity = Screens.openMap().get();
        int outline = activity.getResources().getColor(R.color.mra_map_polygon_stroke);
        // Before any area is picked, no outline of that colour is drawn, so the final check proves
        // the pick drew it.
        assertFalse(Screens.mapOutlineColors(activity).contains(outline));

        EditText search = (EditText) activity.findViewById(R.id.criteria_search_text);
        // The bar must have focus to show suggestions for the typed text.
        assertTrue(search.requestFocus());
        search.setText("Alder");
        ListView suggestions = (ListView) activity.findViewById(R.id.criteria_suggestions);
        // A one-element array, since the lambda below cannot assign a local variable but can set
        // an element.
        int[] area = {-1};
        // Keeps polling until the suggestion appears, storing its position for the click.
        assertTrue(Screens.waitFor(() -> (area[0] = position(suggestions, "Alder Park")) >= 0));
        suggestions.performItemClick(null, area[0], area[0]);
        assertTrue(Screens.waitFor(() -> Screens.mapOutlineColors(activity).contains(outline)));
    }

    /**
     * Returns the first row whose plain text contains the text, or -1 when none does, which keeps
     * the wait above polling.
     */
    private static int position(ListView list, String text)
    {
        for (int i = 0; i < list.getCount(); i++)
        {
            if (((MraSearchItem) list.getItemAtPosition(i)).getPlainText().contains(text))
            {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void partnerAdShowsAndOpensItsPage() throws Exception
    {
        MapActivity activity = Screens.openMap().get();
        View ad = activity.findViewById(R.id.partner_ad);
        // The ad shows only after it loads, hence the wait.
        assertTrue(Screens.waitFor(() -> ad.getVisibility() == View.VISIBLE));
        ad.performClick();
        Intent page = Screens.nextStarted();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        // On failure, the message is the URL actually passed to the web page.
        assertTrue(page.getStringExtra("com.aldevex.URL"),
                page.getStringExtra("com.aldevex.URL").startsWith("http://127.0.0.1:8089/ad/click/AD"));
    }
}
