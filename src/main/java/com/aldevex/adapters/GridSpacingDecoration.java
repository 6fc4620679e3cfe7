package com.aldevex.adapters;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even gaps between the cells of a grid whose items may span several columns: horizontalSpacing
 * between neighbours in a row and verticalSpacing between rows, and with includeEdge the same
 * gaps along the grid's outer edges.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration
{
    final int spanCount;
    final int verticalSpacing;
    final int horizontalSpacing;
    final boolean includeEdge;

    public GridSpacingDecoration(int spanCount, int verticalSpacing, int horizontalSpacing, boolean includeEdge)
    {
        this.spanCount = spanCount;
        this.verticalSpacing = verticalSpacing;
        this.horizontalSpacing = horizontalSpacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION)
        {
            return;
        }
        int spanIndex = position % spanCount;
        int spanSize = 1;
        int row = position / spanCount;
        if (parent.getLayoutManager() instanceof GridLayoutManager)
        {
            GridLayoutManager.SpanSizeLookup lookup = ((GridLayoutManager) parent.getLayoutManager()).getSpanSizeLookup();
            spanIndex = lookup.getSpanIndex(position, spanCount);
            spanSize = lookup.getSpanSize(position);
            row = lookup.getSpanGroupIndex(position, spanCount);
        }
        // Each column boundary gets its share of the gap, so cells of any span line up evenly.
        if (includeEdge)
        {
            outRect.left = horizontalSpacing - spanIndex * horizontalSpacing / spanCount;
            outRect.right = (spanIndex + spanSize) * horizontalSpacing / spanCount;
            outRect.top = row == 0 ? verticalSpacing : 0;
            outRect.bottom = verticalSpacing;
        }
        else
        {
            outRect.left = spanIndex * horizontalSpacing / spanCount;
            outRect.right = horizontalSpacing - (spanIndex + spanSize) * horizontalSpacing / spanCount;
            outRect.top = row > 0 ? verticalSpacing : 0;
        }
    }
}
