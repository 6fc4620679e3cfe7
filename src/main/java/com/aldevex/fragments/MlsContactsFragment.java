/*
 * Lists the agent's contacts, which ContactsFetchTask fetches into ContactsAdapter, and opens
 * ContactEditFragment to add one or ContactDetailFragment for a tapped one. The adapter is made in
 * onCreate, and each finished fetch stores its list and failure through setDataList and
 * setException; on a restore, onCreate uses getDataList's list when there is one. The fetch is
 * cancelled in onStop and restarted in onStart, and a finished authentication loads again.
 */
package com.aldevex.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.AppResources;
import com.aldevex.R;
import com.aldevex.adapters.BaseApiAdapter;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.mra.MraApiService;
import com.aldevex.events.EventBusManager;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.views.ContactMenuOption;

import java.util.ArrayList;
import java.util.List;

/**
 * The agent's MLS contacts, with a button to add one. A tap opens the contact's details; in
 * contact cart mode (opened from the carts list) the details open on the contact's cart.
 */
public class MlsContactsFragment extends BaseDataFragment<IMraContact> {

	public static final String TAG = "MlsContactsFragment";

	protected ContactsAdapter adapter;
	protected ContactsFetchTask fetchTask;

	/**
	 * Set by newInstance; it picks the title and is passed on to ContactDetailFragment.
	 */
	private boolean contactCarts;

	public static MlsContactsFragment newInstance(boolean contactCarts) {
		MlsContactsFragment fragment = new MlsContactsFragment();
		Bundle args = new Bundle();
		args.putBoolean("contact_carts", contactCarts);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Made before any view exists, so a fetch that ends while there is no view still fills it.
		adapter = new ContactsAdapter();
		if (getArguments() != null) {
			contactCarts = getArguments().getBoolean("contact_carts");
		}

		if (savedInstanceState != null) {
			List<IMraContact> list = getDataList();
			if (list != null) {
				// The kept list fills the adapter without a new request.
				adapter.setContacts(list);
			} else if (!handleCurrentException(true)) {
				// No list was kept, and handleCurrentException(true) returned false, so the
				// contacts load again.
				loadContacts();
			}
		} else {
			loadContacts();
			// The screen view is sent only on first creation, not on a restore.
			HsAnalytics.sendScreenView(contactCarts ? "mls contact carts" : "mls contacts");
		}
	}

	@Override
	protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_mls_contacts, container, false);

		TextView title = (TextView) rootView.findViewById(R.id.contacts_list_title);
		if (title != null) {
			title.setText(contactCarts ? R.string.contact_carts : R.string.my_contacts);
			// the dialog has a title of its own
			title.setVisibility(isAlertDialog() ? View.GONE : View.VISIBLE);
		}

		View addButton = rootView.findViewById(R.id.btn_add_contact);
		if (addButton != null) {
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the edit screen with a null contact, for adding one.
					FragmentUtil.showFragment(getFragmentManager(), ContactEditFragment.newInstance(null), new Pair[0]);
				}
			});
		}

		ListView listView = (ListView) rootView.findViewById(android.R.id.list);
		if (listView != null) {
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					IMraContact contact = (IMraContact) parent.getAdapter().getItem(position);
					FragmentUtil.showFragment(getFragmentManager(), ContactDetailFragment.newInstance(contact, contactCarts), new Pair[0]);
				}
			});
		}

		// A running fetch shows the loading view. Otherwise the empty view shows only when there
		// are no contacts and no stored failure, so a failed load is not shown as an empty list.
		if (TaskUtils.cancelIfRunning(fetchTask, false)) {
			setLoadingVisible(true);
		} else {
			setEmptyListVisible(adapter.getCount() == 0 && getException() == null);
		}
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// A load that onStop cancelled starts again.
		if (fetchTask != null && fetchTask.isCancelled()) {
			loadContacts();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		TaskUtils.cancelIfRunning(fetchTask, true);
	}

	@Override
	public String getScreenTitle() {
		return TAG;
	}

	@Override
	public int getTitleResId() {
		return contactCarts ? R.string.contact_carts : R.string.my_contacts;
	}

	@Override
	public int getFallbackContainerId() {
		return AppResources.Id.user_account_fragment_container;
	}

	/**
	 * Fetches the whole list again; ContactEditFragment calls it after a save or delete.
	 */
	public void loadContacts() {
		// Any fetch still running is cancelled before the new one starts.
		TaskUtils.cancelIfRunning(fetchTask, true);
		fetchTask = new ContactsFetchTask();
		fetchTask.execute();
	}

	class ContactsAdapter extends BaseApiAdapter {
		private List<IMraContact> contacts = new ArrayList<IMraContact>();

		public ContactsAdapter() {
			super(getActivity());
		}

		public void setContacts(List<IMraContact> list) {
			// The copy keeps later changes to the caller's list out of the adapter.
			contacts = new ArrayList<IMraContact>(list);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.list_generic_loadable_item, parent, false);
			}

			TextView textView = (TextView) view.findViewById(android.R.id.text1);
			if (textView != null) {
				IMraContact contact = contacts.get(position);
				// "Ann" with an empty last name gives "Ann"; an empty full name falls back to the
				// email address.
				String name = (contact.getFirstName() + " " + contact.getLastName()).trim();
				textView.setText(name.length() > 0 ? name : contact.getEmailAddress());
			}
			return view;
		}
	}

	/**
	 * Fetches the contacts; the result is the failure, null on success.
	 */
	class ContactsFetchTask extends AsyncTask<Void, Void, Exception> {
		private List<IMraContact> contacts;

		@Override
		protected void onPreExecute() {
			// Hides the empty view while loading, so it does not show under the loading view.
			setEmptyListVisible(false);
			setLoadingVisible(true);
		}

		@Override
		protected Exception doInBackground(Void... params) {
			try {
				contacts = MraApiService.getInstance().getContacts();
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
			// handleException gets null on success and the failure otherwise.
			handleException(error);

			if (error == null) {
				// On failure, the adapter keeps the contacts it already had.
				adapter.setContacts(contacts);
				setEmptyListVisible(contacts.size() == 0);
			}
			// Stores a null list on failure and a null exception on success, for onCreate and
			// onCreateDialogView to read later.
			setDataList(contacts);
			setException(error);
			// Cleared last, so onStart will not restart a finished load.
			fetchTask = null;
		}
	}

	@Override
	public void onAuthenticated() {
		// After authentication, the contacts fetch again.
		loadContacts();
	}

	@Override
	public void verify() {
		showAuthPrompt(this);
	}

	@Override
	public void onAuthenticationCancelled() {
		// Cancelling authentication posts SELECT_DEFAULT and, when shown as an alert dialog,
		// closes the list.
		EventBusManager.post(ContactMenuOption.SELECT_DEFAULT);
		if (isAlertDialog()) {
			dismiss();
		}
	}
}
