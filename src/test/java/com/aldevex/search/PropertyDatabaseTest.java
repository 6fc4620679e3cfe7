/*
 * Exercises GeocodeCache, the app's local property index, and GeocodeUpdater, which syncs it from
 * the stub server. Each test takes the shared instance from BaseApplication.getPropertyDb() and
 * opens it; setSkipLoad(true) before open starts it empty instead of from a file. State is
 * compared through getOccupancy (a record count plus a check value that a removed id is XORed out
 * of), through getSerialNumber, and through the byte image bytesOf writes. Updates run inline with
 * run() or on a thread with start() and join(), reporting to a Recorder.
 */
package com.aldevex.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.StartupService;
import com.aldevex.StubServerRule;
import com.aldevex.http.PropertyDbUpdateListener;
import com.aldevex.http.PropertyDbUpdateWebService;
import com.aldevex.http.PropertyDbUpdateWebService.UpdateStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The property database (GeocodeCache) as BaseApplication.getPropertyDb() gives it, with the
 * bundled file, the update from the server stand-in (GeocodeUpdater), the stored file and the
 * retry after a failed update; and the storage and cell rules it rests on.
 * <p>
 * Run with -Dgenerate.geocodecache=true, bundledFileHoldsTheStandInsListings writes
 * src/main/res/raw/geocodecache_db from the stand-in instead of checking it.
 */
@RunWith(RobolectricTestRunner.class)
public class PropertyDatabaseTest
{
    private static final String BUNDLED_FILE = "src/main/res/raw/geocodecache_db";

    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void bundledFileHoldsTheStandInsListings() throws Exception
    {
        // The storage helper's recipe: an empty database brought up to date from the stand-in.
        GeocodeCache db = BaseApplication.getPropertyDb();
        // Skipping the load and resetting state leaves nothing from the bundled file, so the
        // updater's run pulls the full data set.
        db.setSkipLoad(true);
        db.open();
        db.resetState();
        new GeocodeUpdater().run();

        // Generate mode writes the gzipped image and prints the serial for the version string,
        // then returns before any check.
        if (Boolean.getBoolean("generate.geocodecache")) {
            try (BufferedCacheWriter w = new BufferedCacheWriter(new GZIPOutputStream(new FileOutputStream(BUNDLED_FILE)))) {
                db.writeTo(w);
            }
            System.out.println("Wrote " + BUNDLED_FILE + ": set geocodecache_version to " + db.getSerialNumber());
            return;
        }

        assertTrue(db.getOccupancy()[0] > 0);
        Context app = RuntimeEnvironment.getApplication();
        // The bundled resource, once decompressed, must match this freshly built image byte for
        // byte, and its version string must equal the serial, so both need regenerating whenever
        // the server's data changes.
        assertArrayEquals(bytesOf(db), readAll(new GZIPInputStream(app.getResources().openRawResource(R.raw.geocodecache_db))));
        assertEquals(db.getSerialNumber(), Integer.parseInt(app.getString(R.string.geocodecache_version)));
    }

