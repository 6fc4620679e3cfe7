package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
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
 * One block of the listing-details screen, built from a widget object of the details JSON (its
 * "type" picks the subclass in WidgetFactory, its "title" is the block's caption). Widgets travel
 * in parcels: a subclass reads its own fields after this class's in its parcel constructor and
 * writes them after super.writeToParcel. Subclass fields that fromJson sets must have no
 * initializers, since fromJson runs inside this constructor, before those initializers.
 */
public abstract class ListingDetailsWidget implements Parcelable
{
    String title;

    public ListingDetailsWidget(JsonObject json, HomeAnnotation annotation)
    {
        this.title = JsonFields.getString(json, "title");
        fromJson(json, annotation);
    }

    protected ListingDetailsWidget(Parcel in)
    {
        this.title = in.readString();
    }

    /**
     * Reads the widget's own fields from its JSON object.
     */
    public abstract void fromJson(JsonObject json, HomeAnnotation annotation);

    /**
     * The caption shown above the widget.
     */
    public String getName()
    {
        return title;
    }

    /**
     * The widget's view, or null for a widget that another view shows.
     */
    public abstract View createView(LayoutInflater inflater);

    public abstract WidgetType getWidgetType();

    /**
     * Whether the JSON held enough to show the widget; invalid widgets are left out of their tab.
     */
    public abstract boolean isValid();

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(title);
    }

    /**
     * A vertical block with the widget's background and, when the widget has a name, its caption;
     * the widget adds its rows below.
     */
    protected LinearLayout createBlock(LayoutInflater inflater)
    {
        Context context = inflater.getContext();
        int padding = context.getResources().getDimensionPixelSize(R.dimen.small_padding);
        LinearLayout block = new LinearLayout(context);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setBackgroundResource(R.drawable.bg_detail_widget_default);
        block.setPadding(padding, padding, padding, padding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = padding;
        block.setLayoutParams(params);
        if (!TextUtils.isEmpty(getName()))
        {
            TextView caption = createText(context, getName(), R.dimen.small_text_size, R.color.default_text_light_color);
            caption.setAllCaps(true);
            caption.setPadding(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.x_small_padding));
            block.addView(caption);
        }
        return block;
    }

    protected static TextView createText(Context context, CharSequence text, int sizeRes, int colorRes)
    {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(sizeRes));
        view.setTextColor(ContextCompat.getColor(context, colorRes));
        return view;
    }

    /**
     * A row with a label on the left and a value on the right.
     */
    protected static LinearLayout createRow(Context context, CharSequence label, CharSequence value)
    {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.x_small_padding);
        row.setPadding(0, padding, 0, padding);
        TextView labelView = createText(context, label, R.dimen.details_widget_text_size, R.color.default_text_light_color);
        row.addView(labelView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView valueView = createText(context, value, R.dimen.details_widget_text_size, R.color.default_text_color);
        row.addView(valueView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * A full-width text button in the app's button style.
     */
    protected static TextView createButton(Context context, CharSequence text, View.OnClickListener listener)
    {
        int padding = context.getResources().getDimensionPixelSize(R.dimen.small_padding);
        TextView button = createText(context, text, R.dimen.details_widget_text_size, android.R.color.white);
        button.setBackgroundResource(R.drawable.bg_themed_button);
        button.setPadding(padding, padding, padding, padding);
        button.setGravity(android.view.Gravity.CENTER);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = padding;
        button.setLayoutParams(params);
        return button;
    }
}
