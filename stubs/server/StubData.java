package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The stand-in server's data set: MLS users, agents, listings around the market region, and each
 * user's contacts, carts and saved searches. One instance lives as long as its server.
 */
final class StubData
{
    static final String SHORT_CODE = "demo";
    // The middle of the brand config's default market region (mraMarketDefaultRegion).
    static final double CENTER_LAT = 44.055;
    static final double CENTER_LNG = -121.315;
    // The current 30-year rate as a fraction, as the app reads it (LoanCalculator.fetchCurrentInterestRate).
    static final double MORTGAGE_RATE = 0.06375;
    static final String[] CART_TABLES = {"RES", "MUL", "LND", "COM"};

    static final class Agent
    {
        final String agentId;
        final String numericId;
        final String firstName;
        final String lastName;
        final String office;
        final String email;
        final String phone;
        final String mlsAgentId;

        Agent(String agentId, String numericId, String firstName, String lastName, String office, String email,
                String phone, String mlsAgentId)
        {
            this.agentId = agentId;
            this.numericId = numericId;
            this.firstName = firstName;
            this.lastName = lastName;
            this.office = office;
            this.email = email;
            this.phone = phone;
            this.mlsAgentId = mlsAgentId;
        }
    }

    static final class User
    {
        final String username;
        final String password;
        final String email;
        final Agent agent;
        final String searchContext;
        final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
        final Map<String, Set<String>> carts = new LinkedHashMap<String, Set<String>>();
        final List<SavedSearch> savedSearches = new ArrayList<SavedSearch>();

        User(String username, String password, String email, Agent agent, String searchContext)
        {
            this.username = username;
            this.password = password;
            this.email = email;
            this.agent = agent;
            this.searchContext = searchContext;
            for (String table : CART_TABLES)
            {
                carts.put(table, new LinkedHashSet<String>());
            }
        }

        /** The cart a TableID names: its place (from 1) in the contents list; null for none. */
        String cartTable(String tableId)
        {
            int place = 1;
            for (String table : carts.keySet())
            {
                if (String.valueOf(place++).equals(tableId))
                {
                    return table;
                }
            }
            return null;
        }
    }

    static final class Contact
    {
        final String id;
        String firstName;
        String lastName;
        String email;
        String phoneHome;
        String phoneOffice;
        String phoneMobile;

        Contact(String id)
        {
            this.id = id;
        }
    }

    static final class Listing
    {
        final String key;
        final String mlsNumber;
        final int mlsId;
        final String address;
        final String city;
        final String zip;
        final double lat;
        final double lng;
        final int price;
        final int beds;
        final double baths;
        final int sqft;
        final String type;
        final String status;

        Listing(String key, String mlsNumber, int mlsId, String address, String city, String zip, double lat,
                double lng, int price, int beds, double baths, int sqft, String type, String status)
        {
            this.key = key;
            this.mlsNumber = mlsNumber;
            this.mlsId = mlsId;
            this.address = address;
            this.city = city;
            this.zip = zip;
            this.lat = lat;
            this.lng = lng;
            this.price = price;
            this.beds = beds;
            this.baths = baths;
            this.sqft = sqft;
            this.type = type;
            this.status = status;
        }
    }

    /**
     * Stored criteria; a null or zero criterion matches everything.
     */
    static final class SavedSearch
    {
        final String id;
        final String name;
        final String city;
        final String type;
        final int minPrice;
        final int maxPrice;
        final int minBeds;

        SavedSearch(String id, String name, String city, String type, int minPrice, int maxPrice, int minBeds)
        {
            this.id = id;
            this.name = name;
            this.city = city;
            this.type = type;
            this.minPrice = minPrice;
            this.maxPrice = maxPrice;
            this.minBeds = minBeds;
        }

        boolean matches(Listing listing)
        {
            return (city == null || city.equalsIgnoreCase(listing.city))
                    && (type == null || type.equals(listing.type))
                    && listing.price >= minPrice
                    && (maxPrice == 0 || listing.price <= maxPrice)
                    && listing.beds >= minBeds;
        }
    }

    static final class Mls
    {
        final int id;
        final String code;
        final String name;
        final double minLat;
        final double minLng;
        final double maxLat;
        final double maxLng;

