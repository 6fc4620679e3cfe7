package com.aldevex.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.events.EventBusManager;
import com.aldevex.security.AuthManager;
import com.aldevex.views.ContactMenuOption;
import com.squareup.picasso.Picasso;

/**
 * The agent at the top of the contact menu: photo and name of the branded agent, or the
 * signed-in agent's own photo and name. A tap opens the agent's profile. Hidden when there is neither.
 */
public class AgentHeaderFragment extends BaseFragment {

	public static final String TAG = "AgentHeaderFragment";

	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_agent_header, container, false);
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventBusManager.post(ContactMenuOption.ShowAgentProfile);
			}
		});
		refreshAgentInfo();
		return rootView;
	}

	/**
	 * Reads the agent's name and photo url from the app prefs again; the photo is fetched anew,
	 * since a new upload may keep the url.
	 */
	public void refreshAgentInfo() {
		if (rootView == null) {
			return;
		}
		SharedPreferences prefs = BaseApplication.getAppPrefs();
		String name = prefs.getString("agentName", "");
		String photo = prefs.getString("agentPhoto", "");
		if (TextUtils.isEmpty(name) && AuthManager.isAuthenticated()) {
			name = prefs.getString("fullName", "");
		}

		rootView.setVisibility(TextUtils.isEmpty(name) && TextUtils.isEmpty(photo) ? View.GONE : View.VISIBLE);
		((TextView) rootView.findViewById(R.id.agent_header_name)).setText(name);

		ImageView photoView = (ImageView) rootView.findViewById(R.id.agent_header_photo);
		if (TextUtils.isEmpty(photo)) {
			photoView.setImageDrawable(null);
		} else {
			Picasso picasso = Picasso.with(rootView.getContext());
			picasso.invalidate(photo);
			picasso.load(photo).fit().centerCrop().into(photoView);
		}
	}
}
