package com.aldevex.details;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.apis.mra.MraApiService;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.security.auth.LoginAuthenticator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Opens the listing details screen the way the map screen does: a listing from the app's own
 * search of the server stand-in, passed as the com.aldevex.ANNOTATION extra.
 */
final class DetailsScreen
{
    private DetailsScreen()
    {
    }

    /** The first listing (no cluster) of the app's default search that fits. */
    static HomeAnnotation searchListing(Predicate<HomeAnnotation> fits) throws Exception
    {
        PropertySearchWebService.Results results = new PropertySearchWebService().search(FilterCriteria.create());
        for (HomeAnnotation listing : results.mHomeAnnotations)
        {
            if (!listing.isCluster() && fits.test(listing))
            {
                return listing;
            }
        }
        throw new AssertionError("No listing of the search fits");
    }

    static HomeAnnotation searchListing() throws Exception
    {
        return searchListing(listing -> true);
    }

    /** The details screen as the map screen starts it, laid out on a phone screen. */
    static ActivityController<ListingDetailsActivity> open(HomeAnnotation annotation)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListingDetailsActivity.class);
        intent.putExtra("com.aldevex.URL", annotation.getUrl());
        intent.putExtra("com.aldevex.ANNOTATION", (Parcelable) annotation);
        ActivityController<ListingDetailsActivity> controller = Robolectric.buildActivity(ListingDetailsActivity.class, intent).setup();
        layout(controller.get());
        return controller;
    }

    /** Opens the screen and waits until the details JSON is shown as tabs. */
    static ListingDetailsActivity openLoaded(HomeAnnotation annotation) throws InterruptedException
    {
        ListingDetailsActivity activity = open(annotation).get();
        if (!waitFor(() -> ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount() > 0))
        {
            throw new AssertionError("The listing details were not shown");
        }
        layout(activity);
        return activity;
    }

    /** Lets the screen draw its next frames, so lists lay out and bind their rows. */
    static void layout(Activity activity)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The shown text view with exactly this text, or null. */
    static TextView findText(View root, String text)
    {
        return find(root, text, false);
    }

    /** The first shown text view whose text starts so, or null. */
    static TextView findTextStarting(View root, String start)
    {
        return find(root, start, true);
    }

    private static TextView find(View root, String text, boolean prefix)
    {
        if (root.getVisibility() != View.VISIBLE)
        {
            return null;
        }
        if (root instanceof TextView)
        {
            String shown = ((TextView) root).getText().toString();
            if (prefix ? shown.startsWith(text) : shown.equals(text))
            {
                return (TextView) root;
            }
        }
        if (root instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            {
                TextView found = find(((ViewGroup) root).getChildAt(i), text, prefix);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    static TextView findText(Activity activity, String text)
    {
        return findText(activity.getWindow().getDecorView(), text);
    }

    /** Taps the text, or the row or button it is part of, as a finger would. */
    static void tap(Activity activity, String text)
    {
        View view = findText(activity, text);
        if (view == null)
        {
            throw new AssertionError("No \"" + text + "\" on screen");
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View)
        {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, with the app's clock keeping pace, until the condition holds, for at
     * most five seconds.
     */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 100; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
            {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * An agent signed in as the app leaves one: the app account (its login, and the prefs the app
     * writes once the subscription check passes) and the MLS session of the MLS sign-in.
     */
    static void signInAgent(String username, String password) throws Exception
    {
        new LoginAuthenticator().authenticate(username, password);
        BaseApplication.getAppPrefs().edit().putString("username", username).putString("password", password)
                .putBoolean("authenticated", true).commit();
        MraApiService.getInstance().login(username, password);
    }

    /** A field of the stand-in's data set (StubData), as the server keeps it. */
    @SuppressWarnings("unchecked")
    static <T> T serverData(StubServerRule stub, String name) throws Exception
    {
        Field dataField = stub.server.getClass().getDeclaredField("data");
        dataField.setAccessible(true);
        Object data = dataField.get(stub.server);
        Field field = data.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(data);
    }
}
