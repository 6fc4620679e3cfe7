package com.aldevex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/**
 * List adapter for rows loaded from the MLS API; subclasses hold the rows and build the views
 * with the inflater.
 */
public abstract class BaseApiAdapter extends BaseAdapter {

    protected final LayoutInflater inflater;

    public BaseApiAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
