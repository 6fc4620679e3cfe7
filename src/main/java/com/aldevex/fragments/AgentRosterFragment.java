/*
 * Loads the roster in a RosterTask started in onCreate, keeps it in agents and shows it through
 * RosterAdapter. The fragment is retained, so its tasks and data survive when a new view is built.
 * A tap asks for confirmation in an AlertDialog; choosing Select marks the agent pending and
 * starts an AgentContentTask. When content arrives, or is empty while the prefs already name that
 * agent, onAgentBranded saves the agent's name and photo, brands the account on the server, posts
 * a BRANDED AgentEvent and dismisses the dialog. showState sets the loading and empty views from
 * the two tasks and the list.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.AppResources;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.adapters.BaseApiAdapter;
import com.aldevex.agent.AgentMode;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.StreamUtils;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AgentEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.http.BaseHttpService;
import com.aldevex.models.Agent;
import com.aldevex.tasks.AccountBrandTask;
import com.aldevex.tasks.AgentContentTask;
import com.aldevex.tasks.TaskUtils;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The customer's agent roster ({base}/agentroster/{code}: a JSON array of agents with agent_id,
 * first_name, last_name, office, photo_url and url). Picking an agent brands the app with that
 * agent: the agent is loaded, the account is branded on the server and the agent's search context
 * is applied. An agent's profile page can be viewed first.
 */
public class AgentRosterFragment extends BaseDialogFragment implements AgentContentTask.AgentContentListener {

	public static final String TAG = "AgentRosterFragment";

	private View rootView;
	private RosterAdapter adapter;
	private RosterTask rosterTask;
	private AgentContentTask contentTask;
	/**
	 * This is non-null only while a selection is running. It blocks further taps, and
	 * onAgentBranded reads the name and photo URL from it.
	 */
	private RosterAgent pendingAgent;
	/**
	 * This stays null until the roster task ends, then holds the loaded agents, or an empty list
	 * after a failure.
	 */
	private List<RosterAgent> agents;

	public static AgentRosterFragment newInstance() {
		return new AgentRosterFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the roster and a running selection outlive a rotation
		setRetainInstance(true);
		// Started only once per fragment instance: since the instance is retained, a rotation does
		// not reach onCreate again.
		rosterTask = new RosterTask();
		rosterTask.execute();
	}

