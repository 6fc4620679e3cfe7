/*
 * Answers the app's HTTP calls from memory on the loopback interface only. Each context hands its
 * exchange to serve, which parses it into a Request, runs the route while holding the lock on
 * data, and writes the Reply back. Any IllegalArgumentException thrown on the way, including
 * NumberFormatException from a bad number or a Base64 decoding error, becomes a 400 reply. Login
 * sessions live in a map and every edit goes into StubData, so a restart of the process loses all
 * of them.
 */
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Local stand-in for the app's MLS and listing web service, which can't be reached from here. It
 * answers the app's MLS API (login, contacts, carts, saved searches, listing photos and the listing's
 * edit page, which the photo options' upload dialog points at), the MLS check
 * list, password reset, account branding, mortgage rate, partner ads, agent profiles, share-app
 * text, contact-us and feedback, and search suggestions from the data set in StubData, and keeps
 * every change in memory while it runs. Its licence endpoints always refuse: the subscription check
 * answers each account's state of refusal (AccountRoutes) and a trial never begins; the notices of
 * an expired trial or subscription are only recorded.
 */
public class StubServer
{
    private final HttpServer server;
    final StubData data = new StubData();
    private final Map<String, StubData.User> sessions = new HashMap<String, StubData.User>();

    public StubServer(int port) throws IOException
    {
        // Binding to the loopback address keeps the server unreachable from other hosts; a port of
        // 0 lets the system pick a free one, which getPort and getBaseUrl then report.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mlsapi/", exchange -> serve(exchange, this::mlsApi));
        server.createContext("/mls-update/images/", exchange -> serve(exchange, this::images));
        server.createContext("/mls-update/edit/", exchange -> serve(exchange, this::editPage));
        server.createContext("/realtyhub/", exchange -> serve(exchange, this::realtyhub));
        server.createContext("/account/brand/", exchange -> serve(exchange, this::accountBrand));
        server.createContext("/mortgage/current_rate/", exchange -> serve(exchange, this::mortgageRate));
        server.createContext("/ad/", exchange -> serve(exchange, this::ads));
        server.createContext("/agents/", exchange -> serve(exchange, this::agent));
        server.createContext("/info/shareapp/", exchange -> serve(exchange, this::shareApp));
        server.createContext("/contact", exchange -> serve(exchange, this::message));
        server.createContext("/feedback", exchange -> serve(exchange, this::message));
        server.createContext("/search/suggestions", exchange -> serve(exchange, this::suggestions));
        server.createContext("/expiredSubscription", exchange -> serve(exchange, r -> AccountRoutes.licenceNotice(data, r)));
        server.createContext("/expiredTrial", exchange -> serve(exchange, r -> AccountRoutes.licenceNotice(data, r)));
        PropertyDbRoutes.register(this);
        StartupRoutes.register(this);
        SearchRoutes.register(this);
        ChatRoutes.register(this);
        CommuteRoutes.register(this);
        DetailsRoutes.register(this);
        AgentToolRoutes.register(this);
        AccountRoutes.register(this);
        OtherRoutes.register(this);
    }

