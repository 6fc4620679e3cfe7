/*
 * Holds an integer status and a FilterCriteria, with Parcel support that writes status and then
 * criteria and reads them back in the same order.
 */
package com.aldevex.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.FilterCriteria;

public class VowAccountEvent implements Parcelable
{

    public VowAccountEvent(Parcel in)
    {
        this.status = in.readInt();
        this.criteria = in.readParcelable(FilterCriteria.class.getClassLoader());
    }

    /**
     * Status starts at 1. criteria is stored through FilterCriteria.copyOf, and a null argument
     * leaves the field null, which the parcel round trip keeps as null.
     */
    public VowAccountEvent(FilterCriteria criteria)
    {
        this.status = 1;
        if (criteria != null)
        {
            this.criteria = FilterCriteria.copyOf(criteria);
        }
    }

    private int status;
    private FilterCriteria criteria;

    public void setStatus(int status)
    {
        this.status = status;
    }

    public int getStatus()
    {
        return status;
    }

    public FilterCriteria getCriteria()
    {
        return criteria;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order here must match the Parcel constructor, which reads status first and criteria
        // second.
        dest.writeInt(this.status);
        dest.writeParcelable(this.criteria, 0);
    }

    public static final Parcelable.Creator<VowAccountEvent> CREATOR = new Parcelable.Creator<VowAccountEvent>()
    {

        @Override
        public VowAccountEvent createFromParcel(Parcel source)
        {
            return new VowAccountEvent(source);
        }

        @Override
        public VowAccountEvent[] newArray(int size)
        {
            return new VowAccountEvent[size];
        }
    };
}
