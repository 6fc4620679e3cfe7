/*
 * Wraps either a widget type or an Action as a Parcelable event, plus an optional home annotation
 * attached later through setAnnotation; Action.perform posts one of these for PDF, photo and
 * web-view actions. Each constructor fills only one of widgetType and action and leaves the other
 * null.
 */
package com.aldevex.listingdetails.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.search.HomeAnnotation;

public class WidgetActionEvent implements Parcelable
{
    WidgetType widgetType;
    Action action;
    HomeAnnotation annotation;

    public WidgetActionEvent(WidgetType widgetType)
    {
        this.widgetType = widgetType;
    }

    public WidgetActionEvent(Action action)
    {
        this.action = action;
    }

    protected WidgetActionEvent(Parcel in)
    {
        // Field order here must match writeToParcel: the widget type key as a string, then the
        // action, then the annotation, and any of these may be null.
        widgetType = WidgetType.determineType(in.readString());
        action = in.readParcelable(Action.class.getClassLoader());
        annotation = in.readParcelable(HomeAnnotation.class.getClassLoader());
    }

    public WidgetType getWidgetType()
    {
        return widgetType;
    }

    public Action getAction()
    {
        return action;
    }

    /**
     * Dereferences action directly, so call this only on events built from an Action.
     */
    public String getActionUrl()
    {
        return action.getUrl();
    }

    public HomeAnnotation getAnnotation()
    {
        return annotation;
    }

    public void setAnnotation(HomeAnnotation annotation)
    {
        this.annotation = annotation;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // A null widget type is written as an empty string key.
        dest.writeString(widgetType == null ? "" : widgetType.key);
        dest.writeParcelable(action, flags);
        dest.writeParcelable(annotation, flags);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public WidgetActionEvent createFromParcel(Parcel in) {
            return new WidgetActionEvent(in);
        }

        @Override
        public WidgetActionEvent[] newArray(int size) {
            return new WidgetActionEvent[size];
        }
    };
}
