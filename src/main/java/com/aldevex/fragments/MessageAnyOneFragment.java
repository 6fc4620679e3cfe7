/*
 * Dialog limited to a few showings. The first time each new instance starts, it adds one to a
 * display count in the app's shared preferences, and shouldShow lets callers check whether that
 * count is still below 3. Both the close button and cancelling dismiss it.
 */
package com.aldevex.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.BaseApplication;
import com.aldevex.R;

public class MessageAnyOneFragment extends BaseDialogFragment
{
	/**
	 * TAG is used to identify the fragment when using the fragment manager.
	 */
	public static final String TAG = "ai";

	/**
	 * Set once this instance has counted itself, so a repeated onStart on the same instance, such
	 * as when the app returns to the foreground, does not count again.
	 */
	boolean seen;

	/**
	 * Method used to create a new instance of the fragment.
	 */
	public static MessageAnyOneFragment newInstance()
	{
		MessageAnyOneFragment fragment = new MessageAnyOneFragment();

		Bundle args = new Bundle();

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public String getScreenTitle() {
		return TAG;
	}

	@Override
	public int getTitleResId() {
		return 0;
	}

	@Override
	protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_message_any_one, container, false);
		if (rootView != null) {
			View closeButton = rootView.findViewById(android.R.id.closeButton);
			if (closeButton != null) {
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dismissDialog();
					}
				});
			}
		}
		return rootView;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		this.dismissDialog();
	}

	@Override
	public void onStart() {
		super.onStart();

		if (!seen) {
			incrementSeenCount();
		}
	}

	void incrementSeenCount() {
		SharedPreferences prefs = BaseApplication.getAppPrefs();
		SharedPreferences.Editor edit = prefs.edit();

		int seenCount = prefs.getInt("fragment_messageAnyOneSeenCount", 0);
		++seenCount;

		edit.putInt("fragment_messageAnyOneSeenCount", seenCount);
		// apply writes the new count in the background; later reads of the same preferences
		// already see it.
		edit.apply();

		seen = true;
	}

	public static boolean shouldShow() {
		SharedPreferences prefs = BaseApplication.getAppPrefs();
		int seenCount = prefs.getInt("fragment_messageAnyOneSeenCount", 0);

		// For counts 0, 1 and 2 it returns true; after the third counted showing the count is 3
		// and it returns false.
		return (seenCount < 3);
	}
}