        Mls(int id, String code, String name, double minLat, double minLng, double maxLat, double maxLng)
        {
            this.id = id;
            this.code = code;
            this.name = name;
            this.minLat = minLat;
            this.minLng = minLng;
            this.maxLat = maxLat;
            this.maxLng = maxLng;
        }

        boolean contains(double lat, double lng)
        {
            return lat >= minLat && lat <= maxLat && lng >= minLng && lng <= maxLng;
        }
    }

    static final class Ad
    {
        final String id;
        final String placement;
        final String text;
        final int priority;
        final double minLat;
        final double minLng;
        final double maxLat;
        final double maxLng;

        Ad(String id, String placement, String text, int priority, double minLat, double minLng, double maxLat,
                double maxLng)
        {
            this.id = id;
            this.placement = placement;
            this.text = text;
            this.priority = priority;
            this.minLat = minLat;
            this.minLng = minLng;
            this.maxLat = maxLat;
            this.maxLng = maxLng;
        }

        boolean overlaps(double south, double west, double north, double east)
        {
            return south <= maxLat && north >= minLat && west <= maxLng && east >= minLng;
        }
    }

    static final class Photo
    {
        final String id;
        String title;
        String description;
        final byte[] data;

        Photo(String id, String title, String description, byte[] data)
        {
            this.id = id;
            this.title = title;
            this.description = description;
            this.data = data;
        }
    }

    final Map<String, Agent> agents = new LinkedHashMap<String, Agent>();
    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, Listing> listings = new LinkedHashMap<String, Listing>();
    final List<Mls> mlsList = new ArrayList<Mls>();
    final List<Ad> ads = new ArrayList<Ad>();
    final Map<String, List<Photo>> photos = new LinkedHashMap<String, List<Photo>>();
    final List<Map<String, String>> contactMessages = new ArrayList<Map<String, String>>();
    final List<String> feedback = new ArrayList<String>();

    int nextId = 1000;

    StubData()
    {
        addAgent(new Agent("A101", "101", "Jordan", "Reyes", "Harborline Realty", "jordan.reyes@example.com",
                "541-555-0141", "JR4821"));
        addAgent(new Agent("A102", "102", "Priya", "Nair", "Canyon Crest Homes", "priya.nair@example.com",
                "541-555-0172", "PN3307"));
        addAgent(new Agent("A103", "103", "Sam", "Okafor", "Okafor & Lane Properties", "sam.okafor@example.com",
                "541-555-0196", "SO1150"));

        User jordan = addUser(new User("jreyes", "sunset42", "jordan.reyes@example.com", agents.get("A101"),
                "mls1-agent"));
        User priya = addUser(new User("pnair", "bluebird7", "priya.nair@example.com", agents.get("A102"),
                "mls1-idx"));
        User sam = addUser(new User("sokafor", "maple99", "sam.okafor@example.com", agents.get("A103"),
                "search0-mls1"));

        mlsList.add(new Mls(1, "HDM", "High Desert MLS", CENTER_LAT - 0.5, CENTER_LNG - 0.6, CENTER_LAT + 0.5,
                CENTER_LNG + 0.6));
        mlsList.add(new Mls(2, "NVR", "North Valley Regional MLS", CENTER_LAT + 0.3, CENTER_LNG - 0.9,
                CENTER_LAT + 1.3, CENTER_LNG + 0.3));
        mlsList.add(new Mls(3, "EBR", "East Basin Realtors", CENTER_LAT - 0.2, CENTER_LNG + 0.5, CENTER_LAT + 0.8,
                CENTER_LNG + 1.6));

        buildListings();

        ads.add(new Ad("AD1", "map", "Harborline Mortgage: rates for first-time buyers", 5, CENTER_LAT - 0.5,
                CENTER_LNG - 0.6, CENTER_LAT + 0.5, CENTER_LNG + 0.6));
        ads.add(new Ad("AD2", "map", "Bayview Movers: local moves from $399", 8, CENTER_LAT - 0.05,
                CENTER_LNG - 0.1, CENTER_LAT, CENTER_LNG - 0.03));
        ads.add(new Ad("AD3", "listing", "Cedar Home Inspections: same-week reports", 3, CENTER_LAT - 0.5,
                CENTER_LNG - 0.6, CENTER_LAT + 0.5, CENTER_LNG + 0.6));

        addContact(jordan, "Alex", "Moreno", "alex.moreno@example.com", "541-555-0110", "", "541-555-0111");
        addContact(jordan, "Dana", "Whitfield", "dana.w@example.com", "", "541-555-0123", "");
        addContact(priya, "Lee", "Tanaka", "lee.tanaka@example.com", "", "", "541-555-0190");

        List<String> keys = new ArrayList<String>(listings.keySet());
        addToCart(jordan, listings.get(keys.get(0)));
        addToCart(jordan, listings.get(keys.get(7)));
        addToCart(priya, listings.get(keys.get(12)));

        jordan.savedSearches.add(new SavedSearch(newId(), "Bayview under $900k", "Bayview", null, 0, 900000, 0));
        jordan.savedSearches.add(new SavedSearch(newId(), "Houses with 3+ beds", null, "RES", 0, 0, 3));
        priya.savedSearches.add(new SavedSearch(newId(), "Lots and land", null, "LND", 0, 0, 0));
        sam.savedSearches.add(new SavedSearch(newId(), "Cedar Heights $500k-$1.2M", "Cedar Heights", null, 500000,
                1200000, 0));
    }

