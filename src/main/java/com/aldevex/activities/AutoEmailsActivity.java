/*
 * Shows the auto-email list passed in the launching intent and, when an entry is tapped, loads the
 * property ids that match it and opens them as a list search. MatchingPropertiesTask fetches the
 * ids from MatrixApi in the background and calls openSearchResults on success; matchTask holds the
 * single running task so a new tap or onStop can cancel it. Whether the search is returned to the
 * caller or opened in a map activity depends on returnsFilter, which is set only when the layout
 * has a navigation bar.
 */
package com.aldevex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.apis.MraKeyValue;
import com.aldevex.apis.matrix.MatrixApi;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.exceptions.UnauthorizedException;
import com.aldevex.search.HomeOptions;
import com.aldevex.widgets.NavigationBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AutoEmailsActivity extends BaseActivity {
	private static final String TAG = "AutoEmailsActivity";
	private MraKeyValueAdapter adapter;
	private MatchingPropertiesTask matchTask;
	/**
	 * Stays false for layouts without a NavigationBar, so results open a new map activity instead
	 * of returning.
	 */
	private boolean returnsFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_email);

		adapter = new MraKeyValueAdapter();
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MraKeyValue item = (MraKeyValue) adapter.getItem(position); // get the clicked item
				loadAutoEmailMatches(item); // go load the emails and redirect the user appropriately
			}
		});

		// a navigation bar means the filter criteria is returned as a result instead of opening the map
		NavigationBar navBar = (NavigationBar) findViewById(android.R.id.title);
		if(navBar != null) {
			navBar.setBackNavigation(getString(R.string.auto_emails_title));
			navBar.setNavigationBarListener(new NavigationBar.NavigationBarListener() {
				@Override
				public void onHomeClicked() {

				}

				@Override
				public void onBackClicked() {
					if(!isFinishing()) {
						finish();
					}
				}

				@Override
				public void onCloseClicked() {

				}
			});
			returnsFilter = true;
		}

		Intent intent = getIntent();
		// The list is read from this extra, and addItems copies its entries into the adapter.
		ArrayList<MraKeyValue> items = intent.getParcelableArrayListExtra("com.aldevex.AUTO_EMAILS"); // get auto email data from Intent
		adapter.addItems(items);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (matchTask != null) {
			matchTask.cancel(true);
		}
	}

	/**
	 * The matched ids become the criteria's type filters for a list-mode search with GPS off in
	 * the market's default region.
	 */
	protected void openSearchResults(String[] propertyIds) {
		FilterCriteria criteria = FilterCriteria.create();
		criteria.setTypeFilters(propertyIds);
		criteria.setSearchType(HomeOptions.SearchType.LIST);
		criteria.setGpsEnabled(false);
		criteria.setMapRegion(AppConfig.getInstance().getRegion("mraMarketDefaultRegion"));

		// With a navigation bar the criteria is handed back as the result under
		// "com.aldevex.FILTER_CRITERIA" and this screen closes.
		if(returnsFilter) {
			Intent data = new Intent();
			data.putExtra("com.aldevex.FILTER_CRITERIA", criteria);
			setResult(RESULT_OK, data);
			finish();
		} else {
			BaseApplication parent = (BaseApplication) getApplicationContext();
			Intent displayIntent = null;

			try {
				// A map activity found by name through findClass is preferred; if that class is
				// not found, the base MapActivity is used.
				Class<?> mapActivityClass = BaseApplication.findClass("activities.MapActivity");
				displayIntent = new Intent(parent, mapActivityClass);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				displayIntent = new Intent(parent, MapActivity.class);
			}

			displayIntent.setAction(Intent.ACTION_SEARCH);
			displayIntent.putExtra("com.aldevex.FILTER_CRITERIA", criteria);
			startActivity(displayIntent);
		}
	}

	protected void loadAutoEmailMatches(MraKeyValue value) {
		// Only the latest task is kept; an earlier one is cancelled, so onStop need cancel only that one.
		if (matchTask != null) {
			matchTask.cancel(true);
		}
		matchTask = new MatchingPropertiesTask(this);
		matchTask.execute(value.getKey());
	}

	class MraKeyValueAdapter extends BaseAdapter {
		private ArrayList<MraKeyValue> items;
		private LayoutInflater inflater;

		public MraKeyValueAdapter() {
			items = new ArrayList<>();
			inflater = LayoutInflater.from(AutoEmailsActivity.this);
		}

		public void addItems(ArrayList<MraKeyValue> moreItems) {
			items.addAll(moreItems);
			// Refreshes the list so the new rows appear.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id since the items carry no numeric id.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup container) {
			ViewHolder holder;

			// Rows are recycled: a new row is inflated only when none is supplied, and the holder
			// kept in its tag avoids finding the label again. The row layout's root is itself the
			// TextView.
			if (view == null) {
				view = inflater.inflate(R.layout.list_generic_item, container, false);
				holder = new ViewHolder();
				holder.label = (TextView) view;
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.label.setText(items.get(position).getValue());
			return view;
		}

		private class ViewHolder {
			TextView label;
		}
	}

	class MatchingPropertiesTask extends AsyncTask<String, Object, Exception> {
		/**
		 * Filled in the background by fetchPropertyIds and read on the UI thread in handleResult
		 * after success.
		 */
		private String[] propertyIds;
		private View loadingView;
		Context context;

		public MatchingPropertiesTask(Context context) {
			this.context = context;
		}

		@Override
		protected Exception doInBackground(String... args) {
			return fetchPropertyIds(args);
		}

		@Override
		protected void onPostExecute(Exception result) {
			handleResult(result);
		}

		@Override
		protected void onPreExecute() {
			loadingView = findViewById(R.id.loading_list_items);
			if (loadingView != null) {
				TextView loadingText = (TextView) loadingView.findViewById(R.id.loading_list_text);
				loadingText.setText(getString(R.string.loading_auto_emails));
				loadingView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Uses only the first argument, the tapped item's key, and returns null on success or the
		 * caught exception, leaving propertyIds unset on failure.
		 */
		protected Exception fetchPropertyIds(String... args) {
			MatrixApi api = MatrixApi.getInstance();
			Exception exception = null;

			try {
				List<String> propertyIdList = api.getMatchingPropertyIds(args[0]);
				propertyIds = propertyIdList.toArray(new String[propertyIdList.size()]);
			} catch (IOException e) {
				exception = e;
			} catch (AldeVexException e) {
				exception = e;
			}

			return exception;
		}

		protected void handleResult(Exception result) {
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}

			if (result == null) { // success!
				// An empty match list shows a toast instead of opening an empty search.
				if (propertyIds.length != 0) {
					openSearchResults(propertyIds);
				} else {
					Toast.makeText(context,"No properties match", Toast.LENGTH_LONG).show();
				}
			} else {
				// Network failures and general API errors show a message, while an unauthorized
				// reply opens the agent login with request code 1.
				if (result instanceof IOException) { // network exception
					String message = getString(R.string.network_problem);
					showError(message, true);
				} else if (result instanceof UnauthorizedException) {
					Intent login = new Intent(AutoEmailsActivity.this, AgentLoginActivity.class);
					startActivityForResult(login, 1);
				} else if (result instanceof AldeVexException) {
					String message = getString(R.string.an_error_has_occurred);
					showError(message, true);
				}
			}

			// Cleared when the task finishes so onStop and the next tap have nothing to cancel; a
			// cancelled task never gets here, because AsyncTask calls onCancelled rather than
			// onPostExecute.
			matchTask = null;
		}
	}
}
