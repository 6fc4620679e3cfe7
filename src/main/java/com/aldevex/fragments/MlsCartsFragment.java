package com.aldevex.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.AppResources;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.adapters.BaseApiAdapter;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.StreamUtils;
import com.aldevex.apis.favorites.FavoriteSaver;
import com.aldevex.apis.mra.MraApiService;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.SaveToEvent;
import com.aldevex.search.FilterCriteriaBuilder;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.Logger;
import com.aldevex.views.ContactMenuOption;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for showing the list of carts.
 */
public class MlsCartsFragment extends BaseDataFragment<MraCartInfo> {

	/**
	 * Returned as the screen title and used as the log tag.
	 */
	public final static String TAG = "al";
	
	protected SaveToEvent saveToEvent;
	protected CartsFetchTask carts_task;
	protected CartsAdapter adapter;

	private boolean hideHeader;
	private CartLoadTask cartInfoTask;

	/**
	 * Creates a new instance of this fragment.
	 * @return The new fragment instance
	 */
	public static MlsCartsFragment newInstance() {
		return newInstanceWithHeader(false);
	}

	public static MlsCartsFragment newInstanceWithHeader(boolean hide_header) {
		MlsCartsFragment fragment = new MlsCartsFragment();
		Bundle args = new Bundle();
		args.putBoolean("hide_header", hide_header);
		fragment.setArguments(args);
		return fragment;
	}
	
	public static MlsCartsFragment newInstanceForSaveTo(SaveToEvent saveTo) {
		MlsCartsFragment fragment = new MlsCartsFragment();
		Bundle args = new Bundle();
		args.putBoolean("hide_header", true);
		args.putParcelable("save_to_event", saveTo);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * When this fragment is created, create a new carts data adapter.
	 * When a saved state is passed in, restore the list of carts from it.
	 * Otherwise load the carts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The adapter must exist before any data arrives, because both the restore path and
		// CartsFetchTask push carts into it.
		adapter = new CartsAdapter();
		
		Bundle args = getArguments();
		if (args != null) {
			saveToEvent = args.getParcelable("save_to_event");
		}

		// A recreated fragment reuses the cached data list. If there is none, it reloads only when
		// handleCurrentException(true) returns false. The screen view is logged only on first
		// creation.
		if (savedInstanceState != null) {
			List<MraCartInfo> list = getDataList();
			if (list != null) {
				adapter.setCarts(list);
			} else if (!handleCurrentException(true)){
				loadCarts();
			}
		} else {
			loadCarts();
			HsAnalytics.sendScreenView("mls carts");
		}
	}
	
