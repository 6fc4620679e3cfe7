/*
 * Starts a StubServer on a fixed port before each test and stops it afterwards. Before the server
 * starts, a JVM-wide URL handler is installed that sends every connection to a host ending in
 * ".example" to that local port. All other connections go through the JVM's own handlers, captured
 * before the factory was set. buildLauncher builds the activity that the manifest launches, so
 * tests open the app the way a user would.
 */
package com.aldevex;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import server.StubServer;

import android.app.Application;
import android.content.Intent;

import com.aldevex.activities.MapActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the local server stand-in (stubs/server) on the port the app's settings name, for one test.
 * Hosts that the code names itself (under .example) are pointed at the stand-in too, the way a
 * device's network settings would, without editing the code.
 */
public class StubServerRule extends ExternalResource
{
    /**
     * Every redirected request goes here, whatever port or scheme the original URL named.
     */
    private static final int PORT = 8089;
    /**
     * Public so a test can reach the running server.
     */
    public StubServer server;

    @Override
    protected void before() throws Throwable
    {
        // The redirect is installed before the server starts; the JVM accepts a handler factory
        // only once, so later calls keep the first one.
        pointNamedHostsHere();
        server = new StubServer(PORT);
        server.start();
    }

    @Override
    protected void after()
    {
        server.stop();
    }

    /** The map screen as the app starts: the manifest's launcher activity, with its launch intent. */
    @SuppressWarnings("unchecked")
    public static ActivityController<MapActivity> buildLauncher()
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            // The launch intent's component class is loaded by name; asSubclass throws
            // ClassCastException if the launcher is not a MapActivity.
            Class<? extends MapActivity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(MapActivity.class);
            // The cast is needed because buildActivity is typed with the subclass that was found,
            // not with MapActivity itself.
            return (ActivityController<MapActivity>) Robolectric.buildActivity(launcher, launch);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized void pointNamedHostsHere() throws Exception
    {
        // The default handlers are read from URLs built before the factory exists; the new URLs
        // below pass them explicitly, so opening a connection never comes back through this
        // factory.
        final URLStreamHandler http = handlerOf(new URL("http://127.0.0.1/"));
        final URLStreamHandler https = handlerOf(new URL("https://127.0.0.1/"));
        try {
            URL.setURLStreamHandlerFactory(protocol -> {
                // Returning null lets the JVM use its own handler for other protocols.
                if (!"http".equals(protocol) && !"https".equals(protocol)) {
                    return null;
                }
                final URLStreamHandler plain = "http".equals(protocol) ? http : https;
                return new URLStreamHandler()
                {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException
                    {
                        if (url.getHost().endsWith(".example")) {
                            return new URL("http", "127.0.0.1", PORT, url.getFile(), http).openConnection();
                        }
                        return new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getFile(), plain).openConnection();
                    }

                    @Override
                    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException
                    {
                        // With a proxy, the URL is passed to the default handler unchanged,
                        // including ".example" hosts.
                        return new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getFile(), plain).openConnection(proxy);
                    }
                };
            });
        } catch (Error alreadySet) {
            // Set once for the whole test run.
        }
    }

    /**
     * Reads the handler that URL keeps in its private "handler" field, through reflection.
     */
    private static URLStreamHandler handlerOf(URL url) throws Exception
    {
        Field handler = URL.class.getDeclaredField("handler");
        handler.setAccessible(true);
        return (URLStreamHandler) handler.get(url);
    }
}
