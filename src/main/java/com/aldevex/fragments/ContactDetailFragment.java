/*
 * Fills the dialog from the contact passed in the arguments and starts `ContactCartTask` for the
 * cart from three places: the first creation, the cart button, and a finished authentication. The
 * task fetches the cart's listing keys in the background and shows progress while it runs. On
 * success `onCartLoaded` either posts a search built from those keys or shows a toast; the error
 * or null always goes through `handleException` and `setException`. The shared `cartTask` field
 * blocks a second load while one is pending, and the task is cancelled when the screen stops.
 */
package com.aldevex.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.AppResources;
import com.aldevex.R;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.mra.MraApiService;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.search.FilterCriteriaBuilder;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.PhoneUtils;
import com.aldevex.views.ContactMenuOption;

import java.util.List;

/**
 * One MLS contact: name, email and phones (a tap mails or dials), an edit button and the
 * contact's cart, whose listings are shown on the map. Opened with loadCart, it shows the cart
 * right away.
 */
public class ContactDetailFragment extends BaseDataFragment<IMraContact> {

	public static final String TAG3 = "ContactDetailFragment";

	/**
	 * Read from the arguments in `onCreate`; it stays null without arguments, and then no fields
	 * are filled and no cart is loaded.
	 */
	protected IMraContact contact;
	/**
	 * Set while a cart load is pending and cleared in `onPostExecute`.
	 */
	protected ContactCartTask cartTask;

	public static ContactDetailFragment newInstance(IMraContact contact, boolean loadCart) {
		ContactDetailFragment fragment = new ContactDetailFragment();

		Bundle args = new Bundle();
		args.putParcelable("com.aldevex.CONTACT", contact);
		args.putBoolean("load_cart", loadCart);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() != null) {
			contact = getArguments().getParcelable("com.aldevex.CONTACT");
			// Only the first creation opens the cart; a recreated screen just shows the contact.
			if(savedInstanceState == null && getArguments().getBoolean("load_cart")) {
				loadCart();
			}
		}
	}

	@Override
	protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_contact_detail, container, false);

		if(contact != null) {
			// Trimming removes the joining space when the first or last name is empty.
			setFieldText(R.id.contact_name, (contact.getFirstName() + " " + contact.getLastName()).trim(), null);

			final String email = contact.getEmailAddress();
			setFieldText(R.id.contact_email, email, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
					// Mail is only started when some app handles `mailto:`; `startActivity` would
					// otherwise throw `ActivityNotFoundException`.
					if(intent.resolveActivity(v.getContext().getPackageManager()) != null) {
						startActivity(intent);
					}
				}
			});
			setPhoneText(R.id.contact_phone_home, R.string.contact_phone_home, contact.getPrimaryPhone());
			setPhoneText(R.id.contact_phone_work, R.string.contact_phone_work, contact.getOfficePhone());
			setPhoneText(R.id.contact_phone_cell, R.string.contact_phone_cell, contact.getCellPhone());
		}

		View editButton = rootView.findViewById(R.id.btn_edit_contact);
		if(editButton != null) {
			editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentUtil.showFragment(getFragmentManager(), ContactEditFragment.newInstance(contact), new Pair[0]);
				}
			});
		}

		View cartButton = rootView.findViewById(R.id.btn_view_cart);
		if(cartButton != null) {
			cartButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadCart();
				}
			});
		}

		// Shows progress again when `cancelIfRunning(cartTask, false)` reports a load still
		// pending, such as one started in `onCreate`, which is the same test `loadCart` uses.
		setProgressVisible(rootView, TaskUtils.cancelIfRunning(cartTask, false));
		return rootView;
	}

	@Override
	public void onStop() {
		super.onStop();
		TaskUtils.cancelIfRunning(cartTask, true);
	}

	@Override
	public String getScreenTitle() {
		return TAG3;
	}

	@Override
	public int getTitleResId() {
		return R.string.contact_details;
	}

	@Override
	public int getFallbackContainerId() {
		return AppResources.Id.user_account_fragment_container;
	}

	private void setFieldText(int viewId, String text, View.OnClickListener listener) {
		TextView t = (TextView) rootView.findViewById(viewId);
		if(t != null) {
			t.setText(text);
			// An empty or null value hides the field.
			t.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
			t.setOnClickListener(listener);
		}
	}

	private void setPhoneText(int viewId, int labelId, final String phone) {
		// An empty phone passes null so its row is hidden; otherwise the label string is formatted
		// with the number.
		setFieldText(viewId, TextUtils.isEmpty(phone) ? null : getString(labelId, phone), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhoneUtils.dialPhone(v.getContext(), phone);
			}
		});
	}

	protected void loadCart() {
		// Does nothing without a contact or while an earlier cart load is still pending.
		if(contact == null || TaskUtils.cancelIfRunning(cartTask, false)) {
			return;
		}
		cartTask = new ContactCartTask();
		cartTask.execute(contact.getId());
		HsAnalytics.logEventWithLabel("mls integration", "view contact cart", "from contact details");
	}

	/**
	 * The contact's cart as a list search named after the contact; an empty cart only shows a
	 * toast.
	 */
	protected void onCartLoaded(List<String> listingKeys) {
		// A null or empty key list gets only the toast, and only while the fragment has an
		// activity.
		if(listingKeys != null && listingKeys.size() > 0) {
			String name = (contact.getFirstName() + " " + contact.getLastName()).trim();
			EventBusManager.post(new AnnotationEvent(FilterCriteriaBuilder.fromPropertyIds(name, listingKeys)));
		} else if(getActivity() != null) {
			Toast.makeText(getActivity(), R.string.no_contact_cart_properties, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Fetches the listing keys of a contact's cart; the result is the failure, null on success.
	 */
	class ContactCartTask extends AsyncTask<String, Void, Exception> {
		private List<String> listingKeys;

		@Override
		protected void onPreExecute() {
			setProgressVisible(rootView, true);
		}

		@Override
		protected Exception doInBackground(String... contactIds) {
			try {
				// The contact id comes from `loadCart`. A failure is returned rather than thrown,
				// so `onPostExecute` receives it on the main thread.
				listingKeys = MraApiService.getInstance().getContactCartListingKeys(contactIds[0]);
				return null;
			} catch (Exception e) {
				return e;
			}
		}

		@Override
		protected void onCancelled(Exception error) {
			// A cancelled load only hides the progress indicator; no result is delivered.
			setProgressVisible(rootView, false);
		}

		@Override
		protected void onPostExecute(Exception error) {
			setProgressVisible(rootView, false);
			// Receives null on success. The cart is posted only when there is no error, and the
			// error is recorded afterwards in both cases.
			handleException(error);
			if(error == null) {
				onCartLoaded(listingKeys);
			}
			setException(error);
			cartTask = null;
		}
	}

	@Override
	public void onAuthenticated() {
		// A finished authentication retries the cart load.
		loadCart();
	}

	@Override
	public void verify() {
		showAuthPrompt(this);
	}

	@Override
	public void onAuthenticationCancelled() {
		// Cancelling the sign-in posts the default contact menu option.
		EventBusManager.post(ContactMenuOption.SELECT_DEFAULT);
	}
}
