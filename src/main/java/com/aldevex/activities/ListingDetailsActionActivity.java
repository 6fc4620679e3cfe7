/*
 * Reads the WidgetActionEvent in onCreate and branches: an action opens a PDF viewer, a photos
 * fragment or a WebView page, and a bare widget type goes through openWidget. Fragments are placed
 * in one container under a single tag, which lets getShownFragment find the current one to supply
 * the title, the options menu and menu handling. On recreation the FragmentManager restores any
 * fragment itself, so only a web page is rebuilt, because its WebView is created in code. Links
 * the page tries to follow pass through handleLink, which can replace the WebView with the PDF
 * viewer.
 */
package com.aldevex.activities;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.aldevex.R;
import com.aldevex.config.AppConfig;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.CommuteTimeFragment;
import com.aldevex.fragments.ListingPhotosFragment;
import com.aldevex.fragments.MortgageCalculatorFragment;
import com.aldevex.fragments.PdfViewerFragment;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.ListingShareUtils;
import com.aldevex.util.PhoneUtils;
import com.aldevex.util.ShareUtils;

/**
 * Host of a listing-details widget action (extra "widgetAction", a WidgetActionEvent; with
 * "useDialogTheme" it shows as a dialog). An action link opens a PDF in the PDF viewer, the MLS
 * photos of the listing whose install id ends the link (edit-photos), or a web page (with the
 * action's user agent, and the configured headers when protected), whose tel:, sms:, mailto:,
 * geo: and PDF links call, text, email, map or view the PDF. A widget type opens the
 * commute time editor, the mortgage calculator, or directions to the listing in a map app. The
 * result is RESULT_OK once the screen closes after a widget was shown.
 */
public class ListingDetailsActionActivity extends BaseActivity
{
    /**
     * One tag for whichever fragment is shown, so replace swaps the old one out and
     * findFragmentByTag always finds the current one.
     */
    static final String FRAGMENT_TAG = "widgetActionFragment";

    /**
     * Set in onCreate before any other method here runs; openAction, openWidget and handleLink all
     * read it.
     */
    WidgetActionEvent event;
    /**
     * Null until a page is opened, and set back to null when a PDF link replaces the page;
     * onBackPressed and onPause check for that.
     */
    WebView webView;
    ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme must be set before super.onCreate and setContentView so the views inflate with
        // it.
        if (getIntent().getBooleanExtra("useDialogTheme", false))
        {
            setTheme(R.style.Theme_DetailsAction_Dialog);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listing_details_action);
        event = getIntent().getParcelableExtra("widgetAction");
        if (event == null)
        {
            showError("There was an unknown error opening this item. Please try again", true);
            return;
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Set before anything opens, so every later close, including back or the immediate finish
        // of the Map widget, reports RESULT_OK.
        setResult(RESULT_OK);

        Action action = event.getAction();
        if (action != null)
        {
            setTitle(action.getTitle());
            // On recreation a PDF or photos fragment is restored by the FragmentManager, so only
            // the web page is rebuilt; it reloads the action's URL, not a page the user had
            // navigated to.
            if (savedInstanceState == null)
            {
                openAction(action);
            }
            else if (action.getType() != Action.PDF && action.getType() != Action.PHOTOS)
            {
                openWebPage(action.getUrl(), action.getUserAgent(), action.isProtected());
            }
        }
        else
        {
            // Passing false on recreation stops openWidget from adding a second fragment over the
            // one the FragmentManager restored.
            openWidget(event.getWidgetType(), savedInstanceState == null);
        }
    }

    void openAction(Action action)
    {
        if (action.getType() == Action.PDF)
        {
            showFragment(PdfViewerFragment.newInstance(action.getUrl(), pdfName(action), event.getAnnotation()));
        }
        else if (action.getType() == Action.PHOTOS)
        {
            showFragment(ListingPhotosFragment.newInstance(Uri.parse(action.getUrl()).getLastPathSegment()));
        }
        else
        {
            openWebPage(action.getUrl(), action.getUserAgent(), action.isProtected());
        }
    }

    /**
     * The PDF's file name: the last part of its address, or the action's title.
     */
    static String pdfName(Action action)
    {
        // For example, a link ending in Plan.PDF keeps the name Plan.PDF because the check is
        // case-insensitive, a link ending in view with the title Floor plan gives Floor plan.pdf,
        // and with an empty title it gives document.pdf.
        String name = Uri.parse(action.getUrl()).getLastPathSegment();
        if (TextUtils.isEmpty(name) || !name.toLowerCase().endsWith(".pdf"))
        {
            name = (TextUtils.isEmpty(action.getTitle()) ? "document" : action.getTitle()) + ".pdf";
        }
        return name;
    }

