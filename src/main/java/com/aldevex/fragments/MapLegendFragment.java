/*
 * Shows a configured information page in a WebView, with a legend of map marker labels built from
 * the configured theme list in a container that can be hidden. onCreateDialogView reads the
 * "hideLegend" argument and rewrites the page URL through resolveUrl. It then passes each
 * non-"Default" theme to createLegendItem, which keeps one label per theme id in the themeIds list
 * and adds the names of later themes with the same id to that label. The density field must be set
 * before createLegendItem runs, because it sizes the label padding.
 */
package com.aldevex.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.config.AppConfig;
import com.aldevex.http.HttpUtils;
import com.aldevex.maps.MapMarkerUtil;
import com.aldevex.search.ThemeItem;
import com.aldevex.search.ThemeList;
import com.aldevex.util.DevToolProxy;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class MapLegendFragment extends BaseDialogFragment
{
	/**
	 * Screen density from the display metrics, set in onCreateDialogView and used to turn dp
	 * values into pixels; at density 2.0 the 4 dp margin becomes 8 px.
	 */
	private float density;
	public static final String TAG = "ah";
	/**
	 * Theme ids that already have a label; it is reset on each view creation, so a recreated view
	 * starts with an empty legend.
	 */
	private ArrayList<Integer> themeIds;

	@Override
	public String getScreenTitle()
	{
		return TAG;
	}

	@Override
	public int getTitleResId()
	{
		return R.string.more_info;
	}


	/**
	 * Method used to create a new instance of the fragment.
	 */
	public static MapLegendFragment newInstance(boolean hideLegend)
	{
		MapLegendFragment fragment = new MapLegendFragment();

		Bundle args = new Bundle();
		args.putBoolean("hideLegend", hideLegend);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Inflates the view for the fragment
	 *
	 * @param inflater           The layout inflater
	 * @param container          An optional container view for the fragment
	 * @param savedInstanceState A saved instance state for the fragment
	 */
	@Override
	protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_map_legend, container, false);
		themeIds = new ArrayList<Integer>();

		if (rootView != null) {
			DevToolProxy.attachDebugTouchListener(getActivity(), rootView.findViewById(R.id.marker_container));
			WebView webView = (WebView) rootView.findViewById(R.id.web_view);
			ViewGroup markerContainer = (ViewGroup)rootView.findViewById(R.id.marker_container);

			final Bundle args = getArguments();
			// The "hideLegend" flag only hides the marker container; labels are still built into
			// it below.
			if(args.getBoolean("hideLegend", false)){
				markerContainer.setVisibility(View.GONE);
			}

			Resources resources = getResources();
			density = resources.getDisplayMetrics().density;
			int dp4 = (int)(4 * density);

			// One params object is shared by every label: full width, centered vertically, with a
			// 4 dp margin on each side.
			LinearLayout.LayoutParams lyParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lyParams.gravity = Gravity.CENTER_VERTICAL;
			lyParams.setMargins(dp4, dp4, dp4, dp4);

			AppConfig config = AppConfig.getInstance();
			String pageUrl = resolveUrl(config.getString("mraBasicInfoUrl"));
			ThemeList localThemes = config.getThemeList("mraPropertyThemeList");

			// Create map marker labels...
			if(localThemes != null) {
				Map<String, ThemeItem> themes = localThemes.getThemes();
				Iterator<Map.Entry<String, ThemeItem>> it = themes.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry themeItemPair = (Map.Entry) it.next();
					// Themes keyed "Default", in any letter case, get no legend entry.
					if(!"Default".equalsIgnoreCase(themeItemPair.getKey().toString())) {
						TextView label = createLegendItem(rootView, (ThemeItem) themeItemPair.getValue());
						// createLegendItem returns null for a null theme and for an id already
						// shown, so only the first theme of each id adds a view.
						if(label != null) {
							markerContainer.addView(label, lyParams);
						}
					}
				}
				// The version parameter is appended only when a theme list exists; without one the
				// legend is hidden and the URL is loaded as resolved.
				pageUrl += "&version=2";
			}
			else{
				markerContainer.setVisibility(View.GONE);
			}

			// Set a WebViewClient to show a busy indicator and load
			final View progressView = rootView.findViewById(R.id.progress_dialog);
			// If the layout has no progress view, no client is set and the page loads with no busy
			// indicator.
			if(progressView != null){
				webView.setWebViewClient(new WebViewClient(){
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						progressView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						progressView.setVisibility(View.INVISIBLE);
					}
				});
			}

			// Headers come from AppConfig for the final URL, after resolveUrl and any version
			// parameter.
			webView.loadUrl(pageUrl, config.getHeaders(pageUrl));
		}

		return rootView;
	}

	/**
	 * Method used to resolve the correct URL to use.
	 * @param urlString The configured URL.
	 */
	String resolveUrl(String urlString)
	{
		String url = urlString;

		try {
			// The URL is rewritten only when the app asks for base URL replacement and it passes
			// HttpUtils.isTrustedServer. Protocol, host and port then come from the base URL,
			// while getFile keeps the configured path and query, so /info?id=7 stays /info?id=7 on
			// the new host.
			if(BaseApplication.shouldReplaceBaseUrl() && HttpUtils.isTrustedServer(urlString)) {
				URL oldUrl = new URL(urlString);
				URL baseUrl = new URL(BaseApplication.getBaseMraUrl());
				// baseUrl.getPort() is -1 when the base URL has no explicit port, which the URL
				// constructor treats as the protocol default.
				URL newUrl = new URL(baseUrl.getProtocol(), baseUrl.getHost(), baseUrl.getPort(), oldUrl.getFile());
				url = newUrl.toString();
			}
		}
		catch (MalformedURLException e) {
			// A malformed configured or base URL is logged, and the input is returned unchanged.
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * For a theme whose id has no label yet, builds a label tagged with that id and returns it for
	 * the caller to add. For a repeated id it appends ", " and the theme name to the existing
	 * label and returns null, so themes "Sold" and "Pending" sharing id 3 give one label "Sold,
	 * Pending".
	 */
	private TextView createLegendItem(View rootView, ThemeItem themeItem)
	{
		TextView retval = null;

		if (themeItem != null) {
			int themeId = themeItem.getId();

			if (!themeIds.contains(themeId)) {
				Resources resources = getResources();

				retval = new TextView(getActivity());
				// findViewWithTag matches this boxed id by equals when a later theme shares the
				// id.
				retval.setTag(themeId);
				retval.setGravity(Gravity.CENTER_VERTICAL);

				String name = themeItem.getName();

				retval.setText(name);
				retval.setTextColor(resources.getColor(R.color.default_text_color));
				// The marker drawable for this id sits at the label's left, separated from the
				// text by 8 dp of padding.
				retval.setCompoundDrawables(MapMarkerUtil.getMarkerDrawable(resources, themeId, false), null, null, null);
				retval.setCompoundDrawablePadding((int) (8 * density));
				CalligraphyUtils.applyFontToTextView(getActivity(), retval, CalligraphyConfig.get(), null);

				// The id is recorded only after the label is built; the else branch then finds
				// that label by tag once the caller has added it to the container.
				themeIds.add(themeId);
			} else {
				TextView existingText = (TextView) rootView.findViewWithTag(themeId);
				String name = existingText.getText() + ", " + themeItem.getName();
				existingText.setText(name);
			}
		}

		return retval;
	}

	@Override
	public int getFallbackContainerId()
	{
		return FragmentUtil.NO_CONTAINER;
	}
}
