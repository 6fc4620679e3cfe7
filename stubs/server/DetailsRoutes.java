/*
 * Serves the listing details screen's HTTP endpoints from the StubData held by the StubServer.
 * register binds each handler to a path prefix. Each handler checks the path's segment count (and,
 * for all but the web page, the HTTP method) and then looks the listing up by its key. Values the
 * data does not hold, such as photo count, HOA dues, taxes, the price cut, nearby places and photo
 * colors, come from the digits of the listing key, with a Random seeded from them, so repeat
 * requests for one listing get the same photos, dues and places. Favorites and showing or info
 * requests are written into StubData's favorites map and listingRequests list.
 */
package server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * The listing details screen's endpoints, from StubData's listings:
 * <ul>
 * <li>GET /listings/details/{key} (the detailsUrl of a search result): the listing's details
 * JSON, as the app's WidgetFactory reads it: {"header": {"title", "subtitle", "status"}, "tabs":
 * [{"name", "widgets": [{"type", "title", ...}]}]} with Overview (description, details rows,
 * open houses, request form, mortgage), Documents (actions: PDF, web page, call, email, and for a
 * signed-in MLS user, by the MLS API's or the app account's session cookie, edit-photos: the
 * listing's photos under /mls-update/images/{key}), History
 * and Neighborhood (amenities, commute time, map) tabs.</li>
 * <li>GET /listings/photos/{key}/{index}/{s|m|l|s2x|m2x|l2x}.png: a photo of the listing (a generated
 * PNG; the 2x sizes, twice as large, for xxhdpi screens); images(host, listing) lists them by size for
 * the listing JSON's "images".</li>
 * <li>GET /listings/documents/{key}/disclosure.pdf: the listing's disclosure (a generated
 * two-page PDF).</li>
 * <li>GET /listings/page/{key}: the listing's web page (its listingUrl).</li>
 * <li>POST /favorites/add and /favorites/remove with username, password, type_id, listing_id: the
 * account's favorites (StubData.favorites); {"status": "success"} or {"status": "error", "error"}.</li>
 * <li>POST /listings/request with listing_id, mls_number, request_type (info | showing) and the
 * form's fields: kept in StubData.listingRequests when name and a valid email are given (and
 * showing_date for a showing); an empty required field is refused with {"status": "error",
 * "error"}.</li>
 * </ul>
 */
final class DetailsRoutes
{
    static final String[] SIZES = {"s", "m", "l", "s2x", "m2x", "l2x"};
    static final int[][] SIZE_PIXELS = {{160, 107}, {480, 320}, {960, 640}, {320, 214}, {960, 640}, {1920, 1280}};

    private final StubServer server;
    private final StubData data;

    private DetailsRoutes(StubServer server)
    {
        this.server = server;
        this.data = server.data;
    }

    static void register(StubServer server)
    {
        DetailsRoutes routes = new DetailsRoutes(server);
        server.route("/listings/details/", routes::details);
        server.route("/listings/photos/", routes::photo);
        server.route("/listings/documents/", routes::document);
        server.route("/listings/page/", routes::page);
        server.route("/listings/request", routes::request);
        server.route("/favorites/", routes::favorite);
    }

    // ---- what the listing JSON of a search can carry

    /** How many photos the listing has: 2 for land, 3 to 7 for the others. */
    static int photoCount(StubData.Listing listing)
    {
        return listing.type.equals("LND") ? 2 : 3 + number(listing) % 5;
    }

    /** The listing's photo addresses by size, for the listing JSON's "images". */
    static Map<String, List<String>> images(String host, StubData.Listing listing)
    {
        Map<String, List<String>> images = new LinkedHashMap<String, List<String>>();
        for (String size : SIZES)
        {
            List<String> urls = new ArrayList<String>();
            for (int i = 0; i < photoCount(listing); i++)
            {
                urls.add("http://" + host + "/listings/photos/" + listing.key + "/" + i + "/" + size + ".png");
            }
            images.put(size, urls);
        }
        return images;
    }

    /** The listing's web page, for the listing JSON's "listingUrl". */
    static String listingUrl(String host, StubData.Listing listing)
    {
        return "http://" + host + "/listings/page/" + listing.key;
    }

    /** Monthly HOA dues: condos and townhouses only. */
    static int hoaDues(StubData.Listing listing)
    {
        return listing.type.equals("RES") && number(listing) % 3 == 0 ? 150 + number(listing) % 7 * 25 : 0;
    }

