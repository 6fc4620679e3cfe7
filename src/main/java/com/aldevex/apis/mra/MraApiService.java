/*
 * Wraps the MLS server's HTTP endpoints used by the app: login, contacts, carts, saved searches,
 * trials, image uploads, search suggestions, MLS lists, password reset, branding checks, search
 * context, mortgage rates and partner ads. Most methods build a URL from the static base URLs plus
 * the customer short code resolved in the constructor. They then pass that URL and a parser to the
 * inherited helpers (fetch, send, sendRequest, fetchStream). Methods declaring checked exceptions
 * pass most failures to the caller, while several others catch them and return null or an
 * error-filled status. One lazily created instance is shared through getInstance until
 * clearInstance drops it, so a changed short code takes effect only after clearing.
 */
package com.aldevex.apis.mra;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.aldevex.AppResources;
import com.aldevex.BaseApplication;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.apis.StreamUtils;
import com.aldevex.apis.matrix.parsers.ContactParser;
import com.aldevex.apis.mra.parsers.AgentInfoParser;
import com.aldevex.apis.mra.parsers.CartInfoParser;
import com.aldevex.apis.mra.parsers.ImageUpdateParser;
import com.aldevex.apis.mra.parsers.ListingKeysParser;
import com.aldevex.apis.mra.parsers.MessageParser;
import com.aldevex.apis.mra.parsers.PartnerAdParser;
import com.aldevex.apis.mra.parsers.PhotoOptionsParser;
import com.aldevex.apis.mra.parsers.SearchItemParser;
import com.aldevex.apis.mra.parsers.StringListParser;
import com.aldevex.apis.mra.model.AgentMessage;
import com.aldevex.apis.mra.model.ImageUpdate;
import com.aldevex.apis.mra.model.PartnerAd;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.config.AppConfig;
import com.aldevex.images.ImageUtil;
import com.aldevex.parsers.AgentSubscriptionParser;
import com.aldevex.parsers.MlsListType;
import com.aldevex.parsers.ResponseStatusParser;
import com.aldevex.parsers.SavedSearchListType;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.ContentType;
import com.aldevex.http.HttpUtils;
import com.aldevex.models.Agent;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.AgentSubscription;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.models.ApiTypeResultMap;
import com.aldevex.models.MLS;
import com.aldevex.models.ResponseStatus;
import com.aldevex.models.SavedSearch;
import com.aldevex.security.credentials.CredentialStore;
import com.aldevex.util.Base64Util;
import com.aldevex.util.Logger;
import com.aldevex.util.NetworkUtil;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Communication to and from the MLS API
 */
public class MraApiService extends BaseHttpService {

    /**
     * Log tag passed to Logger.error in getMlsCheckList.
     */
    private static final String tag = "a";

    /**
     * Shared instance; stays null until the first getInstance call and again after clearInstance.
     */
    private static MraApiService instance = null;

    /**
     * Returns the cached instance, constructing it (and so reading the short code from AppConfig)
     * only when none exists.
     */
    public static MraApiService getInstance() {
        if (instance == null) {
            instance = new MraApiService();
        }
        return instance;

    }

    /**
     * Drops the cached instance so the next getInstance builds a new one and re-reads the short
     * code; the static URL fields below are not recomputed.
     */
    public static void clearInstance() {
        instance = null;
    }

    /**
     * Computed once at class initialization, so every instance and every URL below uses the base
     * URL current at class load.
     */
    protected final static String baseUrl = BaseApplication.getBaseMraUrl();
    /**
     * Prefix for most account-scoped endpoints; callers append a resource path and then the short
     * code.
     */
    protected final static String mlsApiUrl = baseUrl + "/mlsapi/";
    /**
     * Prefix used only by getPhotoOptions.
     */
    protected final static String mlsUpdateUrl = baseUrl + "/mls-update/";

    /**
     * Customer short code inserted into most endpoint paths; set once per instance by the
     * constructor.
     */
    protected String shortCode;

