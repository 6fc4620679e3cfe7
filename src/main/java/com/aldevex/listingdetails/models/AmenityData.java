/*
 * Holds a named point of interest with its coordinates and a category code, built from a JSON
 * object plus a separate category string, and passable through a Parcel.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.aldevex.listingdetails.JsonFields;

public class AmenityData implements Parcelable
{
    String name;
    double lat;
    double lon;
    int category;

    /**
     * The category comes from the caller, not from the JSON object, and parseCategory reduces it
     * to a code.
     */
    public AmenityData(JsonObject json, String category)
    {
        this.name = JsonFields.getString(json, "name");
        this.lat = JsonFields.getDouble(json, "lat");
        this.lon = JsonFields.getDouble(json, "lon");
        this.category = parseCategory(category);
    }

    /**
     * Reads name, lat, lon and category in the order writeToParcel writes them.
     */
    protected AmenityData(Parcel in) {
        name = in.readString();
        lat = in.readDouble();
        lon = in.readDouble();
        category = in.readInt();
    }

    public double getLat()
    {
        return lat;
    }

    public double getLon()
    {
        return lon;
    }

    public String getName()
    {
        return name;
    }

    public int getCategory()
    {
        return category;
    }

    /**
     * Compares the label against five names, ignoring case, and returns codes 0 to 4, e.g.
     * "Schools" gives 3. Null or any other label falls back to 0, the same code as COFFEE, so an
     * unknown category cannot be told apart from coffee.
     */
    public static int parseCategory(String category)
    {
        if ("COFFEE".equalsIgnoreCase(category))
            return 0;
        else if ("FOOD".equalsIgnoreCase(category))
            return 1;
        else if ("FUN".equalsIgnoreCase(category))
            return 2;
        else if ("SCHOOLS".equalsIgnoreCase(category))
            return 3;
        else if ("SHOPPING".equalsIgnoreCase(category))
            return 4;
        else
            return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeInt(category);
    }


    public static final Creator<AmenityData> CREATOR = new Creator<AmenityData>() {
        @Override
        public AmenityData createFromParcel(Parcel in) {
            return new AmenityData(in);
        }

        @Override
        public AmenityData[] newArray(int size) {
            return new AmenityData[size];
        }
    };
}
