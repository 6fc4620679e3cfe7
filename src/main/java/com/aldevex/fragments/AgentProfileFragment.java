/*
 * Fills the profile dialog from app prefs first: the name (falling back to the signed-in user's
 * full name) and the photo URL. It then loads the Agent for the stored agentId in an AgentLoadTask
 * and shows the agent's page in a WebView with AppConfig headers. The loaded agent is kept in a
 * field, so a rebuilt view reuses it instead of loading again. Changing the photo opens a content
 * picker, copies the picked image into the cache directory and opens CropPhotoFragment on that
 * copy.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevex.AppResources;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.config.AppConfig;
import com.aldevex.models.Agent;
import com.aldevex.security.AuthManager;
import com.aldevex.tasks.AgentLoadTask;
import com.aldevex.tasks.TaskUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The profile of the app's agent (app prefs "agentId"): photo, name and the agent's page. A
 * signed-in agent can change the photo: the picked image is cropped and uploaded by
 * CropPhotoFragment, which hands the result back through setAgentPhoto.
 */
public class AgentProfileFragment extends BaseDialogFragment implements AgentLoadTask.AgentLoadListener {

	public static final String TAG = "AgentProfileFragment";

	/**
	 * This code ties the picker's result to this fragment in onActivityResult.
	 */
	private static final int REQUEST_PICK_PHOTO = 63;

	private View rootView;
	private ImageView photoView;
	private WebView pageView;
	private AgentLoadTask loadTask;
	private Agent agent;

	public static AgentProfileFragment newInstance() {
		return new AgentProfileFragment();
	}

	@Override
	protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_agent_profile, container, false);
		SharedPreferences prefs = BaseApplication.getAppPrefs();

		String name = prefs.getString("agentName", "");
		// The full name stands in only when no agent name is stored and a user is signed in.
		if (TextUtils.isEmpty(name) && AuthManager.isAuthenticated()) {
			name = prefs.getString("fullName", "");
		}
		((TextView) rootView.findViewById(R.id.agent_name)).setText(name);

		photoView = (ImageView) rootView.findViewById(R.id.agent_photo);
		String photo = prefs.getString("agentPhoto", "");
		// Without a stored URL the image view keeps whatever the layout gives it.
		if (!TextUtils.isEmpty(photo)) {
			Picasso.with(getActivity()).load(photo).fit().centerCrop().into(photoView);
		}

		View changePhoto = rootView.findViewById(R.id.btn_change_photo);
		// The change-photo button is shown only to a signed-in user; otherwise it keeps its layout
		// visibility.
		if (AuthManager.isAuthenticated()) {
			changePhoto.setVisibility(View.VISIBLE);
			changePhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					// The chooser lets the user pick among the apps that return an image; the
					// result comes back to onActivityResult with REQUEST_PICK_PHOTO.
					startActivityForResult(Intent.createChooser(intent, getString(R.string.change_photo)), REQUEST_PICK_PHOTO);
				}
			});
		}

		pageView = (WebView) rootView.findViewById(R.id.agent_page_view);
		pageView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps links from the agent's page loading inside this view.
		pageView.setWebViewClient(new WebViewClient());

		// An agent loaded earlier is shown again at once, with no new request.
		if (agent != null) {
			onAgentLoaded(agent);
		} else if (!TaskUtils.cancelIfRunning(loadTask, false)) {
			String agentId = prefs.getString("agentId", "");
			if (TextUtils.isEmpty(agentId)) {
				// Without a stored agentId there is nothing to load, so the empty view is shown at
				// once.
				onAgentNotFound();
			} else {
				setVisible(R.id.loading_view, true);
				loadTask = new AgentLoadTask(this);
				loadTask.execute(agentId);
			}
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling with true stops a load that is still running when the fragment goes away.
		TaskUtils.cancelIfRunning(loadTask, true);
	}

	@Override
	public String getScreenTitle() {
		return TAG;
	}

	@Override
	public int getTitleResId() {
		return R.string.agent_profile;
	}

	@Override
	public int getFallbackContainerId() {
		return AppResources.Id.user_account_fragment_container;
	}

	private void setVisible(int viewId, boolean visible) {
		// rootView and the view itself may be missing, because the load callbacks can run before
		// the view exists or after it is gone.
		View view = rootView != null ? rootView.findViewById(viewId) : null;
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Shows the new photo right away, before the header and the prefs url are refreshed.
	 */
	public void setAgentPhoto(Bitmap bitmap) {
		if (photoView != null) {
			photoView.setImageBitmap(bitmap);
		}
	}

	@Override
	public void onAgentLoaded(Agent agent) {
		// The agent is stored before any view work, so the check at 706 can reuse it when the view
		// is rebuilt.
		this.agent = agent;
		setVisible(R.id.loading_view, false);
		// An agent without a page URL is treated the same as one that was not found.
		if (TextUtils.isEmpty(agent.getUrl())) {
			onAgentNotFound();
		} else if (pageView != null) {
			setVisible(R.id.empty_list_view, false);
			pageView.loadUrl(agent.getUrl(), AppConfig.getInstance().getHeaders(agent.getUrl()));
		}
	}

	@Override
	public void onAgentNotFound() {
		setVisible(R.id.loading_view, false);
		setVisible(R.id.empty_list_view, true);
	}

	/**
	 * The picked image is copied to a file, which CropPhotoFragment decodes by its path.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_PICK_PHOTO || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		// Each pick uses the same fixed cache file, so it overwrites the previous copy.
		File file = new File(getActivity().getCacheDir(), "agent_photo.jpg");
		try {
			InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
			if (in == null) {
				throw new IOException("No content at " + data.getData());
			}
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// read returns -1 at the end of the stream, and with an 8192-byte buffer it never
				// returns 0, so this loop ends only at the end of the data.
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (IOException e) {
			showError(R.string.photo_read_failed, false);
			return;
		}

		// Uri.fromFile gives a file: URI for the cached copy.
		CropPhotoFragment crop = CropPhotoFragment.newInstance(Uri.fromFile(file));
		// As an alert dialog it closes itself with dismiss instead of popping the back stack.
		crop.setAlertDialog(true);
		crop.show(getFragmentManager(), CropPhotoFragment.TAG);
	}
}
