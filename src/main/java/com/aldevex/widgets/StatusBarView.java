/*
 * Status bar showing a property count, a title, a clear/reset button and a message that a
 * ViewSwitcher fades in over the normal content. The button's label and role come from whether a
 * title is set. Clicks notify the activity listener and also post a ClearEvent on the event bus.
 * showMessage either keeps a message up until hideMessage is called or hides it 2.5 seconds later
 * through hideRunnable. The texts and the three flags are saved into a Bundle and restored with
 * the instance state.
 */
package com.aldevex.widgets;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.aldevex.AppResources;
import com.aldevex.events.EventBusManager;
import com.aldevex.util.Logger;

public class StatusBarView extends LinearLayout {
	private static final String TAG = "StatusBarView";

	public interface StatusBarViewListener {
		public void onClearClicked();

		public void onResetClicked();
	}

	private ViewSwitcher viewSwitcher;
	private TextView propertyCountText;
	private TextView titleText;
	private TextView resetText;
	private TextView messageText;
	private Runnable hideRunnable;
	private StatusBarViewListener viewListener;

	private boolean isClearButton;
	private boolean isUpdating;
	/**
	 * Set only by fading messages in showMessage and cleared by hideMessage; while true,
	 * setUpdating ignores changes.
	 */
	private boolean hasMessage;

	public StatusBarView(Context context) {
		this(context, null, AppResources.Attr.statusBarStyle);
	}

	public StatusBarView(Context context, AttributeSet attrs) {
		this(context, attrs, AppResources.Attr.statusBarStyle);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public StatusBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	/**
	 * Saves the state of the view for instance restoration
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		// The parent state is nested under its own key so that restore can unwrap it and hand
		// super only what super produced.
		bundle.putParcelable("instanceState", super.onSaveInstanceState());

		bundle.putString("propertyCount", propertyCountText.getText().toString());
		bundle.putString("titleText", titleText.getText().toString());
		bundle.putString("resetText", resetText.getText().toString());
		bundle.putString("messageText", messageText.getText().toString());

		bundle.putBoolean("isClearButton", isClearButton);
		bundle.putBoolean("isUpdating", isUpdating);
		bundle.putBoolean("hasMessage", hasMessage);

		return bundle;
	}

	/**
	 * Restores the state of the view after instance restoration
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			// Unwrapped before calling super, which expects its own saved state rather than this
			// Bundle.
			state = bundle.getParcelable("instanceState");

			propertyCountText.setText(bundle.getString("propertyCount"));
			titleText.setText(bundle.getString("titleText"));
			resetText.setText(bundle.getString("resetText"));
			messageText.setText(bundle.getString("messageText"));

			isClearButton = bundle.getBoolean("isClearButton");
			isUpdating = bundle.getBoolean("isUpdating");
			hasMessage = bundle.getBoolean("hasMessage");
		}

		super.onRestoreInstanceState(state);
	}

	private void initViews(Context context) {
		// Attaches the inflated children to this view; the findViewById casts below rely on the
		// layout containing these ids with these types.
		inflate(context, AppResources.Layout.widget_status_bar, this);

		viewSwitcher = (ViewSwitcher) findViewById(AppResources.Id.view_switcher);
		viewSwitcher.setInAnimation(context, android.R.anim.fade_in);
		viewSwitcher.setOutAnimation(context, android.R.anim.fade_out);

		propertyCountText = (TextView) findViewById(AppResources.Id.left_text);
		titleText = (TextView) findViewById(AppResources.Id.title_text);
		resetText = (TextView) findViewById(AppResources.Id.right_text);
		messageText = (TextView) findViewById(AppResources.Id.fading_message_text);

		hideRunnable = new Runnable() {
			public void run() {
				hideMessage();
			}
		};

		resetText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (viewListener != null) {
					// isClearButton is set by updateClearButton, so the callback follows whichever
					// label the button shows.
					if (isClearButton)
						viewListener.onClearClicked();
					else
						viewListener.onResetClicked();
				}
				// Posted whether or not a listener is attached.
				EventBusManager.post(new ClearEvent(isClearButton));
			}
		});
	}

	/**
	 * Records at click time whether the button acted as clear (true) or reset (false).
	 */
	public class ClearEvent {
		private boolean isClear;
		private boolean isReset;

		public ClearEvent(boolean isClear) {
			this.isClear = isClear;
			this.isReset = !isClear;
		}

		public boolean isClear() {
			return isClear;
		}
	}

	public void hideMessage() {
		// Cancels any pending hide before switching to child 0, the non-message view.
		viewSwitcher.removeCallbacks(hideRunnable);
		viewSwitcher.setDisplayedChild(0);
		hasMessage = false;
	}

	private void updateClearButton(boolean isClear, boolean hasBorder) {
		// Example: isClear true with hasBorder true shows border_clear. isClear false shows
		// reset_map whatever hasBorder is.
		int resId = hasBorder ? AppResources.StringResources.border_clear : AppResources.StringResources.clear;
		resetText.setText(isClear ? getContext().getString(resId) : getContext().getString(AppResources.StringResources.reset_map));
		isClearButton = isClear;
	}

	/**
	 * If the activity does not implement the interface, the error is logged and the previous
	 * listener is left as it was.
	 */
	public void setViewListener(Activity activity) {
		try {
			viewListener = (StatusBarViewListener) activity;
		} catch (ClassCastException e) {
			Logger.error(TAG, "Parent activity MUST implement StatusBarViewListener, unable to attach StatusBarViewListener listener to activity.");
		}
	}

	public void setTitle(CharSequence title, boolean hasBorder) {
		// A null or empty title turns the button into reset; any other title makes it clear.
		updateClearButton(!TextUtils.isEmpty(title), hasBorder);
		titleText.setText(title);
	}

	public void setPropertyCount(CharSequence count) {
		propertyCountText.setText(count);
	}

	public void setUpdating(boolean isUpdating) {
		// no message is currently being displayed and the updating state has
		// changed
		if ((this.isUpdating != isUpdating) && !hasMessage) {
			// Changes are recorded only when no fading message is up; otherwise the call is
			// dropped.
			this.isUpdating = isUpdating;
			if (isUpdating) {
				String progressMsg = getResources().getString(AppResources.StringResources.map_progress_message);
				// Not fading, so the progress message stays until setUpdating(false) hides it.
				showMessage(progressMsg, false, false);
			} else {
				hideMessage();
			}
		}
	}

	public synchronized void showMessage(CharSequence msg, boolean fade, boolean force) {

		// An empty or null msg keeps the previous text but still runs the switching logic.
		if (!TextUtils.isEmpty(msg))
			messageText.setText(msg);

		if (hasMessage) {
			// a message is already shown: keep it and stop any running animation; a fading message
			// replaces the pending hide with its own
			if (fade) {
				viewSwitcher.removeCallbacks(hideRunnable);
			}
			viewSwitcher.clearAnimation();
		} else {
			// showNext runs only when the next view is child 1, meaning child 0 is currently
			// shown. force calls showNext without this check.
			if (force || viewSwitcher.getNextView() == viewSwitcher.getChildAt(1)) {
				viewSwitcher.showNext();
			}
		}
		if (fade) {
			// Hides after 2500 ms. Non-fading messages leave hasMessage false, so a later message
			// still goes through the switching branch.
			viewSwitcher.postDelayed(hideRunnable, 2500);
			hasMessage = true;
		}
	}

}