	@Override
	protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_agent_roster, container, false);

		View title = rootView.findViewById(R.id.agent_roster_title);
		// As an alert dialog the dialog shows its own title, so the layout's title would appear
		// twice.
		if (title != null && isAlertDialog()) {
			title.setVisibility(View.GONE);
		}

		// a new adapter for each view, which inflates rows in the current activity
		adapter = new RosterAdapter();
		ListView listView = (ListView) rootView.findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps are ignored while a selection is pending, so two branding requests never
				// overlap.
				if (pendingAgent == null) {
					confirmAgent((RosterAgent) parent.getAdapter().getItem(position));
				}
			}
		});

		// A view rebuilt during a running task shows the loading state at once.
		showState();
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		TaskUtils.cancelIfRunning(rosterTask, true);
		// Both tasks are cancelled with true once the retained fragment is finally destroyed.
		TaskUtils.cancelIfRunning(contentTask, true);
	}

	@Override
	public String getScreenTitle() {
		return TAG;
	}

	@Override
	public int getTitleResId() {
		return R.string.agent_roster;
	}

	@Override
	public int getFallbackContainerId() {
		return AppResources.Id.user_account_fragment_container;
	}

	private void setVisible(int viewId, boolean visible) {
		View view = rootView != null ? rootView.findViewById(viewId) : null;
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	private void showState() {
		// The view counts as loading while either task runs. The empty view needs a finished,
		// empty roster: while the roster is still loading, agents is null and the empty view stays
		// hidden.
		boolean loading = TaskUtils.cancelIfRunning(rosterTask, false) || TaskUtils.cancelIfRunning(contentTask, false);
		setVisible(R.id.loading_view, loading);
		setVisible(R.id.empty_list_view, !loading && agents != null && agents.isEmpty());
	}

	protected void confirmAgent(final RosterAgent rosterAgent) {
		new AlertDialog.Builder(getActivity(), AppResources.StyleResources.Theme_AlertDialog)
				.setTitle(getString(R.string.select_agent_title, rosterAgent.name))
				.setMessage(getString(R.string.select_agent_message, rosterAgent.name))
				.setPositiveButton(R.string.select_agent, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectAgent(rosterAgent);
					}
				})
				.setNeutralButton(R.string.view_agent_profile, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// the host shows the agent's page
						AgentMode.setSelected(new Agent(rosterAgent.agentId, rosterAgent.url), true);
						HsAnalytics.logEventWithLabel("agent roster", "view agent profile", rosterAgent.agentId);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	protected void selectAgent(RosterAgent rosterAgent) {
		// pendingAgent is set before the task starts, so showState and the tap guard already see
		// the selection.
		pendingAgent = rosterAgent;
		contentTask = new AgentContentTask(this);
		contentTask.execute(rosterAgent.agentId);
		showState();
		HsAnalytics.logEventWithLabel("agent roster", "select agent", rosterAgent.agentId);
	}

	/**
	 * The agent is branded (AgentMode.getAgent did it); the account follows on the server and the
	 * app takes the agent's search context.
	 */
	@Override
	public void onContentLoaded(Agent agent, String searchContext) {
		BaseApplication application = BaseApplication.getInstance();
		// The agent's search context is applied with true before branding finishes.
		application.processSearchConfiguration(searchContext, true);
		onAgentBranded(agent);
	}

	/**
	 * No search context: the agent is still branded when loading it worked.
	 */
	@Override
	public void onContentEmpty() {
		// An empty result can still mean success. The prefs hold the pending agent's id only if
		// loading the agent branded it.
		String brandedId = BaseApplication.getAppPrefs().getString("agentId", "");
		if (pendingAgent != null && pendingAgent.agentId.equals(brandedId)) {
			onAgentBranded(new Agent(pendingAgent.agentId, pendingAgent.url));
		} else {
			// On failure the pending state is cleared, so the list takes taps again and the
			// loading view hides.
			pendingAgent = null;
			contentTask = null;
			showState();
			showError(R.string.select_agent_failed, false);
		}
	}

	private void onAgentBranded(Agent agent) {
		// These are the keys AgentHeaderFragment and AgentProfileFragment read, so the header and
		// the profile show the roster's name and photo.
		BaseApplication.getAppPrefs().edit()
				.putString("agentName", pendingAgent.name)
				.putString("agentPhoto", pendingAgent.photoUrl)
				.apply();
		// This uses the id of the loaded Agent, which comes from the task or, after an empty
		// result, from the roster entry.
		AccountBrandTask.brandAccount(agent.getAgentId());
		// Cleared before showState so the loading view hides and the roster accepts taps again.
		pendingAgent = null;
		contentTask = null;
		showState();

		// the host refreshes its menus and shows the map
		EventBusManager.post(new AgentEvent(agent, AgentEvent.Type.BRANDED, true));
		// Without an activity the fragment is detached, so only the dismiss is skipped; the prefs,
		// branding and event still happen.
		if (getActivity() != null) {
			dismissDialog();
		}
	}

	static class RosterAgent {
		String agentId;
		String name;
		String office;
		String photoUrl;
		String url;
	}

	class RosterAdapter extends BaseApiAdapter {

		RosterAdapter() {
			// The adapter is built in onCreateDialogView, so getActivity returns the activity that
			// currently hosts the view.
			super(getActivity());
		}

		@Override
		public int getCount() {
			// A null roster counts as empty, so the list can be bound before loading ends.
			return agents == null ? 0 : agents.size();
		}

		@Override
		public Object getItem(int position) {
			// Only reached for positions below getCount, so agents is non-null here.
			return agents.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.list_agent_item, parent, false);
			}

			RosterAgent rosterAgent = agents.get(position);
			((TextView) view.findViewById(R.id.agent_item_name)).setText(rosterAgent.name);
			((TextView) view.findViewById(R.id.agent_item_office)).setText(rosterAgent.office);
			ImageView photo = (ImageView) view.findViewById(R.id.agent_item_photo);
			if (TextUtils.isEmpty(rosterAgent.photoUrl)) {
				// Cancelling matters for a recycled row: an earlier photo request must not land in
				// a row whose agent has no photo.
				Picasso.with(view.getContext()).cancelRequest(photo);
				photo.setImageDrawable(null);
			} else {
				Picasso.with(view.getContext()).load(rosterAgent.photoUrl).fit().centerCrop().into(photo);
			}
			return view;
		}
	}

	/**
	 * Loads the roster; the result is the failure, null on success.
	 */
	class RosterTask extends AsyncTask<Void, Void, Exception> {
		/**
		 * Filled on the background thread and handed to agents only in onPostExecute on the main
		 * thread, so the adapter never sees a half-built list.
		 */
		private List<RosterAgent> loaded = new ArrayList<RosterAgent>();

		@Override
		protected Exception doInBackground(Void... params) {
			try {
				AppConfig config = AppConfig.getInstance();
				// The customer short code comes from the config, and an empty one falls back to
				// the config's default.
				String shortCode = config.getString("mraCustomerShortCode");
				if (TextUtils.isEmpty(shortCode)) {
					shortCode = config.getDefaultShortCode();
				}
				InputStream in = BaseHttpService.getInstance().getInputStream(BaseApplication.getBaseMraUrl() + "/agentroster/" + shortCode);
				JSONArray arr = new JSONArray(StreamUtils.readToString(in));
				in.close();
				for (int i = 0; i < arr.length(); i++) {
					JSONObject jobj = arr.getJSONObject(i);
					RosterAgent rosterAgent = new RosterAgent();
					// getString throws when agent_id is missing, which fails the whole load; the
					// other fields use optString, which gives an empty string.
					rosterAgent.agentId = jobj.getString("agent_id");
					// The name is trimmed so a missing part leaves no stray space: first_name
					// "Ann" with no last_name gives "Ann " and then "Ann".
					rosterAgent.name = (jobj.optString("first_name") + " " + jobj.optString("last_name")).trim();
					rosterAgent.office = jobj.optString("office");
					rosterAgent.photoUrl = jobj.optString("photo_url");
					rosterAgent.url = jobj.optString("url");
					loaded.add(rosterAgent);
				}
				return null;
			} catch (Exception e) {
				// Any failure, whether network, JSON or a missing id, becomes the result instead
				// of being thrown.
				return e;
			}
		}

		@Override
		protected void onPostExecute(Exception error) {
			// Cleared first so that showState no longer counts the roster as loading.
			rosterTask = null;
			if (error == null) {
				agents = loaded;
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// After a failure the list is empty rather than null, so showState shows the empty
				// view under the error message.
				agents = new ArrayList<RosterAgent>();
				showErrorMessage(error.getMessage(), true);
			}
			showState();
		}
	}
}
