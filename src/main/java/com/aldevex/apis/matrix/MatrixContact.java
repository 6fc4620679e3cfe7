/*
 * Holds one MLS contact's id, first and last name, email and three phone numbers, read through the
 * IMraContact getters, and lets it travel between Android components as a Parcelable. The private
 * Parcel constructor must read the seven strings in the same order writeToParcel writes them.
 * CREATOR is the static field Android uses to rebuild an instance from a Parcel.
 */
package com.aldevex.apis.matrix;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.apis.IMraContact;

/**
 * A contact of the MLS API; the primary phone is the home phone.
 */
public class MatrixContact implements IMraContact
{
    private String id;
    private String firstName;
    private String lastName;
    private String emailAddress;
    private String primaryPhone;
    private String officePhone;
    private String cellPhone;

    /**
     * Nothing is checked, so any argument may be null or empty; ContactParser passes "" for each
     * JSON field that is absent.
     */
    public MatrixContact(String id, String firstName, String lastName, String emailAddress, String primaryPhone,
            String officePhone, String cellPhone)
    {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.emailAddress = emailAddress;
        this.primaryPhone = primaryPhone;
        this.officePhone = officePhone;
        this.cellPhone = cellPhone;
    }

    /**
     * Reads id, first name, last name, email, primary, office and cell in exactly writeToParcel's
     * order. Adding or reordering a field needs the same change in both places, or values land in
     * the wrong fields.
     */
    private MatrixContact(Parcel in)
    {
        id = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        emailAddress = in.readString();
        primaryPhone = in.readString();
        officePhone = in.readString();
        cellPhone = in.readString();
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public String getFirstName()
    {
        return firstName;
    }

    @Override
    public String getLastName()
    {
        return lastName;
    }

    @Override
    public String getEmailAddress()
    {
        return emailAddress;
    }

    @Override
    public String getPrimaryPhone()
    {
        return primaryPhone;
    }

    @Override
    public String getOfficePhone()
    {
        return officePhone;
    }

    @Override
    public String getCellPhone()
    {
        return cellPhone;
    }

    @Override
    public int describeContents()
    {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(id);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(emailAddress);
        dest.writeString(primaryPhone);
        dest.writeString(officePhone);
        dest.writeString(cellPhone);
    }

    /**
     * Android's Parcelable contract looks up a public static field with exactly this name, so
     * renaming it breaks unparcelling.
     */
    public static final Parcelable.Creator<MatrixContact> CREATOR = new Parcelable.Creator<MatrixContact>()
    {
        @Override
        public MatrixContact createFromParcel(Parcel in)
        {
            return new MatrixContact(in);
        }

        @Override
        public MatrixContact[] newArray(int size)
        {
            return new MatrixContact[size];
        }
    };
}
