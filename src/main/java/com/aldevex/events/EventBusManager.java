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
        EventBus.builder().logNoSubscriberMessages(false).installDefaultEventBus();
    }

    public static boolean hasSubscriberFor(Class<?> eventHandlerClass)
    {
        return getEventBus().hasSubscriberForEvent(eventHandlerClass);
    }

    public static boolean hasPushHandlers()
    {
        return getInstance().pushHandlerCount > 0;
    }

    public static void post(Object event)
    {
        getEventBus().post(event);
    }

    public static void postSticky(Object event)
    {
        getEventBus().postSticky(event);
    }

    public static void register(Object subscriber)
    {
        getEventBus().register(subscriber);
    }

    /**
     * Registers the subscriber with the event bus if it is not registered yet. When
     * skipPostResume is set, this increments the push handler count.
     */
    public static void registerPushHandler(Object subscriber, boolean skipPostResume)
    {
        if (!getEventBus().isRegistered(subscriber))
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
        if (!getEventBus().isRegistered(subscriber))
        {
            getEventBus().registerSticky(subscriber);
        }
    }

    public static void unregister(Object subscriber)
    {
        getEventBus().unregister(subscriber);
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

    public static boolean removeSticky(Object event)
    {
        return getEventBus().removeStickyEvent(event);
    }

    public static void removeAllStickyEvents()
    {
        getEventBus().removeAllStickyEvents();
    }

    private static EventBus getEventBus()
    {
        if (instance == null)
        {
            instance = new EventBusManager();
        }
        return EventBus.getDefault();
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
