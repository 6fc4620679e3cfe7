/*
 * Registers six path prefixes on the StubServer and answers each from the shared StubData, with
 * HTML pages or, for boundaries, a JSON reply. Most handlers check the method and the number of
 * path segments themselves and return 405 or 404 errors. A POST to the booking page appends a map
 * to data.bookedShowings, and a later GET counts that list's entries for the same agent username,
 * so the two requests meet only through that shared list. The boundary route turns each matching
 * listing into a square BOUNDARY_MARGIN degrees out from it, takes the convex hull of the corners
 * with a monotone chain, rounds each point to six decimals and repeats the first point to close
 * the ring. Names, addresses and other text values go through escape, which replaces <, >, & and
 * the double quote with entities, before they are placed in a page.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The web pages and data of the app's other screens:
 * <ul>
 * <li>GET /info/basic?app=android[&amp;version=2]: the "More Info" page under the map legend, with
 * how many listings of each status the market has.</li>
 * <li>GET /info/tutorial: the tutorial page.</li>
 * <li>GET /legal/eula, /legal/terms, /legal/privacy, /legal/disclosure: the legal documents.</li>
 * <li>GET /showing/book?agentusername={username}: the book-a-showing page of a signed-in agent, with
 * the agent's listings and tel:, geo: and launch: links; POST the same with listing, date and time
 * books a showing.</li>
 * <li>GET /boundary/{city or zip code}: the area's boundary, in the GeoJSON wrapper the app's
 * GeoJsonParser reads: the outline around the area's listings.</li>
 * <li>GET /app[?agent_id=]: the page the share-app link opens.</li>
 * </ul>
 */
final class OtherRoutes
{
    /** Degrees the boundary is drawn outside the outermost listings. */
    private static final double BOUNDARY_MARGIN = 0.005;

    private OtherRoutes()
    {
    }

    static void register(StubServer server)
    {
        StubData data = server.data;
        server.route("/info/basic", r -> basicInfo(data, r));
        server.route("/info/tutorial", r -> tutorial(r));
        server.route("/legal/", r -> legal(r));
        server.route("/showing/book", r -> bookShowing(data, r));
        server.route("/boundary/", r -> boundary(data, r));
        server.route("/app", r -> appPage(data, r));
    }

    // ---- /info/basic

    private static StubServer.Reply basicInfo(StubData data, StubServer.Request r)
    {
        if (!r.method.equals("GET"))
        {
            return StubServer.error(405, "Method not allowed.");
        }
        if (r.path.size() != 2 || !r.segment(1).equals("basic"))
        {
            return StubServer.error(404, "Not found.");
        }
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (StubData.Listing listing : data.listings.values())
        {
            counts.merge(listing.status, 1, Integer::sum);
        }
        StringBuilder body = new StringBuilder("<h1>About this map</h1>"
                + "<p>Each marker is a home for sale; its color shows the listing's status, as the legend above explains. "
                + "Tap a marker to see the price, and tap again to open the listing.</p><h2>Listings in this market</h2><ul>");
        for (Map.Entry<String, Integer> count : counts.entrySet())
        {
            body.append("<li>").append(escape(count.getKey())).append(": ").append(count.getValue()).append("</li>");
        }
        body.append("</ul>");
        return html(200, "More Info", body.toString());
    }

    // ---- /info/tutorial

    private static StubServer.Reply tutorial(StubServer.Request r)
    {
        if (!r.method.equals("GET"))
        {
            return StubServer.error(405, "Method not allowed.");
        }
        if (r.path.size() != 2 || !r.segment(1).equals("tutorial"))
        {
            return StubServer.error(404, "Not found.");
        }
        return html(200, "How to use this app", "<h1>How to use this app</h1><ol>"
                + "<li>Move and zoom the map: the homes for sale in the area appear as markers.</li>"
                + "<li>Open the filters to choose price, beds, baths and status.</li>"
                + "<li>Search a city, zip code or address in the search bar.</li>"
                + "<li>Draw an area with the draw tool to search only inside it.</li>"
                + "<li>Tap a marker, then its preview, to see the listing's photos and details.</li>"
                + "<li>Save favorites and searches from your account to find them again.</li></ol>");
    }

    // ---- /legal/{eula,terms,privacy,disclosure}