    private void addAgent(Agent agent)
    {
        agents.put(agent.agentId, agent);
    }

    private User addUser(User user)
    {
        users.put(user.username, user);
        return user;
    }

    private void buildListings()
    {
        String[][] areas = {
                {"Alder Park", "97701", "-0.04", "0.05"},
                {"Bayview", "97702", "-0.025", "-0.065"},
                {"Cedar Heights", "97703", "0.045", "0.04"},
                {"Dunmore", "97707", "0.02", "-0.07"},
                {"Elm Grove", "97708", "-0.05", "-0.01"}
        };
        String[] streets = {"Alder St", "Birch Ave", "Cypress Ln", "Dogwood Dr", "Juniper Way", "Maple Ct",
                "Oak St", "Poplar Rd", "Sycamore Blvd", "Willow Pl"};
        String[] types = {"RES", "RES", "RES", "MUL", "LND", "COM"};
        Random random = new Random(20240611L);
        int n = 0;
        for (String[] area : areas)
        {
            for (int i = 0; i < 6; i++)
            {
                n++;
                String type = types[i];
                int beds = type.equals("RES") ? 2 + random.nextInt(4) : type.equals("MUL") ? 4 + random.nextInt(6) : 0;
                double baths = type.equals("LND") ? 0 : Math.max(1, beds - 1) + (random.nextBoolean() ? 0.5 : 0);
                int sqft = type.equals("LND") ? 0 : 700 + beds * 350 + random.nextInt(600);
                int price = type.equals("LND") ? 150000 + random.nextInt(20) * 10000
                        : 350000 + sqft * (250 + random.nextInt(300)) / 1000 * 1000;
                String address = (100 + random.nextInt(9800)) + " " + streets[random.nextInt(streets.length)];
                double lat = CENTER_LAT + Double.parseDouble(area[2]) + (random.nextDouble() - 0.5) * 0.025;
                double lng = CENTER_LNG + Double.parseDouble(area[3]) + (random.nextDouble() - 0.5) * 0.03;
                String status = n % 7 == 0 ? "Pending" : "Active";
                String key = String.format(Locale.US, "LK%04d", 3000 + n);
                if (area[0].equals("Elm Grove") && i == 1)
                {
                    // A unit in the same building as the area's first home, at its position.
                    Listing building = listings.get(String.format(Locale.US, "LK%04d", 3000 + n - 1));
                    lat = building.lat;
                    lng = building.lng;
                }
                listings.put(key, new Listing(key, String.format(Locale.US, "224%03d", n), 1, address, area[0],
                        area[1], Math.round(lat * 1e6) / 1e6, Math.round(lng * 1e6) / 1e6, price, beds, baths, sqft,
                        type, status));
            }
        }
    }

    String newId()
    {
        return String.valueOf(nextId++);
    }

    Contact addContact(User user, String firstName, String lastName, String email, String phoneHome,
            String phoneOffice, String phoneMobile)
    {
        Contact contact = new Contact(newId());
        contact.firstName = firstName;
        contact.lastName = lastName;
        contact.email = email;
        contact.phoneHome = phoneHome;
        contact.phoneOffice = phoneOffice;
        contact.phoneMobile = phoneMobile;
        user.contacts.put(contact.id, contact);
        return contact;
    }

    int addToCart(User user, Listing listing)
    {
        Set<String> cart = user.carts.get(listing.type);
        cart.add(listing.key);
        return cart.size();
    }

