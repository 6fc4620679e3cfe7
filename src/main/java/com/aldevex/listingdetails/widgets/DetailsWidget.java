/*
 * Parses the "rows" array into DetailsRowData entries and shows each one as a label/value row
 * built by the base class's createRow. A row's optional "action" string is kept with it. At build
 * time getAction turns that string into an Action, and only rows where the result is non-null get
 * a click listener. The rows list is written to the parcel and read back after the base title.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.listingdetails.JsonFields;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.listingdetails.models.DetailsRowData;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * Label/value facts: {"type": "details", "title", "rows": [{"label", "value", "action"}]}. A row
 * with an action ("copy", "tel:...", "mailto:...", a link) runs it on tap.
 */
public class DetailsWidget extends ListingDetailsWidget
{
    List<DetailsRowData> rows;

    public DetailsWidget(JsonObject json, HomeAnnotation annotation)
    {
        super(json, annotation);
    }

    protected DetailsWidget(Parcel in)
    {
        super(in);
        rows = new ArrayList<DetailsRowData>();
        in.readTypedList(rows, DetailsRowData.CREATOR);
    }

    @Override
    public void fromJson(JsonObject json, HomeAnnotation annotation)
    {
        rows = new ArrayList<DetailsRowData>();
        JsonArray array = JsonFields.getArray(json, "rows");
        for (int i = 0; i < array.size(); i++)
        {
            // Each element must be a JSON object; Gson's getAsJsonObject throws otherwise.
            JsonObject row = array.get(i).getAsJsonObject();
            String label = JsonFields.getString(row, "label");
            String value = JsonFields.getString(row, "value");
            // Rows missing either a label or a value are skipped. The action field is optional and
            // is passed along as read.
            if (label != null && value != null)
            {
                rows.add(new DetailsRowData(label, value, JsonFields.getString(row, "action")));
            }
        }
    }

    public List<DetailsRowData> getRows()
    {
        return rows;
    }

    @Override
    public View createView(LayoutInflater inflater)
    {
        final Context context = inflater.getContext();
        LinearLayout block = createBlock(inflater);
        for (DetailsRowData data : rows)
        {
            LinearLayout row = createRow(context, data.first, data.second);
            final Action action = data.getAction();
            // Rows without a usable action get no listener, so tapping them does nothing.
            if (action != null)
            {
                row.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The final local gives each listener its own row's action.
                        action.perform(context);
                    }
                });
            }
            block.addView(row);
        }
        return block;
    }

    @Override
    public WidgetType getWidgetType()
    {
        return WidgetType.Details;
    }

    @Override
    public boolean isValid()
    {
        // Empty when the array was empty or every row lacked a label or a value.
        return rows != null && !rows.isEmpty();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        // Written after the base title, in the order the parcel constructor reads it.
        dest.writeTypedList(rows);
    }

    public static final Parcelable.Creator<DetailsWidget> CREATOR = new Parcelable.Creator<DetailsWidget>()
    {
        @Override
        public DetailsWidget createFromParcel(Parcel in)
        {
            return new DetailsWidget(in);
        }

        @Override
        public DetailsWidget[] newArray(int size)
        {
            return new DetailsWidget[size];
        }
    };
}