    private static StubServer.Reply legal(StubServer.Request r)
    {
        if (!r.method.equals("GET"))
        {
            return StubServer.error(405, "Method not allowed.");
        }
        if (r.path.size() != 2)
        {
            return StubServer.error(404, "Not found.");
        }
        switch (r.segment(1))
        {
            case "eula":
                return html(200, "End User License Agreement", "<h1>End User License Agreement</h1>"
                        + "<p>This app is licensed, not sold, to you for use on devices you own or control. "
                        + "You may not copy, change or resell it.</p>");
            case "terms":
                return html(200, "Terms of Use", "<h1>Terms of Use</h1>"
                        + "<p>Listing information is provided for your personal, non-commercial use and is deemed "
                        + "reliable but not guaranteed.</p>");
            case "privacy":
                return html(200, "Privacy Policy", "<h1>Privacy Policy</h1>"
                        + "<p>Your location is used only to show homes near you. Your account details are used only "
                        + "to sign you in and to keep your favorites and saved searches.</p>");
            case "disclosure":
                return html(200, "Disclosure", "<h1>Disclosure</h1>"
                        + "<p>Listings are shown courtesy of the participating brokers of the multiple listing "
                        + "service.</p>");
            default:
                return StubServer.error(404, "Not found.");
        }
    }

    // ---- /showing/book?agentusername=

    private static StubServer.Reply bookShowing(StubData data, StubServer.Request r)
    {
        if (r.path.size() != 2 || !r.segment(1).equals("book"))
        {
            return StubServer.error(404, "Not found.");
        }
        StubData.User user = data.users.get(r.param("agentusername"));
        if (user == null)
        {
            return html(404, "Book a Showing", "<h1>Book a Showing</h1><p>No agent is signed in with that username.</p>");
        }
        StubData.Agent agent = user.agent;
        if (r.method.equals("POST"))
        {
            StubData.Listing listing = data.listings.get(r.param("listing"));
            if (listing == null || r.param("date").isEmpty() || r.param("time").isEmpty())
            {
                return html(400, "Book a Showing", "<h1>Book a Showing</h1><p>Choose a listing, a date and a time.</p>");
            }
            Map<String, String> booking = new LinkedHashMap<String, String>();
            booking.put("agentusername", user.username);
            booking.put("listing", listing.key);
            booking.put("date", r.param("date"));
            booking.put("time", r.param("time"));
            data.bookedShowings.add(booking);
            return html(200, "Showing Booked", "<h1>Showing booked</h1><p>" + escape(listing.address) + ", "
                    + escape(listing.city) + " on " + escape(r.param("date")) + " at " + escape(r.param("time"))
                    + ".</p><p><a href=\"/showing/book?agentusername=" + escape(user.username)
                    + "\">Book another showing</a></p>");
        }
        if (!r.method.equals("GET"))
        {
            return StubServer.error(405, "Method not allowed.");
        }
        StringBuilder body = new StringBuilder("<h1>Book a Showing</h1><p>")
                .append(escape(agent.firstName + " " + agent.lastName)).append(", ").append(escape(agent.office))
                .append(" &middot; <a href=\"tel:").append(escape(agent.phone)).append("\">Call the office</a></p>");
        List<StubData.Listing> listings = new ArrayList<StubData.Listing>();
        for (StubData.Listing listing : data.listings.values())
        {
            if (data.terms(listing).agentId.equals(agent.agentId))
            {
                listings.add(listing);
            }
        }
        body.append("<h2>Your listings</h2><ul>");
        for (StubData.Listing listing : listings)
        {
            body.append("<li>").append(escape(listing.address + ", " + listing.city)).append(" (MLS# ")
                    .append(escape(listing.mlsNumber)).append(") &middot; <a href=\"geo:")
                    .append(listing.lat).append(',').append(listing.lng).append("?q=")
                    .append(listing.lat).append(',').append(listing.lng).append("\">Map</a></li>");
        }
        body.append("</ul><form method=\"post\" action=\"/showing/book?agentusername=").append(escape(user.username))
                .append("\"><select name=\"listing\">");
        for (StubData.Listing listing : listings)
        {
            body.append("<option value=\"").append(escape(listing.key)).append("\">")
                    .append(escape(listing.address)).append("</option>");
        }
        body.append("</select> <input type=\"date\" name=\"date\"> <input type=\"time\" name=\"time\">"
                + " <button type=\"submit\">Book</button></form>");
        int booked = 0;
        for (Map<String, String> booking : data.bookedShowings)
        {
            booked += booking.get("agentusername").equals(user.username) ? 1 : 0;
        }
        body.append("<p>Showings booked: ").append(booked).append("</p><p><a href=\"launch:http://")
                .append(escape(r.host)).append("/app?agent_id=").append(escape(agent.agentId))
                .append("\">Open your app page in the browser</a></p>");
        return html(200, "Book a Showing", body.toString());
    }