    void openWidget(WidgetType type, boolean firstStart)
    {
        HomeAnnotation annotation = event.getAnnotation();
        if (type == WidgetType.Map)
        {
            // With no annotation, or no installed app able to handle the intent, nothing opens,
            // but the screen still finishes.
            Intent directions = annotation != null ? ListingShareUtils.getMapsIntent(annotation) : null;
            if (directions != null && directions.resolveActivity(getPackageManager()) != null)
            {
                startActivity(directions);
            }
            finish();
        }
        else if (type == WidgetType.CommuteTime)
        {
            if (firstStart)
            {
                showFragment(CommuteTimeFragment.newInstance());
            }
        }
        else if (type == WidgetType.MortgageCalculator)
        {
            if (firstStart)
            {
                showFragment(MortgageCalculatorFragment.newInstance(annotation));
            }
        }
        else
        {
            showError("This item can't be opened.", true);
        }
    }

    void showFragment(Fragment fragment)
    {
        getFragmentManager().beginTransaction()
                .replace(R.id.action_fragment_container, fragment, FRAGMENT_TAG)
                .commit();
        // Runs the commit now, so findFragmentByTag, and therefore the rebuilt options menu, sees
        // the new fragment at once.
        getFragmentManager().executePendingTransactions();
        // A title id of 0 means the fragment has no title, so the current one is kept.
        if (fragment instanceof BaseDialogFragment && ((BaseDialogFragment) fragment).getTitleResId() != 0)
        {
            setTitle(((BaseDialogFragment) fragment).getTitleResId());
        }
        invalidateOptionsMenu();
    }

    BaseDialogFragment getShownFragment()
    {
        Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        return fragment instanceof BaseDialogFragment ? (BaseDialogFragment) fragment : null;
    }

    void openWebPage(String url, String userAgent, boolean isProtected)
    {
        // A new WebView is built on every call, and removeAllViews below drops whatever the
        // container held before it.
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        if (!TextUtils.isEmpty(userAgent))
        {
            webView.getSettings().setUserAgentString(userAgent);
        }
        webView.setWebViewClient(new ActionPageClient());
        android.view.ViewGroup container = (android.view.ViewGroup) findViewById(R.id.action_fragment_container);
        container.removeAllViews();
        container.addView(webView);
        if (isProtected)
        {
            // Only the first load carries the headers AppConfig supplies for this URL.
            webView.loadUrl(url, AppConfig.getInstance().getHeaders(url));
        }
        else
        {
            webView.loadUrl(url);
        }
    }

    /**
     * Handles a link the page can't show itself; false for a plain web link.
     */
    boolean handleLink(String url)
    {
        Uri uri = Uri.parse(url);
        // Lowercased so that TEL: and tel: match; a link with no scheme becomes the empty string
        // and falls through to the checks below.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if (scheme.equals("tel"))
        {
            // For tel:5551234 the scheme-specific part is 5551234, which is passed on as the
            // number.
            PhoneUtils.promptCallOrText(this, uri.getSchemeSpecificPart(), null);
            return true;
        }
        if (scheme.equals("sms"))
        {
            PhoneUtils.sendSms(this, uri.getSchemeSpecificPart());
            return true;
        }
        if (scheme.equals("mailto"))
        {
            ShareUtils.sendEmail(this, uri.getSchemeSpecificPart());
            return true;
        }
        // Returns true even when no app can open the location, so the WebView never tries to load
        // a geo: link itself.
        if (scheme.equals("geo"))
        {
            Intent map = new Intent(Intent.ACTION_VIEW, uri);
            if (map.resolveActivity(getPackageManager()) != null)
            {
                startActivity(map);
            }
            return true;
        }
        // The whole link is tested, so a.PDF matches, while a link with a query after the name,
        // such as plan.pdf?v=2, goes on to the WebView.
        if (url.toLowerCase().endsWith(".pdf"))
        {
            // The WebView is removed and nulled so that back no longer walks its history and
            // onPause skips it.
            View container = findViewById(R.id.action_fragment_container);
            ((android.view.ViewGroup) container).removeView(webView);
            webView = null;
            showFragment(PdfViewerFragment.newInstance(url, uri.getLastPathSegment(), event.getAnnotation()));
            return true;
        }
        // False lets the WebView load the link itself.
        return false;
    }

    class ActionPageClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            return handleLink(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            progressBar.setVisibility(View.GONE);
            // The page's title is used only when the activity has none, such as when the action's
            // title was empty.
            if (TextUtils.isEmpty(getTitle()) && !TextUtils.isEmpty(view.getTitle()))
            {
                setTitle(view.getTitle());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        BaseDialogFragment fragment = getShownFragment();
        // A menu id of 0 means the fragment has no menu, so the default one is used.
        if (fragment != null && fragment.getMenuResId() != 0)
        {
            getMenuInflater().inflate(fragment.getMenuResId(), menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow closes the screen at once instead of stepping back through web history.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        BaseDialogFragment fragment = getShownFragment();
        if (fragment != null && fragment.onMenuItemSelected(item))
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Back first steps through the page's own history, and only closes the screen when there
        // is none left.
        if (webView != null && webView.canGoBack())
        {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (webView != null)
        {
            webView.stopLoading();
        }
    }
}
