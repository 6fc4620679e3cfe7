package com.aldevex.search;

import android.content.SharedPreferences;

import com.aldevex.BaseApplication;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.PropertyDbUpdateListener;
import com.aldevex.http.PropertyDbUpdateWebService;
import com.aldevex.http.PropertyDbUpdateWebService.UpdateStatus;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Brings the app-wide property database (BaseApplication.getPropertyDb()) up to date with the
 * server on its own thread: downloads the changes since the database's serial number
 * (PropertyDbUpdateWebService), applies them, checks the result against the server's record count
 * and id checksum (falling back to the whole database once when they differ) and saves the
 * database. The listener hears onUpdateProgress while records are applied, then onUpdateStatus
 * once the database matches the server's (also when nothing changed) or onUpdateError, and last
 * onUpdateComplete; all on the updater's thread.
 */
public class GeocodeUpdater extends Thread
{
    private static final String TAG = "GeocodeUpdater";

    /** App prefs key: time in ms of the last successful update; removed when an update fails. */
    private static final String LAST_UPDATE_KEY = "propertyDbLastUpdate";

    private static final long UPDATE_INTERVAL = TimeUnit.HOURS.toMillis(1);

    /** Updaters started and not yet finished. */
    private static final AtomicInteger pending = new AtomicInteger();

    /** Runs one update at a time. */
    private static final Object updateLock = new Object();

    private PropertyDbUpdateListener listener;

    public GeocodeUpdater()
    {
        super("GeocodeUpdater");
    }

    public void setListener(PropertyDbUpdateListener listener)
    {
        this.listener = listener;
    }

    /**
     * True when no updater is running and the last update failed, never ran, or is older than an
     * hour.
     */
    public static boolean needsUpdate()
    {
        if (pending.get() > 0)
        {
            return false;
        }
        long lastUpdate = BaseApplication.getAppPrefs().getLong(LAST_UPDATE_KEY, 0);
        return System.currentTimeMillis() - lastUpdate >= UPDATE_INTERVAL;
    }

    @Override
    public synchronized void start()
    {
        pending.incrementAndGet();
        super.start();
    }

    @Override
    public void run()
    {
        SharedPreferences prefs = BaseApplication.getAppPrefs();
        try
        {
            UpdateStatus status;
            synchronized (updateLock)
            {
                status = update(BaseApplication.getPropertyDb());
            }
            prefs.edit().putLong(LAST_UPDATE_KEY, System.currentTimeMillis()).apply();
            Logger.info(TAG, status.toString());
            if (listener != null)
            {
                listener.onUpdateStatus(status);
            }
        }
        catch (Exception e)
        {
            Logger.error(TAG, "Property database update failed", e);
            prefs.edit().remove(LAST_UPDATE_KEY).apply();
            if (listener != null)
            {
                listener.onUpdateError(e);
            }
        }
        finally
        {
            if (Thread.currentThread() == this)
            {
                pending.decrementAndGet();
            }
            if (listener != null)
            {
                listener.onUpdateComplete();
            }
        }
    }

    private UpdateStatus update(GeocodeCache database) throws IOException, AldeVexException
    {
        database.open();

        PropertyDbUpdateWebService service = new PropertyDbUpdateWebService();
        UpdateStatus status = service.fetchUpdate(database, database.getSerialNumber());
        if (!apply(database, status))
        {
            Logger.warn(TAG, "Property database differs from the server's, loading it whole");
            status = service.fetchUpdate(database, 0);
            if (!apply(database, status))
            {
                throw new IOException("The property data could not be brought up to date. Please try again later.");
            }
        }
        return status;
    }

    /**
     * Applies status to database and saves it; false, with nothing saved, when the records then
     * differ from the server's count and checksum.
     */
    private boolean apply(GeocodeCache database, UpdateStatus status) throws IOException
    {
        synchronized (database)
        {
            if (status.isReset())
            {
                database.resetState();
                database.clearDetailCache();
            }

            int total = status.getRemovedCount() + status.getAddedCount();
            int done = 0;
            for (int i = 0; i < status.getRemovedCount(); i++)
            {
                database.removeRecord(status.getRemovedId(i));
                database.removeAnnotation(status.getRemovedId(i));
                reportProgress(++done, total);
            }
            for (int i = 0; i < status.getAddedCount(); i++)
            {
                int id = status.getAddedId(i);
                // A changed record replaces the stored one, and its cached details are stale.
                database.removeRecord(id);
                database.removeAnnotation(id);
                addRecord(database, id, status.getLatitude(i), status.getLongitude(i), status.getFlags(i));
                reportProgress(++done, total);
            }

            int[] occupancy = database.getOccupancy();
            if (occupancy[0] != status.getOccupancyCount() || occupancy[1] != status.getOccupancyCheck())
            {
                return false;
            }

            if (database.isDirty() || database.getSerialNumber() != status.getSerialNumber())
            {
                database.setSerialNumber(status.getSerialNumber());
                if (!database.save())
                {
                    throw new IOException("The property data could not be saved.");
                }
            }
            database.saveDetailCache();
        }
        return true;
    }

    /**
     * Stores a record at latitude/longitude in the database's cell layout (GeocodeCache.cellKey,
     * encodeFraction, packKey).
     */
    static void addRecord(GeocodeCache database, int recordId, double latitude, double longitude, int flags)
    {
        int latWhole = (int) Math.floor(latitude);
        int latFrac = GeocodeCache.encodeFraction(latitude);
        int lngWhole = (int) Math.floor(longitude);
        int lngFrac = GeocodeCache.encodeFraction(longitude);
        // encodeFraction rounds a value just below a whole degree up to 65536, which is the
        // next degree's fraction 0.
        if (latFrac > 0xFFFF)
        {
            latWhole++;
            latFrac = 0;
        }
        if (lngFrac > 0xFFFF)
        {
            lngWhole++;
            lngFrac = 0;
        }
        int bucketKey = GeocodeCache.packKey(GeocodeCache.cellKey(latWhole, lngWhole), latFrac, lngFrac);
        database.addRecord(recordId, bucketKey, latFrac, lngFrac, flags);
    }

    private void reportProgress(int done, int total)
    {
        // At most one report per percent.
        if (listener != null && done * 100L / total != (done - 1) * 100L / total)
        {
            listener.onUpdateProgress("Updating property data", (double) done / total);
        }
    }
}
