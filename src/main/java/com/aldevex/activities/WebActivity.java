/*
 * Displays one web page in a WebView, taking its address from the launching intent's
 * "com.aldevex.URL" extra and loading it with per-URL headers from AppConfig once a network check
 * passes. PageClient sends launch:, geo: and tel: links to other apps and retitles the screen when
 * a page finishes, while ProgressChromeClient drives the progress bar and turns JavaScript alerts
 * into native dialogs. Listing-edit pages are gated: if the stored login has expired the security
 * prompt runs first, the page loads only from onAuthenticated, and cancelling the prompt closes
 * the activity. Back steps through web history except on pages matched by isNoHistoryPage.
 */
package com.aldevex.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.aldevex.AppResources;
import com.aldevex.config.AppConfig;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.util.NetworkUtil;
import com.aldevex.security.AuthCallback;
import com.aldevex.security.credentials.CredentialStore;
import com.aldevex.util.Logger;
import com.aldevex.util.PhoneUtils;

/**
 * Shows the page named by the "com.aldevex.URL" extra in a WebView. As an AuthCallback it
 * can reload that same URL, prompt for login again, or close.
 */
public class WebActivity extends BaseActivity implements AuthCallback{
  protected static final String logTag = "WebActivity";
  WebView webView;
  ProgressBar progressBar;
  /**
   * True when the URL contains "mls-update/edit". It picks the toolbar title, gates the first load
   * on login expiry, and makes each loadUrl call log an analytics event.
   */
  boolean editingListing;
  
  @Override
  public void onCreate( Bundle savedState ){
    super.onCreate( savedState );
    setContentView( AppResources.Layout.activity_web );
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
      // Window.getStatusBarColor only exists from Lollipop on, so older devices keep the default
      // status bar.
      tintStatusBar( getWindow().getStatusBarColor() );
    }
    // getExtras() is dereferenced directly, so the activity has to be started with extras; the URL
    // itself may be null, which the contains checks below allow for.
    String urlStr = getIntent().getExtras().getString( "com.aldevex.URL" );
    progressBar = (ProgressBar)findViewById( AppResources.Id.progress_bar );
    webView = (WebView)findViewById( AppResources.Id.web_view );
    // JavaScript, DOM storage and both clients are set up before any load, so the first page
    // already uses them.
    webView.getSettings().setJavaScriptEnabled( true );
    webView.setWebViewClient( new PageClient() );
    webView.setWebChromeClient( new ProgressChromeClient() );
    webView.getSettings().setLoadWithOverviewMode( true );
    webView.getSettings().setDomStorageEnabled( true );
    webView.getSettings().setUseWideViewPort( true );

