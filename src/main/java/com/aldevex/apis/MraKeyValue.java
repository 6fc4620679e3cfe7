/*
 * Parcelable pair of key and value strings, also the base class of MraCartInfo.
 */
package com.aldevex.apis;

import android.os.Parcel;
import android.os.Parcelable;

public class MraKeyValue implements Parcelable {
    /**
     * Protected so subclass constructors can set both fields directly.
     */
    protected String key, value;

    public MraKeyValue() {
        key = null;
        value = null;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads key then value, the order writeToParcel writes them; subclasses read their own fields
     * after this constructor returns.
     */
    public MraKeyValue(Parcel in) {
        key = in.readString();
        value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
    }

    public static final Creator<MraKeyValue> CREATOR = new Creator<MraKeyValue>() {
        @Override
        public MraKeyValue createFromParcel(Parcel in) {
            return new MraKeyValue(in);
        }

        @Override
        public MraKeyValue[] newArray(int size) {
            return new MraKeyValue[size];
        }
    };
}
