/*
 * Shows a share-this-app dialog whose title, message and photo depend on whether AgentMode reports
 * an agent. One button starts ChatContainerActivity in share mode for result 101, then closes the
 * dialog. The other runs a ShareAppTask for the agent id read from preferences, shows loading on
 * the button until the share content arrives, and then shares and closes. onStop cancels any task
 * that is still running.
 */
package com.aldevex.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.aldevex.AppResources;
import com.aldevex.BaseApplication;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.agent.AgentMode;
import com.aldevex.models.ShareContent;
import com.aldevex.tasks.ShareAppTask;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.ShareHelper;
import com.aldevex.widgets.ProgressButton;
import com.aldevex.widgets.WebImage;

public class ShareAppFragment extends BaseDialogFragment
{
	public static final String TAG = ShareAppFragment.class.getSimpleName();

	/**
	 * Only one task is kept at a time. agentId may be null when no id is stored, and agentName
	 * defaults to an empty string.
	 */
	protected ShareAppTask shareTask;
	protected String agentName;
	protected String agentId;

	public static ShareAppFragment newInstance()
	{
		ShareAppFragment fragment = new ShareAppFragment();

		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = BaseApplication.getAppPrefs();
		agentId = prefs.getString("agentId", null);
		agentName = prefs.getString("agentName", "");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// The task is cancelled with the flag true, so a pending load does not continue past the
		// fragment's visible life.
		TaskUtils.cancelIfRunning(shareTask, true);
	}

	@Override
	public String getScreenTitle()
	{
		return TAG;
	}

	@Override
	public int getFallbackContainerId()
	{
		return AppResources.Id.user_account_fragment_container;
	}

	@Override
	public int getTitleResId()
	{
		return 0;
	}

	@Override
	public int getPrimaryContainerId()
	{
		return FragmentUtil.NO_CONTAINER;
	}

	@Override
	public boolean isDismissible()
	{
		return false;
	}

	@Override
	protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(AppResources.Layout.fragment_chat_share_app_desc, container, false);
		if (v != null)
		{
			boolean isAgent = AgentMode.isAgent();

			TextView title = (TextView)v.findViewById(android.R.id.title);
			TextView message = (TextView)v.findViewById(android.R.id.message);
			if (isAgent)
			{
				title.setText(AppResources.StringResources.share_app_desc_title_agent);
				message.setText(AppResources.StringResources.share_app_selector_desc_agent);
			}
			else
			{
				title.setText(AppResources.StringResources.share_app_desc_title_consumer);
				message.setText(AppResources.StringResources.share_app_selector_desc_consumer);
			}

			WebImage webImage = (WebImage)v.findViewById(android.R.id.icon);
			if (webImage != null)
			{
				SharedPreferences prefs = BaseApplication.getAppPrefs();
				String agentPhoto = prefs.getString("agentPhoto", "");

				// The photo loads only for an agent with a stored, non-empty photo; in every other
				// case the icon is hidden.
				if (!TextUtils.isEmpty(agentPhoto) && isAgent)
				{
					webImage.downloadImage(agentPhoto);
				}
				else
				{
					webImage.setVisibility(View.GONE);
				}
			}

			final Button shareButton = (Button)v.findViewById(AppResources.Id.btn_share_homespotter);
			shareButton.setTypeface(shareButton.getTypeface(), Typeface.BOLD);
			shareButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (getActivity() != null)
					{
						Intent intent = new Intent(getActivity(), ChatContainerActivity.class);
						intent.putExtra("isShareThisApp", true);

						// The request is started from the activity, so the activity, not this
						// fragment, receives result code 101.
						getActivity().startActivityForResult(intent, 101);
					}

					// Runs even when there is no activity, so the dialog still closes.
					openShareScreen();
				}
			});

			final ProgressButton postOnlineButton = (ProgressButton)v.findViewById(AppResources.Id.btn_post_online);
			postOnlineButton.setTypeface(null, Typeface.BOLD);
			postOnlineButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// A tap while a task is running is handled by cancelIfRunning, with the flag
					// false, and goes no further.
					if (TaskUtils.cancelIfRunning(shareTask, false))
					{
						return;
					}

					shareTask = new ShareAppTask(agentId, new ShareAppTask.ShareAppListener()
					{
						@Override
						public void onShareInfoLoaded(ShareContent shareContent)
						{
							// Once the content arrives, it is shared, the button's loading state
							// is cleared, and the dialog is closed.
							ShareHelper.shareAppWithMessages(getContext(), shareContent, agentId, agentName);
							postOnlineButton.setIsLoading(false);

							openShareScreen();
						}
					});

					// When shareAppWithTask returns false, the button shows loading text until
					// onShareInfoLoaded clears it.
					if (!ShareHelper.shareAppWithTask(getContext(), shareTask, agentId, agentName))
					{
						// show a progress dialog
						postOnlineButton.setIsLoading(true);
						postOnlineButton.setText(getStringOrNull(AppResources.StringResources.loading));
					}
				}
			});
		}

		return v;
	}

	/**
	 * -- make sure to pop this fragment when closing it
	 */
	protected void openShareScreen()
	{
		// The fragment is removed by its TAG only when it is shown as an alert dialog; otherwise
		// nothing happens.
		if (isAlertDialog())
		{
			FragmentUtil.removeFragment(getFragmentManager(), TAG);
		}
	}
}
