package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the app asks for while it starts (StartupService, BaseApplication, AuthManager):
 * <ul>
 * <li>POST /customers/app_resource/exampleco/{context}.xml: the search context, an XML in the brand
 * config's format (AppConfig) that overrides a few brand keys. The name's parts (split at - and _)
 * say what it is for: searchN or mlsN one MLS, search0 every MLS, an agent id that agent's
 * branding.</li>
 * <li>GET /messages (config mraCheckForMessagesUrl): the server messages for the asking app's
 * version code (X-App-Version header "name (code)").</li>
 * <li>GET /brandedagentcheck?h={phone}&amp;device_type=Android&amp;os={release}: the agent who
 * invited this phone number.</li>
 * <li>POST /login/verify (config mraVerifyLoginUrl) with username and password: a consumer's or an
 * agent's login, in the fields of both the app's Login and AgentInfo. An agent's login also opens
 * the app account's session (AccountRoutes), which the subscription check reads.</li>
 * </ul>
 */
final class StartupRoutes
{
    private static final Pattern MLS_PART = Pattern.compile("(?:search|mls)(\\d+)");
    private static final Pattern VERSION_CODE = Pattern.compile("\\((\\d+)\\)");

    private StartupRoutes()
    {
    }

    static void register(StubServer server)
    {
        StubData data = server.data;
        server.route("/customers/app_resource/", r -> searchContext(data, r));
        server.route("/messages", r -> messages(data, r));
        server.route("/brandedagentcheck", r -> brandedAgentCheck(data, r));
        server.route("/login/verify", r -> login(data, r));
    }

    // ---- /customers/app_resource/exampleco/{context}.xml

