package com.aldevex.listingdetails;

import android.support.design.widget.AppBarLayout;

/**
 * Reports the app bar's state when it changes: EXPANDED when fully open, COLLAPSED once it is
 * within offsetPx of fully collapsed, IDLE in between.
 */
public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener
{
    public enum State
    {
        EXPANDED, COLLAPSED, IDLE
    }

    final int offsetPx;
    State currentState;

    public AppBarStateChangeListener(int offsetPx)
    {
        this.offsetPx = offsetPx;
    }

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
    {
        State state;
        if (verticalOffset == 0)
        {
            state = State.EXPANDED;
        }
        else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange() - offsetPx)
        {
            state = State.COLLAPSED;
        }
        else
        {
            state = State.IDLE;
        }
        if (state != currentState)
        {
            currentState = state;
            onStateChanged(appBarLayout, state);
        }
    }

    public abstract void onStateChanged(AppBarLayout appBarLayout, State state);
}