    protected MraApiService() {
        super();

        AppConfig config = AppConfig.getInstance();
        // A configured value wins; a null or empty one falls back to the config default, since
        // TextUtils.isEmpty covers both.
        shortCode = config.getString("mraCustomerShortCode");
        if (TextUtils.isEmpty(shortCode)) {
            shortCode = config.getDefaultShortCode();
        }
    }

    /**
     * Builds an HTTP Basic header value from the Base64 of "username:password" taken as
     * platform-default-charset bytes; for example, user "a" and password "b" encode the bytes of
     * "a:b".
     */
    private String buildBasicAuth(String username, String password) {
        return "Basic " + Base64Util.encode((username + ":" + password).getBytes());
    }

    /**
     * Authenticates with a GET to Login/<shortCode>, sending the same Basic credentials in both
     * the standard Authorization header and X-MLS-Authorization, then parses the body into
     * AgentInfo.
     */
    public AgentInfo login(String username, String password) throws AldeVexException, IOException {
        URL url = new URL(mlsApiUrl + "Login/" + shortCode);
        HttpURLConnection conn = createConnection(url, HttpMethod.GET);
        String auth = buildBasicAuth(username, password);
        conn.setRequestProperty("Authorization", auth);
        conn.setRequestProperty("X-MLS-Authorization", auth);

        InputStream response = readResponse(conn);
        AgentInfoParser parser = new AgentInfoParser();
        return parseResponse(response, parser);
    }

    /**
     * Posts the six contact fields to contacts/<shortCode>/update/<contactId> via the inherited
     * sendRequest and returns the contact parsed from the reply; null arguments are put into the
     * map as-is.
     */
    public IMraContact updateContact(String contactId, String firstName, String lastName, String email, String homePhone, String officePhone, String mobilePhone) throws AldeVexException, IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("FirstName", firstName);
        params.put("LastName", lastName);
        params.put("Email", email);
        params.put("PhoneHome", homePhone);
        params.put("PhoneOffice", officePhone);
        params.put("PhoneMobile", mobilePhone);

