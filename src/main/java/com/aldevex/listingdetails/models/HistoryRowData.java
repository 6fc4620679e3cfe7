/*
 * Holds one history row read from a JSON object: a dot color string, a dot shape, and the date,
 * event and price text. It can also be passed through a Parcel. The dot shape is stored as a
 * DotType resolved by name, and the color string only becomes an int when getColor is called.
 */
package com.aldevex.listingdetails.models;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.aldevex.listingdetails.JsonFields;

public class HistoryRowData implements Parcelable
{
    public enum DotType
    {
        Start, Both, End, Single;

        /**
         * Matches enum names ignoring case, e.g. "both" gives Both; null or an unknown name gives
         * null.
         */
        public static DotType findType(String dotType)
        {
            for (DotType type : DotType.values())
            {
                if (type.name().equalsIgnoreCase(dotType))
                {
                    return type;
                }
            }

            return null;
        }
    }

    String color;
    DotType dotType;
    String date;
    String event;
    String price;

    public HistoryRowData(JsonObject json)
    {
        this.color = JsonFields.getString(json, "dot_color");
        this.dotType = DotType.findType(JsonFields.getString(json, "dot_type"));
        this.date = JsonFields.getString(json, "date");
        this.event = JsonFields.getString(json,"event");
        this.price = JsonFields.getString(json, "price");
    }

    protected HistoryRowData(Parcel in) {

        color = in.readString();
        dotType = DotType.findType(in.readString());
        date = in.readString();
        event = in.readString();
        price = in.readString();
    }

    public int getColor()
    {
        // Color.parseColor throws IllegalArgumentException when the stored string is not a color
        // format it accepts, so the JSON must supply one.
        return Color.parseColor(color);
    }

    public DotType getDotType()
    {
        return dotType;
    }

    public String getDate()
    {
        return date;
    }

    public String getEvent()
    {
        return event;
    }

    public String getPrice()
    {
        return price;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.color);
        // A null dotType is written as the text "null", which findType matches to no constant, so
        // it reads back as null.
        dest.writeString(String.valueOf(this.dotType));
        dest.writeString(this.date);
        dest.writeString(this.event);
        dest.writeString(this.price);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public HistoryRowData createFromParcel(Parcel in) {
            return new HistoryRowData(in);
        }

        @Override
        public HistoryRowData[] newArray(int size) {
            return new HistoryRowData[size];
        }
    };
}
