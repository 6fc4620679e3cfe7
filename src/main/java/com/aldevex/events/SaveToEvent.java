/*
 * Reports a result: a result code, an optional message, exception and name, and the HomeAnnotation
 * involved. It implements Parcelable by writing the result code, message, annotation and exception
 * in that order, and the Parcel constructor that CREATOR calls reads them back in the same order.
 * The nested Type enum lists three values and is not used by the class's own code.
 */
package com.aldevex.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.search.HomeAnnotation;

public class SaveToEvent implements Parcelable
{
    HomeAnnotation annotation;
    Exception exception;
    int resultCode;
    String message;
    String name;

    public SaveToEvent(Exception exception, String message, HomeAnnotation annotation, int result)
    {
        this.exception = exception;
        this.message = message;
        this.annotation = annotation;
        this.resultCode = result;
    }

    /**
     * Delegates to the (annotation, message, result) constructor with a null message, so exception
     * is left null as well.
     */
    public SaveToEvent(HomeAnnotation annotation, int result)
    {
        this(annotation, null, result);
    }

    /**
     * exception stays null here, so getException returns null for events built through this
     * constructor.
     */
    public SaveToEvent(HomeAnnotation annotation, String message, int result)
    {
        this.annotation = annotation;
        this.message = message;
        this.resultCode = result;
    }

    public SaveToEvent(Parcel in)
    {
        this.resultCode = in.readInt();
        this.message = in.readString();
        this.annotation = in.readParcelable(HomeAnnotation.class.getClassLoader());
        // The exception travels as a Serializable, so it and everything it references must be
        // serializable for writeSerializable to succeed; a null exception reads back as null.
        this.exception = (Exception) in.readSerializable();
    }

    public void setResultCode(int result)
    {
        this.resultCode = result;
    }

    public int getResultCode()
    {
        return resultCode;
    }

    public HomeAnnotation getAnnotation()
    {
        return annotation;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public Exception getException()
    {
        return exception;
    }

    /**
     * name is not written, so an event rebuilt from a Parcel has a null name.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(resultCode);
        dest.writeString(message);
        dest.writeParcelable(annotation, 0);
        dest.writeSerializable(exception);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<SaveToEvent> CREATOR = new Parcelable.Creator<SaveToEvent>()
    {

        @Override
        public SaveToEvent createFromParcel(Parcel source)
        {
            return new SaveToEvent(source);
        }

        @Override
        public SaveToEvent[] newArray(int size)
        {
            return new SaveToEvent[size];
        }
    };

    public enum Type
    {
        SaveTaskFinished, SelectCart, SelectContact
    }
}