    User findUser(String nameOrEmail)
    {
        for (User user : users.values())
        {
            if (user.username.equalsIgnoreCase(nameOrEmail) || user.email.equalsIgnoreCase(nameOrEmail))
            {
                return user;
            }
        }
        return null;
    }

    // ---- Property database block (made for PropertyDbRoutes, open to every route): what the app's
    // local property database and a listing's details know of each listing beyond the fields above.

    static final class ListingFacts
    {
        /** Id of the listing's record in the app's property database: the number in its key (LK3001: 3001). */
        final int recordId;
        /** Value in the brand's mraPropertyTypeList (SF, CO, TH, MF, LD); CM (commercial) is not in it. */
        final String propertyType;
        /** Value in the brand's mraFilterPropertyStatusList: A active, P pending, F foreclosure. */
        final String statusValue;
        final boolean foreclosure;
        final boolean featured;
        /** 0 for land. */
        final int yearBuilt;
        /** yyyy-MM-dd */
        final List<String> openHouseDates;
        final List<String> brokerOpenHouseDates;

        ListingFacts(int recordId, String propertyType, String statusValue, boolean foreclosure, boolean featured,
                int yearBuilt, List<String> openHouseDates, List<String> brokerOpenHouseDates)
        {
            this.recordId = recordId;
            this.propertyType = propertyType;
            this.statusValue = statusValue;
            this.foreclosure = foreclosure;
            this.featured = featured;
            this.yearBuilt = yearBuilt;
            this.openHouseDates = openHouseDates;
            this.brokerOpenHouseDates = brokerOpenHouseDates;
        }
    }

    private final Map<String, ListingFacts> listingFacts = new LinkedHashMap<String, ListingFacts>();

    /**
     * The listing's facts, made on first use from its key, so every run gives the same ones (open
     * house dates are the next Saturday, broker open houses the next Tuesday, after that use).
     */
    ListingFacts facts(Listing listing)
    {
        ListingFacts facts = listingFacts.get(listing.key);
        if (facts == null)
        {
            int number = Integer.parseInt(listing.key.replaceAll("[^0-9]", ""));
            // SplittableRandom mixes its seed, so consecutive numbers give unrelated draws.
            java.util.SplittableRandom random = new java.util.SplittableRandom(number);
            String type = listing.type.equals("RES") ? new String[] {"SF", "SF", "CO", "TH"}[random.nextInt(4)]
                    : listing.type.equals("MUL") ? "MF" : listing.type.equals("LND") ? "LD" : "CM";
            boolean foreclosure = number % 9 == 0;
            String status = foreclosure ? "F" : listing.status.equals("Pending") ? "P" : "A";
            int yearBuilt = listing.type.equals("LND") ? 0 : 1925 + random.nextInt(98);
            java.time.LocalDate today = java.time.LocalDate.now();
            List<String> openHouses = new ArrayList<String>();
            List<String> brokerOpenHouses = new ArrayList<String>();
            if (number % 4 == 1)
            {
                openHouses.add(today.with(java.time.temporal.TemporalAdjusters.next(java.time.DayOfWeek.SATURDAY)).toString());
            }
            if (number % 6 == 2)
            {
                brokerOpenHouses.add(today.with(java.time.temporal.TemporalAdjusters.next(java.time.DayOfWeek.TUESDAY)).toString());
            }
            facts = new ListingFacts(number, type, status, foreclosure, number % 5 == 0, yearBuilt, openHouses,
                    brokerOpenHouses);
            listingFacts.put(listing.key, facts);
        }
        return facts;
    }

    // ---- Startup block (made for StartupRoutes, open to every route): server messages, the agents'
    // invitations by phone number, consumer accounts and each account's favorite listings.

    static final class ServerMessage
    {
        final String title;
        final String message;
        final String okUrl;
        final String okButton;
        final String cancelButton;
        /** Shown to app version codes in this range, both ends included. */
        final int minVersionCode;
        final int maxVersionCode;

        ServerMessage(String title, String message, String okUrl, String okButton, String cancelButton,
                int minVersionCode, int maxVersionCode)
        {
            this.title = title;
            this.message = message;
            this.okUrl = okUrl;
            this.okButton = okButton;
            this.cancelButton = cancelButton;
            this.minVersionCode = minVersionCode;
            this.maxVersionCode = maxVersionCode;
        }
    }

