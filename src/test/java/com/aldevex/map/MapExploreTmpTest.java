package com.aldevex.map;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.aldevex.StubServerRule;
import com.aldevex.activities.MapActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MapExploreTmpTest
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void explore() throws Exception
    {
        ShadowLog.stream = System.out;
        android.content.Context app = RuntimeEnvironment.getApplication();
        ActivityController<MapActivity> c = Robolectric.buildActivity(MapActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        android.content.Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            System.out.println("SERVICE " + next);
            if (next.getComponent().getClassName().endsWith("StartupService")) {
                Robolectric.buildService(com.aldevex.StartupService.class, next).create().startCommand(0, 1);
            }
        }
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        MapActivity a = c.get();
        System.out.println("MARKERS " + a.getFragmentManager().findFragmentByTag("MraMapFragment"));
        android.view.View root = a.getWindow().getDecorView();
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(1080, 1920, android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (java.io.OutputStream out = new java.io.FileOutputStream("/tmp/map-explore.png")) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("DONE");
    }
}
