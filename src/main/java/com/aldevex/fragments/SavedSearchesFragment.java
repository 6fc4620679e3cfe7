/*
 * Lists the agent's saved searches and runs the chosen one. SearchesFetchTask loads the list,
 * appends a synthetic auto emails row, and stores the list and any failure through setDataList and
 * setException, so a recreated fragment can reuse them. A tap starts either AutoEmailsTask or
 * SearchResultsTask, which show progress on the tapped row. Results leave as an AnnotationEvent on
 * EventBusManager or through startActivityForResult. onStop cancels the fetch and the row task,
 * and onStart starts a cancelled fetch again. The authentication callbacks reload the list, or
 * give up and dismiss the dialog.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.AppResources;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.activities.AutoEmailsActivity;
import com.aldevex.adapters.BaseApiAdapter;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.MraKeyValue;
import com.aldevex.apis.mra.MraApiService;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.models.SavedSearch;
import com.aldevex.search.FilterCriteriaBuilder;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.views.ContactMenuOption;

import java.util.ArrayList;
import java.util.List;

/**
 * The agent's saved searches. A tap runs the search on the server and shows its listings on the
 * map; the last row opens the auto emails (AutoEmailsActivity).
 */
public class SavedSearchesFragment extends BaseDataFragment<MraKeyValue> {

	public static final String TAG = "SavedSearchesFragment";

	/** Key of the row that opens the auto emails. */
	private static final String AUTO_EMAILS_KEY = "autoEmailsButton";

	/**
	 * Matched in onActivityResult to pick out the auto emails result.
	 */
	private static final int REQUEST_AUTO_EMAILS = 61;

	protected SearchesAdapter adapter;
	protected SearchesFetchTask fetchTask;
	/**
	 * Holds whichever row task started last; a new tap replaces the reference, and onStop cancels
	 * the task it holds.
	 */
	private AsyncTask<?, ?, ?> rowTask;

	public static SavedSearchesFragment newInstance() {
		return new SavedSearchesFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adapter = new SearchesAdapter();
		// After recreation the stored list is reused. With no list, a reload happens only when
		// handleCurrentException(true) returns false.
		if (savedInstanceState != null) {
			List<MraKeyValue> list = getDataList();
			if (list != null) {
				adapter.setSearches(list);
			} else if (!handleCurrentException(true)) {
				loadSearches();
			}
		} else {
			loadSearches();
			// The screen view is sent only on first creation, not after recreation.
			HsAnalytics.sendScreenView("mls saved searches");
		}
	}

