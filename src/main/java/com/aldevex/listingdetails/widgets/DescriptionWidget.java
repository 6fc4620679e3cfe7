/*
 * Holds the "text" string of its JSON and renders it as one TextView capped at COLLAPSED_LINES
 * lines with a trailing ellipsis. A click listener on the text toggles the cap by reading the
 * view's current max line count. The expanded state therefore lives only in the view and is lost
 * whenever the view is rebuilt.
 */
package com.aldevex.listingdetails.widgets;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.listingdetails.JsonFields;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.search.HomeAnnotation;

/**
 * The listing's remarks: {"type": "description", "title", "text"}. The text shows its first
 * lines; a tap shows all of it and another tap folds it again.
 */
public class DescriptionWidget extends ListingDetailsWidget
{
    /**
     * Line cap while folded. It is also the marker the click handler tests to tell folded from
     * expanded.
     */
    static final int COLLAPSED_LINES = 6;

    String text;

    public DescriptionWidget(JsonObject json, HomeAnnotation annotation)
    {
        super(json, annotation);
    }

    protected DescriptionWidget(Parcel in)
    {
        super(in);
        text = in.readString();
    }

    @Override
    public void fromJson(JsonObject json, HomeAnnotation annotation)
    {
        text = JsonFields.getString(json, "text");
    }

    public String getText()
    {
        return text;
    }

    @Override
    public View createView(LayoutInflater inflater)
    {
        LinearLayout block = createBlock(inflater);
        final TextView textView = createText(inflater.getContext(), text, R.dimen.details_widget_text_size, R.color.default_text_color);
        textView.setMaxLines(COLLAPSED_LINES);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // getMaxLines equals 6 only while folded. The first tap sets Integer.MAX_VALUE,
                // and the next tap finds that value and restores 6.
                boolean collapsed = textView.getMaxLines() == COLLAPSED_LINES;
                textView.setMaxLines(collapsed ? Integer.MAX_VALUE : COLLAPSED_LINES);
            }
        });
        block.addView(textView);
        return block;
    }

    @Override
    public WidgetType getWidgetType()
    {
        return WidgetType.Description;
    }

    @Override
    public boolean isValid()
    {
        // Null or empty text leaves the widget out.
        return !TextUtils.isEmpty(text);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        // Follows the base title, matching the read in the parcel constructor.
        dest.writeString(text);
    }

    public static final Parcelable.Creator<DescriptionWidget> CREATOR = new Parcelable.Creator<DescriptionWidget>()
    {
        @Override
        public DescriptionWidget createFromParcel(Parcel in)
        {
            return new DescriptionWidget(in);
        }

        @Override
        public DescriptionWidget[] newArray(int size)
        {
            return new DescriptionWidget[size];
        }
    };
}
