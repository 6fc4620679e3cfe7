package com.aldevex.startup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.StartupService;
import com.aldevex.StubServerRule;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the start tests do more than once: run the StartupService that the launcher started, wait
 * for the app's threads, start the app again on the same storage, and read the stand-in's records.
 */
final class Startup
{
    private Startup()
    {
    }

    /** Runs the service intent the launcher started, on the service's own worker thread. */
    static void runStartedService(Application app)
    {
        Intent started = shadowOf(app).getNextStartedService();
        assertTrue("the launcher started no StartupService",
                started != null && StartupService.class.getName().equals(started.getComponent().getClassName()));
        Robolectric.buildService(StartupService.class, started).create().startCommand(0, 1);
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /**
     * The next start of the app: a new Application of the manifest's class on the same storage,
     * as after the process was ended.
     */
    static BaseApplication startAgain(Application previous)
    {
        BaseApplication next = new BaseApplication();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, next, "attachBaseContext",
                ClassParameter.from(Context.class, previous.getBaseContext()));
        next.onCreate();
        return next;
    }

    /** Makes the running app a QA build (R.bool.IS_QA_BUILD true), the build type that sends analytics. */
    static void makeQaBuild(Application app)
    {
        final Resources base = app.getResources();
        Resources qa = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration())
        {
            @Override
            public boolean getBoolean(int id)
            {
                return id == R.bool.IS_QA_BUILD || super.getBoolean(id);
            }
        };
        ReflectionHelpers.callInstanceMethod(app.getBaseContext(), "setResources",
                ClassParameter.from(Resources.class, qa));
    }

    /** A list the stand-in keeps in its data set (StubData), e.g. "chatEvents". */
    static List<?> standInRecords(StubServerRule stub, String name) throws Exception
    {
        Field dataField = stub.server.getClass().getDeclaredField("data");
        dataField.setAccessible(true);
        Object data = dataField.get(stub.server);
        Field listField = data.getClass().getDeclaredField(name);
        listField.setAccessible(true);
        synchronized (data) {
            return new ArrayList<Object>((List<?>) listField.get(data));
        }
    }

    /** Collects the events the app posts on its event bus, from any thread. */
    public static class Events
    {
        final List<Object> received = Collections.synchronizedList(new ArrayList<Object>());

        public void onEvent(com.aldevex.events.ProgressEvent event)
        {
            received.add(event);
        }

        public void onEvent(com.aldevex.events.ErrorEvent event)
        {
            received.add(event);
        }

        public void onEvent(com.aldevex.events.ServerMessageEvent event)
        {
            received.add(event);
        }

        public void onEvent(com.aldevex.events.AgentEvent event)
        {
            received.add(event);
        }

        public void onEvent(com.aldevex.events.MapEvent event)
        {
            received.add(event);
        }

        boolean hasProgress(int task)
        {
            synchronized (received) {
                for (Object event : received) {
                    if (event instanceof com.aldevex.events.ProgressEvent
                            && ((com.aldevex.events.ProgressEvent) event).getTask() == task) {
                        return true;
                    }
                }
            }
            return false;
        }

        <T> List<T> of(Class<T> type)
        {
            List<T> found = new ArrayList<T>();
            synchronized (received) {
                for (Object event : received) {
                    if (type.isInstance(event)) {
                        found.add(type.cast(event));
                    }
                }
            }
            return found;
        }
    }
}
