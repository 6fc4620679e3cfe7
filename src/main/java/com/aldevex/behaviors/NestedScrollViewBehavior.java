package com.aldevex.behaviors;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;

/**
 * App bar behavior for the details screen, told whether the app bar is expanded. The header can
 * be dragged by hand only while expanded (a collapsed toolbar doesn't pull the header open), and a
 * downward fling of content that is already at its top opens the app bar.
 */
public class NestedScrollViewBehavior extends AppBarLayout.Behavior
{
    boolean expanded;

    public NestedScrollViewBehavior(boolean expanded)
    {
        this.expanded = expanded;
        setDragCallback(new DragCallback()
        {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout)
            {
                return NestedScrollViewBehavior.this.expanded;
            }
        });
    }

    public void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target,
            float velocityX, float velocityY, boolean consumed)
    {
        if (!expanded && velocityY < 0 && !target.canScrollVertically(-1))
        {
            child.setExpanded(true, true);
            return true;
        }
        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }
}
