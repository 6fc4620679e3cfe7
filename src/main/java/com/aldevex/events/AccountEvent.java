/*
 * Carries an account item's id and count, an active flag and an optional HomeAnnotation, and
 * flattens them into a Parcel; CREATOR rebuilds the event through the protected Parcel
 * constructor.
 */
package com.aldevex.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.search.HomeAnnotation;

public class AccountEvent implements Parcelable
{
    public static final Parcelable.Creator<AccountEvent> CREATOR = new Parcelable.Creator<AccountEvent>()
    {
        @Override
        public AccountEvent createFromParcel(Parcel source)
        {
            return new AccountEvent(source);
        }

        @Override
        public AccountEvent[] newArray(int size)
        {
            return new AccountEvent[size];
        }
    };
    private int id;
    private int count;
    private boolean active;
    private HomeAnnotation annotation;

    /**
     * Only id and count are set here; active starts false and annotation null until their setters
     * run.
     */
    public AccountEvent(int id, int count)
    {
        this.id = id;
        this.count = count;
    }

    public int getId()
    {
        return id;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }


    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(id);
        dest.writeInt(count);
        // active is written as byte 1 or 0 and read back as true for any nonzero byte.
        dest.writeByte(active ? (byte) 1 : (byte) 0);
        dest.writeParcelable(annotation, flags);
    }

    /**
     * Fields must be read in the order writeToParcel wrote them (id, count, active, annotation);
     * reordering either side shifts every later field. A null annotation is written and read back
     * as null.
     */
    protected AccountEvent(Parcel in)
    {
        this.id = in.readInt();
        this.count = in.readInt();
        this.active = in.readByte() != 0;
        this.annotation = in.readParcelable(HomeAnnotation.class.getClassLoader());
    }

    public HomeAnnotation getAnnotation()
    {
        return annotation;
    }

    public void setAnnotation(HomeAnnotation annotation)
    {
        this.annotation = annotation;
    }
}
