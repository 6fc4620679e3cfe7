package server;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The property-database update (GET /geocode/update/{serial}, config mraGeocodeUpdateUrlBase): the
 * changes to the stand-in's listings since a serial number, in the plain-text format that the app's
 * PropertyDbUpdateWebService reads and GeocodeUpdater applies to its GeocodeCache.
 * <p>
 * The listings' database records are versioned here: at start they get serial 1, and when a request
 * finds the listings changed (a record's position or flag fields differ, a listing was added or
 * removed) those records get the next serial. Serial 0, or one newer than the current, is answered
 * with the whole database.
 * <p>
 * Parameters give the app's record layout: idBits (record ids must be below 1 << idBits),
 * statusBits, openHouse and featured (1 or 0); missing ones take the brand config's values
 * (src/main/res/xml/brand.xml: 16, 3, 1, 1).
 */
final class PropertyDbRoutes
{
    // The bins of the app's GeocodeCache range tables (priceRanges, sizeRanges, yearBuiltRanges,
    // featuredRanges for beds, activeOrSoldRanges for baths): a value's bin is the last lower bound
    // it reaches.
    private static final int[] PRICE_BINS = {0, 100000, 175000, 250000, 375000, 500000, 750000, 1000000};
    private static final int[] SIZE_BINS = {0, 500, 1000, 1500, 2000, 2500, 3000, 3500};
    private static final int[] YEAR_BINS = {0, 1940, 1960, 1970, 1980, 1990, 2000, 2005};
    private static final int[] ROOM_BINS = {0, 2, 3, 4};

    // The brand config's option lists; a value's position is the id stored in the flags.
    private static final List<String> STATUS_VALUES = Arrays.asList("A", "P", "S", "F");
    private static final List<String> TYPE_VALUES = Arrays.asList("SF", "CO", "TH", "MF", "LD");
    // Type id of a listing whose type the brand does not list: matches no type filter.
    private static final int UNLISTED_TYPE = 7;

    private final StubData data;
    private int serial;
    /** record id -> the record's fields and the serial at which they last changed */
    private final Map<Integer, Version> records = new TreeMap<Integer, Version>();
    /** record id -> serial at which the record was removed */
    private final Map<Integer, Integer> removed = new TreeMap<Integer, Integer>();

    private static final class Version
    {
        final StubData.Listing listing;
        final String fields;
        final int serial;

        Version(StubData.Listing listing, String fields, int serial)
        {
            this.listing = listing;
            this.fields = fields;
            this.serial = serial;
        }
    }

    private PropertyDbRoutes(StubData data)
    {
        this.data = data;
        synchronized (data)
        {
            refresh();
        }
    }

    static void register(StubServer server)
    {
        PropertyDbRoutes routes = new PropertyDbRoutes(server.data);
        server.route("/geocode/update/", routes::update);
    }

