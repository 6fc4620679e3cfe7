/*
 * Inflates its layout into itself and keeps the current SortField, which drives both the label
 * text and the check mark in the popup. The popup lists every entry of SortUtil.SORT_FIELDS, using
 * each entry's array index as its item id and order. A pick maps the id back to the field, updates
 * the label through setSort, then posts the event, so the header is already correct when
 * subscribers react.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.events.EventBusManager;
import com.aldevex.search.SortField;
import com.aldevex.util.SortUtil;

/**
 * The header of the property list: the current sort and a button that offers the others. A pick
 * posts a SortUtil.SortEvent.
 */
public class PropertyListSortView extends LinearLayout {

    private final TextView sortLabel;
    private SortField sort;

    public PropertyListSortView(Context context, SortField sort) {
        super(context);
        // RecyclerView.LayoutParams lets the view sit directly as a full-width RecyclerView item.
        setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        inflate(context, R.layout.widget_property_list_sort, this);

        sortLabel = (TextView) findViewById(R.id.sort_label);
        findViewById(R.id.btn_sort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortMenu(v);
            }
        });

        // Fills the label from the start, before any pick.
        setSort(sort);
    }

    public void setSort(SortField sort) {
        this.sort = sort;
        sortLabel.setText(getContext().getString(R.string.sort_sorted_by, SortUtil.getSortLabel(getContext(), sort, false)));
    }

    protected void showSortMenu(View anchor) {
        PopupMenu popup = new PopupMenu(getContext(), anchor);
        Menu menu = popup.getMenu();

        // Item id and order both equal the array index, so the menu keeps the array's order and
        // onMenuItemClick can find the field by id.
        for (int i = 0; i < SortUtil.SORT_FIELDS.length; i++) {
            MenuItem item = menu.add(Menu.NONE, i, i, SortUtil.getSortLabel(getContext(), SortUtil.SORT_FIELDS[i], false));
            item.setCheckable(true);
            // Only the entry equal to the current sort is checked; with a null sort none is.
            item.setChecked(SortUtil.SORT_FIELDS[i].equals(sort));
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Valid because every item id added above is an index into SORT_FIELDS.
                SortField picked = SortUtil.SORT_FIELDS[item.getItemId()];
                setSort(picked);
                EventBusManager.post(new SortUtil.SortEvent(picked));
                // True marks the click as handled.
                return true;
            }
        });
        popup.show();
    }
}
