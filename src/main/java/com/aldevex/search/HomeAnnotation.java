package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.config.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * One listing (or a cluster of listings) from a property search.
 * <p>
 * Listing JSON format, one object per entry of the search response's "results" array. Every key
 * is optional; missing numbers read as 0 (mlsId as -1), missing strings as null (tableText and
 * propertyStatus as ""), missing flags as false. Dates are "yyyy-MM-dd".
 * <pre>
 * recordId             int      id of the record in the local geocode database
 * listingId            string   listing id (favorites, recent pins, carts)
 * alternateListingId   string   listing id used for carts when mraSaveToCartWithAlternateId is set
 * propertyId           string   id checked against favorites by the local search (default listingId)
 * mlsNumber            string   MLS number shown to the user
 * mlsId                int      id of the MLS (listing source) the listing comes from
 * mls                  string   name of that MLS
 * providerId           int      id of the data provider
 * lat, lng             number   location
 * price                int
 * beds                 int
 * baths                number
 * sqft                 int
 * yearBuilt            int
 * acres                number   lot size
 * hoaDues              number
 * annualTaxes          number
 * listingDate          date
 * contingent           boolean
 * statusId             int
 * status               string
 * propertyStatus       string   status name, the key of the property status sort order
 * propertyStatusPlural string   plural of propertyStatus (default propertyStatus)
 * broker               string   listing broker
 * showBrokerInfo       boolean  whether mls and broker may be shown
 * address              string   display address
 * streetAddress        string   street line (default address)
 * city, state, zip     string
 * url                  string   listing link
 * detailsUrl           string   address of the listing details JSON
 * listingUrl           string   web page of the listing, shared with others
 * listingTitle         string
 * headline             string
 * listingShortCode     string
 * tableText            string   text matched against the VOW restricted fields
 * markerTitle          string   text of the map marker
 * sortIndex            int      order of the listing in the results
 * openHouseDates       [date]
 * brokerOpenHouseDates [date]
 * images               { size: [url, ...] }, e.g. { "s": [...], "m": [...], "l": [...] }
 * checkboxFields       { field name: boolean }
 * dateFields           { field name: date }
 * rangeFields          { field name: number }
 * optionFields         { field name: [string, ...] }
 * children             [listing, ...]   listings of a cluster; a listing with children is a cluster
 * </pre>
 */
public class HomeAnnotation implements Parcelable, Serializable
{
    private static final long serialVersionUID = 1L;

    private String appName;
    private int recordId;
    private String listingId;
    private String alternateListingId;
    private String propertyId;
    private String mlsNumber;
    private int mlsId;
    private String mls;
    private int providerId;
    private Coordinate coordinate;
    private int price;
    private int bedrooms;
    private double bathrooms;
    private int squareFootage;
    private int yearBuilt;
    private double acres;
    private double hoaDues;
    private double annualTaxes;
    private Date listingDate;
    private boolean contingent;
    private int statusId;
    private String status;
    private String propertyStatus;
    private String propertyStatusPlural;
    private String broker;
    private boolean showBrokerInfo;
    private String address;
    private String streetAddress;
    private String city;
    private String state;
    private String zipCode;
    private String url;
    private String detailsUrl;
    private String listingUrl;
    private String listingTitle;
    private String headline;
    private String listingShortCode;
    private String tableText;
    private String markerTitle;
    private int sortIndex;
    private boolean favorite;
    private ArrayList<String> openHouseDates;
    private ArrayList<String> brokerOpenHouseDates;
    private HashMap<String, ArrayList<String>> images = new HashMap<>();
    private HashMap<String, Boolean> checkboxFields = new HashMap<>();
    private HashMap<String, Date> dateFields = new HashMap<>();
    private HashMap<String, Double> rangeFields = new HashMap<>();
    private HashMap<String, ArrayList<String>> optionFields = new HashMap<>();
    private transient OptionItem propertyType;
    private ArrayList<HomeAnnotation> children = new ArrayList<>();

