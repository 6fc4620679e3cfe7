package com.aldevex.listingdetails;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.ViewGroup;

/**
 * Behavior of a panel laid over the details screen: it is measured to fit between its top margin
 * and the bottom of the coordinator, so a taller panel scrolls inside rather than running off the
 * screen, and it doesn't move with the app bar.
 */
public class OverlayBehavior extends CoordinatorLayout.Behavior<View>
{
    public OverlayBehavior()
    {
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed,
            int parentHeightMeasureSpec, int heightUsed)
    {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
        int available = View.MeasureSpec.getSize(parentHeightMeasureSpec) - params.topMargin - params.bottomMargin;
        if (available <= 0)
        {
            return false;
        }
        int heightSpec = params.height == ViewGroup.LayoutParams.MATCH_PARENT
                ? View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(parentHeightMeasureSpec), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(parentHeightMeasureSpec), View.MeasureSpec.AT_MOST);
        parent.onMeasureChild(child, parentWidthMeasureSpec, widthUsed, heightSpec, 0);
        return true;
    }
}
