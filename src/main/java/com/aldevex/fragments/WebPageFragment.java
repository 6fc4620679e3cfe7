package com.aldevex.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.config.AppConfig;
import com.aldevex.util.NetworkUtil;
import com.aldevex.util.PhoneUtils;
import com.aldevex.util.ShareUtils;

/**
 * Shows one web page inside the app: a legal document, or an agent's page. The title is the
 * given string resource when there is one; otherwise the given default title, replaced by the
 * page's own title once it has loaded. Phone, mail and map links open the matching app.
 */
public class WebPageFragment extends BaseDialogFragment
{
	public static final String TAG = WebPageFragment.class.getSimpleName();

	/**
	 * The title shown for a page that names none.
	 */
	public static final String defaultTitle = BaseApplication.getAppResources().getString(R.string.web_page);

	private TextView titleView;

	public static WebPageFragment forUrl(String url)
	{
		return newInstance(url, 0, defaultTitle);
	}

	public static WebPageFragment newInstance(String url, int titleRes, String defaultTitle)
	{
		WebPageFragment fragment = new WebPageFragment();

		Bundle args = new Bundle();
		args.putString("url", url);
		args.putInt("titleRes", titleRes);
		args.putString("defaultTitle", defaultTitle);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public int getTitleResId()
	{
		return getArguments().getInt("titleRes");
	}

	@Override
	public String getScreenTitle()
	{
		return TAG;
	}

	@Override
	protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_web_page, container, false);

		titleView = (TextView)v.findViewById(R.id.web_page_title);
		int titleRes = getArguments().getInt("titleRes");
		showTitle(titleRes != 0 ? getString(titleRes) : getArguments().getString("defaultTitle"));

		final View progressView = v.findViewById(R.id.progress_dialog);
		WebView webView = (WebView)v.findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				progressView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				progressView.setVisibility(View.GONE);

				String pageTitle = view.getTitle();

				if(getArguments().getInt("titleRes") == 0 && !TextUtils.isEmpty(pageTitle)
						&& !pageTitle.equals(url) && !pageTitle.equals("about:blank"))
				{
					showTitle(pageTitle);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				return openOutside(url);
			}
		});

		String url = getArguments().getString("url");

		if(TextUtils.isEmpty(url))
		{
			showErrorMessage(getString(R.string.web_page_unavailable), true);
		}
		else if(!NetworkUtil.isNetworkAvailable(inflater.getContext()))
		{
			showErrorMessage(getString(R.string.no_internet_connection), true);
		}
		else
		{
			webView.loadUrl(url, AppConfig.getInstance().getHeaders(url));
		}

		return v;
	}

	private void showTitle(String title)
	{
		setTitle(title);

		// Shown as a dialog, the dialog's own title is used
		if(titleView != null)
		{
			titleView.setText(title);
			titleView.setVisibility(getShowsDialog() || TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Phone, mail and map links go to the apps that handle them; web links stay in the page.
	 */
	private boolean openOutside(String url)
	{
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();

		if("tel".equals(scheme))
		{
			PhoneUtils.dialPhone(getActivity(), uri.getSchemeSpecificPart());
			return true;
		}

		if("mailto".equals(scheme))
		{
			ShareUtils.sendEmail(getActivity(), uri.getSchemeSpecificPart());
			return true;
		}

		if("geo".equals(scheme) && getActivity() != null)
		{
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			return true;
		}

		return false;
	}
}
