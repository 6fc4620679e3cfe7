/*
 * Downloads a PDF from the URL passed in the arguments, keeps it in a size-capped cache folder,
 * shows it in a PDFView, and offers share, open-with and save actions. onCreateDialogView starts a
 * DownloadTask; the task serves the cached file or downloads it, then onPostExecute hands the file
 * to loadPdf. loadPdf stores the file in the `file` field, and the three menu actions do nothing
 * until that field is set. onStop cancels an unfinished download and onStart starts a fresh one.
 * The scroll offset saved on recreation is reapplied once the next document finishes loading.
 */
package com.aldevex.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.aldevex.AppResources;
import com.aldevex.BaseApplication;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.Logger;
import com.aldevex.util.PermissionHelper;
import com.aldevex.util.ShareUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class PdfViewerFragment extends BaseDialogFragment {
	static final String TAG = "aw";

	PDFView pdfView;
	String pdfName;
	File file;

	DownloadTask downloadTask;

	View loadingContainer;
	ProgressBar progressBar;
	TextView loadingProgress;

	TextView pageIndicator;

	Handler handler;
	Runnable hideIndicatorRunnable;
	boolean pageIndicatorVisible;

	float progressOffset = 0;

	/**
	 * The bundle keys written here ("pdfUrl", "pdfName", "annotation") are the ones read back in
	 * onCreateDialogView, onStart and shareAttachment.
	 */
	public static PdfViewerFragment newInstance(String url, String file, HomeAnnotation ann) {
		PdfViewerFragment frag =  new PdfViewerFragment();
		Bundle args = new Bundle();
		args.putString("pdfUrl", url);
		args.putString("pdfName", file);
		args.putParcelable("annotation", ann);
		frag.setArguments(args);
		return frag;
	}

	@Override
	protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(AppResources.Layout.fragment_pdf_viewer, container, false);

		String fileUrl = getArguments().getString("pdfUrl");
		// With no URL, an error is shown and no view or download task is created, so the onStart
		// restart check finds downloadTask null.
		if (fileUrl == null) {
			showErrorMessage("Unknown file found!", true);
			return null;
		}
		if (savedInstanceState != null) {
			progressOffset = savedInstanceState.getFloat("progress");
		}
		pdfName = getArguments().getString("pdfName", "");
		Logger.log(TAG, "File: " + pdfName + " " + fileUrl);

		// Setup progress indicator
		loadingContainer = v.findViewById(AppResources.Id.loading_container);
		loadingProgress = (TextView) v.findViewById(AppResources.Id.loading_progress);

		// Setup floating text indicator
		pageIndicator = (TextView) v.findViewById(AppResources.Id.page_indicator);
		setupHideIndicator();

		progressBar = (ProgressBar) v.findViewById(AppResources.Id.progress_bar);
		Drawable drawable = progressBar.getProgressDrawable();
		if (drawable != null) {
			int color = ContextCompat.getColor(getContext(), AppResources.ColorResources.primary_color);
			// Keeps the theme colour's RGB and sets alpha to 195 of 255, so the progress bar is
			// drawn about 76% opaque.
			color = Color.argb(195, Color.red(color), Color.green(color), Color.blue(color));
			drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

		pdfView = (PDFView) v.findViewById(AppResources.Id.pdf_view);

		downloadTask = new DownloadTask();
		downloadTask.execute(fileUrl);

		return v;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancelling with interrupt stops the download and drops its partial file; onStart starts
		// it again.
		TaskUtils.cancelIfRunning(downloadTask, true);
	}

	@Override
	public void onStart() {
		super.onStart();
		// On the first start the task from onCreateDialogView is still live and is left alone;
		// only a task cancelled by onStop is replaced.
		if (downloadTask != null && downloadTask.isCancelled()) {
			downloadTask = new DownloadTask();
			downloadTask.execute(getArguments().getString("pdfUrl"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The scroll offset is stored under "progress" and read back in onCreateDialogView so the
		// position survives recreation.
		outState.putFloat("progress", pdfView.getPositionOffset());
	}

	@Override
	public int getTitleResId() {
		return AppResources.StringResources.details_pdf_viewer_title;
	}

	@Override
	public String getScreenTitle() {
		return TAG;
	}

	@Override
	public int getMenuResId() {
		return AppResources.MenuResources.menu_pdf_viewer;
	}

	@Override
	public boolean onMenuItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == AppResources.Id.menu_pdf_share) {
			shareAttachment();
			return true;
		} else if (id == AppResources.Id.menu_pdf_open) {
			openWithExternalApp();
			return true;
		} else if (id == AppResources.Id.menu_pdf_save) {
			// The current field values are passed; a denied permission re-enters this method
			// through onRequestPermissionsResult.
			saveToDownloads(file, pdfName);
			return true;
		}
		return false;
	}

	private void shareAttachment() {
		if (file == null) return;
		// The copy goes into the same "hs-pdf" cache folder that getCachedFile uses, under the
		// display name, so it counts toward that folder's size limit.
		File shareFile = new File(BaseApplication.getInstance().getCacheDir() + "/hs-pdf", pdfName);
		if (!copyFile(file, shareFile)) {
			Toast.makeText(getContext(), "Unable to share the PDF.", Toast.LENGTH_LONG).show();
			return;
		}
		ShareUtils.shareFile(getContext(), shareFile);
		HomeAnnotation ann = null;
		if (getArguments() != null) {
			ann = getArguments().getParcelable("annotation");
		}
		HsAnalytics.logAnnotatedEvent("ldp", "share attachment", null, null, null, ann);
	}

	private void openWithExternalApp() {
		if (file == null) return;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// FileProvider builds a content URI under the authority "<package>.provider", and the
		// read-grant flag below lets the chosen app open it.
		Uri fileUri = FileProvider.getUriForFile(getContext(),
				getContext().getApplicationContext().getPackageName() + ".provider",
				file);
		intent.setDataAndType(fileUri, "application/pdf");
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
		Intent chooser = Intent.createChooser(intent, "Open with...");
		try {
			startActivity(chooser);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getContext(), "No apps were found that can handle a PDF file. Please install one to use this feature.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The parameters shadow the fields, so appending ".pdf" to pdfName changes only the local
	 * copy: "report" is saved as "report.pdf" while the field stays "report".
	 */
	private void saveToDownloads(File file, String pdfName) {
		if (file == null) return;
		AppConfig appConfig = AppConfig.getInstance();
		String externalDirName = appConfig.getAppName();

		try {
			// If the permission is missing this throws, and the catch asks for it with request
			// code 5, which onRequestPermissionsResult matches to call this method again.
			PermissionHelper.requirePermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
			File sdCardRoot = Environment.getExternalStorageDirectory();

			File hsDirectory = new File(sdCardRoot, externalDirName);
			if (!hsDirectory.exists()) {
				boolean result = hsDirectory.mkdirs();
				Logger.log(TAG, "Created Acme directory on SDCard: " + result);
			}

			if (!pdfName.endsWith(".pdf")) {
				pdfName += ".pdf";
			}

			if (copyFile(file, new File(hsDirectory, pdfName))) {
				Toast.makeText(getContext(), "Saved to /SDCard/" + externalDirName + "/" + pdfName, Toast.LENGTH_LONG).show();
			}
		} catch (PermissionDeniedException e) {
			PermissionHelper.requestPermissionsWithRationale(this,
					"In order to save the PDF to your device, " + externalDirName + " needs access to save to your devices external storage.",
					5, e.getNeededPermissions());
		}
	}

	private void setupHideIndicator() {
		handler = new Handler();
		hideIndicatorRunnable = new Runnable() {
			@Override
			public void run() {
				hidePageIndicator();
			}
		};
	}

	/**
	 * Each call resets the 2250 ms hide timer, so the indicator stays up while pages keep changing
	 * and disappears 2.25 s after the last change; the fade-in runs only on the hidden-to-visible
	 * transition.
	 */
	public void showPageIndicator(int page, int totalPages) {
		pageIndicator.setText(String.format(Locale.getDefault(), "Page %d of %d", page, totalPages));

		if (!pageIndicatorVisible) {
			pageIndicatorVisible = true;
			pageIndicator.setVisibility(View.VISIBLE);
			pageIndicator.clearAnimation();
			AlphaAnimation aa = new AlphaAnimation(0, 1);
			aa.setDuration(300);
			pageIndicator.startAnimation(aa);
		}

		handler.removeCallbacks(hideIndicatorRunnable);
		handler.postDelayed(hideIndicatorRunnable, 2250);
	}

	public void hidePageIndicator() {
		if (pageIndicatorVisible) {
			pageIndicatorVisible = false;
			pageIndicator.setVisibility(View.GONE);
			pageIndicator.clearAnimation();
			AlphaAnimation aa = new AlphaAnimation(1, 0);
			aa.setDuration(300);
			pageIndicator.startAnimation(aa);
		}
	}

	protected void loadPdf(File file) {

		// This is called only from onPostExecute after a successful task; the field is assigned
		// after load() so the menu actions use the file being shown.
		pdfView.fromFile(file)
				.enableSwipe(true)
				.enableDoubletap(true)
				.onPageChange(new OnPageChangeListener() {
					@Override
					public void onPageChanged(int page, int pageCount) {
						// PDFView reports zero-based pages, so the first page shows as "Page 1 of
						// N".
						showPageIndicator(page+1, pageCount);
					}
				})
				.onLoad(new OnLoadCompleteListener() {
					@Override
					public void loadComplete(int pageCount) {
						// The saved offset is applied once and then cleared, so later loads in the
						// same fragment start from the top.
						if (pdfView != null && progressOffset != 0) {
							pdfView.setPositionOffset(progressOffset);
							progressOffset = 0;
						}
					}
				})
				.load();

		this.file = file;
	}

	protected void setLoadingVisible(boolean visible) {
		if (loadingContainer != null) {
			loadingContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	protected void setLoadingProgress(int progress) {
		if (loadingProgress != null) {
			loadingProgress.setText("Loaded " + progress + "%");
		}
		if (progressBar != null) {
			progressBar.setProgress(progress);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each granted result triggers a save for code 5; only one permission is requested, so
		// this makes at most one call.
		for (int i : grantResults) {
			if (i == PackageManager.PERMISSION_GRANTED) {
				if (requestCode == 5) {
					saveToDownloads(file, pdfName);
				}
			}
		}
	}

	/**
	 * Overwrites destFile with the whole source, moved by one transferTo call. Returns false on
	 * any IOException, and closing the streams also closes their channels.
	 */
	protected boolean copyFile(File sourceFile, File destFile) {
		FileChannel source = null;
		FileChannel destination = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;

		try {
			fis = new FileInputStream(sourceFile);
			fos = new FileOutputStream(destFile);
			source = fis.getChannel();
			destination = fos.getChannel();
			source.transferTo(0, source.size(), destination);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (fis != null) fis.close();
				if (fos != null) fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs the download off the UI thread. It publishes percentages as Double and returns the
	 * failure as an Exception result, or null on success, instead of throwing.
	 */
	class DownloadTask extends AsyncTask<String, Double, Exception> {
		String url;
		File file;

		@Override
		protected void onPreExecute() {
			setLoadingVisible(true);
		}

		@Override
		protected Exception doInBackground(String... params) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			File partFile = null;
			try {
				url = params[0];
				HsAnalytics.logEventWithLabel("web integration", "attachment", url);
				// Any file already at the cache path counts as complete, because downloads are
				// written to a ".part" file and renamed only after every byte is written.
				file = getCachedFile(url);
				if (file.exists()) {
					Logger.log(TAG, "Same PDF file was found, no need to make HTTP call!");
					return null;
				}
				Logger.log(TAG, "Download required; making HTTP request now...");
				URL url = new URL(params[0]);
				connection = (HttpURLConnection) url.openConnection();
				AppConfig.getInstance().configureConnection(connection);
				connection.connect();

				// Follow a single redirect, passing on the cookies it set
				switch (connection.getResponseCode()) {
					case HttpURLConnection.HTTP_MOVED_PERM:
					case HttpURLConnection.HTTP_MOVED_TEMP:
					case HttpURLConnection.HTTP_SEE_OTHER:
						String rewriteTo = connection.getHeaderField("Location");
						String cookies = connection.getHeaderField("Set-Cookie");
						connection.disconnect();
						connection = (HttpURLConnection) new URL(rewriteTo).openConnection();
						connection.setRequestProperty("Cookie", cookies);
						Logger.log(TAG, "Redirect to URL : " + rewriteTo);
						break;
				}

				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return new AldeVexException("Invalid response code: " + connection.getResponseCode());
				}

				Logger.log(TAG, "File path: " + file.getPath());

				// this will be useful to display download percentage
				// might be -1: server did not report the length
				int fileLength = connection.getContentLength();

				// download the file
				input = connection.getInputStream();
				partFile = new File(file.getPath() + ".part");
				output = new FileOutputStream(partFile);

				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// stop if the task was cancelled
					if (isCancelled()) {
						input.close();
						// A cancelled task gets onCancelled instead of onPostExecute, and
						// the partly written file is deleted in finally.
						return null;
					}
					total += count;
					// publishing the progress....
					if (fileLength > 0) { // only if total length is known
						// The division is done in long arithmetic before the cast: 4096 bytes of
						// 8192 gives 50.0, and 1000 bytes of 8192 gives 12.0.
						publishProgress((double)(100 * total / fileLength));
					}
					output.write(data, 0, count);
				}
				output.close();
				output = null;
				// The rename publishes the finished download to the cache path; on failure the
				// ".part" file is removed in finally.
				if (!partFile.renameTo(file)) {
					return new IOException("Unable to rename " + partFile.getPath());
				}
			} catch (IOException e) {
				return e;
			} finally {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (connection != null)
					connection.disconnect();

				// After a successful rename the ".part" path no longer exists, so this deletes
				// only leftovers from a failed or cancelled download.
				if (partFile != null && partFile.exists())
					partFile.delete();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Double... progress) {
			setLoadingProgress(progress[0].intValue());
		}

		@Override
		protected void onCancelled(Exception e) {
			if (file != null && file.exists()) {
				Logger.log(TAG, "Task was cancelled. Deleting file: " + file.delete());
			}
		}

		@Override
		protected void onPostExecute(Exception e) {

			setLoadingVisible(false);

			// A null result with a file means either a cache hit or a finished download; both are
			// loaded the same way.
			if (e == null && file != null) {
				loadPdf(file);
			} else if (e != null) {
				e.printStackTrace();

				// The cache file is removed so that a retry downloads again instead of taking the
				// cache-hit path.
				if (file != null && file.exists()) {
					Logger.log(TAG, "Task failed. Deleting file: " + file.delete());
				}

				if (getActivity() != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Error");
					builder.setMessage("Uh oh, an error occurred while downloading the PDF. Would you like to retry?");
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getActivity().finish();
						}
					});
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// url was stored by doInBackground, so the retry requests the same
							// address with a new task, because an AsyncTask can run only once.
							downloadTask = new DownloadTask();
							downloadTask.execute(url);
						}
					});
					builder.show();
				}
			}
		}

		private File getCachedFile(String url) {
			// The name comes from the URL's String hash, which can be negative (e.g.
			// "hs-123.pdf"), so URLs with equal hashes map to the same file.
			String fileName = "hs" + String.valueOf(url.hashCode()) + ".pdf";
			File dir = new File(getContext().getCacheDir(), "hs-pdf");

			final long MAX_CACHE_SIZE = 10 * 1024 * 1024;
			long cacheSize = directorySize(dir);

			// The size is measured before the folder is created; it is trimmed only if it already
			// existed and held more than 10 MiB (10,485,760 bytes).
			if (!dir.exists() && dir.mkdir()) {
				Logger.log(TAG, "Successfully created /pdf directory");
			} else if (cacheSize > MAX_CACHE_SIZE) {
				trimCache(dir, cacheSize);
			}

			Logger.log(TAG, "Hashed file name: " + fileName);
			return new File(dir, fileName);
		}

		private long directorySize(File dir) {
			long length = 0;
			if (dir.exists()) {
				// Sizes are summed recursively, so files in nested folders count toward the limit.
				for (File f : dir.listFiles()) {
					if (f.isFile()) {
						length += f.length();
					} else {
						length += directorySize(f);
					}
				}
			}
			Logger.log(TAG, "Directory size: " + length + " > " + (10 * 1024 * 1024));
			return length;
		}

		private void trimCache(File dir, long cacheSize) {
			final long TRIGGER_SIZE = 10 * 1024 * 1024;
			long size = cacheSize;

			// Oldest files first
			File[] files = dir.listFiles();
			// Ascending lastModified order puts the oldest files first, so they are deleted first.
			Arrays.sort(files, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					return compareByModified((File) o1, (File) o2);
				}

				public int compareByModified(File f1, File f2) {
					return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
				}
			});

			int i = 0;
			// The running size drops by each file's length even when the delete fails. For
			// example, 12 MiB of 3, 4 and 5 MiB files (oldest first) stops after the 3 MiB file at
			// 9 MiB.
			while (size > TRIGGER_SIZE) {
				File file = files[i];
				if (file != null) {
					Logger.log(TAG, "");
					size -= file.length();
					if (file.delete()) {
						Logger.log(TAG, "Successfully deleted file to reduce cache size");
					} else {
						Logger.log(TAG, "Unable to delete file to reduce cache size");
					}
				}
				i++;
			}

			Logger.log(TAG, "Before: " + cacheSize + " -> " + directorySize(dir));
		}
	}
}
