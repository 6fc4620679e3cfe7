/*
 * A date/time text pair, kept as the Pair's first and second, plus a flag read by isOpen; it
 * round-trips through a Parcel as two strings and one byte.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

public class OpenHouseData extends Pair<String, String> implements Parcelable
{
    boolean open;

    public OpenHouseData(String date, String time, boolean open)
    {
        super(date, time);
        this.open = open;
    }

    protected OpenHouseData(Parcel in) {
        // Arguments are evaluated left to right, so the date is read before the time, matching
        // writeToParcel; the byte reads back as true only when it is 1.
        super(in.readString(), in.readString());
        open = in.readByte() == 1;
    }

    public boolean isOpen()
    {
        return open;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.first);
        dest.writeString(this.second);
        dest.writeByte((byte) (open ? 1 : 0));
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public OpenHouseData createFromParcel(Parcel in) {
            return new OpenHouseData(in);
        }

        @Override
        public OpenHouseData[] newArray(int size) {
            return new OpenHouseData[size];
        }
    };
}
