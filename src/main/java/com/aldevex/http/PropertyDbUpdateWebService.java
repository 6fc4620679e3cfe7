package com.aldevex.http;

import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.search.GeocodeCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Downloads the changes of the property database (GeocodeCache) since a serial number.
 * <p>
 * Request: GET {config mraGeocodeUpdateUrlBase}{serial number}, with the record layout of the
 * app's database as parameters: idBits (ids are below 1 &lt;&lt; idBits), statusBits, openHouse
 * and featured (1 when the flags hold that bit, else 0). Serial number 0 asks for the whole
 * database.
 * <p>
 * Response: plain text (UTF-8), one item per line, numbers in decimal:
 * <pre>
 * serial &lt;serial number the database has after this update&gt;
 * reset                                 only when the answer is the whole database
 * occupancy &lt;record count&gt; &lt;XOR of all record ids&gt;   what GeocodeCache.getOccupancy gives after the update
 * added &lt;n&gt;
 * &lt;record id&gt; &lt;latitude&gt; &lt;longitude&gt; &lt;flags&gt;     n lines: new or changed records
 * removed &lt;m&gt;
 * &lt;record id&gt;                           m lines: removed records
 * </pre>
 */
public class PropertyDbUpdateWebService extends BaseHttpService implements ResponseHandler<PropertyDbUpdateWebService.UpdateStatus>
{
    /**
     * One downloaded update; GeocodeUpdater applies it and then reports it to
     * PropertyDbUpdateListener.onUpdateStatus.
     */
    public static class UpdateStatus
    {
        private final int previousSerialNumber;
        private int serialNumber;
        private boolean reset;
        private int occupancyCount;
        private int occupancyCheck;
        private int[] addedIds;
        private double[] latitudes;
        private double[] longitudes;
        private int[] flags;
        private int[] removedIds;

        public UpdateStatus(int previousSerialNumber)
        {
            this.previousSerialNumber = previousSerialNumber;
        }

        /**
         * The serial number the update was asked for.
         */
        public int getPreviousSerialNumber()
        {
            return previousSerialNumber;
        }

        public int getSerialNumber()
        {
            return serialNumber;
        }

        /**
         * True when the update holds the whole database, which replaces every stored record.
         */
        public boolean isReset()
        {
            return reset;
        }

        public int getOccupancyCount()
        {
            return occupancyCount;
        }

        public int getOccupancyCheck()
        {
            return occupancyCheck;
        }

        public int getAddedCount()
        {
            return addedIds.length;
        }

        public int getAddedId(int index)
        {
            return addedIds[index];
        }

        public double getLatitude(int index)
        {
            return latitudes[index];
        }

        public double getLongitude(int index)
        {
            return longitudes[index];
        }

        public int getFlags(int index)
        {
            return flags[index];
        }

        public int getRemovedCount()
        {
            return removedIds.length;
        }

        public int getRemovedId(int index)
        {
            return removedIds[index];
        }

        @Override
        public String toString()
        {
            return "UpdateStatus " + previousSerialNumber + " -> " + serialNumber + (reset ? " (whole database)" : "")
                    + ": " + addedIds.length + " added, " + removedIds.length + " removed";
        }
    }

    private int idBits;
    private int previousSerialNumber;

    /**
     * Asks the server for the changes to database since serialNumber (0 for the whole database).
     */
    public UpdateStatus fetchUpdate(GeocodeCache database, int serialNumber) throws IOException, AldeVexException
    {
        idBits = database.getIdBits();
        previousSerialNumber = serialNumber;

        Map<String, String> params = new LinkedHashMap<>();
        params.put("idBits", String.valueOf(idBits));
        params.put("statusBits", String.valueOf(database.getActiveOrSoldBits()));
        params.put("openHouse", database.isOpenHouseOption() ? "1" : "0");
        params.put("featured", database.hasFeatured() ? "1" : "0");

        String url = AppConfig.getInstance().getString("mraGeocodeUpdateUrlBase") + serialNumber;
        return fetchWithParams(url, params, this);
    }

    @Override
    public UpdateStatus parse(InputStream inputStream) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        UpdateStatus status = new UpdateStatus(previousSerialNumber);

        String[] line = readLine(reader, "serial", 2);
        status.serialNumber = parseInt(line[1]);

        line = readLine(reader, null, -1);
        if (line[0].equals("reset") && line.length == 1)
        {
            status.reset = true;
            line = readLine(reader, null, -1);
        }
        if (!line[0].equals("occupancy") || line.length != 3)
        {
            throw malformed(line);
        }
        status.occupancyCount = parseInt(line[1]);
        status.occupancyCheck = parseInt(line[2]);

        int count = parseCount(readLine(reader, "added", 2));
        status.addedIds = new int[count];
        status.latitudes = new double[count];
        status.longitudes = new double[count];
        status.flags = new int[count];
        for (int i = 0; i < count; i++)
        {
            line = readLine(reader, null, 4);
            status.addedIds[i] = parseId(line[0]);
            status.latitudes[i] = parseDouble(line[1], 90);
            status.longitudes[i] = parseDouble(line[2], 180);
            status.flags[i] = parseInt(line[3]);
            if (status.flags[i] < 0 || status.flags[i] > 0xFFFFFF)
            {
                throw malformed(line);
            }
        }

        count = parseCount(readLine(reader, "removed", 2));
        status.removedIds = new int[count];
        for (int i = 0; i < count; i++)
        {
            status.removedIds[i] = parseId(readLine(reader, null, 1)[0]);
        }
        return status;
    }

    /**
     * The next line split at blanks; it must start with keyword (when not null) and have exactly
     * the given number of items (when not -1).
     */
    private static String[] readLine(BufferedReader reader, String keyword, int items) throws IOException
    {
        String text = reader.readLine();
        if (text == null)
        {
            throw new IOException("The property update ended early.");
        }
        String[] line = text.trim().split("\\s+");
        if (keyword != null && !keyword.equals(line[0]) || items != -1 && line.length != items)
        {
            throw malformed(line);
        }
        return line;
    }

    private static IOException malformed(String[] line)
    {
        StringBuilder text = new StringBuilder();
        for (String item : line)
        {
            text.append(' ').append(item);
        }
        return new IOException("Malformed property update line:" + text);
    }

    private static int parseInt(String text) throws IOException
    {
        try
        {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException e)
        {
            throw new IOException("Malformed number in property update: " + text);
        }
    }

    private static int parseCount(String[] line) throws IOException
    {
        int count = parseInt(line[1]);
        if (count < 0)
        {
            throw malformed(line);
        }
        return count;
    }

    /**
     * Record ids index GeocodeCache's slot map, so they must be below 1 &lt;&lt; idBits.
     */
    private int parseId(String text) throws IOException
    {
        int id = parseInt(text);
        if (id < 0 || id >= (1 << idBits))
        {
            throw new IOException("Property update record id out of range: " + text);
        }
        return id;
    }

    private static double parseDouble(String text, double limit) throws IOException
    {
        try
        {
            double value = Double.parseDouble(text);
            if (Math.abs(value) < limit)
            {
                return value;
            }
        }
        catch (NumberFormatException e)
        {
            // reported below
        }
        throw new IOException("Malformed coordinate in property update: " + text);
    }
}
