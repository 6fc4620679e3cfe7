/*
 * Carries a single integer day offset as a Parcelable event object, so it can be passed between
 * Android components or put in a bundle; the value is set at construction and only read
 * afterwards.
 */
package com.aldevex.listingdetails.events;

import android.os.Parcel;
import android.os.Parcelable;

public class OpenHouseDateEvent implements Parcelable
{
    int dayOffset;

    public OpenHouseDateEvent(int dayOffset)
    {
        this.dayOffset = dayOffset;
    }

    public int getDayOffset()
    {
        return dayOffset;
    }

    /**
     * Reads the one int that writeToParcel writes, so the two must stay in step.
     */
    protected OpenHouseDateEvent(Parcel in)
    {
        dayOffset = in.readInt();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(dayOffset);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public OpenHouseDateEvent createFromParcel(Parcel in) {
            return new OpenHouseDateEvent(in);
        }

        @Override
        public OpenHouseDateEvent[] newArray(int size) {
            return new OpenHouseDateEvent[size];
        }
    };
}