    private StubServer.Reply update(StubServer.Request r)
    {
        if (!r.method.equals("GET"))
        {
            return StubServer.error(405, "Method not allowed.");
        }
        int since;
        int idBits;
        int statusBits;
        boolean openHouse;
        boolean featured;
        try
        {
            since = Integer.parseInt(r.segment(2));
            idBits = intParam(r, "idBits", 16);
            statusBits = intParam(r, "statusBits", 3);
            openHouse = intParam(r, "openHouse", 1) == 1;
            featured = intParam(r, "featured", 1) == 1;
        }
        catch (NumberFormatException e)
        {
            return StubServer.error(400, "Expected /geocode/update/{serial} and numeric parameters.");
        }
        if (since < 0 || idBits < 1 || idBits > 24 || statusBits < 0 || STATUS_VALUES.size() > 1 << statusBits
                || (openHouse ? 1 : 0) + 1 + statusBits + (featured ? 1 : 0) + 16 > 24)
        {
            return StubServer.error(400, "The record layout does not fit the statuses or the 24 flag bits.");
        }

        refresh();
        int idMask = (1 << idBits) - 1;
        int check = 0;
        for (int id : records.keySet())
        {
            if (id > idMask)
            {
                return StubServer.error(409, "Record id " + id + " does not fit in " + idBits + " bits.");
            }
            check ^= id;
        }

        boolean whole = since == 0 || since > serial;
        StringBuilder added = new StringBuilder();
        int addedCount = 0;
        for (Map.Entry<Integer, Version> record : records.entrySet())
        {
            if (whole || record.getValue().serial > since)
            {
                StubData.Listing listing = record.getValue().listing;
                added.append(String.format(Locale.US, "%d %.6f %.6f %d\n", record.getKey(), listing.lat, listing.lng,
                        flags(listing, statusBits, openHouse, featured)));
                addedCount++;
            }
        }
        StringBuilder gone = new StringBuilder();
        int goneCount = 0;
        for (Map.Entry<Integer, Integer> record : removed.entrySet())
        {
            if (!whole && record.getValue() > since)
            {
                gone.append(record.getKey()).append('\n');
                goneCount++;
            }
        }

        String body = "serial " + serial + "\n"
                + (whole ? "reset\n" : "")
                + "occupancy " + records.size() + " " + (check & idMask) + "\n"
                + "added " + addedCount + "\n" + added
                + "removed " + goneCount + "\n" + gone;
        return new StubServer.Reply(200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static int intParam(StubServer.Request r, String name, int missing)
    {
        String value = r.param(name);
        return value.isEmpty() ? missing : Integer.parseInt(value);
    }

    /**
     * Gives the next serial to the records that were added or changed, and to the removal of those
     * whose listing is gone, when there are any.
     */
    private void refresh()
    {
        int next = serial + 1;
        boolean changed = false;
        Set<Integer> present = new HashSet<Integer>();
        for (StubData.Listing listing : data.listings.values())
        {
            int id = data.facts(listing).recordId;
            present.add(id);
            String fields = fields(listing);
            Version version = records.get(id);
            if (version == null || !version.fields.equals(fields))
            {
                records.put(id, new Version(listing, fields, next));
                removed.remove(id);
                changed = true;
            }
        }
        for (Iterator<Integer> ids = records.keySet().iterator(); ids.hasNext(); )
        {
            int id = ids.next();
            if (!present.contains(id))
            {
                ids.remove();
                removed.put(id, next);
                changed = true;
            }
        }
        if (changed)
        {
            serial = next;
        }
    }

    /** What a record holds, whatever the layout: position and every flag field. */
    private String fields(StubData.Listing listing)
    {
        StubData.ListingFacts facts = data.facts(listing);
        return String.format(Locale.US, "%.6f %.6f %b %b %d %b %d", listing.lat, listing.lng, hasOpenHouse(facts),
                facts.foreclosure, STATUS_VALUES.indexOf(facts.statusValue), facts.featured, packedBins(listing, facts));
    }

    /**
     * The record's 24-bit flags, from the lowest bit: open-house bit (if the layout has it),
     * foreclosure bit, statusBits bits of status id, featured bit (if the layout has it), then the
     * 16 packed bin bits (packedBins).
     */
    private int flags(StubData.Listing listing, int statusBits, boolean openHouse, boolean featured)
    {
        StubData.ListingFacts facts = data.facts(listing);
        int flags = 0;
        int shift = 0;
        if (openHouse)
        {
            flags |= (hasOpenHouse(facts) ? 1 : 0) << shift;
            shift++;
        }
        flags |= (facts.foreclosure ? 1 : 0) << shift;
        shift++;
        flags |= STATUS_VALUES.indexOf(facts.statusValue) << shift;
        shift += statusBits;
        if (featured)
        {
            flags |= (facts.featured ? 1 : 0) << shift;
            shift++;
        }
        return flags | packedBins(listing, facts) << shift;
    }

    /**
     * Year bin bits 0-2, size bin bits 3-5, type id bits 6-8, bath bin bits 9-10, bed bin bits
     * 11-12, price bin bits 13-15.
     */
    private static int packedBins(StubData.Listing listing, StubData.ListingFacts facts)
    {
        int type = TYPE_VALUES.indexOf(facts.propertyType);
        return bin(YEAR_BINS, facts.yearBuilt)
                | bin(SIZE_BINS, listing.sqft) << 3
                | (type < 0 ? UNLISTED_TYPE : type) << 6
                | bin(ROOM_BINS, (int) listing.baths) << 9
                | bin(ROOM_BINS, listing.beds) << 11
                | bin(PRICE_BINS, listing.price) << 13;
    }

    private static int bin(int[] lowerBounds, int value)
    {
        int bin = 0;
        while (bin + 1 < lowerBounds.length && value >= lowerBounds[bin + 1])
        {
            bin++;
        }
        return bin;
    }

    private static boolean hasOpenHouse(StubData.ListingFacts facts)
    {
        return !facts.openHouseDates.isEmpty() || !facts.brokerOpenHouseDates.isEmpty();
    }
}
