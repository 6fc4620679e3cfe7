package server;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The listing search and the typed-place geocoder.
 * <p>
 * POST /listings/search (brand config mraListingUrl), form parameters as the app's
 * PropertySearchWebService sends them, answers {"results":[listing, ...],"tot":n} with tot the number
 * of matches and the listings paged: st (first match, 0-based), mx (how many; 0 for all) and mxcap
 * (the most any page holds); listings of a page at one position come as one cluster, {"children":
 * [listing, ...], "markerTitle":"n homes"} with their place. Listings are sorted by sort_by
 * (price_|sqft_|date_ + asc|desc, default price_desc) and filtered by every parameter given:
 * savedsearchid (a saved search's id: its criteria), agent (listing agent: agentId, numeric id or username),
 * mls (text: an MLS number, or part of an address, city or zip code), mls[] (MLS ids), uid[] (listing
 * keys or MLS numbers), mls_id (MLS id), ltmn/lnmn/ltmx/lnmx (box), geo_bounds (a city or zip code
 * area), city, zip_code, address (part of the address), and the brand's search fields: status and
 * type (option values), min_/max_ price, beds, baths, sqft, year_built, acres, listed_after
 * (yyyy-MM-dd), featured=1 (featured only), contingent=0 (no contingent listings), open_house=1 with
 * open_house_begin, open_house_end (yyyy-MM-dd, both days included) and open_house_type
 * (both|public|broker).
 * <p>
 * The same address with rid (comma-separated record ids of the app's property database) answers the
 * listings of those records instead, in that order.
 * <p>
 * GET /maps/api/geocode/json?address=&bounds=south,west|north,east&components=administrative_area:ST
 * geocodes the cities and zip codes of the listings in the Google Geocoding API's JSON: a place
 * matches when the address names it as whole words and the state, if given, is the market's; places
 * inside the bounds come first.
 */
final class SearchRoutes
{
    // The brand config's property status list: value -> name; a value's position is its status id.
    private static final Map<String, String> STATUS_NAMES = new LinkedHashMap<String, String>();

    static
    {
        STATUS_NAMES.put("A", "Active");
        STATUS_NAMES.put("P", "Pending");
        STATUS_NAMES.put("S", "Sold");
        STATUS_NAMES.put("F", "Foreclosure");
    }

    private final StubData data;

    private SearchRoutes(StubData data)
    {
        this.data = data;
    }

    static void register(StubServer server)
    {
        SearchRoutes routes = new SearchRoutes(server.data);
        server.route("/listings/search", routes::search);
        server.route("/maps/api/geocode/json", routes::geocode);
    }

    // ---- POST /listings/search

    private StubServer.Reply search(StubServer.Request r)
    {
        if (!r.path.equals(Arrays.asList("listings", "search")))
        {
            return StubServer.error(404, "Not found.");
        }
        if (!r.method.equals("POST"))
        {
            return StubServer.error(405, "Method not allowed.");
        }
        try
        {
            return r.param("rid").isEmpty() ? listings(r) : records(r);
        }
        catch (NumberFormatException | DateTimeParseException e)
        {
            return StubServer.error(400, "Unreadable parameter: " + e.getMessage());
        }
    }

    private StubServer.Reply listings(StubServer.Request r)
    {
        StubData.SavedSearch savedSearch = null;
        if (!r.param("savedsearchid").isEmpty())
        {
            savedSearch = findSavedSearch(r.param("savedsearchid"));
            if (savedSearch == null)
            {
                return StubServer.error(404, "No saved search with id " + r.param("savedsearchid") + ".");
            }
        }

        List<StubData.Listing> found = new ArrayList<StubData.Listing>();
        for (StubData.Listing listing : data.listings.values())
        {
            if ((savedSearch == null || savedSearch.matches(listing)) && matches(r, listing))
            {
                found.add(listing);
            }
        }
        found.sort(order(r.param("sort_by")));

        int start = Math.min(intParam(r, "st"), found.size());
        int count = intParam(r, "mx") > 0 ? intParam(r, "mx") : found.size();
        if (intParam(r, "mxcap") > 0)
        {
            count = Math.min(count, intParam(r, "mxcap"));
        }
        // Listings at one position (units of one building) come as one cluster.
        Map<String, Map<String, Object>> results = new LinkedHashMap<String, Map<String, Object>>();
        for (int i = start; i < found.size() && i < start + count; i++)
        {
            Map<String, Object> json = listingJson(r, found.get(i));
            json.put("sortIndex", i);
            String position = found.get(i).lat + "," + found.get(i).lng;
            Map<String, Object> shown = results.get(position);
            if (shown == null)
            {
                results.put(position, json);
                continue;
            }
            if (!shown.containsKey("children"))
            {
                shown = cluster(shown);
                results.put(position, shown);
            }
            @SuppressWarnings("unchecked")
            List<Object> children = (List<Object>) shown.get("children");
            children.add(json);
            shown.put("markerTitle", children.size() + " homes");
        }
        return StubServer.json(200, Json.obj("results", new ArrayList<Object>(results.values()), "tot", found.size()));
    }

    /** A cluster at the listing's place, with the listing as its first child; it is no listing itself. */
    private static Map<String, Object> cluster(Map<String, Object> listing)
    {
        Map<String, Object> cluster = Json.obj("children", new ArrayList<Object>(Collections.singletonList(listing)));
        for (String key : new String[] {"lat", "lng", "mlsId", "mls", "sortIndex", "city", "state", "zip"})
        {
            cluster.put(key, listing.get(key));
        }
        return cluster;
    }

    private StubServer.Reply records(StubServer.Request r)
    {
        List<Object> results = new ArrayList<Object>();
        for (String id : r.param("rid").split(","))
        {
            int recordId = Integer.parseInt(id.trim());
            for (StubData.Listing listing : data.listings.values())
            {
                if (data.facts(listing).recordId == recordId)
                {
                    results.add(listingJson(r, listing));
                }
            }
        }
        return StubServer.json(200, Json.obj("results", results, "tot", results.size()));
    }

    private StubData.SavedSearch findSavedSearch(String id)
    {
        for (StubData.User user : data.users.values())
        {
            for (StubData.SavedSearch search : user.savedSearches)
            {
                if (search.id.equals(id))
                {
                    return search;
                }
            }
        }
        return null;
    }

    private boolean matches(StubServer.Request r, StubData.Listing listing)
    {
        StubData.ListingFacts facts = data.facts(listing);
        StubData.ListingTerms terms = data.terms(listing);
        String place = (listing.address + ", " + listing.city + " " + listing.zip).toLowerCase(Locale.US);

        if (!r.param("agent").isEmpty() && !isListingAgent(terms.agentId, r.param("agent")))
        {
            return false;
        }
        if (!r.param("mls").isEmpty() && !listing.mlsNumber.equals(r.param("mls"))
                && !place.contains(r.param("mls").toLowerCase(Locale.US)))
        {
            return false;
        }
        if (!anyOf(r, "mls[]", String.valueOf(listing.mlsId)) || !anyOf(r, "uid[]", listing.key, listing.mlsNumber))
        {
            return false;
        }
        if (!r.param("mls_id").isEmpty() && Integer.parseInt(r.param("mls_id")) != listing.mlsId)
        {
            return false;
        }
        if (!r.param("ltmn").isEmpty() && !r.param("lnmn").isEmpty() && !r.param("ltmx").isEmpty()
                && !r.param("lnmx").isEmpty()
                && (listing.lat < Double.parseDouble(r.param("ltmn")) || listing.lat > Double.parseDouble(r.param("ltmx"))
                || listing.lng < Double.parseDouble(r.param("lnmn")) || listing.lng > Double.parseDouble(r.param("lnmx"))))
        {
            return false;
        }
        for (String area : new String[] {"geo_bounds", "city", "zip_code"})
        {
            if (!r.param(area).isEmpty() && !r.param(area).equalsIgnoreCase(listing.city)
                    && !r.param(area).equals(listing.zip))
            {
                return false;
            }
        }
        if (!r.param("address").isEmpty() && !place.contains(r.param("address").toLowerCase(Locale.US)))
        {
            return false;
        }

        // The brand's search fields
        if (!anyOf(r, "status", facts.statusValue) || !anyOf(r, "type", facts.propertyType))
        {
            return false;
        }
        if (!inRange(r, "price", listing.price) || !inRange(r, "beds", listing.beds) || !inRange(r, "baths", listing.baths)
                || !inRange(r, "sqft", listing.sqft) || !inRange(r, "year_built", facts.yearBuilt)
                || !inRange(r, "acres", terms.acres))
        {
            return false;
        }
        if (!r.param("listed_after").isEmpty()
                && LocalDate.parse(terms.listingDate).isBefore(LocalDate.parse(r.param("listed_after"))))
        {
            return false;
        }
        if (r.param("featured").equals("1") && !facts.featured)
        {
            return false;
        }
        if (r.param("contingent").equals("0") && isContingent(facts))
        {
            return false;
        }
        return !r.param("open_house").equals("1") || hasOpenHouse(r, facts);
    }

    /** wanted names the agent by agentId, numeric id or the agent user's username. */
    private boolean isListingAgent(String agentId, String wanted)
    {
        StubData.Agent agent = data.agents.get(agentId);
        StubData.User user = data.users.get(wanted);
        return agent.agentId.equals(wanted) || agent.numericId.equals(wanted) || user != null && user.agent == agent;
    }

    /** True when the parameter is absent or one of its values is one of the given ones. */
    private static boolean anyOf(StubServer.Request r, String name, String... candidates)
    {
        List<String> wanted = r.values.get(name);
        if (wanted == null || wanted.isEmpty())
        {
            return true;
        }
        for (String candidate : candidates)
        {
            if (wanted.contains(candidate))
            {
                return true;
            }
        }
        return false;
    }

    private static boolean inRange(StubServer.Request r, String name, double value)
    {
        String min = r.param("min_" + name);
        String max = r.param("max_" + name);
        return (min.isEmpty() || value >= Double.parseDouble(min)) && (max.isEmpty() || value <= Double.parseDouble(max));
    }

    /** A pending listing is under contract, subject to its contingencies. */
    private static boolean isContingent(StubData.ListingFacts facts)
    {
        return facts.statusValue.equals("P");
    }

    private static boolean hasOpenHouse(StubServer.Request r, StubData.ListingFacts facts)
    {
        String type = r.param("open_house_type").isEmpty() ? "both" : r.param("open_house_type");
        List<String> dates = new ArrayList<String>();
        if (!type.equals("broker"))
        {
            dates.addAll(facts.openHouseDates);
        }
        if (!type.equals("public"))
        {
            dates.addAll(facts.brokerOpenHouseDates);
        }
        for (String date : dates)
        {
            LocalDate day = LocalDate.parse(date);
            if ((r.param("open_house_begin").isEmpty() || !day.isBefore(LocalDate.parse(r.param("open_house_begin"))))
                    && (r.param("open_house_end").isEmpty() || !day.isAfter(LocalDate.parse(r.param("open_house_end")))))
            {
                return true;
            }
        }
        return false;
    }

    private Comparator<StubData.Listing> order(String sortBy)
    {
        Comparator<StubData.Listing> order;
        if (sortBy.startsWith("sqft_"))
        {
            order = Comparator.comparingInt(listing -> listing.sqft);
        }
        else if (sortBy.startsWith("date_"))
        {
            order = Comparator.comparing(listing -> data.terms(listing).listingDate);
        }
        else
        {
            order = Comparator.comparingInt(listing -> listing.price);
        }
        return sortBy.endsWith("_asc") ? order : order.reversed();
    }

    private static int intParam(StubServer.Request r, String name)
    {
        return r.param(name).isEmpty() ? 0 : Integer.parseInt(r.param(name));
    }

    /**
     * A listing in the JSON the app reads into a HomeAnnotation (its class description names the
     * keys).
     */
    Map<String, Object> listingJson(StubServer.Request r, StubData.Listing listing)
    {
        StubData.ListingFacts facts = data.facts(listing);
        StubData.ListingTerms terms = data.terms(listing);
        StubData.Agent agent = data.agents.get(terms.agentId);
        String mlsName = null;
        for (StubData.Mls mls : data.mlsList)
        {
            mlsName = mls.id == listing.mlsId ? mls.name : mlsName;
        }
        String status = STATUS_NAMES.get(facts.statusValue);

        return Json.obj(
                "recordId", facts.recordId,
                "listingId", listing.key,
                "propertyId", listing.key,
                "mlsNumber", listing.mlsNumber,
                "mlsId", listing.mlsId,
                "mls", mlsName,
                "lat", listing.lat,
                "lng", listing.lng,
                "price", listing.price,
                "beds", listing.beds,
                "baths", listing.baths,
                "sqft", listing.sqft,
                "yearBuilt", facts.yearBuilt,
                "acres", terms.acres,
                "listingDate", terms.listingDate,
                "contingent", isContingent(facts),
                "statusId", new ArrayList<String>(STATUS_NAMES.keySet()).indexOf(facts.statusValue),
                "status", status,
                "propertyStatus", status,
                "broker", agent.office,
                "showBrokerInfo", true,
                "address", listing.address,
                "city", listing.city,
                "state", StubData.STATE,
                "zip", listing.zip,
                "detailsUrl", "http://" + r.host + "/listings/details/" + listing.key,
                "openHouseDates", facts.openHouseDates,
                "brokerOpenHouseDates", facts.brokerOpenHouseDates,
                "markerTitle", shortPrice(listing.price),
                "images", DetailsRoutes.images(r.host, listing),
                "listingUrl", DetailsRoutes.listingUrl(r.host, listing),
                "hoaDues", DetailsRoutes.hoaDues(listing),
                "annualTaxes", DetailsRoutes.annualTaxes(listing));
    }

    /** The price as a map marker shows it: $425K, $1.2M. */
    static String shortPrice(int price)
    {
        if (price < 1000000)
        {
            return "$" + Math.round(price / 1000.0) + "K";
        }
        String millions = String.format(Locale.US, "%.1f", price / 1000000.0);
        return "$" + (millions.endsWith(".0") ? millions.substring(0, millions.length() - 2) : millions) + "M";
    }

    // ---- GET /maps/api/geocode/json

    private StubServer.Reply geocode(StubServer.Request r)
    {
        if (!r.path.equals(Arrays.asList("maps", "api", "geocode", "json")))
        {
            return StubServer.error(404, "Not found.");
        }
        if (!r.method.equals("GET"))
        {
            return StubServer.error(405, "Method not allowed.");
        }
        String address = r.param("address").toLowerCase(Locale.US);
        if (address.isEmpty())
        {
            return StubServer.json(400, Json.obj("status", "INVALID_REQUEST", "error_message", "The address is empty.",
                    "results", new ArrayList<Object>()));
        }
        String components = r.param("components");
        String state = components.startsWith("administrative_area:") ? components.substring(20) : "";
        double[] bounds = null;
        if (r.param("bounds").matches("[-0-9.]+,[-0-9.]+\\|[-0-9.]+,[-0-9.]+"))
        {
            String[] corners = r.param("bounds").split("[,|]");
            bounds = new double[] {Double.parseDouble(corners[0]), Double.parseDouble(corners[1]),
                    Double.parseDouble(corners[2]), Double.parseDouble(corners[3])};
        }

        // Each city and zip code lies at the middle of its listings.
        Map<String, double[]> areas = new LinkedHashMap<String, double[]>();
        Map<String, StubData.Listing> examples = new LinkedHashMap<String, StubData.Listing>();
        for (StubData.Listing listing : data.listings.values())
        {
            for (String area : new String[] {listing.city, listing.zip})
            {
                double[] sum = areas.computeIfAbsent(area, k -> new double[3]);
                sum[0] += listing.lat;
                sum[1] += listing.lng;
                sum[2]++;
                examples.putIfAbsent(area, listing);
            }
        }

        List<Map<String, Object>> inside = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> outside = new ArrayList<Map<String, Object>>();
        if (state.isEmpty() || state.equalsIgnoreCase(StubData.STATE))
        {
            for (Map.Entry<String, double[]> area : areas.entrySet())
            {
                if (!Pattern.compile("\\b" + Pattern.quote(area.getKey().toLowerCase(Locale.US)) + "\\b").matcher(address).find())
                {
                    continue;
                }
                double lat = Math.round(area.getValue()[0] / area.getValue()[2] * 1e6) / 1e6;
                double lng = Math.round(area.getValue()[1] / area.getValue()[2] * 1e6) / 1e6;
                StubData.Listing example = examples.get(area.getKey());
                boolean isZip = area.getKey().equals(example.zip);
                Map<String, Object> result = Json.obj(
                        "formatted_address", isZip ? example.city + ", " + StubData.STATE + " " + example.zip + ", USA"
                                : example.city + ", " + StubData.STATE + ", USA",
                        "types", isZip ? Arrays.asList("postal_code") : Arrays.asList("locality", "political"),
                        "geometry", Json.obj("location", Json.obj("lat", lat, "lng", lng), "location_type", "APPROXIMATE"),
                        "address_components", addressComponents(example, isZip));
                boolean within = bounds == null
                        || lat >= bounds[0] && lng >= bounds[1] && lat <= bounds[2] && lng <= bounds[3];
                (within ? inside : outside).add(result);
            }
        }
        inside.addAll(outside);
        return StubServer.json(200, Json.obj("status", inside.isEmpty() ? "ZERO_RESULTS" : "OK", "results", inside));
    }

    private static List<Object> addressComponents(StubData.Listing example, boolean withZip)
    {
        List<Object> components = new ArrayList<Object>();
        if (withZip)
        {
            components.add(Json.obj("long_name", example.zip, "short_name", example.zip, "types",
                    Collections.singletonList("postal_code")));
        }
        components.add(Json.obj("long_name", example.city, "short_name", example.city, "types",
                Arrays.asList("locality", "political")));
        components.add(Json.obj("long_name", StubData.STATE_NAME, "short_name", StubData.STATE, "types",
                Arrays.asList("administrative_area_level_1", "political")));
        components.add(Json.obj("long_name", "United States", "short_name", "US", "types",
                Arrays.asList("country", "political")));
        return components;
    }
}
