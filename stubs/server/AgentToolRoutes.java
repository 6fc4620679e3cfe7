package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * The agent tools' endpoints that StubServer's MLS API lacks. All but the roster need the signed-in
 * agent (session cookie or Basic credentials, as StubServer.user reads them).
 * <ul>
 * <li>POST /mlsapi/contacts/{code}/delete/{contactId}: deletes the contact and its cart.</li>
 * <li>GET /mlsapi/generalCarts/{code}/contents/{TableID}: one cart's listing keys,
 * {"Listings":{"ListingKeys":[..]}}; the TableID is the cart's place (from 1) in the contents list,
 * as StubServer numbers them.</li>
 * <li>GET /mlsapi/generalCarts/{code}/contact/{contactId}: the listing keys of a contact's cart, in
 * the same shape.</li>
 * <li>GET /mlsapi/autoEmails/{code}/index: the auto emails, [{"SearchID","SearchName"}];
 * GET /mlsapi/autoEmails/{code}/results/{id}: the keys of the listings that match one.</li>
 * <li>POST /agentportal/update_profile_photo/{code} with the image part agent_photo: the agent's new
 * profile photo, answered {"success":true,"photo_url":url}; GET /agentportal/photo/{agentId}/{n}.png
 * serves it (n counts the uploads, so each upload has a url of its own).</li>
 * <li>GET /agentroster/{code}: every agent, [{"agent_id","first_name","last_name","office","email",
 * "phone","photo_url","url"}].</li>
 * <li>POST /mls-update/order/{installId} with JSON {"order":"id,id,.."}: puts the listing's photos in
 * that order; the ids must be exactly the photos' ids. Answered like the other photo changes,
 * {"error-messages":[..],"success":bool}.</li>
 * </ul>
 * Each listing starts with two MLS photos (install id = listing key): a front view and a kitchen.
 */
final class AgentToolRoutes
{
    private AgentToolRoutes()
    {
    }

    static void register(StubServer server)
    {
        StubData data = server.data;
        seed(data);
        String code = StubData.SHORT_CODE;
        server.route("/mlsapi/contacts/" + code + "/delete/", r -> deleteContact(server, r));
        server.route("/mlsapi/generalCarts/" + code + "/contents/", r -> cartContents(server, r));
        server.route("/mlsapi/generalCarts/" + code + "/contact/", r -> contactCart(server, r));
        server.route("/mlsapi/autoEmails/" + code + "/", r -> autoEmails(server, r));
        server.route("/agentportal/", r -> agentPortal(server, r));
        server.route("/agentroster/", r -> roster(data, r));
        server.route("/mls-update/order/", r -> photoOrder(server, r));
    }

    /**
     * Carts for two of the first user's contacts, auto emails for the first two users and two
     * photos of each listing.
     */
    private static void seed(StubData data)
    {
        List<String> keys = new ArrayList<String>(data.listings.keySet());
        byte[] image = photo();
        for (String key : keys)
        {
            data.photos.put(key, new ArrayList<StubData.Photo>(Arrays.asList(
                    new StubData.Photo(data.newId(), "front", "The house from the street", image),
                    new StubData.Photo(data.newId(), "kitchen", "", image))));
        }
        for (StubData.User user : data.users.values())
        {
            for (StubData.Contact contact : user.contacts.values())
            {
                if (contact.firstName.equals("Alex"))
                {
                    data.contactCarts.put(contact.id, new LinkedHashSet<String>(Arrays.asList(keys.get(2), keys.get(5))));
                }
                else if (contact.firstName.equals("Dana"))
                {
                    data.contactCarts.put(contact.id, new LinkedHashSet<String>(Arrays.asList(keys.get(9))));
                }
            }
        }
        List<StubData.SavedSearch> jordan = new ArrayList<StubData.SavedSearch>();
        jordan.add(new StubData.SavedSearch(data.newId(), "New in Alder Park", "Alder Park", null, 0, 0, 0));
        jordan.add(new StubData.SavedSearch(data.newId(), "Land under $300k", null, "LND", 0, 300000, 0));
        data.autoEmails.put("jreyes", jordan);
        List<StubData.SavedSearch> priya = new ArrayList<StubData.SavedSearch>();
        priya.add(new StubData.SavedSearch(data.newId(), "Elm Grove homes", "Elm Grove", "RES", 0, 0, 0));
        data.autoEmails.put("pnair", priya);
    }