    /**
     * Reads one listing of the search JSON (see the class description).
     */
    public HomeAnnotation(JSONObject home, String appName)
    {
        this.appName = appName;
        recordId = home.optInt("recordId");
        listingId = getString(home, "listingId", null);
        alternateListingId = getString(home, "alternateListingId", null);
        propertyId = getString(home, "propertyId", listingId);
        mlsNumber = getString(home, "mlsNumber", null);
        mlsId = home.optInt("mlsId", -1);
        mls = getString(home, "mls", null);
        providerId = home.optInt("providerId");
        coordinate = new Coordinate(home.optDouble("lat", 0), home.optDouble("lng", 0));
        price = home.optInt("price");
        bedrooms = home.optInt("beds");
        bathrooms = home.optDouble("baths", 0);
        squareFootage = home.optInt("sqft");
        yearBuilt = home.optInt("yearBuilt");
        acres = home.optDouble("acres", 0);
        hoaDues = home.optDouble("hoaDues", 0);
        annualTaxes = home.optDouble("annualTaxes", 0);
        listingDate = parseDate(getString(home, "listingDate", null));
        contingent = home.optBoolean("contingent");
        statusId = home.optInt("statusId");
        status = getString(home, "status", null);
        propertyStatus = getString(home, "propertyStatus", "");
        propertyStatusPlural = getString(home, "propertyStatusPlural", propertyStatus);
        broker = getString(home, "broker", null);
        showBrokerInfo = home.optBoolean("showBrokerInfo");
        address = getString(home, "address", null);
        streetAddress = getString(home, "streetAddress", address);
        city = getString(home, "city", null);
        state = getString(home, "state", null);
        zipCode = getString(home, "zip", null);
        url = getString(home, "url", null);
        detailsUrl = getString(home, "detailsUrl", null);
        listingUrl = getString(home, "listingUrl", null);
        listingTitle = getString(home, "listingTitle", null);
        headline = getString(home, "headline", null);
        listingShortCode = getString(home, "listingShortCode", null);
        tableText = getString(home, "tableText", "");
        markerTitle = getString(home, "markerTitle", null);
        sortIndex = home.optInt("sortIndex");
        openHouseDates = getStringList(home.optJSONArray("openHouseDates"));
        brokerOpenHouseDates = getStringList(home.optJSONArray("brokerOpenHouseDates"));

        JSONObject object = home.optJSONObject("images");
        if (object != null) {
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String size = keys.next();
                images.put(size, getStringList(object.optJSONArray(size)));
            }
        }
        object = home.optJSONObject("checkboxFields");
        if (object != null) {
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                checkboxFields.put(key, object.optBoolean(key));
            }
        }
        object = home.optJSONObject("dateFields");
        if (object != null) {
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Date date = parseDate(getString(object, key, null));
                if (date != null) {
                    dateFields.put(key, date);
                }
            }
        }
        object = home.optJSONObject("rangeFields");
        if (object != null) {
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                double value = object.optDouble(key);
                if (!Double.isNaN(value)) {
                    rangeFields.put(key, value);
                }
            }
        }
        object = home.optJSONObject("optionFields");
        if (object != null) {
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                optionFields.put(key, getStringList(object.optJSONArray(key)));
            }
        }
        JSONArray array = home.optJSONArray("children");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject child = array.optJSONObject(i);
                if (child != null) {
                    children.add(new HomeAnnotation(child, appName));
                }
            }
        }
    }

    /**
     * Copies the listing. The copy has its own list of cluster children, holding the same
     * children.
     */
    public HomeAnnotation(HomeAnnotation other)
    {
        appName = other.appName;
        recordId = other.recordId;
        listingId = other.listingId;
        alternateListingId = other.alternateListingId;
        propertyId = other.propertyId;
        mlsNumber = other.mlsNumber;
        mlsId = other.mlsId;
        mls = other.mls;
        providerId = other.providerId;
        coordinate = new Coordinate(other.coordinate.getLatitude(), other.coordinate.getLongitude());
        price = other.price;
        bedrooms = other.bedrooms;
        bathrooms = other.bathrooms;
        squareFootage = other.squareFootage;
        yearBuilt = other.yearBuilt;
        acres = other.acres;
        hoaDues = other.hoaDues;
        annualTaxes = other.annualTaxes;
        listingDate = other.listingDate;
        contingent = other.contingent;
        statusId = other.statusId;
        status = other.status;
        propertyStatus = other.propertyStatus;
        propertyStatusPlural = other.propertyStatusPlural;
        broker = other.broker;
        showBrokerInfo = other.showBrokerInfo;
        address = other.address;
        streetAddress = other.streetAddress;
        city = other.city;
        state = other.state;
        zipCode = other.zipCode;
        url = other.url;
        detailsUrl = other.detailsUrl;
        listingUrl = other.listingUrl;
        listingTitle = other.listingTitle;
        headline = other.headline;
        listingShortCode = other.listingShortCode;
        tableText = other.tableText;
        markerTitle = other.markerTitle;
        sortIndex = other.sortIndex;
        favorite = other.favorite;
        openHouseDates = other.openHouseDates;
        brokerOpenHouseDates = other.brokerOpenHouseDates;
        images = other.images;
        checkboxFields = other.checkboxFields;
        dateFields = other.dateFields;
        rangeFields = other.rangeFields;
        optionFields = other.optionFields;
        children = new ArrayList<>(other.children);
    }

    protected HomeAnnotation(Parcel in)
    {
        appName = in.readString();
        recordId = in.readInt();
        listingId = in.readString();
        alternateListingId = in.readString();
        propertyId = in.readString();
        mlsNumber = in.readString();
        mlsId = in.readInt();
        mls = in.readString();
        providerId = in.readInt();
        coordinate = new Coordinate(in.readDouble(), in.readDouble());
        price = in.readInt();
        bedrooms = in.readInt();
        bathrooms = in.readDouble();
        squareFootage = in.readInt();
        yearBuilt = in.readInt();
        acres = in.readDouble();
        hoaDues = in.readDouble();
        annualTaxes = in.readDouble();
        listingDate = (Date) in.readSerializable();
        contingent = in.readInt() != 0;
        statusId = in.readInt();
        status = in.readString();
        propertyStatus = in.readString();
        propertyStatusPlural = in.readString();
        broker = in.readString();
        showBrokerInfo = in.readInt() != 0;
        address = in.readString();
        streetAddress = in.readString();
        city = in.readString();
        state = in.readString();
        zipCode = in.readString();
        url = in.readString();
        detailsUrl = in.readString();
        listingUrl = in.readString();
        listingTitle = in.readString();
        headline = in.readString();
        listingShortCode = in.readString();
        tableText = in.readString();
        markerTitle = in.readString();
        sortIndex = in.readInt();
        favorite = in.readInt() != 0;
        openHouseDates = in.createStringArrayList();
        brokerOpenHouseDates = in.createStringArrayList();
        ClassLoader loader = HomeAnnotation.class.getClassLoader();
        in.readMap(images, loader);
        in.readMap(checkboxFields, loader);
        in.readMap(dateFields, loader);
        in.readMap(rangeFields, loader);
        in.readMap(optionFields, loader);
        in.readTypedList(children, CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // This write order must match the read order in HomeAnnotation(Parcel).
        dest.writeString(appName);
        dest.writeInt(recordId);
        dest.writeString(listingId);
        dest.writeString(alternateListingId);
        dest.writeString(propertyId);
        dest.writeString(mlsNumber);
        dest.writeInt(mlsId);
        dest.writeString(mls);
        dest.writeInt(providerId);
        dest.writeDouble(coordinate.getLatitude());
        dest.writeDouble(coordinate.getLongitude());
        dest.writeInt(price);
        dest.writeInt(bedrooms);
        dest.writeDouble(bathrooms);
        dest.writeInt(squareFootage);
        dest.writeInt(yearBuilt);
        dest.writeDouble(acres);
        dest.writeDouble(hoaDues);
        dest.writeDouble(annualTaxes);
        dest.writeSerializable(listingDate);
        dest.writeInt(contingent ? 1 : 0);
        dest.writeInt(statusId);
        dest.writeString(status);
        dest.writeString(propertyStatus);
        dest.writeString(propertyStatusPlural);
        dest.writeString(broker);
        dest.writeInt(showBrokerInfo ? 1 : 0);
        dest.writeString(address);
        dest.writeString(streetAddress);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zipCode);
        dest.writeString(url);
        dest.writeString(detailsUrl);
        dest.writeString(listingUrl);
        dest.writeString(listingTitle);
        dest.writeString(headline);
        dest.writeString(listingShortCode);
        dest.writeString(tableText);
        dest.writeString(markerTitle);
        dest.writeInt(sortIndex);
        dest.writeInt(favorite ? 1 : 0);
        dest.writeStringList(openHouseDates);
        dest.writeStringList(brokerOpenHouseDates);
        dest.writeMap(images);
        dest.writeMap(checkboxFields);
        dest.writeMap(dateFields);
        dest.writeMap(rangeFields);
        dest.writeMap(optionFields);
        dest.writeTypedList(children);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<HomeAnnotation> CREATOR = new Parcelable.Creator<HomeAnnotation>()
    {
        @Override
        public HomeAnnotation createFromParcel(Parcel in)
        {
            return new HomeAnnotation(in);
        }

        @Override
        public HomeAnnotation[] newArray(int size)
        {
            return new HomeAnnotation[size];
        }
    };

    private static String getString(JSONObject json, String key, String fallback)
    {
        return json.isNull(key) ? fallback : json.optString(key);
    }

    private static ArrayList<String> getStringList(JSONArray array)
    {
        if (array == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            if (!array.isNull(i)) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    private static Date parseDate(String text)
    {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    // -------------------- IDENTITY -----------------------------

    public int getRecordId()
    {
        return recordId;
    }

    public String getListingId()
    {
        return listingId;
    }

    /**
     * The key that list positions and favorites use for this listing: its listing id.
     */
    public String getKey()
    {
        return listingId;
    }

    public String getAlternateListingId()
    {
        return alternateListingId;
    }

    public String getPropertyId()
    {
        return propertyId;
    }

    public String getMlsNumber()
    {
        return mlsNumber;
    }

    public int getMlsId()
    {
        return mlsId;
    }

    /**
     * The listing's MLS id, the rank that SentinelComparator compares with the sentinel value.
     */
    public int getRank()
    {
        return mlsId;
    }

    /**
     * The listing source is its MLS; -1 means none.
     */
    public int getSourceId()
    {
        return mlsId;
    }

    /**
     * A listing without an MLS belongs to no source, so it counts as current for any source.
     */
    public boolean isSourceIndependent()
    {
        return mlsId == -1;
    }

    public String getMls()
    {
        return mls;
    }

    public int getProviderId()
    {
        return providerId;
    }

    public String getListingShortCode()
    {
        return listingShortCode;
    }

    // -------------------- LOCATION -----------------------------

    public Coordinate getCoordinate()
    {
        return coordinate;
    }

    public Coordinate getLocation()
    {
        return coordinate;
    }

    public String getAddress()
    {
        return address;
    }

    public String getStreetAddress()
    {
        return streetAddress;
    }

    public String getCity()
    {
        return city;
    }

    public String getState()
    {
        return state;
    }

    public String getZipCode()
    {
        return zipCode;
    }

    /**
     * Street, city, state and zip, e.g. "12 Main St, Springfield, IL 62701". Empty parts are
     * left out.
     */
    public String getFullAddress()
    {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(streetAddress)) {
            builder.append(streetAddress);
        }
        if (!TextUtils.isEmpty(city)) {
            if (builder.length() > 0)
                builder.append(", ");
            builder.append(city);
        }
        if (!TextUtils.isEmpty(state)) {
            if (builder.length() > 0)
                builder.append(", ");
            builder.append(state);
        }
        if (!TextUtils.isEmpty(zipCode)) {
            if (builder.length() > 0)
                builder.append(" ");
            builder.append(zipCode);
        }
        return builder.toString();
    }

    // -------------------- PROPERTY -----------------------------

    public int getPrice()
    {
        return price;
    }

    /**
     * The price, the key that VersionComparator sorts by.
     */
    public int getVersion()
    {
        return price;
    }

    public int getBedrooms()
    {
        return bedrooms;
    }

    public double getBathrooms()
    {
        return bathrooms;
    }

    public int getSquareFootage()
    {
        return squareFootage;
    }

    /**
     * The square footage, the key that NumericFieldComparator sorts by.
     */
    public int getNumericField()
    {
        return squareFootage;
    }

    /**
     * The square footage as text, or null when it is not known.
     */
    public String getSquareFeet()
    {
        return squareFootage > 0 ? String.valueOf(squareFootage) : null;
    }

    public int getYearBuilt()
    {
        return yearBuilt;
    }

    public double getAcres()
    {
        return acres;
    }

    public double getLotSize()
    {
        return acres;
    }

    public double getHoaDues()
    {
        return hoaDues;
    }

    public double getAnnualTaxes()
    {
        return annualTaxes;
    }

    public Date getListingDate()
    {
        return listingDate;
    }

    /**
     * The listing date, the key that DateComparator sorts by.
     */
    public Date getDate()
    {
        return listingDate;
    }

    public boolean isContingent()
    {
        return contingent;
    }

    public int getStatusId()
    {
        return statusId;
    }

    public String getStatus()
    {
        return status;
    }

    public String getPropertyStatus()
    {
        return propertyStatus;
    }

    public String getPropertyStatusPlural()
    {
        return propertyStatusPlural;
    }

    /**
     * The property status, the key that ListOrderComparator orders by.
     */
    public String getListKey()
    {
        return propertyStatus;
    }

    public String getBroker()
    {
        return broker;
    }

    public boolean showBrokerInfo()
    {
        return showBrokerInfo;
    }

    public ArrayList<String> getOpenHouseDates()
    {
        return openHouseDates;
    }

    public ArrayList<String> getBrokerOpenHouseDates()
    {
        return brokerOpenHouseDates;
    }

    // -------------------- TEXT AND LINKS -----------------------------

    public String getUrl()
    {
        return url;
    }

    public String getDetailsUrl()
    {
        return detailsUrl;
    }

    public String getListingUrl()
    {
        return listingUrl;
    }

    public String getListingTitle()
    {
        return listingTitle;
    }

    public String getHeadline()
    {
        return headline;
    }

    public String getTableText()
    {
        return tableText;
    }

    public String getMarkerTitle()
    {
        return markerTitle;
    }

    /**
     * Text that identifies the listing in a request form: the full address and the MLS number.
     */
    public String getListingInfo()
    {
        String text = getFullAddress();
        if (!TextUtils.isEmpty(mlsNumber)) {
            text = TextUtils.isEmpty(text) ? "MLS# " + mlsNumber : text + " (MLS# " + mlsNumber + ")";
        }
        return text;
    }

    /**
     * Short text for sharing the listing: its title (or address), the listing page and the app
     * name, as HTML or as one line of plain text.
     */
    public String getShareText(boolean html)
    {
        String title = TextUtils.isEmpty(listingTitle) ? getFullAddress() : listingTitle;
        StringBuilder builder = new StringBuilder();
        if (html) {
            builder.append("<b>").append(TextUtils.htmlEncode(title)).append("</b>");
            if (!TextUtils.isEmpty(listingUrl)) {
                builder.append("<br><a href=\"").append(listingUrl).append("\">").append(listingUrl).append("</a>");
            }
            if (!TextUtils.isEmpty(appName)) {
                builder.append("<br><br>").append(TextUtils.htmlEncode(appName));
            }
        } else {
            builder.append(title);
            if (!TextUtils.isEmpty(listingUrl)) {
                builder.append(" ").append(listingUrl);
            }
            if (!TextUtils.isEmpty(appName)) {
                builder.append(" - ").append(appName);
            }
        }
        return builder.toString();
    }

    // -------------------- IMAGES -----------------------------

    /**
     * The number of images, counted over the size with the most.
     */
    public int getImageCount()
    {
        int count = 0;
        for (ArrayList<String> urls : images.values()) {
            if (urls != null && urls.size() > count) {
                count = urls.size();
            }
        }
        return count;
    }

    /**
     * The addresses of the listing's images in the given size, in order; empty if there are none.
     */
    public List<String> getImages(String size)
    {
        ArrayList<String> urls = images.get(size);
        return urls != null ? new ArrayList<String>(urls) : new ArrayList<String>();
    }

    /**
     * The address of an image in the given size, or null if there is none.
     */
    public String getImageUrl(String size, int index)
    {
        ArrayList<String> urls = images.get(size);
        if (urls == null || index < 0 || index >= urls.size()) {
            return null;
        }
        return urls.get(index);
    }

    // -------------------- CUSTOM SEARCH FIELDS -----------------------------

    public boolean hasCheckboxField(String key)
    {
        return checkboxFields.containsKey(key);
    }

    public boolean getCheckboxField(String key)
    {
        return checkboxFields.get(key);
    }

    public boolean hasBooleanValue(String key)
    {
        return checkboxFields.containsKey(key);
    }

    public boolean getBooleanValue(String key)
    {
        return checkboxFields.get(key);
    }

    public boolean hasDateField(String key)
    {
        return dateFields.containsKey(key);
    }

    public Date getDateField(String key)
    {
        return dateFields.get(key);
    }

    public Date getDateValue(String key)
    {
        return dateFields.get(key);
    }

    public boolean hasRangeField(String key)
    {
        return rangeFields.containsKey(key);
    }

    public double getRangeField(String key)
    {
        return rangeFields.get(key);
    }

    public boolean hasNumberValue(String key)
    {
        return rangeFields.containsKey(key);
    }

    public double getNumberValue(String key)
    {
        return rangeFields.get(key);
    }

    public List<String> getOptionValues(String key)
    {
        return optionFields.get(key);
    }

    public List<String> getListValue(String key)
    {
        return optionFields.get(key);
    }

    /**
     * The listing's property type: the item of the config list "mraPropertyTypeList" whose value
     * is the first value of the listing's "propertyType" option field; null when either is missing.
     */
    public OptionItem getPropertyType()
    {
        if (propertyType != null) {
            return propertyType;
        }
        OptionList types = AppConfig.getInstance().getOptionList("mraPropertyTypeList");
        List<String> values = optionFields.get(PropertyField.PROPERTY_TYPE.getName());
        return types != null && values != null && !values.isEmpty() ? types.findItemByValue(values.get(0)) : null;
    }

    /** Gives this listing a type of its own, such as the generic cluster type HomeSpotter uses. */
    public void setPropertyType(OptionItem propertyType)
    {
        this.propertyType = propertyType;
    }

    // -------------------- THEME -----------------------------

    /**
     * The listing's marker color from the theme of its property status in the config list
     * "mraPropertyThemeList" (see ThemeList); 0 when no theme applies. Selected swaps the
     * background and text colors.
     */
    public int getColor(ThemeItem.ColorType type, boolean selected)
    {
        ThemeList themes = AppConfig.getInstance().getThemeList("mraPropertyThemeList");
        ThemeItem theme = themes != null ? themes.getTheme(propertyStatus) : null;
        return theme != null ? theme.getColor(type, selected) : 0;
    }

    // -------------------- FAVORITE -----------------------------

    public boolean isFavorite()
    {
        return favorite;
    }

    public void setFavorite(boolean favorite)
    {
        this.favorite = favorite;
    }

    // -------------------- CLUSTER -----------------------------

    public boolean isCluster()
    {
        return !children.isEmpty();
    }

    /**
     * The number of listings in this cluster; 0 for a single listing.
     */
    public int getClusterSize()
    {
        return children.size();
    }

    public void addClusterChild(HomeAnnotation child)
    {
        children.add(child);
    }

    public List<HomeAnnotation> getChildAnnotations()
    {
        return children;
    }

    public List<HomeAnnotation> getClusterAnnotations()
    {
        return children;
    }

    public List<HomeAnnotation> getChildren()
    {
        return children;
    }

    public List<HomeAnnotation> getClusterChildren()
    {
        return children;
    }

    public int getSortIndex()
    {
        return sortIndex;
    }

    // -------------------- EQUALITY -----------------------------

    /**
     * Listings are the same when their record ids and listing ids match; clusters must also hold
     * the same children.
     */
    @Override
    public boolean equals(Object thatObj)
    {
        if (this == thatObj) {
            return true;
        }
        if (thatObj == null || HomeAnnotation.class != thatObj.getClass()) {
            return false;
        }
        HomeAnnotation that = (HomeAnnotation) thatObj;
        return recordId == that.recordId
                && TextUtils.equals(listingId, that.listingId)
                && children.equals(that.children);
    }

    @Override
    public int hashCode()
    {
        return 31 * recordId + (listingId != null ? listingId.hashCode() : 0);
    }
}
