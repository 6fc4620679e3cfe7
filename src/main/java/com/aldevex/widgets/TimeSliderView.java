/*
 * Time slider made of a SeekBar and a label. The bar's maximum comes from the maxIntervals
 * attribute (default 48). Every progress change, from the user or from setProgress, rewrites the
 * label text. With labelTracking on, the change also moves the label sideways in proportion to the
 * progress across the bar's inner width. The listener hears only the final value when a touch drag
 * ends. A layout change repositions the label because its offset depends on the measured width.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aldevex.AppResources;
import com.aldevex.commute.CommuteFormatter;

/**
 * Editable slider that represents time.
 */
public class TimeSliderView extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {

	public interface TimeSliderListener {
		public void onTimeSelected(View v, int time);
	}

	/**
	 * Seekbar that represents the time/progress.
	 */
	private SeekBar seekBar;

	/**
	 * Label that represents the current time/progress.
	 */
	private TextView currentTimeLabel;

	private boolean labelTracking;

	private TimeSliderListener listener;

	public static final String TAG = "TimeSliderView";

	public TimeSliderView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Stays 0 if no styled attributes could be obtained, which gives the seek bar a maximum of
		// 0.
		int maxIntervals = 0;
		TypedArray config = context.obtainStyledAttributes(attrs, AppResources.Styleable.TimeSliderView, 0, 0);
		if (config != null) {
			maxIntervals = config.getInteger(AppResources.Styleable.TimeSliderView_maxIntervals, 48);
			labelTracking = config.getBoolean(AppResources.Styleable.TimeSliderView_labelTracking, false);
			config.recycle();
		}
		initViews(context, maxIntervals);
	}

	private void initViews(Context context, int maxIntervals) {
		inflate(context, AppResources.Layout.widget_time_slider, this);

		currentTimeLabel = (TextView) findViewById(AppResources.Id.label_current_time);
		seekBar = (SeekBar) findViewById(AppResources.Id.seek_bar_current_time);
		if (seekBar != null) {
			seekBar.setMax(maxIntervals);
			seekBar.setOnSeekBarChangeListener(this);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			// Before the first layout the seek bar width is 0, so the label offset has to be
			// recomputed once real sizes exist.
			refreshLabel();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Fires for both user drags and programmatic changes.
		onProgressUpdated(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Reports only when a drag ends; setProgress never notifies the listener.
		if (listener != null)
			listener.onTimeSelected(this, seekBar.getProgress());
	}

	public void setTimeSliderChangedListener(TimeSliderListener listener) {
		this.listener = listener;
	}

	public int getProgress() {
		return (seekBar != null) ? seekBar.getProgress() : 0;
	}

	/** Update the label position to the current progress. */
	public void refreshLabel() {
		positionLabel(getProgress());
		if (null != currentTimeLabel) {
			currentTimeLabel.invalidate();
		}
	}

	/** Update the progress to the specified time. */
	public void setProgress(int time) {
		if (seekBar != null) {
			seekBar.setProgress(time);
		}
		// The label is updated directly too, so it shows the time even if the seek bar reported no
		// change.
		setLabelText(time);
		positionLabel(time);
	}

	/** Called when the progress has been updated. */
	private void onProgressUpdated(int time) {
		setLabelText(time);
		positionLabel(time);
	}

	/** Update the label by formatting and setting the current time. */
	private void setLabelText(int time) {
		if (currentTimeLabel != null)
			currentTimeLabel.setText(CommuteFormatter.formatTimeWithPeriod(time, !labelTracking));
	}

	/** Position the label to account for the range of the progress bar. */
	private void positionLabel(int time) {
		if (null != currentTimeLabel && labelTracking) {
			// Example: time 12, max 48 and an inner width of 400 give 12/48 × 400 = 100 pixels of
			// translation.
			int maxX = (int) (((float) time / seekBar.getMax()) * this.getSeekBarWidthNoPadding());
			currentTimeLabel.setTranslationX(maxX);
		}
	}

	/** Returns the seek bar's width without left/right padding. */
	private int getSeekBarWidthNoPadding() {
		// Padding is removed so the label moves only across the track; returns 0 without a seek
		// bar.
		return (seekBar != null) ? (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) : 0;
	}

}