        ContactParser parser = new ContactParser();
        return sendRequest(mlsApiUrl + "contacts/" + shortCode + "/update/" + contactId, params, HttpMethod.POST, parser);
    }

    /**
     * Same field set as updateContact, but posted to the add endpoint with no contact id.
     */
    public IMraContact addContact(String firstName, String lastName, String email, String homePhone, String officePhone, String mobilePhone) throws AldeVexException, IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("FirstName", firstName);
        params.put("LastName", lastName);
        params.put("Email", email);
        params.put("PhoneHome", homePhone);
        params.put("PhoneOffice", officePhone);
        params.put("PhoneMobile", mobilePhone);

        ContactParser parser = new ContactParser();
        return sendRequest(mlsApiUrl + "contacts/" + shortCode + "/add", params, HttpMethod.POST, parser);
    }

    /**
     * Reads the contact index as a raw stream and parses it into a list; a null parse result
     * becomes an empty list rather than null.
     */
    public List<IMraContact> getContacts() throws AldeVexException, IOException {
        InputStream response = fetchStream(mlsApiUrl + "contacts/" + shortCode + "/index");
        ContactParser parser = new ContactParser();
        ApiTypeResultList<IMraContact> results = parser.parseList(response);
        if (results != null) {
            return results.getResultList();
        }

        return new ArrayList<IMraContact>();
    }

    /**
     * Like the other list getters in this class, returns an empty list rather than null when the
     * parser yields nothing.
     */
    public List<MraCartInfo> getCartContents() throws AldeVexException, IOException {
        ApiTypeResultList<MraCartInfo> results = fetch(mlsApiUrl + "generalCarts/" + shortCode + "/contents", new CartInfoParser());
        if (results != null) {
            return results.getResultList();
        }

        return new ArrayList<MraCartInfo>();
    }

    public List<String> getCartListingKeys() throws AldeVexException, IOException {
        // Hits the same contents endpoint as getCartContents, but ListingKeysParser turns the
        // reply into strings instead of cart records.
        ApiTypeResultList<String> results = fetch(mlsApiUrl + "generalCarts/" + shortCode + "/contents", new ListingKeysParser());
        if (results != null) {
            return results.getResultList();
        }

        return new ArrayList<String>();
    }

    /**
     * Appending the cart id narrows the contents request to a single cart.
     */
    public List<String> getCartListingKeys(String cartId) throws AldeVexException, IOException {
        ApiTypeResultList<String> results = fetch(mlsApiUrl + "generalCarts/" + shortCode + "/contents/" + cartId, new ListingKeysParser());
        if (results != null) {
            return results.getResultList();
        }

        return new ArrayList<String>();
    }

    /**
     * Listing keys in the cart tied to one contact, addressed by contact id instead of cart id.
     */
    public List<String> getContactCartListingKeys(String contactId) throws AldeVexException, IOException {
        ApiTypeResultList<String> results = fetch(mlsApiUrl + "generalCarts/" + shortCode + "/contact/" + contactId, new ListingKeysParser());
        if (results != null) {
            return results.getResultList();
        }

        return new ArrayList<String>();
    }

    /**
     * Posts one listing key to the cart add endpoint; the inherited send handles the response and
     * nothing is returned.
     */
    public void addToCart(String listingKey) throws AldeVexException, IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("ListingKey", listingKey);
        send(mlsApiUrl + "generalCarts/" + shortCode + "/add", params, HttpMethod.POST);
    }

    /**
     * Saved-search index for the short code, parsed by SavedSearchListType.
     */
    public List<SavedSearch> getSavedSearches() throws AldeVexException, IOException {
        ApiTypeResultList<SavedSearch> results = fetch(mlsApiUrl + "savedSearches/" + shortCode + "/index", new SavedSearchListType());
        if (results != null) {
            return results.getResultList();
        }

        return new ArrayList<SavedSearch>();
    }

    /**
     * Results of one saved search come back as a plain string list.
     */
    public List<String> getSavedSearchResults(String searchId) throws AldeVexException, IOException {
        ApiTypeResultList<String> results = fetch(mlsApiUrl + "savedSearches/" + shortCode + "/results/" + searchId, new StringListParser());
        if (results != null) {
            return results.getResultList();
        }

        return new ArrayList<String>();
    }

    /**
     * Auto-emails share the saved-search parser, so each entry is returned as a SavedSearch.
     */
    public List<SavedSearch> getAutoEmails() throws AldeVexException, IOException {
        ApiTypeResultList<SavedSearch> results = fetch(mlsApiUrl + "autoEmails/" + shortCode + "/index", new SavedSearchListType());
        if (results != null) {
            return results.getResultList();
        }

        return new ArrayList<SavedSearch>();
    }

    /**
     * Requests the same Login/<shortCode> URL as login, but through the inherited fetch, and
     * parses the reply with AgentSubscriptionParser.
     */
    public AgentSubscription getAgentSubscription(String username, String password) throws AldeVexException, IOException {
        String url = mlsApiUrl + "Login/" + shortCode;
        AgentSubscriptionParser parser = new AgentSubscriptionParser();
        return fetch(url, parser);
    }

    /**
     * The URL is mlsUpdateUrl + "images/" + installId; for example, install id 42 gives
     * <base>/mls-update/images/42.
     */
    public PhotoOptions getPhotoOptions(String installId) throws AldeVexException, IOException {
        return fetch(String.format("%s%s", mlsUpdateUrl + "images/", installId), new PhotoOptionsParser());
    }

    /**
     * No separator is added between baseUrl and endpoint, so the endpoint is joined straight onto
     * the base; the upload itself rewrites the file on disk first.
     */
    public void uploadImage(String filename, String endpoint, Map<String, String> postVars) throws AldeVexException, IOException {
        String url = String.format("%s%s", baseUrl, endpoint);
        uploadImageFile(url, filename, postVars);
    }

    /**
     * Serializes the params map with Gson into a JSON object and POSTs it to baseUrl + endpoint;
     * the response is read only so readResponse can raise on failure, and its content is
     * discarded.
     */
    public void postJson(String endpoint, Map<String, String> params) throws AldeVexException, IOException {
        Gson g = new Gson();
        String json = g.toJson(params);
        String url = String.format("%s%s", baseUrl, endpoint);
        try {
            URL request = new URL(url);
            HttpURLConnection conn = createConnection(request, HttpMethod.POST);
            byte[] ba = json.getBytes();
            // Fixed-length streaming needs the exact byte count before writing; it comes from the
            // same default-charset bytes that are sent.
            conn.setFixedLengthStreamingMode(ba.length);
            conn.setRequestProperty("Content-Type", "application/json");

            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            // The finally block closes the stream even when the write throws.
            try {
                out.write(ba);
            } finally {
                out.close();
            }

            readResponse(conn);
        } catch (AldeVexException e) {
            // A null message has nothing to parse, so the original exception propagates unchanged.
            if (e.getMessage() == null) {
                throw e;
            }

            final String serverUnavailable = BaseApplication.getAppResources().getString(AppResources.StringResources.server_unavailable);

            // Stripping the localized server-unavailable text leaves the server body for
            // ImageUpdateParser. If that body lists errors, they replace the original exception;
            // otherwise the original is rethrown.
            String message = e.getMessage().replace(serverUnavailable, "");
            ImageUpdateParser imageUpdateParser = new ImageUpdateParser();
            ImageUpdate imageUpdate = imageUpdateParser.parseImageUpdateJson(message);
            if (imageUpdate.getErrorMessages().size() > 0) {
                throw new AldeVexException(imageUpdate.getErrorMessage());
            } else {
                throw e;
            }
        }
    }

    /**
     * Same request and error translation as postJson. In addition, any IOException raised in the
     * try block, including a MalformedURLException from a bad URL, is replaced by a generic
     * connection message without its cause.
     */
    public void postJsonChecked(String endpoint, Map<String, String> params) throws AldeVexException, IOException {
        Gson g = new Gson();
        String json = g.toJson(params);
        String url = String.format("%s%s", baseUrl, endpoint);
        try {
            URL request = new URL(url);
            HttpURLConnection conn = createConnection(request, HttpMethod.POST);
            byte[] ba = json.getBytes();
            conn.setFixedLengthStreamingMode(ba.length);
            conn.setRequestProperty("Content-Type", "application/json");

            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            try {
                out.write(ba);
            } finally {
                out.close();
            }

            readResponse(conn);
        } catch (AldeVexException e) {
            if (e.getMessage() == null) {
                throw e;
            }

            final String serverUnavailable = BaseApplication.getAppResources().getString(AppResources.StringResources.server_unavailable);
            String message = e.getMessage().replace(serverUnavailable, "");
            ImageUpdateParser imageUpdateParser = new ImageUpdateParser();
            ImageUpdate imageUpdate = imageUpdateParser.parseImageUpdateJson(message);
            if (imageUpdate.getErrorMessages().size() > 0) {
                throw new AldeVexException(imageUpdate.getErrorMessage());
            } else {
                throw e;
            }
        } catch (IOException ioe) {
            // Thrown in place of the caught exception, so its original message and stack are not
            // carried along.
            throw new IOException("An unknown connection error has occurred. Please try again.");
        }
    }

    /**
     * Posts username and email_address to beginTrial/<shortCode>.
     */
    public void beginTrial(String username, String emailAddresss) throws AldeVexException, IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("email_address", emailAddresss);

        String url = mlsApiUrl + "beginTrial/" + shortCode;
        send(url, params, BaseHttpService.HttpMethod.POST);
    }

    public void notifyExpiredSubscription(String emailAddress) throws AldeVexException, IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", emailAddress);

        // Builds the host from the short code itself over plain http rather than from baseUrl; for
        // example, short code "abc" becomes the subdomain "abc" of a fixed domain.
        String url = "http://" + shortCode + ".realtyhub.example/expiredSubscription";
        send(url, params, BaseHttpService.HttpMethod.POST);
    }

    public void notifyExpiredTrial(String emailAddress) throws AldeVexException, IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", emailAddress);

        // Same host scheme as notifyExpiredSubscription, with the expiredTrial path.
        String url = "http://" + shortCode + ".realtyhub.example/expiredTrial";
        send(url, params, BaseHttpService.HttpMethod.POST);
    }

    /**
     * Returns null when offline, when parameter encoding fails, or when the request or parse
     * throws an IOException or AldeVexException, printing the stack trace in the last case.
     */
    public List<MraSearchItem> searchSuggestions(String query, String baseUrlParam) {
        if (!NetworkUtil.isNetworkAvailable()) {
            return null;
        }

        // A null path prefix becomes empty so the concatenation below never produces the text
        // "null".
        if (null == baseUrlParam) {
            baseUrlParam = "";
        }

        // This local shadows the static baseUrl; suggestions go to a host taken separately from
        // AppConfig.
        String baseUrl = AppConfig.getInstance().getString("searchSuggestionsUrl");

        Map<String, String> params = new HashMap<String, String>();
        // Fixed v=3 plus the query are encoded by the inherited encodeParams and appended after
        // the path prefix.
        params.put("v", "3");
        params.put("q", query);
        String urlSuffix;
        try {
            urlSuffix = baseUrlParam + encodeParams(params);
        } catch (UnsupportedEncodingException uee) {
            return null;
        }

        try {
            InputStream response = executeRequest(baseUrl, urlSuffix, HttpMethod.GET, null, null, null);

            ApiTypeResultList<MraSearchItem> results = parseResponse(response, new SearchItemParser());
            return results.getResultList();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (AldeVexException ioe) {
            ioe.printStackTrace();
        }

        return null;
    }

    /**
     * Reads a whole response body as a string via fetchStream; returns null when offline or on a
     * request failure, after printing the stack trace.
     */
    public String fetchText(String url) {
        if (!NetworkUtil.isNetworkAvailable()) {
            return null;
        }

        try {
            InputStream inputStream = fetchStream(url);
            return HttpUtils.readStreamToString(inputStream);
        } catch (AldeVexException mrae) {
            mrae.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return null;
    }

    private void uploadImageFile(String url, String fileName, Map<String, String> postVars)
            throws AldeVexException, IOException {

        // Credentials come from CredentialStore first and fall back to values in the app
        // preferences, defaulting to empty strings.
        SharedPreferences preferences = BaseApplication.getAppPrefs();
        String username = CredentialStore.getUsername();
        if (TextUtils.isEmpty(username)) {
            username = preferences.getString("username", "");
        }

        String password = CredentialStore.getInstance().getCachedPassword();
        if (TextUtils.isEmpty(password)) {
            password = preferences.getString("password", "");
        }

        // Downscale the image in place before uploading
        Bitmap b = ImageUtil.loadBitmap(fileName);
        // Scales to a 1280x960 target, then saveBitmap overwrites the caller's file, so the
        // original resolution is gone even if the upload later fails.
        b = ImageUtil.scaleBitmap(b, 1280, 960);
        ImageUtil.saveBitmap(fileName, b);

        File file = new File(fileName);
        // Multipart form with a "sequence" field fixed at Integer.MAX_VALUE (2147483647) and a
        // file part declared image/jpeg whatever the file's actual format.
        MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("sequence", String.valueOf(Integer.MAX_VALUE))
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse("image/jpeg"),
                                file));

        // Extra fields are optional; entries whose key or value is null or empty are skipped
        // rather than sent blank.
        if (postVars != null) {
            String key;
            String value;
            for (Map.Entry<String, String> entry : postVars.entrySet()) {
                key = entry.getKey();
                value = entry.getValue();
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                    continue;
                }

                builder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }

        RequestBody requestBody = builder.build();

        URL sUrl = new URL(url);

        // Built with OkHttp rather than the inherited connection helpers; auth is Basic from the
        // credentials resolved above.
        Request req = new Request.Builder()
                .header("Connection", "Keep-Alive")
                .header("Authorization", buildBasicAuth(username, password))
                .url(sUrl)
                .post(requestBody).build();

        // Creates a new OkHttpClient for each upload; execute blocks the calling thread until the
        // response arrives, so this cannot run on Android's main thread.
        Response resp = new OkHttpClient().newCall(req).execute();

        // On a non-2xx status the body is parsed as an image-update result. If it still reports
        // success, the upload is treated as done; otherwise its error message, or a generic
        // localized one when that is empty, is thrown.
        if (!resp.isSuccessful()) {

            String responseMessage = resp.body().string();
            ImageUpdateParser imageUpdateParser = new ImageUpdateParser();
            ImageUpdate imageUpdate = imageUpdateParser.parseImageUpdateJson(responseMessage);
            if (imageUpdate.isSuccess()) {
                return;
            }

            String message = imageUpdate.getErrorMessage();
            if (TextUtils.isEmpty(message)) {
                message = BaseApplication.getAppResources().getString(AppResources.StringResources.an_error_has_occurred);
            }
            throw new AldeVexException(message);
        }
        // Closes the body on the success path to release the connection.
        resp.body().close();
    }

    /**
     * Always sends detail=1; coordinates are added only when both are non-zero, so latitude 0 with
     * longitude 45 is sent without any location. Returns null when offline, when nothing parses,
     * or after logging an error.
     */
    public Map<String, ArrayList<MLS>> getMlsCheckList(double latitude, double longitude) {
        if (!NetworkUtil.isNetworkAvailable()) {
            return null;
        }

        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("detail", "1");
            if (0 != latitude && 0 != longitude) {
                params.put("lat", "" + latitude);
                params.put("lon", "" + longitude);
            }

            ApiTypeResultMap<MLS> results = fetchWithParams(baseUrl + "/realtyhub/mlsCheckList", params, new MlsListType());
            if (results != null) {
                return results.getResultMap();
            }
        } catch (AldeVexException mrae) {
            Logger.error(tag, "Exception retrieving MLS List: ", mrae);
        } catch (IOException ioe) {
            Logger.error(tag, "Exception retrieving MLS List: ", ioe);
        }

        return null;
    }
    /**
     * Never throws: being offline, a server error and an IO error each map to their own title and
     * message on the returned status.
     */
    public ResponseStatus requestPasswordReset(String username) {
        ResponseStatus response = new ResponseStatus();
        if (!NetworkUtil.isNetworkAvailable()) {
            response.setErrorTitle("Spotty internet connection?");
            response.setError("Please make sure you are have a connection, then try again.");
            return response;
        }
        try {
            String url = baseUrl + "/realtyhub/forgotPasswordPost/realtyhub";

            Map<String, String> params = new HashMap<String, String>();
            params.put("username", username);

            ResponseStatusParser parser = new ResponseStatusParser();
            // Uses a service from BaseHttpService configured for ContentType.JSON rather than this
            // instance; on success the parsed status replaces the one pre-built above.
            response = BaseHttpService.forContentType(ContentType.JSON)
                    .sendRequest(url, params, HttpMethod.POST, parser);
        } catch (AldeVexException mrae) {
            mrae.printStackTrace();
            response.setErrorTitle("We’re in a tight spot");
            response.setError("There seems to be an issue. We have been notified and are working on a fix. Please check back soon.");
        } catch (IOException ioe) {
            ioe.printStackTrace();
            response.setErrorTitle("We spotted a network issue");
            response.setError("It seems like you may have lost connectivity recently. Please check your internet connection and try again.");
        }
        return response;
    }

    /**
     * Queries a fixed branding host, adding the session handle only when it is non-null; the
     * handle and OS version are formatted in without URL encoding. Returns a parsed message only
     * for HTTP 200, and null for any other status or an IOException.
     */
    public AgentMessage getBrandedAgentCheck(String sessionHandle, String osVersion) {
        AgentMessage message = null;

        HttpURLConnection connection = null;
        try {
            URL url = null;
            if (sessionHandle != null) {
                url = new URL(String
                        .format("https://app.realtyhub.example/brandedagentcheck?h=%s&device_type=Android&os=%s",
                                sessionHandle, osVersion));
            } else {
                url = new URL(String.format("https://app.realtyhub.example/brandedagentcheck?device_type=Android&os=%s", osVersion));
            }
            connection = (HttpURLConnection) url.openConnection();
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                MessageParser parser = new MessageParser();
                message = parser.parseMessage(is);
            }
        } catch (IOException ioe) {
        } finally {
            // Disconnects in finally on every path, including after a successful parse.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return message;
    }

    /**
     * Posts the preference-stored credentials, plus the agent id when an agent is given, to the
     * brand account endpoint. The short code there is read directly from AppConfig, not from the
     * default-resolved field.
     */
    public String getSearchContext(Agent agent) throws IOException, JSONException {
        SharedPreferences prefs = BaseApplication.getAppPrefs();
        final String username = prefs.getString("username", "");
        final String password = prefs.getString("password", "");

        final AppConfig appConfig = AppConfig.getInstance();
        final String mraUrl = baseUrl + "/account/brand/" + appConfig.getString("mraCustomerShortCode");

        Map<String, String> params = new HashMap<String, String>();
        params.put("email_address", username);
        params.put("password", password);
        if (agent != null) {
            params.put("agent_id", agent.getAgentId());
        }
        try {
            final InputStream inputStream = postForStream(mraUrl, params);
            final String result = StreamUtils.readString(inputStream);
            final JSONObject obj = new JSONObject(result);
            final String status = obj.optString("status", null);
            final String searchContext = obj.optString("search-context", null);
            // Returns the context only when status is "success" and the key is present; optString
            // yields null for a missing key. An AldeVexException also ends in null, while IO and
            // JSON errors propagate.
            if ("success".equals(status) && searchContext != null) {
                return searchContext;
            }
        } catch (AldeVexException e) {
        }
        return null;
    }

    /**
     * Reads the current-rate endpoint for the configured short code and returns interest_rate as a
     * double; a JSON object without that key gives 0, and a body that is not an object makes
     * getAsJsonObject throw.
     */
    public double getMortgageRate() throws AldeVexException, IOException {
        AppConfig config = AppConfig.getInstance();
        String href = baseUrl + "/mortgage/current_rate/" + config.getString("mraCustomerShortCode");
        InputStream inputStream = fetchStream(href);
        String jsonResponse = StreamUtils.readString(inputStream);
        final JsonParser parser = new JsonParser();
        final JsonObject rateJson = parser.parse(jsonResponse).getAsJsonObject();
        if (rateJson != null && rateJson.has("interest_rate")) {
            return rateJson.get("interest_rate").getAsDouble();
        }

        return 0;
    }

    public PartnerAd getPartnerAd(String placement, int width, int height, double latitude1, double longitude1, double latitude2, double longitude2) {
        // Fills, in order, placement, width x height, then the two coordinate pairs; for example,
        // "top", 320, 50 gives .../ad/getad/top/320x50/android/ followed by the four doubles in
        // their String.valueOf form.
        final String adUrl = baseUrl + "/ad/getad/%s/%sx%s/android/%s/%s/%s/%s";
        PartnerAd ad = null;
        try {
            String sUrl = String.format(adUrl, placement, width, height, latitude1, longitude1, latitude2, longitude2);
            ad = fetch(sUrl, new PartnerAdParser());
            // Records the exact request URL on the ad; IO and server failures are printed and
            // leave the result null.
            if (ad != null) {
                ad.setRequestUrl(sUrl);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (AldeVexException e) {
            e.printStackTrace();
        }
        return ad;
    }
}
