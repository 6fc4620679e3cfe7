/*
 * Runs the main property search screen, where a map fragment and a list fragment show the same
 * listing annotations and drawers hold navigation and the search criteria. Criteria live in the
 * CriteriaFragment, with the application's copy as the fallback. Filter drawer edits, the draw
 * tool, menu events and map movement all end in runSearch, which throttles requests and hands them
 * to the shared search service. The service calls back into processSearchResults, then
 * onSearchCompleted or onTooManyResults, which diff the map markers, fill the list, set the status
 * bar counts and restore a selected marker. Event, network and search callbacks are registered in
 * onResume and dropped in onPause, and criteria, map region and recently viewed pins are saved as
 * the activity pauses and stops.
 */
package com.aldevex.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.aldevex.AppResources;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.StartupService;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.favorites.FavoriteSaver;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.commute.CommuteFormatter;
import com.aldevex.commute.CommuteTimeManager;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.config.AppConfig;
import com.aldevex.agent.AgentMode;
import com.aldevex.core.ListingCache;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.AgentEvent;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.CommuteTimeEvent;
import com.aldevex.events.ErrorEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.ListingSearchEvent;
import com.aldevex.events.MenuButtonEvent;
import com.aldevex.events.MessageEvent;
import com.aldevex.events.ProgressEvent;
import com.aldevex.events.SaveToEvent;
import com.aldevex.events.ServerMessageEvent;
import com.aldevex.events.UserAccountEvent;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.favorites.FavoritesManager;
import com.aldevex.favorites.SessionManager;
import com.aldevex.fragments.AccountDialogFragment;
import com.aldevex.fragments.AccountErrorFragment;
import com.aldevex.fragments.AgentProfileFragment;
import com.aldevex.fragments.AgentRosterFragment;
import com.aldevex.fragments.AnnotationDialogFragment;
import com.aldevex.fragments.CommuteTimeFragment;
import com.aldevex.fragments.ContactUsFragment;
import com.aldevex.fragments.CriteriaFragment;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.ListResultsFragment;
import com.aldevex.fragments.LoginFragment;
import com.aldevex.fragments.MapLegendFragment;
import com.aldevex.fragments.MlsCartsFragment;
import com.aldevex.fragments.MlsContactsFragment;
import com.aldevex.fragments.MortgageCalculatorFragment;
import com.aldevex.fragments.MraMapFragment;
import com.aldevex.fragments.MyAccountDialogFragment;
import com.aldevex.fragments.RegistrationFragment;
import com.aldevex.fragments.SavedSearchesFragment;
import com.aldevex.fragments.ShareAppFragment;
import com.aldevex.fragments.TutorialFragment;
import com.aldevex.fragments.WebPageFragment;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.maps.MapAnnotation;
import com.aldevex.maps.MapProvider;
import com.aldevex.models.Agent;
import com.aldevex.models.DeepLink;
import com.aldevex.overlay.AnnotationOverlay;
import com.aldevex.overlay.AnnotationOverlayFactory;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.CoordinateRegionCenterSpan;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.FilterCriteriaBuilder;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.MobileDatabase;
import com.aldevex.search.PropertyField;
import com.aldevex.search.RangeValue;
import com.aldevex.search.RecentPin;
import com.aldevex.search.SearchListener;
import com.aldevex.search.SearchLimits;
import com.aldevex.search.SortField;
import com.aldevex.search.ThemeItem;
import com.aldevex.security.AuthManager;
import com.aldevex.util.AnnotationUtil;
import com.aldevex.util.KeyboardPaddingHelper;
import com.aldevex.util.ListingSorter;
import com.aldevex.util.LocationProvider;
import com.aldevex.util.Logger;
import com.aldevex.util.NetworkUtil;
import com.aldevex.util.PermissionHelper;
import com.aldevex.util.SortUtil;
import com.aldevex.util.ViewUtils;
import com.aldevex.views.ContactMenuOption;
import com.aldevex.views.ContactMenuView;
import com.aldevex.views.MapFooterView;
import com.aldevex.views.NavigationMenuView;
import com.aldevex.views.UserAccountView;
import com.aldevex.widgets.HorizontalSlidingPane;
import com.aldevex.widgets.NavigationBar;
import com.aldevex.widgets.StatusBarView;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Hosts the map and list fragments and acts as the map's listener, the search service's listener
 * and the navigation bar's listener. Its onEvent and onEventMainThread methods take event bus
 * events while it is registered, which is from onResume to onPause, plus the re-registrations in
 * onActivityResult.
 */