    // Pinch and built-in zoom are turned on only for URLs containing "realist".
    if( ( urlStr != null ) && urlStr.contains( "realist" ) ) {
      webView.getSettings().setBuiltInZoomControls( true );
      webView.getSettings().setSupportZoom( true );
    }
    editingListing = ( urlStr != null ) && urlStr.contains( "mls-update/edit" );
    Toolbar toolbar = (Toolbar) findViewById( AppResources.Id.toolbar );
    // Without a toolbar in the layout no title is set here, and only onPageFinished can change it.
    if ( toolbar != null ) {
      setSupportActionBar(toolbar);
      if ( getSupportActionBar() != null ) {
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
      }
      setTitle( editingListing ? getString( AppResources.StringResources.edit_listing_title ) :
        getString( AppResources.StringResources.web_page ) );
    }
    // Edit pages load only when the stored login has not expired. Otherwise the security prompt is
    // shown, and nothing loads until onAuthenticated() is called.
    if( editingListing && CredentialStore.isLoginExpired( 4L ) ) {
      showSecurityPrompt( this );
    }
    else {
      loadUrl( urlStr );
    }
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    // Stops any page still loading while the activity is paused.
    if( webView != null ) {
      webView.stopLoading();
    }
  }
  
  @Override
  public boolean onKeyDown( int keyCode, KeyEvent event ){
    // Back is consumed here only when the WebView has history and the current page is not a
    // no-history page; otherwise it falls through to the default handling.
    if( ( keyCode == KeyEvent.KEYCODE_BACK ) && ( webView != null ) && ( webView.canGoBack() ) ) {
      String url = webView.getUrl();
      if( isNoHistoryPage( url ) ) {
        Logger.log( logTag, "Ignoring back button special handling for showings.com URL" );
      }
      else {
        webView.goBack();
        return true;
      }
    }
    return super.onKeyDown( keyCode, event );
  }
  
  /** Back leaves showings.com and transactiondesk pages instead of stepping through their history. */
  private static boolean isNoHistoryPage( String url ) {
    return ( url != null ) && ( url.contains( "showings.com" ) || url.contains( "transactiondesk" ) );
  }

  private void showError( String message ){
    // Any open dialog is dismissed first. The OK button finishes the activity, so a network error
    // on load always ends this screen.
    dismissDialog();
    AlertDialog.Builder builder = new AlertDialog.Builder( this );
    builder.setTitle( getString( AppResources.StringResources.error ) );
    builder.setMessage( message );
    builder.setNeutralButton( getString( AppResources.StringResources.ok ), new DialogInterface.OnClickListener() {
      @Override
      public void onClick( DialogInterface dialog, int which ) {   finish();   }
    } );
    if( !isFinishing() ) {
      try {
        builder.show();
      } catch( WindowManager.BadTokenException ignored ) {}   // the activity window is no longer valid
    }
  }
  
  @Override
  public boolean onOptionsItemSelected( MenuItem item ) {
    if ( item.getItemId() == android.R.id.home ) {
      if( !isFinishing() ) {
        finish();
      }
    }
    // Returns true for every item, so no menu item reaches the superclass handler.
    return true;
  }

  @Override
  public void onBackPressed() {
    // Uses the same rule as onKeyDown: go back in the page history, or leave the activity when
    // there is none or the page is a no-history page.
    if ( webView != null && webView.canGoBack() && !isNoHistoryPage( webView.getUrl() ) ) {
      webView.goBack();
    }
    else {
      super.onBackPressed();
    }
  }
  
  @Override
  public void onAuthenticated(){
    // The URL is read from the intent again because onCreate keeps it only as a local variable.
    loadUrl( getIntent().getExtras().getString( "com.aldevex.URL" ) );
  }
  
  @Override
  public void verify(){
    showSecurityPrompt( this );
  }
  
  @Override
  public void onAuthenticationCancelled(){
    finish();
  }

  public class PageClient extends WebViewClient{

    @Override
    public void onPageFinished( WebView view, String url ){
      // A page's own title replaces the one set in onCreate only when isTitleUsable accepts it.
      if( isTitleUsable( view.getTitle() ) ) {
        setTitle( view.getTitle() );
      }
    }

    /**
     * A blank page, or a title matching a aldevex.com or homespotter.com host, keeps the
     * title set in onCreate.
     */
    private boolean isTitleUsable( String title ) {
      // A title is rejected when it is null, "about:blank", or contains either domain pattern in
      // the regex anywhere in it.
      return ( title != null ) &&
             !title.equals( "about:blank" ) &&
             !title.matches( "(.*\\.mobilerealtyapps\\.com.*)|(.*\\.homespotter\\.com.*)" );
    }
    
    @Override
    public boolean shouldOverrideUrlLoading( WebView view, String url ){
      int index = url.indexOf( ":" );
      String scheme = url.substring( 0, index );
      // This exact URL is blocked with a toast, and the WebView does not load it.
      if( url.equals( "http://www.bookashowing.com/?sua=Y" ) ) {
        Toast.makeText( WebActivity.this, "The main BAS site is currently unavailable", Toast.LENGTH_SHORT ).show();
        return true;
      }
      if( scheme.equals( "launch" ) ){
        // After the "launch:" prefix is removed, only http and https targets are opened, in an
        // outside app; any other inner protocol is still consumed, so nothing happens.
        url = url.substring( index+1 );
        String protocol = url.substring( 0, url.indexOf( ":" ) );
        if( protocol.equals( "http" ) || protocol.equals( "https" ) ){
          Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
          startActivity( intent );
        }
      }
      else if( scheme.equals( "geo" ) ){
        Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
        startActivity( intent );
      }
      else if( scheme.equals( "tel" ) ){
        // Strips "tel:" and passes the rest, e.g. "555-0100", to PhoneUtils for dialing.
        url = url.substring( index+1 );
        PhoneUtils.dialPhone(WebActivity.this, url);
      }
      else{
        // Any other scheme returns false, so the WebView loads the URL itself.
        return false;
      }
      return true;
    }
    
  }

  public class ProgressChromeClient extends WebChromeClient{
    
    @Override
    public void onProgressChanged( WebView view, int progress ){
      // The bar is shown only while progress is strictly between 0 and 100, hiding it before
      // loading starts and once the page completes.
      progressBar.setVisibility( ( progress > 0 ) && ( progress < 100 ) ? View.VISIBLE : View.INVISIBLE );
      progressBar.setProgress( progress );
    }
    
    @Override
    public boolean onJsAlert( WebView view, String url, String message, final JsResult result ){
      // Returning true means the page's alert waits on this dialog: OK confirms the JsResult and
      // backing out cancels it, so either way of closing answers the page.
      AlertDialog.Builder builder = new AlertDialog.Builder( WebActivity.this );
      builder.setMessage( message );
      builder.setNeutralButton( AppResources.StringResources.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick( DialogInterface dialog, int which ) {   result.confirm();   }
      } );
      builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel( DialogInterface dialog ) {   result.cancel();   }
      } );
      builder.show();
      return true;
    }
    
  }

  private void loadUrl( String urlStr ) {
    if( NetworkUtil.isNetworkAvailable( this ) ) {
      // Headers are chosen per URL by AppConfig.
      webView.loadUrl( urlStr, AppConfig.getInstance().getHeaders( urlStr ) );
    }
    else {
      // No network means an error dialog whose OK finishes the activity.
      showError( getString( AppResources.StringResources.network_problem ) );
    }
    // The edit-listing event is logged even when the page could not be loaded for lack of network.
    if( editingListing ) {
      trackEditListing();
    }
  }

  private void trackEditListing() {
    HsAnalytics.logEventWithLabel( "mls integration", "edit listing", "from ldp" );
  }

}
