package server;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the two outside services of the commute-time feature (CommuteTimeManager's tasks),
 * reached under R.string.inrix_base_url and R.string.walkscore_base_url:
 * <ul>
 * <li>GET /inrix/token?vendorId=&amp;consumerId=: a security token for the registered vendor and
 * consumer, as XML {@code <AuthToken expiry="yyyy-MM-ddTHH:mm:ssZ">token</AuthToken>}. The token
 * holds a "|" and lasts TOKEN_LIFETIME_MS; the other INRIX requests answer 401 without a live
 * one.</li>
 * <li>GET /inrix/drivetime?token=&amp;center=lat,lon&amp;duration=minutes&amp;departure=HH:mm:ss:
 * the area reachable by car, as {@code <DriveTime duration=".."><Polygon><exterior><LinearRing>
 * <posList>lat lon lat lon ...</posList>}.</li>
 * <li>GET /inrix/route?token=&amp;origin=lat,lon&amp;destination=lat,lon&amp;departure=HH:mm:ss:
 * the drive, as {@code <Route travelTimeMinutes="..">}.</li>
 * <li>GET /walkscore/traveltime_polygon/json?wsapikey=&amp;origin=lat,lng&amp;mode=&amp;time=seconds:
 * the area reachable by walking, cycling, transit or driving, as JSON with
 * response.geometry.coordinates a list of polygons of [lng, lat] rings.</li>
 * <li>GET /walkscore/traveltime/json?wsapikey=&amp;origin=lat,lng&amp;destination=lat,lng&amp;mode=:
 * the trip time, as response.results[0].travel_times[0].seconds.</li>
 * </ul>
 * Trips run at a fixed speed per mode (driving slower in the morning and evening rush hours) along
 * streets that make diagonal trips longer than trips along the compass axes, so an area's edge
 * lies where the trip time equals the minutes asked for, and a route to a point inside an area
 * never takes longer than the area's minutes.
 */
final class CommuteRoutes
{
    static final String INRIX_VENDOR_ID = "local-inrix-vendor";
    static final String INRIX_CONSUMER_ID = "local-inrix-consumer";
    static final String WALKSCORE_API_KEY = "local-walkscore-api-key";
    static final long TOKEN_LIFETIME_MS = 30 * 60 * 1000L;

    private static final double KM_PER_DEGREE = 111.32;
    private static final double EARTH_RADIUS_KM = 6371.0;
    private static final int AREA_POINTS = 72;
    private static final int WALKSCORE_PRECISION = 5;
    private static final Map<String, Double> SPEED_KMH = new HashMap<String, Double>();
    private static final DateTimeFormatter EXPIRY = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .withZone(ZoneOffset.UTC);

    static
    {
        SPEED_KMH.put("walk", 5.0);
        SPEED_KMH.put("bike", 15.0);
        SPEED_KMH.put("transit", 22.0);
        SPEED_KMH.put("drive", 50.0);
    }

    /** Issued INRIX tokens and when they expire. */
    private final Map<String, Long> tokens = new HashMap<String, Long>();

    private CommuteRoutes()
    {
    }

    static void register(StubServer server)
    {
        CommuteRoutes routes = new CommuteRoutes();
        server.route("/inrix/", routes::inrix);
        server.route("/walkscore/", routes::walkScore);
    }

    // ---- /inrix/...

    private StubServer.Reply inrix(StubServer.Request r)
    {
        if (!r.method.equals("GET"))
        {
            return inrixError(405, "Method not allowed.");
        }
        String action = r.path.size() == 2 ? r.segment(1) : "";
        if (action.equals("token"))
        {
            if (!INRIX_VENDOR_ID.equals(r.param("vendorId")) || !INRIX_CONSUMER_ID.equals(r.param("consumerId")))
            {
                return inrixError(403, "Unknown vendor or consumer.");
            }
            String token = UUID.randomUUID().toString().replace("-", "") + "|" + INRIX_VENDOR_ID;
            long expiry = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
            tokens.put(token, expiry);
            return xml("<AuthResponse><AuthToken expiry=\"" + EXPIRY.format(Instant.ofEpochMilli(expiry)) + "\">"
                    + token + "</AuthToken></AuthResponse>");
        }
        if (!action.equals("drivetime") && !action.equals("route"))
        {
            return inrixError(404, "Not found.");
        }
        Long expiry = tokens.get(r.param("token"));
        if (expiry == null || expiry < System.currentTimeMillis())
        {
            tokens.remove(r.param("token"));
            return inrixError(401, "The token is unknown or has expired.");
        }
        double speed = SPEED_KMH.get("drive") * trafficFactor(r.param("departure"));
        if (action.equals("drivetime"))
        {
            double[] center = point(r.param("center"));
            int duration = Integer.parseInt(r.param("duration"));
            if (duration < 1 || duration > 180)
            {
                return inrixError(400, "The duration must be 1 to 180 minutes.");
            }
            StringBuilder posList = new StringBuilder();
            for (double[] p : area(center, speed, duration))
            {
                posList.append(posList.length() == 0 ? "" : " ")
                        .append(String.format(Locale.US, "%.6f %.6f", p[0], p[1]));
            }
            return xml("<DriveTimes><DriveTime duration=\"" + duration + "\"><Polygon><exterior><LinearRing><posList>"
                    + posList + "</posList></LinearRing></exterior></Polygon></DriveTime></DriveTimes>");
        }
        double[] origin = point(r.param("origin"));
        double[] destination = point(r.param("destination"));
        double km = streetKm(origin, destination);
        int minutes = (int) Math.max(1, Math.round(km / speed * 60));
        return xml("<Trip><Routes><Route id=\"1\" travelTimeMinutes=\"" + minutes + "\" totalDistance=\""
                + String.format(Locale.US, "%.2f", km) + "\" /></Routes></Trip>");
    }

    /**
     * Driving runs at 60% speed from 07:00 to 09:30 and from 16:00 to 18:30.
     */
    private static double trafficFactor(String departure)
    {
        String[] parts = departure.split(":");
        if (parts.length < 2)
        {
            throw new IllegalArgumentException("departure must be HH:mm:ss");
        }
        int minuteOfDay = Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        boolean rushHour = (minuteOfDay >= 7 * 60 && minuteOfDay < 9 * 60 + 30)
                || (minuteOfDay >= 16 * 60 && minuteOfDay < 18 * 60 + 30);
        return rushHour ? 0.6 : 1.0;
    }

    private static StubServer.Reply xml(String body)
    {
        String text = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Inrix statusId=\"0\" statusText=\"Success\">" + body + "</Inrix>";
        return new StubServer.Reply(200, "text/xml; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static StubServer.Reply inrixError(int status, String message)
    {
        String text = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Inrix statusId=\"" + status + "\" statusText=\""
                + message + "\" />";
        return new StubServer.Reply(status, "text/xml; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    // ---- /walkscore/...

    private StubServer.Reply walkScore(StubServer.Request r)
    {
        if (!r.method.equals("GET"))
        {
            return StubServer.error(405, "Method not allowed.");
        }
        if (r.path.size() != 3 || !r.segment(2).equals("json"))
        {
            return StubServer.error(404, "Not found.");
        }
        if (!WALKSCORE_API_KEY.equals(r.param("wsapikey")))
        {
            return StubServer.json(403, Json.obj("status", 40, "error", "Invalid API key."));
        }
        String mode = r.param("mode");
        Double speed = SPEED_KMH.get(mode);
        if (speed == null)
        {
            return StubServer.json(400, Json.obj("status", 30, "error", "Unknown mode " + mode + "."));
        }
        double[] origin = point(r.param("origin"));
        if (r.segment(1).equals("traveltime_polygon"))
        {
            int seconds = Integer.parseInt(r.param("time"));
            if (seconds < 60 || seconds > 7200)
            {
                return StubServer.json(400, Json.obj("status", 30, "error", "The time must be 60 to 7200 seconds."));
            }
            double scale = Math.pow(10, WALKSCORE_PRECISION);
            List<Object> ring = new ArrayList<Object>();
            for (double[] p : area(origin, speed, seconds / 60.0))
            {
                ring.add(Arrays.asList(Math.round(p[1] * scale) / scale, Math.round(p[0] * scale) / scale));
            }
            List<Object> polygon = new ArrayList<Object>();
            polygon.add(ring);
            List<Object> coordinates = new ArrayList<Object>();
            coordinates.add(polygon);
            return StubServer.json(200, Json.obj("status", 1, "response", Json.obj(
                    "origin", r.param("origin"),
                    "mode", mode,
                    "precision", WALKSCORE_PRECISION,
                    "time", seconds,
                    "geometry", Json.obj("type", "MultiPolygon", "coordinates", coordinates))));
        }
        if (r.segment(1).equals("traveltime"))
        {
            double km = streetKm(origin, point(r.param("destination")));
            long seconds = Math.max(1, Math.round(km / speed * 3600));
            return StubServer.json(200, Json.obj("status", 1, "response", Json.obj("results", Arrays.asList(
                    Json.obj("travel_times", Arrays.asList(Json.obj(
                            "seconds", String.valueOf(seconds),
                            "distance", String.format(Locale.US, "%.2f", km),
                            "mode", mode)))))));
        }
        return StubServer.error(404, "Not found.");
    }

    // ---- geometry

    /** "lat,lon" as {lat, lon}. */
    private static double[] point(String text)
    {
        String[] parts = text.split(",");
        if (parts.length != 2)
        {
            throw new IllegalArgumentException("a point must be lat,lon");
        }
        double lat = Double.parseDouble(parts[0].trim());
        double lon = Double.parseDouble(parts[1].trim());
        if (Math.abs(lat) > 85 || Math.abs(lon) > 180)
        {
            throw new IllegalArgumentException("the point is off the map");
        }
        return new double[] {lat, lon};
    }

    /**
     * How much longer than the straight line a street trip is when heading at bearing (radians
     * from north): 1.2 along the compass axes, up to 1.4 on the diagonals.
     */
    private static double detour(double bearing)
    {
        double s = Math.sin(2 * bearing);
        return 1.2 + 0.2 * s * s;
    }

    private static double streetKm(double[] from, double[] to)
    {
        double lat1 = Math.toRadians(from[0]);
        double lat2 = Math.toRadians(to[0]);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to[1] - from[1]);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double km = 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
        double bearing = Math.atan2(Math.sin(dLon) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon));
        return km * detour(bearing);
    }

    /**
     * The closed ring of {lat, lon} points reachable from center within minutes at speed km/h:
     * at each bearing, the straight-line distance is speed * minutes shortened by the detour.
     * The ring is kept a little inside that edge so points on it stay within the minutes.
     */
    private static List<double[]> area(double[] center, double speed, double minutes)
    {
        List<double[]> ring = new ArrayList<double[]>();
        double kmPerDegreeLon = KM_PER_DEGREE * Math.cos(Math.toRadians(center[0]));
        for (int i = 0; i <= AREA_POINTS; i++)
        {
            double bearing = 2 * Math.PI * (i % AREA_POINTS) / AREA_POINTS;
            double km = 0.98 * speed * minutes / 60 / detour(bearing);
            ring.add(new double[] {center[0] + km * Math.cos(bearing) / KM_PER_DEGREE,
                    center[1] + km * Math.sin(bearing) / kmPerDegreeLon});
        }
        return ring;
    }
}
