/*
 * Checks two support paths of the map screen. The Intercom test compares the SDK client's composer
 * request count before and after the drawer tap. The proxy test opens the map legend, sends
 * two-finger taps to its marker container until the Base URLs dialog shows, and opens Proxy
 * Settings from its neutral button. It points the proxy at a local port with no listener and shows
 * a property search then fails to connect, then clears the proxy and shows the search reaches the
 * server again.
 */
package com.aldevex.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.MapActivity;
import com.aldevex.fragments.MapLegendFragment;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.util.DevToolProxy;
import com.aldevex.views.ContactMenuOption;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import io.intercom.android.sdk.Intercom;

import java.net.ConnectException;
import java.net.ServerSocket;

/**
 * The drawer's Intercom entry opens the message composer; eight two-finger taps on the map
 * legend open the developer tool, whose proxy then carries the app's calls until it is cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportToolsTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    @After
    public void closeScreens()
    {
        Screens.closeAll();
    }

    @Test
    public void intercomComposerOpensFromTheMenu() throws Exception
    {
        MapActivity activity = Screens.openMap().get();
        // The count is read first because it may already be above zero; only an increase is
        // asserted.
        int before = Intercom.client().getComposerRequests();
        Screens.tapMenu(activity, ContactMenuOption.Intercom);
        assertTrue(Intercom.client().getComposerRequests() > before);
    }

    @Test
    public void developerProxyOpensFromItsGestureAndCarriesTheCalls() throws Exception
    {
        MapActivity activity = Screens.openMap().get();
        // The info button brings up MapLegendFragment, whose marker container receives the
        // gesture.
        activity.findViewById(R.id.mra_map_button_info).performClick();
        Screens.idle();
        View legend = Screens.fragment(activity, MapLegendFragment.class).getView().findViewById(R.id.marker_container);

        for (int tap = 0; tap < 7; tap++)
        {
            twoFingerTap(legend);
        }
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // After seven taps either no alert exists yet or the latest one is some other dialog; the
        // eighth, sent inside openProxySettings, is the one that must open Base URLs.
        assertTrue("seven taps are not enough", before == null || !"Base URLs".equals(shadowOf(before).getTitle().toString()));
        AlertDialog proxy = openProxySettings(legend);
        EditText host = Screens.find(shadowOf(proxy).getView(), EditText.class);
        int closedPort;
        // Binding port 0 gets a free port from the system; closing the socket leaves that port
        // with no listener, so a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        host.setText("127.0.0.1");
        // The port field is taken as the second child of the host field's parent, so this depends
        // on the dialog's layout.
        EditText port = (EditText) ((android.view.ViewGroup) host.getParent()).getChildAt(1);
        port.setText(String.valueOf(closedPort));
        proxy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();

        assertTrue(DevToolProxy.isProxyConfigured());
        assertEquals("Using proxy: 127.0.0.1:" + closedPort, ShadowToast.getTextOfLatestToast());
        // The app's calls go to the proxy, which is not there.
        try
        {
            // A ConnectException shows the request went to the closed proxy port rather than to
            // the server.
            new PropertySearchWebService().search(FilterCriteria.create());
            fail("the call did not go through the proxy");
        }
        catch (ConnectException expected)
        {
        }

        // Cleared, they reach the server again.
        openProxySettings(legend).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        assertFalse(DevToolProxy.isProxyConfigured());
        // A non-empty result list means the search reached the stub server directly.
        assertFalse(new PropertySearchWebService().search(FilterCriteria.create()).mHomeAnnotations.isEmpty());
    }

    /** Eight two-finger taps show the base URLs, whose neutral button opens the proxy settings. */
    private static AlertDialog openProxySettings(View legend)
    {
        // Taps stop as soon as Base URLs shows, so one tap is enough after seven earlier ones,
        // while a count that starts over still gets up to eight.
        for (int tap = 0; tap < 8 && !isShowing("Base URLs"); tap++)
        {
            twoFingerTap(legend);
        }
        AlertDialog urls = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Base URLs", shadowOf(urls).getTitle().toString());
        // The message lists the base URLs, so it must name the stub server's address.
        assertTrue(shadowOf(urls).getMessage().toString().contains("http://127.0.0.1:8089"));
        urls.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Screens.idle();
        AlertDialog proxy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Proxy Settings", shadowOf(proxy).getTitle().toString());
        return proxy;
    }

    private static boolean isShowing(String title)
    {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest != null && latest.isShowing() && title.equals(shadowOf(latest).getTitle().toString());
    }

    private static void twoFingerTap(View view)
    {
        // Sends down, second-pointer down, second-pointer up, up, all with the same timestamp and
        // the two pointers 30 pixels apart; the index bits in the action select pointer 1, and
        // pointerCount is 2 only while both fingers are down.
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pointers[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 10;
        coords[0].y = 10;
        coords[1].x = 40;
        coords[1].y = 10;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
