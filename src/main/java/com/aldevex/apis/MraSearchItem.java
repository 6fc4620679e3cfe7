/*
 * Search suggestion entry whose fields Gson maps by their JSON names. Helpers turn its HTML-marked
 * display text into plain, bold-only or quoted forms and choose an icon by type. Lists convert to
 * and from JSON, and matches decides whether two items stand for the same suggestion. The Parcel
 * form carries every field in one fixed order that writer and reader share.
 */
package com.aldevex.apis;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.aldevex.R;
import com.aldevex.search.HomeOptions.SearchItem;

import java.lang.reflect.Type;
import java.util.List;

public class MraSearchItem implements Parcelable {
    @SerializedName("type")
    private SearchItem searchType;
    @SerializedName("display")
    private String display;
    @SerializedName("status")
    private String status;
    @SerializedName("mlsNumber")
    private String mlsNumber;
    @SerializedName("listingUrl")
    private String listingUrl;
    @SerializedName("url")
    private String url;
    @SerializedName("query")
    private String query;
    @SerializedName("mlsId")
    private int mlsId;
    /**
     * Coordinates are stored as whole millionths of a degree, so the JSON latitude and longitude
     * carry those integers, not decimal degrees.
     */
    @SerializedName("latitude")
    private int latitude;
    @SerializedName("longitude")
    private int longitude;
    @SerializedName("isNeighborhood")
    private boolean neighborhood;
    @SerializedName("isSchoolDistrict")
    private boolean schoolDistrict;
    @SerializedName("isDefault")
    private boolean defaultItem;
    @SerializedName("isDismissItem")
    private boolean dismissItem;

    public MraSearchItem(String type) {
        searchType = SearchItem.fromString(type);
        // Strings start empty rather than null, except url, which stays null; mlsId starts at -1.
        query = listingUrl = mlsNumber = status = display = "";
        longitude = latitude = 0;
        mlsId = -1;
    }

    public MraSearchItem(SearchItem type) {
        searchType = type;
        query = listingUrl = mlsNumber = status = display = "";
        longitude = latitude = 0;
        mlsId = -1;
    }

    public SearchItem getSearchType() {
        return searchType;
    }

    public String getDisplayText() {
        // Default items always show their text with the bold tags removed.
        if (defaultItem)
            return getDisplayWithoutBold();
        return display;
    }

    public String getDisplayWithoutBold() {
        // Only the literal lowercase "<b>" and "</b>" tags are removed; any other markup stays.
        return display.replaceAll("</b>", "").replaceAll("<b>", "");
    }

    public String getPlainText() {
        return String.valueOf(Html.fromHtml(display));
    }

    public String getBoldText() {
        return getBoldSegment(true);
    }

    public String getBoldSegment(boolean firstOnly) {
        String results = null;
        if (!TextUtils.isEmpty(display)) {
            // When display has no "<b>", indexOf returns -1 and boldBegin becomes 2, so the checks
            // below decide the result rather than finding the tag.
            int boldBegin = display.indexOf("<b>") + 3;
            if (firstOnly) {
                int end = display.indexOf("</b>");
                // Example: "12 <b>Main</b> St" gives boldBegin 6 and end 10, so the result is
                // "Main"; without a closing tag end is -1 and the result stays null.
                if (boldBegin < end && boldBegin < display.length() && end <= display.length())
                    results = display.substring(boldBegin, end);
            } else if (boldBegin < display.length()) {
                results = getDisplayWithoutBold();
            }
        }
        // Null when display is empty or no segment qualifies.
        return results;
    }

