/*
 * Manages the photos of one listing through the MLS API. An OptionsTask loads the photo options
 * and the photo list for the install id, and showOptions shows them in the list and the add
 * button. Every change runs as a PhotoEditTask, and its success or failure reloads the options.
 * The fragment is retained, so the options, photos and running tasks survive a rotation, while the
 * view, adapter and progress dialog are rebuilt or dismissed with each view. Adding goes through
 * an optional server dialog, the system content picker, a copy in the cache and the details
 * dialog, then an upload; editing, deleting and reordering send form fields or the id order to the
 * server's actions.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.AppResources;
import com.aldevex.R;
import com.aldevex.activities.WebActivity;
import com.aldevex.adapters.BaseApiAdapter;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.mra.MraApiService;
import com.aldevex.apis.mra.model.MraPhoto;
import com.aldevex.apis.mra.model.PhotoField;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.tasks.PhotoEditTask;
import com.aldevex.tasks.TaskUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The photos of a listing being updated in the MLS (mls-update), by its install id: add one from
 * the device, change a photo's title and description, delete it, or move it up or down, which
 * saves the new order. The server's photo options say which fields there are and where each
 * change goes.
 */
public class ListingPhotosFragment extends BaseDialogFragment implements PhotoEditTask.PhotoEditListener {

	public static final String TAG = "ListingPhotosFragment";

	/**
	 * Request code that links onActivityResult back to the chooser started by pickPhoto; results
	 * with any other code are ignored.
	 */
	private static final int REQUEST_PICK_PHOTO = 62;

	private String installId;
	private PhotoOptions options;
	/**
	 * Working copy of the photos that the adapter shows. movePhoto reorders it in place before the
	 * server answers, and each finished options load replaces it.
	 */
	private List<MraPhoto> photos = new ArrayList<MraPhoto>();
	private PhotosAdapter adapter;
	/**
	 * At most one options load and one edit are held at a time: each start passes the previous
	 * task to cancelIfRunning, and the callbacks set these fields back to null.
	 */
	private OptionsTask optionsTask;
	private PhotoEditTask editTask;
	/**
	 * Belongs to the current activity's window, so onDestroyView dismisses it even though the
	 * fragment itself is retained.
	 */
	private ProgressDialog progressDialog;
	private View rootView;

	/**
	 * The install id travels in the arguments bundle, which onCreate reads back after any
	 * recreation.
	 */
	public static ListingPhotosFragment newInstance(String installId) {
		ListingPhotosFragment fragment = new ListingPhotosFragment();
		Bundle args = new Bundle();
		args.putString("installId", installId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the options and a running change outlive a rotation
		setRetainInstance(true);
		installId = getArguments() != null ? getArguments().getString("installId") : null;
		// Loading in onCreate of a retained fragment means a rotation reuses the loaded options
		// instead of fetching them again.
		loadOptions();
	}

	@Override
	protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_listing_photos, container, false);

		// a new adapter for each view, which inflates rows in the current activity
		adapter = new PhotosAdapter();
		ListView listView = (ListView) rootView.findViewById(android.R.id.list);
		if (listView != null) {
			listView.setAdapter(adapter);
		}

