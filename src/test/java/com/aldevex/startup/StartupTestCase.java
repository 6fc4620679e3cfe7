package com.aldevex.startup;

import com.aldevex.BaseApplication;
import com.aldevex.StubServerRule;
import com.aldevex.activities.MapActivity;
import com.aldevex.events.EventBusManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * What the startup tests share: the server stand-in, a recorder of the startup's events on a bus
 * with no sticky events left, and the map screens a test opens, taken off the bus afterwards.
 */
public abstract class StartupTestCase
{
    @Rule
    public StubServerRule stub = new StubServerRule();

    final Startup.Events events = new Startup.Events();
    private final List<ActivityController<MapActivity>> maps = new ArrayList<ActivityController<MapActivity>>();
    BaseApplication app;

    @Before
    public void setUp()
    {
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        EventBusManager.removeAllStickyEvents();
        EventBusManager.register(events);
    }

    @After
    public void tearDown()
    {
        EventBusManager.unregister(events);
        for (ActivityController<MapActivity> map : maps) {
            EventBusManager.unregister(map.get());
        }
    }

    ActivityController<MapActivity> openMap()
    {
        ActivityController<MapActivity> map = StubServerRule.buildLauncher().setup();
        maps.add(map);
        return map;
    }
}
