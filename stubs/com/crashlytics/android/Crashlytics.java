/*
 * Stand-in for Crashlytics (the Crashlytics SDK is not served by Maven Central). It records the
 * user and the logged exceptions instead of sending crash reports; like the host, it must be
 * handed to Fabric.with before its static methods are used.
 */
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private final List<Throwable> loggedExceptions = new ArrayList<Throwable>();
    private String userIdentifier;

    public static Crashlytics getInstance() {
        return Fabric.isInitialized() ? Fabric.getKit(Crashlytics.class) : null;
    }

    public static void logException(Throwable throwable) {
        Crashlytics crashlytics = checkInitialized();
        synchronized (crashlytics.loggedExceptions) {
            crashlytics.loggedExceptions.add(throwable);
        }
    }

    public static void setUserIdentifier(String identifier) {
        checkInitialized().userIdentifier = identifier;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public List<Throwable> getLoggedExceptions() {
        synchronized (loggedExceptions) {
            return Collections.unmodifiableList(new ArrayList<Throwable>(loggedExceptions));
        }
    }

    private static Crashlytics checkInitialized() {
        Crashlytics crashlytics = getInstance();
        if (crashlytics == null) {
            throw new IllegalStateException("Crashlytics must be initialized by calling Fabric.with(Context) prior to calling Crashlytics.getInstance()");
        }
        return crashlytics;
    }
}