    static final class PhoneInvite
    {
        final String agentId;
        final String messageId;

        PhoneInvite(String agentId, String messageId)
        {
            this.agentId = agentId;
            this.messageId = messageId;
        }
    }

    static final class Consumer
    {
        final String email;
        final String password;
        final String firstName;
        final String lastName;
        final boolean vowRegistered;
        /** The agent the consumer works with. */
        final String agentId;

        Consumer(String email, String password, String firstName, String lastName, boolean vowRegistered,
                String agentId)
        {
            this.email = email;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
            this.vowRegistered = vowRegistered;
            this.agentId = agentId;
        }
    }

    final List<ServerMessage> serverMessages = new ArrayList<ServerMessage>(java.util.Arrays.asList(
            new ServerMessage("Update required", "This version of the app is no longer supported. Please update to keep searching homes.",
                    "http://127.0.0.1:8089/app", "Update", null, 0, 0)));
    /** By phone number, ten digits. */
    final Map<String, PhoneInvite> phoneInvites = new LinkedHashMap<String, PhoneInvite>();
    /** By email address, lower case. */
    final Map<String, Consumer> consumers = new LinkedHashMap<String, Consumer>();
    /** Listing keys by consumer email or agent username. */
    final Map<String, Set<String>> favorites = new LinkedHashMap<String, Set<String>>();

    {
        phoneInvites.put("5415550123", new PhoneInvite("A101", "M7781"));
        phoneInvites.put("5415550188", new PhoneInvite("A103", "M7794"));
        consumers.put("casey.morgan@example.com", new Consumer("casey.morgan@example.com", "harbor5", "Casey", "Morgan",
                true, "A102"));
        consumers.put("lee.park@example.com", new Consumer("lee.park@example.com", "pinecone3", "Lee", "Park", false,
                "A101"));
        favorites.put("casey.morgan@example.com", new LinkedHashSet<String>(java.util.Arrays.asList("LK3003", "LK3010")));
        favorites.put("jreyes", new LinkedHashSet<String>(java.util.Arrays.asList("LK3005")));
    }

    // ---- Listing search block (made for SearchRoutes): what the listing search filters and sorts on
    // beyond the fields and facts above.

    /** The market's state (brand config mraMarketValidStateList). */
    static final String STATE = "OR";
    static final String STATE_NAME = "Oregon";

    static final class ListingTerms
    {
        /** yyyy-MM-dd, within the 90 days before first use */
        final String listingDate;
        /** Lot size */
        final double acres;
        /** agentId of the listing agent */
        final String agentId;

        ListingTerms(String listingDate, double acres, String agentId)
        {
            this.listingDate = listingDate;
            this.acres = acres;
            this.agentId = agentId;
        }
    }

    private final Map<String, ListingTerms> listingTerms = new LinkedHashMap<String, ListingTerms>();

    /**
     * The listing's terms, made on first use from its key like its facts: land has 1 to 5 acres,
     * other listings 0.1 to 0.6; the listing agents take turns.
     */
    ListingTerms terms(Listing listing)
    {
        ListingTerms terms = listingTerms.get(listing.key);
        if (terms == null)
        {
            int number = Integer.parseInt(listing.key.replaceAll("[^0-9]", ""));
            Random random = new Random(number * 31L);
            String listed = java.time.LocalDate.now().minusDays(random.nextInt(90)).toString();
            double acres = listing.type.equals("LND") ? (10 + random.nextInt(40)) / 10.0 : (10 + random.nextInt(50)) / 100.0;
            List<Agent> agentList = new ArrayList<Agent>(agents.values());
            terms = new ListingTerms(listed, acres, agentList.get(number % agentList.size()).agentId);
            listingTerms.put(listing.key, terms);
        }
        return terms;
    }

    // ---- Listing details block (made for DetailsRoutes, open to every route): the request-info and
    // showing requests sent from the details screen.

    /** Each request's form fields as sent (listing_id, mls_number, request_type and the entries). */
    final List<Map<String, String>> listingRequests = new ArrayList<Map<String, String>>();

    // ---- Other screens block (made for OtherRoutes, open to every route): the showings booked on
    // the book-a-showing page.

    /** Each booking's fields: agentusername, listing (its key), date and time. */
    final List<Map<String, String>> bookedShowings = new ArrayList<Map<String, String>>();

