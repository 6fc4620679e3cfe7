package com.aldevex.events;

import com.aldevex.util.Logger;

import de.greenrobot.event.EventBus;

/**
 * Convenience class for managing an event bus.
 */
public class EventBusManager
{
    private static final String TAG = "a";
    private static EventBusManager instance;

    private int pushHandlerCount = 0;

    private EventBusManager()
    {
        EventBus.b().a(false).a();
    }

    public static boolean hasSubscriberFor(Class<?> eventHandlerClass)
    {
        return getEventBus().a(eventHandlerClass);
    }

    public static boolean hasPushHandlers()
    {
        return getInstance().pushHandlerCount > 0;
    }

    public static void post(Object event)
    {
        getEventBus().e(event);
    }

    public static void postSticky(Object event)
    {
        getEventBus().f(event);
    }

    public static void register(Object subscriber)
    {
        getEventBus().a(subscriber);
    }

    /**
     * Registers the subscriber with the event bus if it is not registered yet. When
     * skipPostResume is set, this increments the push handler count.
     */
    public static void registerPushHandler(Object subscriber, boolean skipPostResume)
    {
        if (!getEventBus().c(subscriber))
        {
            register(subscriber);
        }
        if (skipPostResume)
        {
            getInstance().pushHandlerCount++;
            Logger.info(TAG, "Push notification handler count: " + getInstance().pushHandlerCount);
        }
    }

    /**
     * Convenience method to register a subscriber if not already registered.
     */
    public static void registerIfNeeded(Object subscriber)
    {
        if (!getEventBus().c(subscriber))
        {
            getEventBus().b(subscriber);
        }
    }

    public static void unregister(Object subscriber)
    {
        getEventBus().d(subscriber);
    }

    /**
     * Unregisters the subscriber from the event bus. When skipPostResume is set, this
     * decrements the push handler count.
     */
    public static void unregisterPushHandler(Object subscriber, boolean skipPostResume)
    {
        unregister(subscriber);
        if (skipPostResume)
        {
            getInstance().pushHandlerCount--;
            Logger.info(TAG, "Push notification handler count: " + getInstance().pushHandlerCount);
        }
    }

    public static boolean isRegistered(Object subscriber)
    {
        return getEventBus().g(subscriber);
    }

    public static void removeAllStickyEvents()
    {
        getEventBus().c();
    }

    private static EventBus getEventBus()
    {
        if (instance == null)
        {
            instance = new EventBusManager();
        }
        return EventBus.a();
    }

    private static EventBusManager getInstance()
    {
        if (instance == null)
        {
            instance = new EventBusManager();
        }
        return instance;
    }
}
