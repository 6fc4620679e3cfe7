/*
 * Hosts a handle view and a required content view inside a horizontal LinearLayout it builds
 * itself, and slides that layout between anchor offsets. The anchor values can be fractions or
 * density-scaled pixel sizes. onMeasure turns those values into left offsets and sizes the content
 * to the span between anchors, and onLayout places the layout at the current anchor's offset.
 * onInterceptTouchEvent decides for each gesture whether to take it and feeds a
 * GestureDetectorCompat, whose callbacks drag, fling or tap the pane. Moves to an anchor run on a
 * ScrollerCompat advanced in computeScroll, and a posted runnable then commits the nearest anchor,
 * updates visibility and background, and notifies the position listener.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewGroupCompat;
import android.support.v4.widget.ScrollerCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.aldevex.AppResources;
import com.aldevex.util.Logger;

import java.util.ArrayList;

/**
 * A pane that slides horizontally between anchor positions, with an optional handle view.
 */
public class HorizontalSlidingPane extends ViewGroup implements GestureDetector.OnGestureListener {

	private static final String TAG = "HorizontalSlidingPane";
	
	/**
	 * IGNORE_EVENT keeps the gesture detector out of a gesture that belongs to inner views or lies
	 * outside the pane, DRAGGING makes this view consume events, and SETTLING marks a scroller
	 * animation that computeScroll advances.
	 */
	private enum ScrollState { IDLE, DRAGGING, SETTLING, IGNORE_EVENT };
	private enum ScrollDirection { SCROLL_NONE, SCROLL_VERTICAL, SCROLL_HORIZONTAL };
	/**
	 * Filter for findNearestAnchor: LEFT accepts only offsets at or left of the position, RIGHT
	 * only those at or right of it.
	 */
	private enum Direction { ANY, LEFT, RIGHT };
	
	public interface OnPanePositionChangedListener {
		/**
		 * Receives the current anchor index on every setCurrentAnchor call, including calls that
		 * keep the same index.
		 */
		public void onPanePositionChanged(int anchorIndex);
	}
	
	public interface OnPaneDraggedListener {
		/**
		 * Called once per drag, when a mostly horizontal move first passes touchSlop, with the
		 * anchor the drag started from.
		 */
		public void onPaneDragStarted(int anchorIndex);
		/**
		 * Called with the target anchor after a release while dragging or after a fling that found
		 * an anchor.
		 */
		public void onPaneDragEnded(int anchorIndex);
	}
	
	public static interface OnPaneSizeChangedListener {
		public void onPaneSizeChanged(int newWidth, int newHeight);
	}
	
	public static interface OnPaneBackgroundClickedListener {
		public void onPaneBackgroundClicked(int x, int y);
	}

	private int handleResId;
	private int contentResId;	
	private int openBackgroundColor = Color.TRANSPARENT;
	
	/**
	 * Raw anchor values: values from 0 to 1 are fractions of the usable width, larger values are
	 * pixel sizes, and negative values mean the content's measured width.
	 */
	private ArrayList<Float> anchorPositions;
	/**
	 * Left edge of paneLayout in pixels for each anchor, with at least two slots so that an empty
	 * anchor list can still get the pair of offsets that onMeasure fills in.
	 */
	private int[] anchorOffsets;	
	private int minAnchorOffset;
	private int maxAnchorOffset;
	private int currentAnchorIndex;
	private int handleMargin;
	/**
	 * When true, onLayout leaves paneLayout at its present left instead of the current anchor's
	 * offset; setCurrentAnchorIndex sets it and animateToAnchor clears it.
	 */
	private boolean useCurrentLeft;
	
	private View handleView;	
	private ViewGroup paneLayout;
	private View contentView;
	private LinearLayout.LayoutParams contentLayoutParams;
	private View spacerView;	
	private int handleWidth;
	
	private GestureDetectorCompat gestureDetector;
	private OnPanePositionChangedListener positionListener;
	private OnPaneDraggedListener draggedListener;
	private OnPaneSizeChangedListener sizeListener;
	private OnPaneBackgroundClickedListener backgroundClickListener;
	private boolean areViewsAnimating;
	/**
	 * Fraction of the visible content width, measured from the current anchor, inside which a
	 * touch on the content is intercepted as a drag; zero turns this off.
	 */
	private float leftDragMargin;
	private int leftDragLimit;
	private ScrollerCompat scroller;
	private ScrollState scrollState = ScrollState.IDLE;
	private ScrollDirection scrollDirection;
	/**
	 * Set on ACTION_DOWN outside the content while an open background colour is shown at an anchor
	 * above 0, so that the following tap is routed to the background.
	 */
	private boolean tapOnBackground;	
	private int touchSlop;
	private int downX;
	private int downY;

