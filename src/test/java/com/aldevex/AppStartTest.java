/*
 * Runs under Robolectric with native graphics at 360x640dp and xxhdpi, so the screen is 1080x1920
 * pixels. The test resolves the manifest's launch intent, builds that activity, then runs
 * StartupService by hand, since Robolectric records service starts without running them. It then
 * polls the map until markers appear, draws the decor view into a bitmap, and gathers visible text
 * depth-first before checking the launcher activity, the map, the header count and the toolbars.
 */
package com.aldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.fragments.MraMapFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app as a user does: the Application named in the manifest, then the launcher activity
 * the manifest declares, with the server stand-in running. Writes target/start-screen.png and
 * target/start-screen.txt (the text on screen), once the map shows the listings of its region.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStartTest
{
    /**
     * JUnit applies the rule around each test; the field must be public.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void launcherOpens() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BaseApplication);
        // Resolved from the manifest's launcher entry; without one this is null and the next line
        // throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the tasks queued on the main looper so far.
        shadowOf(Looper.getMainLooper()).idle();

        // The system runs the services the app starts (the startup sequence loads the property
        // database); the map's search then shows the listings.
        Intent started;
        // Each call removes one recorded start from the queue; starts of other services are
        // dropped without running.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(StartupService.class.getName())) {
                Robolectric.buildService(StartupService.class, started).create().startCommand(0, 1);
            }
        }
        // A null result here, when no fragment has this tag, makes the loop below throw.
        MraMapFragment map = (MraMapFragment) activity.getFragmentManager().findFragmentByTag(MraMapFragment.TAG);
        // Waits at most 200 × 50 ms = 10 s; sleeping gives background threads time, and idling
        // delivers their results on the main thread.
        for (int i = 0; i < 200 && map.getMarkerCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View root = activity.getWindow().getDecorView();
        // 1080x1920 is 360x640dp at density 3, the configured screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Files.createDirectories(Paths.get("target"));
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        Files.write(Paths.get("target/start-screen.txt"), text.toString().getBytes(StandardCharsets.UTF_8));
        assertTrue(activity.getClass().getName(), launcher.isInstance(activity) && !activity.isFinishing());
        assertTrue(map.isVisible() && map.getMarkerCount() > 0);
        String count = ((TextView) activity.findViewById(R.id.status_bar_header).findViewById(R.id.left_text)).getText().toString();
        // The header must match the marker count exactly; 12 markers means "12 properties found".
        assertEquals(map.getMarkerCount() + " properties found", count);
        assertTrue(activity.findViewById(R.id.toolbar).isShown() && activity.findViewById(R.id.map_footer_button_bar).isShown());
    }

    /**
     * Walks the tree depth-first in child order, appending each non-empty TextView text (buttons
     * included) on its own line.
     */
    private static void collectText(View view, StringBuilder text)
    {
        // INVISIBLE and GONE views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }
}