    // ---- /boundary/{area}

    private static StubServer.Reply boundary(StubData data, StubServer.Request r)
    {
        if (!r.method.equals("GET"))
        {
            return StubServer.error(405, "Method not allowed.");
        }
        String area = r.segment(1);
        List<double[]> points = new ArrayList<double[]>();
        for (StubData.Listing listing : data.listings.values())
        {
            if (r.path.size() == 2 && (listing.city.equalsIgnoreCase(area) || listing.zip.equals(area)))
            {
                // Each listing adds the corners of a small square, so the outline keeps a margin
                // around it and a single listing still gives an area.
                for (double[] corner : new double[][] {{-1, -1}, {-1, 1}, {1, 1}, {1, -1}})
                {
                    points.add(new double[] {listing.lng + corner[0] * BOUNDARY_MARGIN,
                            listing.lat + corner[1] * BOUNDARY_MARGIN});
                }
            }
        }
        if (points.isEmpty())
        {
            return StubServer.error(404, "No boundary for " + area + ".");
        }
        List<Object> ring = new ArrayList<Object>();
        for (double[] point : convexHull(points))
        {
            ring.add(Arrays.asList(round(point[0]), round(point[1])));
        }
        // GeoJSON rings end where they start.
        ring.add(ring.get(0));
        return StubServer.json(200, Json.obj("geojson", Json.obj(
                "type", "Feature",
                "properties", Json.obj("name", area),
                "geometry", Json.obj("type", "Polygon", "coordinates", Arrays.asList(ring)))));
    }

    /**
     * The outline of the points ([longitude, latitude]) in counter-clockwise order (Andrew's
     * monotone chain).
     */
    private static List<double[]> convexHull(List<double[]> points)
    {
        List<double[]> sorted = new ArrayList<double[]>(points);
        sorted.sort(Comparator.<double[]>comparingDouble(p -> p[0]).thenComparingDouble(p -> p[1]));
        List<double[]> hull = new ArrayList<double[]>();
        for (int pass = 0; pass < 2; pass++)
        {
            int start = hull.size();
            for (double[] point : sorted)
            {
                while (hull.size() >= start + 2 && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), point) <= 0)
                {
                    hull.remove(hull.size() - 1);
                }
                hull.add(point);
            }
            hull.remove(hull.size() - 1);
            java.util.Collections.reverse(sorted);
        }
        return hull;
    }

    private static double cross(double[] o, double[] a, double[] b)
    {
        return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
    }

    private static double round(double degrees)
    {
        return Math.round(degrees * 1e6) / 1e6;
    }

    // ---- /app[?agent_id=]

    private static StubServer.Reply appPage(StubData data, StubServer.Request r)
    {
        if (!r.method.equals("GET"))
        {
            return StubServer.error(405, "Method not allowed.");
        }
        if (r.path.size() != 1 || !r.segment(0).equals("app"))
        {
            return StubServer.error(404, "Not found.");
        }
        StringBuilder body = new StringBuilder("<h1>Get the home search app</h1>"
                + "<p>Search every home for sale near you, save favorites and chat with your agent.</p>");
        for (StubData.Agent agent : data.agents.values())
        {
            if (agent.agentId.equals(r.param("agent_id")))
            {
                body.append("<p>Recommended by ").append(escape(agent.firstName + " " + agent.lastName)).append(", ")
                        .append(escape(agent.office)).append(" &middot; <a href=\"tel:").append(escape(agent.phone))
                        .append("\">").append(escape(agent.phone)).append("</a></p>");
            }
        }
        return html(200, "Get the app", body.toString());
    }

    // ---- helpers

    private static StubServer.Reply html(int status, String title, String body)
    {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + escape(title)
                + "</title></head><body>" + body + "</body></html>";
        return new StubServer.Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text)
    {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray())
        {
            switch (c)
            {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
