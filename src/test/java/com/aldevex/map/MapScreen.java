package com.aldevex.map;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.StartupService;
import com.aldevex.StubServerRule;
import com.aldevex.activities.MapActivity;
import com.aldevex.events.EventBusManager;
import com.aldevex.fragments.ListResultsFragment;
import com.aldevex.fragments.MraMapFragment;
import com.aldevex.search.CoordinateRegion;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The map screen as the launcher opens it, with the services it starts run as the system runs
 * them, and what a user sees and taps on it.
 */
final class MapScreen
{
    private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    private static final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

    final ActivityController<MapActivity> controller;
    final MapActivity activity;

    private MapScreen(ActivityController<MapActivity> controller)
    {
        this.controller = controller;
        this.activity = controller.get();
    }

    /**
     * Opens the launcher activity and waits for the first search of the map's region to show its
     * listings.
     */
    static MapScreen open()
    {
        // Each test is a new process: no events left on the bus from another.
        EventBusManager.removeAllStickyEvents();
        MapScreen screen = new MapScreen(StubServerRule.buildLauncher().setup());
        opened.add(screen.controller);
        screen.runStartedServices();
        screen.waitFor(() -> screen.map().getMarkerCount() > 0);
        screen.waitForQuiet();
        return screen;
    }

    /**
     * Closes the screens a test left open, so that they leave the event bus the app keeps for
     * its whole process, and lets the services finish their work.
     */
    static void closeAll() throws InterruptedException
    {
        for (ActivityController<?> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        opened.clear();
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        services.clear();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("IntentService[")) {
                thread.join(10000);
            }
        }
        idle();
    }

    /** Runs the services the app asked to start, as the system would. */
    void runStartedServices()
    {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(StartupService.class.getName())) {
                services.add(Robolectric.buildService(StartupService.class, started).create().startCommand(0, 1));
            }
        }
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    boolean waitFor(BooleanSupplier condition)
    {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /**
     * Waits until no service and no background task of the app is at work, and what they posted
     * has run.
     */
    void waitForQuiet()
    {
        waitFor(() -> !busy() && !busy());
        settle();
    }

    private static boolean busy()
    {
        idle();
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getMethodName().contains("onHandleIntent") || frame.getMethodName().contains("doInBackground")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Lets the app's background work settle: the looper idles for a while. */
    void settle()
    {
        for (int i = 0; i < 10; i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    MraMapFragment map()
    {
        return (MraMapFragment) activity.getFragmentManager().findFragmentByTag(MraMapFragment.TAG);
    }

    ListResultsFragment list()
    {
        return (ListResultsFragment) activity.getFragmentManager().findFragmentByTag(ListResultsFragment.TAG);
    }

    RecyclerView listView()
    {
        return (RecyclerView) list().getView().findViewById(R.id.results_recycler_view);
    }

    /** Opens the filter drawer's search bar, focused. */
    EditText openSearchBar()
    {
        shadowOf(activity).clickMenuItem(R.id.filter);
        idle();
        EditText text = (EditText) activity.findViewById(R.id.criteria_search_text);
        text.requestFocus();
        idle();
        return text;
    }

    ListView suggestions()
    {
        return (ListView) activity.findViewById(R.id.criteria_suggestions);
    }

    /** The status bar's count text. */
    String countText()
    {
        return ((TextView) activity.findViewById(R.id.status_bar_header).findViewById(R.id.left_text)).getText().toString();
    }

    /** The status bar's passing message. */
    String messageText()
    {
        return ((TextView) activity.findViewById(R.id.status_bar_header).findViewById(R.id.fading_message_text)).getText()
                .toString();
    }

    /** The status bar's count as a number; -1 when it shows none. */
    int count()
    {
        Matcher matcher = Pattern.compile("(\\d+) propert").matcher(countText());
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
    }

    /**
     * A user's tap on the view with the id. Users tap at a user's pace: the map screen searches at
     * most once in 200 ms.
     */
    void click(int id)
    {
        pause();
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    static void pause()
    {
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The toolbar's menu button: the drawer with the contact menu. */
    void openMenu()
    {
        pause();
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar);
        find(toolbar, android.widget.ImageButton.class).performClick();
        idle();
    }

    MapView mapView()
    {
        return find(activity.getWindow().getDecorView(), MapView.class);
    }

    GoogleMap googleMap()
    {
        final GoogleMap[] map = new GoogleMap[1];
        mapView().getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        idle();
        return map[0];
    }

    Point screenPoint(double latitude, double longitude)
    {
        return googleMap().getProjection().toScreenLocation(new LatLng(latitude, longitude));
    }

    /** A finger's tap on the map view at the point; the map takes it once no double tap can follow. */
    void tapMap(Point point)
    {
        pause();
        MapView view = mapView();
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        idle();
    }

    /** A finger's drag on the map view through the points. */
    void dragMap(Point... points)
    {
        drag(mapView(), points);
    }

    /** A finger's drag on the view through the points, in the view's pixels. */
    void drag(View view, Point... points)
    {
        pause();
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, points[0].x, points[0].y, 0));
        for (int i = 1; i < points.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, points[i].x,
                    points[i].y, 0));
        }
        Point last = points[points.length - 1];
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * points.length, MotionEvent.ACTION_UP, last.x,
                last.y, 0));
        idle();
    }

    /**
     * Two fingers on the map view move from the first pair of points to the second, in steps.
     */
    void pinchMap(Point fromA, Point fromB, Point toA, Point toB)
    {
        pause();
        MapView view = mapView();
        long down = SystemClock.uptimeMillis();
        int steps = 10;
        view.dispatchTouchEvent(touch(down, 0, MotionEvent.ACTION_DOWN, fromA));
        view.dispatchTouchEvent(touch(down, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                fromA, fromB));
        for (int i = 1; i <= steps; i++) {
            Point a = new Point(fromA.x + (toA.x - fromA.x) * i / steps, fromA.y + (toA.y - fromA.y) * i / steps);
            Point b = new Point(fromB.x + (toB.x - fromB.x) * i / steps, fromB.y + (toB.y - fromB.y) * i / steps);
            view.dispatchTouchEvent(touch(down, 10 + 20 * i, MotionEvent.ACTION_MOVE, a, b));
        }
        view.dispatchTouchEvent(touch(down, 30 + 20 * steps,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), toA, toB));
        view.dispatchTouchEvent(touch(down, 40 + 20 * steps, MotionEvent.ACTION_UP, toA));
        idle();
    }

    private static MotionEvent touch(long down, long after, int action, Point... points)
    {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i].x;
            coords[i].y = points[i].y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, down + after, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * The stand-in server's count of the listings in the region that match the search parameters
     * ("status=A", "min_beds=4"), asked the way the app's server search asks it.
     */
    static int serverCount(CoordinateRegion region, String... parameters) throws Exception
    {
        StringBuilder form = new StringBuilder(String.format(Locale.US, "ltmn=%f&lnmn=%f&ltmx=%f&lnmx=%f",
                region.getMinLatitude(), region.getMinLongitude(), region.getMaxLatitude(), region.getMaxLongitude()));
        for (String parameter : parameters) {
            form.append('&').append(parameter);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8089/listings/search").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            Matcher matcher = Pattern.compile("\"tot\":(\\d+)").matcher(scanner.useDelimiter("\\A").next());
            return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
        }
    }

    /** The first view under the given one that shows the text. */
    static TextView withText(View view, String text)
    {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T extends View> T find(View view, Class<T> type)
    {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
