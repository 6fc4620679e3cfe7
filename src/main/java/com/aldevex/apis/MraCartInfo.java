/*
 * Key and value pair extended with a priority and a CartType, parcelled by appending those two
 * fields after the key and value that MraKeyValue writes.
 */
package com.aldevex.apis;

import android.os.Parcel;
import android.os.Parcelable;

public class MraCartInfo extends MraKeyValue {
    private int priority;
    private CartType cartType;

    public MraCartInfo(String key, int priority, CartType cartType) {
        // The value comes from the cart type's label, so Favorite gives "Favorites" and Other
        // gives an empty value.
        this(key, cartType.type, priority, cartType);
    }

    public MraCartInfo(String key, String value, int priority) {
        // Pairs built without an explicit type are classed as Other.
        this(key, value, priority, CartType.Other);
    }

    public MraCartInfo(String key, String value, int priority, CartType cartType) {
        this.key = key;
        this.value = value;
        this.priority = priority;
        this.cartType = cartType;
    }

    public int getPriority() {
        return priority;
    }

    public CartType getCartType() {
        return cartType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads must follow writeToParcel's order: the parent's key and value, then priority, then the
     * serialized CartType.
     */
    private MraCartInfo(Parcel in) {
        super(in);
        priority = in.readInt();
        cartType = (CartType)in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(priority);
        dest.writeSerializable(cartType);
    }

    public static final Parcelable.Creator<MraCartInfo> CREATOR = new Parcelable.Creator<MraCartInfo>() {
        @Override
        public MraCartInfo createFromParcel(Parcel in) {
            return new MraCartInfo(in);
        }

        @Override
        public MraCartInfo[] newArray(int size) {
            return new MraCartInfo[size];
        }
    };

    public enum CartType {
        AutoEmail("Auto Email"),
        ContactCart("Cart"),
        Favorite("Favorites"),
        Possibility("Possibilities"),
        SavedSearch("Saved Search"),
        Other("");

        String type;

        CartType(String type) {
            this.type = type;
        }
    }
}
