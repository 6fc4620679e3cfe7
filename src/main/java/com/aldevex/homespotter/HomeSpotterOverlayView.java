package com.aldevex.homespotter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.ThemeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Draws the listing markers over the camera preview where they lie: across the screen by their
 * bearing against the compass heading, above the horizon by their distance (nearer ones lower and
 * on top). Tapping a marker posts an AnnotationEvent of type Selected for its listing.
 */
public class HomeSpotterOverlayView extends View
{
	private static final double METERS_PER_MILE = 1609.344;
	private static final double FEET_PER_METER = 3.28084;

	private final Object orientationLock = new Object();
	private float azimuth;
	private float pitch;
	private boolean hasOrientation;

	private float verticalViewingAngle;
	private float horizontalViewingAngle;

	private List<HomeSpotterMarker> markers = new ArrayList<HomeSpotterMarker>();
	private final List<HomeSpotterMarker> drawnMarkers = new ArrayList<HomeSpotterMarker>();
	private final List<RectF> drawnBounds = new ArrayList<RectF>();
	private HomeSpotterMarker pressedMarker;

	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint detailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	public HomeSpotterOverlayView(Context context)
	{
		this(context, null);
	}

	public HomeSpotterOverlayView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		density = context.getResources().getDisplayMetrics().density;

		titlePaint.setTextSize(16 * density);
		titlePaint.setFakeBoldText(true);
		titlePaint.setTextAlign(Paint.Align.CENTER);

		detailPaint.setTextSize(12 * density);
		detailPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Markers ordered farthest first, so nearer markers are drawn over farther ones; null clears
	 * them.
	 */
	public void setMarkers(List<HomeSpotterMarker> markers)
	{
		this.markers = markers != null ? new ArrayList<HomeSpotterMarker>(markers) : new ArrayList<HomeSpotterMarker>();
		pressedMarker = null;
		invalidate();
	}

	public void setVerticalViewingAngle(float verticalViewingAngle)
	{
		this.verticalViewingAngle = verticalViewingAngle;
		postInvalidate();
	}

	public void setHorizontalViewingAngle(float horizontalViewingAngle)
	{
		this.horizontalViewingAngle = horizontalViewingAngle;
		postInvalidate();
	}

	/**
	 * Takes the device orientation in degrees: the azimuth of the camera's view and the pitch from
	 * lying flat (90 upright), already re-mapped for the display rotation given with it. The roll
	 * is not used: for an upright device it is not defined. May be called from any thread.
	 */
	public void updateOrientation(float[] orientation, int displayRotation)
	{
		synchronized(orientationLock)
		{
			azimuth = orientation[0];
			pitch = orientation[1];
			hasOrientation = true;
		}

		postInvalidate();
	}

	/**
	 * True while no marker is being pressed.
	 */
	public boolean isIdle()
	{
		return pressedMarker == null;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		drawnMarkers.clear();
		drawnBounds.clear();

		float currentAzimuth;
		float currentPitch;

		synchronized(orientationLock)
		{
			if(!hasOrientation)
				return;

			currentAzimuth = azimuth;
			currentPitch = pitch;
		}

		if(markers.isEmpty() || verticalViewingAngle <= 0 || horizontalViewingAngle <= 0)
			return;

		int width = getWidth();
		int height = getHeight();
		float pixelsPerDegreeX = width / horizontalViewingAngle;
		float pixelsPerDegreeY = height / verticalViewingAngle;

		// Looking upward (pitch above 90) moves the horizon down the screen
		float horizonY = height / 2f + (currentPitch - 90) * pixelsPerDegreeY;

		float farthest = 0;
		for(HomeSpotterMarker marker : markers)
			farthest = Math.max(farthest, marker.getDistance());

		for(HomeSpotterMarker marker : markers)
		{
			float offset = normalizeAngle((float)Math.toDegrees(marker.getBearing()) - currentAzimuth);
			float x = width / 2f + offset * pixelsPerDegreeX;
			float y = horizonY - (farthest > 0 ? marker.getDistance() / farthest : 0) * height * 0.35f;

			RectF bounds = drawMarker(canvas, marker, x, y);

			if(bounds != null)
			{
				drawnMarkers.add(marker);
				drawnBounds.add(bounds);
			}
		}
	}

	/**
	 * Draws one marker's label centred above (x, y) and returns its bounds in view coordinates,
	 * or null when it lies off screen.
	 */
	private RectF drawMarker(Canvas canvas, HomeSpotterMarker marker, float x, float y)
	{
		HomeAnnotation annotation = marker.getAnnotation();

		String title = annotation.getClusterSize() > 0
				? String.format(Locale.US, "%d homes", annotation.getClusterSize())
				: annotation.getMarkerTitle();
		String detail = formatDistance(marker.getDistance());

		float padding = 6 * density;
		float textWidth = Math.max(titlePaint.measureText(title != null ? title : ""), detailPaint.measureText(detail));
		float boxWidth = textWidth + padding * 2;
		float boxHeight = titlePaint.getTextSize() + detailPaint.getTextSize() + padding * 3;

		RectF box = new RectF(x - boxWidth / 2, y - boxHeight, x + boxWidth / 2, y);

		if(box.right < 0 || box.left > getWidth() || box.bottom < 0 || box.top > getHeight())
			return null;

		// A pressed marker shows its theme's selected colors
		boolean pressed = marker == pressedMarker;
		int backgroundColor = annotation.getColor(ThemeItem.ColorType.BACKGROUND, pressed);
		int textColor = annotation.getColor(ThemeItem.ColorType.TEXT, pressed);

		if(textColor == backgroundColor)
			textColor = backgroundColor == Color.WHITE ? Color.BLACK : Color.WHITE;

		backgroundPaint.setColor(backgroundColor);
		titlePaint.setColor(textColor);
		detailPaint.setColor(textColor);

		canvas.drawRoundRect(box, padding, padding, backgroundPaint);

		if(title != null)
			canvas.drawText(title, x, box.top + padding + titlePaint.getTextSize(), titlePaint);

		canvas.drawText(detail, x, box.bottom - padding * 1.5f, detailPaint);

		return box;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch(event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			pressedMarker = findMarker(event.getX(), event.getY());
			invalidate();
			return pressedMarker != null;

		case MotionEvent.ACTION_UP:
			HomeSpotterMarker released = findMarker(event.getX(), event.getY());

			if(released != null && released == pressedMarker)
				EventBusManager.post(new AnnotationEvent(AnnotationEvent.Type.Selected, released.getAnnotation()));

			pressedMarker = null;
			invalidate();
			return true;

		case MotionEvent.ACTION_CANCEL:
			pressedMarker = null;
			invalidate();
			return true;
		}

		return pressedMarker != null;
	}

	/**
	 * The topmost drawn marker under a point.
	 */
	private HomeSpotterMarker findMarker(float x, float y)
	{
		for(int i = drawnBounds.size() - 1; i >= 0; i--)
		{
			if(drawnBounds.get(i).contains(x, y))
				return drawnMarkers.get(i);
		}

		return null;
	}

	private static String formatDistance(float meters)
	{
		double miles = meters / METERS_PER_MILE;

		if(miles < 0.1)
			return String.format(Locale.US, "%d ft", Math.round(meters * FEET_PER_METER));

		return String.format(Locale.US, "%.1f mi", miles);
	}

	private static float normalizeAngle(float angle)
	{
		while(angle >= 180)
			angle -= 360;

		while(angle < -180)
			angle += 360;

		return angle;
	}
}
