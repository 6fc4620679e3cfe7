/*
 * Shows a configured web page in a dialog. newInstance always puts the fragment in alert dialog
 * mode. onCreateDialogView sets up a WebView with JavaScript and a chrome client, shows a progress
 * view from each page start to its finish, and wires the done button to dismissDialog. The page
 * loads only when the configured URL is non-empty and a network is available. Otherwise an error
 * message is shown in its place.
 */
package com.aldevex.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.aldevex.R;
import com.aldevex.config.AppConfig;
import com.aldevex.util.NetworkUtil;

/**
 * The app's tutorial: the page configured as "mraTutorialUrl" (it may hold a video), shown in a
 * dialog until the user is done.
 */
public class TutorialFragment extends BaseDialogFragment
{
	public static final String TAG = TutorialFragment.class.getSimpleName();

	public static TutorialFragment newInstance()
	{
		TutorialFragment fragment = new TutorialFragment();
		// Set here, so every instance made by newInstance is shown as an alert dialog.
		fragment.setAlertDialog(true);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.tutorial_title));
	}

	@Override
	public int getTitleResId()
	{
		return R.string.tutorial_title;
	}

	@Override
	public String getScreenTitle()
	{
		return TAG;
	}

	@Override
	protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_tutorial, container, false);

		final View progressView = v.findViewById(R.id.progress_dialog);
		WebView webView = (WebView)v.findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				// The progress view is toggled for every page load in the WebView, including links
				// followed inside it.
				progressView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				progressView.setVisibility(View.GONE);
			}
		});

		v.findViewById(R.id.btn_tutorial_done).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dismissDialog();
			}
		});

		String url = AppConfig.getInstance().getString("mraTutorialUrl");

		// The empty URL is checked first, so missing configuration reports the page as unavailable
		// even when offline.
		if(TextUtils.isEmpty(url))
			showErrorMessage(getString(R.string.web_page_unavailable), true);
		else if(!NetworkUtil.isNetworkAvailable(inflater.getContext()))
			showErrorMessage(getString(R.string.no_internet_connection), true);
		else
			webView.loadUrl(url, AppConfig.getInstance().getHeaders(url));

		return v;
	}
}
