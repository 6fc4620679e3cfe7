/*
 * Lays children out left to right in rows, starting a new row when the next child would pass the
 * right padding or when the previous child asks for a break. onMeasure does all the placement and
 * stores each child's position in its FlowLayout.LayoutParams; onLayout only applies those stored
 * positions, so layout must follow measure. A child's own spacing overrides the layout's
 * horizontal spacing, and drawChild marks spacing and breaks with small line guides.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.R;

public class FlowLayout extends ViewGroup {

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int spacing;
		public boolean breakLine;

		// layout coords
		int posX, posY;

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);

			TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.FlowLayout_LayoutParams);
			try {
				// Gives -1 when the attribute is absent, which onMeasure reads as a signal to use
				// the layout's horizontalSpacing.
				spacing = a.getDimensionPixelSize(
                        R.styleable.FlowLayout_LayoutParams_layout_horizontalSpacing, -1);
				breakLine = a.getBoolean(R.styleable.FlowLayout_LayoutParams_layout_breakLine, false);
			}
			finally {
				a.recycle();
			}
		}

		/**
		 * spacing keeps its default of 0 here, so children built this way get no horizontal gap
		 * instead of horizontalSpacing.
		 */
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}

	private Paint linePaint;

	private int horizontalSpacing;
	private int verticalSpacing;

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return createDefaultLayoutParams();
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return createLayoutParams(attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return copyLayoutParams(p);
	}

	public FlowLayout(Context context) {
		this(context, null);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
		try {
			horizontalSpacing = a.getDimensionPixelSize(
                    R.styleable.FlowLayout_horizontalSpacing, 0);
			verticalSpacing = a.getDimensionPixelSize(
                    R.styleable.FlowLayout_verticalSpacing, 0);
		}
		finally {
			a.recycle();
		}
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setColor(0xFF0000);
		linePaint.setStrokeWidth(2.0f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Marks the right edge of the usable row, e.g. a 100 px spec with 8 px of right padding
		// lets rows fill to x = 92.
		int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
		// With an unspecified width there is no limit, so everything stays on one row and
		// breakLine flags are ignored.
		boolean growHeight = MeasureSpec.getMode(widthMeasureSpec)
                != MeasureSpec.UNSPECIFIED;

		int maxWidth = 0;
		int posX = getPaddingLeft();
		int posY = getPaddingTop();
		int spacingX = 0;
		int rowHeight = 0;
		int count = getChildCount();
		boolean breakline = false;
		boolean newLine = false;

		for (int ix = 0; ix < count; ++ix) {
			View child = getChildAt(ix);
			newLine = false;

			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();

			// A child after the first in its row wraps when its right edge would pass the limit;
			// the first child in a row never wraps, even if it is wider. With no padding, width
			// 100, spacing 10 and three 40 px children, the first two take x = 0 and 50; the third
			// would end at 140, so it starts a new row and the first row's width is 100 - 10 = 90.
			if (growHeight && (breakline || (posX > getPaddingLeft()
                    && posX + child.getMeasuredWidth() > width))) {
				posY += rowHeight + verticalSpacing;
				maxWidth = Math.max(maxWidth, posX - spacingX);
				posX = getPaddingLeft();
				rowHeight = 0;
				newLine = true;
			}

			// The spacing is added after this child and taken back off when a row is finished, so
			// no trailing gap counts toward the width.
			spacingX = (lp.spacing >= 0 ? lp.spacing : horizontalSpacing);

			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());

			lp.posX = posX;
			lp.posY = posY;

			posX += child.getMeasuredWidth() + spacingX;
			// breakLine acts on the next child, ending the row after this one.
			breakline = lp.breakLine;
		}

		maxWidth = Math.max(maxWidth, posX - spacingX);
		maxWidth += getPaddingRight();
		int maxHeight = posY + rowHeight + getPaddingBottom();

		// resolveSize fits the content size to the parent's constraints.
		setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec),
                resolveSize(maxHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		for (int ix = 0; ix < count; ++ix) {
			View child = getChildAt(ix);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			child.layout(lp.posX, lp.posY,
                    lp.posX + child.getMeasuredWidth(),
                    lp.posY + child.getMeasuredHeight());
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// After each child draws, its trailing spacing gets a horizontal bar with 8 px end ticks,
		// and a break gets a 6 px hook at the child's right edge.
		boolean result = super.drawChild(canvas, child, drawingTime);
		LayoutParams lp = (LayoutParams) child.getLayoutParams();
		float x, y0, y1, y;

		if (lp.spacing > 0) {
			x = child.getRight();
			y = child.getTop() + child.getHeight()/2.0f;
			y0 = y - 4.0f;
			y1 = y + 4.0f;
			canvas.drawLine(x, y0, x, y1, linePaint);
			canvas.drawLine(x, y, x + lp.spacing, y, linePaint);
			x += lp.spacing;
			canvas.drawLine(x, y0, x, y1, linePaint);
		}

		if (lp.breakLine) {
			x = child.getRight();
			y0 = child.getTop() + child.getHeight()/2.0f;
			y = y0 + 6.0f;
			canvas.drawLine(x, y0, x, y, linePaint);
			x += 6.0f;
			canvas.drawLine(x - 6.0f, y, x, y, linePaint);
		}
		return result;
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Only FlowLayout.LayoutParams pass, which keeps the casts in measure, layout and drawing
		// valid; other params go through generateLayoutParams.
		return p instanceof LayoutParams;
	}

	protected LayoutParams createDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	public LayoutParams createLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	protected LayoutParams copyLayoutParams(ViewGroup.LayoutParams lp) {
		// Only width and height carry over; spacing and breakLine take the defaults of the size
		// constructor.
		return new LayoutParams(lp.width, lp.height);
	}
}
