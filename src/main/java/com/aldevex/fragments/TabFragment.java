/*
 * The tab comes in as the Parcelable "tab" argument and is read back in onCreate. onCreateView
 * builds a vertical container inside a NestedScrollView and appends each widget's view tagged with
 * its WidgetType. refreshWidget uses that tag to find a widget's view and rebuild it in the same
 * position. setAppBarExpanded needs the scroll view, so before onCreateView it only records the
 * flag.
 */
package com.aldevex.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.aldevex.R;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.ListingDetailsTab;
import com.aldevex.listingdetails.widgets.ListingDetailsWidget;

/**
 * One tab of the details screen: its widgets' views, top to bottom, in a nested scroll view that
 * scrolls with the app bar.
 */
public class TabFragment extends Fragment
{
    ListingDetailsTab tab;
    NestedScrollView scrollView;
    LinearLayout widgetContainer;
    boolean appBarExpanded;

    public static TabFragment newInstance(ListingDetailsTab tab)
    {
        TabFragment fragment = new TabFragment();
        Bundle args = new Bundle();
        args.putParcelable("tab", tab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        tab = getArguments().getParcelable("tab");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        scrollView = new NestedScrollView(inflater.getContext());
        // With fillViewport, content shorter than the tab is stretched to the tab's height.
        scrollView.setFillViewport(true);
        widgetContainer = new LinearLayout(inflater.getContext());
        widgetContainer.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.small_padding);
        widgetContainer.setPadding(padding, padding, padding, padding);
        scrollView.addView(widgetContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        for (ListingDetailsWidget widget : tab.getWidgets())
        {
            // The current child count, not the loop index, is the insert position, because widgets
            // whose createView returns null add no view.
            addWidgetView(inflater, widget, widgetContainer.getChildCount());
        }
        return scrollView;
    }

    private void addWidgetView(LayoutInflater inflater, ListingDetailsWidget widget, int index)
    {
        View view = widget.createView(inflater);
        if (view != null)
        {
            // The type tag is how refreshWidget finds the view. If two widgets share a type,
            // findViewWithTag returns the first one.
            view.setTag(widget.getWidgetType());
            widgetContainer.addView(view, index);
        }
    }

    /**
     * Told whether the app bar is expanded; a tab shown under an expanded app bar starts at its
     * top.
     */
    public void setAppBarExpanded(boolean expanded)
    {
        appBarExpanded = expanded;
        // Before onCreateView there is no scroll view, so only the flag is kept.
        if (expanded && scrollView != null)
        {
            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Rebuilds the views of this tab's widgets of the given type, e.g. after the user changed
     * what they show.
     */
    public void refreshWidget(WidgetType type)
    {
        if (widgetContainer == null || getActivity() == null)
        {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (ListingDetailsWidget widget : tab.getWidgets())
        {
            if (widget.getWidgetType() == type)
            {
                View old = widgetContainer.findViewWithTag(type);
                // The new view takes the old view's index, so it stays in place; with no old view
                // it goes to the end. For example, the old view at index 2 is removed and the
                // rebuilt one inserted at 2. If createView then returns null, the old view is gone
                // and nothing replaces it.
                int index = old != null ? widgetContainer.indexOfChild(old) : widgetContainer.getChildCount();
                if (old != null)
                {
                    widgetContainer.removeView(old);
                }
                addWidgetView(inflater, widget, index);
            }
        }
    }
}