	/**
	 * Inflate the onscreen resources, give the list view the carts adapter,
	 * set up lazy loading, and if loading has already started, set the
	 * progress visibility to true.
	 * @return The view to show to the user
	 */
	@Override
	protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final int layout = AppResources.Layout.fragment_mls_carts;
		rootView = inflater.inflate(layout, container, false);
		if (rootView != null) {
			Bundle args = getArguments();
			if (args != null) {
				// hideHeader is read only here, so it takes effect once the view is built.
				hideHeader = args.getBoolean("hide_header");
				saveToEvent = args.getParcelable("save_to_event");
			}
			
			View carts_list_title = rootView.findViewById(AppResources.Id.carts_list_title);
			// The title is hidden when the caller asked for it or when the fragment is shown as an
			// alert dialog.
			if ((carts_list_title != null) && (hideHeader || isAlertDialog())) {
				carts_list_title.setVisibility(View.GONE);
			}

			ListView list_view = (ListView) rootView.findViewById(android.R.id.list);
			if (list_view != null) {
				list_view.setAdapter(adapter);
				list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// A second tap on the same row is ignored until progressRequestId is reset
						// to -1, which the save-to and contacts paths do.
						if (progressRequestId != position) {
							progressRequestId = position;
							MraCartInfo info = (MraCartInfo) parent.getAdapter().getItem(position);
							onCartSelected(view, info);
						}
					}
				});
				
				// Setup lazy loading
				StreamUtils stream = StreamUtils.getInstance();
				if (stream.isPagingEnabled()) {
					list_view.setOnScrollListener(new AbsListView.OnScrollListener(){
						@Override
						public void onScroll(AbsListView view, int first_visible, int found_visible, int found_total) {
						    // not required
						}
	
						@Override
						public void onScrollStateChanged(AbsListView view, int scroll_state) {
							// The next page is fetched when the last
							// visible row is within 3 of the end, e.g. with 20 rows once position
							// 16 is visible.
							if (scroll_state == SCROLL_STATE_IDLE)  {
								// check if we reach near the end to fetch
								int lastInScreen = view.getLastVisiblePosition();
								int count = view.getCount();
								if(lastInScreen >= count - 1 - 3) {
									carts_task = new CartsFetchTask();
									carts_task.execute();
								}
							}
						}
					});
				}
			}
			
			if (TaskUtils.cancelIfRunning(carts_task, false)) {
				setLoadingVisible(true);
			}
		}
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// A load that onStop cancelled starts again.
		if (carts_task != null && carts_task.isCancelled()) {
			loadCarts();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Both tasks are cancelled when the fragment stops. A cancelled CartLoadTask gets
		// onCancelled instead of onPostExecute, which hides its row progress.
		TaskUtils.cancelIfRunning(carts_task, true);
		TaskUtils.cancelIfRunning(cartInfoTask, true);
	}

	@Override
	public int getFallbackContainerId() {
		return AppResources.Id.user_account_fragment_container;
	}
	
	@Override
	public int getTitleResId() {
		return AppResources.StringResources.my_carts;
	}

	@Override
	public String getScreenTitle() {
		return TAG;
	}
	
	/**
	 * Loads the list of carts for the current user
	 */
	protected void loadCarts() {
		carts_task = new CartsFetchTask();
		carts_task.execute();
	}
	
	/**
	 * Called after a cart is selected. Either posts the save-to event or
	 * loads the full property list for the cart.
	 * @param info The cart that was selected
	 */
	protected void onCartSelected(View view, MraCartInfo info) {
		// In save-to mode the cart id goes back in the event's name field with result code CART_SELECTED, and
		// the tap guard is reset so the row can be picked again.
		if (saveToEvent != null) {
			// Save the cart id 
			saveToEvent.setResultCode(FavoriteSaver.CART_SELECTED);
			saveToEvent.setName(info.getKey());
			EventBusManager.post(saveToEvent);
			progressRequestId = -1;
			
		} else {
			// This id marks the synthetic row that CartsFetchTask appends; the match ignores case.
			boolean is_contact_button = "contactCartIdButton".equalsIgnoreCase(info.getKey());
			// In dialog mode every row opens the contacts screen, not only the contact row.
			if (isAlertDialog() || is_contact_button) {
				FragmentUtil.showFragment(getFragmentManager(), MlsContactsFragment.newInstance(true), new Pair[0]);
				String label = is_contact_button ? "view contact cart" : "access contacts";
				HsAnalytics.logEventWithLabel("mls integration", label, "from mls menu");
				progressRequestId = -1;
			} else {
				// The cart's name becomes the title of the property filter built in
				// onPropertiesLoaded.
				cartInfoTask = new CartLoadTask(view, info.getValue());
				cartInfoTask.execute(info);
				HsAnalytics.logEventWithLabel("mls integration", "view cart", "from mls menu");
			}
		}
	}
	
	/**
	 * Try again
	 */
	@Override
	public void onAuthenticated() {
		loadCarts();
	}

	@Override
	public void verify() {
		showAuthPrompt(this);
	}
	
	@Override
	public void onAuthenticationCancelled() {
		EventBusManager.post(ContactMenuOption.SELECT_DEFAULT);
		if (isAlertDialog()) {
			dismiss();
		}
	}
	
	/**
	 * An empty result shows a toast, and only while the fragment is attached to an activity.
	 */
	protected void onPropertiesLoaded(List<String> properties, String cart_name) {
		if (properties.size() > 0) {
			Logger.log(TAG, "Loaded " + properties.size() + " properties");
			FilterCriteria fc = FilterCriteriaBuilder.fromPropertyIds(cart_name, properties);
			EventBusManager.post(new AnnotationEvent(fc));
		} else if (getActivity() != null) {
			Toast.makeText(getActivity(), 
					AppResources.StringResources.no_cart_properties, 
					Toast.LENGTH_LONG).show();
		}
	}
	
	/*
	 * Inner Classes
	 */
	
	/**
	 * Data adapter for the carts
	 */
	class CartsAdapter extends BaseApiAdapter {
		private List<MraCartInfo> cartList = new ArrayList<MraCartInfo>();
		
		public CartsAdapter() {
			super(getActivity());
		}
		
		/**
		 * Replaces the list of carts
		 * @param carts The list of carts
		 */
		public void setCarts(List<MraCartInfo> carts) {
			// Each fetch, paged ones included, answers with all the carts, so they replace the
			// rows shown.
			cartList = new ArrayList<MraCartInfo>(carts);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return cartList == null ? 0 : cartList.size();
		}

		@Override
		public Object getItem(int position) {
			return cartList.get(position);
		}
		
		/**
		 * Display just the cart name in a text view
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			if (view == null) {
				view = inflater.inflate(AppResources.Layout.list_generic_loadable_item, parent, false);
			}
			
			if (view != null) {
				TextView textView = (TextView) view.findViewById(android.R.id.text1);
				if (textView != null) {
					MraCartInfo info = cartList.get(position);
					// Both branches set colour and gravity, because a recycled view may still
					// carry the other row type's styling.
					boolean is_contact_button = "contactCartIdButton".equalsIgnoreCase(info.getKey());
					int color_id = is_contact_button ? AppResources.ColorResources.primary_color : AppResources.ColorResources.default_text;
					// A cart's priority is the number of listings in it.
					textView.setText(is_contact_button ? info.getValue() : info.getValue() + " (" + info.getPriority() + ")");
					textView.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(), color_id));
					textView.setGravity(is_contact_button ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
				}
			}
			
			return view;
		}
	}
	
	/**
	 * AsyncTask that fetches the carts from the server
	 */
	class CartsFetchTask extends AsyncTask<String, Void, Exception> {
		private List<MraCartInfo> carts;
		
		@Override
		protected void onPreExecute() {
			setLoadingVisible(true);
		}
		
		/**
		 * Fetches the carts from the server
		 */
		@Override
		protected Exception doInBackground(String... completedTasks) {
			try {
				carts = MraApiService.getInstance().getCartContents();
				// Outside dialog mode a "View Contact Carts" row is appended after the server
				// carts. onCartSelected and getView recognise it only by its id.
				if (!isAlertDialog()) {
					MraCartInfo contactCartInfo = new MraCartInfo("contactCartIdButton", "View Contact Carts", -1);
					carts.add(contactCartInfo);
				}
				return null;
			} catch (Exception e) {
				// The exception is returned instead of thrown, so it reaches onPostExecute on the
				// UI thread.
				return e;
			}
		}
		
		/**
		 * When the task is completed, set the results in the list
		 */
		@Override
		public void onPostExecute(Exception error) {
			// The results only reach the adapter when there is no error. setDataList and
			// setException still run either way, so onCreate can restore the list or the error
			// after recreation.
			setLoadingVisible(false);
			handleException(error);
			
			if (error == null) {
				// Show the carts
				adapter.setCarts(carts);
				// show empty list only if the carts list is empty
				setEmptyListVisible(carts == null || carts.size() == 0);
			}
			setDataList(carts);
			setException(error);
			
			// A null task marks that no fetch is in progress.
			carts_task = null;
		}
	}
	
	/**
	 * AsyncTask to load a cart's information
	 */
	class CartLoadTask extends AsyncTask<MraCartInfo, Void, Exception> {
		/**
		 * Starts empty but is replaced by the server result, which may be null. That is why
		 * onPostExecute checks it.
		 */
		private List<String> loadedProperties = new ArrayList<String>();
		private View view;
		private String cartTitle;

		/**
		 * Construct a new AsyncTask
		 */
		public CartLoadTask(View view, String cartTitle) {
			this.view = view;
			this.cartTitle = cartTitle;
		}
		
		@Override
		public void onPreExecute() {
			setProgressVisible(view, true);
		}
		
		/**
		 * Fetches information about the cart
		 */
		@Override
		public Exception doInBackground(MraCartInfo... carts) {
			try {
				// Only the first cart passed to execute is loaded.
				loadedProperties = MraApiService.getInstance().getCartListingKeys(carts[0].getKey());
				return null;
			} catch (Exception ex) {
				return ex;
			}
		}
		
		/**
		 * When the task is cancelled, just stop progress visibility
		 */
		@Override
		public void onCancelled(Exception error) {
			// Runs instead of onPostExecute, so the error is neither handled nor stored.
			setProgressVisible(view, false);
		}

		/**
		 * After doInBackground: stop progress visibility, handle the error
		 * and show the loaded properties
		 */
		@Override
		public void onPostExecute(Exception error) {
			setProgressVisible(view, false);
			handleException(error);
			if ((error == null) && (loadedProperties != null)) {
				onPropertiesLoaded(loadedProperties, cartTitle);
			}
			setException(error);
		}
	}
}
