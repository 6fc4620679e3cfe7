/*
 * Inflates the MLS change info layout as a dialog and wires its close button; the close action
 * depends on whether the fragment is shown as an alert dialog. It returns
 * FragmentUtil.NO_CONTAINER as its fallback container id.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.AppResources;

/**
 * Fragment showing information about an MLS change.
 */
public class MlsChangeInfoFragment extends BaseDialogFragment {

	public final static String TAG = "am";
	
	/**
	 * Create the view for the change info
	 */
	@Override
	protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final int layout = AppResources.Layout.fragment_mls_change_info;
		View rootView = inflater.inflate(layout, container, false);
		if (rootView != null) {
			// Add the listener for the close button
			final View btn_close = rootView.findViewById(AppResources.Id.btn_close);
			// The layout may lack the close button; the view is then returned without any
			// listener.
			if (btn_close != null) {
				btn_close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// As an alert dialog the fragment is removed by looking it up under TAG;
						// otherwise it is closed by popping the back stack.
						if (isAlertDialog()) {
							FragmentUtil.removeFragment(getFragmentManager(), TAG);
						} else {
							FragmentUtil.popBackStack(getFragmentManager());
						}
					}
				});
			}
		}
		return rootView;
	}
	
	@Override
	public String getScreenTitle() {
		return TAG;
	}

	@Override
	public int getTitleResId() {
		return AppResources.StringResources.mls_change_info_dialog_title;
	}

	@Override
	public int getFallbackContainerId() {
		return FragmentUtil.NO_CONTAINER;
	}
}