    private static StubServer.Reply searchContext(StubData data, StubServer.Request r)
    {
        if (!r.method.equals("POST"))
        {
            return StubServer.error(405, "Method not allowed.");
        }
        String file = r.segment(3);
        if (r.path.size() != 4 || !r.segment(2).equals("exampleco") || !file.endsWith(".xml"))
        {
            return StubServer.error(404, "Not found.");
        }
        String name = file.substring(0, file.length() - 4);

        List<StubData.Mls> mlsList = new ArrayList<StubData.Mls>();
        StubData.Agent agent = null;
        for (String part : name.split("[-_]"))
        {
            Matcher mls = MLS_PART.matcher(part);
            if (part.equals("search0"))
            {
                mlsList.addAll(data.mlsList);
            }
            else if (mls.matches())
            {
                StubData.Mls found = findMls(data, Integer.parseInt(mls.group(1)));
                if (found == null)
                {
                    return StubServer.error(404, "No MLS " + mls.group(1) + ".");
                }
                mlsList.add(found);
            }
            else if (data.agents.containsKey(part))
            {
                agent = data.agents.get(part);
            }
        }
        if (mlsList.isEmpty() && agent == null)
        {
            return StubServer.error(404, "No search context " + name + ".");
        }

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<config>\n");
        if (!mlsList.isEmpty())
        {
            double minLat = 90, minLng = 180, maxLat = -90, maxLng = -180;
            for (StubData.Mls mls : mlsList)
            {
                minLat = Math.min(minLat, mls.minLat);
                minLng = Math.min(minLng, mls.minLng);
                maxLat = Math.max(maxLat, mls.maxLat);
                maxLng = Math.max(maxLng, mls.maxLng);
            }
            value(xml, "string", "mraMarketDefaultRegion", numbers(minLat, minLng, maxLat, maxLng));
            value(xml, "string", "mraMarketZoomRegion",
                    numbers((minLat + maxLat) / 2, (minLng + maxLng) / 2, maxLat - minLat, maxLng - minLng));
            if (mlsList.size() == 1)
            {
                value(xml, "int", "mraMarketNumber", String.valueOf(mlsList.get(0).id));
            }
        }
        if (agent != null)
        {
            value(xml, "string", "AgencyName", agent.office);
            value(xml, "string", "mraShareAppAgentMessage",
                    "Search homes with " + agent.firstName + " " + agent.lastName + " of " + agent.office + ": ");
        }
        xml.append("</config>\n");
        return new StubServer.Reply(200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static StubData.Mls findMls(StubData data, int id)
    {
        for (StubData.Mls mls : data.mlsList)
        {
            if (mls.id == id)
            {
                return mls;
            }
        }
        return null;
    }

    private static String numbers(double... values)
    {
        StringBuilder text = new StringBuilder();
        for (double value : values)
        {
            text.append(text.length() == 0 ? "" : ",").append(String.format(Locale.US, "%.4f", value));
        }
        return text.toString();
    }

    private static void value(StringBuilder xml, String type, String name, String text)
    {
        xml.append("    <").append(type).append(" name=\"").append(name).append("\">").append(escape(text))
                .append("</").append(type).append(">\n");
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- /messages

    private static StubServer.Reply messages(StubData data, StubServer.Request r)
    {
        if (!r.method.equals("GET"))
        {
            return StubServer.error(405, "Method not allowed.");
        }
        String appVersion = r.headers.getFirst("X-App-Version");
        Matcher code = VERSION_CODE.matcher(appVersion == null ? "" : appVersion);
        if (!code.find())
        {
            return StubServer.error(400, "The app version is missing.");
        }
        int versionCode = Integer.parseInt(code.group(1));

        List<Object> messages = new ArrayList<Object>();
        for (StubData.ServerMessage message : data.serverMessages)
        {
            if (versionCode >= message.minVersionCode && versionCode <= message.maxVersionCode)
            {
                messages.add(Json.obj("title", message.title, "message", message.message, "okurl", message.okUrl,
                        "okbutton", message.okButton, "cancelbutton", message.cancelButton));
            }
        }
        return StubServer.json(200, Json.obj("messages", messages));
    }

    // ---- /brandedagentcheck?h=&device_type=&os=

    private static StubServer.Reply brandedAgentCheck(StubData data, StubServer.Request r)
    {
        if (!r.method.equals("GET"))
        {
            return StubServer.error(405, "Method not allowed.");
        }
        if (r.param("device_type").isEmpty())
        {
            return StubServer.error(400, "The device type is missing.");
        }
        String phone = r.param("h").replaceAll("[^0-9]", "");
        if (phone.length() == 11 && phone.startsWith("1"))
        {
            phone = phone.substring(1);
        }
        StubData.PhoneInvite invite = data.phoneInvites.get(phone);
        if (invite == null)
        {
            return StubServer.error(404, "No agent invited this phone.");
        }
        return StubServer.json(200, Json.obj("agent", Json.obj("agent_id", invite.agentId), "message_id", invite.messageId));
    }

    // ---- /login/verify

    private static StubServer.Reply login(StubData data, StubServer.Request r)
    {
        if (!r.method.equals("POST"))
        {
            return StubServer.error(405, "Method not allowed.");
        }
        String username = r.param("username");
        String password = r.param("password");

        StubData.Consumer consumer = data.consumers.get(username.toLowerCase(Locale.US));
        if (consumer != null && consumer.password.equals(password))
        {
            return StubServer.json(200, Json.obj(
                    "status", "success",
                    "name", consumer.firstName + " " + consumer.lastName,
                    "first_name", consumer.firstName,
                    "last_name", consumer.lastName,
                    "vow_registered", consumer.vowRegistered,
                    "agent_id", consumer.agentId,
                    "favorites", new ArrayList<String>(favorites(data, consumer.email)),
                    "EmailAddress", consumer.email,
                    "username", consumer.email));
        }
        StubData.User user = data.findUser(username);
        if (consumer == null && user != null && user.password.equals(password))
        {
            StubData.Agent agent = user.agent;
            StubServer.Reply reply = StubServer.json(200, Json.obj(
                    "status", "success",
                    "name", agent.firstName + " " + agent.lastName,
                    "first_name", agent.firstName,
                    "last_name", agent.lastName,
                    "vow_registered", true,
                    "agent_id", agent.numericId,
                    "favorites", new ArrayList<String>(favorites(data, user.username)),
                    "AgentID", agent.agentId,
                    "FirstName", agent.firstName,
                    "LastName", agent.lastName,
                    "DoingBusinessAsName", agent.office,
                    "EmailAddress", user.email,
                    "username", user.username,
                    "search_context", user.searchContext));
            reply.headers.put("Set-Cookie", AccountRoutes.openAccountSession(data, user));
            return reply;
        }
        return StubServer.json(200, Json.obj("status", "error", "error_message", "Invalid username or password."));
    }

    private static Set<String> favorites(StubData data, String account)
    {
        Set<String> favorites = data.favorites.get(account);
        return favorites != null ? favorites : new LinkedHashSet<String>();
    }
}
