package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.EdgeEffectCompat;
import android.support.v4.widget.ScrollerCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevex.AppResources;
import com.aldevex.util.DrawableUtil;
import com.aldevex.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WebImagePager extends ViewGroup
{
	protected final static String TAG = WebImagePager.class.getSimpleName(); 

	public interface OnImageClickListener
	{
		public void onImageClick(WebImagePager pager, int index);
	}

	public interface OnImageChangeListener
	{
		public void onImageChanged(WebImagePager pager, int newIndex);
	}

	public interface OnImageScrollListener
	{
		public void onScrollStarted();
		public void onScrollEnded();
		public void onFling(float velocityX, float velocityY);
		public void onScroll(MotionEvent e1, MotionEvent e2);
	}

	protected static enum ScrollState
	{
		IDLE,
		DRAGGING,
		SETTLING
	};

	protected List<String> imageUrls = new ArrayList<String>();
	protected WebImage leftImage;
	protected WebImage currentImage;
	protected WebImage rightImage;
	protected GestureDetectorCompat gestureDetector;
	protected TextView imageCountView;
	private static String imageCountFormat = "%d of %d";
	protected boolean alwaysShowImageCount = false;
	protected boolean showImageCountOverlay = false;
	protected boolean fadeImageCountOverlay = true;
	protected boolean showNavigationDots = false;
	protected boolean scrollEnabled = true;
	protected boolean use16BitColor = false;
	protected boolean downloadOffscreenImages = false;
	private int imageCountLeftMargin = 0;
	private int imageCountTopMargin = 0;
	private int imageCountRightMargin = 0;
	private int imageCountBottomMargin = 0;
	protected ScrollerCompat scroller;
	protected EdgeEffectCompat leftEdgeEffect;
	protected EdgeEffectCompat rightEdgeEffect;
	protected OnImageChangeListener onImageChangeListener;
	protected OnImageClickListener onImageClickListener;
	protected OnImageScrollListener onImageScrollListener;
	protected int touchSlop;
	protected int currentIndex = 0;
	protected int displayedIndex = 0;
	protected float downX;
	protected float downY;
	protected ScrollState scrollState = ScrollState.IDLE;
	protected int scrollOffset;
	protected int imageSpacing;
	protected double imageAspectRatio;
	protected float imageScaleFactor;
	protected Drawable loadingDrawable;
	protected Drawable errorDrawable;
	protected Context mContext;
	protected Runnable imageSyncRunnable; 
	protected DrawableUtil.Alignment imageCountAlignment;
	private Transformation transformation;

	public WebImagePager(Context context)
	{
		super(context);
		initView(context);
		onFinishInflate(); // never inflated, so the image views are created here
	}

	public WebImagePager(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public WebImagePager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, AppResources.styleable.WebImagePager, defStyle, 0);

		showImageCountOverlay = a.getBoolean(AppResources.styleable.WebImagePager_showImageCount, true);
		fadeImageCountOverlay = a.getBoolean(AppResources.styleable.WebImagePager_fadeImageCount, true);
		showNavigationDots = a.getBoolean(AppResources.styleable.WebImagePager_showNavigationDots, false);
		use16BitColor = a.getBoolean(AppResources.styleable.WebImagePager_use16BitColor, false);
		downloadOffscreenImages = a.getBoolean(AppResources.styleable.WebImagePager_downloadOffscreenImages, false);
		this.imageAspectRatio = a.getFloat(AppResources.styleable.WebImagePager_aspectRatio, 0.0f);
		this.imageScaleFactor = a.getFloat(AppResources.styleable.WebImagePager_imageScaleFactor, 0.0f);

		if (showImageCountOverlay) {
			this.imageCountLeftMargin = a.getDimensionPixelOffset(AppResources.styleable.WebImagePager_imageCountLeftMargin, 0);
			this.imageCountTopMargin = a.getDimensionPixelOffset(AppResources.styleable.WebImagePager_imageCountTopMargin, 0);
			this.imageCountRightMargin = a.getDimensionPixelOffset(AppResources.styleable.WebImagePager_imageCountRightMargin, 0);
			this.imageCountBottomMargin = a.getDimensionPixelOffset(AppResources.styleable.WebImagePager_imageCountBottomMargin, 0);

			// A non-negative value indexes DrawableUtil.ALIGNMENTS. The margins and alignment are
			// only read when the count overlay is enabled.
			int align = a.getInt(AppResources.styleable.WebImagePager_imageCountAlign, -1);
			if (align >= 0) {
				imageCountAlignment = DrawableUtil.ALIGNMENTS[align];
			} else {
				imageCountAlignment = DrawableUtil.Alignment.BOTTOM_RIGHT;
			}
		}

		Drawable loading = a.getDrawable(AppResources.styleable.WebImagePager_loadingDrawable);
		if (loading != null)
			loadingDrawable = loading;
		Drawable error = a.getDrawable(AppResources.styleable.WebImagePager_errorDrawable);
		if (error != null)
			errorDrawable = error;

		// initView must run before imageSpacing is read, so that its 4dp value becomes the
		// attribute default. At density 2 that is 8 px.
		initView(context);

		imageSpacing = a.getDimensionPixelSize(AppResources.styleable.WebImagePager_imageSpacing, imageSpacing);
		a.recycle();
	}

	/**
	 * initializes our WebImagePager view: touch handling, scrolling, edge effects and the runnable
	 * which syncs the current image once a scroll has settled.
	 */
	protected void initView(Context context)
	{
		mContext = context;
		setWillNotDraw(false);
		ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();
		gestureDetector = new GestureDetectorCompat(context,
				new SwipeGestureListener());
		scroller = ScrollerCompat.create(context);
		transformation = new Transformation();

		leftEdgeEffect = new EdgeEffectCompat(context);
		rightEdgeEffect = new EdgeEffectCompat(context);

		imageSpacing = (int)(4 * context.getResources().getDisplayMetrics().density);

		imageSyncRunnable = new Runnable() {
			public void run()
			{
				// Assumes currentIndex is a valid index into imageUrls. An empty list would make
				// the get call throw.
				shiftImagesIfNeeded();
				String url = imageUrls.get(currentIndex);
				if (url != null && !url.equals(currentImage.getImageUrl())) {
					currentImage.downloadImage(url);
					invalidate();
				}
			}
		};
	}

	/**
	 * finishes setting up the WebImagePager's view, which is built from a layout XML file or, through the
	 * single-argument constructor, in code.  we create the three image views here: the current image and
	 * the two neighbours used while scrolling.
	 */
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		Context context = getContext();

		/* note that our image views are added to index 0, so they are rendered behind
		   all existing views including the view which provides our template from XML */
		rightImage = createImageView(context);
		addView(rightImage, 0);
		leftImage = createImageView(context);
		addView(leftImage, 0);
		currentImage = createImageView(context);
		addView(currentImage, 0);

		// Navigation dots are turned off here regardless of the XML attribute.
		showNavigationDots = false;
		View overlay = this.findViewById(AppResources.id.image_count_text);
		if (overlay instanceof TextView)
			setupImageCountView((TextView)overlay);
		else
			showImageCountOverlay = false; // disable image count if there is no overlay
	}

	/**
	 * Copies the drawables and settings held at call time. Later calls to setLoadingDrawable or
	 * setErrorDrawable do not reach views that were already created.
	 */
	protected WebImage createImageView(Context context)
	{
		WebImage imageView = new WebImage(context);
		imageView.setImageAspectRatio(imageAspectRatio);
		imageView.setImageScaleFactor(imageScaleFactor);
		imageView.setUse16BitColor(use16BitColor);
		if (loadingDrawable != null)
			imageView.setLoadingDrawable(loadingDrawable);
		if (errorDrawable != null)
			imageView.setErrorDrawable(errorDrawable);
		return imageView;
	}

	/**
	 * will take an existing view and setup this view as an image overlay to show image count.
	 * primary use case is for inflating the view from XML (defined by wrapping a view in WebImagePager
	 * and giving it a certain id)
	 */
	public void setupImageCountView(TextView countView)
	{
		imageCountView = countView;
		imageCountView.setClickable(false);
		imageCountView.setSingleLine(true);
		imageCountView.setEllipsize(null);
		imageCountView.setVisibility(INVISIBLE);
		setImageCountText();

		setupCountTextViewSize(imageCountView);
	}

	/**
	 * utility to calculate the size of a view based on its content.  implemented by writing a sample string w
	 * length similar to the worst case scenario.
	 * only applies when the view's width or height is wrap_content
	 */
	public static void setupCountTextViewSize(TextView countView)
	{
		if (countView == null)
			return;
		ViewGroup.LayoutParams params = countView.getLayoutParams();
		// Returns only when both dimensions are explicit. If either one is WRAP_CONTENT, both
		// width and height are overwritten.
		if (params.width != ViewGroup.LayoutParams.WRAP_CONTENT && params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
			return; // do nothing if we're already explicitly sized
		}

		Paint p = countView.getPaint();
		// "99 of 99" with the default format stands in for a two-digit count. Because
		// imageCountFormat is static, setImageCountFormat changes the format for every pager.
		String sample = String.format(Locale.getDefault(), imageCountFormat, 99, 99);
		p.setTextSize(countView.getTextSize());
		Paint.FontMetrics fm = p.getFontMetrics();
		params.width = (int)Math.ceil(p.measureText(sample)) + countView.getPaddingLeft() + countView.getPaddingRight();
		// Line height is descent minus ascent plus leading, rounded, plus vertical padding.
		params.height = Math.round((fm.descent - fm.ascent + fm.leading)) + countView.getPaddingTop() + countView.getPaddingBottom();
		countView.setLayoutParams(params);
	}

	public void addImageUrl(String url)
	{
		insertImageUrl(-1, url);
	}

	public void insertImageUrl(int position, String url)
	{
		if (url == null || url.length() <= 0)
			return;
		// -1 appends. Any other position goes to List.add, which throws for an index outside
		// 0..size. Null and empty URLs are ignored.
		if (position != -1)
			imageUrls.add(position, url);
		else
			imageUrls.add(url);
		if (imageCountView != null)
			setImageCountText();
		invalidate();
	}

	public void setImageResource(int resId)
    {
		try {
            currentImage.setImageResource(resId);
        } catch (OutOfMemoryError error) {
            Logger.error(TAG, "Error setting image", error);
        }
		// The URL list is cleared after the resource is set, even when setting it ran out of
		// memory.
		clearImages();
	}

	public void setImageDrawable(Drawable drawable)
	{
		currentImage.setImageDrawable(drawable);
	}

	/**
	 * retrieve the loadingDrawable for this WebImagePager - this may be null if not yet set
	 */
	public Drawable getLoadingDrawable()
	{
		return loadingDrawable;
	}

	public void setLoadingDrawable(Drawable d)
	{
		loadingDrawable = d;
	}

	public Drawable getErrorDrawable()
	{
		return errorDrawable;
	}

	public void setErrorDrawable(Drawable d)
	{
		errorDrawable = d;
	}

	/**
	 * removes any configured image urls and resets the image index to 0
	 */
	public void clearImages()
	{
		imageUrls.clear();
		currentIndex = 0;
	}

	public int getImageCount()
	{
		return imageUrls.size();
	}

	/**
	 * returns the zero-based index of the currently visible image
	 * @return 0, 1, 2, 3, ...
	 */
	public int getCurrentImage()
	{
		return currentIndex;
	}

	public void showPrevious()
	{
		setCurrentImage(currentIndex - 1, true);
	}

	public void showNext()
	{
		setCurrentImage(currentIndex + 1, true);
	}

	/**
	 * moves to the image at the given index; indexes outside the list of image urls are ignored.
	 * @param index image index to start displaying
	 * @param scroll whether to smoothly scroll to the new image
	 */
	public void setCurrentImage(int index, boolean scroll)
	{
		if (index < 0 || imageUrls.size() <= index)
			return;
		if (scroll && getWidth() > 0) {
			// Starting from the current page offset plus scrollOffset makes the settle animation
			// begin where a drag left off, instead of snapping back to the page edge first.
			int absCurrent = getPageOffset(currentIndex) + scrollOffset;
			int absDest = getPageOffset(index);
			int dx = absDest - absCurrent;
			// Duration is 100 ms per page jumped, clamped to 500..2000 ms. For example, 1 or 5
			// pages gives 500 ms, 12 pages gives 1200 ms, and 30 pages gives 2000 ms.
			scroller.startScroll(absCurrent, 0, dx, 0, Math.min(2000, Math.max(500, Math.abs(index - currentIndex) * 100)));
			setScrollState(ScrollState.SETTLING);
		} else {
			setScrollState(ScrollState.IDLE);
			String url = imageUrls.get(index);
			currentImage.downloadImage(url);
			currentIndex = index;
			scrollOffset = 0;
		}
		invalidate();
		if (onImageChangeListener != null)
			onImageChangeListener.onImageChanged(this, index);
	}

	/**
	 * starts downloading image urls to the next/previous slots so that they'll be ready if the user scrolls
	 * @param index the index to load urls around
	 */
	private void preloadAdjacentImages(int index)
	{
		if (leftImage != null) {
			int prevIndex = index - 1;
			// Out-of-range neighbours are skipped, so the first and last images preload only one
			// side.
			if (prevIndex >= 0 && prevIndex < imageUrls.size()) {
				leftImage.downloadImage(imageUrls.get(prevIndex));
			}
		}
		if (rightImage != null) {
			int nextIndex = index + 1;
			if (nextIndex >= 0 && nextIndex < imageUrls.size()) {
				rightImage.downloadImage(imageUrls.get(nextIndex));
			}
		}
	}

	/**
	 * sets image padding in pixels
	 * @param spacing in pixels between the edges of each image in the pager
	 */
	public void setImageSpacing(int spacing)
	{
		imageSpacing = spacing;
	}

	public void setScaleType(ImageView.ScaleType scaleType)
	{
		currentImage.setScaleType(scaleType);
		leftImage.setScaleType(scaleType);
		rightImage.setScaleType(scaleType);
	}

	/**
	 * enables the image count overlay text view, and also enables fade transition
	 */
	public void setImageCountOverlayEnabled(boolean showCount)
	{
		showImageCountOverlay = showCount;
		fadeImageCountOverlay = showCount;
	}

	public void setEnableOverlayFade(boolean fadeCount)
	{
		fadeImageCountOverlay = fadeCount;
	}

	public void setImageCountAlignment(DrawableUtil.Alignment newAlignment)
	{
		imageCountAlignment = newAlignment;
	}

	/**
	 * keep the image count overlay view always visible
	 */
	public void setAlwaysShowImageCount(boolean alwaysShow)
	{
		alwaysShowImageCount = alwaysShow;
		if (imageCountView != null) {
			imageCountView.setVisibility(VISIBLE);
			setImageCountText();
		}
	}

	public void setImageCountFormat(String format)
	{
		imageCountFormat = format;
	}

	public void setOnImageChangeListener(OnImageChangeListener listener)
	{
		onImageChangeListener = listener;
	}

	public void setOnImageClickListener(OnImageClickListener listener)
	{
		onImageClickListener = listener;
	}

	public void setOnImageScrollListener(OnImageScrollListener listener) {
		onImageScrollListener = listener;
	}

	public double getImageAspectRatio() {
		return imageAspectRatio;
	}

	public void setImageAspectRatio(double imageAspectRatio) {
		this.imageAspectRatio = imageAspectRatio;
	}

	/**
	 * update the onscreen text or other controls which indicate the currently displayed image.  this isn't
	 * always the same as currentIndex, because this component supports scrolling which can temporarily show
	 * a different image AND index from what is "current" while a scroll operation is in progress
	 * @param newIndex the new index that should be visually indicated
	 */
	protected void updateImageCountText(int newIndex)
	{
		// Skips formatting when the index is unchanged. This also runs on every scroll frame.
		if (newIndex == displayedIndex)
			return;
		displayedIndex = newIndex;
		if (imageCountView != null) {
			setImageCountText();
		}
	}

	/**
	 * shows "n of total" for the displayed index and the current number of images in the count view
	 */
	private void setImageCountText()
	{
		imageCountView.setText(String.format(Locale.getDefault(), imageCountFormat, displayedIndex + 1, imageUrls.size()));
	}

	/**
	 * whenever scrolling starts, fade in the overlay text
	 */
	protected void fadeInImageCount()
	{
		if (!showImageCountOverlay || alwaysShowImageCount || imageCountView == null ||
				imageUrls.size() <= 1) {
			return;
		}
		imageCountView.setVisibility(VISIBLE);
		if (fadeImageCountOverlay) {
			float beginning = 0.0f;
			Animation existingAnimation = imageCountView.getAnimation();
			if (existingAnimation != null) {
				// Starts the fade-in from the overlay's current alpha, so a fade-out in progress
				// reverses smoothly instead of jumping.
				existingAnimation.getTransformation(imageCountView.getDrawingTime(), transformation);
				beginning = transformation.getAlpha();
				existingAnimation.setAnimationListener(null); // a fade-out's end, on clearAnimation, would hide the count
			}
			Animation oneSecondFadeIn = new AlphaAnimation(beginning, 1.0f);
			oneSecondFadeIn.setDuration(1000);
			oneSecondFadeIn.setFillAfter(true);
			imageCountView.clearAnimation();
			imageCountView.startAnimation(oneSecondFadeIn);
		}
	}

	protected void fadeOutImageCount(int startOffset)
	{
		if (!showImageCountOverlay || alwaysShowImageCount || imageCountView == null ||
				imageUrls.size() <= 1 || !imageCountView.isShown()) {
			return;
		}
		if (fadeImageCountOverlay) {
			Animation oneSecondFadeOut = new AlphaAnimation(1.0f, 0.0f);
			oneSecondFadeOut.setDuration(1000);
			// startOffset delays the fade. In setScrollState this is 1000 ms, so the count stays
			// visible for a second after settling.
			oneSecondFadeOut.setStartOffset(startOffset);
			oneSecondFadeOut.setFillAfter(true);
			oneSecondFadeOut.setAnimationListener(new Animation.AnimationListener()
			{
				public void onAnimationStart(Animation animation)
				{
				}

				public void onAnimationRepeat(Animation animation)
				{
				}

				public void onAnimationEnd(Animation animation)
				{
					imageCountView.setVisibility(INVISIBLE);
				}
			});
			imageCountView.clearAnimation();
			imageCountView.startAnimation(oneSecondFadeOut);
		} else {
			// Without fading, the overlay is simply hidden after the same delay.
			postDelayed(new Runnable() {
				public void run() {
					if (scrollState == ScrollState.IDLE) // not while a later drag, or its settle, runs
						imageCountView.setVisibility(INVISIBLE);
				}
			}, startOffset);
		}
	}


	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Reloads the current image when attached, since the URLs may have been added before the
		// view was attached to a window.
		if (!imageUrls.isEmpty()) {
			currentImage.downloadImage(imageUrls.get(currentIndex));
			if (downloadOffscreenImages)
				preloadAdjacentImages(currentIndex);
		}
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int desiredHeight;
		int desiredWidth;

		int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int specHeight = MeasureSpec.getSize(heightMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

		// Without an aspect ratio, or with both dimensions unconstrained, the current image's own
		// measurement sizes the pager.
		if (imageAspectRatio <= 0.0 || (modeWidth == MeasureSpec.UNSPECIFIED && modeHeight == MeasureSpec.UNSPECIFIED)) {
			currentImage.measure(widthMeasureSpec, heightMeasureSpec);
			leftImage.measure(widthMeasureSpec, heightMeasureSpec);
			rightImage.measure(widthMeasureSpec, heightMeasureSpec);
			desiredWidth = currentImage.getMeasuredWidth();
			desiredHeight = currentImage.getMeasuredHeight();
		} else {
			desiredWidth = specWidth;
			if (modeHeight != MeasureSpec.UNSPECIFIED) {
				desiredWidth = (int)Math.round(imageAspectRatio * specHeight);
				if (specWidth > 0)
					desiredWidth = Math.min(specWidth, desiredWidth);
			}
			desiredHeight = specHeight;
			if (modeWidth != MeasureSpec.UNSPECIFIED) {
				desiredHeight = (int)Math.round(specWidth / imageAspectRatio);
				if (specHeight > 0)
					desiredHeight = Math.min(specHeight, desiredHeight);
			}

			// Shrinks whichever side is too large so the final box matches imageAspectRatio. With
			// ratio 1.5 and an exact spec of 900x800, width stays 900 and height becomes 600.
			// AT_MOST is handled the same as EXACTLY here.
			double desiredAspectRatio = (double)desiredWidth / desiredHeight;
			if (imageAspectRatio < desiredAspectRatio)
				desiredWidth = (int)Math.round(imageAspectRatio * desiredHeight);
			else
				desiredHeight = (int)Math.round(desiredWidth / imageAspectRatio);
			int widthSpec = MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY);
			int heightSpec = MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY);
			currentImage.measure(widthSpec, heightSpec);
			leftImage.measure(widthSpec, heightSpec);
			rightImage.measure(widthSpec, heightSpec);
		}

		if (imageCountView != null) {
			ViewGroup.LayoutParams params = imageCountView.getLayoutParams();
			// Uses the overlay's layout params as exact sizes. This relies on
			// setupCountTextViewSize having replaced WRAP_CONTENT with pixel values.
			int w = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
			int h = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
			imageCountView.measure(w, h);
		}

        setMeasuredDimension(desiredWidth, desiredHeight);
    }

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		int w = right - left;
		int h = bottom - top;

		currentImage.layout(0, 0, w, h);
		// The neighbours sit one page width plus the spacing off each side, outside the visible
		// bounds until drawChild shifts them by scrollOffset.
		leftImage.layout(-w - imageSpacing, 0, -imageSpacing, h);
		rightImage.layout(w + imageSpacing, 0, (w * 2) + imageSpacing, h);

		if (imageCountView != null && imageCountAlignment != null) {
			int newLeft = 0;
			int newTop = 0;
			int newRight = 0;
			int newBottom = 0;
			if (imageCountAlignment == DrawableUtil.Alignment.TOP_LEFT) {
				// place the text inset inside the layout
				newLeft = imageCountLeftMargin;
				newTop = imageCountTopMargin;
				newRight = imageCountView.getMeasuredWidth() + imageCountLeftMargin;
				newBottom = imageCountView.getMeasuredHeight() + imageCountTopMargin;
			} else if (imageCountAlignment == DrawableUtil.Alignment.BOTTOM_LEFT) {
				newLeft = imageCountLeftMargin;
				newTop = h - imageCountView.getMeasuredHeight() - imageCountBottomMargin;
				newRight = imageCountView.getMeasuredWidth() + imageCountLeftMargin;
				newBottom = h - imageCountBottomMargin;
			} else if (imageCountAlignment == DrawableUtil.Alignment.TOP_RIGHT) {
				newLeft = w - imageCountView.getMeasuredWidth() - imageCountRightMargin;
				newTop = imageCountTopMargin;
				newRight = w - imageCountRightMargin;
				newBottom = imageCountView.getMeasuredHeight() + imageCountTopMargin;
			} else { // DEFAULT BOTTOM RIGHT
				newLeft = w - imageCountView.getMeasuredWidth() - imageCountRightMargin;
				newTop = h - imageCountView.getMeasuredHeight() - imageCountBottomMargin;
				newRight = w - imageCountRightMargin;
				newBottom = h - imageCountBottomMargin;
			}
			imageCountView.layout(newLeft, newTop, newRight, newBottom);
		}
	}

	/**
	 * Override draw in order to add animation to paging edges when they are overflowed.
	 */
	@Override
	public void draw(Canvas c)
	{
		super.draw(c);

		boolean needsInvalidate = false;
		if (!leftEdgeEffect.isFinished()) {
			final int restoreCount = c.save();
			final int height = getHeight() - getPaddingTop() - getPaddingBottom();
			final int width = getWidth();

			// Rotating by 270 or 90 degrees lets the edge effects be drawn along the left and
			// right sides, after the children so they appear on top.
			c.rotate(270);
			c.translate(-height + getPaddingTop(), 0);
			leftEdgeEffect.setSize(height, width);
			needsInvalidate |= leftEdgeEffect.draw(c);
			c.restoreToCount(restoreCount);
		}

		if (!rightEdgeEffect.isFinished()) {
			final int restoreCount = c.save();
			final int width = getWidth();
			final int height = getHeight() - getPaddingTop() - getPaddingBottom();

			c.rotate(90);
			c.translate(-getPaddingTop(), -width);
			rightEdgeEffect.setSize(height, width);
			needsInvalidate |= rightEdgeEffect.draw(c);
			c.restoreToCount(restoreCount);
		}

		if (needsInvalidate) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime)
	{
		boolean result;
		if (child instanceof WebImage) {
			canvas.save();
			// Only the three image views move with scrollOffset. The count overlay and any other
			// child stay fixed in place.
			canvas.translate(-scrollOffset, 0f);
			result = super.drawChild(canvas, child, drawingTime);
			canvas.restore();
		} else {
			result = super.drawChild(canvas, child, drawingTime);
		}
		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		final int action = MotionEventCompat.getActionMasked(event);
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				setScrollState(ScrollState.IDLE);
				downX = event.getX();
				downY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (scrollEnabled) {
					ScrollState newState = resolveScrollState(scrollState,
							event.getX() - downX, event.getY() - downY);
					setScrollState(newState);
					if (newState == ScrollState.DRAGGING)
						getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Lifts the request made while dragging so the parent can intercept later gestures
				// again.
				getParent().requestDisallowInterceptTouchEvent(false);
				break;
		}
		// Returning true once dragging steals the rest of the gesture from child views. The parent
		// was already told not to intercept it.
		return scrollState == ScrollState.DRAGGING;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean handled = gestureDetector.onTouchEvent(event);
		final int action = MotionEventCompat.getActionMasked(event);
		if ((action == MotionEvent.ACTION_UP ||
				action == MotionEvent.ACTION_CANCEL) &&
				(scrollState == ScrollState.DRAGGING || (scrollState == ScrollState.IDLE && scrollOffset != 0))) {
			int width = getWidth();
			// On release, less than half a page of drag settles back to the current image.
			// Otherwise it settles on the neighbour in the drag direction. With width 1000, an
			// offset of 600 goes to the next image. A touch that stopped a settle part-way, and
			// did not drag, settles the same way.
			if (Math.abs(scrollOffset) < width / 2) {
				setCurrentImage(currentIndex, true);
			} else {
				setCurrentImage(
						(scrollOffset > 0 ? currentIndex + 1 : currentIndex - 1),
						true
				);
			}
			// The non-short-circuit | makes sure both edge effects are called, even when the first
			// returns true.
			if (leftEdgeEffect.onRelease() | rightEdgeEffect.onRelease()) {
				ViewCompat.postInvalidateOnAnimation(this);
			}
		}
		// consume the event if the gesture detector handled it or we are dragging
		return handled || scrollState == ScrollState.DRAGGING;
	}

	protected ScrollState resolveScrollState(ScrollState oldState, float dx, float dy)
	{
		ScrollState newState = oldState;
		if (oldState == ScrollState.IDLE) {
			float absDx = Math.abs(dx);
			// Dragging starts only from IDLE, and only when horizontal movement passes the touch
			// slop and is not outweighed by vertical movement by more than the slop. With slop 16,
			// dx 20 and dy 30 starts a drag, because 20 > 14 and 20 > 16.
			if (absDx > Math.abs(dy) - touchSlop && absDx > touchSlop) {
				newState = ScrollState.DRAGGING;
			}
		}
		return newState;
	}

	protected void setScrollState(ScrollState newState)
	{
		switch (newState) {
			case DRAGGING:
				// The fade-in and onScrollStarted fire once per drag, not on every move.
				if (scrollState != ScrollState.DRAGGING) {
					fadeInImageCount();
					if (onImageScrollListener != null) {
						onImageScrollListener.onScrollStarted();
					}
				}
				break;
			case IDLE:
				// Scroll-end work runs only when leaving SETTLING. A drag released and then
				// cancelled straight to IDLE does not report an end.
				if (scrollState == ScrollState.SETTLING) {
					scroller.abortAnimation();
					fadeOutImageCount(1000);
					if (onImageScrollListener != null) {
						onImageScrollListener.onScrollEnded();
					}
				}
				break;
		}
		scrollState = newState;
	}

	@Override
	public void computeScroll()
	{
		if (scrollState != ScrollState.SETTLING) {
			return;
		}
		boolean keepAnimating = scroller.computeScrollOffset();
		int newX = scroller.getCurrX(),
			newY = scroller.getCurrY();
		// The scroller reports an absolute position along the strip of pages, so subtracting the
		// current page's offset and the existing scrollOffset leaves only the movement since the
		// last frame. After a page shift, currentIndex and scrollOffset change together, so this
		// difference stays continuous.
		int delta = newX - getPageOffset(currentIndex) - scrollOffset;
		if (delta != 0)
			scrollByDelta(delta);

		if (keepAnimating && newX == scroller.getFinalX() && newY == scroller.getFinalY()) {
			// the scroller is still running but already at its final position, so stop it
			scroller.abortAnimation();
			keepAnimating = scroller.isFinished();
		}
		if (keepAnimating) {
			ViewCompat.postInvalidateOnAnimation(this);
		} else if (scrollState != ScrollState.IDLE) {
			setScrollState(ScrollState.IDLE);
			post(imageSyncRunnable);
		}
	}

	protected final int getPageOffset(int pageIndex)
	{
		// Each page occupies the view width plus the spacing gap. With width 1080 and spacing 8,
		// page 2 starts at 2176. onLayout places the neighbour views at this same stride.
		return (getWidth() + imageSpacing) * pageIndex;
	}

	protected void scrollByDelta(int deltaX)
	{
		scrollOffset += deltaX;
		int width = getWidth();
		if (Math.abs(scrollOffset) > width + imageSpacing) {
			shiftImagesIfNeeded();
		}
		// At the first or last page, scrolling past the edge is not kept. The overscroll, as a
		// fraction of the width, is handed to the edge effect and the offset is reset to 0. For
		// example, width 1000 and offset -250 gives 0.25.
		if (currentIndex == 0 && scrollOffset < 0) {
			float f = (float)Math.abs(scrollOffset) / width;
			leftEdgeEffect.onPull(f);
			scrollOffset = 0;
		} else if (currentIndex >= imageUrls.size() - 1 && scrollOffset > 0) {
			float f = (float)scrollOffset / width;
			rightEdgeEffect.onPull(f);
			scrollOffset = 0;
		} else {
			// A negative offset reveals the left neighbour and a positive offset reveals the right
			// one. The download starts only when that view does not already hold the URL.
			WebImage target = (scrollOffset < 0 ? leftImage : rightImage);
			String newUrl = null;
			if (scrollOffset > 0 && currentIndex < imageUrls.size() - 1) {
				newUrl = imageUrls.get(currentIndex + 1);
			} else if (scrollOffset < 0 && currentIndex > 0) {
				newUrl = imageUrls.get(currentIndex - 1);
			}
			if (newUrl != null && !newUrl.equals(target.getImageUrl())) {
				if (scrollState == ScrollState.SETTLING)
					target.downloadImage(newUrl);
				else
					target.downloadImage(newUrl);
			}
		}

		// determine the new index to show in the text field, which differs from currentIndex sometimes when we
		// are currently scrolling
		int newImageCountIndex = currentIndex;
		int halfWidth = width / 2;
		// The displayed count switches to the neighbour once more than half of it is visible. This
		// matches the half-width rule used to pick the target page on release.
		if (scrollOffset < 0 && -scrollOffset > halfWidth) {
			// if we are more than half way scrolled onto the previous image, flag it as the new displayed index
			newImageCountIndex--;
		} else if (scrollOffset > 0 && scrollOffset > halfWidth) {
			newImageCountIndex++;
		}
		updateImageCountText(newImageCountIndex);
		invalidate();
	}

	/**
	 * once we have scrolled a full page, swaps the current image view with the neighbouring one
	 * and moves the scroll offset so it is relative to the new current image
	 */
	protected void shiftImagesIfNeeded()
	{
		int width = getWidth();
		// Swaps only after a full page plus the gap has been scrolled. With width 1000, spacing 8
		// and offset 1010, currentIndex becomes currentIndex + 1 and the offset becomes 2. The old
		// current view moves into the vacated side slot and keeps its image.
		if (Math.abs(scrollOffset) >= width + imageSpacing) {
			WebImage temp = currentImage;
			if (scrollOffset < 0) {
				currentIndex--;
				currentImage = leftImage;
				leftImage = temp;
				scrollOffset += (width + imageSpacing);
			} else {
				currentIndex++;
				currentImage = rightImage;
				rightImage = temp;
				scrollOffset -= (width + imageSpacing);
			}
			updateImageCountText(currentIndex);
			if (downloadOffscreenImages)
				preloadAdjacentImages(currentIndex);
			// force a re-layout to assign each child a new bounding frame for the new view assigned to each slot
			onLayout(false, getLeft(), getTop(), getRight(), getBottom());
		}
	}

	class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener
	{

		@Override
		public boolean onDown(MotionEvent e)
		{
			setScrollState(ScrollState.IDLE);
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event)
		{
			if (onImageClickListener != null) {
				onImageClickListener.onImageClick(WebImagePager.this, currentIndex);
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
            if (onImageScrollListener != null)
                onImageScrollListener.onScroll(e1, e2);
            if (scrollEnabled) {
				setScrollState(resolveScrollState(scrollState, e2.getX() - e1.getX(), e2.getY() - e1.getY()));
				if (scrollState == ScrollState.DRAGGING) {
					// distanceX is positive when the finger moves left, which increases
					// scrollOffset toward the next image.
					scrollByDelta((int)distanceX);
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
							   float velocityX, float velocityY)
		{
            if (onImageScrollListener != null)
                onImageScrollListener.onFling(velocityX, velocityY);
            // Horizontal velocity must beat vertical velocity less the touch slop. A positive X
            // velocity shows the previous image. Page indexes out of range are ignored by
            // setCurrentImage.
            if (scrollEnabled && Math.abs(velocityX) > Math.abs(velocityY) - touchSlop) {
				// flinging to the right (increasing velocity along X) triggers a transition to the
				// previous image, while flinging to the left (decreasing X) is the next image
				if (velocityX > 0)
					showPrevious();
				else
					showNext();
				return true;
			} else {
				return false;
			}
		}


	}

}