    public String getItemText() {
        String text = "";

        // Types not listed give an empty string, and BOUNDED_SEARCH can give null through
        // getBoldSegment.
        switch (searchType) {
            case BOUNDED_SEARCH:
                text = getBoldSegment(false);
                break;
            case LISTING:
            case SERVER_AREA:
                text = getPlainText();
                break;
            case FILTER:
                // Bold parts become quoted, so <b>3 beds</b> turns into 3 beds wrapped in double
                // quote marks.
                text = display.replace("<b>", "\"").replace("</b>", "\"");
                break;
        }
        return text;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getMlsNumber() {
        return mlsNumber;
    }

    public void setMlsNumber(String mlsNumber) {
        this.mlsNumber = mlsNumber;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setListingUrl(String listingUrl) {
        this.listingUrl = listingUrl;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getMlsId() {
        return mlsId;
    }

    public void setMlsId(int mlsId) {
        this.mlsId = mlsId;
    }

    public double getLatitude() {
        // Example: a stored 37774929 reads back as 37.774929.
        return latitude / 1e6;
    }

    public void setLatitude(double latitude) {
        // The cast drops everything past six decimal places, so 1.2345678 is stored as 1234567.
        this.latitude = (int) (latitude * 1e6);
    }

    public double getLongitude() {
        return longitude / 1e6;
    }

    public void setLongitude(double longitude) {
        this.longitude = (int) (longitude * 1e6);
    }

    public boolean isDismissItem() {
        return dismissItem;
    }

    public void setDismissItem(boolean dismissItem) {
        this.dismissItem = dismissItem;
    }

    public boolean isNeighborhood() {
        return neighborhood;
    }

    public void setNeighborhood(boolean neighborhood) {
        this.neighborhood = neighborhood;
    }

    public boolean isSchoolDistrict() {
        return schoolDistrict;
    }

    public void setSchoolDistrict(boolean schoolDistrict) {
        this.schoolDistrict = schoolDistrict;
    }

    public void setDefaultItem(boolean defaultItem) {
        this.defaultItem = defaultItem;
    }

    public int getIconResId() {
        // Returns 0 for types with no icon, such as SERVER_AREA; a bounded search checks
        // neighborhood first, then school district, then falls back to the generic icon.
        int resId = 0;
        if (searchType == SearchItem.LISTING)
            resId = R.drawable.ic_list_listing;
        else if (searchType == SearchItem.FILTER)
            resId = R.drawable.ic_list_filter;
        else if (searchType == SearchItem.CENTER_AT)
            resId = R.drawable.ic_list_center_at;
        else if (searchType == SearchItem.BOUNDED_SEARCH) {
            if (isNeighborhood())
                resId = R.drawable.ic_list_bounded_neighborhood;
            else if (isSchoolDistrict())
                resId = R.drawable.ic_list_bounded_school_district;
            else
                resId = R.drawable.ic_list_bounded_search;
        } else if (searchType == SearchItem.CURRENT_LOCATION) {
            resId = R.drawable.ic_list_location;
        }

        return resId;
    }

    public static String toJson(List<MraSearchItem> items) {
        Gson g = new Gson();
        return g.toJson(items);
    }

    /**
     * Any Gson failure is swallowed and turned into null, so callers must handle a null list.
     */
    public static List<MraSearchItem> fromJson(String json) {
        try {
            Type type = new TypeToken<List<MraSearchItem>>() {
            }.getType();
            Gson g = new Gson();
            return g.fromJson(json, type);
        } catch (Exception ex) {
            return null;
        }
    }

    public boolean matches(MraSearchItem rhs) {
        boolean result = false;
        SearchItem lhsType = getSearchType();
        SearchItem rhsType = rhs.getSearchType();
        // Items of different types never match.
        if (lhsType == rhsType) {
            switch (lhsType) {
                case LISTING:
                    // LISTING items match when their MLS numbers are equal ignoring case and their
                    // mlsId values are the same.
                    result = getMlsNumber().equalsIgnoreCase(rhs.getMlsNumber()) &&
                            getMlsId() == rhs.getMlsId();
                    break;
                case CENTER_AT:
                    // Exact equality works here because both sides decode from stored integer
                    // millionths of a degree.
                    result = getLatitude() == rhs.getLatitude() && getLongitude() == rhs.getLongitude();
                    break;
                default:
                    // All other types compare their HTML-stripped display text, ignoring case.
                    result = getPlainText().equalsIgnoreCase(rhs.getPlainText());
            }
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type travels as its ordinal, with -1 for null, so reading depends on SearchItem
        // keeping the same constant order on both sides.
        dest.writeInt(this.searchType == null ? -1 : this.searchType.ordinal());
        dest.writeString(this.display);
        dest.writeString(this.status);
        dest.writeString(this.mlsNumber);
        dest.writeString(this.listingUrl);
        dest.writeString(this.url);
        dest.writeString(this.query);
        dest.writeInt(this.mlsId);
        dest.writeInt(this.latitude);
        dest.writeInt(this.longitude);
        // Each boolean goes out as a single byte, 1 for true; the reader treats any non-zero byte
        // as true.
        dest.writeByte(this.neighborhood ? (byte) 1 : (byte) 0);
        dest.writeByte(this.schoolDistrict ? (byte) 1 : (byte) 0);
        dest.writeByte(this.defaultItem ? (byte) 1 : (byte) 0);
        dest.writeByte(this.dismissItem ? (byte) 1 : (byte) 0);
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them, or every later value
     * shifts.
     */
    protected MraSearchItem(Parcel in) {
        int tmpSearchType = in.readInt();
        this.searchType = tmpSearchType == -1 ? null : SearchItem.values()[tmpSearchType];
        this.display = in.readString();
        this.status = in.readString();
        this.mlsNumber = in.readString();
        this.listingUrl = in.readString();
        this.url = in.readString();
        this.query = in.readString();
        this.mlsId = in.readInt();
        this.latitude = in.readInt();
        this.longitude = in.readInt();
        this.neighborhood = in.readByte() != 0;
        this.schoolDistrict = in.readByte() != 0;
        this.defaultItem = in.readByte() != 0;
        this.dismissItem = in.readByte() != 0;
    }

    public static final Creator<MraSearchItem> CREATOR = new Creator<MraSearchItem>() {
        @Override
        public MraSearchItem createFromParcel(Parcel source) {
            return new MraSearchItem(source);
        }

        @Override
        public MraSearchItem[] newArray(int size) {
            return new MraSearchItem[size];
        }
    };
}