		View addButton = rootView.findViewById(R.id.btn_add_photo);
		if (addButton != null) {
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onAddPhoto();
				}
			});
		}

		// Sets the loading, empty and add-button states from whatever the retained fields hold, so
		// a view rebuilt after a rotation shows the current state at once.
		showOptions();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		dismissProgress();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Tasks are cancelled only when the fragment is really destroyed; across a rotation they
		// keep running, and onEditStarted checks getActivity before it shows a dialog.
		TaskUtils.cancelIfRunning(optionsTask, true);
		TaskUtils.cancelIfRunning(editTask, true);
	}

	@Override
	public String getScreenTitle() {
		return TAG;
	}

	@Override
	public int getTitleResId() {
		return R.string.listing_photos;
	}

	@Override
	public int getFallbackContainerId() {
		return AppResources.Id.user_account_fragment_container;
	}

	protected void loadOptions() {
		// The earlier load goes to cancelIfRunning first, so the newest load is the one meant to
		// set the options.
		TaskUtils.cancelIfRunning(optionsTask, true);
		optionsTask = new OptionsTask();
		optionsTask.execute(installId);
	}

	private void setVisible(int viewId, boolean visible) {
		// Does nothing when there is no view yet or the layout lacks the id, so a task that
		// finishes without a view does no harm here.
		View view = rootView != null ? rootView.findViewById(viewId) : null;
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Shows the loaded photos; adding needs the server's add action.
	 */
	private void showOptions() {
		// optionsTask counts as running until OptionsTask clears it, so the loading view hides
		// when the load ends; the empty view waits for the end of loading, so an empty list during
		// a load is not shown as "no photos".
		boolean loading = TaskUtils.cancelIfRunning(optionsTask, false);
		setVisible(R.id.loading_view, loading);
		setVisible(R.id.empty_list_view, !loading && photos.isEmpty());
		setVisible(R.id.btn_add_photo, options != null && !TextUtils.isEmpty(options.getAddAction()));
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The server's upload dialog, when it has one, comes first: a button with the add action's url
	 * goes on to pick the photo, a button with another url opens that page.
	 */
	protected void onAddPhoto() {
		// With no dialog title there is no upload dialog, and picking starts at once.
		if (TextUtils.isEmpty(options.getDialogTitle())) {
			pickPhoto();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppResources.StyleResources.Theme_AlertDialog);
		builder.setTitle(options.getDialogTitle());
		builder.setMessage(options.getDialogMessage());
		setDialogButton(builder, options.getDialogButton1(), true);
		setDialogButton(builder, options.getDialogButton2(), false);
		builder.show();
	}

	private void setDialogButton(AlertDialog.Builder builder, final Pair<String, String> button, boolean positive) {
		if (button == null) {
			return;
		}
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A button whose url equals the add action goes on to the picker. For example, the
				// buttons ("Upload", add action) and ("More", some page) lead to the picker and to
				// that page in WebActivity.
				if (button.second.equals(options.getAddAction())) {
					pickPhoto();
				} else {
					Intent web = new Intent(getActivity(), WebActivity.class);
					web.putExtra("com.aldevex.URL", button.second);
					startActivity(web);
				}
			}
		};
		if (positive) {
			builder.setPositiveButton(button.first, listener);
		} else {
			builder.setNegativeButton(button.first, listener);
		}
	}

	protected void pickPhoto() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, getString(R.string.add_photo)), REQUEST_PICK_PHOTO);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks, other request codes and results without a uri all end here without a
		// message.
		if (requestCode != REQUEST_PICK_PHOTO || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		// The upload scales the file in place, so it works on a copy of the picked photo.
		File file = new File(getActivity().getCacheDir(), "listing_photo_" + System.currentTimeMillis() + ".jpg");
		try {
			copy(data.getData(), file);
		} catch (IOException e) {
			showError(R.string.photo_read_failed, false);
			return;
		}
		showDetailsDialog(null, file.getAbsolutePath());
	}

	private void copy(Uri uri, File file) throws IOException {
		// openInputStream can return null, which is turned into an IOException so that the caller
		// shows photo_read_failed.
		InputStream in = getActivity().getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new IOException("No content at " + uri);
		}
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int count;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
			in.close();
		}
	}

	/**
	 * Asks for the title and description of a new photo (photo null) or of an existing one, by
	 * the fields' rules, then uploads or updates it.
	 */
	protected void showDetailsDialog(final MraPhoto photo, final String filePath) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_photo_details, null);
		// When the options lack rules for a field, setupField hides it; isValid then accepts its
		// text and the form leaves it out.
		final AutoCompleteTextView titleField = (AutoCompleteTextView) view.findViewById(R.id.photo_title_field);
		final EditText descriptionField = (EditText) view.findViewById(R.id.photo_description_field);
		final PhotoField titleRules = options.getTitleField();
		final PhotoField descriptionRules = options.getDescriptionField();

		setupField(titleField, titleRules);
		setupField(descriptionField, descriptionRules);
		// The dropdown lists the labels (second of each pair), and valueOf maps a chosen label
		// back to its value (first) on save.
		if (titleRules != null && titleRules.getPickList() != null) {
			List<String> labels = new ArrayList<String>();
			for (Pair<String, String> item : titleRules.getPickList()) {
				labels.add(item.second);
			}
			titleField.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, labels));
		}
		if (photo != null) {
			// The stored title is a pick-list value, so it is shown as its label.
			titleField.setText(labelOf(titleRules, photo.getTitle()));
			descriptionField.setText(photo.getDescription());
		}

		// The positive button gets a null listener here and its real one in onShow, because a
		// listener passed to setPositiveButton would dismiss the dialog even when validation
		// fails, and getButton returns the button only once the dialog is shown.
		final AlertDialog dialog = new AlertDialog.Builder(getActivity(), AppResources.StyleResources.Theme_AlertDialog)
				.setTitle(R.string.photo_details)
				.setView(view)
				.setPositiveButton(R.string.done, null)
				.setNegativeButton(R.string.cancel, null)
				.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String title = titleField.getText().toString().trim();
						String description = descriptionField.getText().toString().trim();
						// The non-short-circuit | runs both checks, so both fields show their
						// errors after one tap.
						if (!isValid(titleField, titleRules, title) | !isValid(descriptionField, descriptionRules, description)) {
							return;
						}
						HashMap<String, String> form = new HashMap<String, String>();
						if (titleRules != null) {
							// The title goes out under the field's server name, as its pick-list
							// value or as typed.
							form.put(titleRules.getName(), valueOf(titleRules, title));
						}
						if (descriptionRules != null) {
							form.put(descriptionRules.getName(), description);
						}
						dialog.dismiss();
						if (photo == null) {
							// A new photo uploads the copied file with the form to the add action.
							startEdit(PhotoEditTask.createUpload(options.getAddAction(), filePath, form, ListingPhotosFragment.this));
							HsAnalytics.logEvent("mls integration", "upload listing photo");
						} else {
							// An update names the photo by its id next to the field values.
							form.put("id", photo.getId());
							startEdit(PhotoEditTask.createUpdate(options.getEditAction(), form, ListingPhotosFragment.this));
							HsAnalytics.logEvent("mls integration", "update listing photo");
						}
					}
				});
			}
		});
		dialog.show();
	}

	/**
	 * A limit of zero or less leaves the length free.
	 */
	private void setupField(TextView field, PhotoField rules) {
		if (rules == null) {
			field.setVisibility(View.GONE);
		} else if (rules.getLimit() > 0) {
			field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(rules.getLimit())});
		}
	}

	/**
	 * A required field must be filled, and a title from a pick list that allows no free text must
	 * be one of its labels.
	 */
	private boolean isValid(TextView field, PhotoField rules, String text) {
		if (rules == null) {
			return true;
		}
		if (rules.isRequired() && text.length() == 0) {
			field.setError(getString(R.string.photo_field_required, field.getHint()));
			return false;
		}
		// Checked only for non-empty text, so an empty optional field passes.
		if (text.length() > 0 && !rules.isAllowFreeform() && rules.getPickList() != null && valueOf(rules, text) == null) {
			field.setError(getString(R.string.photo_title_not_listed));
			return false;
		}
		field.setError(null);
		return true;
	}

	/**
	 * The pick list value whose label is the text; free text is sent as typed, and an unlisted
	 * text of a closed list gives null.
	 */
	private static String valueOf(PhotoField rules, String text) {
		if (rules.getPickList() != null) {
			for (Pair<String, String> item : rules.getPickList()) {
				// Matches a label ignoring case, or a value exactly, and the first match wins.
				// With the list ("EXT","Exterior"), both "exterior" and "EXT" give "EXT".
				if (item.second.equalsIgnoreCase(text) || item.first.equals(text)) {
					return item.first;
				}
			}
		}
		// With no match, "Garden" stays "Garden" when free text is allowed or there is no list,
		// and gives null for a closed list.
		return rules.isAllowFreeform() || rules.getPickList() == null ? text : null;
	}

	/**
	 * Maps a stored value to its label; when there is no list or no match, the value is returned
	 * unchanged.
	 */
	private static String labelOf(PhotoField rules, String value) {
		if (rules != null && rules.getPickList() != null) {
			for (Pair<String, String> item : rules.getPickList()) {
				if (item.first.equals(value)) {
					return item.second;
				}
			}
		}
		return value;
	}

	protected void confirmDelete(final int position) {
		new AlertDialog.Builder(getActivity(), AppResources.StyleResources.Theme_AlertDialog)
				.setTitle(R.string.delete_photo_title)
				.setMessage(R.string.delete_photo_message)
				.setPositiveButton(R.string.delete_photo, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						HashMap<String, String> form = new HashMap<String, String>();
						// The id is looked up when the delete is confirmed, and the delete task
						// also receives the position.
						form.put("id", photos.get(position).getId());
						startEdit(PhotoEditTask.createDelete(options.getDeleteAction(), position, form, ListingPhotosFragment.this));
						HsAnalytics.logEvent("mls integration", "delete listing photo");
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/**
	 * Swaps the photo with its neighbour and saves the new order, the photo ids joined by commas.
	 */
	protected void movePhoto(int position, int offset) {
		// With photos [a,b,c], position 2 and offset -1: other is 1, remove(2) leaves [a,b], and
		// add(1, c) gives [a,c,b]; out-of-range moves return unchanged.
		int other = position + offset;
		if (other < 0 || other >= photos.size()) {
			return;
		}
		photos.add(other, photos.remove(position));
		// The new order is shown at once; the reload after the edit brings back the server's order
		// either way.
		adapter.notifyDataSetChanged();

		List<String> ids = new ArrayList<String>();
		for (MraPhoto photo : photos) {
			ids.add(photo.getId());
		}
		// The order goes to the task as its data string, for example "a,c,b", and the path is
		// built from the install id.
		startEdit(PhotoEditTask.createSaveOrder("/mls-update/order/" + installId, this), TextUtils.join(",", ids));
		HsAnalytics.logEvent("mls integration", "save listing photo order");
	}

	/**
	 * The data varargs go straight to execute; only movePhoto passes any.
	 */
	private void startEdit(PhotoEditTask task, String... data) {
		TaskUtils.cancelIfRunning(editTask, true);
		editTask = task;
		editTask.execute(data);
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onEditStarted(int progressTitleRes, int progressMessageRes) {
		// Any dialog still open is replaced, and none is shown while the fragment has no activity.
		dismissProgress();
		if (getActivity() != null) {
			progressDialog = ProgressDialog.show(getActivity(), getString(progressTitleRes), getString(progressMessageRes));
		}
	}

	/**
	 * Every change reloads the photos, which gives the server's ids, urls and order.
	 */
	@Override
	public void onEditSucceeded(int editType, int photoPosition) {
		dismissProgress();
		editTask = null;
		// Loading first and then calling showOptions shows the loading view at once while the
		// reload runs.
		loadOptions();
		showOptions();
	}

	@Override
	public void onEditFailed(Exception error) {
		dismissProgress();
		editTask = null;
		// The exception's message is shown as it is; the reload below brings the list back in line
		// with the server.
		showErrorMessage(error.getMessage(), false);
		// the shown order may differ from the server's now
		loadOptions();
		showOptions();
	}

	@Override
	public void onEditCancelled() {
		// A cancelled edit only removes the progress dialog; no reload follows.
		dismissProgress();
	}

	/**
	 * Reads the fragment's photos and options fields directly, so a change to photos needs
	 * notifyDataSetChanged, which showOptions and movePhoto call.
	 */
	class PhotosAdapter extends BaseApiAdapter {

		PhotosAdapter() {
			super(getActivity());
		}

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object getItem(int position) {
			return photos.get(position);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// A row is inflated only when the list gives no recycled view.
				view = inflater.inflate(R.layout.list_listing_photo_item, parent, false);
			}

			MraPhoto photo = photos.get(position);
			((TextView) view.findViewById(R.id.photo_title)).setText(labelOf(options.getTitleField(), photo.getTitle()));
			((TextView) view.findViewById(R.id.photo_description)).setText(photo.getDescription());
			ImageView image = (ImageView) view.findViewById(R.id.photo_image);
			if (!TextUtils.isEmpty(photo.getThumbnailUrl())) {
				// fit().centerCrop() scales the thumbnail to the ImageView's size.
				Picasso.with(view.getContext()).load(photo.getThumbnailUrl()).fit().centerCrop().into(image);
			} else {
				// Cancelling any pending load keeps a recycled row from later receiving an earlier
				// photo's thumbnail.
				Picasso.with(view.getContext()).cancelRequest(image);
				image.setImageDrawable(null);
			}

			// The edit action governs both title edits and reordering, while the delete button
			// depends on its own action.
			boolean editable = !TextUtils.isEmpty(options.getEditAction());
			// With three photos, row 0 has up disabled and row 2 has down disabled.
			view.findViewById(R.id.btn_photo_up).setEnabled(editable && position > 0);
			view.findViewById(R.id.btn_photo_down).setEnabled(editable && position < photos.size() - 1);
			view.findViewById(R.id.btn_photo_edit).setVisibility(editable ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.btn_photo_delete).setVisibility(TextUtils.isEmpty(options.getDeleteAction()) ? View.GONE : View.VISIBLE);

			// Listeners are set on every call because rows are recycled, and each must capture
			// this row's position.
			view.findViewById(R.id.btn_photo_up).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					movePhoto(position, -1);
				}
			});
			view.findViewById(R.id.btn_photo_down).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					movePhoto(position, 1);
				}
			});
			view.findViewById(R.id.btn_photo_edit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDetailsDialog(photos.get(position), null);
				}
			});
			view.findViewById(R.id.btn_photo_delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDelete(position);
				}
			});
			return view;
		}
	}

	/**
	 * Loads the photo options; the parser gives null for an answer it can't read.
	 */
	class OptionsTask extends AsyncTask<String, Void, Exception> {
		/**
		 * Written on the background thread and read in onPostExecute, which AsyncTask runs on the
		 * main thread after doInBackground returns.
		 */
		private PhotoOptions loaded;

		@Override
		protected Exception doInBackground(String... installIds) {
			try {
				// installIds[0] is the install id that loadOptions passed to execute.
				loaded = MraApiService.getInstance().getPhotoOptions(installIds[0]);
				return null;
			} catch (Exception e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Exception error) {
			// Cleared first so that showOptions below sees the load as finished and hides the
			// loading view.
			optionsTask = null;
			if (error == null && loaded != null) {
				options = loaded;
				// The copy lets movePhoto reorder the list without changing the one held inside
				// the options.
				photos = new ArrayList<MraPhoto>(loaded.getPhotos());
			} else if (error != null) {
				showErrorMessage(error.getMessage(), false);
			} else {
				showError(R.string.an_error_has_occurred, false);
			}
			showOptions();
		}
	}
}