    // ---- Agent tools block (made for AgentToolRoutes, open to every route): contacts' carts, auto
    // emails and uploaded agent photos.

    /** The listing keys in each contact's cart, by contact id. */
    final Map<String, Set<String>> contactCarts = new LinkedHashMap<String, Set<String>>();
    /** Each user's auto emails (searches whose new matches are mailed), by username. */
    final Map<String, List<SavedSearch>> autoEmails = new LinkedHashMap<String, List<SavedSearch>>();
    /** The last uploaded profile photo of each agent, by agent id, and how many uploads there were. */
    final Map<String, byte[]> agentPhotos = new LinkedHashMap<String, byte[]>();
    final Map<String, Integer> agentPhotoVersions = new LinkedHashMap<String, Integer>();

    // ---- Chat block (made for ChatRoutes, open to every route): the chat service's profiles, login
    // sessions, conversations with their messages, the pushes it sent to devices, and the analytics
    // events the app submitted.

    static final class ChatProfile
    {
        /** "p:" and the account's username or email name; null for a guest, known only by address. */
        final String id;
        String firstName;
        String lastName;
        /** Lower case; "" when unknown. */
        String email;
        /** "+1" and ten digits; "" when unknown. */
        String sms;
        /** The agent's id (A101...) when the profile is an agent's; null otherwise. */
        final String agentId;
        /** What brought a consumer to chat, from on-boarding: buying, selling or browsing; "" when not asked. */
        String lookingFor = "";
        final List<ChatDevice> devices = new ArrayList<ChatDevice>();

        ChatProfile(String id, String firstName, String lastName, String email, String sms, String agentId)
        {
            this.id = id;
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
            this.sms = sms;
            this.agentId = agentId;
        }
    }

    /** A device registered for pushes, and the token of the verification push sent to it. */
    static final class ChatDevice
    {
        final String app;
        final String platform;
        final String token;
        final String verificationToken;
        boolean verified;

        ChatDevice(String app, String platform, String token, String verificationToken)
        {
            this.app = app;
            this.platform = platform;
            this.token = token;
            this.verificationToken = verificationToken;
        }
    }

    static final class ChatThread
    {
        final String id;
        final String hash;
        final List<ChatProfile> members;
        /** Oldest first. */
        final List<ChatPost> posts = new ArrayList<ChatPost>();
        /** When a member deleted the conversation: what was sent until then stays hidden from them. */
        final Map<ChatProfile, Long> deletedAt = new LinkedHashMap<ChatProfile, Long>();

        ChatThread(String id, String hash, List<ChatProfile> members)
        {
            this.id = id;
            this.hash = hash;
            this.members = members;
        }
    }

    static final class ChatPost
    {
        final String id;
        final ChatThread thread;
        final ChatProfile sender;
        final String text;
        final List<String> images;
        /** The shared listing's fields as the app sent them; null without one. */
        final Map<String, Object> listing;
        final boolean invite;
        final long sentAt;
        /** When each member read it. */
        final Map<ChatProfile, Long> readAt = new LinkedHashMap<ChatProfile, Long>();

        ChatPost(String id, ChatThread thread, ChatProfile sender, String text, List<String> images,
                Map<String, Object> listing, boolean invite, long sentAt)
        {
            this.id = id;
            this.thread = thread;
            this.sender = sender;
            this.text = text;
            this.images = images;
            this.listing = listing;
            this.invite = invite;
            this.sentAt = sentAt;
        }
    }

    /** A push the chat service sent: the device's token and the data it carries. */
    static final class ChatPush
    {
        final String token;
        final Map<String, String> data;

        ChatPush(String token, Map<String, String> data)
        {
            this.token = token;
            this.data = data;
        }
    }

    final List<ChatProfile> chatProfiles = new ArrayList<ChatProfile>();
    /** By session id. */
    final Map<String, ChatProfile> chatSessions = new LinkedHashMap<String, ChatProfile>();
    final List<ChatThread> chatThreads = new ArrayList<ChatThread>();
    /** Oldest first. */
    final List<ChatPush> chatPushes = new ArrayList<ChatPush>();
    /** Each its "event" name and its parameters, oldest first. */
    final List<Map<String, Object>> chatEvents = new ArrayList<Map<String, Object>>();