public class MapActivity extends BaseActivity implements
    MraMapFragment.MapListener,
    SearchListener,
    NavigationBar.NavigationBarListener
    {
    public static final String TAG = "MapActivity";

    /**
     * showMapView switches viewType between MAP and LIST.
     */
    protected enum MapViewType { MAP, LIST, BOTH }

    /**
     * Listens for connectivity changes. It is registered in onResume and unregistered in onPause.
     */
    protected BroadcastReceiver networkReceiver;
    protected ListResultsFragment listFragment;
    protected MraMapFragment mapFragment;
    /**
     * Records which of the two fragments showMapView left visible. Back handling, the draw tool,
     * the legend and the saved state all read it.
     */
    protected MapViewType viewType;
    /**
     * Set once moveMapToRegion has asked for a GPS fix, so later positioning in this activity
     * instance doesn't request one again.
     */
    protected boolean locationRequested;
    /**
     * True while location updates run. startLocationUpdates sets it only on success, and
     * stopLocationUpdates clears it.
     */
    protected boolean locationActive;
    /**
     * Set once the map has been positioned, by code or by a user gesture. While it is false,
     * onResume and onMapCreated call moveMapToRegion. It is kept in the instance state and
     * recomputed in onPause from whether the map has a region.
     */
    protected boolean mapLocationInitialized;
    /**
     * Holds the zoom value from the last region change that moved far enough to count.
     * onRegionChanged compares the next zoom against it.
     */
    protected float lastLatitudeDelta;
    /**
     * Whether the latitude span was at least 0.085 when markers were last drawn. Markers are drawn
     * in a different style on each side of that span, so crossing it redraws them all.
     */
    protected boolean zoomedOut;
    /**
     * Both marker flags come from the mraMapPropertyMarkers bundle and stay false when the bundle
     * is absent.
     */
    protected boolean showFavoriteIconOnMarker;
    protected boolean showPriceOnMarker;
    /**
     * Listings whose marker was selected, keyed by listing id. loadRecentPins builds it as an
     * access-ordered map capped at 1000 entries, and onStop persists it.
     */
    protected LinkedHashMap<String, RecentPin> recentPins;
    protected SearchLimits searchService;
    /**
     * Start time of the last search in milliseconds, which canSearch uses to throttle. The value
     * -1 lets the next search through at once, and runSearch passes the service true for it.
     */
    protected long lastSearchTime;
    protected AppConfig config;
    protected StatusBarView statusBar;
    protected NavigationBar navigationBar;
    protected ContactMenuView contactMenuView;
    protected ActionBarDrawerToggle drawerToggle;
    protected AnnotationOverlay annotationOverlay;
    protected LocationProvider locationProvider;
    /**
     * Map center at the last region change that counted as a move. onRegionChanged measures the
     * next move against it.
     */
    protected Coordinate lastCenter;
    /**
     * Total count reported by the last completed search. applyListingCount may reset it to 0 or
     * raise it for non-map searches.
     */
    protected int listingCount;
    /**
     * True once criteria polygons are on the map, so showRegionPolygons zooms to them only the
     * first time.
     */
    protected boolean regionPolygonsShown;
    /**
     * Listings of the latest search as returned, clusters included. onSaveInstanceState parks them
     * in ListingCache so restoreState can rebuild markers and list.
     */
    protected List<HomeAnnotation> annotations;
    /**
     * Becomes true after the first completed search. Until then onRegionChanged re-searches on
     * every large enough move.
     */
    protected boolean searchCompleted;
    /**
     * Annotations that currently have markers. updateMarkers diffs new results against it so that
     * only changed markers are added or removed.
     */
    protected List<HomeAnnotation> visibleAnnotations;
    /**
     * Asks updateSearchNeeds to zoom to the markers after the next completed search. It also lets
     * a single result open its marker automatically.
     */
    protected boolean needsMapRefresh;
    /**
     * Marker selection restored from saved state. The next search that finishes loading reselects
     * it and then clears it. While it is set, runSearch keeps the current map selection.
     */
    protected HomeAnnotation selectedAnnotation;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        config = AppConfig.getInstance();

        locationProvider = new LocationProvider(this);
        // Starts the throttle clock now, so a search within the next 200 ms is refused unless the
        // criteria enable zoom level enhancements.
        lastSearchTime = System.currentTimeMillis();

        // Passes the connection state to setNoConnectionVisible, where true hides the
        // no-connection message and false shows it.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setNoConnectionVisible(NetworkUtil.isConnected(context));
            }
        };

        setContentView(AppResources.Layout.activity_map);
        // initExtras is an empty hook here. It runs after the layout is set and before any
        // fragment is created or looked up.
        initExtras();

        FragmentManager fm = getFragmentManager();


        // Builds the marker overlay from the field list configured under mraMapOverlayFieldList.
        annotationOverlay = AnnotationOverlayFactory.create(this, config, "mraMapOverlayFieldList");

        Bundle markerStyles = config.getBundle("mraMapPropertyMarkers");

        if (markerStyles != null) {
            showPriceOnMarker = markerStyles.getBoolean("showPriceOnMarker");
            showFavoriteIconOnMarker = markerStyles.getBoolean("showFavoriteIconOnMarker");
        }

        searchService = BaseApplication.getSearchService();
        // Loaded before any marker is drawn, because addMarker and isRecentPin read this map.
        recentPins = loadRecentPins();
        viewType = MapViewType.MAP;

        HsAnalytics.sendScreenView("map");

        // A fresh start creates both fragments and empty annotation lists. A recreation finds the
        // fragments by tag and rebuilds its state through restoreState.
        if (savedInstanceState == null) {
            // The startup service runs only on a fresh start. A rotation does not start it again.
            startService(new Intent(this, StartupService.class));
            annotations = new ArrayList<>();
            visibleAnnotations = new ArrayList<>();
            mapFragment = createMapFragment();
            listFragment = createListFragment();

            FragmentUtil.addMainFragments(fm, mapFragment, listFragment);

            // Phones show the list in place of the map, from the footer; it starts hidden.
            if (findViewById(AppResources.Id.map_footer_button_bar) != null) {
                showMapView(true);
            }

        }

        else {
            // Read before restoreState and onResume, so a map that was already positioned is not
            // moved back to the default region.
            mapLocationInitialized = savedInstanceState.getBoolean("mapLocationInitialized");
            mapFragment = (MraMapFragment) FragmentUtil.findFragment(fm, MraMapFragment.TAG);

            if (mapFragment != null) {
                CoordinateRegion mapRegion = mapFragment.getRegion();
                if(mapRegion != null){
                    // Seeds lastCenter from the restored map, so the first region change is
                    // compared against where the map already is.
                    lastCenter = new Coordinate(mapRegion.getCenterLatitude(), mapRegion.getCenterLongitude());

                }

            }

            listFragment = (ListResultsFragment) FragmentUtil.findFragment(fm, ListResultsFragment.TAG);

            FragmentUtil.restoreMainFragments(fm, mapFragment, listFragment);
            restoreState(savedInstanceState);

        }

        // Each setup looks views up by id and skips those the current layout lacks, so layouts
        // with or without a toolbar, drawer, status bar or sliding pane share this code.
        setupDrawer();
        setupContactMenu();
        setupToolbar();
        setupStatusBar();
        setupOutsideRegionMessage();
        setupSlidingPane();

        // The inset listener is only installed on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    // Pass the window inset on to the menu views, then stop listening.
                    int topInset = insets.getSystemWindowInsetTop();
                    NavigationMenuView navigationMenu = (NavigationMenuView) findViewById(AppResources.Id.navigation_menu);

                    if (navigationMenu != null) {
                        navigationMenu.setTopInset(topInset);
                    }

                    if (navigationBar != null) {
                        navigationBar.setTopInset(topInset);
                    }

                    UserAccountView contactInfoView = (UserAccountView) findViewById(AppResources.Id.user_account_view);

                    if (contactInfoView != null) {
                        contactInfoView.setTopInset(topInset);
                    }

                    // Removing the listener makes this a single pass, so later inset changes are
                    // not forwarded to the menu views.
                    ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), null);

                    return insets;
                }
            });
        }

        // When the config limits the app to agents and nobody is authenticated, checkAgentAccess
        // opens the login form and returns false.
        if (checkAgentAccess()) {
            Logger.debug(TAG, "The user's session is still valid");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // From here until onPause, the activity receives bus events, network changes and search
        // results.
        EventBusManager.registerIfNeeded(this);

        registerReceiver(networkReceiver, NetworkUtil.getIntentFilter());

        searchService.setListener(this);

        if (locationActive) {
            startLocationUpdates();
        }

        // getIntent is read on every resume. handleIntent removes the conversation extra after
        // using it, so the same conversation isn't opened twice.
        handleIntent(getIntent());

        // If the map was ready before resume, it is positioned here. Otherwise onMapCreated
        // positions it, because moveMapToRegion returns early while the map isn't ready.
        if (!mapLocationInitialized) {
            moveMapToRegion(mapFragment);
        }

        Logger.debug(TAG, "Window focus: " + getWindow().getCurrentFocus());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Draws the saved commute areas back on the map. onStop removes them.
        updateCommuteTimesOnStart();

        // When the mobile database reports that it needs an update, the startup service is started
        // again with the retry flag.
        if (MobileDatabase.needsUpdate()) {
            Logger.debug(TAG, "Database update check starting now...");
            Intent service = new Intent(this, StartupService.class);
            service.putExtra("propertyDatabaseUpdateRetry", true);
            startService(service);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBusManager.unregister(this);
        unregisterReceiver(networkReceiver);

        BaseApplication application = (BaseApplication) getApplication();
        // Hands the current criteria and map region to the application. getCriteria and
        // moveMapToRegion fall back on these when the fragment or a saved region is missing.
        application.setFilterCriteria(getCriteria());

        if (mapFragment != null) {
            application.setMapRegion(mapFragment.getRegion());

            // A map with no region yet counts as not positioned, so the next resume or map
            // creation positions it.
            mapLocationInitialized = mapFragment.getRegion() != null;
        }

        // Location updates stop on every pause, which also clears locationActive.
        stopLocationUpdates();

        searchService.setListener(null);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Persists the recent pins and criteria. Commute polygons are removed here and redrawn by
        // the next onStart.
        saveRecentPins();
        clearCommuteTimes();
        BaseApplication.saveFilterCriteria();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.MenuResources.menu_map, menu);
        MenuItem filterItem = menu.findItem(AppResources.Id.filter);

        if (filterItem != null) {
            // The filter action shows only when no fragment is on the back stack. MessageEvent
            // calls invalidateOptionsMenu so this is recomputed when fragments come and go.
            filterItem.setVisible(getFragmentManager().getBackStackEntryCount() == 0);
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("mapLocationInitialized", mapLocationInitialized);

        // Only MAP counts as showing the map. restoreState passes this flag to the footer and to
        // showMapView.
        outState.putBoolean("mapShowing", viewType == MapViewType.MAP);

        if (annotations != null) {
            // The annotation list goes to ListingCache rather than the bundle, and restoreState
            // reads it back from there.
            ListingCache.getInstance().setAnnotations(annotations);
        }

        View outsideRegionMessage = findViewById(AppResources.Id.outside_region_message);

        if (outsideRegionMessage != null) {
            // Keeps the outside region message open across recreation when it was visible.
            outState.putBoolean("mapOutsideRegionMessageVisible", outsideRegionMessage.getVisibility() == View.VISIBLE);
        }

        // Persist selected marker if any.
        MapAnnotation selectedMarker = mapFragment.getSelectedMarker();

        if (selectedMarker != null) {
            // Saved as a parcelable HomeAnnotation. restoreState puts it in selectedAnnotation,
            // and the next completed search reselects it.
            HomeAnnotation annotation = (HomeAnnotation) selectedMarker.getData();

            if (annotation != null) {
                outState.putParcelable("mapSelectedMarker", annotation);
            }
        }
    }

    protected void restoreState(Bundle state) {

         // visibleAnnotations starts as a copy of the cache, so updateMarkers treats those markers
         // as already drawn. It adds none of them unless crossing the zoom threshold clears the
         // map and redraws everything.
         annotations = ListingCache.getInstance().getAnnotations();
        visibleAnnotations = new ArrayList<>();

        if (annotations != null) {
            visibleAnnotations.addAll(annotations);
        }

        boolean outsideRegionMessageVisible = state.getBoolean("mapOutsideRegionMessageVisible", false);

        if (outsideRegionMessageVisible) {
            setOutsideRegionVisible(true);
        }

        // Markers and list are rebuilt from the cached annotations before the fresh search below
        // replaces them.
        updateMarkers(annotations);
        showAnnotations(annotations, true);

        // If a fragment is in the foreground, hide the map and list.
        FragmentManager fm = getFragmentManager();

        // With a fragment on the back stack the map and list stay hidden. Otherwise the saved
        // selection is kept for the next search, and the map padding is reset to zero.
        if (fm.getBackStackEntryCount() > 0) {
            setMapViewsVisible(false);

        } else {
            selectedAnnotation = state.getParcelable("mapSelectedMarker");

            if (mapFragment != null) {
                mapFragment.setMapPadding(0, 0);
            }

        }

        MapFooterView footerView = (MapFooterView) findViewById(AppResources.Id.map_footer_button_bar);

        // Only layouts with the footer switch between map and list, so only they restore that
        // choice.
        if (footerView != null) {
            boolean mapShowing = state.getBoolean("mapShowing");
            footerView.setMapSelected(mapShowing);
            showMapView(mapShowing);
        }

        setNoConnectionVisible(NetworkUtil.isConnected(this));

        // Setting -1 lets canSearch pass at once and makes runSearch pass true as the service's
        // second argument.
        lastSearchTime = -1;
        refreshSearch();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Conversation extras are handled first, then any deep link carried by the same intent.
        handleIntent(intent);
        handleDeepLink(intent);
    }


    protected void handleIntent(Intent intent) {
        // Chat intents are ignored unless mraEnableChat is set, and the unread indicator is only
        // updated in that case too.
        if (!config.getBoolean("mraEnableChat")) {
            return;
        }

        // A null intent falls back to the activity's current intent.
        if (intent == null) {
            intent = getIntent();
        }

        if (intent.hasExtra("selectedConversation")) {
            openConversation(intent.getStringExtra("selectedConversation"));

            // Remove the extra so the conversation doesn't open again.
            intent.removeExtra("selectedConversation");

            HsAnalytics.logEventWithLabel("chat", "open a chat", "in app push notification");
        }

        updateChatIndicator();
    }

    private void handleDeepLink(Intent intent) {
        if (intent == null) {
            return;
        }

        // A chat deep link parcel takes precedence. Otherwise the intent's data URI goes to
        // AnnotationUtil.openUri, which receives null when the intent has no data.
        DeepLink deepLink = intent.getParcelableExtra("chatDeepLink");
        if (deepLink != null) {
            AnnotationUtil.openDeepLink(deepLink);

        } else {
            AnnotationUtil.openUri(intent.getData());
        }
    }

    public void onEventMainThread(ChatManager.ChatUpdateEvent event) {
        updateChatIndicator();
    }

    /**
     * Task numbers come from the event, and only 0, 1, 3 and 4 are acted on here.
     */
    public void onEventMainThread(ProgressEvent event) {
        switch (event.getTask()) {
            case 0:
            case 1:
                // The startup has signed the saved user in or looked the agent up: the agent id may be new.
                if (contactMenuView != null) {
                    contactMenuView.refresh();
                }
                break;

            case 3:
                // Progress is a fraction, so 0.42 shows as "Loading 42%...". The int cast
                // truncates, so 0.999 shows 99%.
                setStatusTitle("Loading " + (int) (event.getProgress() * 100) + "%...", false);
                break;

            case 4:
                // With mraEnableMobileDbBypass set, this task starts no search. Otherwise
                // lastSearchTime -1 pushes the next search past the throttle.
                if (config.getBoolean("mraEnableMobileDbBypass")) {
                    return;
                }

                lastSearchTime = -1;
                refreshSearch();
                break;

            default:
                break;
        }
    }

    public void onEventMainThread(ErrorEvent event) {
        // Only task 5 gets a dialog. Retry restarts StartupService with the retry flag, and
        // Continue just closes the dialog.
        if(event.getTask() == 5){
            AlertDialog.Builder builder = ErrorEvent.createDialogBuilder(this,event);
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent service = new Intent(MapActivity.this, StartupService.class);
                    service.putExtra("propertyDatabaseUpdateRetry", true);
                    startService(service);
                }
            });
            builder.setNegativeButton("Continue", null);
            builder.show();

        }
        // The sticky copy is removed for every error, so registering again doesn't deliver it a
        // second time.
        EventBusManager.removeSticky(event);

    }

    public void onEventMainThread(final ServerMessageEvent event) {
        // Removed before the dialog is built, so a later registration doesn't show the same
        // message again.
        EventBusManager.removeSticky(event);
        // Either button lets the startup go on past the message; OK opens the message's link first.
        DialogInterface.OnClickListener resume = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE && !TextUtils.isEmpty(event.getOkUrl())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(event.getOkUrl())));
                }
                Intent service = new Intent(MapActivity.this, StartupService.class);
                service.putExtra("userHasSeenServerMessage", true);
                startService(service);
            }
        };
        // The dialog can't be cancelled, so one of the two buttons must be pressed, and either one
        // restarts the startup service with userHasSeenServerMessage.
        new AlertDialog.Builder(this, AppResources.StyleResources.Theme_AlertDialog)
                .setTitle(event.getTitle())
                .setMessage(event.getMessage())
                .setCancelable(false)
                .setPositiveButton(event.getOkButton() != null ? event.getOkButton() : "OK", resume)
                .setNegativeButton(event.getCancelButton() != null ? event.getCancelButton() : "Cancel", resume)
                .show();
    }

    public void onEventMainThread(DeepLink deepLink) {
        // A null type, or a type without a case, does nothing. The sticky link is removed either
        // way.
        if (deepLink.getType() != null) {
            NavigationMenuView navigationMenu = (NavigationMenuView) findViewById(AppResources.Id.navigation_menu);

            switch (deepLink.getType()) {
                case ChatConversation:
                    openConversation(deepLink.getValue(""));
                    break;

                // Layouts with a navigation menu select its More button, and others toggle the
                // start drawer.
                case Menu:
                    if (navigationMenu != null) {
                        navigationMenu.select(NavigationMenuView.MenuButton.More);
                    } else {
                        toggleDrawer(Gravity.START);
                    }

                    break;

                case ListingSearch:
                    toggleDrawer(Gravity.END);
                    break;

                // With a navigation menu, More is selected and the account view opens the share
                // option. Otherwise the contact menu selects it.
                case ShareApp:
                    if (navigationMenu != null) {
                        navigationMenu.select(NavigationMenuView.MenuButton.More);

                        UserAccountView contactInfoView = (UserAccountView) findViewById(AppResources.Id.user_account_view);

                        if (contactInfoView != null) {
                            contactInfoView.openOption(ContactMenuOption.ShareApp);
                        }

                    } else {
                        if (contactMenuView != null) {
                            contactMenuView.selectOption(ContactMenuOption.ShareApp);
                        }
                    }

                    break;

                case Tutorial:
                    // The tutorial dialog opens only on non-tablet devices and only if it isn't
                    // already showing.
                    if (!FragmentUtil.isShowing(getFragmentManager(), TutorialFragment.TAG)
                            && !BaseApplication.isTablet()) {
                        TutorialFragment tutorialVideo = TutorialFragment.newInstance();
                        FragmentUtil.showDialog(getFragmentManager(), tutorialVideo);
                    }

                    break;

                default:
                    break;
            }
        }

        EventBusManager.removeSticky(deepLink);
    }

    public void onEventMainThread(WidgetActionEvent event) {
        // Listing widget actions open ListingDetailsActionActivity with a dialog theme, carrying
        // the event itself as the widgetAction extra.
        Intent intent = new Intent(this, ListingDetailsActionActivity.class);
        intent.putExtra("widgetAction", event);
        intent.putExtra("useDialogTheme", true);

        startActivity(intent);
    }

    /**
     * Callers pass the connection state from NetworkUtil.isConnected. True fades the no-connection
     * message out if it is visible, and false shows it if it is gone. Other visibility states are
     * left alone.
     */
    protected void setNoConnectionVisible(boolean visible) {
        View noConnectionMessage = findViewById(AppResources.Id.no_connection_message);

        if (noConnectionMessage != null) {
            if (visible) {
                if (noConnectionMessage.getVisibility() == View.VISIBLE) {
                    ViewUtils.hideView(noConnectionMessage, true);
                }
            } else {
                if (noConnectionMessage.getVisibility() == View.GONE) {
                    ViewUtils.showView(noConnectionMessage);
                }
            }
        }
    }

    protected void updateChatIndicator() {
        // A layout with the map footer shows the unread indicator there. Only layouts without the
        // footer use the navigation menu.
        boolean showIndicator = ChatManager.getInstance().hasUnreadMessages();

        MapFooterView footerBar = (MapFooterView) findViewById(AppResources.Id.map_footer_button_bar);
        NavigationMenuView navigationMenu = (NavigationMenuView) findViewById(AppResources.Id.navigation_menu);

        if (footerBar != null) {
            footerBar.setChatIndicator(showIndicator);

        } else if (navigationMenu != null) {
            navigationMenu.setChatIndicator(showIndicator);
        }
    }

    protected MraMapFragment createMapFragment() {
        // Cancelling the map provider's dialog finishes the activity.
        MapProvider mapProvider = MapProvider.create(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        return MapProvider.createMapFragment(mapProvider);
    }

    protected ListResultsFragment createListFragment() {
        // The list fragment is told whether the device is a tablet.
        return ListResultsFragment.newInstance(BaseApplication.isTablet());
    }

    /**
     * Adds the criteria fragment to the right drawer at most once. While it is missing,
     * getCriteria falls back to the application's criteria and setFilterCriteria does nothing.
     */
    protected void ensureCriteriaFragment() {
        FragmentManager fm = getFragmentManager();
        CriteriaFragment criteriaFragment = (CriteriaFragment) FragmentUtil.findFragment(fm, CriteriaFragment.TAG);

        if (criteriaFragment != null) {
            return;
        }

        // The filter drawer holds the criteria fragment; it is no back stack entry.
        criteriaFragment = (CriteriaFragment) BaseApplication.getInstance().createFragment(CriteriaFragment.class.getSimpleName());
        fm.beginTransaction().add(AppResources.Id.right_drawer_container, criteriaFragment, CriteriaFragment.TAG).commit();
    }

    /**
     * Picks the starting camera. It uses the market zoom region by default, the saved region for
     * region, list and last-map searches, or a GPS request. It returns early until the map is
     * ready and marks the map as positioned when it finishes.
     */
    protected void moveMapToRegion(MraMapFragment mapFragment) {
        if (mapFragment == null || !mapFragment.isMapReady()) {
            return;
        }

        FilterCriteria criteria = getCriteria();

        double latitude = 0.0;
        double longitude = 0.0;
        double latitudeDelta = 0.0;
        double longitudeDelta = 0.0;

        // The market zoom values are the fallback. Without mraMarketZoomRegion, all four values
        // stay 0 unless a branch below sets them.
        CoordinateRegionCenterSpan marketDefaultZoom = config.getCenterSpan("mraMarketZoomRegion");
        if (marketDefaultZoom != null) {
            latitude = marketDefaultZoom.getCenterLatitude();
            longitude = marketDefaultZoom.getCenterLongitude();
            latitudeDelta = marketDefaultZoom.getLatitudeDelta();
            longitudeDelta = marketDefaultZoom.getLongitudeDelta();
            lastCenter = new Coordinate(marketDefaultZoom.getCenterLatitude(), marketDefaultZoom.getCenterLongitude());
        }

        // A polygon search draws its polygons and zooms to them the first time.
        if (criteria.isPolygonSearch()) {
            showRegionPolygons(criteria);
        }

        HomeOptions.SearchType searchType = criteria.getSearchType();

        CoordinateRegion defaultRegion = config.getRegion("mraMarketDefaultRegion");
        CoordinateRegion mapRegion = BaseApplication.getMapRegion();

        // Without a saved map region, start from the user's location.
        if (mapRegion == null) {
            searchType = HomeOptions.SearchType.GPS;
        }

        boolean moveMapToRegion = true;

        switch (searchType) {

            // These search types restore the region saved in onPause, or the configured default
            // region when none is saved.
            case REGION_MAP:
            case REGION_LIST:
            case LIST:
            case LAST_MAP:
                CoordinateRegion region = BaseApplication.getMapRegion();

                if (region == null) {
                    region = defaultRegion;
                }

                if (region != null) {
                    latitude = region.getCenterLatitude();
                    longitude = region.getCenterLongitude();
                    latitudeDelta = region.getLatitudeDelta();
                    longitudeDelta = region.getLongitudeDelta();
                }

                break;

            case GPS:
                // The location is requested once per activity. Without permission, a rationale is
                // shown, and the answer comes back to onRequestPermissionsResult with code 0,
                // which moves the map to the last known location.
                if (locationProvider != null && !locationRequested) {
                    try {
                        locationProvider.requestLocation();
                        Toast.makeText(this, "Finding your location now...", Toast.LENGTH_LONG).show();
                    }
                    catch (PermissionDeniedException exception) {
                        PermissionHelper.requestPermissionsWithRationale(this,
                                getString(AppResources.StringResources.permission_map_location), 0, exception.getNeededPermissions());
                    }

                    // A saved region can exist here only if the criteria already asked for GPS,
                    // and in that case the map is not moved. Without a saved region the map first
                    // moves to the market zoom values.
                    moveMapToRegion = mapRegion == null;
                    locationRequested = true;
                }

                break;

            default:
                break;

        }

        // When zoomed in, show the outside region message if the center lies outside the market region.
        boolean outsideRegion = latitudeDelta < 1.75 && longitudeDelta < 1.75;

        // For example, spans of 0.5 by 0.6 with a center outside mraMarketDefaultRegion show the
        // message. A span of 2.0, or a missing default region, shows nothing.
        if (outsideRegion && defaultRegion != null && !defaultRegion.containsPoint(latitude, longitude)) {
            setOutsideRegionVisible(true);
        }

        Logger.debug(TAG, String.format(Locale.US, "Moving map to %f, %f (%f, %f)",
                latitude, longitude, latitudeDelta, longitudeDelta));
        Logger.debug(TAG, "MapFragment: moveToRegion? " + moveMapToRegion);

        // The my-location layer is turned on before any move, including when no move happens.
        mapFragment.setMyLocationEnabled(true);

        if (moveMapToRegion) {
            mapFragment.moveToRegion(latitude, longitude, latitudeDelta, longitudeDelta);
        }

        mapLocationInitialized = true;
    }

    protected void setupDrawer() {
        // Every drawer listener below acts on this one layout. Without it, the drawers, toggles
        // and criteria visibility calls do nothing.
        final DrawerLayout drawer = (DrawerLayout) findViewById(AppResources.Id.drawer_layout);

        if (drawer != null) {
            drawer.setScrimColor(ContextCompat.getColor(this, AppResources.ColorResources.drawer_scrim_color));

            // Keep the drawers locked closed until they are opened.
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // Only the contact menu drawer's slide is passed on to the navigation bar.
                    if (drawerView == contactMenuView && navigationBar != null) {
                        navigationBar.setSlideOffset(slideOffset);
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    // Unlocking only the opened drawer lets the user swipe it shut. Closing locks
                    // it again, so a swipe never opens a drawer and only code does.
                    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, drawerView);

                    if (drawerView.getId() == AppResources.Id.right_drawer_container) {
                        setCriteriaVisible(true);
                    }
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerView);

                    // Closing the filter drawer hides the keyboard, runs the search with the
                    // edited criteria, and then tells the criteria fragment it is hidden.
                    if (drawerView.getId() == AppResources.Id.right_drawer_container) {
                        KeyboardPaddingHelper.hideKeyboard(drawerView);
                        refreshSearch();
                        setCriteriaVisible(false);
                    }
                }

                @Override
                public void onDrawerStateChanged(int newState) {

                }
            });
        }
    }

    protected void setCriteriaVisible(boolean visible) {
        CriteriaFragment criteriaFragment = (CriteriaFragment) FragmentUtil.findFragment(getFragmentManager(), CriteriaFragment.TAG);

        if (criteriaFragment != null) {
            criteriaFragment.setCriteriaVisible(visible);
        }
    }

    /**
     * contactMenuView stays null in layouts without the contact view. The criteria fragment is
     * ensured here so getCriteria finds it from onCreate on.
     */
    protected void setupContactMenu() {
        contactMenuView = (ContactMenuView) findViewById(AppResources.Id.contact_info_view);
        ensureCriteriaFragment();
    }

    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(AppResources.Id.toolbar);

        if (toolbar != null) {
            // The drawer toggle is only created when the layout has a toolbar, and MessageEvent
            // checks for null before changing it.
            setSupportActionBar(toolbar);

            DrawerLayout drawerLayout = (DrawerLayout) findViewById(AppResources.Id.drawer_layout);

            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                    AppResources.StringResources.navigation_bar_title, AppResources.StringResources.navigation_bar_title);
            drawerToggle.setDrawerArrowDrawable(drawerToggle.getDrawerArrowDrawable());
            drawerToggle.syncState();

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toolbar's navigation icon goes back while fragments are stacked, and
                    // otherwise opens or closes the start drawer.
                    if (getFragmentManager().getBackStackEntryCount() > 0) {
                        onBackPressed();
                    } else {
                        toggleDrawer(Gravity.START);
                    }
                }
            });
        }

        // Layouts with a NavigationBar instead of a toolbar send menu, filter and back clicks to
        // this activity.
        navigationBar = (NavigationBar) findViewById(AppResources.Id.navigation_bar);

        if (navigationBar != null) {
            navigationBar.setNavigationBarListener(this);
        }
    }

    protected void setupStatusBar() {
        statusBar = (StatusBarView) findViewById(AppResources.Id.status_bar_header);

        if (statusBar != null) {
            statusBar.setViewListener(this);
        }
    }

    protected void setupOutsideRegionMessage() {
        View closeButton = findViewById(AppResources.Id.btn_close_outside_region_message);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOutsideRegionVisible(false);
                }
            });
        }
    }

    /**
     * Without a sliding pane in the layout, the list keeps its default interactivity and no pane
     * analytics are logged.
     */
    protected void setupSlidingPane() {
        HorizontalSlidingPane slidingPane = getSlidingPane();

        if (slidingPane != null) {
            slidingPane.setOnPanePositionChangedListener(new HorizontalSlidingPane.OnPanePositionChangedListener() {
                @Override
                public void onPanePositionChanged(int panePosition) {
                    setListInteractive(panePosition);

                    // Position 2 is logged as opening the list from the map.
                    if (panePosition == 2) {
                        HsAnalytics.logEventWithLabel("list", "open list", "from map");
                    }

                    // Showing the overlay again recomputes its detail button, which
                    // showMarkerOverlay shows only when the pane's anchor index is above 0.
                    MapAnnotation selectedMarker = mapFragment.getSelectedMarker();

                    if (selectedMarker != null) {
                        showMarkerOverlay(selectedMarker);
                    }
                }
            });
        }
    }

    public HorizontalSlidingPane getSlidingPane() {
        return (HorizontalSlidingPane) findViewById(AppResources.Id.property_list_sliding_pane);
    }

    protected void setListInteractive(int panePosition) {
        if (listFragment != null) {
            // Pane position 1 makes the list non-interactive, and every other position enables it.
            listFragment.setInteractive(panePosition != 1);
        }
    }

    protected boolean checkAgentAccess() {
        // Returns false and opens the login form only when mraAgentAccessOnly is set and nobody is
        // authenticated.
        if (config.getBoolean("mraAgentAccessOnly") && !AuthManager.isAuthenticated()) {
            openLogin();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Called once the map exists. It turns off the map's own toolbar, positions the map if nothing
     * has, and redraws the polygons stored in the criteria.
     */
    @Override
    public void onMapCreated(MraMapFragment mapFragment) {
        if (mapFragment == null) {
            return;
        }

        mapFragment.setToolbarEnabled(false);

        if (!mapLocationInitialized) {
            moveMapToRegion(mapFragment);
        }

        List<CoordinateRegionPolygon> savedPolygons = getCriteria().getRegionPolygons();

        if (savedPolygons != null && !savedPolygons.isEmpty()) {
            this.mapFragment.setPolygons(savedPolygons);
            this.mapFragment.showPolygons();

        }
    }

    @Override
    public void onRegionChanged(CoordinateRegion region, float zoom, boolean userInitiated) {
        // A user gesture counts as positioning the map and stops it from following the location.
        if (userInitiated) {
            mapLocationInitialized = true;
            stopLocationUpdates();
        }

        if(region != null){

            // A zoom change counts only when the zoom differs from the stored one and the latitude
            // span crossed 0.085 relative to zoomedOut. For example, with zoomedOut false, a span
            // going from 0.05 to 0.1 counts, but 0.05 to 0.07 does not.
            boolean changedZoomLevel = zoom != lastLatitudeDelta && (region.getLatitudeDelta() >= 0.085f) != zoomedOut;
            // Movement triggers a search before the first completed search, for map searches, or
            // when the zoom crosses the threshold. Other search types don't depend on the visible
            // region.
            if (!searchCompleted || getCriteria().isMapSearch() || changedZoomLevel) {
                // If the map has moved far enough, refresh the search.
                double latDiff = 1;
                double lonDiff = 1;

                // Without a previous center both differences stay 1, so the movement check below
                // passes.
                if (lastCenter != null) {
                    latDiff = Math.abs(region.getCenterLatitude() - lastCenter.getLatitude());
                    lonDiff = Math.abs(region.getCenterLongitude() - lastCenter.getLongitude());
                }

                // Moves of more than 0.0005 degrees re-search. Smaller moves do so only when the
                // user made them or the zoom crossed the threshold.
                if (userInitiated || changedZoomLevel ||
                        latDiff > 0.0005 || lonDiff > 0.0005) {
                    // If no search starts, because of the throttle, a region too far out or a 0
                    // from the service, a threshold crossing still redraws the current annotations
                    // in the new marker style.
                    if (!refreshSearch()) {

                        if (changedZoomLevel) {
                            updateMarkers(annotations);
                        }
                    }

                    // These values are stored only after a counted move, so small programmatic
                    // drifts keep adding up against the old center.
                    lastLatitudeDelta = zoom;
                    lastCenter = new Coordinate(region.getCenterLatitude(), region.getCenterLongitude());
                }
            } else if (mapFragment != null && getCriteria().getSearchType() == HomeOptions.SearchType.LIST) {
                int mapCount = mapFragment.getMarkerCount();

                int listCount = mapCount != 0 ? listingCount : 0;

                updateListingCount(mapCount, listCount);
            }

            // After any region change, a restored selection is reselected once its marker exists.
            updateSelectedMarker();
        }

    }

    /**
     * Shows the overlay, records the listing as recently viewed, redraws its marker so the recent
     * style applies, and highlights the row when the layout has a sliding pane.
     */
    @Override
    public void onMarkerSelected(MapAnnotation mapAnnotation) {
        HomeAnnotation annotation = (HomeAnnotation) mapAnnotation.getData();

        if (annotation != null) {
            showMarkerOverlay(mapAnnotation);

            // Only remember pins that have both an id and an address.
            if (!TextUtils.isEmpty(annotation.getListingId()) && !TextUtils.isEmpty(annotation.getAddress())) {
                recentPins.put(annotation.getListingId(), new RecentPin(annotation));
            }

            // addMarker runs after the pin is stored, so isRecentPin is true for this listing,
            // unless its address was empty and it wasn't stored.
            addMarker(annotation);

            // Highlight the annotation in the list.
            HorizontalSlidingPane slidingPane = getSlidingPane();
            if (listFragment != null && slidingPane != null) {
                listFragment.highlightAnnotation(annotation, false, true);
            }
        }
    }

    /**
     * A background color of 0 means the annotation gets no marker. The favorite state is only
     * looked up when the config shows the favorite icon.
     */
    private void addMarker(HomeAnnotation annotation) {
        Coordinate coordinate = annotation.getCoordinate();

        boolean isFavorite = false;

        if (showFavoriteIconOnMarker) {
            isFavorite = FavoritesManager.getInstance().isFavorite(annotation.getListingId());
        }

        int backgroundColor = getMarkerBackgroundColor(annotation);
        if (backgroundColor != 0) {
            int textColor = getMarkerTextColor(annotation);
            // zoomedOut selects the marker style that matches the current span, and the last flag
            // draws the recently viewed style.
            mapFragment.addMarker(coordinate.getLatitude(), coordinate.getLongitude(), annotation, getMarkerTitle(annotation),
                    backgroundColor, textColor, isFavorite,
                    showPriceOnMarker, zoomedOut, isRecentPin(annotation));
        }

    }

    /**
     * Restyles an existing marker with its current title, color and recent state. Like addMarker,
     * it skips annotations whose background color is 0.
     */
    private void updateMarker(HomeAnnotation annotation) {
        int backgroundColor = getMarkerBackgroundColor(annotation);
        if (backgroundColor != 0) {
            mapFragment.updateMarker(annotation, getMarkerTitle(annotation), backgroundColor, zoomedOut, isRecentPin(annotation));

        }
    }

    /**
     * Also empties visibleAnnotations, so the next updateMarkers draws every annotation again.
     */
    protected void clearMarkers() {
        if (mapFragment != null) {
            mapFragment.removeAllMarkers();
        }

        if (visibleAnnotations != null) {
            visibleAnnotations.clear();
        }
    }

    /**
     * The overlay view is rebuilt on each call, with a detail button only when a sliding pane
     * exists and is past anchor 0.
     */
    protected void showMarkerOverlay(MapAnnotation mapAnnotation) {
        if (annotationOverlay != null && mapFragment != null) {
            HorizontalSlidingPane slidingPane = getSlidingPane();
            boolean showDetailButton = slidingPane != null && slidingPane.getCurrentAnchorIndex() > 0;
            View overlay = annotationOverlay.createView((HomeAnnotation) mapAnnotation.getData(), showDetailButton);
            mapFragment.selectMarker(mapAnnotation);
            mapFragment.showOverlay(mapAnnotation, overlay);
        }
    }

    @Override
    public void onMapTapped() {
        // A tap on empty map clears the list's highlighted row.
        if (listFragment != null) {
            listFragment.clearSelection();
        }
    }

    @Override
    public void onMarkerClicked(MapAnnotation mapAnnotation) {
        HomeAnnotation annotation = (HomeAnnotation) mapAnnotation.getData();

        // A cluster opens a dialog listing its members, and a single listing opens the details
        // screen.
        if(annotation.isCluster()){
            showClusterAnnotation(annotation);
        }else{
            showListingDetails(annotation);


        }
    }

    /**
     * Request code 51 brings the possibly changed annotation back to onActivityResult, which
     * redraws its marker. getActivityOptions returns null, so no transition options are passed.
     */
    @SuppressLint("RestrictedApi")
    protected void showListingDetails(HomeAnnotation annotation) {
        Intent intent = new Intent(this, ListingDetailsActivity.class);
        intent.putExtra("com.aldevex.URL", annotation.getUrl());
        intent.putExtra("com.aldevex.ANNOTATION", (Parcelable) annotation);

        startActivityForResult(intent, 51, getActivityOptions());
        HsAnalytics.logAnnotatedEvent("", "", "from map", "ViewListingDetails", null, annotation);
    }

    protected void showClusterAnnotation(HomeAnnotation clusterAnnotation){

        AnnotationDialogFragment dialog = AnnotationDialogFragment.newInstance(clusterAnnotation);
        FragmentUtil.showDialog(getFragmentManager(), dialog);
    }

    //region COMMUTE TIME
    protected void clearCommuteTimes() {
        // Calls the commute handler directly with Clear for every stored commute time, removing
        // their polygons without moving the map.
        List<CommuteTime> commuteTimes = CommuteTimeManager.getInstance().getCommuteTimes();

        if (commuteTimes != null) {
            onEvent(new CommuteTimeEvent(CommuteTimeEvent.State.Clear,
                    false,
                    commuteTimes.toArray(new CommuteTime[commuteTimes.size()])));
        }
    }

    /**
     * Only enabled entries that have data are redrawn, and the map is not moved. With an empty
     * filtered list, only the map's active commute set is refreshed.
     */
    protected void updateCommuteTimesOnStart() {
        List<CommuteTime> commuteTimes = CommuteTimeManager.getInstance().getCommuteTimes();

        if (commuteTimes != null) {
            List<CommuteTime> validCommuteTimes = new ArrayList<>();

            for (int i = 0; i < commuteTimes.size(); i++) {
                CommuteTime commuteTime = commuteTimes.get(i);

                if (commuteTime != null && commuteTime.isEnabled() && commuteTime.hasData()) {
                    validCommuteTimes.add(commuteTime);
                }
            }

            CommuteTime[] commuteTimeArray = new CommuteTime[validCommuteTimes.size()];
            validCommuteTimes.toArray(commuteTimeArray);
            onEvent(new CommuteTimeEvent(CommuteTimeEvent.State.Apply, false, commuteTimeArray));
        }
    }
    //endregion

    public void onEvent(MraMapFragment.MapEvent event) {
        switch (event.getType()) {
            case CommuteTime:
                openCommuteTime();
                break;

            // The button's selected state is read first. When it is off, the drawn overlay is
            // cleared and the search reruns without it. The map_footer_button_bar_tablet footer is
            // shown while the tool is active.
            case DrawTool:
                if (event.getSourceView() != null) {
                    boolean isActive = event.getSourceView().isSelected();

                    if (!isActive) {
                        clearDrawOverlay();
                        refreshSearch();
                    }

                    updateDrawTool(isActive);
                }

                toggleDrawTool(event.getSourceView());
                break;

            case Info:
                // A long press shows the version, and a short press adds the legend fragment,
                // telling it whether the list is showing.
                if (event.isLongPress()) {
                    showVersion();
                } else  {
                    MapLegendFragment mapLegend = MapLegendFragment.newInstance(viewType == MapViewType.LIST);
                    FragmentUtil.addFragment(getFragmentManager(), mapLegend, new Pair[0]);
                }

                break;

            case MyLocation:
                View outsideRegionMessage = findViewById(AppResources.Id.outside_region_message);
                if (outsideRegionMessage != null) {
                    // Clearing the tag lets setOutsideRegionVisible show the outside region
                    // message again if the new fix lies outside the market.
                    outsideRegionMessage.setTag(null);
                }

                onLocationRequested();
                break;

            default:
                break;
        }
    }



    /**
     * A footer event carries either a button type or a draw action. The button type is checked
     * first, and the draw action only when there is none.
     */
    public void onEvent(MapFooterView.FooterEvent eventArgs) {
        View selectedView = eventArgs.getSourceView();
        MapFooterView.ButtonType buttonType = eventArgs.getButtonType();


        if (buttonType != null) {
            switch (eventArgs.getButtonType()) {
                case Chat:
                    openConversation(null);
                    break;

                case Map:
                    HsAnalytics.sendScreenView("map");
                    showMapView(true);
                    break;

                case List:
                    HsAnalytics.sendScreenView("list");
                    showMapView(false);
                    break;

                case Draw:
                    // Any existing polygon search is dropped before the draw tool toggles on the
                    // button's selected state.
                    cancelDrawTool();
                    toggleDrawTool(selectedView);
                    break;

                case HomeSpotter:
                    openHomeSpotter();
                    break;

                default:
                    break;
            }

        } else if (eventArgs.getDrawAction() != null) {
            switch (eventArgs.getDrawAction()) {
                case Cancel:
                    cancelDraw(selectedView);
                    break;

                case Apply:
                    // Applying with nothing drawn behaves like Cancel. Otherwise the polygons
                    // become the criteria and the search reruns.
                    if (mapFragment.getDrawnPolygons().size() == 0) {
                        cancelDraw(selectedView);
                        return;
                    }

                    applyDrawTool();
                    refreshSearch();

                    break;

                case Clear:
                    // Clear drops the drawn shapes and their criteria, toggles the tool on the
                    // button's state, and searches again.
                    clearDrawOverlay();
                    toggleDrawTool(selectedView);
                    refreshSearch();
                    break;

                case List:
                    // Toggles between map and list, and labels the button with the view it
                    // switches back to. After the list is shown, it reads "map".
                    boolean mapShowing = viewType == MapViewType.MAP;

                    showMapView(!mapShowing);

                    if (selectedView instanceof TextView) {
                        ((TextView) selectedView).setText(getString(mapShowing ?
                                AppResources.StringResources.map : AppResources.StringResources.list));
                    }

                    break;

                default:
                    break;
            }
        }
    }


    /**
     * Subclasses can change how a location request is handled. Here it only starts updates.
     */
    protected void onLocationRequested() {
        startLocationUpdates();
    }

    protected boolean isInMarketRegion(Location location) {
        // A null location or a missing mraMarketDefaultRegion counts as outside the market.
        CoordinateRegion marketRegion = config.getRegion("mraMarketDefaultRegion");

        if (location != null && marketRegion != null) {
            return marketRegion.containsPoint(location.getLatitude(), location.getLongitude());

        } else {
            return false;
        }
    }

    /**
     * Only runs after the map was first positioned. It animates to the market zoom region, stops
     * following the location so the map stays there, and asks for the outside region message.
     */
    protected void resetToDefaultZoom() {
        if (mapFragment != null && mapLocationInitialized) {
            CoordinateRegionCenterSpan marketDefaultZoom = config.getCenterSpan("mraMarketZoomRegion");

            if (marketDefaultZoom != null) {
                mapFragment.animateToRegion(marketDefaultZoom.getCenterLatitude(),
                        marketDefaultZoom.getCenterLongitude(),
                        marketDefaultZoom.getLatitudeDelta(),
                        marketDefaultZoom.getLongitudeDelta());

                stopLocationUpdates();
                setOutsideRegionVisible(true);
            }
        }
    }

    protected void setMapViewsVisible(boolean visible) {
        View mapViews = findViewById(AppResources.Id.map_views_container);

        if (mapViews != null) {
            mapViews.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected void setOutsideRegionVisible(boolean visible) {
        View regionMessage = findViewById(AppResources.Id.outside_region_message);

        if (regionMessage != null) {
            // The tag marks the message as already shown; it is only shown again once the tag is cleared.
            if (!visible) {
                // Hiding leaves the tag set, so a closed message stays closed until the MyLocation
                // event clears it.
                ViewUtils.hideView(regionMessage, true);

            } else if (regionMessage.getTag() == null) {
                ViewUtils.showView(regionMessage);
                regionMessage.setTag(true);
            }
        }
    }

    /**
     * A single transaction shows one fragment and hides the other. The commit runs asynchronously,
     * while viewType changes at once.
     */
    protected void showMapView(boolean map) {
        getFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .show(map ? mapFragment : listFragment)
                .hide(map ? listFragment : mapFragment).commit();

        viewType = map ? MapViewType.MAP : MapViewType.LIST;
    }

    /**
     * Follows the view's selected state. Selected drops any polygon search and starts drawing, and
     * unselected stops drawing and clears the shapes. updateDrawButton then mirrors the state to
     * the footer and map.
     */
    protected void toggleDrawTool(View view) {
        if (view == null || mapFragment == null)
            return;

        boolean isActive = view.isSelected();
        if (isActive) {
            cancelDrawTool();
            mapFragment.startDrawing();

        }

        else {
            mapFragment.stopDrawing();

            mapFragment.clearPolygons();
        }

        updateDrawButton(isActive);
    }

    protected void cancelDrawTool() {
        // In a layout with the footer, the map is brought back when the list is showing.
        if (viewType == MapViewType.LIST) {
            MapFooterView mapFooterView = (MapFooterView) findViewById(AppResources.Id.map_footer_button_bar);

            if (mapFooterView != null) {
                mapFooterView.setMapSelected(true);
                showMapView(true);
            }
        }

        // Criteria without polygons are left untouched. Otherwise the polygons are cleared from
        // the map and criteria, and the status text is updated.
        if (!getCriteria().isPolygonSearch())
            return;

        clearDrawOverlay();

        FilterCriteria criteria = getCriteria();
        criteria.clearRegionPolygons();
        setFilterCriteria(criteria);

        setStatusMessage(criteria.getDescription(), criteria.isPolygonSearch());

        // Reset so the next polygon search zooms to its shapes again.
        regionPolygonsShown = false;
    }

    protected void updateDrawButton(boolean isActive) {
        MapFooterView footer = (MapFooterView) findViewById(AppResources.Id.map_footer_button_bar);

        // Only a footer with drawing enabled mirrors the draw state, and only then is the map's
        // draw tool switched.
        if (footer != null && footer.isDrawEnabled()) {
            footer.setDrawing(isActive);

            if (mapFragment != null) {
                mapFragment.setDrawToolActive(isActive);
            }

        }
    }

    /**
     * Stops the main footer's drawing mode. The map's draw tool is only turned off when the
     * map_footer_button_bar_tablet footer exists.
     */
    protected void hideDrawFooter() {
        MapFooterView footer = (MapFooterView) findViewById(AppResources.Id.map_footer_button_bar);
        if (footer != null) {
            footer.setDrawing(false);
        }

        MapFooterView footerTablet = (MapFooterView) findViewById(AppResources.Id.map_footer_button_bar_tablet);
        if (footerTablet != null && mapFragment != null) {
            mapFragment.setDrawToolActive(false);
        }
    }

    /**
     * Toggles the tool on the view's state and then resets both footers' drawing state.
     */
    protected void cancelDraw(View selectedView) {
        toggleDrawTool(selectedView);
        hideDrawFooter();
    }

    protected void updateDrawTool(boolean isActive) {
        // Shows the map_footer_button_bar_tablet footer only while the draw tool is active.
        MapFooterView footer = (MapFooterView) findViewById(AppResources.Id.map_footer_button_bar_tablet);

        if (footer != null) {
            footer.setVisibility(isActive ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Drawing stops and the polygons are shown and zoomed to. Location updates stop so a location
     * fix doesn't undo that zoom. The drawn polygons are then copied into the criteria under the
     * name "Draw Tool", and the caller runs the search.
     */
    protected void applyDrawTool() {
        mapFragment.stopDrawing();

        mapFragment.clearSelection();

        mapFragment.showPolygons();
        mapFragment.zoomToPolygons();
        stopLocationUpdates();

        FilterCriteria filterCriteria = getCriteria();
        filterCriteria.setRegionPolygons(mapFragment.getDrawnPolygons());
        filterCriteria.setSavedSearchName("Draw Tool");
    }

    /**
     * Besides the map shapes, it drops the criteria's polygons, sort key and saved search name. It
     * runs no search itself.
     */
    protected void clearDrawOverlay() {
        mapFragment.clearSelection();
        mapFragment.clearPolygons();

        FilterCriteria criteria = getCriteria();

        criteria.clearRegionPolygons();
        criteria.setSortKey(null);
        criteria.setSavedSearchName("");
    }

    protected void selectMapNavigation() {
        // Layouts without a navigation menu are left as they are.
        NavigationMenuView navigationMenu = (NavigationMenuView) findViewById(AppResources.Id.navigation_menu);

        if (navigationMenu != null) {
            navigationMenu.select(NavigationMenuView.MenuButton.Map);
        }
    }

    public void onEvent(MenuButtonEvent event) {
        // removeSticky reports whether a sticky copy was removed. A highlighted button clears the
        // back stack only when none was, so a sticky event keeps the open fragments.
        boolean wasRemoved = EventBusManager.removeSticky(event);

        UserAccountView contactInfoView = (UserAccountView) findViewById(AppResources.Id.user_account_view);

        if (contactInfoView == null) {
            return;
        }

        NavigationMenuView.MenuButton menuButton = event.getButton();

        // A highlighted button hides the keyboard, switches the account view to its my-account
        // menu only for SavedConsumer, and shows the map views only for Map.
        if (event.isHighlighted()) {
            KeyboardPaddingHelper.hideKeyboard(contactInfoView);
            contactInfoView.setMyAccountMenu(menuButton == NavigationMenuView.MenuButton.SavedConsumer);

            setMapViewsVisible(menuButton == NavigationMenuView.MenuButton.Map);

            if (!wasRemoved) {
                FragmentUtil.clearBackStack(getFragmentManager());
            }

        }

        // Events that aren't visible stop here. Visible ones clear the current conversation id,
        // open the matching screen and close the drawers.
        if (!event.isVisible()) {
            return;
        }

        PushPreferences.setCurrentConversationId("");

        switch (menuButton) {
            case Chat:
                openConversation(null);
                break;

            case HomeSpotter:
                openHomeSpotter();
                break;

            // SavedConsumer also shows the account view before taking SavedMls's path, and
            // openFavorites gets true only for SavedConsumer.
            case SavedConsumer:
                contactInfoView.setVisibility(View.VISIBLE);
                // falls through
            case SavedMls:
                openFavorites(menuButton == NavigationMenuView.MenuButton.SavedConsumer);
                break;

            case AgentPicture:
                showAgentProfile();
                break;

            case Map:
                contactInfoView.setVisibility(View.GONE);
                break;

            case More:
                contactInfoView.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }

        closeDrawers();
    }

    public void onEvent(ContactMenuOption menuOption) {
        UserAccountView contactInfoView = (UserAccountView) findViewById(AppResources.Id.user_account_view);

        if (contactInfoView != null) {
            // When the account view exists but is hidden, options are ignored.
            if (contactInfoView.getVisibility() != View.VISIBLE) {
                return;
            }

            // Selectable options and SELECT_DEFAULT pop the whole back stack before the option is
            // marked as selected in the view.
            if (menuOption.isSelectable() || menuOption == ContactMenuOption.SELECT_DEFAULT) {
                Logger.debug(TAG, "Clearing back stack. Pressed button: " + menuOption.toString());
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                contactInfoView.selectOption(menuOption);
            }

        } else if (menuOption == ContactMenuOption.SELECT_DEFAULT) {
            FragmentUtil.popBackStack(getFragmentManager());
            return;
        }

        // Each option opens its screen or action, and then the drawers close.
        switch (menuOption) {
            case AgentRoster:
            case FindAnAgent:     openAgentRoster(); break;
            case BookAShowing:    openBookShowing(); break;
            case Chat:            openConversation(null); break;
            case ContactUs:       showContactUs(menuOption); break;
            case EditProfile:     openEditProfile(); break;
            case Favorites:       openMyAccount(); break;
            case HomeSpotter:     openHomeSpotter(); break;
            case Intercom:        Intercom.client().displayMessageComposer(); break;
            case Logout: logout();
                break;
            case MlsCarts: openMlsCarts(); break;
            case MortgageCalculator: showMortgageCalculator(null); break;
            case MyContacts: openMyContacts(); break;
            case MyListings:
            case MyListingsIdx: openMyListings(menuOption == ContactMenuOption.MyListingsIdx); break;
            case SavedSearches: openSavedSearches(); break;
            case SearchNearby: searchNearby(); break;
            case ShareApp: shareApp(); break;
            case ShowAgentProfile:  showAgentProfile(); break;
            case ShowEula:
            case ShowDisclosure:
            case ShowPrivacyPolicy:
            case ShowTermsOfUse:    showLegalDocument(menuOption);
                break;
            default: break;

        }

        closeDrawers();
    }

	/**
	 * A branded agent event refreshes the menus and contact views, drops the cached annotations,
	 * cancels any running property database update, and forces a search past the throttle.
	 */
	private void onAgentBranded(Agent agent) {
        NavigationMenuView navigationMenu = (NavigationMenuView) findViewById(AppResources.Id.navigation_menu);

        if (navigationMenu != null) {
            navigationMenu.refreshAccount();
        }

        UserAccountView contactInfoView = (UserAccountView) findViewById(AppResources.Id.user_account_view);

        if (contactInfoView != null) {
            contactInfoView.refresh();
        }

        if (contactMenuView != null) {
            contactMenuView.refresh();
        }

        if (annotations != null) {
        	annotations.clear();
        }

        if (visibleAnnotations != null) {
        	visibleAnnotations.clear();
        }

        BaseApplication application = (BaseApplication) getApplication();
        if (application != null) {
        	application.cancelPropertyDbUpdate();
        }

        lastSearchTime = -1;

        refreshSearch();
	}

    private void onAgentSelected(Agent agent) {
    	// Hides the keyboard before stacking a web page for the selected agent's URL.
    	KeyboardPaddingHelper.hideKeyboard(findViewById(android.R.id.content));

        WebPageFragment agentWeb = WebPageFragment.forUrl(agent.getUrl());
        FragmentUtil.addFragment(getFragmentManager(), agentWeb, new Pair[0]);

	}

    //region AGENTS
    private void openAgentRoster() {
        // Load agent roster
        if (!FragmentUtil.isShowing(getFragmentManager(), AgentRosterFragment.TAG)) {
            AgentRosterFragment agentRosterFragment = AgentRosterFragment.newInstance();
            FragmentUtil.addFragment(getFragmentManager(), agentRosterFragment, new Pair[0]);
        }

        // The roster event is logged even when the roster was already showing.
        HsAnalytics.logEvent("agent roster", "open agent roster");
    }
    
    protected void showAgentProfile() {
        AgentProfileFragment profile = AgentProfileFragment.newInstance();
        FragmentUtil.addFragment(getFragmentManager(), profile, new Pair[0]);

        // The analytics action depends on whether the signed-in user is an agent.
        HsAnalytics.logEventWithLabel("agent branding",
                AgentMode.isAgentUser() ? "open my profile" : "open branded agent profile",
                AgentMode.getAnalyticsLabel());
    }
    protected void shareApp() {
        // Does nothing while the share fragment is already showing.
        if (FragmentUtil.isShowing(getFragmentManager(), ShareAppFragment.TAG)) {
            return;
        }

        ShareAppFragment shareAppFragment = ShareAppFragment.newInstance();
        FragmentUtil.addFragment(getFragmentManager(), shareAppFragment, new Pair[0]);
    }

    private void openBookShowing() {
        String username = BaseApplication.getAppPrefs().getString("mlsCredentialsUsername", "");
        String url = config.getString("mraBookAShowingUrl");

        // Needs both the stored MLS username and the configured URL. The username is appended as
        // the agentusername query parameter, and otherwise an error toast is shown.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(username)) {
            Intent webActivity = new Intent(this, WebActivity.class);
            webActivity.putExtra("com.aldevex.URL", url + "?agentusername=" + username);
            startActivity(webActivity);
        }
        else {
            Logger.error(TAG, "Either the username or Showing URL was empty. Both are required for the showing service to properly work.");
            Toast.makeText(this, "There was an error trying to load the service. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }
    //endregion
    
    @SuppressLint("RestrictedApi")
    private void openConversation(String messageId) {
        Intent chatIntent;

        // Layouts with user_account_view open the tablet chat container. A null messageId opens
        // the conversation list, and request code 100 comes back through onActivityResult's deep
        // link handling.
        if(findViewById(AppResources.Id.user_account_view) != null){
            chatIntent = new Intent(this, ChatContainerTabletActivity.class);
        }else{
            chatIntent = new Intent(this, ChatContainerActivity.class);
        }

        chatIntent.putExtra("selectedConversation", messageId);
        startActivityForResult(chatIntent, 100, getActivityOptions());

        HsAnalytics.logEventWithLabel("chat", "open conversation list", "from map");
    }
    private void openCommuteTime() {
        // The active state is updated before the fragment reads it.
        CommuteTimeManager.getInstance().updateActiveState();

        CommuteTimeFragment ctf = CommuteTimeFragment.newInstance();
        FragmentUtil.addFragment(getFragmentManager(), ctf, new Pair[0]);
    }
    private void showContactUs(ContactMenuOption menuOption) {
        UserAccountView contactInfoView = (UserAccountView) findViewById(AppResources.Id.user_account_view);

        // The option is marked in the account view, if the layout has one, and the contact
        // fragment is stacked either way.
        if (contactInfoView != null) {
            contactInfoView.selectOption(menuOption);
        }
        FragmentUtil.addFragment(getFragmentManager(), ContactUsFragment.newInstance(), new Pair[0]);
    }
    private void openEditProfile() {
        // The profile fragment is added first, with the account dialog fragment added on top of
        // it.
        AgentProfileFragment profile = AgentProfileFragment.newInstance();
        FragmentUtil.addFragment(getFragmentManager(), profile, new Pair[0]);

        AccountDialogFragment accountDialog = AccountDialogFragment.newInstance();
        FragmentUtil.addFragment(getFragmentManager(), accountDialog, new Pair[0]);

        HsAnalytics.logEventWithLabel("agent branding", "edit my profile", AgentMode.getAnalyticsLabel());
    }
    private void openMyAccount() {
        // Show the login form when registration is configured and nobody is signed in.
        if (!AuthManager.isAuthenticated() && !SessionManager.isLoggedIn()
                && AppConfig.getInstance().hasValue("mraUserRegistrationFieldList")) {
            updateLoginView(false);
            return;
        }
        // Otherwise My Account opens as a stacked fragment.
        MyAccountDialogFragment accountDialog = MyAccountDialogFragment.newInstance();
        FragmentUtil.addFragment(getFragmentManager(), accountDialog, new Pair[0]);
    }
    @SuppressLint("RestrictedApi")
    private void openHomeSpotter() {
        Intent homeSpotterIntent = new Intent(this, HomeSpotterActivity.class);
        // Request code 7 returns through the same deep link and menu handling as the chat screen.
        startActivityForResult(homeSpotterIntent, 7, getActivityOptions());

        HsAnalytics.logEventWithLabel("augmented reality", "open spot", "from map");
    }
    private void openMlsCarts() {
        // Does nothing while carts are already showing, and the analytics event is only logged
        // when they open.
        if (!FragmentUtil.isShowing(getFragmentManager(), MlsCartsFragment.TAG)) {
            MlsCartsFragment cartsFragment = MlsCartsFragment.newInstance();
            FragmentUtil.addFragment(getFragmentManager(), cartsFragment, new Pair[0]);

            HsAnalytics.logEventWithLabel("mls integration", "access carts", "from mls menu");
        }

    }
    private void showMortgageCalculator(HomeAnnotation annotation) {
        MortgageCalculatorFragment mortgageFragment = (MortgageCalculatorFragment) FragmentUtil.findFragment(getFragmentManager(), MortgageCalculatorFragment.TAG);

        // An existing calculator is reused unless its listing differs from the requested one. For
        // example, one showing listing A gets replaced for a request for B or for a request with
        // no listing. One without a listing is reused for a request with no listing.
        if (mortgageFragment == null) {
            mortgageFragment = MortgageCalculatorFragment.newInstance(annotation);
        } else {
            String listingId = mortgageFragment.getListingId();
            if ((TextUtils.isEmpty(listingId) && annotation != null) ||
                    (annotation == null && !TextUtils.isEmpty(listingId)) ||
                    (annotation != null && !TextUtils.isEmpty(listingId) && !annotation.getListingId().equals(listingId))) {
                mortgageFragment = MortgageCalculatorFragment.newInstance(annotation);
            }
        }

        // Tablets show the calculator for a listing in a dialog.
        if (annotation != null && BaseApplication.isTablet()) {
            FragmentUtil.showDialog(getFragmentManager(), mortgageFragment);
        } else {
            FragmentUtil.addFragment(getFragmentManager(), mortgageFragment, new Pair[0]);
        }
    }
    private void openMyContacts() {
        // openMyContacts always asks for the non-IDX contacts.
        openMlsContacts(false);
    }
    private void openMlsContacts(boolean idx) {
        if (!FragmentUtil.isShowing(getFragmentManager(), MlsContactsFragment.TAG)) {
            MlsContactsFragment mlsContactsFragment = MlsContactsFragment.newInstance(idx);
            FragmentUtil.addFragment(getFragmentManager(), mlsContactsFragment, new Pair[0]);

            HsAnalytics.logEventWithLabel("mls integration", "access contacts", "from mls menu");
        }

    }

    private void openFavorites(boolean saved) {
        UserAccountView contactInfoView = (UserAccountView) findViewById(AppResources.Id.user_account_view);

        // With an account view, the favorites option opens there. Otherwise the listings load as a
        // search, with saved deciding between favorites and the user's own listings.
        if (contactInfoView != null) {
            contactInfoView.openOption(ContactMenuOption.Favorites);
        } else {
            openMyListings(saved);
        }
    }

    private void openMyListings(boolean saved) {
        FilterCriteria filter;

        // Favorites build their criteria from the stored favorites. Otherwise the MLS id is read
        // from APP_PREFS under a key chosen by mraMyListingsUseAgentId.
        if (saved) {
            filter = FilterCriteriaBuilder.createFavorites();

            HsAnalytics.logEventWithLabel("search", "saved favorites", "from menu");

        } else {
            SharedPreferences appPrefs = this.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
            String mlsId = appPrefs.getString(config.getBoolean("mraMyListingsUseAgentId") ? "" : "username", "");
            filter = FilterCriteriaBuilder.createMyListings(mlsId);
        }

        // The criteria are routed through onEvent(AnnotationEvent), the same as an event from
        // elsewhere.
        onEvent(new AnnotationEvent(filter));
    }

    /**
     * Clears the user's criteria, commute times and pins, signs out, returns to the map, removes
     * the markers and opens the login form. Unlike onLogout, it starts no new search.
     */
    private void logout() {
        getCriteria().reset();

        CommuteTimeManager.getInstance().clearCommuteTimes();

        AuthManager.getInstance().logout();

        recentPins.clear();

        selectMapNavigation();
        recentPins.clear();
        clearMarkers();
        openLogin();
    }

    private void openSavedSearches() {
        UserAccountView contactInfoView = (UserAccountView) findViewById(AppResources.Id.user_account_view);

        if (contactInfoView != null) {
            contactInfoView.showOption(ContactMenuOption.SavedSearches);
        }

        SavedSearchesFragment savedSearches = SavedSearchesFragment.newInstance();
        FragmentUtil.addFragment(getFragmentManager(), savedSearches, new Pair[0]);
    }

    private void searchNearby() {
        // Closes stacked fragments, turns the current criteria into a nearby search, and runs it.
        // It then goes through the MyLocation handling, which starts location updates.
        FragmentUtil.clearBackStack(getFragmentManager());

        FilterCriteria criteria = getCriteria();
        criteria = FilterCriteriaBuilder.createNearby(criteria);
        setFilterCriteria(criteria);

        runSearch(criteria);

        onEvent(new MraMapFragment.MapEvent(null, MraMapFragment.EventType.MyLocation));
    }

    private void updateLoginView(boolean success) {
        // true means login succeeded, so fragments close and the account views refresh. false
        // shows the login form unless it is already showing.
        if (success) {
            FragmentUtil.clearBackStack(getFragmentManager());

            // If the flavor has the navigation menu, refresh it;
            // otherwise, open My Account.

            NavigationMenuView navigationMenu = (NavigationMenuView) findViewById(AppResources.Id.navigation_menu);

            if (navigationMenu != null) {
                navigationMenu.refreshAccount();
            } else {
                openMyAccount();
            }

            if (contactMenuView != null) {
                contactMenuView.refresh();
                contactMenuView.updateAccount();
            }
        }

        else {
            if (FragmentUtil.isShowing(getFragmentManager(), LoginFragment.TAG)) {
                return;
            }

            LoginFragment loginFragment = LoginFragment.newInstance();
            FragmentUtil.addFragment(getFragmentManager(), loginFragment, new Pair[0]);
        }
    }

    /**
     * Handles a logout from the account screens. It signs out, resets the criteria to a last-map
     * search in both places, clears markers and pins, and searches again.
     */
    private void onLogout() {
        AuthManager.getInstance().logout();

        resetSearchState(true);

        CriteriaFragment criteriaFragment = (CriteriaFragment) FragmentUtil.findFragment(getFragmentManager(), CriteriaFragment.TAG);

        if (criteriaFragment != null) {
            criteriaFragment.resetCriteria();
        }

        clearMarkers();
        recentPins.clear();
        refreshSearch();

        if (contactMenuView != null) {
            contactMenuView.refresh();
            contactMenuView.updateAccount();
        }
    }

    /**
     * Handles registration. On success fragments close and the account views refresh. After single
     * sign-on, or when mraRequireManualLogin is set, the login form follows, and otherwise My
     * Account does. On failure the registration form opens.
     */
    private void handleLoginResult(boolean success, boolean isSSO) {
        if (success) {
            FragmentUtil.clearBackStack(getFragmentManager());

            NavigationMenuView navigationMenu = (NavigationMenuView) findViewById(AppResources.Id.navigation_menu);

            if (navigationMenu != null) {
                navigationMenu.refreshAccount();
            }

            if (contactMenuView != null) {
                contactMenuView.updateAccount();
            }

            if (isSSO || config.getBoolean("mraRequireManualLogin")) {
                updateLoginView(false);

            } else {
                openMyAccount();
            }

        } else {
            RegistrationFragment registrationFragment = RegistrationFragment.newInstance();
            FragmentUtil.addFragment(getFragmentManager(), registrationFragment, new Pair[0]);
        }
    }

    private void showLegalDocument(ContactMenuOption menuOption) {
        String url = "";
        String defaultTitle = WebPageFragment.defaultTitle;
        int title = 0;

        // Each legal option reads its configured URL and title and clears the default title. Any
        // other option would fall through with an empty URL, title 0 and
        // WebPageFragment.defaultTitle.
        switch (menuOption) {
            case ShowEula:            url = config.getString("EULA"); defaultTitle = ""; title = AppResources.StringResources.terms_of_use; break;
            case ShowDisclosure:      url = config.getString("mraDisclosureUrl"); defaultTitle = ""; title = AppResources.StringResources.contact_disclosure_title; break;
            case ShowPrivacyPolicy:   url = config.getString("mraPrivacyPolicyUrl"); defaultTitle = ""; title = AppResources.StringResources.contact_privacy_policy; break;
            case ShowTermsOfUse:      url = config.getString("mraTermsOfUseUrl"); defaultTitle = ""; title = AppResources.StringResources.contact_terms_of_use; break;
            default: break;
        }

        WebPageFragment webPage = WebPageFragment.newInstance(url, title, defaultTitle);
        FragmentUtil.addFragment(getFragmentManager(), webPage, new Pair[0]);
    }

    /**
     * Opens a stacked web page titled by titleId and closes the drawers.
     */
    private void openWebPage(String url, int titleId) {
        WebPageFragment webPage = WebPageFragment.newInstance(url, titleId, "");
        FragmentUtil.addFragment(getFragmentManager(), webPage, new Pair[0]);

        closeDrawers();
    }

    public void onEvent(LocationProvider.LocationEvent event) {
        Location newLocation = event.getLocation();

        // A location inside the market region centers the map with a 0.015 degree span, and one
        // outside goes to the market zoom region. A null location or missing map does nothing, but
        // the sticky event is still removed.
        if (mapFragment != null && newLocation != null) {
            if (isInMarketRegion(newLocation)) {
                Logger.debug(TAG, String.format(Locale.US, "Moving to location [%f, %f]",
                        newLocation.getLatitude(), newLocation.getLongitude()));

                mapFragment.animateToRegion(newLocation.getLatitude(), newLocation.getLongitude(),
                        0.015,
                        0.015);

            } else {
                Logger.error(TAG, "Location was outside of market region. Moving to DefaultZoomRegion");
                resetToDefaultZoom();
            }
        }

        EventBusManager.removeSticky(event);
    }

    protected void startLocationUpdates() {
        // locationActive is set only when updates start. Without permission, the request uses code
        // 1, and onRequestPermissionsResult starts updates once it is granted.
        if (locationProvider != null) {
            try {
                locationProvider.startUpdates();
                locationActive = true;
            }
            catch (PermissionDeniedException exception) {
                PermissionHelper.requestPermissionsWithRationale(this, null, 1, exception.getNeededPermissions());
            }
        }
    }

    /**
     * Also turns off the map's location tracking, so the camera stops following the user.
     */
    protected void stopLocationUpdates() {
        if (locationProvider != null) {
            locationProvider.stopUpdates();
        }

        if (mapFragment != null) {
            mapFragment.setLocationTracking(false);
        }

        locationActive = false;
    }

    public void onEvent(AnnotationEvent event) {
        AnnotationEvent.Type eventType = event.getType();

        switch (eventType) {
            case Selected:
            case SelectedFavorite:
            case DeepLink:
                // A deep link whose listing couldn't be loaded shows a dialog and stops.
                if (eventType == AnnotationEvent.Type.DeepLink && event.getAnnotation() == null) {
                    showDialog("Property Unavailable",
                            "We're sorry. We cannot show you more details on this property at this time.",
                            false);

                    return;
                }

                if (mapFragment != null) {
                    // Marker animation is switched off before the selection moves the map.
                    mapFragment.setMarkerAnimation(false);
                }

                // A plain selection hides the account view and highlights Map in the navigation
                // menu.
                if (eventType == AnnotationEvent.Type.Selected) {
                    UserAccountView contactInfoView = (UserAccountView) findViewById(AppResources.Id.user_account_view);

                    if (contactInfoView != null) {
                        contactInfoView.setVisibility(View.GONE);
                    }

                    NavigationMenuView navigationMenu = (NavigationMenuView) findViewById(AppResources.Id.navigation_menu);

                    if (navigationMenu != null) {
                        navigationMenu.highlight(NavigationMenuView.MenuButton.Map);
                    }
                }

                AnnotationDialogFragment clusterDialog = (AnnotationDialogFragment) FragmentUtil.findFragment(getFragmentManager(), AnnotationDialogFragment.TAG);
                // A cluster dialog still open from the map is dismissed so it doesn't cover the
                // selection.
                if (clusterDialog != null && clusterDialog.isShowing()) {
                    clusterDialog.dismiss();
                }

                HorizontalSlidingPane slidingPane = getSlidingPane();

                // With the pane at anchor 1, a list selection, not a deep link or from My Account,
                // whose row is off screen selects its marker instead of opening details. The other
                // cases open details.
                if (slidingPane != null && slidingPane.isCurrentAnchor(1)) {
                    boolean inLayoutFragment = eventType == AnnotationEvent.Type.DeepLink || FragmentUtil.isShowing(getFragmentManager(), MyAccountDialogFragment.TAG);

                    if (!inLayoutFragment && !listFragment.isItemVisible(event.getListIndex())) {
                        MapAnnotation mapAnnotation = mapFragment.findMarker(event.getAnnotation());

                        if (mapAnnotation != null) {
                            onMarkerSelected(mapAnnotation);
                        }

                    } else {
                        showListingDetails(event.getAnnotation());
                    }

                } else {
                    showListingDetails(event.getAnnotation());
                }

                // Outside deep links, layouts with a sliding pane also select the marker on the
                // map.
                if (eventType != AnnotationEvent.Type.DeepLink && slidingPane != null) {
                    MapAnnotation mapAnnotation = mapFragment.findMarker(event.getAnnotation());

                    if (mapAnnotation != null) {
                        onMarkerSelected(mapAnnotation);
                    }
                }

                HsAnalytics.logAnnotatedEvent("", "", "", "ViewListingDetails", null, event.getAnnotation());
                break;

            // Runs the event's criteria as a new search from the map screen. The last map's
            // polygons and filters are reset, fragments are closed, and needsMapRefresh is set so
            // the map zooms to the results.
            case ListingIds:
                setSearchFromLastMap(true);
                hideDrawFooter();

                selectMapNavigation();

                FragmentUtil.clearBackStack(getFragmentManager());

                if (mapFragment != null) {
                    mapFragment.clearSelection();
                }

                needsMapRefresh = true;

                FilterCriteria criteria = event.getCriteria();
                setFilterCriteria(criteria);
                runSearch(criteria);
                break;

            case UpdateMarker:
                // The same pair of calls onActivityResult uses when the details screen returns a
                // changed listing.
                if (mapFragment != null) {
                    updateMarker(event.getAnnotation());
                    addMarker(event.getAnnotation());
                }
                break;

            case MortgageCalculator:
                showMortgageCalculator(event.getAnnotation());
                break;

            default:
                break;
        }
    }

    public void onEvent(SortUtil.SortEvent event) {
        if (listFragment != null) {
            // The list applies the new sort, and the lowercased sort label is logged.
            listFragment.setSort(event.getSortField());

            HsAnalytics.logEventWithLabel("list", "sort", SortUtil.getSortLabel(this, event.getSortField(), false).toLowerCase());

        }
    }

    public void onEvent(CommuteTimeEvent event) {
        if (mapFragment != null) {
            if (event.getCommuteTimes() != null) {
                for (CommuteTime commuteTime : event.getCommuteTimes()) {

                    // A null entry ends the handler, skipping later entries and the
                    // setCommuteTimes call.
                    if (commuteTime == null) {
                        return;
                    }

                    CommuteType commuteTimeType = commuteTime.getType();

                    switch (event.getState()) {
                        case Apply:
                            // Stroke width and colors depend on the commute type, and the polygon
                            // is keyed by the commute time's id so Clear can remove it.
                            float linePadding = CommuteFormatter.getStrokeWidth();
                            int strokeColor = CommuteFormatter.getTypeColor(this, commuteTimeType);
                            int fillColor = CommuteFormatter.getTypeFillColor(this, commuteTimeType);
                            mapFragment.addCommutePolygon(commuteTime.getPolygons(), linePadding, strokeColor, fillColor, commuteTime.getId());

                            // When the event asks for it, the map animates to the bounding region
                            // of all commute times and stops following the location.
                            if (event.shouldMoveMap()) {
                                CoordinateRegion region = CommuteTimeManager.getInstance().getBoundingRegion();
                                Logger.debug(TAG, "Moving map to: " + region.toString());

                                mapFragment.animateToRegion(region.getCenterLatitude(),
                                    region.getCenterLongitude(),
                                    region.getLatitudeDelta(),
                                    region.getLongitudeDelta());

                                stopLocationUpdates();
                            }

                            break;
                        case Clear:
                            mapFragment.removeCommutePolygon(commuteTime.getId());
                            break;
                        default:
                            break;
                    }
                }

            }

            // The map gets the manager's active commute times after every event that reaches this
            // point.
            mapFragment.setCommuteTimes(CommuteTimeManager.getInstance().getActiveCommuteTimes());
        }
    }

    public void onEvent(SaveToEvent event) {
        FavoriteSaver.handleSaveToEvent(this, getFragmentManager(), event);
    }

    public void onEvent(ListingSearchEvent event) {
        updateListingCount(event.getShownCount(), event.getTotalCount());
    }

    /**
     * LOGOUT, LOGIN and REGISTER are account screen actions. REGISTER opens the registration form
     * by way of handleLoginResult(false, false).
     */
    public void onEvent(UserAccountEvent.UserAccountAction event) {
        switch (event) {
            case LOGOUT: onLogout(); break;
            case LOGIN: updateLoginView(false); break;
            case REGISTER: handleLoginResult(false, false); break;
            default: break;
        }
    }

    public void onEvent(UserAccountEvent event) {
        // Only successful results act: a login refreshes the account views, and a registration
        // goes through handleLoginResult.
        if (event.getResult() == UserAccountEvent.UserAccountResult.SUCCESSFUL) {
            switch (event.getAction()) {
                case LOGIN: updateLoginView(true); break;
                case REGISTER: handleLoginResult(true, event.isSingleSignOn()); break;
                default: break;
            }
        }
    }

    public void onEvent(MyAccountDialogFragment.MyAccountEvent event) {
        switch (event) {
            case FAVORITES: openMyListings(true); break;
            case SAVED_SEARCH: openSavedSearches(); break;
            default: break;
        }
    }

    public void onEventMainThread(AgentEvent event) {
        switch (event.getType()) {
            case BRANDED:
                onAgentBranded(event.getAgent());
                break;
            case SELECTED:
                onAgentSelected(event.getAgent());
                break;
            default:
                break;
        }

        // When the event asks for the map, it is selected in the navigation menu, or the start
        // drawer toggles, and the back stack is cleared.
        if (event.shouldShowMap()) {
            NavigationMenuView menuView = (NavigationMenuView) findViewById(AppResources.Id.navigation_menu);
            if (menuView != null) {
                menuView.select(NavigationMenuView.MenuButton.Map);
            } else {
                toggleDrawer(Gravity.START);
            }

            FragmentUtil.clearBackStack(getFragmentManager());
        }
    }

    public void onEvent(AccountEvent event) {
        // A count of 0 shows the error dialog. Otherwise, for id 1, the returned annotation
        // updates an open annotation dialog and the list row.
        if (event.getCount() == 0) {
            AccountErrorFragment errorFragment = AccountErrorFragment.newInstance(event);
            FragmentUtil.showDialog(getFragmentManager(), errorFragment);

        } else if (event.getId() == 1) {
            AnnotationDialogFragment annotationFragment = (AnnotationDialogFragment) FragmentUtil.findFragment(getFragmentManager(), AnnotationDialogFragment.TAG);

            if (annotationFragment != null) {
                annotationFragment.update(event.getAnnotation());
            }

            if (listFragment != null) {
                listFragment.updateItem(event.getAnnotation());
            }
        }
    }

    public void onEvent(MessageEvent event) {
        if (getSupportActionBar() != null) {
            // A message with content means a fragment is in front. Non-sticky ones hide the map
            // views and set the title from the resource id, or from the text when the id is -1.
            // Sticky ones only change the title.
            if(event.hasContent()) {
                if (!event.isSticky()) {
                    setMapViewsVisible(false);

                    if (event.getResId() != -1) {
                        getSupportActionBar().setTitle(event.getResId());
                    } else {
                        getSupportActionBar().setTitle(event.getText());
                    }

                } else {
                    getSupportActionBar().setTitle(event.getText());
                }

                // The drawer icon becomes a back arrow, at progress 1, and stops acting as the
                // drawer indicator. Without content it turns back, at progress 0.
                if (drawerToggle != null) {
                    drawerToggle.getDrawerArrowDrawable().setProgress(1f);
                    drawerToggle.setDrawerIndicatorEnabled(false);
                }

            } else {
                setMapViewsVisible(true);
                getSupportActionBar().setTitle(AppResources.StringResources.navigation_bar_title);

                if (drawerToggle != null) {
                    drawerToggle.getDrawerArrowDrawable().setProgress(0f);
                    drawerToggle.setDrawerIndicatorEnabled(true);
                }
            }

            // Rebuilds the options menu so the filter action follows the back stack count.
            invalidateOptionsMenu();
        }

        // Layouts with a NavigationBar get the same treatment: a back title for non-sticky
        // messages, a plain title for sticky ones, and a reset when the content is gone.
        if (navigationBar != null) {
            if(event.hasContent()) {
                if (!event.isSticky()) {
                    setMapViewsVisible(false);

                    if (event.getResId() != -1) {
                        navigationBar.setBackNavigation(event.getResId());

                    } else {
                        navigationBar.setBackNavigation((String) event.getText());
                    }

                } else {
                    navigationBar.setTitle((String) event.getText());
                }

            } else {
                setMapViewsVisible(true);
                navigationBar.reset();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == AppResources.Id.filter) {
            toggleDrawer(Gravity.END);
            return true;
        }

        // Let the action bar's home button go back through the fragment stack.
        if (item.getItemId() == android.R.id.home && getFragmentManager().getBackStackEntryCount() > 0) {
            onBackPressed();
        }

        // The home case still falls through to the base class after going back.
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onMenuClicked() {
        HsAnalytics.sendScreenView("menu");
        toggleDrawer(Gravity.START);
    }

    @Override
    public void onFilterClicked() {
        DrawerLayout drawer = (DrawerLayout) findViewById(AppResources.Id.drawer_layout);

        // The filter screen view is only logged when the end drawer is about to open.
        if (drawer != null && !drawer.isDrawerOpen(Gravity.END)) {
            HsAnalytics.sendScreenView("search filter");
            HsAnalytics.logEventWithLabel("search", "open search filters", "from map");
        }

        toggleDrawer(Gravity.END);
    }

    @Override
    public void onBackClicked() {
        onBackPressed();
    }

    public void onEvent(StatusBarView.ClearEvent eventArgs) {
        String eventSource;

        // isClear drops filters or drawn regions and searches. Otherwise the criteria reset to a
        // last-map search and search again.
        if (eventArgs.isClear()) {
            clearSearchFilters();
            eventSource = "";

        } else {
            resetSearchState(true);
            eventSource = "";

        }

        HsAnalytics.logEventWithLabel("search", eventSource, "from sub header");
    }


    /**
     * For example, (-1, x) clears the text, (0, x) shows no listings found, (40, 0) shows the
     * newest 75 message, and (40, 60) shows the plural found text for 60.
     */
    protected void updateListingCount(int mapCount, int listCount) {

        String listingsFoundMessage;


        if (mapCount < 0) {
            listingsFoundMessage = "";
        } else if (mapCount == 0) {
            listingsFoundMessage = getResources().getString(AppResources.StringResources.no_listings_found);
        } else if (listCount == 0) {
            listingsFoundMessage = getResources().getString(AppResources.StringResources.properties_newest_found, 75);
        } else {
            listingsFoundMessage = getResources().getQuantityString(AppResources.PluralResources.properties_found, listCount, listCount);
        }

        if (statusBar != null) {
            statusBar.setPropertyCount(listingsFoundMessage);
        }
    }

    /**
     * Callers pass isPolygonSearch as the second argument, so polygon searches get the status
     * bar's error styling.
     */
    protected void setStatusMessage(String message, boolean isError) {
        if (statusBar != null) {
            statusBar.setTitle(message, isError);
        }
    }

    /**
     * Empty messages are ignored. forceTruncate true passes false for both of showMessage's
     * display flags.
     */
    protected void setStatusTitle(CharSequence message, boolean forceTruncate) {
        if (statusBar != null && !TextUtils.isEmpty(message)) {
            statusBar.showMessage(message, !forceTruncate, !forceTruncate);
        }
    }

    protected void setStatusUpdating(boolean updating) {
        if (statusBar != null) {
            statusBar.setUpdating(updating);
        }
    }

    protected void showAnnotations(List<HomeAnnotation> annotations, boolean mobileDbAnnotations) {
        showAnnotations(annotations, mobileDbAnnotations, null);
    }

    /**
     * Does nothing until the list fragment is attached, or when annotations is null. With
     * mraEnableMarkerClusters set, clusters are replaced by their members and nulls are dropped,
     * so [cluster of 3, single] gives 4 rows. Otherwise the list is copied as is.
     */
    protected void showAnnotations(List<HomeAnnotation> annotations, boolean mobileDbAnnotations, ListResultsFragment.LoadListener loadedListener) {
        if (listFragment == null || !listFragment.isAdded() || annotations == null) {
            return;
        }

        List<HomeAnnotation> showedAnnotations = new ArrayList<>(annotations.size());

        if(config.getBoolean("mraEnableMarkerClusters")) {
            for (HomeAnnotation annotation : annotations) {
                if(annotation != null) {
                    if(annotation.isCluster()) {
                        showedAnnotations.addAll(annotation.getClusterAnnotations());
                    }else{
                        showedAnnotations.add(annotation);
                    }
                }
            }
        }else{
            showedAnnotations.addAll(annotations);
        }

        listFragment.setAnnotations(showedAnnotations, mobileDbAnnotations, loadedListener);
    }

    /**
     * Uses the map's live region, or the region saved in onPause when the map has none yet.
     */
    protected List<HomeAnnotation> updateMarkers(List<HomeAnnotation> annotations) {
        CoordinateRegion mapRegion = null;

        if (mapFragment != null) {
            mapRegion = mapFragment.getRegion();
        }

        if (mapRegion == null) {
            mapRegion = BaseApplication.getMapRegion();
        }

        return updateMarkers(annotations, mapRegion);
    }

    /**
     * Diffs the markers against visibleAnnotations and returns the non-null annotations. Without
     * an attached map or a region, it returns the input untouched.
     */
    protected List<HomeAnnotation> updateMarkers(List<HomeAnnotation> annotations, CoordinateRegion region) {
        if (mapFragment == null || !mapFragment.isAdded()) {
            return annotations;
        }

        if (region == null) {
            return annotations;
        }

        // A null or empty result removes every marker.
        if (annotations == null || annotations.isEmpty()) {
            clearMarkers();
            return annotations;
        }

        boolean threshold = region.getLatitudeDelta() >= 0.085f;

        // Crossing the threshold clears all markers, so each is redrawn below in the new style.
        // Otherwise only markers missing from the new result are removed. Matching uses
        // HomeAnnotation.equals.
        if (zoomedOut != threshold) {
            zoomedOut = threshold;
            clearMarkers();

        } else {
            // Determine what markers we can remove
            List<HomeAnnotation> hideAnnotations = new ArrayList<>(visibleAnnotations);
            hideAnnotations.removeAll(annotations);
            mapFragment.removeMarkers(hideAnnotations);
        }

        List<HomeAnnotation> filteredAnnotations = new ArrayList<>(annotations.size());

        for (HomeAnnotation annotation : annotations) {
            if (annotation == null) {
                continue;
            }

            // Only add new annotations
            if (!visibleAnnotations.contains(annotation)) {
                addMarker(annotation);
            }

            filteredAnnotations.add(annotation);
        }

        // Markers are refreshed once after the loop rather than per marker.
        mapFragment.refreshMarkers();

        // visibleAnnotations ends up equal to the non-null input entries, which is also the list
        // returned.
        visibleAnnotations.clear();
        visibleAnnotations.addAll(filteredAnnotations);

        return filteredAnnotations;
    }

    protected int getMarkerBackgroundColor(HomeAnnotation annotation) {
        // A result of 0 tells addMarker and updateMarker to skip the annotation.
        return annotation.getColor(ThemeItem.ColorType.BACKGROUND, false);
    }

    protected int getMarkerTextColor(HomeAnnotation annotation) {
        int backgroundColor = annotation.getColor(ThemeItem.ColorType.BACKGROUND, false);
        int textColor = annotation.getColor(ThemeItem.ColorType.TEXT, false);
        // When the theme gives text and background the same color, white is used. For example, red
        // on red becomes white on red.
        return backgroundColor != textColor ? textColor : Color.WHITE;
    }

    protected String getMarkerTitle(HomeAnnotation annotation) {
        return annotation.getMarkerTitle();
    }

    /**
     * Counts cluster members rather than clusters. For example, [an annotation with 5 children, a
     * single, null] counts 6.
     */
    protected int countAnnotations(List<HomeAnnotation> annotations){
        int markerCount = 0;

        if (annotations != null) {
            for (HomeAnnotation annotation : annotations) {
                if (annotation != null) {
                    List<HomeAnnotation> childAnnotations = annotation.getChildAnnotations();
                    if(childAnnotations != null && !childAnnotations.isEmpty()){
                        markerCount = markerCount + childAnnotations.size();
                    }else{
                        markerCount++;

                    }

                }
            }
        }

        return markerCount;
    }

    /**
     * For map searches, the shown count is compared to the search total. Otherwise a stored total
     * above 75, or a -1 count, resets it to 0, and counts at the service maximum become 75. For
     * example, a stored 60 with count 40 shows 40 and 60, while a stored 120 with count 40 shows
     * 40 and 0, which gives the newest 75 message.
     */
    protected void applyListingCount(int listingCount, boolean isMapSearch) {
        int mapCount = this.listingCount;

        if (!isMapSearch) {
            if (this.listingCount > 75
                    || listingCount == -1) {
                this.listingCount = 0;
            }

            if (listingCount >= SearchLimits.getMaxResults()) {
                listingCount = 75;
            }

            Logger.debug(TAG, listingCount + " > " + this.listingCount);

            if (listingCount > this.listingCount && this.listingCount != 0) {
                this.listingCount = listingCount;
            }

            mapCount = Math.min(this.listingCount, 75);

        }

        updateListingCount(listingCount, mapCount);
    }

    protected boolean isRecentPin(HomeAnnotation annotation) {
        // A lookup counts as access in this access-ordered map, moving the pin to the most
        // recently used end.
        RecentPin pin = recentPins.get(annotation.getListingId());

        // Forget the pin if its address or status changed.
        if (pin != null) {
            // A pin is forgotten once the listing's address or status changes, so the recent style
            // no longer applies.
            if (!pin.getAddress().equals(annotation.getAddress()) ||
                    pin.getStatusId() != annotation.getStatusId()) {
                recentPins.remove(pin.getListingId());
                return false;

            } else {
                return true;
            }

        } else {
            return false;
        }
    }

    protected LinkedHashMap<String, RecentPin> loadRecentPins() {
        Set<String> set = BaseApplication.getAppPrefs().getStringSet("recentlyViewedPins", null);

        // Limit the pin cache size.
        int initialCapacity = (int) Math.ceil(1000 / 0.75f);
        // initialCapacity is ceil(1000 / 0.75) = 1334, so 1000 entries fit without resizing.
        // Access order makes this an LRU map, and removeEldestEntry drops the least recently used
        // pin when a put brings the size to 1001.
        LinkedHashMap<String, RecentPin> pins = new LinkedHashMap<String, RecentPin>(initialCapacity, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > 1000;
            }
        };

        // Restore saved pins to memory.
        if (set != null) {
            Gson gson = new GsonBuilder().create();

            for (String pin : set) {
                // Each stored string is parsed as JSON into a RecentPin and keyed by its listing
                // id, so a repeated id keeps the later entry.
                RecentPin recentPin = gson.fromJson(pin, RecentPin.class);
                pins.put(recentPin.getListingId(), recentPin);
            }
        }

        return pins;
    }

    /**
     * A HashSet keeps no order, so the LRU order is not kept across restarts. Each pin's toString
     * must be JSON that loadRecentPins can parse back. apply writes asynchronously.
     */
    protected void saveRecentPins() {
        SharedPreferences.Editor prefs = BaseApplication.getAppPrefs().edit();

        // Convert the set to a string.
        Set<String> set = new HashSet<>();

        for (RecentPin pin : recentPins.values()) {
            set.add(pin.toString());
        }

        prefs.putStringSet("recentlyViewedPins", set);
        prefs.apply();
    }

    protected FilterCriteria getCriteria() {
        // The criteria fragment's criteria take precedence, and the application's copy is used
        // only when the fragment is missing.
        CriteriaFragment criteriaFragment = (CriteriaFragment) FragmentUtil.findFragment(getFragmentManager(), CriteriaFragment.class.getSimpleName());

        if (criteriaFragment != null) {
            return criteriaFragment.getCriteria();
        }

        return ((BaseApplication) getApplication()).getFilterCriteria();
    }

    /**
     * Without the criteria fragment this does nothing. Edits made on the object from getCriteria
     * still apply to whichever criteria it returned.
     */
    protected void setFilterCriteria(FilterCriteria criteria) {
        CriteriaFragment criteriaFragment = (CriteriaFragment) FragmentUtil.findFragment(getFragmentManager(), CriteriaFragment.class.getSimpleName());

        if (criteriaFragment != null) {
            criteriaFragment.setCriteria(criteria);
        }
    }

    public void onEvent(CriteriaFragment.CriteriaEvent event) {
        // A close-only event just closes the drawers, and every other event applies the criteria
        // below.
        if (event.isCloseOnly()) {
            closeDrawers();

        }

        else {
            boolean isChangingLocation = event.isChangingLocation();
            boolean isClearingAll = event.isClearingAll();
            HomeOptions.SearchItem mapItem = event.getSearchItem();
            FilterCriteria filterCriteria = event.getCriteria();

            // Favorites outside a map search, and listing, filter or server area choices, ask for
            // a zoom to the results after the search.
            needsMapRefresh = filterCriteria.isFavorite() && !filterCriteria.isMapSearch();

            if (event.getSearchItem() != null) {
                switch (mapItem) {
                    case LISTING:
                    case FILTER:
                        needsMapRefresh = true;
                        break;

                    case SERVER_AREA:
                        needsMapRefresh = true;
                        break;

                    case CURRENT_LOCATION:
                        onLocationRequested();
                        break;

                    default:
                        break;
                }
            }

            // Clearing all stops drawing and runs clearSearchFilters, which searches itself, so no
            // second search runs at the end.
            if (isClearingAll) {
                mapFragment.stopDrawing();

                clearSearchFilters();
            }

            // A polygon search drops the draw tool. The previous polygons and markers are cleared,
            // either through setSearchFromLastMap or directly, before the new shapes are drawn.
            if (filterCriteria.isPolygonSearch()) {
                hideDrawFooter();
                updateDrawTool(false);

                if (regionPolygonsShown) {
                    setSearchFromLastMap(false);
                } else if (mapFragment != null) {
                    mapFragment.stopDrawing();
                    mapFragment.clearPolygons();
                }

                showRegionPolygons(filterCriteria);

            } else if (filterCriteria.getRegionPolygons().size() == 0) {
                hideDrawFooter();
                updateDrawTool(false);

                if (mapFragment != null) {
                    mapFragment.stopDrawing();

                    if (mapFragment.getDrawnPolygons().size() > 0) {
                        clearDrawOverlay();
                        mapFragment.setDrawToolActive(false);
                    }
                }
            }

            if (mapFragment != null) {
                mapFragment.clearSelection();
            }

            // The drawers stay open while the user is changing location or clearing all.
            if (!isChangingLocation && !isClearingAll) {
                closeDrawers();
            }

            // Move to a coordinate picked in the criteria, then clear it.
            Coordinate annotationCoordinate = filterCriteria.getCenter();
            // A center set in the criteria moves the map there with a 0.025 degree span and is
            // then cleared together with the target address. No search is run on this path.
            if(annotationCoordinate != null){
                if (mapFragment != null) {
                    mapFragment.animateToRegion(annotationCoordinate.getLatitude(), annotationCoordinate.getLongitude(), .025, .025);
                    stopLocationUpdates();
                }

                filterCriteria.setCenter(null);
                filterCriteria.setTargetAddress(null);
            }else {
                if (!isClearingAll) {
                    runSearch(filterCriteria);
                }
            }

        }
    }

    protected void showRegionPolygons(FilterCriteria filterCriteria) {
        mapFragment.setPolygons(filterCriteria.getRegionPolygons());
        mapFragment.showPolygons();

        // The map zooms to the polygons only the first time. After that, new polygons are drawn
        // without moving the camera.
        if (!regionPolygonsShown) {
            mapFragment.zoomToPolygons();
            stopLocationUpdates();
        }

        regionPolygonsShown = true;
    }

    /**
     * Clears the map's polygons and markers. With resetPolygons, all filters are also cleared from
     * the criteria.
     */
    protected void setSearchFromLastMap(boolean resetPolygons) {
        mapFragment.clearPolygons();
        clearMarkers();

        if (resetPolygons) {
            FilterCriteria criteria = getCriteria();
            criteria.clearAllFilters();
            setFilterCriteria(criteria);
        }

        regionPolygonsShown = false;
    }

    public void clearSearchFilters() {
        FilterCriteria criteria = getCriteria();


        boolean hasDrawnRegions = mapFragment.hasDrawnRegions();
        MapFooterView drawToolBar = (MapFooterView) findViewById(AppResources.Id.map_footer_button_bar);

        // Drawn regions, or drawing in progress, clear the draw overlay. A polygon search returns
        // to the last map. Favorites only clear their filters. Anything else also reapplies the
        // status field's configured type and drops the status options and region.
        if (hasDrawnRegions || (drawToolBar != null && drawToolBar.isDrawing())) {
            clearDrawOverlay();
            hideDrawFooter();
        }

        else if (criteria.isPolygonSearch()) {
            setSearchFromLastMap(true);
        }

        else if (criteria.isFavorite()) {
            criteria.clearAllFilters();
        }

        else {
            criteria.clearAllFilters();
            criteria.applyField(PropertyField.PROPERTY_STATUS.getName(), config.getFieldType(PropertyField.PROPERTY_STATUS.getName()));
            criteria.setOptions(PropertyField.PROPERTY_STATUS, null);
            criteria.setRegion(null);
        }

        // Every branch stores the criteria and searches again.
        setFilterCriteria(criteria);
        runSearch(criteria);
    }

    public void resetSearchState(boolean runSearch) {
        // Resets the criteria to a last-map search with GPS enabled and clears the map selection,
        // searching only when asked.
        FilterCriteria criteria = getCriteria();
        criteria.reset();
        criteria.setSearchType(HomeOptions.SearchType.LAST_MAP);
        criteria.setGpsEnabled(true);

        setFilterCriteria(criteria);
        mapFragment.clearSelection();

        if (runSearch) {
            runSearch(criteria);
        }
    }

    protected boolean canSearch(FilterCriteria criteria) {
        // Only search when two tenths of a second have passed since the last search.
        boolean waitedToSearch = lastSearchTime < System.currentTimeMillis() - 200;

        // For example, with the last search at 10,000 ms, a request at 10,150 is refused and one
        // at 10,201 is allowed. The criteria's mraEnableZoomLevelEnhancements checkbox skips the
        // throttle.
        return waitedToSearch || criteria.getCheckbox("mraEnableZoomLevelEnhancements");
    }

    protected boolean refreshSearch() {
        return runSearch(getCriteria());
    }

    /**
     * Returns true only when the service reports a started search. A refused, too far out or
     * region-less map search returns false.
     */
    protected boolean runSearch(FilterCriteria filter) {

        if (mapFragment == null || !canSearch(filter)) {
            return false;
        }

        setStatusMessage(filter.getDescription(), filter.isPolygonSearch());

        CoordinateRegion mapRegion = mapFragment.getRegion();

        boolean mapSearch = filter.isMapSearch();
        boolean hasStatus = !TextUtils.isEmpty(filter.getStatusFilter());
        // A missing region, or a longitude span of 2.0 or more, counts as too far out. A map
        // search without a status filter then goes to onTooManyResults instead.
        boolean zoomedTooFarOut = mapRegion == null || !(mapRegion.getLongitudeDelta() < 2.0);

        if (mapSearch && !hasStatus && zoomedTooFarOut) {
            onTooManyResults(filter);
            return false;
        }

        // Map searches are limited to the visible region. A restored selection keeps the current
        // map selection so it can be reselected after the search.
        if (filter.isMapSearch()) {
            if (selectedAnnotation == null) {
                mapFragment.clearSelection();
            }

            if (mapRegion == null) {
                return false;
            }

            filter.setMapRegion(mapRegion);
        }

        // The second argument is true only when lastSearchTime was set to -1.
        int searchResult = searchService.search(filter, lastSearchTime == -1);

        if (searchResult != 0) {
            setStatusUpdating(true);
        }

        // The throttle clock restarts even when the service returns 0.
        lastSearchTime = System.currentTimeMillis();

        return searchResult != 0;
    }

    private void updateSearchNeeds(FilterCriteria criteria) {
        if (mapFragment != null) {
            RangeValue priceRange = criteria.getRange(PropertyField.PRICE);
            String[] listingTypes = criteria.getTypeFilters();
            // A zoom to the markers happens once per request, and only when some filter narrows
            // them: favorites, a status, city or county, an active price range, or listing types.
            boolean hasMarkerFilters = criteria.isFavorite() ||
                    !TextUtils.isEmpty(criteria.getStatusFilter()) ||
                    !TextUtils.isEmpty(criteria.getCity()) ||
                    !TextUtils.isEmpty(criteria.getCounty()) ||
                    priceRange != null && priceRange.isActive() ||
                    listingTypes != null && listingTypes.length > 0;

            if (needsMapRefresh && hasMarkerFilters) {
                mapFragment.zoomToMarkers();
                needsMapRefresh = false;
                stopLocationUpdates();
            }
        }
    }

    /**
     * Waits 1550 ms for the map to settle and then selects the marker, if it still exists. The
     * Handler posts to the calling thread's looper.
     */
    private void showAnnotationDelayed(final HomeAnnotation annotation) {
        if (annotation != null) {
            // Wait for the map to finish moving before selecting the marker.
            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    MapAnnotation mapAnnotation = mapFragment.findMarker(annotation);

                    if (mapAnnotation != null) {
                        mapFragment.selectMarker(mapAnnotation);
                        onMarkerSelected(mapAnnotation);
                    }
                }
            }, 1550);
        }
    }

    @Override
    public List<HomeAnnotation> processSearchResults(FilterCriteria criteria, List<HomeAnnotation> annotations, int totalAnnotationCount) {
        Logger.debug(TAG, "onProcessPropertySearchResults()");

        int maxListings = SearchLimits.getMaxResults();

        // For example, with a limit of 500 and 620 results, the 500 with the latest listing date
        // remain. Region list searches keep their results as returned.
        if (annotations.size() >= maxListings
                && criteria.getSearchType() != HomeOptions.SearchType.REGION_LIST) {
            // Keep the newest listings when the result hit the limit.
            SortField sortField = new SortField(PropertyField.LISTING_DATE.getName(),
                    SortField.SortOrder.DESCENDING);
            List<HomeAnnotation> sortedResults = ListingSorter.getInstance().sortListings(annotations, sortField);
            // subList returns a view of the sorted list, not a copy.
            annotations = sortedResults.subList(0, maxListings);
        }

        return annotations;
    }

    /**
     * Stores the total, keeps favorites in the manager, diffs the markers, loads the list, updates
     * the counts and the status bar, and marks the first search as completed.
     */
    @Override
    public void onSearchCompleted(FilterCriteria criteria, List<HomeAnnotation> annotations, int totalAnnotationCount) {
        listingCount = totalAnnotationCount;

        if (criteria.isFavorite()) {
            FavoritesManager.getInstance().setFavorites(annotations);
        }

        List<HomeAnnotation> filteredAnnotations = updateMarkers(annotations);

        showAnnotations(annotations, false, new ListResultsFragment.LoadListener() {
            @Override
            public void onLoaded() {
            // After the list loads, the restored or current selection is looked up among the new
            // markers. If found, it is selected and its overlay shown, and otherwise the map
            // selection is cleared. selectedAnnotation is dropped afterwards.
            if (mapFragment.hasSelection() || selectedAnnotation != null) {
                HomeAnnotation annotation = selectedAnnotation;
                if (annotation == null) {
                    MapAnnotation selected = mapFragment.getSelectedMarker();
                    if (selected != null) {
                        annotation = (HomeAnnotation) selected.getData();
                    }
                }

                MapAnnotation mapAnnotation = mapFragment.findMarker(annotation);

                if (mapAnnotation != null) {
                    mapFragment.selectMarker(mapAnnotation);
                    onMarkerSelected(mapAnnotation);
                } else {
                    mapFragment.clearSelection();
                }
                }

            selectedAnnotation = null;
            }
        });


        boolean completeResult = criteria.isMapSearch();
        // With exactly one visible marker, its overlay is shown automatically.
        totalAnnotationCount = countAnnotations(filteredAnnotations);
        // Counting expands children, so one cluster of 4 counts as 4. For map searches the status
        // shows this count against the service total.
        applyListingCount(totalAnnotationCount, completeResult);

        if (totalAnnotationCount == 1 && needsMapRefresh) {
            showAnnotationDelayed(filteredAnnotations.get(0));
        }

        // Stored after the markers, so a later zoom crossing in onRegionChanged redraws this
        // result.
        this.annotations = annotations;

        updateSearchNeeds(criteria);
        setStatusUpdating(false);

        // No markers adds a hint to adjust the search criteria.
        if((totalAnnotationCount == 0) && (statusBar != null)) {
            statusBar.showMessage(getString(AppResources.StringResources.adjust_search_criteria), false, false);

        }

        searchCompleted = true;
        Logger.debug(TAG, "onPropertySearchCompleted()");

    }

    /**
     * With zoom enhancements enabled and a span under 2.0, the search is retried limited to the
     * visible region. Otherwise the annotations field is replaced by an empty list, markers and
     * list are emptied, the count text is blanked by applyListingCount(-1), and the too many
     * results message is shown.
     */
    @Override
    public void onTooManyResults(FilterCriteria criteria) {
        CoordinateRegion mapRegion = mapFragment.getRegion();

        // When zoom enhancements are enabled and the map is zoomed in enough, search the visible region.
        if (mapRegion != null && config.getBoolean("mraEnableZoomLevelEnhancements") && mapRegion.getLongitudeDelta() < 2.0) {
            criteria = FilterCriteria.createMapCriteria(getCriteria(), mapRegion);
            runSearch(criteria);

        } else {
            setStatusUpdating(false);

            // Show no results along with the too many results message.
            annotations = new ArrayList<>(0);

            updateMarkers(annotations);
            showAnnotations(annotations, false);

            applyListingCount(-1, false);

            if (statusBar != null) {
                statusBar.showMessage(getString(AppResources.StringResources.too_many_results), false, false);
            }

            selectedAnnotation = null;

        }

        Logger.debug(TAG, "onTooManyPropertySearchResults()");
    }

    @Override
    public void onSearchCancelled(FilterCriteria criteria) {
        Logger.debug(TAG, "onPropertySearchCancelled()");
    }

    @Override
    public void onSearchFailed(FilterCriteria criteria, Exception error) {
        // The updating indicator stops on failure. Markers and list keep the previous result.
        setStatusUpdating(false);
        Logger.debug(TAG, "onPropertySearchError()");
    }

    private void updateSelectedMarker() {
        // Reselects the restored marker once a marker for it exists on the map.
        if (selectedAnnotation != null) {
            MapAnnotation selected = mapFragment.findMarker(selectedAnnotation);
            if (selected != null) {
                onMarkerSelected(selected);
            }
        }
    }

    protected void toggleDrawer(int gravity) {
        DrawerLayout drawer = (DrawerLayout) findViewById(AppResources.Id.drawer_layout);

        if (drawer != null) {
            // An open drawer closes, and opening one first closes any other.
            if (drawer.isDrawerOpen(gravity)) {
                drawer.closeDrawer(gravity);
            } else {
                drawer.closeDrawers();
                drawer.openDrawer(gravity);
            }
        }
    }

    protected void closeDrawers() {
        DrawerLayout drawer = (DrawerLayout) findViewById(AppResources.Id.drawer_layout);

        if (drawer != null) {
            drawer.closeDrawers();
        }
    }

    protected void showVersion() {
        // Look up application version
        PackageManager manager = getPackageManager();
        PackageInfo info;

        try {
            info = manager.getPackageInfo(getPackageName(), 0);

            // The name and code are joined without a separator, so name 2.3 and code 41 show
            // "Version: 2.341".
            Toast.makeText(this, "Version: " + info.versionName + "" + info.versionCode, Toast.LENGTH_LONG).show();
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Back is consumed by the first step that applies: the criteria fragment, an open drawer, a
     * stacked fragment, the visible account view, the list view, then the map selection. Only
     * after all of these does the activity close.
     */
    @Override
    public void onBackPressed() {
        // Let the criteria fragment handle the back button first.
        CriteriaFragment criteriaFragment = (CriteriaFragment) FragmentUtil.findFragment(getFragmentManager(), CriteriaFragment.TAG);
        if (criteriaFragment != null && criteriaFragment.handleBackPressed()) {
            return;
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(AppResources.Id.drawer_layout);

        if (drawer != null) {
            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
                return;

            } else if (drawer.isDrawerOpen(Gravity.END)) {
                drawer.closeDrawer(Gravity.END);
                return;
            }
        }

        if (FragmentUtil.popBackStack(getFragmentManager())) {
            // When a pop empties the stack, the keyboard hides and Map is selected again.
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                KeyboardPaddingHelper.hideKeyboard(statusBar);
                selectMapNavigation();
            }

            return;
        }

        UserAccountView contactInfoView = (UserAccountView) findViewById(AppResources.Id.user_account_view);

        if (contactInfoView != null && contactInfoView.getVisibility() == View.VISIBLE) {
            selectMapNavigation();
            return;
        }

        // With the list showing, back returns to the map in layouts with the footer. In other
        // layouts it is still consumed without a change.
        if (viewType == MapViewType.LIST) {
            MapFooterView mapFooterView = (MapFooterView) findViewById(AppResources.Id.map_footer_button_bar);

            if (mapFooterView != null) {
                mapFooterView.setMapSelected(true);
                showMapView(true);
            }

            return;
        }

        if (mapFragment != null && mapFragment.hasSelection()) {
            mapFragment.clearSelection();
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        NavigationMenuView navigationMenu = (NavigationMenuView) findViewById(AppResources.Id.navigation_menu);

        switch (requestCode) {
            // For request code 1, a cancel finishes the activity. OK refreshes the navigation menu
            // and searches again.
            case 1:
                if (resultCode == RESULT_CANCELED) {
                    finish();
                } else if (resultCode == RESULT_OK) {
                    if (navigationMenu != null) {
                        navigationMenu.refresh();
                    }
                    refreshSearch();
                }
                break;

            case 101:
                // A result asking for the conversation list selects Chat in the navigation menu,
                // or opens the chat screen, once the activity is registered again.
                if (data != null && data.getBooleanExtra("loadConversationList", false)) {
                    if (navigationMenu != null) {
                        EventBusManager.registerIfNeeded(this);
                        navigationMenu.select(NavigationMenuView.MenuButton.Chat);
                    } else {
                        openConversation(null);
                    }
                }

                break;

            case 51:
                // The listing details screen returns its annotation. The marker is redrawn and
                // selected, the list is refreshed, and control then continues to the deep link
                // handling below.
                if (resultCode == RESULT_OK) {
                    HomeAnnotation annotation = data.getParcelableExtra("com.aldevex.ANNOTATION");

                    if (annotation != null) {
                        if (mapFragment != null) {
                            updateMarker(annotation);
                            addMarker(annotation);
                            MapAnnotation mapAnnotation = mapFragment.findMarker(annotation);

                            if (mapAnnotation != null) {
                                mapFragment.selectMarker(mapAnnotation);
                                onMarkerSelected(mapAnnotation);
                            }
                        }

                        if (listFragment != null) {
                            listFragment.refresh();
                        }
                    }
                }
                // falls through

            case 7:
            // Deep links and a chosen navigation button returned by these screens are applied. An
            // open login form is replaced by the logged-in views once the session is active.
            case 100:
                if (resultCode == RESULT_OK && data != null) {
                    handleDeepLink(data);

                    NavigationMenuView.MenuButton selectedButton =
                            (NavigationMenuView.MenuButton) data.getSerializableExtra("navigationMenuButton");

                    if (selectedButton != null && navigationMenu != null) {
                        EventBusManager.registerIfNeeded(this);
                        navigationMenu.select(selectedButton);
                    }
                }

                if (FragmentUtil.isShowing(getFragmentManager(), LoginFragment.TAG) && SessionManager.isLoggedIn()) {
                    updateLoginView(true);
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void onLocationChanged(double latitude, double longitude) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each granted result runs the action for the request code, and denied results are
        // skipped.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                continue;
            }

            switch (requestCode) {
                // Code 1 comes from startLocationUpdates. It enables the location layer and starts
                // updates, returning after the first grant.
                case 1:
                    try {
                        if (mapFragment != null) {
                            mapFragment.setMyLocationEnabled(true);
                        }

                        if (locationProvider != null) {
                            locationProvider.startUpdates();
                            return;
                        }
                    } catch (PermissionDeniedException ignored) { }
                    break;

                // Code 0 comes from moveMapToRegion. It moves to the last known location when that
                // lies in the market region, and otherwise to the market zoom region. A null
                // location counts as outside.
                case 0:
                    try {
                        if (mapFragment != null) {
                            mapFragment.setMyLocationEnabled(true);
                        }

                        if (locationProvider != null) {
                            Location location = locationProvider.getLastLocation();

                            if (isInMarketRegion(location)) {
                                mapFragment.moveToLocation(location.getLatitude(), location.getLongitude());

                            } else {
                                resetToDefaultZoom();
                            }
                        }
                    } catch (PermissionDeniedException ignored) { }
                    break;

                default:
                    break;
            }
        }
    }

    protected void initExtras() {

    }

    @Override
    public void onRegionPolygonChanged(CoordinateRegionPolygon regionPolygon) {

    }

    private Bundle getActivityOptions() {
        return null;
    }
}