    /** Serves every request under path with route; other stand-in files register their endpoints here. */
    void route(String path, Route route)
    {
        server.createContext(path, exchange -> serve(exchange, route));
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public String getBaseUrl()
    {
        return "http://127.0.0.1:" + getPort();
    }

    public static void main(String[] args) throws IOException
    {
        StubServer stub = new StubServer(8089);
        stub.start();
        System.out.println("Stub server listening on " + stub.getBaseUrl());
    }

    // ---- request and reply plumbing

    interface Route
    {
        Reply handle(Request request) throws IOException;
    }

    static final class Request
    {
        final String method;
        final List<String> path = new ArrayList<String>();
        final Map<String, String> params = new LinkedHashMap<String, String>();
        /** Every value of each parameter, in the order sent (params keeps the first). */
        final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();
        final Headers headers;
        final String host;
        /** The body as sent, for routes that read nested JSON. */
        final String body;

        Request(HttpExchange exchange) throws IOException
        {
            method = exchange.getRequestMethod();
            headers = exchange.getRequestHeaders();
            host = headers.getFirst("Host");
            for (String part : exchange.getRequestURI().getRawPath().split("/"))
            {
                if (!part.isEmpty())
                {
                    // URLDecoder turns '+' into a space, so a literal plus in a path segment is
                    // escaped first and survives decoding as a plus.
                    path.add(decode(part.replace("+", "%2B")));
                }
            }
            decodeForm(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            this.body = new String(body, StandardCharsets.UTF_8);
            String contentType = headers.getFirst("Content-Type") == null ? "" : headers.getFirst("Content-Type");
            if (contentType.contains("json"))
            {
                try
                {
                    params.putAll(Json.readFlat(this.body));
                }
                catch (IllegalArgumentException e)
                {
                    // nested JSON: the routes that take it read the body
                }
            }
            else if (contentType.startsWith("multipart/form-data"))
            {
                decodeMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
            }
            else if (body.length > 0)
            {
                decodeForm(new String(body, StandardCharsets.UTF_8));
            }
        }

        String param(String name)
        {
            String value = params.get(name);
            return value == null ? "" : value.trim();
        }

        String segment(int index)
        {
            return index < path.size() ? path.get(index) : "";
        }

        private void decodeForm(String form)
        {
            if (form == null)
            {
                return;
            }
            for (String pair : form.split("&"))
            {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty())
                {
                    String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                    String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                    params.putIfAbsent(name, value);
                    values.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
                }
            }
        }

        private void decodeMultipart(byte[] body, String boundary)
        {
            // ISO-8859-1 maps each byte to one char, so file bytes survive the round trip.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + boundary.replace("\"", "")))
            {
                int split = part.indexOf("\r\n\r\n");
                int nameAt = part.indexOf("name=\"");
                if (split < 0 || nameAt < 0 || nameAt > split)
                {
                    continue;
                }
                String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
                // The last two characters of a part are the CRLF before the next boundary, so they
                // are cut; Math.max keeps an empty part from giving a negative end index.
                String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                if (part.substring(0, split).contains("filename=\""))
                {
                    files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                }
                else
                {
                    params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }
    }

    static final class Reply
    {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Reply(int status, String contentType, byte[] body)
        {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private void serve(HttpExchange exchange, Route route) throws IOException
    {
        Reply reply;
        try
        {
            Request request = new Request(exchange);
            // Holding the lock on data means route handlers entered through serve never run at the
            // same time, which is what lets StubData and the sessions map go without their own
            // locking.
            synchronized (data)
            {
                reply = route.handle(request);
            }
        }
        catch (IllegalArgumentException e)
        {
            reply = error(400, "Malformed request: " + e.getMessage());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> header : reply.headers.entrySet())
        {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        // A length of -1 tells HttpExchange that no body follows, so empty replies are sent
        // without one.
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(reply.body);
        }
    }

    static Reply json(int status, Object body)
    {
        return new Reply(status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    static Reply error(int status, String message)
    {
        return json(status, Json.obj("status", "error", "error_message", message));
    }

    private static Reply notFound()
    {
        return error(404, "Not found.");
    }

    private static Reply methodNotAllowed()
    {
        return error(405, "Method not allowed.");
    }

    private static Reply refuseLicence()
    {
        return error(403, "No subscription or trial is available for this account.");
    }

    private static String decode(String s)
    {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // ---- who is asking

    /**
     * The user named by Basic credentials (Authorization or X-MLS-Authorization), or by the session
     * cookie that login set. Null when neither names a user with the right password.
     */
    StubData.User user(Request request)
    {
        String[] credentials = credentials(request);
        if (credentials != null)
        {
            StubData.User user = data.users.get(credentials[0]);
            return user != null && user.password.equals(credentials[1]) ? user : null;
        }
        String cookie = request.headers.getFirst("Cookie");
        if (cookie != null)
        {
            for (String pair : cookie.split(";"))
            {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("PHPSESSID") && sessions.containsKey(kv[1]))
                {
                    return sessions.get(kv[1]);
                }
            }
        }
        return null;
    }

    private static String[] credentials(Request request)
    {
        String auth = request.headers.getFirst("Authorization");
        if (auth == null)
        {
            auth = request.headers.getFirst("X-MLS-Authorization");
        }
        if (auth == null || !auth.startsWith("Basic "))
        {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon < 0 ? new String[] {decoded, ""} : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    // ---- /mlsapi/...

    private Reply mlsApi(Request r)
    {
        String family = r.segment(1);
        if (!StubData.SHORT_CODE.equals(r.segment(2)))
        {
            return error(404, "Unknown customer code.");
        }
        if (family.equals("Login"))
        {
            return login(r);
        }
        if (family.equals("beginTrial"))
        {
            return refuseLicence();
        }
        StubData.User user = user(r);
        if (user == null)
        {
            return error(401, "Please log in.");
        }
        String action = r.segment(3);
        switch (family)
        {
            case "contacts":
                return contacts(r, user, action);
            case "generalCarts":
                return carts(r, user, action);
            case "savedSearches":
                return savedSearches(r, user, action);
            default:
                return notFound();
        }
    }

    private Reply login(Request r)
    {
        if (!r.method.equals("GET"))
        {
            return methodNotAllowed();
        }
        String[] credentials = credentials(r);
        if (credentials == null)
        {
            // Without credentials this is the subscription check of the signed-in app account.
            return AccountRoutes.subscriptionCheck(data, r);
        }
        StubData.User user = user(r);
        if (user == null)
        {
            return error(401, "Invalid username or password.");
        }
        // The session id is random and kept only in the sessions map, so it stops working once the
        // process ends.
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, user);
        StubData.Agent agent = user.agent;
        Reply reply = json(200, Json.obj(
                "status", "success",
                "AgentID", agent.agentId,
                "agent_id", agent.numericId,
                "FirstName", agent.firstName,
                "LastName", agent.lastName,
                "DoingBusinessAsName", agent.office,
                "EmailAddress", user.email,
                "CanSendAsSelf", true,
                "username", user.username,
                "mls_ids", Arrays.asList(Json.obj("mls_id", "1", "mls_agent_id", agent.mlsAgentId)),
                "UUID", UUID.nameUUIDFromBytes(user.username.getBytes(StandardCharsets.UTF_8)).toString(),
                "phpsessionid", session,
                "search_context", user.searchContext));
        reply.headers.put("Set-Cookie", "PHPSESSID=" + session + "; Path=/; HttpOnly");
        return reply;
    }

    private Reply contacts(Request r, StubData.User user, String action)
    {
        if (action.equals("index") && r.method.equals("GET"))
        {
            List<Object> list = new ArrayList<Object>();
            for (StubData.Contact contact : user.contacts.values())
            {
                list.add(contactJson(contact));
            }
            return json(200, list);
        }
        if (!r.method.equals("POST") || !(action.equals("add") || action.equals("update")))
        {
            return action.equals("index") || action.equals("add") || action.equals("update") ? methodNotAllowed() : notFound();
        }
        if (r.param("FirstName").isEmpty() && r.param("LastName").isEmpty() && r.param("Email").isEmpty())
        {
            return error(400, "A contact needs a name or an email address.");
        }
        if (!r.param("Email").isEmpty() && !r.param("Email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
        {
            return error(400, "The email address is not valid.");
        }
        StubData.Contact contact;
        if (action.equals("add"))
        {
            contact = data.addContact(user, r.param("FirstName"), r.param("LastName"), r.param("Email"),
                    r.param("PhoneHome"), r.param("PhoneOffice"), r.param("PhoneMobile"));
        }
        else
        {
            contact = user.contacts.get(r.segment(4));
            if (contact == null)
            {
                return error(404, "No such contact.");
            }
            contact.firstName = r.param("FirstName");
            contact.lastName = r.param("LastName");
            contact.email = r.param("Email");
            contact.phoneHome = r.param("PhoneHome");
            contact.phoneOffice = r.param("PhoneOffice");
            contact.phoneMobile = r.param("PhoneMobile");
        }
        return json(200, contactJson(contact));
    }

    private static Map<String, Object> contactJson(StubData.Contact contact)
    {
        return Json.obj(
                "ContactID", contact.id,
                "FirstName", contact.firstName,
                "LastName", contact.lastName,
                "Email", contact.email,
                "PhoneHome", contact.phoneHome,
                "PhoneOffice", contact.phoneOffice,
                "PhoneMobile", contact.phoneMobile);
    }

    private Reply carts(Request r, StubData.User user, String action)
    {
        if (action.equals("contents") && r.method.equals("GET"))
        {
            List<Object> carts = new ArrayList<Object>();
            List<Object> listings = new ArrayList<Object>();
            int tableId = 1;
            for (Map.Entry<String, Set<String>> cart : user.carts.entrySet())
            {
                carts.add(Json.obj("TableID", String.valueOf(tableId++), "TableName", cart.getKey(),
                        "TotalInCart", cart.getValue().size()));
                listings.add(Json.obj("ListingKeys", new ArrayList<String>(cart.getValue())));
            }
            return json(200, Json.obj("Carts", carts, "Listings", listings));
        }
        if (action.equals("add") && r.method.equals("POST"))
        {
            StubData.Listing listing = data.listings.get(r.param("ListingKey"));
            if (listing == null)
            {
                return error(404, "No listing with key " + r.param("ListingKey") + ".");
            }
            // ContactID: the contact's cart; CartID: the cart at that place in the contents list (from
            // 1), which takes only listings of its property type (409 otherwise); neither: the
            // listing's own type cart.
            String table = listing.type;
            Set<String> cart;
            if (!r.param("ContactID").isEmpty())
            {
                cart = data.contactCarts.computeIfAbsent(r.param("ContactID"), k -> new LinkedHashSet<String>());
            }
            else
            {
                if (!r.param("CartID").isEmpty())
                {
                    table = user.cartTable(r.param("CartID"));
                    if (table == null)
                    {
                        return error(404, "No such cart.");
                    }
                    if (!table.equals(listing.type))
                    {
                        return json(409, Json.obj("error-messages", Collections.singletonList(
                                "The listing's property type does not match the cart's."), "success", false));
                    }
                }
                cart = user.carts.get(table);
            }
            cart.add(listing.key);
            return json(200, Json.obj("status", "success", "TableName", table, "TotalInCart", cart.size()));
        }
        return action.equals("contents") || action.equals("add") ? methodNotAllowed() : notFound();
    }

    private Reply savedSearches(Request r, StubData.User user, String action)
    {
        if (!r.method.equals("GET"))
        {
            return methodNotAllowed();
        }
        if (action.equals("index"))
        {
            List<Object> list = new ArrayList<Object>();
            for (StubData.SavedSearch search : user.savedSearches)
            {
                list.add(Json.obj("SearchID", search.id, "SearchName", search.name));
            }
            return json(200, list);
        }
        if (action.equals("results"))
        {
            for (StubData.SavedSearch search : user.savedSearches)
            {
                if (search.id.equals(r.segment(4)))
                {
                    return json(200, matching(search));
                }
            }
            return error(404, "No such saved search.");
        }
        return notFound();
    }

    private List<String> matching(StubData.SavedSearch search)
    {
        List<String> keys = new ArrayList<String>();
        for (StubData.Listing listing : data.listings.values())
        {
            if (search.matches(listing))
            {
                keys.add(listing.key);
            }
        }
        return keys;
    }

    // ---- /mls-update/images/{installId}[/add|/edit|/delete|/file/{photoId}]

    private Reply images(Request r)
    {
        String installId = r.segment(2);
        String action = r.segment(3);
        List<StubData.Photo> photos = data.photos.computeIfAbsent(installId, k -> new ArrayList<StubData.Photo>());
        if (action.equals("file") && r.method.equals("GET"))
        {
            for (StubData.Photo photo : photos)
            {
                if (photo.id.equals(r.segment(4)))
                {
                    return new Reply(200, "image/jpeg", photo.data);
                }
            }
            return notFound();
        }
        if (action.isEmpty() && r.method.equals("GET"))
        {
            return json(200, photoOptions(r, installId, photos));
        }
        if (!r.method.equals("POST"))
        {
            return methodNotAllowed();
        }
        if (user(r) == null)
        {
            return photoError(401, "Please log in again to change photos.");
        }
        String title = r.param("title");
        if (title.length() > 40 || r.param("description").length() > 250)
        {
            return photoError(400, "The title may have 40 characters and the description 250.");
        }
        switch (action)
        {
            case "add":
                byte[] file = r.files.get("file");
                if (file == null || file.length == 0)
                {
                    return photoError(400, "No photo was sent.");
                }
                photos.add(new StubData.Photo(data.newId(), title, r.param("description"), file));
                return json(200, Json.obj("error-messages", new ArrayList<String>(), "success", true));
            case "edit":
            case "delete":
                for (StubData.Photo photo : photos)
                {
                    if (photo.id.equals(r.param("id")))
                    {
                        if (action.equals("delete"))
                        {
                            photos.remove(photo);
                        }
                        else
                        {
                            photo.title = title;
                            photo.description = r.param("description");
                        }
                        return json(200, Json.obj("error-messages", new ArrayList<String>(), "success", true));
                    }
                }
                return photoError(404, "No photo with id " + r.param("id") + ".");
            default:
                return notFound();
        }
    }

    private static Reply photoError(int status, String message)
    {
        return json(status, Json.obj("error-messages", Arrays.asList(message), "success", false));
    }

    private static Map<String, Object> photoOptions(Request r, String installId, List<StubData.Photo> photos)
    {
        String base = "/mls-update/images/" + installId;
        List<Object> images = new ArrayList<Object>();
        for (StubData.Photo photo : photos)
        {
            images.add(Json.obj("id", photo.id, "url", "http://" + r.host + base + "/file/" + photo.id,
                    "title", photo.title, "description", photo.description));
        }
        List<Object> picklist = Arrays.asList(Json.obj("front", "Front View"), Json.obj("kitchen", "Kitchen"),
                Json.obj("living", "Living Room"), Json.obj("bedroom", "Bedroom"), Json.obj("yard", "Back Yard"));
        return Json.obj(
                "images", images,
                "fields", Json.obj(
                        "title", Json.obj("name", "title", "limit", 40, "required", false, "allow-freeform", true,
                                "picklist", picklist),
                        "description", Json.obj("name", "description", "limit", 250, "required", false)),
                "actions", Json.obj("add", base + "/add", "edit", base + "/edit", "delete", base + "/delete"),
                "upload-dialog", Json.obj("title", "Add a photo", "message",
                        "Upload a photo from this device, or add photos and edit the listing on its edit page.",
                        "button1", Json.obj("Edit listing", "http://" + r.host + "/mls-update/edit/" + installId),
                        "button2", Json.obj("Upload photo", base + "/add")));
    }

    // ---- GET /mls-update/edit/{installId}: the listing's edit page, its photos and an upload form

    private Reply editPage(Request r)
    {
        StubData.Listing listing = data.listings.get(r.segment(2));
        if (listing == null || r.path.size() != 3)
        {
            return notFound();
        }
        if (!r.method.equals("GET"))
        {
            return methodNotAllowed();
        }
        String base = "/mls-update/images/" + listing.key;
        StringBuilder html = new StringBuilder("<html><head><title>Edit " + listing.address + "</title></head><body><h1>"
                + listing.address + "</h1><p>MLS # " + listing.mlsNumber + "</p>");
        for (StubData.Photo photo : data.photos.getOrDefault(listing.key, new ArrayList<StubData.Photo>()))
        {
            html.append("<p><img src=\"").append(base).append("/file/").append(photo.id).append("\" width=\"160\"> ")
                    .append(photo.title).append("</p>");
        }
        html.append("<form method=\"post\" enctype=\"multipart/form-data\" action=\"").append(base).append("/add\">")
                .append("<input name=\"title\"> <input name=\"description\"> <input type=\"file\" name=\"file\">")
                .append(" <input type=\"submit\" value=\"Upload\"></form></body></html>");
        return new Reply(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- /realtyhub/mlsCheckList, /realtyhub/forgotPasswordPost/realtyhub

    private Reply realtyhub(Request r)
    {
        String action = r.segment(1);
        if (action.equals("mlsCheckList") && r.method.equals("GET"))
        {
            return mlsCheckList(r);
        }
        if (action.equals("forgotPasswordPost") && r.method.equals("POST"))
        {
            // An MLS user by username or email address, or a consumer by email address.
            StubData.User user = data.findUser(r.param("username"));
            StubData.Consumer consumer = data.consumers.get(r.param("username").toLowerCase(Locale.US));
            if (user == null && consumer == null)
            {
                return json(200, Json.obj("status", "error", "error", "We could not find that account.",
                        "message", "Check the username or email address and try again."));
            }
            return json(200, Json.obj("status", "success", "message",
                    "A link to reset your password was sent to " + mask(user != null ? user.email : consumer.email) + "."));
        }
        return action.equals("mlsCheckList") || action.equals("forgotPasswordPost") ? methodNotAllowed() : notFound();
    }

    private static String mask(String email)
    {
        int at = email.indexOf('@');
        return email.charAt(0) + "***" + email.substring(at);
    }

    private Reply mlsCheckList(Request r)
    {
        boolean located = !r.param("lat").isEmpty() && !r.param("lon").isEmpty();
        double lat = located ? Double.parseDouble(r.param("lat")) : 0;
        double lon = located ? Double.parseDouble(r.param("lon")) : 0;
        List<Object> here = new ArrayList<Object>();
        List<Object> other = new ArrayList<Object>();
        for (StubData.Mls mls : data.mlsList)
        {
            Map<String, Object> entry = Json.obj("id", mls.id, "code", mls.code, "name", mls.name);
            (located && mls.contains(lat, lon) ? here : other).add(entry);
        }
        return json(200, Json.obj("local", here, "other", other));
    }

    // ---- /account/brand/{code}

    private Reply accountBrand(Request r)
    {
        if (!StubData.SHORT_CODE.equals(r.segment(2)))
        {
            return error(404, "Unknown customer code.");
        }
        if (!r.method.equals("POST"))
        {
            return methodNotAllowed();
        }
        StubData.User user = data.findUser(r.param("email_address"));
        if (user == null || !user.password.equals(r.param("password")))
        {
            return error(401, "Invalid email address or password.");
        }
        String agentId = r.param("agent_id");
        StubData.Agent agent = agentId.isEmpty() ? user.agent : findAgent(agentId);
        if (agent == null)
        {
            return error(404, "No agent with id " + agentId + ".");
        }
        return json(200, Json.obj("status", "success", "search-context", user.searchContext + "-" + agent.agentId));
    }

    private StubData.Agent findAgent(String id)
    {
        for (StubData.Agent agent : data.agents.values())
        {
            if (agent.agentId.equals(id) || agent.numericId.equals(id))
            {
                return agent;
            }
        }
        return null;
    }

    // ---- /mortgage/current_rate/{code}

    private Reply mortgageRate(Request r)
    {
        if (!StubData.SHORT_CODE.equals(r.segment(2)))
        {
            return error(404, "Unknown customer code.");
        }
        // The rate is the fixed StubData.MORTGAGE_RATE; nothing in the request changes it.
        return r.method.equals("GET") ? json(200, Json.obj("interest_rate", StubData.MORTGAGE_RATE)) : methodNotAllowed();
    }

    // ---- /ad/getad/{placement}/{w}x{h}/android/{lat}/{lon}/{latSpan}/{lonSpan}, /ad/banner/..., /ad/click/...

    private Reply ads(Request r) throws IOException
    {
        if (!r.method.equals("GET"))
        {
            return methodNotAllowed();
        }
        String action = r.segment(1);
        if (action.equals("getad") && r.path.size() == 9 && r.segment(4).equals("android"))
        {
            String[] size = r.segment(3).split("x");
            double lat = Double.parseDouble(r.segment(5));
            double lon = Double.parseDouble(r.segment(6));
            double latSpan = Math.abs(Double.parseDouble(r.segment(7)));
            double lonSpan = Math.abs(Double.parseDouble(r.segment(8)));
            StubData.Ad best = null;
            for (StubData.Ad ad : data.ads)
            {
                if (ad.placement.equals(r.segment(2))
                        && ad.overlaps(lat - latSpan / 2, lon - lonSpan / 2, lat + latSpan / 2, lon + lonSpan / 2)
                        && (best == null || ad.priority > best.priority))
                {
                    best = ad;
                }
            }
            if (best == null)
            {
                return error(404, "No ad for this placement and area.");
            }
            String base = "http://" + r.host + "/ad/";
            return json(200, Json.obj("id", best.id, "link", base + "click/" + best.id,
                    "banner", base + "banner/" + best.id + "/" + Integer.parseInt(size[0]) + "x" + Integer.parseInt(size[1]) + ".png",
                    "pri", best.priority));
        }
        StubData.Ad ad = null;
        for (StubData.Ad candidate : data.ads)
        {
            ad = candidate.id.equals(r.segment(2)) ? candidate : ad;
        }
        if (ad == null)
        {
            return notFound();
        }
        if (action.equals("click"))
        {
            String html = "<html><body><h1>" + ad.text + "</h1></body></html>";
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
        if (action.equals("banner") && r.segment(3).matches("\\d{1,4}x\\d{1,4}\\.png"))
        {
            String[] size = r.segment(3).replace(".png", "").split("x");
            return new Reply(200, "image/png", banner(ad, Integer.parseInt(size[0]), Integer.parseInt(size[1])));
        }
        return notFound();
    }

    /**
     * The banner is drawn on each request as a blue PNG with the ad's text, at the requested size
     * but never smaller than one pixel each way.
     */
    private static byte[] banner(StubData.Ad ad, int width, int height) throws IOException
    {
        BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1F5A96));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, image.getHeight() / 3)));
        g.drawString(ad.text, image.getHeight() / 4, image.getHeight() * 5 / 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- /agents/{agentId}, /agents/{agentId}/page

    private Reply agent(Request r)
    {
        if (!r.method.equals("GET"))
        {
            return methodNotAllowed();
        }
        StubData.Agent agent = findAgent(r.segment(1));
        if (r.path.size() == 2)
        {
            List<Object> found = new ArrayList<Object>();
            if (agent != null)
            {
                found.add(Json.obj("agent_id", agent.agentId, "url", "http://" + r.host + "/agents/" + agent.agentId + "/page"));
            }
            return json(200, found);
        }
        if (agent == null || r.path.size() != 3 || !r.segment(2).equals("page"))
        {
            return notFound();
        }
        String html = "<html><body><h1>" + agent.firstName + " " + agent.lastName + "</h1><p>" + agent.office
                + "</p><p><a href=\"tel:" + agent.phone + "\">" + agent.phone + "</a></p><p><a href=\"mailto:"
                + agent.email + "\">" + agent.email + "</a></p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- /info/shareapp/{code}[?agent_id=]

    private Reply shareApp(Request r)
    {
        if (!StubData.SHORT_CODE.equals(r.segment(2)))
        {
            return error(404, "Unknown customer code.");
        }
        if (!r.method.equals("GET"))
        {
            return methodNotAllowed();
        }
        StubData.Agent agent = null;
        if (!r.param("agent_id").isEmpty())
        {
            agent = findAgent(r.param("agent_id"));
            if (agent == null)
            {
                return error(404, "No agent with id " + r.param("agent_id") + ".");
            }
        }
        String link = "http://" + r.host + "/app" + (agent == null ? "" : "?agent_id=" + agent.agentId);
        String who = agent == null ? "" : " from " + agent.firstName + " " + agent.lastName + ", " + agent.office;
        return json(200, Json.obj(
                "title", "A home search app" + who,
                "text", "Search homes for sale near you with this app" + who + ": " + link,
                "html_text", "Search homes for sale near you with <a href=\"" + link + "\">this app</a>" + who + ".",
                "social_text", "Looking for a home? Try this app" + who + " " + link));
    }

    // ---- /contact (name, email_address, message), /feedback (feedback)

    private Reply message(Request r)
    {
        boolean contact = r.segment(0).equals("contact");
        if (r.path.size() != 1 || !(contact || r.segment(0).equals("feedback")))
        {
            return notFound();
        }
        if (!r.method.equals("POST"))
        {
            return methodNotAllowed();
        }
        String text = r.param(contact ? "message" : "feedback");
        if (text.isEmpty())
        {
            return json(400, Json.obj("status", "error", "error", "The message is empty."));
        }
        if (contact)
        {
            Map<String, String> message = new LinkedHashMap<String, String>();
            message.put("name", r.param("name"));
            message.put("email_address", r.param("email_address"));
            message.put("message", text);
            // Contact messages and feedback are only appended to lists in StubData; nothing is
            // forwarded anywhere.
            data.contactMessages.add(message);
        }
        else
        {
            data.feedback.add(text);
        }
        return json(200, Json.obj("status", "success", "message", "Thank you, your message was received."));
    }

    // ---- /search/suggestions?v=3&q=...

    private Reply suggestions(Request r)
    {
        if (r.path.size() != 2 || !r.segment(1).equals("suggestions"))
        {
            return notFound();
        }
        if (!r.method.equals("GET"))
        {
            return methodNotAllowed();
        }
        String q = r.param("q").toLowerCase(Locale.US);
        if (q.isEmpty())
        {
            return error(400, "The query is empty.");
        }
        List<Object> results = new ArrayList<Object>();
        // Each city and zip code is suggested at the middle of its listings.
        Map<String, double[]> areas = new LinkedHashMap<String, double[]>();
        for (StubData.Listing listing : data.listings.values())
        {
            for (String area : new String[] {listing.city, listing.zip})
            {
                double[] sum = areas.computeIfAbsent(area, k -> new double[3]);
                sum[0] += listing.lat;
                sum[1] += listing.lng;
                sum[2]++;
            }
        }
        for (Map.Entry<String, double[]> area : areas.entrySet())
        {
            double[] sum = area.getValue();
            if (area.getKey().toLowerCase(Locale.US).startsWith(q))
            {
                // url: the area's outline (OtherRoutes' /boundary/{area}), which the map draws.
                results.add(Json.obj("type", "SERVER_AREA", "display", bold(area.getKey(), q), "q", area.getKey(),
                        "lt", Math.round(sum[0] / sum[2] * 1e6) / 1e6, "ln", Math.round(sum[1] / sum[2] * 1e6) / 1e6,
                        "url", "http://" + r.host + "/boundary/"
                                + java.net.URLEncoder.encode(area.getKey(), StandardCharsets.UTF_8).replace("+", "%20")));
            }
        }
        for (StubData.Listing listing : data.listings.values())
        {
            String address = listing.address + ", " + listing.city + " " + listing.zip;
            if (results.size() < 10 && (address.toLowerCase(Locale.US).contains(q)
                    || listing.mlsNumber.toLowerCase(Locale.US).startsWith(q)))
            {
                results.add(Json.obj("type", "LISTING", "mlsId", listing.mlsId, "mls", listing.mlsNumber,
                        "display", bold(address, q), "status", listing.status, "q", listing.mlsNumber,
                        "lt", listing.lat, "ln", listing.lng));
            }
        }
        return json(200, Json.obj("results", results));
    }

    private static String bold(String text, String q)
    {
        int at = text.toLowerCase(Locale.US).indexOf(q);
        if (at < 0)
        {
            return text;
        }
        return text.substring(0, at) + "<b>" + text.substring(at, at + q.length()) + "</b>" + text.substring(at + q.length());
    }
}
