/*
 * Stand-in for Google Play services' AdvertisingIdClient (Google Play services is a host program
 * that this machine lacks). Like the host it answers one random advertising id for the device;
 * a test may set another, or null for a device without Play services (the lookup then fails with an
 * IOException). As on the host, it refuses the main thread.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;

public class AdvertisingIdClient {
    private static String advertisingId = java.util.UUID.randomUUID().toString();
    private static boolean limitAdTracking;
    private static int lookups;

    /**
     * The id later lookups answer with; null stands for a device without Play services.
     */
    public static synchronized void setAdvertisingId(String id, boolean limitAdTrackingEnabled) {
        advertisingId = id;
        limitAdTracking = limitAdTrackingEnabled;
    }

    public static synchronized int getLookupCount() {
        return lookups;
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        synchronized (AdvertisingIdClient.class) {
            lookups++;
            if (advertisingId == null) {
                throw new IOException("Google Play services not available");
            }
            return new Info(advertisingId, limitAdTracking);
        }
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
