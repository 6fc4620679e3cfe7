/*
 * RecyclerView that stops intercepting a gesture once its total horizontal travel since
 * ACTION_DOWN exceeds its total vertical travel, so horizontal drags stay with the child views.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class VerticalScrollRecyclerView extends RecyclerView {
	private float totalDy;
	private float totalDx;
	private float lastX;
	private float lastY;

	public VerticalScrollRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {

		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			totalDy = 0;
			totalDx = 0;
			lastX = e.getX();
			lastY = e.getY();
			break;

		case MotionEvent.ACTION_MOVE:
			float curX = e.getX();
			float curY = e.getY();
			// Absolute steps are summed, so back-and-forth motion counts. Example: steps (5,2)
			// then (1,6) total dx 6 and dy 8, so the gesture goes to super.
			float dx = Math.abs(curX - lastX);
			float dy = Math.abs(curY - lastY);

			totalDx += dx;
			totalDy += dy;
			lastX = curX;
			lastY = curY;

			if (totalDx > totalDy) {
				// Returns without calling super, so this event is not intercepted.
				return false;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		default:
			// do nothing
			break;
		}

		return super.onInterceptTouchEvent(e);
	}

}
