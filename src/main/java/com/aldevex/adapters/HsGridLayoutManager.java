package com.aldevex.adapters;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

/**
 * A grid layout manager whose smooth scrolls each use a fresh scroller with a capped duration.
 */
public class HsGridLayoutManager extends GridLayoutManager {
  private LinearSmoothScroller smoothScroller;
  
  public HsGridLayoutManager( Context context, int spanCount ) {
    super( context, spanCount );
    smoothScroller = createSmoothScroller( context );
  }

  private LinearSmoothScroller createSmoothScroller( Context context ) {
    return new LinearSmoothScroller( context ) {
      @Override
      public PointF computeScrollVectorForPosition( int targetPosition ) {
        return HsGridLayoutManager.this.computeScrollVectorForPosition( targetPosition );
      }
      
      @Override
      protected int calculateTimeForScrolling( int numPixels ) {
        int time = super.calculateTimeForScrolling( numPixels );
        // For example, a computed 900 becomes 300, while 120 stays 120, so far targets take no
        // longer than the cap.
        return Math.min( 300, time );   // control the absolute speed of the animation
      }
    };
  }

  @Override
  public void smoothScrollToPosition( RecyclerView recyclerView, RecyclerView.State state, int position ) {
    // A new scroller instance is created on each call, since a scroller cannot be reused.
    smoothScroller = createSmoothScroller( recyclerView.getContext() );
    smoothScroller.setTargetPosition( position );
    startSmoothScroll( smoothScroller );
  }

  @Override
  public boolean supportsPredictiveItemAnimations() {
    return true;
  }

}
