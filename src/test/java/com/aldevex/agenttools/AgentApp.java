package com.aldevex.agenttools;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.StartupService;
import com.aldevex.StubServerRule;
import com.aldevex.activities.MapActivity;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.apis.mra.MraApiService;
import com.aldevex.fragments.ListResultsFragment;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.security.AuthManager;
import com.aldevex.security.credentials.CredentialStore;
import com.aldevex.views.ContactMenuOption;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The agent tools as a user reaches them: the map screen the launcher opens, its drawer's contact
 * menu, and the screens the menu entries open, with an agent signed in behind the subscription
 * gate by the test's own call.
 */
final class AgentApp
{
    private AgentApp()
    {
    }

    /**
     * Writes what a successful agent login leaves behind (AuthManager.login after the
     * subscription check, which the stand-in always refuses), signs the saved user in as the app's
     * start-up does (StartupService, which Robolectric does not start), and opens the MLS session
     * the way MlsAuthenticationFragment does after the credentials prompt.
     */
    static void signIn(String username, String password) throws Exception
    {
        BaseApplication.getAppPrefs().edit()
                .putString("username", username)
                .putString("password", password)
                .putBoolean("authenticated", true)
                .commit();
        Field sessionActive = AuthManager.class.getDeclaredField("sessionActive");
        sessionActive.setAccessible(true);
        sessionActive.setBoolean(null, true);
        StartupService.loginSavedUser(BaseApplication.getAppPrefs());

        MraApiService.getInstance().login(username, password);
        CredentialStore.setUsername(username);
        CredentialStore.recordLogin();
        CredentialStore.getInstance().setCachedPassword(password);
    }

    /**
     * The launcher activity, started as the system starts it. Its own first search is given a
     * moment to show; it does not run when the map stand-in reports its first camera stop within
     * 200 ms of the screen's onCreate, as the screen runs no search within 200 ms of the last one
     * or of its start (MapActivity.canSearch). A user takes longer than that to tap.
     */
    static ActivityController<MapActivity> openMap() throws InterruptedException
    {
        ActivityController<MapActivity> map = StubServerRule.buildLauncher().setup();
        for (int i = 0; i < 20 && listedIds(map.get()).isEmpty(); i++)
        {
            Thread.sleep(50);
            idle();
        }
        Thread.sleep(300);
        return map;
    }

    static void close(ActivityController<? extends Activity> controller)
    {
        if (controller != null)
        {
            controller.pause().stop().destroy();
            idle();
        }
    }

    /** Taps the entry of the drawer's contact menu. */
    static void tapMenu(Activity activity, ContactMenuOption option)
    {
        ViewGroup items = (ViewGroup) activity.findViewById(R.id.contact_menu_items);
        View item = items.findViewWithTag(option);
        assertNotNull("menu entry " + option, item);
        assertTrue(item.performClick());
        idle();
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most eight seconds. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 160; i++)
        {
            idle();
            if (condition.getAsBoolean())
            {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(Activity activity, String tag)
    {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isAdded() && !fragment.isRemoving() ? (T) fragment : null;
    }

    static <T extends Fragment> T waitForFragment(Activity activity, String tag) throws InterruptedException
    {
        waitFor(() -> fragment(activity, tag) != null && root(fragment(activity, tag)) != null);
        return fragment(activity, tag);
    }

    /** The fragment's view, or for one shown as an alert dialog, the dialog's. */
    static View root(Fragment fragment)
    {
        if (fragment.getView() != null)
        {
            return fragment.getView();
        }
        if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null)
        {
            return ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
        }
        return null;
    }

    /** The rows' first text lines of a fragment's list. */
    static List<String> rows(Fragment fragment)
    {
        List<String> rows = new ArrayList<String>();
        if (fragment == null || root(fragment) == null)
        {
            return rows;
        }
        ListView list = (ListView) root(fragment).findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    /** Taps the list row showing the text. */
    static void tapRow(Fragment fragment, String text)
    {
        ListView list = (ListView) root(fragment).findViewById(android.R.id.list);
        int position = rows(fragment).indexOf(text);
        assertTrue("row " + text + " in " + rows(fragment), position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The shown text view with exactly this text under the view, or null. */
    static TextView findText(View view, String text)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
        {
            return (TextView) view;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(Fragment fragment, int viewId)
    {
        return ((TextView) root(fragment).findViewById(viewId)).getText().toString();
    }

    static void type(Fragment fragment, int viewId, String text)
    {
        ((TextView) root(fragment).findViewById(viewId)).setText(text);
    }

    static void click(Fragment fragment, int viewId)
    {
        assertTrue(root(fragment).findViewById(viewId).performClick());
        idle();
    }

    /** The listing ids the map screen's results list shows. */
    static List<String> listedIds(Activity activity)
    {
        List<String> ids = new ArrayList<String>();
        Fragment list = activity.getFragmentManager().findFragmentByTag(ListResultsFragment.TAG);
        if (list == null || list.getView() == null)
        {
            return ids;
        }
        RecyclerView recycler = findRecycler(list.getView());
        if (recycler == null || !(recycler.getAdapter() instanceof PropertyRecyclerAdapter))
        {
            return ids;
        }
        for (HomeAnnotation annotation : ((PropertyRecyclerAdapter) recycler.getAdapter()).getAnnotations())
        {
            ids.add(annotation.getListingId());
        }
        return ids;
    }

    static RecyclerView findRecycler(View view)
    {
        if (view instanceof RecyclerView)
        {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the stand-in answers the agent at the path, asked directly with Basic credentials. */
    static String serverGet(String path, String username, String password) throws Exception
    {
        return serverCall(path, null, username, password);
    }

    /** What the stand-in answers a form posted to the path. */
    static String serverPost(String path, String form) throws Exception
    {
        return serverCall(path, form, null, null);
    }

    private static String serverCall(String path, String form, String username, String password) throws Exception
    {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8089" + path).openConnection();
        if (username != null)
        {
            conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        if (form != null)
        {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream())
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
            {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