	@Override
	protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_saved_searches, container, false);

		View title = rootView.findViewById(R.id.saved_searches_title);
		if (title != null && isAlertDialog()) {
			title.setVisibility(View.GONE);
		}

		ListView listView = (ListView) rootView.findViewById(android.R.id.list);
		if (listView != null) {
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// a row that is loading ignores further taps
					if (progressRequestId != position) {
						// The tapped position is remembered, so a second tap on the same row sends
						// no second request. For example, tapping row 2 twice runs one task.
						progressRequestId = position;
						onSearchSelected(view, (MraKeyValue) parent.getAdapter().getItem(position));
					}
				}
			});
		}

		// A fetch still running when the view is rebuilt gets its loading indicator back.
		if (TaskUtils.cancelIfRunning(fetchTask, false)) {
			setLoadingVisible(true);
		}
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// A load that onStop cancelled starts again.
		if (fetchTask != null && fetchTask.isCancelled()) {
			loadSearches();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		TaskUtils.cancelIfRunning(fetchTask, true);
		TaskUtils.cancelIfRunning(rowTask, true);
	}

	@Override
	public String getScreenTitle() {
		return TAG;
	}

	@Override
	public int getTitleResId() {
		return R.string.saved_searches;
	}

	@Override
	public int getFallbackContainerId() {
		return AppResources.Id.user_account_fragment_container;
	}

	protected void loadSearches() {
		fetchTask = new SearchesFetchTask();
		fetchTask.execute();
	}

	protected void onSearchSelected(View view, MraKeyValue search) {
		// The key tells the synthetic row from a real search. For a search, the key is the id sent
		// to the server and the value is the name passed on with the results.
		if (AUTO_EMAILS_KEY.equals(search.getKey())) {
			rowTask = new AutoEmailsTask(view).execute();
			HsAnalytics.logEventWithLabel("mls integration", "view auto emails", "from saved searches");
		} else {
			rowTask = new SearchResultsTask(view, search.getValue()).execute(search.getKey());
			HsAnalytics.logEventWithLabel("mls integration", "run saved search", "from saved searches");
		}
	}

	/**
	 * AutoEmailsActivity gives back the criteria of the matches it found when it returns a result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Criteria are posted only for an OK result that carries data and a non-null criteria
		// extra.
		if (requestCode == REQUEST_AUTO_EMAILS && resultCode == Activity.RESULT_OK && data != null) {
			FilterCriteria criteria = data.getParcelableExtra("com.aldevex.FILTER_CRITERIA");
			if (criteria != null) {
				EventBusManager.post(new AnnotationEvent(criteria));
			}
		}
	}

	class SearchesAdapter extends BaseApiAdapter {
		private List<MraKeyValue> searches = new ArrayList<MraKeyValue>();

		public SearchesAdapter() {
			super(getActivity());
		}

		public void setSearches(List<MraKeyValue> list) {
			// A copy, so later changes to the caller's list do not alter the rows.
			searches = new ArrayList<MraKeyValue>(list);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return searches.size();
		}

		@Override
		public Object getItem(int position) {
			return searches.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.list_generic_loadable_item, parent, false);
			}

			TextView textView = (TextView) view.findViewById(android.R.id.text1);
			if (textView != null) {
				MraKeyValue search = searches.get(position);
				boolean autoEmails = AUTO_EMAILS_KEY.equals(search.getKey());
				textView.setText(search.getValue());
				// The auto emails row stands out in the primary color and is centered; search rows
				// use the default color and left-aligned text.
				textView.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(),
						autoEmails ? AppResources.ColorResources.primary_color : AppResources.ColorResources.default_text));
				textView.setGravity(autoEmails ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
			}
			return view;
		}
	}

	/**
	 * Fetches the saved searches and appends the auto emails row; the result is the failure, null
	 * on success.
	 */
	class SearchesFetchTask extends AsyncTask<Void, Void, Exception> {
		private List<MraKeyValue> searches;

		@Override
		protected void onPreExecute() {
			setEmptyListVisible(false);
			setLoadingVisible(true);
		}

		@Override
		protected Exception doInBackground(Void... params) {
			try {
				searches = new ArrayList<MraKeyValue>(MraApiService.getInstance().getSavedSearches());
				// Appended after the server's list, so it is always the last row; an empty server
				// list still gives one row.
				searches.add(new SavedSearch(AUTO_EMAILS_KEY, BaseApplication.getAppResources().getString(R.string.view_auto_emails)));
				return null;
			} catch (Exception e) {
				return e;
			}
		}

		@Override
		protected void onCancelled(Exception error) {
			setLoadingVisible(false);
		}

		@Override
		protected void onPostExecute(Exception error) {
			setLoadingVisible(false);
			// The list and the failure are stored even when the load fails. In that case searches
			// is still null, so a recreated fragment takes the handleCurrentException path in
			// onCreate.
			handleException(error);

			if (error == null) {
				adapter.setSearches(searches);
				// only the auto emails row: no saved searches
				setEmptyListVisible(searches.size() == 1);
			}
			setDataList(searches);
			setException(error);
			// Cleared so that onStart, which reloads only for a cancelled task, does not repeat a
			// finished load.
			fetchTask = null;
		}
	}

	/**
	 * Runs a saved search on the server and shows the listings it finds.
	 */
	class SearchResultsTask extends AsyncTask<String, Void, Exception> {
		private final View view;
		private final String searchName;
		private List<String> listingKeys;

		SearchResultsTask(View view, String searchName) {
			this.view = view;
			this.searchName = searchName;
		}

		@Override
		protected void onPreExecute() {
			setProgressVisible(view, true);
		}

		@Override
		protected Exception doInBackground(String... searchIds) {
			try {
				// searchIds[0] is the saved search key passed by onSearchSelected.
				listingKeys = MraApiService.getInstance().getSavedSearchResults(searchIds[0]);
				return null;
			} catch (Exception e) {
				return e;
			}
		}

		@Override
		protected void onCancelled(Exception error) {
			setProgressVisible(view, false);
		}

		@Override
		protected void onPostExecute(Exception error) {
			setProgressVisible(view, false);
			handleException(error);
			if (error == null) {
				// Found listings become filter criteria named after the search. With none found
				// there is only a toast, and that only while the fragment is attached.
				if (listingKeys.size() > 0) {
					EventBusManager.post(new AnnotationEvent(FilterCriteriaBuilder.fromPropertyIds(searchName, listingKeys)));
				} else if (getActivity() != null) {
					Toast.makeText(getActivity(), R.string.no_saved_search_properties, Toast.LENGTH_LONG).show();
				}
			}
			setException(error);
		}
	}

	/**
	 * Fetches the auto emails and opens AutoEmailsActivity with them.
	 */
	class AutoEmailsTask extends AsyncTask<Void, Void, Exception> {
		private final View view;
		private ArrayList<MraKeyValue> autoEmails;

		AutoEmailsTask(View view) {
			this.view = view;
		}

		@Override
		protected void onPreExecute() {
			setProgressVisible(view, true);
		}

		@Override
		protected Exception doInBackground(Void... params) {
			try {
				// Copied into an ArrayList because putParcelableArrayListExtra takes one.
				autoEmails = new ArrayList<MraKeyValue>(MraApiService.getInstance().getAutoEmails());
				return null;
			} catch (Exception e) {
				return e;
			}
		}

		@Override
		protected void onCancelled(Exception error) {
			setProgressVisible(view, false);
		}

		@Override
		protected void onPostExecute(Exception error) {
			setProgressVisible(view, false);
			handleException(error);
			// The fragment may be detached by the time the task finishes, so without an activity
			// nothing is opened or shown.
			if (error == null && getActivity() != null) {
				if (autoEmails.size() > 0) {
					Intent intent = new Intent(getActivity(), AutoEmailsActivity.class);
					intent.putParcelableArrayListExtra("com.aldevex.AUTO_EMAILS", autoEmails);
					startActivityForResult(intent, REQUEST_AUTO_EMAILS);
				} else {
					Toast.makeText(getActivity(), R.string.no_auto_emails, Toast.LENGTH_LONG).show();
				}
			}
			setException(error);
		}
	}

	@Override
	public void onAuthenticated() {
		loadSearches();
	}

	@Override
	public void verify() {
		// The prompt reports back to this fragment; success reloads the list through
		// onAuthenticated.
		showAuthPrompt(this);
	}

	@Override
	public void onAuthenticationCancelled() {
		// Posts SELECT_DEFAULT in every case; the fragment dismisses itself only when shown as an
		// alert dialog.
		EventBusManager.post(ContactMenuOption.SELECT_DEFAULT);
		if (isAlertDialog()) {
			dismiss();
		}
	}
}
