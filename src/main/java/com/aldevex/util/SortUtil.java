package com.aldevex.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.search.PropertyField;
import com.aldevex.search.SortField;

/**
 * The sort of the results list: the choices offered, their labels, and the one chosen, kept in
 * the app preferences.
 */
public class SortUtil {

    /**
     * Posted when the user picks a sort for the results list.
     */
    public static class SortEvent {
        private final SortField sortField;

        public SortEvent(SortField sortField) {
            this.sortField = sortField;
        }

        public SortField getSortField() {
            return sortField;
        }
    }

    /**
     * The sorts the list offers, in menu order.
     */
    public static final SortField[] SORT_FIELDS = {
            new SortField(PropertyField.PRICE.getName(), SortField.SortOrder.DESCENDING),
            new SortField(PropertyField.PRICE.getName(), SortField.SortOrder.ASCENDING),
            new SortField(PropertyField.LISTING_DATE.getName(), SortField.SortOrder.DESCENDING),
            new SortField(PropertyField.LISTING_DATE.getName(), SortField.SortOrder.ASCENDING),
            new SortField(PropertyField.SQR_FOOTAGE.getName(), SortField.SortOrder.DESCENDING),
            new SortField(PropertyField.SQR_FOOTAGE.getName(), SortField.SortOrder.ASCENDING),
            new SortField(PropertyField.PROPERTY_STATUS.getName(), SortField.SortOrder.ASCENDING)
    };

    /**
     * The sort chosen last, or the first offered one.
     */
    public static SortField getSort() {
        SharedPreferences prefs = BaseApplication.getAppPrefs();
        String key = prefs.getString("listSortField", null);
        String order = prefs.getString("listSortOrder", null);

        for (SortField field : SORT_FIELDS) {
            if (field.key.equals(key) && field.order.name().equals(order)) {
                return field;
            }
        }
        return SORT_FIELDS[0];
    }

    public static void setSort(SortField sortField) {
        BaseApplication.getAppPrefs().edit()
                .putString("listSortField", sortField.key)
                .putString("listSortOrder", sortField.order.name())
                .apply();
    }

    /**
     * The field's name with the direction, e.g. "Price: high to low", or the name alone, e.g.
     * "Price", for a short label.
     */
    public static String getSortLabel(Context context, SortField sortField, boolean shortLabel) {
        PropertyField field = PropertyField.fromString(sortField.key);
        boolean descending = sortField.order == SortField.SortOrder.DESCENDING;
        int nameRes;
        int orderRes;

        switch (field) {
            case PRICE:
                nameRes = R.string.sort_price;
                orderRes = descending ? R.string.sort_high_to_low : R.string.sort_low_to_high;
                break;
            case LISTING_DATE:
                nameRes = R.string.sort_listing_date;
                orderRes = descending ? R.string.sort_newest_first : R.string.sort_oldest_first;
                break;
            case SQR_FOOTAGE:
                nameRes = R.string.sort_square_feet;
                orderRes = descending ? R.string.sort_largest_first : R.string.sort_smallest_first;
                break;
            case PROPERTY_STATUS:
                nameRes = R.string.sort_status;
                orderRes = 0;
                break;
            default:
                return sortField.key;
        }

        String label = context.getString(nameRes);
        if (!shortLabel && orderRes != 0) {
            label = context.getString(R.string.sort_label_with_order, label, context.getString(orderRes));
        }
        return label;
    }
}