    /** A small black JPEG, as the photo files are served. */
    private static byte[] photo()
    {
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            ImageIO.write(image, "jpg", out);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static StubServer.Reply notFound()
    {
        return StubServer.error(404, "Not found.");
    }

    private static StubServer.Reply methodNotAllowed()
    {
        return StubServer.error(405, "Method not allowed.");
    }

    private static StubServer.Reply loginNeeded()
    {
        return StubServer.error(401, "Please log in.");
    }

    private static StubServer.Reply listingKeys(Set<String> keys)
    {
        return StubServer.json(200, Json.obj("Listings", Json.obj("ListingKeys", new ArrayList<String>(keys))));
    }

    // ---- /mlsapi/contacts/{code}/delete/{contactId}

    private static StubServer.Reply deleteContact(StubServer server, StubServer.Request r)
    {
        if (r.path.size() != 5)
        {
            return notFound();
        }
        if (!r.method.equals("POST"))
        {
            return methodNotAllowed();
        }
        StubData.User user = server.user(r);
        if (user == null)
        {
            return loginNeeded();
        }
        if (user.contacts.remove(r.segment(4)) == null)
        {
            return StubServer.error(404, "No such contact.");
        }
        server.data.contactCarts.remove(r.segment(4));
        return StubServer.json(200, Json.obj("status", "success"));
    }

    // ---- /mlsapi/generalCarts/{code}/contents/{TableID}, /mlsapi/generalCarts/{code}/contact/{contactId}

    private static StubServer.Reply cartContents(StubServer server, StubServer.Request r)
    {
        if (r.path.size() != 5)
        {
            return notFound();
        }
        if (!r.method.equals("GET"))
        {
            return methodNotAllowed();
        }
        StubData.User user = server.user(r);
        if (user == null)
        {
            return loginNeeded();
        }
        String table = user.cartTable(r.segment(4));
        return table == null ? StubServer.error(404, "No such cart.") : listingKeys(user.carts.get(table));
    }

    private static StubServer.Reply contactCart(StubServer server, StubServer.Request r)
    {
        if (r.path.size() != 5)
        {
            return notFound();
        }
        if (!r.method.equals("GET"))
        {
            return methodNotAllowed();
        }
        StubData.User user = server.user(r);
        if (user == null)
        {
            return loginNeeded();
        }
        if (!user.contacts.containsKey(r.segment(4)))
        {
            return StubServer.error(404, "No such contact.");
        }
        Set<String> cart = server.data.contactCarts.get(r.segment(4));
        return listingKeys(cart == null ? new LinkedHashSet<String>() : cart);
    }

    // ---- /mlsapi/autoEmails/{code}/index, /mlsapi/autoEmails/{code}/results/{id}

    private static StubServer.Reply autoEmails(StubServer server, StubServer.Request r)
    {
        if (!r.method.equals("GET"))
        {
            return methodNotAllowed();
        }
        StubData.User user = server.user(r);
        if (user == null)
        {
            return loginNeeded();
        }
        List<StubData.SavedSearch> emails = server.data.autoEmails.get(user.username);
        if (emails == null)
        {
            emails = new ArrayList<StubData.SavedSearch>();
        }
        if (r.path.size() == 4 && r.segment(3).equals("index"))
        {
            List<Object> list = new ArrayList<Object>();
            for (StubData.SavedSearch email : emails)
            {
                list.add(Json.obj("SearchID", email.id, "SearchName", email.name));
            }
            return StubServer.json(200, list);
        }
        if (r.path.size() == 5 && r.segment(3).equals("results"))
        {
            for (StubData.SavedSearch email : emails)
            {
                if (email.id.equals(r.segment(4)))
                {
                    List<String> keys = new ArrayList<String>();
                    for (StubData.Listing listing : server.data.listings.values())
                    {
                        if (email.matches(listing))
                        {
                            keys.add(listing.key);
                        }
                    }
                    return StubServer.json(200, keys);
                }
            }
            return StubServer.error(404, "No such auto email.");
        }
        return notFound();
    }

    // ---- /agentportal/update_profile_photo/{code}, /agentportal/photo/{agentId}/{n}.png

    private static StubServer.Reply agentPortal(StubServer server, StubServer.Request r)
    {
        StubData data = server.data;
        if (r.path.size() == 3 && r.segment(1).equals("update_profile_photo"))
        {
            if (!StubData.SHORT_CODE.equals(r.segment(2)))
            {
                return StubServer.error(404, "Unknown customer code.");
            }
            if (!r.method.equals("POST"))
            {
                return methodNotAllowed();
            }
            StubData.User user = server.user(r);
            if (user == null)
            {
                return loginNeeded();
            }
            byte[] photo = r.files.get("agent_photo");
            if (photo == null || photo.length == 0)
            {
                return StubServer.json(400, Json.obj("success", false, "error", "No photo was sent."));
            }
            String agentId = user.agent.agentId;
            data.agentPhotos.put(agentId, photo);
            int version = data.agentPhotoVersions.merge(agentId, 1, Integer::sum);
            return StubServer.json(200, Json.obj("success", true, "photo_url", photoUrl(r, agentId, version)));
        }
        if (r.path.size() == 4 && r.segment(1).equals("photo"))
        {
            if (!r.method.equals("GET"))
            {
                return methodNotAllowed();
            }
            String agentId = r.segment(2);
            Integer version = data.agentPhotoVersions.get(agentId);
            if (version == null || !r.segment(3).equals(version + ".png"))
            {
                return notFound();
            }
            return new StubServer.Reply(200, "image/png", data.agentPhotos.get(agentId));
        }
        return notFound();
    }

    private static String photoUrl(StubServer.Request r, String agentId, int version)
    {
        return "http://" + r.host + "/agentportal/photo/" + agentId + "/" + version + ".png";
    }

    // ---- /agentroster/{code}

    private static StubServer.Reply roster(StubData data, StubServer.Request r)
    {
        if (r.path.size() != 2)
        {
            return notFound();
        }
        if (!StubData.SHORT_CODE.equals(r.segment(1)))
        {
            return StubServer.error(404, "Unknown customer code.");
        }
        if (!r.method.equals("GET"))
        {
            return methodNotAllowed();
        }
        List<Object> agents = new ArrayList<Object>();
        for (StubData.Agent agent : data.agents.values())
        {
            Integer version = data.agentPhotoVersions.get(agent.agentId);
            agents.add(Json.obj(
                    "agent_id", agent.agentId,
                    "first_name", agent.firstName,
                    "last_name", agent.lastName,
                    "office", agent.office,
                    "email", agent.email,
                    "phone", agent.phone,
                    "photo_url", version == null ? "" : photoUrl(r, agent.agentId, version),
                    "url", "http://" + r.host + "/agents/" + agent.agentId + "/page"));
        }
        return StubServer.json(200, agents);
    }

    // ---- /mls-update/order/{installId}

    private static StubServer.Reply photoOrder(StubServer server, StubServer.Request r)
    {
        if (r.path.size() != 3)
        {
            return notFound();
        }
        if (!r.method.equals("POST"))
        {
            return methodNotAllowed();
        }
        if (server.user(r) == null)
        {
            return photoReply(401, "Please log in again to change photos.");
        }
        List<StubData.Photo> photos = server.data.photos.get(r.segment(2));
        List<String> order = r.param("order").isEmpty() ? new ArrayList<String>() : Arrays.asList(r.param("order").split(","));
        if (photos == null || order.size() != photos.size() || new LinkedHashSet<String>(order).size() != order.size())
        {
            return photoReply(400, "The order must name each photo of the listing once.");
        }
        List<StubData.Photo> sorted = new ArrayList<StubData.Photo>();
        for (String id : order)
        {
            for (StubData.Photo photo : photos)
            {
                if (photo.id.equals(id.trim()))
                {
                    sorted.add(photo);
                }
            }
        }
        if (sorted.size() != photos.size())
        {
            return photoReply(400, "The order must name each photo of the listing once.");
        }
        photos.clear();
        photos.addAll(sorted);
        return photoReply(200, null);
    }

    private static StubServer.Reply photoReply(int status, String error)
    {
        return StubServer.json(status, Json.obj("error-messages",
                error == null ? new ArrayList<String>() : Arrays.asList(error), "success", error == null));
    }
}