	private Runnable settleRunnable;
		
	static class SlidingPaneSavedState extends BaseSavedState {
		int anchorIndex;
		
		SlidingPaneSavedState(Parcelable superState) {
			super(superState);
		}
		
		SlidingPaneSavedState(Parcel in) {
			super(in);
			anchorIndex = in.readInt();
		}

		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(anchorIndex);
		}
		
		public static final Parcelable.Creator<SlidingPaneSavedState> CREATOR
					= new Parcelable.Creator<SlidingPaneSavedState>() {					
			@Override
			public SlidingPaneSavedState createFromParcel(Parcel source) {
				return new SlidingPaneSavedState(source);		
			}
			
			@Override
			public SlidingPaneSavedState[] newArray(int size) {
				return new SlidingPaneSavedState[size];
			}
		};		
	}
	
	public HorizontalSlidingPane(Context context) {
		this(context, null, 0);
	}
	
	public HorizontalSlidingPane(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HorizontalSlidingPane(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, AppResources.styleable.HorizontalSlidingPane, defStyle, 0);
		
		// Look up required layout attributes
		handleResId = a.getResourceId(AppResources.styleable.HorizontalSlidingPane_android_handle, 0);
		contentResId = a.getResourceId(AppResources.styleable.HorizontalSlidingPane_android_content, 0);
		
		// The content child is required, while the handle may be left unset.
		if (contentResId == 0) {
			throw new IllegalArgumentException("The content attribute is required and must refer to a valid child.");
		}			

		if (handleResId == contentResId) {
			throw new IllegalArgumentException("The content and handle attributes must refer to different children.");
		}
		
		// Read the open background color and the anchor points
		openBackgroundColor = a.getColor(AppResources.styleable.HorizontalSlidingPane_openBackgroundColor, Color.TRANSPARENT);
		
		float density = context.getResources().getDisplayMetrics().density;		
		// No width exists yet, so setAnchorPoints leaves every offset at zero here; onMeasure
		// recomputes them once a width is known.
		ArrayList<Float> anchors = parseAnchorPositions(a.getString(AppResources.styleable.HorizontalSlidingPane_anchorPositions), density);		
		setAnchorPoints(anchors);
		
		handleMargin = (int)a.getDimension(AppResources.styleable.HorizontalSlidingPane_handleMargin, 0);
		
		a.recycle();
		
		currentAnchorIndex = 0;
		
		// Keeps all pointers of a gesture in one event stream instead of splitting them among
		// children.
		ViewGroupCompat.setMotionEventSplittingEnabled(this, false);
				
		gestureDetector = new GestureDetectorCompat(getContext(), this);
		
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		// Half the platform slop starts drags sooner; the same value also widens the hit area
		// around the handle.
		touchSlop = configuration.getScaledTouchSlop() / 2;
		
		scroller = ScrollerCompat.create(context);
		
		// Runs after a settle animation ends and picks the anchor nearest the final left edge, so
		// that setCurrentAnchor updates visibility, background and the listener outside the frame
		// that computeScroll is drawing.
		settleRunnable = new Runnable() {
			public void run() {
				int index = findNearestAnchor(paneLayout.getLeft(), Direction.ANY);
				setCurrentAnchor(index);
			}
		};
	}

	@Override
	public Parcelable onSaveInstanceState() {
		
		Parcelable superState = super.onSaveInstanceState();
		
		SlidingPaneSavedState ss = new SlidingPaneSavedState(superState);
		// Only the anchor index is saved; the next layout pass places the pane at that anchor's
		// offset.
		ss.anchorIndex = getCurrentAnchorIndex();
		
		return ss;
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SlidingPaneSavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SlidingPaneSavedState ss = (SlidingPaneSavedState)state;

		super.onRestoreInstanceState(ss.getSuperState());
		
		currentAnchorIndex = ss.anchorIndex;
	}

	public float[] getAnchorPositions() {
		// Unboxes into a new array, so changes to the returned array do not reach the pane's list.
		int length = anchorPositions.size();
		float[] positions = new float[length];
		
		for (int i = 0; i < length; i++) {
			positions[i] = anchorPositions.get(i).floatValue();
		}
		
		return positions;
	}
	
	public void setAnchorPoints(final float[] anchorPositionArray) {
		ArrayList<Float> positions = new ArrayList<Float>((anchorPositionArray != null) ? anchorPositionArray.length : 0);
		
		if (anchorPositionArray != null) {
			int length = anchorPositionArray.length;
			
			for (int i = 0; i < length; i++) {
				positions.add(Float.valueOf(anchorPositionArray[i]));
			}
		}
		
		setAnchorPoints(positions);
	}		
	
	public void setAnchorPoints(ArrayList<Float> anchors) {
		// The given list is kept, not copied. A null becomes an empty list, which makes onMeasure
		// derive two anchors from the content width.
		anchorPositions = (anchors == null)?(new ArrayList<Float>()):anchors;
		anchorOffsets = new int[Math.max(anchorPositions.size(), 2)];		
		
		int leftEdge = getPaddingLeft();
		int rightEdge = getWidth() - getPaddingRight();
		
		computeAnchorOffsets(leftEdge, rightEdge, handleWidth);		
		
		// Keeps later reads of anchorOffsets in bounds; a shorter list can move the current anchor
		// to the last slot.
		currentAnchorIndex = Math.min(currentAnchorIndex, anchorOffsets.length - 1);
		
		requestLayout();
	}
	
	public int getCurrentAnchorIndex() {
		return currentAnchorIndex;
	}
	
	public void setCurrentAnchorIndex(int index) {
		useCurrentLeft = true;
		setCurrentAnchor(index);
	}
	
	public int getAnchorCount() {
		return anchorPositions.size();
	}
	
	public boolean isCurrentAnchor(int index) {
		return index == currentAnchorIndex;
	}
	
	public float getLeftDragMargin() {
		return leftDragMargin;
	}
	
	public void setLeftDragMargin(float leftMargin) {
		leftDragMargin = leftMargin;
	}
	
	/**
	 * Get the max content size to use 
	 * when choosing anchor size values 
	 */
	public int getMaxContentSize() {
		// E.g. width 1000, last offset 0 and handle 50 give 950.
		return getWidth() - anchorOffsets[anchorOffsets.length - 1] - handleWidth;
	}
	
	/**
	 * Animate to the specified anchor position.
	 * 
	 * @param anchorIndex The anchor position to display.
	 */
	public void showAnchor(int anchorIndex) {
		setChildVisibility(VISIBLE);
		animateToAnchor(anchorIndex, 0);
	}
	
	/**
	 * Opens the sliding panel to reveal all content that fits on screen.
	 */
	public void open() {
		open(true);
	}
	
	/**
	 * Opens the sliding panel to reveal all content that fits on screen.
	 * 
	 * @param animated If true, an animation will be used to open the panel.
	 */
	public void open(boolean animated) {
		animateToAnchor(0, 0, animated);
	}
	
	/**
	 * Returns true if there is content hidden in the panel pane.
	 */
	public boolean hasHiddenContent() {
		// With a list entry for the index, any value above zero counts as hidden content. Past the
		// list, which happens with the two synthesized offsets, the offset is compared with the
		// position that leaves only the handle showing.
		if (anchorPositions.size() > currentAnchorIndex) {
			return anchorPositions.get(currentAnchorIndex).floatValue() > 0;
		} else {
			return anchorOffsets[currentAnchorIndex] < (getWidth() - getPaddingRight() - handleWidth);
		}
	}
	
	/**
	 * Gets the handle view
	 */
	public View getHandle() {
		return handleView;
	}
	
	public void setOnPanePositionChangedListener(OnPanePositionChangedListener listener) {
		positionListener = listener;
	}
	
	public void setOnPaneDraggedListener(OnPaneDraggedListener listener) {
		draggedListener = listener;
	}
	
	public void setOnPaneSizeChangedListener(OnPaneSizeChangedListener listener) {
		sizeListener = listener;
	}
	
	public void setOnPaneBackgroundClickedListener(OnPaneBackgroundClickedListener listener) {
		backgroundClickListener = listener;
	}
	
	/**
	 * While set, layout passes leave the pane where it is.
	 */
	public void setAreViewsAnimating(boolean value) {
		areViewsAnimating = value;
	}
	
	/**
	 * Parses a comma separated list of anchors, given either as percentages
	 * or as sizes that are scaled by the density.
	 */
	protected ArrayList<Float> parseAnchorPositions(String text, float density) {
		ArrayList<Float> anchors = new ArrayList<Float>();
		
		if (!TextUtils.isEmpty(text)) {
			text = text.trim();
			
			// The regex splits on commas and absorbs the whitespace around them; the earlier trim
			// removes outer spaces. E.g. "25%, 100, 0.4" at density 2 yields 0.25 and 200.0, and
			// 0.8 is dropped.
			String[] anchorStrings = TextUtils.split(text, "\\s*,\\s*");
			
			for (String anchorString : anchorStrings) {
				if (anchorString.length() > 0) {
					float anchor;
					
					if (anchorString.endsWith("%")) {
						try {
							anchor = Float.parseFloat(anchorString.substring(0, anchorString.length() - 1)) / 100.0f;
							
							// Percentages outside 0 to 100 are skipped.
							if (anchor < 0 || anchor > 1.0f) {
								continue;
							}
						} catch (NumberFormatException e) {
							Logger.warn(TAG, "Invalid sliding panel anchor percent value: " + anchorString);
							continue;
						}
					} else {
						try {
							anchor = Float.parseFloat(anchorString) * density;
							
							// A nonzero scaled size at or under 1 would later be read as a
							// fraction, so it is skipped, which also drops every negative size. A
							// size of zero stays and acts like 0%.
							if (anchor != 0 && anchor <= 1.0f) {
								continue;
							}
						} catch (NumberFormatException e) {
							Logger.warn(TAG, "Invalid sliding panel anchor size value: " + anchorString);
							continue;
						}						
					}
					
					// Boxed Float equality drops repeats and keeps the first occurrence in order.
					if (!anchors.contains(anchor)) {
						anchors.add(anchor);
					}
				}
			}
		}
		
		return anchors;
	}
	
	/**
	 * Returns the anchor whose offset is closest to position among those the direction allows, or
	 * -1 if none qualifies. E.g. offsets 950, 475, 0 with position 600 and LEFT give index 1
	 * (distance 125).
	 */
	int findNearestAnchor(int position, Direction direction) {
		int index = -1;
		float shortestDistance = 0;
		
		// Any position at or right of the first offset resolves to 0 without applying the
		// direction filter.
		if (position >= anchorOffsets[0]) {
			// At or beyond the first anchor
			index = 0;
		} else {		
			int r = anchorOffsets.length - 1;
			
			for (r = anchorOffsets.length - 1; r >= 0; r--) {
				int point = anchorOffsets[r];
				
				if (((direction == Direction.LEFT) && (point > position))
				  || ((direction == Direction.RIGHT) && (point < position))) {
					continue;
				}
				
				float distance = Math.abs(point - position);
				
				// Strict comparison in the descending loop gives ties to the higher index.
				if (index < 0 || distance < shortestDistance) {
					index = r;
					shortestDistance = distance;
				}
			}
		}
		
		return index;
	}
	
	@Override
	protected void onFinishInflate() {
		handleView = findViewById(handleResId);
		contentView = findViewById(contentResId);
		
		if (contentView == null) {
			throw new IllegalArgumentException("The content attribute is must refer to an existing child.");
		}
		
		// A spacer is only added with more than two anchors.
		if (anchorPositions.size() > 2) {
			spacerView = new View(getContext());
		}
		
		paneLayout = createLayout(handleView, contentView, spacerView);
		
		// Reused by onMeasure, which rewrites its width on every pass before applying it to the
		// content.
		contentLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	/**
	 * Detaches every child first, because a view that has a parent cannot be added to another,
	 * then re-adds handle and content to one horizontal LinearLayout that becomes this pane's only
	 * child. The handle keeps its XML width and height, so it needs layout params.
	 */
	protected ViewGroup createLayout(View handle, View content, View spacer) {
		
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setClickable(false);
		
		removeAllViews();
		
		if (handle != null) {
			ViewGroup.LayoutParams handleParams = handle.getLayoutParams();
			
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					handleParams.width,
					handleParams.height);
			
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
			layoutParams.rightMargin = handleMargin;
			// A negative left margin paired with an equal right margin shifts the handle left by
			// handleMargin without changing the total width it takes.
			layoutParams.leftMargin = -handleMargin;
			
			layout.addView(handle, layoutParams);
		}
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
		
		layout.addView(content, layoutParams);
		
		if (spacer != null) {
			// The spacer takes over the pane's background and the pane's own is cleared, so the
			// background slides with the layout behind the content.
			spacer.setBackgroundDrawable(getBackground());
			this.setBackgroundDrawable(null);
			
			layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
			
			layoutParams.weight = 1.0f;
			
			layout.addView(spacer, layoutParams);
		}
		
		addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		return layout;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);		
		
		// Both sizes feed the anchor offsets and the content height, so they must be definite.
		if (widthMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.UNSPECIFIED) {
			throw new RuntimeException("HorizontalSlidingPane cannot have UNSPECIFIED dimensions");
		}
		
		if (handleView != null) {
			// The handle is measured first because handleWidth narrows the usable width for every
			// anchor offset.
			measureChild(handleView, widthMeasureSpec, heightMeasureSpec);
			
			handleWidth = handleView.getMeasuredWidth();
		}
			
		int contentHeight = heightSize - getPaddingTop() - getPaddingBottom();
						
		int contentWidthSpec;
		int contentHeightSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY);		
				
		int contentWidth;
		
		if (anchorPositions.size() > 0) {		
			// The spacer gets the full pane width on top of the content, and its weight fills that
			// extra space.
			int spacerWidth = (spacerView == null) ? 0 : widthSize;
			int leftEdge = getPaddingLeft();
			int rightEdge = widthSize - getPaddingRight();
			
			computeAnchorOffsets(leftEdge, rightEdge, handleWidth);
			
			// Content spans from the first anchor to the current one,
			// or to the last anchor while the pane is fully open.
			contentWidth = (currentAnchorIndex > 0) 
					? anchorOffsets[0] - anchorOffsets[Math.max(currentAnchorIndex, 1)]
					: anchorOffsets[0] - anchorOffsets[anchorOffsets.length - 1];
			
			// E.g. offsets 950, 475, 0 give a content width of 475 at index 1 and 950 at index 0.
			contentLayoutParams.width = contentWidth;
			
			// The spacer, if present, takes the remaining width
			contentWidthSpec = MeasureSpec.makeMeasureSpec(contentWidth + spacerWidth, MeasureSpec.EXACTLY);
		} else {
			contentWidth = widthSize - getPaddingLeft() - getPaddingRight() - handleWidth;
			contentLayoutParams.width = LayoutParams.WRAP_CONTENT;
			
			// Without anchors, the content wraps up to the space left beside the handle.
			contentWidthSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST);
		}		
		
		contentView.setLayoutParams(contentLayoutParams);
		paneLayout.measure(contentWidthSpec, contentHeightSpec);
		
		if (anchorPositions.size() == 0) {			
			// Without anchors, offset 0 puts the handle at the right edge with the content off
			// screen, and offset 1 sits the content's measured width further left.
			maxAnchorOffset = widthSize - getPaddingRight() - handleWidth;
			minAnchorOffset = maxAnchorOffset - contentView.getMeasuredWidth();
			
			anchorOffsets[0] = maxAnchorOffset;
			anchorOffsets[1] = minAnchorOffset;			
		}
		
		setMeasuredDimension(widthSize, heightSize);
		
		// E.g. width 1000, offset 475, handle 50 and margin 0.2 give 475 * 0.2 = 95, so the limit
		// is 570.
		if (leftDragMargin > 0 && currentAnchorIndex > 0) {
			int contentSize = widthSize - anchorOffsets[currentAnchorIndex] - handleWidth;
			leftDragLimit = anchorOffsets[currentAnchorIndex] + (int)(contentSize * leftDragMargin);
		} else if (leftDragMargin > 0) {
			// At anchor 0 the limit is the full width, so every touch on the content is
			// intercepted.
			leftDragLimit = widthSize;
		}
	}

	/**
	 * Maps each value onto usable width W = right - left - handle. E.g. W 950 and left 0: fraction
	 * 0.5 gives 475, pixel size 200 gives 750, and a negative value gives 950 minus the content's
	 * measured width. Sizes wider than W clamp at 0. Nothing is written when W is not positive,
	 * and the min and max start at 0.
	 */
	private void computeAnchorOffsets(int leftEdge, int rightEdge, int handleWidth) {		
		minAnchorOffset = 0;
		maxAnchorOffset = 0;
		
		int maxMeasuredSize = rightEdge - leftEdge - handleWidth;
		
		if (maxMeasuredSize > 0 && anchorPositions.size() > 0) {
			for (int i = 0; i < anchorPositions.size(); i++) {
				float value = anchorPositions.get(i).floatValue();
				
				if (value < 0) {
					// Before inflation finishes, contentView is null, so negative anchors keep
					// their previous offset.
					if (contentView != null) {
						anchorOffsets[i] = leftEdge + maxMeasuredSize - contentView.getMeasuredWidth();
					}
				} else if (value <= 1.0f) {
					anchorOffsets[i] = (int)(leftEdge + maxMeasuredSize - (value * maxMeasuredSize));
				} else {
					anchorOffsets[i] = Math.max(leftEdge + maxMeasuredSize - (int)value, 0);
				}
				
				minAnchorOffset = Math.min(minAnchorOffset, anchorOffsets[i]);
				maxAnchorOffset = Math.max(maxAnchorOffset, anchorOffsets[i]);
			}
		}	
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {		
		
		if (areViewsAnimating) {
			return;
		}
		
		int left = (useCurrentLeft) ? paneLayout.getLeft() : anchorOffsets[currentAnchorIndex];
		int top = getPaddingTop();
		
		// The layout can be measured wider than the pane because of the spacer, so its width is
		// capped at the pane's own width.
		int width = Math.min(paneLayout.getMeasuredWidth(), r - l);
		int height = paneLayout.getMeasuredHeight();
		
		paneLayout.layout(left, top, left + width, top + height);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (sizeListener != null) {
			sizeListener.onPaneSizeChanged(w, h);
		}
	}

	/**
	 * On ACTION_DOWN, a running settle is taken over, touches on the content are taken or left by
	 * drag margin and inner scrollers, background taps are taken, and touches away from the handle
	 * are ignored. ACTION_MOVE then decides whether a drag begins.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {		
		int action = MotionEventCompat.getActionMasked(ev);
		boolean intercept = false;
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			scrollState = ScrollState.IDLE;
			downX = (int)ev.getX();
			downY = (int)ev.getY();
			tapOnBackground = false;
			
			boolean contentTouched = isTouchInView(contentView, downX, downY, 0);
			
			if (!scroller.isFinished()) {
				// Still settling; stop the animation and take over as a drag
				scroller.abortAnimation();
				scrollState = ScrollState.DRAGGING;
				intercept = true;
			} else if (contentTouched) {				
				if (leftDragMargin > 0 && downX < leftDragLimit) {
					// Inside the left drag margin; intercept before
					// looking for inner scrolling views
					intercept = true;					
				} else {
					scrollDirection = findScrollDirection(paneLayout, downX, downY);
					
					if (scrollDirection == ScrollDirection.SCROLL_HORIZONTAL) {
						// Do not interfere with interior scroll events					
						scrollState = ScrollState.IGNORE_EVENT;
					}
				}
			} else if (openBackgroundColor != 0 && currentAnchorIndex > 0) {
				tapOnBackground = true;
				intercept = true;
			} else if (!isTouchInView(handleView, downX, downY, touchSlop)) {
				scrollState = ScrollState.IGNORE_EVENT;
			} else {
				intercept = true;
			}
			
			// The detector needs the down event to start its gesture, even when this view does not
			// intercept yet.
			if (scrollState != ScrollState.IGNORE_EVENT) {
				gestureDetector.onTouchEvent(ev);
			}
			
			break;
			
		case MotionEvent.ACTION_MOVE:
			// resolveScrollState turns IDLE into DRAGGING on a mostly horizontal move past
			// touchSlop, or into IGNORE_EVENT on a vertical move over a vertical scroller.
			scrollState = resolveScrollState(scrollState, ev.getX() - downX, ev.getY() - downY);
			
			if (scrollState == ScrollState.DRAGGING) {
				intercept = true;				
			}
			
			break;
		}
		
		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {		
		boolean result = false;
		
		if (scrollState != ScrollState.IGNORE_EVENT) {
			// During ACTION_UP the detector may call onFling first; that switches the state to
			// SETTLING, so the snap below does not override the fling target.
			result = gestureDetector.onTouchEvent(ev);
		}
		
		int action = MotionEventCompat.getActionMasked(ev);
		
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scrollState == ScrollState.DRAGGING) {
			int index = findNearestAnchor(paneLayout.getLeft(), Direction.ANY);
			
			if (index >= 0) {
				animateToAnchor(index, 0);
				
				if (draggedListener != null) {
					draggedListener.onPaneDragEnded(index);
				}
			}
		}
		
		// Returning true while dragging keeps the rest of the gesture coming to this view.
		return result || scrollState == ScrollState.DRAGGING;
	}

	/**
	 * Only IDLE changes. E.g. a move of x 10, y 4 with slop 8 becomes DRAGGING, while x 3, y 9
	 * over a vertical scroller becomes IGNORE_EVENT.
	 */
	private ScrollState resolveScrollState(ScrollState state, float distanceX, float distanceY) {
		if (state == ScrollState.IDLE) {
			float absDistanceX = Math.abs(distanceX);
			
			if (absDistanceX > Math.abs(distanceY)) {
				if (absDistanceX > touchSlop) {
					state = ScrollState.DRAGGING;
					
					if (draggedListener != null) {
						draggedListener.onPaneDragStarted(currentAnchorIndex);
					}
				}
			} else if (scrollDirection == ScrollDirection.SCROLL_VERTICAL) {
				state = ScrollState.IGNORE_EVENT;
			}
		}
		
		return state;
	}

	/**
	 * Walks the children topmost first and recurses into any ViewGroup that contains the point,
	 * using coordinates relative to each parent. A horizontal scroller or pager returns at once. A
	 * vertical scroller is recorded only when nothing has been found yet.
	 */
	private ScrollDirection findScrollDirection(ViewGroup parent, int x, int y) {
		int relX = x - parent.getLeft();
		int relY = y - parent.getTop();
		ScrollDirection result = ScrollDirection.SCROLL_NONE;
		
		for (int i = parent.getChildCount() - 1; i >= 0; i--) {
			View child = parent.getChildAt(i);
			
			if (child == null) {
				continue;
			}
			
			if (!child.isShown()) {
				continue;
			}
			
			if (relX < child.getLeft() || relX >= child.getRight()
			  || relY < child.getTop() || relY >= child.getBottom()) {
				continue;
			}
			
			if (child instanceof ViewGroup) {
				ScrollDirection direction = findScrollDirection((ViewGroup)child, relX, relY);
				
				// The nested result replaces the current one, even when it is SCROLL_NONE.
				result = direction;
			}
			
			if (child instanceof HorizontalScrollView
			  || child instanceof ViewPager
			  || child instanceof WebImagePager
			  || child instanceof HorizontalSlidingPane) {
				return ScrollDirection.SCROLL_HORIZONTAL;
			} else if (result == ScrollDirection.SCROLL_NONE
				   && (child instanceof ScrollView
				  || child instanceof ListView
				  || child instanceof GridView
				  || child instanceof WebView)) {
				result = ScrollDirection.SCROLL_VERTICAL;
			}
		}
		
		return result;
	}
	
	/**
	 * Converts the pane-local point to screen coordinates and tests it against the view's screen
	 * bounds widened by threshold on every side. E.g. a handle at screen x 900 to 950 with
	 * threshold 8 accepts x 892 to 957. Hidden or null views never match.
	 */
	private boolean isTouchInView(View view, int x, int y, int threshold) {
		if (view == null || view.getVisibility() != VISIBLE) {
			return false;
		}
		
		int[] viewPosition = new int[2];
		view.getLocationOnScreen(viewPosition);
		
		int[] paneGlobalPosition = new int[2];
		getLocationOnScreen(paneGlobalPosition);
		
		x += paneGlobalPosition[0];
		y += paneGlobalPosition[1];
		
		return x >= viewPosition[0] - threshold && x < viewPosition[0] + view.getWidth() + threshold
			&& y >= viewPosition[1] - threshold && y < viewPosition[1] + view.getHeight() + threshold;
	}
		
	protected void animateToAnchor(int anchorIndex, float velocity) {
		animateToAnchor(anchorIndex, velocity, true);
	}
	
	protected void animateToAnchor(int anchorIndex, float velocity, boolean animate) {
		useCurrentLeft = false;
		
		boolean indexChanged = true;
		
		// Indexes past the end clamp to the last anchor; negative indexes do nothing.
		if (anchorIndex >= anchorOffsets.length) {
			anchorIndex = anchorOffsets.length - 1;
		}
		
		if (anchorIndex >= 0) {
			if (anchorIndex == currentAnchorIndex) {
				indexChanged = false;
			}
			
			currentAnchorIndex = anchorIndex;
			
			int x = paneLayout.getLeft();
			int y = paneLayout.getTop();
			
			int dx = anchorOffsets[anchorIndex] - x;
			
			if (dx != 0) {
				// Without animation the scroll still runs through computeScroll with a duration of
				// 0.
				int duration = animate ? getSettleDuration(dx, velocity) : 0;
				
				scroller.startScroll(x, y, dx, 0, duration);			
				scrollState = ScrollState.SETTLING;
				invalidate();
			} else if (indexChanged) {
				setCurrentAnchor(anchorIndex);
			}
		}
	}
	
	/**
	 * Override this method to attach a behavior to the 
	 * switching of the current anchor.
	 */
	protected void setCurrentAnchor(int anchorIndex) {
		// A changed index either relayouts, because the content width depends on the index, and
		// shows the open colour, or hides content and spacer and clears the colour when no content
		// is hidden.
		if (anchorIndex != currentAnchorIndex) {
			currentAnchorIndex = anchorIndex;
			
			if (hasHiddenContent()) {
				requestLayout();
				
				if (openBackgroundColor != 0) {
					setBackgroundColor(openBackgroundColor);
				}
			} else {
				setChildVisibility(GONE);
				
				if (openBackgroundColor != 0) {
					setBackgroundColor(Color.TRANSPARENT);
				}
			}
		} else {
			if (hasHiddenContent()) {
				requestLayout();
			}
		}
		
		if (positionListener != null) {
			positionListener.onPanePositionChanged(currentAnchorIndex);
		}
	}
	
	/**
	 * Settle duration in milliseconds, clamped to [250, 750].
	 */
	protected int getSettleDuration(int dx, float xvel) {
		// E.g. dx 300 at width 1000 with no velocity gives 250 + 150 = 400. With velocity 2000 it
		// gives 2 * 113 = 226, raised to 250.
		int duration = 0;
		
		int width = getWidth();
		
	    if (xvel != 0) {
	    	duration = 2 * Math.round(750 * Math.abs(dx / xvel));
	    } else if (width > 0) {
			int closeness = (int)(500 * Math.abs((float)dx / width));
			duration = 250 + closeness;
	    }
	    
	    return Math.max(250, Math.min(750, duration));
	}
	
	@Override
	public void computeScroll() {
		if (scrollState == ScrollState.SETTLING) {
			// computeScrollOffset returns true while the scroller still has frames to run.
			boolean finished = scroller.computeScrollOffset();			
			int x = scroller.getCurrX();
			int y = scroller.getCurrY();
						
			// Reaching the final position aborts the scroller, and isFinished then reports true,
			// so this frame still moves the pane and requests one more frame.
			if (finished && x == scroller.getFinalX() && y == scroller.getFinalY()) {
				scroller.abortAnimation();
				finished = scroller.isFinished();
			}
			
			// While running, each frame moves the pane and asks for another frame.
			if (finished) {
				if (x != paneLayout.getLeft()) {
					setPanePosition(x);
				}
				
				ViewCompat.postInvalidateOnAnimation(this);
			} else if (scrollState != ScrollState.IDLE) {
				scrollState = ScrollState.IDLE;
				post(settleRunnable);
			}
		}
	}

	private void setPanePosition(float position) {
		// Moves the existing layout without a layout pass, clamped to the anchor range.
		int currentPosition = clampLeft((int)position);
		int dx = currentPosition - paneLayout.getLeft();
		
		paneLayout.offsetLeftAndRight(dx);
		
		updateBackgroundAlpha();
	}
	
	/**
	 * Fades the open background color in as the pane moves past the first anchor.
	 */
	private void updateBackgroundAlpha() {
		// E.g. max 950, offsets[1] 475 and position 712 give 238 / 475, about 0.5 of the colour's
		// alpha. Positions at or left of offsets[1] give the full alpha.
		if (openBackgroundColor != 0 && anchorOffsets.length > 1) {
			int position = paneLayout.getLeft();
			
			if (position >= anchorOffsets[0]) {
				setBackgroundColor(Color.TRANSPARENT);
				return;
			}
			
			float percent = 1.0f;
			
			if (position > anchorOffsets[1]) {
				percent = (float)(maxAnchorOffset - position) / (maxAnchorOffset - anchorOffsets[1]);				
			}
			
			setBackgroundColor(Color.argb(Math.round(Color.alpha(openBackgroundColor) * percent), 
					Color.red(openBackgroundColor), Color.green(openBackgroundColor), Color.blue(openBackgroundColor)));
		}
	}

	private int clampLeft(int position) {						
		// Keeps the left edge between the last anchor's offset and the largest offset.
		return Math.min(Math.max(position, anchorOffsets[anchorOffsets.length - 1]), maxAnchorOffset);
	}
	
	protected void setChildVisibility(int visibility) {
		contentView.setVisibility(visibility);
		
		if (spacerView != null) {
			spacerView.setVisibility(visibility);
		}
	}

	/*
	 * Implementation of gesture detector methods.
	 */
	@Override
	public void onShowPress(MotionEvent e) { }

	@Override
	public boolean onDown(MotionEvent e) {
		// setCurrentAnchor hides the content at anchor 0, so it is shown again before a drag can
		// reveal it.
		if (currentAnchorIndex == 0) {
			setChildVisibility(VISIBLE);
		}
		
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		boolean handled = false;
		
		// Background taps go to the listener when one is set. Without a listener, background or
		// handle taps toggle between anchor 0 and the other anchors.
		if (tapOnBackground && backgroundClickListener != null) {
			backgroundClickListener.onPaneBackgroundClicked((int)e.getX(), (int)e.getY());
			
			handled = true;
		} else if (tapOnBackground || isTouchInView(handleView, (int)e.getX(), (int)e.getY(), touchSlop)) {			
			if (currentAnchorIndex > 0) {
				open();
			} else {
				showAnchor(1);
			}
			
			handled = true;
		} 
		
		return handled;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// The detector's distanceX is the previous x minus the current x, so subtracting it moves
		// the pane with the finger.
		scrollState = resolveScrollState(scrollState, distanceX, distanceY);
		
		if (scrollState == ScrollState.DRAGGING) {
			if (distanceX != 0) {
				setPanePosition(paneLayout.getLeft() - distanceX);
			}
			
			return true;
			} else {
				return false;
			}
	}

	@Override
	public void onLongPress(MotionEvent e) { }

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		int index = -1;
		
		// A negative velocity is leftward, so the search only runs when an anchor exists further
		// in the fling's direction.
		if (velocityX < 0 && currentAnchorIndex < anchorOffsets.length - 1) {
			index = findNearestAnchor(paneLayout.getLeft(), Direction.LEFT);
		} else if (velocityX > 0 && currentAnchorIndex > 0) {
			index = findNearestAnchor(paneLayout.getLeft(), Direction.RIGHT);
		}
		
		if (index >= 0) {
			animateToAnchor(index, velocityX);
			
			if (draggedListener != null) {
				draggedListener.onPaneDragEnded(index);
			}
		}
		
		// Flings are always reported as consumed, even when no anchor was found.
		return true;
	}
}