    /** Yearly property taxes, about 1% of the price. */
    static int annualTaxes(StubData.Listing listing)
    {
        return Math.round(listing.price * (0.009f + number(listing) % 5 * 0.001f));
    }

    private static int number(StubData.Listing listing)
    {
        return Integer.parseInt(listing.key.replaceAll("[^0-9]", ""));
    }

    private StubData.Listing listing(String key)
    {
        return data.listings.get(key);
    }

    // ---- GET /listings/details/{key}

    private StubServer.Reply details(StubServer.Request r)
    {
        if (!r.method.equals("GET"))
        {
            return StubServer.error(405, "Method not allowed.");
        }
        StubData.Listing listing = r.path.size() == 3 ? listing(r.segment(2)) : null;
        if (listing == null)
        {
            return StubServer.error(404, "No listing " + r.segment(2) + ".");
        }
        StubData.ListingFacts facts = data.facts(listing);
        StubData.ListingTerms terms = data.terms(listing);
        StubData.Agent agent = data.agents.get(terms.agentId);
        String status = facts.statusValue.equals("P") ? "Pending" : facts.statusValue.equals("F") ? "Foreclosure" : "Active";
        boolean land = listing.type.equals("LND");

        String summary = land ? String.format(Locale.US, "%.1f acres", terms.acres)
                : String.format(Locale.US, "%d bd · %s ba · %,d sq ft", listing.beds, baths(listing.baths), listing.sqft);
        Map<String, Object> header = Json.obj("title", listing.address, "subtitle", summary + " · " + listing.city, "status", status);

        List<Object> overview = new ArrayList<Object>();
        overview.add(Json.obj("type", "description", "title", "About this home", "text", description(listing, facts, terms)));
        List<Object> rows = new ArrayList<Object>();
        rows.add(row("Price", money(listing.price), null));
        rows.add(row("MLS #", listing.mlsNumber, "copy"));
        rows.add(row("Status", status, null));
        rows.add(row("Type", typeName(facts.propertyType), null));
        if (!land)
        {
            rows.add(row("Bedrooms", String.valueOf(listing.beds), null));
            rows.add(row("Bathrooms", baths(listing.baths), null));
            rows.add(row("Square feet", String.format(Locale.US, "%,d", listing.sqft), null));
            rows.add(row("Year built", String.valueOf(facts.yearBuilt), null));
        }
        rows.add(row("Lot size", String.format(Locale.US, "%.2f acres", terms.acres), null));
        rows.add(row("Listed", terms.listingDate, null));
        rows.add(row("HOA dues", hoaDues(listing) > 0 ? money(hoaDues(listing)) + "/mo" : "None", null));
        rows.add(row("Annual taxes", money(annualTaxes(listing)), null));
        rows.add(row("Listing agent", agent.firstName + " " + agent.lastName, "tel:" + agent.phone));
        overview.add(Json.obj("type", "details", "title", "Facts", "rows", rows));
        List<Object> openHouses = new ArrayList<Object>();
        for (String date : facts.openHouseDates)
        {
            openHouses.add(Json.obj("date", date, "time", "13:00-16:00", "open", true));
        }
        for (String date : facts.brokerOpenHouseDates)
        {
            openHouses.add(Json.obj("date", date, "time", "10:00-12:00", "open", false));
        }
        overview.add(Json.obj("type", "open_houses", "title", "Open houses", "items", openHouses));
        overview.add(Json.obj("type", "request_info", "title", "Interested?",
                "text", "Ask " + agent.firstName + " " + agent.lastName + " for a private showing of this home.",
                "button", "Request a showing"));
        overview.add(Json.obj("type", "mortgage", "title", "Monthly payment"));

        String base = "http://" + r.host;
        List<Object> actions = new ArrayList<Object>();
        actions.add(Json.obj("title", "Property disclosure", "sub_title", "PDF, 2 pages", "action", "pdf-view",
                "url", base + "/listings/documents/" + listing.key + "/disclosure.pdf", "icon", "pdf"));
        actions.add(Json.obj("title", "Listing web page", "sub_title", listing.address, "action", "web-view",
                "url", listingUrl(r.host, listing), "icon", "desktop"));
        actions.add(Json.obj("title", "Call " + agent.firstName, "sub_title", agent.phone, "action", "tel:" + agent.phone,
                "url", "tel:" + agent.phone, "icon", "house"));
        actions.add(Json.obj("title", "Email " + agent.firstName, "sub_title", agent.email, "action", "mailto:" + agent.email,
                "url", "mailto:" + agent.email, "icon", "doc"));
        if (signedIn(r))
        {
            actions.add(Json.obj("title", "Edit photos", "sub_title", "The listing's MLS photos", "action", "edit-photos",
                    "url", base + "/mls-update/images/" + listing.key, "icon", "edit-photos"));
        }

        List<Object> neighborhood = new ArrayList<Object>();
        neighborhood.add(Json.obj("type", "amenities", "title", "Nearby", "categories", amenities(listing)));
        neighborhood.add(Json.obj("type", "commute_time", "title", "Commute times"));
        neighborhood.add(Json.obj("type", "map", "title", "Location",
                "address", listing.address + ", " + listing.city + ", " + StubData.STATE + " " + listing.zip));

        List<Object> tabs = new ArrayList<Object>();
        tabs.add(Json.obj("name", "Overview", "widgets", overview));
        tabs.add(Json.obj("name", "Documents", "widgets", Arrays.asList(
                Json.obj("type", "actions", "title", "Documents and contacts", "items", actions))));
        tabs.add(Json.obj("name", "History", "widgets", Arrays.asList(
                Json.obj("type", "history", "title", "Listing history", "items", history(listing, facts, terms)))));
        tabs.add(Json.obj("name", "Neighborhood", "widgets", neighborhood));
        return StubServer.json(200, Json.obj("header", header, "tabs", tabs));
    }