    /** "+1" and ten digits for a US number written any way; "" for anything else. */
    static String chatSms(String phone)
    {
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        if (digits.length() == 11 && digits.startsWith("1"))
        {
            digits = digits.substring(1);
        }
        return digits.length() == 10 ? "+1" + digits : "";
    }

    /** The agent user's profile, made on first use. */
    ChatProfile chatProfile(User user)
    {
        for (ChatProfile profile : chatProfiles)
        {
            if (("p:" + user.username).equals(profile.id))
            {
                return profile;
            }
        }
        Agent agent = user.agent;
        ChatProfile profile = new ChatProfile("p:" + user.username, agent.firstName, agent.lastName,
                user.email.toLowerCase(Locale.US), chatSms(agent.phone), agent.agentId);
        chatProfiles.add(profile);
        return profile;
    }

    /** The consumer's profile, made on first use. */
    ChatProfile chatProfile(Consumer consumer)
    {
        String email = consumer.email.toLowerCase(Locale.US);
        for (ChatProfile profile : chatProfiles)
        {
            if (profile.id != null && email.equals(profile.email))
            {
                return profile;
            }
        }
        ChatProfile profile = new ChatProfile("p:" + email.substring(0, email.indexOf('@')), consumer.firstName,
                consumer.lastName, email, "", null);
        chatProfiles.add(profile);
        return profile;
    }

    /**
     * The conversations the data set starts with: a consumer and her agent about showings, and an
     * agent's note to a client who has no chat account (reached by text message).
     */
    void addChatSeed()
    {
        long now = System.currentTimeMillis();
        long hour = 60L * 60 * 1000;

        ChatProfile casey = chatProfile(consumers.get("casey.morgan@example.com"));
        ChatProfile priya = chatProfile(users.get("pnair"));
        ChatThread showings = new ChatThread("c" + newId(), "h" + newId(), new ArrayList<ChatProfile>(java.util.Arrays.asList(casey, priya)));
        addChatPost(showings, priya, "Hi Casey! I saw you saved a couple of homes in Bayview. Want to set up showings?", now - 5 * hour, true);
        addChatPost(showings, casey, "Yes please, Saturday morning works for me.", now - 4 * hour, true);
        addChatPost(showings, priya, "Great, I'll send you times for both homes shortly.", now - 3 * hour, false);
        chatThreads.add(showings);

        ChatProfile jordan = chatProfile(users.get("jreyes"));
        ChatProfile alex = new ChatProfile(null, "Alex", "Moreno", "", chatSms("541-555-0111"), null);
        chatProfiles.add(alex);
        ChatThread note = new ChatThread("c" + newId(), "h" + newId(), new ArrayList<ChatProfile>(java.util.Arrays.asList(jordan, alex)));
        addChatPost(note, jordan, "Alex, the Cedar Heights house we looked at just dropped its price.", now - 26 * hour, false);
        chatThreads.add(note);
    }

    /** read: every member has read it; otherwise only the sender. */
    private void addChatPost(ChatThread thread, ChatProfile sender, String text, long sentAt, boolean read)
    {
        ChatPost post = new ChatPost("m" + newId(), thread, sender, text, new ArrayList<String>(), null, false, sentAt);
        for (ChatProfile member : thread.members)
        {
            if (read || member == sender)
            {
                post.readAt.put(member, sentAt);
            }
        }
        thread.posts.add(post);
    }

    // ---- Accounts block (made for AccountRoutes): the licence state of each MLS user's account, by
    // username, which the subscription check refuses the account with, and the notices asked for.

    /** An account that never began a trial; the check's default. */
    static final String NO_TRIAL = "no_trial";
    static final String TRIAL_EXPIRED = "trial_expired";
    static final String SUBSCRIPTION_EXPIRED = "subscription_expired";

    final Map<String, String> subscriptionStates = new LinkedHashMap<String, String>();
    /** The signed-in app accounts of MLS users, by the id of their ACCOUNTSESSION cookie. */
    final Map<String, User> accountSessions = new LinkedHashMap<String, User>();
    /** Each notice of an expired trial or subscription asked for: {path, email address}. */
    final List<String[]> licenceNotices = new ArrayList<String[]>();

    {
        subscriptionStates.put("jreyes", NO_TRIAL);
        subscriptionStates.put("pnair", TRIAL_EXPIRED);
        subscriptionStates.put("sokafor", SUBSCRIPTION_EXPIRED);
    }
}
