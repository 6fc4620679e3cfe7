package com.aldevex;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.config.AppConfig;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.MapEvent;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.PropertyDbUpdateListener;
import com.aldevex.http.PropertyDbUpdateWebService;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.CoordinateRegionAdapter;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.GeocodeCache;
import com.aldevex.search.GeocodeUpdater;
import com.aldevex.search.SearchLimits;
import com.aldevex.util.Logger;
import com.aldevex.util.ResourceDownloader;
import com.aldevex.util.SyncManager;
import com.aldevex.util.TrackingUtil;

import io.intercom.android.sdk.Intercom;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.concurrent.TimeUnit;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class BaseApplication extends MultiDexApplication implements PropertyDbUpdateListener {

    private static final String TAG = "BaseApplication";

    private AppConfig config;

    private static BaseApplication instance;

    private static boolean isTablet;

    private GeocodeCache propertyDatabase = null;

    static String advertisingId;

    private Tracker analyticsTracker;

    /**
     * Represents the most recent map region which should be shared for consistent display
     */
    private CoordinateRegion mapRegion = null;

    private FilterCriteria filterCriteria;

    private static boolean sessionActive;

    private static long sessionStartNanos;

    /**
     * Boolean that keeps track of whether or not the initial configuration has been loaded.
     */
    private boolean configLoaded;

    /**
     * The nanosecond time at which the search configuration was last processed.
     */
    private long lastSearchTime;

    @Override
    public void onCreate() {
        // create the instance
        super.onCreate();
        // This must be set before anything below, because restoreFilterCriteria and the other
        // static helpers reach the context through getInstance().
        BaseApplication.instance = this;

        isTablet = getResources().getBoolean(R.bool.is_tablet);

        // getIdentifier returns 0 when the package has no "brand" XML resource.
        int resId = getResources().getIdentifier("brand", "xml", getPackageName().toLowerCase());

        config = AppConfig.getInstance();
        config.load(getApplicationContext(), resId);

        // an application developer can control if we wait on the contacting of the aldevex
        // service for property search limits. this is controlled via the custom attribute "mraDynamicSearchContext"
        // being set to "true"
        this.configLoaded = !config.getBoolean("mraDynamicSearchContext");
        if (!this.configLoaded) {
            loadSearchContextFromPrefs();
        }

        String customFont = config.getString("mraCustomFont");
        if (!TextUtils.isEmpty(customFont)) {
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                    .setDefaultFontPath("fonts/" + customFont)
                    .build());
        }

        // This must run after the config has loaded and the instance is set, since it reads
        // APP_PREFS through getInstance().
        filterCriteria = restoreFilterCriteria();

        // Create a single, global CookieSyncManager to manage our cookies and flush them
        // using a background thread when pages stop loading in the WebView
        CookieSyncManager.createInstance(this);

        // handle a device that has a cookie with an invalid date
        SharedPreferences prefs = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        // This is a one-time flag per install. The cookie reset runs only while the stored value
        // is below 1, and then the flag is written as 1. Raising the threshold would make every
        // existing install reset its cookies once more.
        int forcedCookieReset = prefs.getInt("forceCookieReset", 0);

        if (forcedCookieReset < 1) {
            // actually reset the cookies
            BaseHttpService.resetCookies(true);

            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("forceCookieReset", 1);
            edit.apply();
        }

        if (config.getBoolean("mraEnableIntercomSupport")) {
            Intercom.initialize(this, getString(R.string.intercom_api_key),
                    getString(R.string.intercom_app_id));
            Intercom.setLogLevel(8);
        }

        new FlurryAgent.Builder().withLogEnabled(false).build(this,
                getString(R.string.flurry_api_key));

        TrackingUtil.track(getApplicationContext(), TrackingUtil.AppState.APP_START);

        PushPreferences.setCurrentConversationId("");

        AdvertisingIdTask advertisingIdTask = new AdvertisingIdTask();
        // The advertising ID stays null until this task finishes, and it stays null if the lookup
        // fails.
        advertisingIdTask.execute();
    }

    public static void setTabletFlagFromActivity(Activity activity) {
        // This reads the flag from the activity's resources, so the value follows that activity's
        // current configuration rather than the one seen in onCreate.
        isTablet = activity.getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Mark the session as active/inactive depending on the argument passed
     *
     * @param active whether the session is active
     */
    public static void setSessionActive(boolean active) {
        // log the session launch if this is the first activation AND it was more than 1 minute ago
        if (active && !sessionActive
                && sessionStartNanos < System.nanoTime() - TimeUnit.MINUTES.toNanos(1)) {
            // this is our session launch event

            HsAnalytics.logEvent("session", "app launch");
        }

        // The timestamp is refreshed on every call, whether activating or deactivating. As a
        // result, "app launch" is logged only for an activation that comes more than one minute
        // after the last state change.
        sessionActive = active;
        sessionStartNanos = System.nanoTime();
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    public static void saveFilterCriteria() {

        long startNanos = System.nanoTime();

        BaseApplication context = BaseApplication.getInstance();

        FilterCriteria criteria = context.getFilterCriteria();
        if (criteria != null) {
            String filterCriteriaString = null;

            // This builder must match the one in restoreFilterCriteria, including the
            // CoordinateRegion adapter, or the stored JSON will not read back.
            GsonBuilder builder = new GsonBuilder();
            builder.serializeNulls();
            builder.registerTypeAdapter(CoordinateRegion.class, new CoordinateRegionAdapter());
            Gson gson = builder.create();

            filterCriteriaString = gson.toJson(criteria);

            Logger.info(TAG, "FilterCriteria: " + filterCriteriaString);

            SharedPreferences.Editor edit = getAppPrefs().edit();
            edit.putString("storedFilterCriteria", filterCriteriaString);
            edit.apply();
        }

        long duration = System.nanoTime() - startNanos;
        Logger.info(TAG, "FilterCriteria storage time: "
                + TimeUnit.NANOSECONDS.toMillis(duration) + "ms");
    }

    public static FilterCriteria restoreFilterCriteria() {

        long startNanos = System.nanoTime();

        FilterCriteria criteria = null;

        SharedPreferences prefs = getAppPrefs();

        String filterCriteria = prefs.getString("storedFilterCriteria", null);
        try {
            // A missing or empty value and any parse failure both fall through to
            // FilterCriteria.create(), so this method never returns null.
            if (!TextUtils.isEmpty(filterCriteria)) {
                Logger.info(TAG, "FilterCriteria: " + filterCriteria);

                GsonBuilder builder = new GsonBuilder();
                builder.serializeNulls();
                builder.registerTypeAdapter(CoordinateRegion.class, new CoordinateRegionAdapter());
                Gson gson = builder.create();

                criteria = gson.fromJson(filterCriteria, FilterCriteria.class);

                long duration = System.nanoTime() - startNanos;
                Logger.info(TAG, "FilterCriteria restore time: "
                        + TimeUnit.NANOSECONDS.toMillis(duration) + "ms");

                return criteria;
            }
        } catch (Exception ex) {
            Logger.warn(TAG, "Unable to parse stored FilterCriteria!", ex);
        }

        // no usable stored criteria, fall back to the defaults
        criteria = FilterCriteria.create();

        return criteria;
    }

    /**
     * Will return true once the application context is available and the indicator of
     * tablet-specific resources has been loaded.
     */
    public static boolean isTablet() {
        return isTablet;
    }

    /**
     * An "encoded" advertising ID.
     */
    public static String getAdvertisingId() {
        return advertisingId;
    }

    public static SharedPreferences getAppPrefs() {
        return getPrefs("APP_PREFS", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPrefs(String name, int mode) {
        return getInstance().getSharedPreferences(name, mode);
    }

    public static SharedPreferences getDefaultPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(getInstance());
    }

    public static Object getAppSystemService(String serviceName) {
        return getInstance().getSystemService(serviceName);
    }

    public static Resources getAppResources() {
        return getInstance().getResources();
    }

    public static String getBaseMraUrl() {
        return getInstance().getResources().getString(R.string.base_mra_url);
    }

    /**
     * True if this is a release build, false otherwise.
     */
    public static boolean isReleaseBuild() {
        return getInstance().getResources().getBoolean(R.bool.IS_RELEASE_BUILD);
    }

    public static boolean isReleaseOrQaBuild() {
        return getInstance().getResources().getBoolean(R.bool.IS_RELEASE_BUILD)
                || getInstance().getResources().getBoolean(R.bool.IS_QA_BUILD);
    }

    /**
     * True if the base URL should be replaced, false otherwise.
     */
    public static boolean shouldReplaceBaseUrl() {
        return getInstance().getResources().getBoolean(R.bool.REPLACE_BASE_URL);
    }

    public static int getVersionCode() {
        // When the package cannot be found, this method throws a RuntimeException instead of
        // returning -1.
        int versionCode = -1;

        try {
            versionCode = getInstance().getPackageManager().getPackageInfo(
                    getInstance().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }

        return versionCode;
    }

    public static String getVersionName() {
        String versionName = "Unknown";

        try {
            versionName = getInstance().getPackageManager().getPackageInfo(
                    getInstance().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    public static PackageInfo getPackageInfo() {
        try {
            return getInstance().getPackageManager().getPackageInfo(
                    getInstance().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores the provided region as the most recent region for display case (the
     * most recent map area viewed).
     *
     * @param region the most recently viewed map region
     */
    public void setMapRegion(CoordinateRegion region) {
        mapRegion = region;

        // also store to SharedPreferences so we can always
        // restore it
        SharedPreferences prefs = getSharedPreferences("APP_PREFS",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // A null region leaves the stored bounds untouched. Only the in-memory value is cleared,
        // so getMapRegion falls back to the last saved bounds.
        if (edit != null && region != null) {
            putDoubleAsLong(edit, "mapMinLatitude",
                    region.getMinLatitude());
            putDoubleAsLong(edit, "mapMinLongitude",
                    region.getMinLongitude());

            putDoubleAsLong(edit, "mapMaxLatitude",
                    region.getMaxLatitude());
            putDoubleAsLong(edit, "mapMaxLongitude",
                    region.getMaxLongitude());

            edit.apply();
        }
    }

    public static CoordinateRegion getMapRegion() {
        if (getInstance().mapRegion != null) {
            return getInstance().mapRegion;
        } else {
            SharedPreferences prefs = getInstance().getSharedPreferences(
                    "APP_PREFS", Context.MODE_PRIVATE);

            // The defaults -181 and 181 lie outside valid coordinates and mark "never stored". If
            // any one of the four values is missing, no region is returned.
            double minLat = getDoubleFromLong(prefs, "mapMinLatitude", -181);
            double minLon = getDoubleFromLong(prefs, "mapMinLongitude", -181);

            double maxLat = getDoubleFromLong(prefs, "mapMaxLatitude", 181);
            double maxLon = getDoubleFromLong(prefs, "mapMaxLongitude", 181);

            // check for existing SharedPrefs value
            if (minLat >= -180 && minLon >= -180
                    && maxLat <= 180
                    && maxLon <= 180) {
                return new CoordinateRegionMinMax(
                        minLat, minLon, maxLat, maxLon);
            } else {
                return null;
            }
        }
    }

    private static SharedPreferences.Editor putDoubleAsLong(SharedPreferences.Editor editor,
                                                            String key, double value) {
        // The double is stored through its raw bit pattern because SharedPreferences has no double
        // type. getDoubleFromLong reverses this exactly. For example, -181 is stored and read back
        // unchanged.
        return editor.putLong(key, Double.doubleToRawLongBits(value));
    }

    private static double getDoubleFromLong(SharedPreferences prefs, String key, double defaultValue) {
        return Double.longBitsToDouble(
                prefs.getLong(key, Double.doubleToLongBits(defaultValue)));
    }

    /**
     * Provides the current FilterCriteria object used across the entire application.
     * Search locations are not automatically stored in the criteria!
     */
    public FilterCriteria getFilterCriteria() {
        return filterCriteria;
    }

    public void setFilterCriteria(FilterCriteria criteria) {
        // This stores the result of copyOf rather than the caller's object, and then clears its
        // location, so saveFilterCriteria writes the criteria without a location.
        filterCriteria = FilterCriteria.copyOf(criteria);
        // locations are not persisted!
        filterCriteria.clearLocation();
    }

    /**
     * The app-wide property database, created on first use.
     */
    public static GeocodeCache getPropertyDb() {
        // The database is built on the first call and reused after that. cancelPropertyDbUpdate
        // only acts once it exists.
        if (getInstance().propertyDatabase == null) {
            getInstance().propertyDatabase = getInstance().createPropertyDb();
        }
        return getInstance().propertyDatabase;
    }

    public void cancelPropertyDbUpdate() {
        if (propertyDatabase != null) {
            propertyDatabase.clearDetailCache();
        }
    }

    private GeocodeCache createPropertyDb() {
        Logger.info(TAG, "Instantiating app-wide property database");
        return new GeocodeCache(this);
    }

    public static SearchLimits getSearchService() {
        // Every call builds a new SearchLimits, but all of them share the single property
        // database.
        return getInstance().createSearchService();
    }

    private SearchLimits createSearchService() {
        Logger.info(TAG, "Instantiating app-wide SearchService");
        return SearchLimits.create(getPropertyDb());
    }

    public static synchronized Tracker getGoogleAnalyticsTracker() {
        // When the analytics key is empty, this returns null, and the next call tries again.
        if (getInstance().analyticsTracker == null) {
            String key = getInstance().getString(R.string.google_analytics_key);
            if (!TextUtils.isEmpty(key)) {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(getInstance());
                getInstance().analyticsTracker = analytics.newTracker(key);
            }
        }

        return getInstance().analyticsTracker;
    }

    public static Class<?> findClass(String className) throws ClassNotFoundException {
        AppConfig config = AppConfig.getInstance();
        String prefix = (config != null ? config.getPackagePrefix() : null);
        // The class is looked up under the configured package prefix, or under the app package
        // name when no config is available. For example, "fragments.Foo" becomes
        // "<prefix>.fragments.Foo". If that lookup fails, "com.aldevex.fragments.Foo" is
        // tried.
        prefix = String.format("%s.%s",
                (prefix != null && prefix.length() > 0 ? prefix : getInstance().getPackageName()),
                className);

        try {
            return Class.forName(prefix);
        } catch (ClassNotFoundException cex) {
            return Class.forName(String.format("com.aldevex.%s", className));
        }
    }

    public Fragment createFragment(String fragmentClassName) {
        Fragment fragment = null;

        // Any failure here returns null, including a missing class or a missing public no-argument
        // constructor. Callers must handle a null fragment.
        try {
            Class<?> fragmentClass = findClass("fragments." + fragmentClassName);

            Constructor<?> ctor = null;
            ctor = fragmentClass.getConstructor();

            fragment = (Fragment) ctor.newInstance();
        } catch (Exception ex) {
            Logger.warn(TAG, "Could not find fragment class: " + fragmentClassName);
        }

        return fragment;
    }

    @Override
    public void onUpdateProgress(String step, double progress) {
    }

    @Override
    public void onUpdateComplete() {
        Logger.warn(TAG, "PropertyDatabase updating was cancelled!");
    }

    @Override
    public void onUpdateStatus(PropertyDbUpdateWebService.UpdateStatus status) {
        Logger.warn(TAG, "PropertyDatabase update complete!");
    }

    @Override
    public void onUpdateError(Exception error) {
        Logger.warn(TAG, "PropertyDatabase updating experienced an error!", error);
    }

    /**
     * Attempts to pull the search context value from the provided shared prefs file, checking first
     * for an agent context and then for an mls configuration context.
     *
     * @param prefs The initial shared preferences object to check against
     * @return The search context for the application, or NULL if none could be found
     */
    private static String getSearchContext(SharedPreferences prefs) {
        String newSearchContext = "";

        // An agent context takes priority over the MLS ID. An MLS ID of "42" gives the context
        // "search42". When neither is set, the result is null rather than an empty string.
        String agentContext = prefs.getString("agentSearchContext", "");
        Logger.info(TAG, "Agent search context: " + agentContext);
        if (!TextUtils.isEmpty(agentContext)) {
            newSearchContext = agentContext;
        } else {
            // try getting the mls id
            String mlsConfigId = prefs.getString("currentMlsId", "");
            Logger.info(TAG, "Current MLS ID: " + mlsConfigId);
            if (!TextUtils.isEmpty(mlsConfigId)) {
                newSearchContext = "search" + mlsConfigId;
            }
        }

        if (TextUtils.isEmpty(newSearchContext)) {
            newSearchContext = null;
        }

        return newSearchContext;
    }

    public void refreshSearchContext() {
        if (config.getBoolean("mraDynamicSearchContext")) {
            boolean searchContextChanged = true;

            // compare the old search context value with the new one, and perform
            // the update if necessary
            SharedPreferences prefs = getAppPrefs();

            String prevSearchContext = prefs.getString("searchContext", null);
            String newSearchContext = getSearchContext(prefs);

            // Handle the case where we could not find any search context values from
            // shared preferences
            if (prevSearchContext == null
                    && newSearchContext == null) {
                loadSearchContextFromPrefs();
            } else {

                // A null on either side counts as a change. A null new context is resolved again
                // from prefs inside processSearchConfiguration.
                searchContextChanged =
                        (prevSearchContext == null || newSearchContext == null ||
                                !prevSearchContext.equals(newSearchContext));

                Logger.info(TAG,
                        "SearchContext\n" +
                                "prevSearchContext = " + prevSearchContext + "\n" +
                                "newSearchContext = " + newSearchContext + "\n" +
                                "searchContextChanged = " + searchContextChanged);

                // check for search context change via the dynamic search config value
                if (searchContextChanged) {
                    // clear the previous search location suggestions
                    prefs.edit().remove("previousSearchItems").apply();

                    processSearchConfiguration(newSearchContext, true);
                }
            }
        }
    }

    public boolean processSearchConfiguration(String searchContext, boolean searchContextChanged) {
        // only run if no configuration is loaded yet, the last run is more than 15 seconds old,
        // or the search context changed
        if (!this.configLoaded || (lastSearchTime < System.nanoTime() - TimeUnit.SECONDS.toNanos(15))
                || searchContextChanged) {
            // grab the etag and use it to see if we need to download data
            SharedPreferences prefs = BaseApplication.getAppPrefs();
            String etag = prefs.getString("etagHeader", "");

            boolean isUI = (Thread.currentThread() == Looper.getMainLooper().getThread());
            Logger.info(TAG, "processPropertySearchConfiguration(" + searchContext + ", " + searchContextChanged + ") called on UIThread? " + isUI);

            // if the search context has not been specified, instead of attempting to
            // download for a null search context, attempt to grab it from storage again
            if (TextUtils.isEmpty(searchContext)) {
                searchContext = getSearchContext(prefs);
            }

            // On the main thread, the download is handed to a task and this method returns true
            // right away. lastSearchTime is set before the download finishes, so calls within the
            // next 15 seconds with an unchanged context do nothing.
            if (isUI) {
                // processPropertySearchConfiguration was called on the UI thread, we'll need to execute this
                // processPropertySearchConfiguration via an AsyncTask

                SearchConfigTask confTask = new SearchConfigTask(searchContextChanged);
                confTask.execute(searchContext, etag);
            } else {

                // processPropertySearchConfiguration was called from a background thread, we can pull the external file directly
                String searchConfig;
                try {
                    searchConfig = ResourceDownloader.downloadResourceXml(this, searchContext, etag);
                } catch (AldeVexException | IOException e) {
                    e.printStackTrace();
                    // A failed download returns without updating lastSearchTime, so the next call
                    // tries again immediately.
                    return false;
                }
                if (searchConfig != null) {
                    applyConfiguration(searchConfig, searchContextChanged);
                }
            }

            lastSearchTime = System.nanoTime();
        }

        return true;
    }

    public void fetchSearchConfiguration(String searchContext) throws AldeVexException, IOException {

        // grab the etag and use it to see if we need to download data
        SharedPreferences prefs = BaseApplication.getAppPrefs();
        String etag = prefs.getString("etagHeader", "");

        // if the search context has not been specified, instead of attempting to
        // download for a null search context, attempt to grab it from storage again
        if (TextUtils.isEmpty(searchContext)) {
            searchContext = getSearchContext(prefs);
        }

        String searchConfig = ResourceDownloader.downloadResourceXml(this, searchContext, etag);
        // A null download leaves the current config in place. This path never resets the search
        // state, because it passes false.
        if (searchConfig != null) {
            applyConfiguration(searchConfig, false);
        }
    }

    void loadSearchContextFromPrefs() {
        SharedPreferences prefs = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);

        String searchContext = getSearchContext(prefs);
        if (!TextUtils.isEmpty(searchContext)) {
            applyConfiguration(searchContext, false);
        }
    }

    /**
     * Attempts to apply the search context saved on the device under the given resource name.
     */
    void applyConfiguration(String searchContext, boolean refreshSearchContext) {
        // The config has to be applied first, because onSearchContextSaved reconfigures the
        // property database from it.
        config.applyConfig(this.getApplicationContext(), this.getResources(), searchContext);

        if (refreshSearchContext) {
            onSearchContextSaved(searchContext);
        }

        this.configLoaded = true;
    }

    private void onSearchContextSaved(String newSearchContext) {
        // reset property DB and search criteria
        getFilterCriteria().resetToDefaults();
        getPropertyDb().clearDetailCache();
        getPropertyDb().configure(config);

        GeocodeUpdater updater = new GeocodeUpdater();
        updater.setListener(this);
        updater.start();

        try {
            SyncManager syncMgr = SyncManager.getInstance();
            syncMgr.sync();
        } catch (AldeVexException | IOException e) {
            e.printStackTrace();
        }

        // store the new search context in the shared preferences
        SharedPreferences prefs = getAppPrefs();

        SharedPreferences.Editor edit = prefs.edit();
        // The saved value becomes the prevSearchContext that refreshSearchContext compares against
        // next time.
        edit.putString("searchContext", newSearchContext);
        edit.apply();

        Logger.info(TAG, "Saved new search context: " + newSearchContext);

        // post a sticky event announcing the new search context
        EventBusManager.postSticky(new MapEvent(newSearchContext, true));
    }

    public class AdvertisingIdTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // This runs on a background thread because AdvertisingIdClient.getAdvertisingIdInfo
            // cannot be called on the main thread.
            return fetchAdvertisingId(params);
        }

        @Override
        protected void onPostExecute(String id) {
            // This runs on the main thread. A null ID, meaning the lookup failed, leaves any
            // earlier value in place.
            storeAdvertisingId(id);
        }

        protected String fetchAdvertisingId(Void... voids) {
            String advertisingId = null;

            try {
                advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(BaseApplication.this).getId();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return advertisingId;
        }

        protected void storeAdvertisingId(String id) {
            if (id != null) {
                BaseApplication.advertisingId = encodeId(id);
            }
        }

        /**
         * Encodes the passed-in advertising ID by shifting each non-space character by 47,
         * wrapping results above 126 back by 94.
         */
        String encodeId(String id) {
            // Each character is shifted by adding 47. Results above 126 are reduced by 94, and
            // spaces are kept as they are. For example, '0' (48) becomes 95 ('_'), while 'a' (97)
            // becomes 144, which wraps to 50 ('2').
            int shift = 47;
            String tmp = id;
            int len = tmp.length();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < len; i++) {
                char cur = tmp.charAt(i);
                if (cur == ' ') {
                    builder.append(cur);
                } else {
                    char shifted = (char) ((cur + shift));
                    if (shifted > 126) {
                        shifted -= 94;
                    }
                    builder.append(shifted);
                }
            }
            return builder.toString();
        }
    }

    public class SearchConfigTask extends AsyncTask<String, Void, String> {

        private boolean reloadContext;

        public SearchConfigTask(boolean reload) {
            reloadContext = reload;
        }

        @Override
        protected String doInBackground(String... resId) {
            return fetchConfigInBackground(resId);
        }

        @Override
        protected void onPostExecute(String resourceName) {
            onConfigFetched(resourceName);
        }

        /**
         * Performs the download on a background thread.
         */
        protected String fetchConfigInBackground(String... resId) {
            // The parameters are the search context followed by an optional etag. A missing etag
            // is sent as "".
            String searchConfig = null;

            String etag = "";

            try {
                String searchContext = resId[0];
                if (resId.length > 1) {
                    etag = resId[1];
                }

                searchConfig = ResourceDownloader.downloadResourceXml(BaseApplication.this, searchContext, etag);
            } catch (AldeVexException | IOException e) {
                e.printStackTrace();
            }

            return searchConfig;
        }

        /**
         * This method executes on the main thread and arrives when the
         * configuration has been fetched or an error has occurred.
         */
        protected void onConfigFetched(String searchConfig) {
            if (searchConfig != null) {
                // This runs on the main thread, so the config is applied and any context reset
                // happens on the UI thread.
                applyConfiguration(searchConfig, this.reloadContext);
            }
        }
    }
}