    /** Whether an MLS user's session comes with the request: the MLS API's or the app account's. */
    private boolean signedIn(StubServer.Request r)
    {
        if (server.user(r) != null)
        {
            return true;
        }
        String cookie = r.headers.getFirst("Cookie");
        for (String pair : cookie == null ? new String[0] : cookie.split(";"))
        {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("ACCOUNTSESSION") && data.accountSessions.containsKey(kv[1]))
            {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> row(String label, String value, String action)
    {
        Map<String, Object> row = Json.obj("label", label, "value", value);
        if (action != null)
        {
            row.put("action", action);
        }
        return row;
    }

    private static String money(int amount)
    {
        return String.format(Locale.US, "$%,d", amount);
    }

    private static String baths(double baths)
    {
        return baths == Math.floor(baths) ? String.valueOf((int) baths) : String.valueOf(baths);
    }

    private static String typeName(String type)
    {
        switch (type)
        {
            case "SF":
                return "Single Family";
            case "CO":
                return "Condo";
            case "TH":
                return "Townhouse";
            case "MF":
                return "Multi-Family";
            case "LD":
                return "Land";
            default:
                return "Commercial";
        }
    }

    private static String description(StubData.Listing listing, StubData.ListingFacts facts, StubData.ListingTerms terms)
    {
        if (listing.type.equals("LND"))
        {
            return String.format(Locale.US, "%.1f acres of buildable land in %s, with road access and utilities at the lot line.",
                    terms.acres, listing.city);
        }
        return String.format(Locale.US, "%s %s in %s built in %d: %d bedrooms, %s bathrooms and %,d square feet on a %.2f acre lot. "
                        + "Close to parks, schools and shopping, with an easy drive downtown.",
                facts.featured ? "Featured" : "Well kept", typeName(facts.propertyType).toLowerCase(Locale.US), listing.city,
                facts.yearBuilt, listing.beds, baths(listing.baths), listing.sqft, terms.acres);
    }

    /** Newest first: the pending sale, a price cut 12 days after listing, and the listing itself. */
    private static List<Object> history(StubData.Listing listing, StubData.ListingFacts facts, StubData.ListingTerms terms)
    {
        LocalDate listed = LocalDate.parse(terms.listingDate);
        boolean priceCut = number(listing) % 2 == 0 && listed.plusDays(12).isBefore(LocalDate.now());
        boolean pending = facts.statusValue.equals("P");
        List<Object> items = new ArrayList<Object>();
        if (pending)
        {
            items.add(Json.obj("dot_color", "#EF6C00", "dot_type", "Start", "date", LocalDate.now().minusDays(3).toString(),
                    "event", "Pending", "price", money(listing.price)));
        }
        if (priceCut)
        {
            items.add(Json.obj("dot_color", "#1E6FB8", "dot_type", items.isEmpty() ? "Start" : "Both",
                    "date", listed.plusDays(12).toString(), "event", "Price reduced", "price", money(listing.price)));
        }
        int listPrice = priceCut ? listing.price / 100 * 104 : listing.price;
        items.add(Json.obj("dot_color", "#2E7D32", "dot_type", items.isEmpty() ? "Single" : "End",
                "date", terms.listingDate, "event", "Listed", "price", money(listPrice)));
        return items;
    }

    private static Map<String, Object> amenities(StubData.Listing listing)
    {
        String[][] names = {
                {"COFFEE", "Juniper Roasters", "Daybreak Coffee"},
                {"FOOD", "Cascade Grill", "Pine Street Tacos"},
                {"FUN", "Riverside Park", "High Desert Cinema"},
                {"SCHOOLS", listing.city + " Elementary", "Summit Middle School"},
                {"SHOPPING", "Old Mill Market", listing.city + " Grocery"}};
        Random random = new Random(number(listing));
        Map<String, Object> categories = new LinkedHashMap<String, Object>();
        for (String[] category : names)
        {
            List<Object> places = new ArrayList<Object>();
            for (int i = 1; i < category.length; i++)
            {
                double lat = Math.round((listing.lat + (random.nextDouble() - 0.5) * 0.03) * 1e6) / 1e6;
                double lon = Math.round((listing.lng + (random.nextDouble() - 0.5) * 0.04) * 1e6) / 1e6;
                places.add(Json.obj("name", category[i], "lat", lat, "lon", lon));
            }
            categories.put(category[0], places);
        }
        return categories;
    }

    // ---- GET /listings/photos/{key}/{index}/{size}.png

    private StubServer.Reply photo(StubServer.Request r) throws IOException
    {
        if (!r.method.equals("GET"))
        {
            return StubServer.error(405, "Method not allowed.");
        }
        StubData.Listing listing = r.path.size() == 5 ? listing(r.segment(2)) : null;
        int size = Arrays.asList(SIZES).indexOf(r.segment(4).replace(".png", ""));
        if (listing == null || !r.segment(3).matches("\\d{1,2}") || !r.segment(4).endsWith(".png") || size < 0
                || Integer.parseInt(r.segment(3)) >= photoCount(listing))
        {
            return StubServer.error(404, "No such photo.");
        }
        int index = Integer.parseInt(r.segment(3));
        int width = SIZE_PIXELS[size][0];
        int height = SIZE_PIXELS[size][1];
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Random random = new Random(number(listing) * 10L + index);
        // Sky, a lawn and a house front in the listing's own colors.
        g.setColor(new Color(0x87CEEB));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0x4CAF50));
        g.fillRect(0, height * 3 / 4, width, height / 4);
        g.setColor(Color.getHSBColor(random.nextFloat(), 0.35f, 0.85f));
        g.fillRect(width / 4, height / 3, width / 2, height * 5 / 12);
        g.setColor(new Color(0x5D4037));
        g.fillPolygon(new int[] {width / 5, width / 2, width * 4 / 5}, new int[] {height / 3, height / 8, height / 3}, 3);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, height / 12)));
        g.drawString(listing.address + " (" + (index + 1) + "/" + photoCount(listing) + ")", width / 40, height / 12 + 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new StubServer.Reply(200, "image/png", out.toByteArray());
    }

    // ---- GET /listings/documents/{key}/disclosure.pdf

    private StubServer.Reply document(StubServer.Request r)
    {
        if (!r.method.equals("GET"))
        {
            return StubServer.error(405, "Method not allowed.");
        }
        StubData.Listing listing = r.path.size() == 4 ? listing(r.segment(2)) : null;
        if (listing == null || !r.segment(3).equals("disclosure.pdf"))
        {
            return StubServer.error(404, "No such document.");
        }
        StubData.ListingFacts facts = data.facts(listing);
        List<List<String>> pages = Arrays.asList(
                Arrays.asList("Seller's Property Disclosure", listing.address + ", " + listing.city + ", " + StubData.STATE + " " + listing.zip,
                        "MLS # " + listing.mlsNumber, "Year built: " + (facts.yearBuilt == 0 ? "n/a" : String.valueOf(facts.yearBuilt))),
                Arrays.asList("Page 2", "The seller knows of no defects other than those stated above."));
        return new StubServer.Reply(200, "application/pdf", pdf(pages));
    }

    /**
     * A PDF with one page of Helvetica text lines per entry, with the cross-reference table the
     * format needs.
     */
    static byte[] pdf(List<List<String>> pages)
    {
        List<String> objects = new ArrayList<String>();
        int pageCount = pages.size();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pageCount; i++)
        {
            kids.append(4 + i * 2).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pageCount + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < pageCount; i++)
        {
            StringBuilder content = new StringBuilder("BT /F1 14 Tf 72 720 Td 18 TL");
            for (String line : pages.get(i))
            {
                content.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
            }
            content.append(" ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + i * 2) + " 0 R >>");
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<Integer>();
        for (int i = 0; i < objects.size(); i++)
        {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets)
        {
            pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- GET /listings/page/{key}

    private StubServer.Reply page(StubServer.Request r)
    {
        StubData.Listing listing = r.path.size() == 3 ? listing(r.segment(2)) : null;
        if (listing == null)
        {
            return StubServer.error(404, "No listing " + r.segment(2) + ".");
        }
        StubData.Agent agent = data.agents.get(data.terms(listing).agentId);
        String html = "<html><body><h1>" + listing.address + "</h1><p>" + listing.city + ", " + StubData.STATE + " " + listing.zip
                + "</p><p>" + money(listing.price) + "</p><p>MLS # " + listing.mlsNumber + "</p><p><a href=\"tel:" + agent.phone
                + "\">Call " + agent.firstName + "</a> <a href=\"mailto:" + agent.email + "\">Email " + agent.firstName
                + "</a> <a href=\"/listings/documents/" + listing.key + "/disclosure.pdf\">Disclosure (PDF)</a></p></body></html>";
        return new StubServer.Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- POST /favorites/add, /favorites/remove

    private StubServer.Reply favorite(StubServer.Request r)
    {
        String action = r.segment(1);
        if (r.path.size() != 2 || !(action.equals("add") || action.equals("remove")))
        {
            return StubServer.error(404, "Not found.");
        }
        if (!r.method.equals("POST"))
        {
            return StubServer.error(405, "Method not allowed.");
        }
        String account = account(r.param("username"), r.param("password"));
        if (account == null)
        {
            return StubServer.json(200, Json.obj("status", "error", "error", "Please sign in to save favorites."));
        }
        StubData.Listing listing = listing(r.param("listing_id"));
        if (listing == null)
        {
            return StubServer.json(200, Json.obj("status", "error", "error", "No listing " + r.param("listing_id") + "."));
        }
        Set<String> favorites = data.favorites.computeIfAbsent(account, k -> new LinkedHashSet<String>());
        if (action.equals("add"))
        {
            favorites.add(listing.key);
        }
        else
        {
            favorites.remove(listing.key);
        }
        return StubServer.json(200, Json.obj("status", "success", "message",
                (action.equals("add") ? "Saved " : "Removed ") + listing.address + "."));
    }

    /** The favorites key of a consumer (email) or agent (username) with that password, else null. */
    private String account(String username, String password)
    {
        StubData.Consumer consumer = data.consumers.get(username.toLowerCase(Locale.US));
        if (consumer != null)
        {
            return consumer.password.equals(password) ? consumer.email : null;
        }
        StubData.User user = data.findUser(username);
        return user != null && user.password.equals(password) ? user.username : null;
    }

    // ---- POST /listings/request

    private StubServer.Reply request(StubServer.Request r)
    {
        if (r.path.size() != 2)
        {
            return StubServer.error(404, "Not found.");
        }
        if (!r.method.equals("POST"))
        {
            return StubServer.error(405, "Method not allowed.");
        }
        StubData.Listing listing = listing(r.param("listing_id"));
        if (listing == null)
        {
            return StubServer.json(200, Json.obj("status", "error", "error", "No listing " + r.param("listing_id") + "."));
        }
        boolean showing = r.param("request_type").equals("showing");
        if (!showing && !r.param("request_type").equals("info"))
        {
            return StubServer.json(200, Json.obj("status", "error", "error", "Unknown request type."));
        }
        if (r.param("name").isEmpty())
        {
            return StubServer.json(200, Json.obj("status", "error", "error", "Please enter your name."));
        }
        if (!r.param("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
        {
            return StubServer.json(200, Json.obj("status", "error", "error", "Please enter a valid email address."));
        }
        if (showing && r.param("showing_date").isEmpty())
        {
            return StubServer.json(200, Json.obj("status", "error", "error", "Please choose a day for the showing."));
        }
        Map<String, String> request = new LinkedHashMap<String, String>();
        for (String name : r.params.keySet())
        {
            request.put(name, r.param(name));
        }
        data.listingRequests.add(request);
        return StubServer.json(200, Json.obj("status", "success", "message",
                "Thank you, your request for " + listing.address + " was sent to the listing agent."));
    }
}
