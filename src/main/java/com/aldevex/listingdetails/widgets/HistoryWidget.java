/*
 * Parses the "items" array into HistoryRowData entries, keeping those that have both an event and
 * a date, and renders each as a timeline row. Each row is a narrow marker column (line segment,
 * colored dot, line segment) followed by a label/value row from the base class's createRow. That
 * row holds the event on the left and the date plus an optional price on the right. Each entry's
 * dot type decides which of its two segments are visible. Hidden segments still take space, so
 * dots sit at the same offset in every row. The rows list round-trips through the parcel after the
 * base title.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.listingdetails.JsonFields;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.HistoryRowData;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * The listing's history as a timeline: {"type": "history", "title", "items": [HistoryRowData
 * JSON]}, newest first. Each row has a dot in its color; the dot type (Start, Both, End, Single)
 * tells which sides of the dot the timeline line continues.
 */
public class HistoryWidget extends ListingDetailsWidget
{
    List<HistoryRowData> rows;

    public HistoryWidget(JsonObject json, HomeAnnotation annotation)
    {
        super(json, annotation);
    }

    protected HistoryWidget(Parcel in)
    {
        super(in);
        rows = new ArrayList<HistoryRowData>();
        in.readTypedList(rows, HistoryRowData.CREATOR);
    }

    @Override
    public void fromJson(JsonObject json, HomeAnnotation annotation)
    {
        rows = new ArrayList<HistoryRowData>();
        JsonArray array = JsonFields.getArray(json, "items");
        for (int i = 0; i < array.size(); i++)
        {
            HistoryRowData row = new HistoryRowData(array.get(i).getAsJsonObject());
            // Entries lacking an event or a date are dropped, since both feed the row's text.
            if (row.getEvent() != null && row.getDate() != null)
            {
                rows.add(row);
            }
        }
    }

    public List<HistoryRowData> getRows()
    {
        return rows;
    }

    @Override
    public View createView(LayoutInflater inflater)
    {
        Context context = inflater.getContext();
        LinearLayout block = createBlock(inflater);
        // The dot is twice small_padding across, e.g. 8 px of padding gives a 16 px dot. The
        // marker column uses the same width.
        int dotSize = context.getResources().getDimensionPixelSize(R.dimen.small_padding) * 2;
        int lineWidth = context.getResources().getDimensionPixelSize(R.dimen.details_history_line_width);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.small_padding);
        for (HistoryRowData data : rows)
        {
            int color;
            try
            {
                color = data.getColor();
            }
            catch (RuntimeException e)
            {
                // A missing or unreadable dot_color draws the dot in the primary color.
                color = context.getResources().getColor(R.color.primary_color);
            }
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);

            // The marker column: line above the dot, the dot, line below it.
            LinearLayout marker = new LinearLayout(context);
            marker.setOrientation(LinearLayout.VERTICAL);
            marker.setGravity(Gravity.CENTER_HORIZONTAL);
            // A missing dot type falls back to Single, which hides both segments and draws a lone
            // dot.
            HistoryRowData.DotType type = data.getDotType() != null ? data.getDotType() : HistoryRowData.DotType.Single;
            // The upper segment shows only for End and Both. Each segment is lineWidth wide and
            // padding tall.
            marker.addView(createLine(context, color, type == HistoryRowData.DotType.End || type == HistoryRowData.DotType.Both),
                    new LinearLayout.LayoutParams(lineWidth, padding));
            View dot = new View(context);
            GradientDrawable dotShape = new GradientDrawable();
            dotShape.setShape(GradientDrawable.OVAL);
            dotShape.setColor(color);
            dot.setBackground(dotShape);
            marker.addView(dot, new LinearLayout.LayoutParams(dotSize, dotSize));
            // The lower segment shows only for Start and Both. So Start draws just the lower
            // segment, End just the upper, Both draws both and Single neither.
            marker.addView(createLine(context, color, type == HistoryRowData.DotType.Start || type == HistoryRowData.DotType.Both),
                    new LinearLayout.LayoutParams(lineWidth, padding));
            LinearLayout.LayoutParams markerParams = new LinearLayout.LayoutParams(dotSize, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The right margin spaces the dot from the text, and the text row's weight absorbs it.
            markerParams.rightMargin = padding;
            row.addView(marker, markerParams);

            // Two spaces separate the date from the price. With a null or empty price, the value
            // is the date alone.
            String value = TextUtils.isEmpty(data.getPrice()) ? data.getDate() : data.getDate() + "  " + data.getPrice();
            // Width 0 with weight 1 gives the text row all the width left after the marker column
            // and its margin.
            row.addView(createRow(context, data.getEvent(), value), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            block.addView(row);
        }
        return block;
    }

    static View createLine(Context context, int color, boolean visible)
    {
        View line = new View(context);
        line.setBackgroundColor(color);
        // INVISIBLE rather than GONE keeps the segment's height, so the dot stays in the same
        // place in its column whether or not a segment shows.
        line.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        return line;
    }

    @Override
    public WidgetType getWidgetType()
    {
        return WidgetType.History;
    }

    @Override
    public boolean isValid()
    {
        return rows != null && !rows.isEmpty();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        // Written after the base title, in the order the parcel constructor reads it.
        dest.writeTypedList(rows);
    }

    public static final Parcelable.Creator<HistoryWidget> CREATOR = new Parcelable.Creator<HistoryWidget>()
    {
        @Override
        public HistoryWidget createFromParcel(Parcel in)
        {
            return new HistoryWidget(in);
        }

        @Override
        public HistoryWidget[] newArray(int size)
        {
            return new HistoryWidget[size];
        }
    };
}
