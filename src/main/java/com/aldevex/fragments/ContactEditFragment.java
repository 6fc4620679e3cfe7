/*
 * Shows a dialog form that adds or edits a contact. It fills the fields from the contact given to
 * newInstance, validates them on save, and then runs a background task. The add or edit mode is
 * stored once in the arguments and read back from there. Saving reads the trimmed field text and
 * marks each failing field on its wrapper. The task starts only when no field failed; a delete
 * asks for confirmation first and skips validation. On success the task closes or removes
 * fragments, tells the account and contacts fragments about the change, and opens the detail view
 * for a saved contact. The shared saveTask field lets a new save or onStop cancel the previous
 * task.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.StreamUtils;
import com.aldevex.apis.mra.MraApiService;
import com.aldevex.events.EventBusManager;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.KeyboardPaddingHelper;
import com.aldevex.util.PhoneUtils;
import com.aldevex.util.ShareUtils;
import com.aldevex.views.ContactMenuOption;

public class ContactEditFragment extends BaseDataFragment<IMraContact> {
	
	public static final String TAG3 = "u";
	
	protected SaveContactTask saveTask;
	protected IMraContact contact;
	protected boolean addContact;

	private View rootView2;

	public static ContactEditFragment newInstance(IMraContact contact) {
		ContactEditFragment fragment = new ContactEditFragment();
		
		Bundle args = new Bundle();
		args.putParcelable("com.aldevex.CONTACT", contact);
		// A null contact or one whose id is empty means add mode. For example, a contact with id
		// "" gives true, and so does null.
		args.putBoolean("add_contact", contact == null || TextUtils.isEmpty(contact.getId()));
		
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() != null) {
			contact = getArguments().getParcelable("com.aldevex.CONTACT");
			addContact = getArguments().getBoolean("add_contact");
		}
	}

	@Override
	protected View onCreateDialogView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		rootView2 = inflater.inflate(R.layout.fragment_edit_contact, container, false);
		
		// Captured once when the view is built and used by both click listeners. A null contact
		// gives "" here.
		final String id = (contact != null ? contact.getId() : "");
		// In add mode the fields start blank, even when a contact with an empty id was passed in.
		if(contact != null && !addContact) {
			setFieldText(R.id.first_name_field, contact.getFirstName());
			setFieldText(R.id.last_name_field, contact.getLastName());
			setFieldText(R.id.email_field, contact.getEmailAddress());
			setFieldText(R.id.phone_home_field, contact.getPrimaryPhone());
			setFieldText(R.id.phone_work_field, contact.getOfficePhone());
			setFieldText(R.id.phone_cell_field, contact.getCellPhone());
		}
		
		TextView screenTitle = (TextView) rootView2.findViewById(R.id.edit_contact_title);
		if(screenTitle != null) {
			screenTitle.setText(getTitleResId());
		}

		View saveButton = rootView2.findViewById(R.id.btn_save_contact);
		if(saveButton != null) {
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveContact(id, false);
				}
			});
		}
		
		// The delete button is only made visible in edit mode when StreamUtils allows deletes;
		// otherwise it keeps its layout visibility.
		if(!addContact && StreamUtils.getInstance().canDeleteContacts()) {
			View deleteButton = rootView2.findViewById(R.id.btn_delete_contact);
			if(deleteButton != null) {
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						saveContact(id, true);
					}
				});
			}
		}
		
		return rootView2;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Asks TaskUtils to cancel a save that is still running once the fragment stops, and drops
		// the keyboard.
		TaskUtils.cancelIfRunning(saveTask, true);
		KeyboardPaddingHelper.hideKeyboard(rootView2);
	}

	@Override
	public String getScreenTitle() {
		return TAG3;
	}
	
	@Override
	public int getTitleResId() {
		// Re-reads the mode from the arguments, so the title follows what newInstance stored
		// whether or not onCreate has run yet.
		if(getArguments() != null) {
			addContact = getArguments().getBoolean("add_contact");
		}
		return addContact ? R.string.contact_add_agent : R.string.contact_edit_agent;
	}
	
	@Override
	public int getFallbackContainerId() {
		return R.id.user_account_fragment_container;
	}
	
	private void setFieldText(int viewId, String text) {
		TextView t = (TextView) rootView2.findViewById(viewId);
		if(t != null) {
			t.setText(text);
		}
	}
	
	/**
	 * Validates the form and starts SaveContactTask, or asks to confirm a delete first. The id is
	 * the one captured when the view was built, or the value passed by onAuthenticated.
	 */
	protected void saveContact(final String id, boolean delete) {
		
		String firstName = getFieldText(R.id.first_name_field);
		String lastName = getFieldText(R.id.last_name_field);
		String email = getFieldText(R.id.email_field);
		String homePhone = getFieldText(R.id.phone_home_field);
		String workPhone = getFieldText(R.id.phone_work_field);
		String cellPhone = getFieldText(R.id.phone_cell_field);
		
		boolean invalid = false;
		
		KeyboardPaddingHelper.hideKeyboard(rootView2);
		// Any earlier save is cancelled before a new one can begin, so a repeated click does not
		// leave two tasks working on the same contact.
		TaskUtils.cancelIfRunning(saveTask, true);
		
		// The delete path skips every field check. The name in the message is the current field
		// text, edited or not. The task starts only on Confirm; Cancel just closes the alert.
		if(delete) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Delete Contact?");
			builder.setMessage("Are you sure you want to delete " + firstName + " " + lastName + " from your contacts list? This action cannot be undone.");
			builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Executed with no arguments, which works because saveOrDelete never reads
					// args when delete is true.
					saveTask = new SaveContactTask(id, true);
					saveTask.execute();
					
					HsAnalytics.logEvent("mls integration", "delete contact");
				}
			});
			builder.setNegativeButton("Cancel", null);
			builder.show();
			
			return;
		}

		if(!isFilled(firstName)) {
			invalid = true;
			setFieldError(R.id.first_name_wrapper, "First name is required");
		} else {
			clearFieldError(R.id.first_name_wrapper);
		}

		if(!isFilled(lastName)) {
			invalid = true;
			setFieldError(R.id.last_name_wrapper, "Last name is required");
		} else {
			clearFieldError(R.id.last_name_wrapper);
		}

		if(!isValidEmail(email)) {
			invalid = true;
			setFieldError(R.id.email_wrapper, "Email address isn't valid");
		} else {
			clearFieldError(R.id.email_wrapper);
		}
		
		// okToProceed tracks whether every earlier phone check passed, and once one fails, each
		// later phone is checked as required. Example: home is required and left empty, so home
		// fails and work becomes required; an empty work fails too, which makes cell required as
		// well. If home passes, work and cell may be empty but must be valid when filled.
		boolean okToProceed = true;
		if(!isValidPhone(homePhone, StreamUtils.getInstance().isPrimaryPhoneRequired())) {
			okToProceed = false;
			invalid = true;
			setFieldError(R.id.phone_home_wrapper, "Phone number isn't valid");
		} else {
			clearFieldError(R.id.phone_home_wrapper);
		}
		if(!isValidPhone(workPhone, !okToProceed)) {
			okToProceed = false;
			invalid = true;
			setFieldError(R.id.phone_work_wrapper, "Phone number isn't valid");
		} else {
			clearFieldError(R.id.phone_work_wrapper);
		}
		if(!isValidPhone(cellPhone, !okToProceed)) {
			okToProceed = false;
			invalid = true;
			setFieldError(R.id.phone_cell_wrapper, "Phone number isn't valid");
		} else {
			clearFieldError(R.id.phone_cell_wrapper);
		}
		
		// Shown whenever any phone check failed, including a filled but malformed number.
		if(!okToProceed) {
			showErrorMessage("At least one phone number is required to add a new contact.", false);
		}
		
		// invalid collects every failure, so all field errors appear in one pass before anything
		// is saved.
		if(!invalid) {
			saveTask = new SaveContactTask(id, false);
			saveTask.execute(firstName, lastName, email, homePhone, workPhone, cellPhone);
		}
	}

	private void setFieldError(int viewId, String message) {
		TextInputLayout til = (TextInputLayout) rootView2.findViewById(viewId);
		if(til != null) {
			// A null message turns the error display off; clearFieldError relies on this.
			til.setErrorEnabled(message != null);
			til.setError(message);
		}
	}
	
	private void clearFieldError(int viewId) {
		setFieldError(viewId, null);
	}

	private boolean isFilled(String string) {
		return !TextUtils.isEmpty(string);
	}
	
	private boolean isValidEmail(String string) {
		// When email is required an empty string goes straight to ShareUtils; otherwise empty is
		// accepted and only a filled address is checked.
		if(StreamUtils.getInstance().isEmailRequired()) {
			return ShareUtils.isValidEmail(string);
		} else {
			return TextUtils.isEmpty(string) || ShareUtils.isValidEmail(string);
		}
	}
	
	private boolean isValidPhone(String string, boolean required) {
		if(required) {
			return PhoneUtils.isValidPhoneNumber(string, true);
		}
		// When not required, empty passes and a filled value must pass PhoneUtils. For example, ""
		// gives true, while a malformed number gives false.
		return !TextUtils.isEmpty(string) && !PhoneUtils.isValidPhoneNumber(string, true) ? false : true;
	}
	
	private String getFieldText(int viewId) {
		TextView t = (TextView) rootView2.findViewById(viewId);
		if(t != null && t.getText() != null) {
			// Trimmed, so a name of only spaces counts as empty in isFilled.
			return t.getText().toString().trim();
		}
		return "";
	}
	
	/**
	 * Runs the delete, add or update off the main thread. It returns any exception instead of
	 * throwing, and handleResult deals with the outcome on the main thread.
	 */
	class SaveContactTask extends AsyncTask<String, Object, Exception> {
		
		private ProgressDialog progressDialog;

		private String id;
		private boolean delete = false;
		
		private IMraContact savedContact;
		
		public SaveContactTask(String id, boolean delete) {
			this.id = id;
			this.delete = delete;
		}
		
		@Override
		protected void onPreExecute() {
			// The progress dialog exists only when the fragment had an activity, so both places
			// that dismiss it check for null.
			if(getActivity() != null) {
				progressDialog = ProgressDialog.show(getActivity(),
						"",
						getStringOrNull(delete ? R.string.deleting_contact : R.string.saving_contact));
			}
		}

		@Override
		protected Exception doInBackground(String... args) {
			return saveOrDelete(args);
		}
		
		protected Exception saveOrDelete(String... args) {
			Exception ex = null;

			try {
				StreamUtils stream = StreamUtils.getInstance();

				// see if this is a delete
				if(delete) { 
					stream.deleteContact(id);
				} else {
					// The order must match the execute call in saveContact: first name, last name,
					// email, home, work, cell. Only the three phones are reformatted.
					String firstName = args[0];
					String lastName = args[1];
					String email = args[2];
					String homePhone = PhoneUtils.formatPhoneNumber(args[3]);
					String workPhone = PhoneUtils.formatPhoneNumber(args[4]);
					String cellPhone = PhoneUtils.formatPhoneNumber(args[5]);

					// Reads the outer fragment's mode, so the arguments decide between add and
					// update; id is not sent for an add.
					if(addContact) {
						savedContact = MraApiService.getInstance()
								.addContact(firstName, lastName, email, homePhone, workPhone, cellPhone);

						HsAnalytics.logEvent("mls integration", "add contact");
					} else {
						savedContact = MraApiService.getInstance()
								.updateContact(id, firstName, lastName, email, homePhone, workPhone, cellPhone);

						HsAnalytics.logEvent("mls integration", "edit contact");
					}
				}

			} catch (Exception e) {
				// Every exception is caught and handed back. savedContact stays null after a
				// failure or a delete.
				ex = e;
			}

			return ex;
		}
		
		@Override
		protected void onPostExecute(Exception ex) {
			handleResult(ex);
		}

		@Override
		protected void onCancelled() {
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		protected void handleResult(Exception ex) {

			if(progressDialog != null) {
				progressDialog.dismiss();
			}

			handleException(ex);
			
			if(ex == null) {
				
				FragmentManager fm = getFragmentManager();
				
				// close this fragment when adding, otherwise remove the
				// contact view that is being replaced or deleted, which
				// takes this fragment opened over it along
				if(addContact) {
					dismissDialog();
				} else if(!delete || FragmentUtil.findFragment(fm, ContactDetailFragment.TAG3) != null) {
					FragmentUtil.removeFragment(fm,
							ContactDetailFragment.TAG3);
				} else {
					dismissDialog();
				}

				// notify the user account fragment
				UserAccountFragment listFragment = (UserAccountFragment) FragmentUtil
						.findFragment(fm, UserAccountFragment.TAG3);
				if(listFragment != null) {
					// After a delete, savedContact is null, so the account fragment receives null.
					listFragment.onContactUpdated(savedContact);
				}
				MlsContactsFragment contactsFragment = (MlsContactsFragment) FragmentUtil
						.findFragment(fm, MlsContactsFragment.TAG);
				if(contactsFragment != null) {
					contactsFragment.loadContacts();
				}

				// show the saved contact
				if(!delete) {
					FragmentUtil.showFragment(fm, ContactDetailFragment.newInstance(savedContact, false), new Pair[0]);
				}
			}
			
			// The exception and contact are stored on the base data fragment even when the task
			// failed.
			setException(ex);
			setDataObject(savedContact);
		}
	}

	@Override
	public void onAuthenticated() {
		// Re-runs a normal save after authentication. A null contact passes null here rather than
		// the "" the buttons use.
		saveContact(contact != null ? contact.getId() : null, false);
	}

	@Override
	public void verify() {
		showAuthPrompt(this);
	}
	
	@Override
	public void onAuthenticationCancelled() {
		EventBusManager.post(ContactMenuOption.SELECT_DEFAULT);
	}

}