    @Test
    public void databaseLoadsBundledUpdatesSavesAndRetriesAfterAnError() throws Exception
    {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        GeocodeCache db = BaseApplication.getPropertyDb();
        db.open();
        // No stored file yet: the bundled one is loaded, and holds what the stand-in has.
        assertTrue(db.isDetailsLoaded());
        // Asking from serial 0 returns the server's current serial and counts, which the bundled
        // load must already match.
        UpdateStatus server = new PropertyDbUpdateWebService().fetchUpdate(db, 0);
        assertEquals(server.getSerialNumber(), db.getSerialNumber());
        assertArrayEquals(new int[] {server.getOccupancyCount(), server.getOccupancyCheck()}, db.getOccupancy());

        // The stand-in's listing LK3007 (record 3007) is withdrawn.
        withdrawStandInListing("LK3007");

        // The update fails without a network and is due again.
        setNetwork(false);
        Recorder first = new Recorder();
        GeocodeUpdater updater = new GeocodeUpdater();
        updater.setListener(first);
        updater.start();
        updater.join(10000);
        // Without a network the listener gets an error and no status, yet onUpdateComplete still
        // fires; the serial stays put and the update stays due.
        assertTrue(first.error != null && first.status == null && first.completed);
        assertEquals(server.getSerialNumber(), db.getSerialNumber());
        assertTrue(MobileDatabase.needsUpdate());

        // The retry the map screen starts when an update is due.
        setNetwork(true);
        Intent retry = new Intent(app, StartupService.class).putExtra("propertyDatabaseUpdateRetry", true);
        Robolectric.buildIntentService(StartupService.class, retry).create().handleIntent();
        // The retry runs in the background, so the loop idles the main looper for up to about ten
        // seconds (200 passes of 50 ms) until the update stores its timestamp preference.
        for (int i = 0; i < 200 && !BaseApplication.getAppPrefs().contains("propertyDbLastUpdate"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(MobileDatabase.needsUpdate());
        int[] updated = db.getOccupancy();
        // Withdrawing record 3007 lowers the count by one and XORs 3007 out of the check value.
        assertArrayEquals(new int[] {server.getOccupancyCount() - 1, server.getOccupancyCheck() ^ 3007}, updated);
        assertTrue(db.getSerialNumber() > server.getSerialNumber());
        byte[] saved = bytesOf(db);

        // Reopened, the database comes from the stored file, not the bundled one.
        db.close();
        db.open();
        // This reads false, against true after the bundled load above, which shows the stored file
        // was read.
        assertFalse(db.isDetailsLoaded());
        assertArrayEquals(updated, db.getOccupancy());
        assertArrayEquals(saved, bytesOf(db));
    }

    @Test
    public void updateReloadsTheWholeDatabaseWhenItDiffersFromTheServer() throws Exception
    {
        GeocodeCache db = BaseApplication.getPropertyDb();
        db.open();
        int[] bundled = db.getOccupancy();
        int serial = db.getSerialNumber();
        // A record lost locally: the server has no change since the serial, but the counts differ.
        db.removeRecord(3012);

        Recorder recorder = new Recorder();
        GeocodeUpdater updater = new GeocodeUpdater();
        updater.setListener(recorder);
        updater.run();

        // The updater must report a reset and reload everything, so the bundled serial and counts
        // come back.
        assertTrue(recorder.status.isReset());
        assertEquals(serial, db.getSerialNumber());
        assertArrayEquals(bundled, db.getOccupancy());
    }

    @Test
    public void savedDatabaseLoadsWithItsBucketsAndFreeSlots() throws Exception
    {
        GeocodeCache db = BaseApplication.getPropertyDb();
        db.setSkipLoad(true);
        db.open();
        // Twenty records in one sub-cell make its bucket grow past its first 8 slots.
        for (int id = 1; id <= 20; id++) {
            // Every latitude lies between 44.05011 and 44.0503 and the longitude is fixed, so all
            // twenty records share one sub-cell key.
            GeocodeUpdater.addRecord(db, id, 44.0501 + id * 1e-5, -121.3101, id);
        }
        // Record 500 lies in a far-away cell, so the saved image also holds a second cell.
        GeocodeUpdater.addRecord(db, 500, -33.86, 151.21, 7);
        db.removeRecord(7);
        db.setSerialNumber(5);
        assertTrue(db.save());
        byte[] saved = bytesOf(db);
        int[] occupancy = db.getOccupancy();

        db.close();
        db.setSkipLoad(false);
        db.open();

        assertEquals(5, db.getSerialNumber());
        assertArrayEquals(occupancy, db.getOccupancy());
        assertArrayEquals(saved, bytesOf(db));
        int bucketKey = GeocodeCache.packKey(GeocodeCache.cellKey(44, -122), GeocodeCache.encodeFraction(44.0501),
                GeocodeCache.encodeFraction(-121.3101));
        // The short at offset 4 of the bucket holds its entry count: 20 added minus record 7 gives
        // 19.
        assertEquals(19, ByteCodec.readShort(db.getBucket(bucketKey), 4));
        // The slot record 7 gave back is the next one handed out.
        int freed = 999 - 6;
        assertEquals(freed, db.allocateSlot());
    }

    @Test
    public void cellKeysAndFractionsAtCellEdges() throws Exception
    {
        // A fraction is the part above the floor degree in steps of 1/65536: -121.25 lies 0.75
        // above -122, and 0.75 × 65536 = 49152.
        assertEquals(0, GeocodeCache.encodeFraction(44.0));
        assertEquals(49152, GeocodeCache.encodeFraction(-121.25));
        // The cell key counts whole degrees from -90 and -180: (90 + 44) × 360 + (180 − 122) =
        // 48298 for latitude 44 and longitude floor −122.
        assertEquals((90 + 44) * 360 + 180 - 122, GeocodeCache.cellKey(44.0, -121.25));
        // The packed key keeps the cell in the low bits and puts fraction / 2048 at bit 21 for
        // latitude and at bit 16 for longitude: 2048 gives 1 and 49152 gives 24.
        assertEquals(1 << 21 | GeocodeCache.cellKey(44, -122) | 24 << 16,
                GeocodeCache.packKey(GeocodeCache.cellKey(44, -122), 2048, 49152));

        GeocodeCache db = BaseApplication.getPropertyDb();
        db.setSkipLoad(true);
        db.open();
        // Sub-cell 1 starts at fraction 2048; fraction 2047 is still sub-cell 0.
        GeocodeUpdater.addRecord(db, 1, 44 + 2048 / 65536.0, -121.25, 0);
        GeocodeUpdater.addRecord(db, 2, 44 + 2047 / 65536.0, -121.25, 0);
        // Just below the next whole degree, the fraction rounds up to that degree's sub-cell 0.
        GeocodeUpdater.addRecord(db, 3, 44.9999999, -121.25, 0);

        int subCell1 = GeocodeCache.packKey(GeocodeCache.cellKey(44, -122), 2048, 49152);
        int subCell0 = GeocodeCache.packKey(GeocodeCache.cellKey(44, -122), 0, 49152);
        int nextDegree = GeocodeCache.packKey(GeocodeCache.cellKey(45, -122), 0, 49152);

        // A region starting exactly at fraction 2048 includes sub-cell 1 but not sub-cell 0, and
        // one ending at 2047 the reverse.
        List<Integer> fromEdge = db.cellsFor(new CoordinateRegionMinMax(44 + 2048 / 65536.0, -121.3, 44.5, -121.2));
        assertTrue(fromEdge.contains(subCell1));
        assertFalse(fromEdge.contains(subCell0));
        List<Integer> toEdge = db.cellsFor(new CoordinateRegionMinMax(43.9, -121.3, 44 + 2047 / 65536.0, -121.2));
        assertTrue(toEdge.contains(subCell0));
        assertFalse(toEdge.contains(subCell1));
        List<Integer> acrossDegree = db.cellsFor(new CoordinateRegionMinMax(44.99, -121.3, 45.01, -121.2));
        // The only cell expected across the degree line is degree 45's sub-cell 0, where rounding
        // placed record 3.
        assertEquals(new ArrayList<Integer>(java.util.Arrays.asList(nextDegree)), acrossDegree);
    }

    // ---- helpers

    private static final class Recorder implements PropertyDbUpdateListener
    {
        /**
         * Written by the updater thread when the update runs through start(), and read by the test
         * after join.
         */
        volatile UpdateStatus status;
        volatile Exception error;
        volatile boolean completed;

        @Override
        public void onUpdateStatus(UpdateStatus status)
        {
            this.status = status;
        }

        @Override
        public void onUpdateError(Exception error)
        {
            this.error = error;
        }

        @Override
        public void onUpdateProgress(String desc, double progress)
        {
        }

        @Override
        public void onUpdateComplete()
        {
            completed = true;
        }
    }

    /**
     * Serializes the database into memory with the same writer the generate mode uses, for a
     * byte-for-byte comparison.
     */
    private static byte[] bytesOf(GeocodeCache db) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (BufferedCacheWriter writer = new BufferedCacheWriter(out)) {
            db.writeTo(writer);
        }
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws Exception
    {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * The original connected NetworkInfo, captured on the first call so that turning the network
     * back on restores it.
     */
    private NetworkInfo network;

    private void setNetwork(boolean connected)
    {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) {
            network = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(connected ? network : null);
    }

    /** Takes a listing out of the stand-in's data set, as when it is sold or withdrawn. */
    private void withdrawStandInListing(String key) throws Exception
    {
        Field data = stub.server.getClass().getDeclaredField("data");
        data.setAccessible(true);
        Object set = data.get(stub.server);
        Field listings = set.getClass().getDeclaredField("listings");
        listings.setAccessible(true);
        // Reaches into the stub server's listings map; the assertion fails if the key was not
        // there.
        assertTrue(((Map<?, ?>) listings.get(set)).remove(key) != null);
    }
}
