/*
 * A label/value pair for a details row that may carry an Action, and is parceled together with it.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

public class DetailsRowData extends Pair<String, String> implements Parcelable
{
    Action action;

    public DetailsRowData(String label, String value, String actionType)
    {
        super(label, value);
        // For a copy row the value becomes the Action's url, so performing it copies the value;
        // otherwise the action string itself serves as url and title, e.g. "tel:5551234" gives a
        // PHONE action.
        if ("copy".equalsIgnoreCase(actionType))
            this.action = new Action(actionType, value);
        else
            this.action = new Action(actionType);
        // An unrecognised action type leaves action null, which callers of getAction and
        // isCopyable see as no action.
        if (this.action.getType() == Action.INVALID)
        {
            this.action = null;
        }
    }

    protected DetailsRowData(Parcel in) {
        // Java evaluates the arguments left to right, so the label is read before the value,
        // matching writeToParcel.
        super(in.readString(), in.readString());
        action = in.readParcelable(Action.class.getClassLoader());
    }

    public Action getAction()
    {
        return action;
    }

    public boolean isCopyable()
    {
        return action != null && action.getType() == Action.COPY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.first);
        dest.writeString(this.second);
        dest.writeParcelable(action, flags);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public DetailsRowData createFromParcel(Parcel in) {
            return new DetailsRowData(in);
        }

        @Override
        public DetailsRowData[] newArray(int size) {
            return new DetailsRowData[size];
        }
    };
}
