/*
 * Shows a crop dialog for the image at the Uri in the arguments. On save it compresses the cropped
 * bitmap to PNG and uploads it in UploadPhotoTask, showing upload progress on the crop view. The
 * fragment is retained, so the task field survives recreation, and onCreateDialogView uses it to
 * restore the busy state. On success the task stores the new photo URL, posts an agent event,
 * refreshes the profile and header fragments, and dismisses. On failure it shows the buttons again
 * along with the error.
 */
package com.aldevex.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AgentEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.UploadProgressListener;
import com.aldevex.images.BitmapUtils;
import com.aldevex.models.EditProfileData;
import com.aldevex.parsers.EditProfileDataParser;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.widgets.CropImageView;
import com.aldevex.widgets.WebImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CropPhotoFragment extends BaseDialogFragment {
	
	public static final String TAG = "s";
	
	CropImageView cropImageView;
	FloatingActionButton cancelButton, saveButton;
	UploadPhotoTask saveTask;

	@Override
	public int getFallbackContainerId() {
		return FragmentUtil.NO_CONTAINER;
	}

	public static CropPhotoFragment newInstance(Uri bitmapUri) {
		
		CropPhotoFragment frag = new CropPhotoFragment();
		// Retained so saveTask survives an activity recreation and the rebuilt view can still find
		// a running upload.
		frag.setRetainInstance(true);
		
		Bundle args = new Bundle();
		args.putParcelable("photoBitmapUri", bitmapUri);
		frag.setArguments(args);
		
		return frag;
	}
	
	@Override
	protected View onCreateDialogView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		final View view = inflater.inflate(R.layout.fragment_crop_image, container, false);
		if(view != null && getArguments() != null) {
			
			Bitmap bitmap = null;
			if(getArguments() != null) {
				Uri bitmapUri = getArguments().getParcelable("photoBitmapUri");
				if(bitmapUri != null) {
					// Decoded from the Uri's path, so the Uri must point to a file. If decoding
					// gives null, the crop view is left without an image.
					bitmap = BitmapUtils.decodeBitmap(bitmapUri.getPath());
				}
			}
			
			cropImageView = (CropImageView) view.findViewById(R.id.crop_image_view);
			if(cropImageView != null) {
				
				if(bitmap != null) {
					cropImageView.setImageBitmap(bitmap);
				}
			}
			
			cancelButton = (FloatingActionButton) view.findViewById(R.id.btn_cancel_edit);
			if(cancelButton != null) {
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissDialog();
					}
				});
			}

			saveButton = (FloatingActionButton) view.findViewById(R.id.btn_save_photo);
			if(saveButton != null) {
				saveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						saveTask = new UploadPhotoTask();
						// The crop is taken on the main thread at click time and reaches the task
						// as params[0].
						saveTask.execute(cropImageView.getCroppedBitmap());
						
						// show a toast to let them know something is happening
						Toast.makeText(getActivity(), "Saving photo...", Toast.LENGTH_LONG).show();
					}
				});
			}
			
			// The boolean from TaskUtils.cancelIfRunning with false sets the busy state of a newly
			// built view, for example when a retained upload is still going.
			setBusy(TaskUtils.cancelIfRunning(saveTask, false));
		}
		
		return view;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		TaskUtils.cancelIfRunning(saveTask, true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		TaskUtils.cancelIfRunning(saveTask, true);
	}

	@Override
	public int getTitleResId() {
		return R.string.crop_photo;
	}

	@Override
	public String getScreenTitle() {
		return TAG;
	}
	
	/**
	 * A true flag shows progress on the crop view and hides both buttons; false shows them.
	 */
	void setBusy(boolean busy) {
		if(cropImageView != null) {
			cropImageView.setProgressEnabled(busy);
		}
		if(saveButton != null) {
			if(busy) {
				saveButton.hide();
			} else {
				saveButton.show();
			}
		}
		if(cancelButton != null) {
			if(busy) {
				cancelButton.hide();
			} else {
				cancelButton.show();
			}
		}
	}
	
	/**
	 * Called from uploadPhoto on the background thread. The cache entry for the URL is removed
	 * first, so the new image is fetched fresh even if the URL is unchanged; apply writes the
	 * preference without blocking.
	 */
	void saveAgentPhoto(String url) {
		
		// first, clear out the cached image for this url
		WebImage.removeImageCache(getActivity(), url);

		SharedPreferences.Editor prefs = BaseApplication.getAppPrefs().edit();
		prefs.putString("agentPhoto", url);
		prefs.apply();
		
	}
	
	public class UploadPhotoTask extends AsyncTask<Bitmap, Double, Exception> {
		
		Bitmap bitmap;
		
		@Override
		public void onPreExecute() {
			setBusy(true);
		}

		@Override
		protected void onProgressUpdate(Double... values) {
			updateProgress(values);
		}
		
		protected void updateProgress(Double... values) {
			if(cropImageView != null) {
				// The progress value is scaled by 100, so 0.42 becomes 42.0.
				cropImageView.setProgress(values[0]*100d);
			}
		}

		@Override
		protected Exception doInBackground(Bitmap... params) {
			return uploadPhoto(params);
		}
		
		protected Exception uploadPhoto(Bitmap... params) {
			Exception ex = null;
			
			try {
				// The endpoint is the base URL plus a fixed path plus the short code from
				// AppConfig.
				String uploadUrl = BaseApplication.getBaseMraUrl() + "/agentportal/update_profile_photo/";
				String agentId = AppConfig.getInstance().getString("mraCustomerShortCode");
				uploadUrl += agentId;
				String paramName = "agent_photo";
				
				bitmap = params[0];
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument of 100 has no effect on the bytes.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
				byte[] byteArray = bos.toByteArray();
				
				EditProfileData result = BaseHttpService.getInstance()
						.uploadImage(uploadUrl, paramName, byteArray, new EditProfileDataParser(), new UploadProgressListener() {
							@Override
							public void onProgress(double value) {
								UploadPhotoTask.this.publishProgress(value);
							}
						});
				
				// A null result, an unsuccessful result and a success without a URL all produce
				// the same message.
				if(result != null && result.wasSuccessful()) {
					
					// get the url for the new photo
					String url = result.getPhotoUrl();
					
					if(url != null) {
						
						// if it wasn't null, we can save it locally so it will show
						// up immediately
						
						saveAgentPhoto(url);
						
					} else {
						ex = new AldeVexException("There was a problem while attempting to update this photo to your profile. Please try again.");
					}
				} else {
					ex = new AldeVexException("There was a problem while attempting to update this photo to your profile. Please try again.");
				}
			} catch (AldeVexException | IOException e) {
				ex = e;
				e.printStackTrace();
			}
			
			return ex;
		}
		
		@Override
		public void onPostExecute(Exception ex) {
			handleResult(ex);
		}

		public void handleResult(Exception ex) {
			
			if(ex == null) {
				
				// finish the progress animation
				if(cropImageView != null) {
					cropImageView.setProgressComplete(true);
				}
				
				// post an event so that the app has an opportunity to react
				// to the new photo
				EventBusManager.post(new AgentEvent(null, AgentEvent.Type.BRANDED));
				
				// see if the agent profile fragment is available so we
				// can update the image there
				
				AgentProfileFragment af = (AgentProfileFragment) FragmentUtil
						.findFragment(getFragmentManager(), AgentProfileFragment.TAG);
				// bitmap is the cropped image kept in the field by uploadPhoto, so the profile
				// shows it without a new download.
				if(af != null && bitmap != null) {
					af.setAgentPhoto(bitmap);
				}

				// also, refresh the agent header fragment if it is available
				AgentHeaderFragment lf = (AgentHeaderFragment) FragmentUtil
						.findFragment(getFragmentManager(), AgentHeaderFragment.TAG);
				if(lf != null) {
					lf.refreshAgentInfo();
				}
				
				dismissDialog();
				
			} else {
				// Shows the buttons again so the user can retry or cancel.
				setBusy(false);
				showErrorMessage(ex.getMessage(), false);
			}
			
		}
	}

}
