/*
 * Requests run along one path: a public entry point builds the URL or body, openConnection checks
 * the network, picks the proxy and adds the app headers, writeBody sends any body, readResponse
 * turns the status into success or an exception, and parseResponse hands the body to a
 * ResponseHandler and closes it. Most public methods only forward to sendRequest or openStream
 * under another name. Two pieces of static state are shared by every instance: a lazily built
 * singleton and one cookie manager. The cookie manager is installed as the process-wide
 * CookieHandler the first time any service is constructed.
 */
package com.aldevex.http;

import com.aldevex.AppResources;
import com.aldevex.BaseApplication;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.exceptions.NoNetworkException;
import com.aldevex.http.exceptions.NotFoundException;
import com.aldevex.http.exceptions.ServerException;
import com.aldevex.http.exceptions.UnauthorizedException;
import com.aldevex.util.DevToolProxy;
import com.aldevex.util.NetworkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain HttpURLConnection client. Every request carries the standard app headers
 * (addRequestHeaders), cookies live in the WebKit cookie store, and a non-2xx status becomes an
 * AldeVexException: 401 UnauthorizedException, 404 NotFoundException, anything else
 * ServerException.
 */
public class BaseHttpService
{
    public enum HttpMethod
    {
        GET, POST, DELETE
    }

    /**
     * Built on first getInstance call; it uses the form-encoded content type.
     */
    private static BaseHttpService instance;
    /**
     * Installed as the JVM default CookieHandler, so every HttpURLConnection in the process reads
     * and writes cookies through it, not only this class's connections.
     */
    private static WebKitCookieManager cookieManager;

    /**
     * Decides how non-GET parameters are encoded in the body; query strings are always
     * form-encoded whatever this is.
     */
    private final ContentType contentType;

    public static synchronized BaseHttpService getInstance()
    {
        if (instance == null)
        {
            instance = new BaseHttpService();
        }
        return instance;
    }

    /**
     * Returns a service that sends request parameters as a body of the given type.
     */
    public static BaseHttpService forContentType(ContentType contentType)
    {
        // A new instance on each call; the shared singleton is not reused or changed.
        return new BaseHttpService(contentType);
    }

    public static void resetCookies(boolean force)
    {
        getCookieManager().clearCookies(force);
    }

    /**
     * Synchronized so two threads constructing services at once cannot create and install two
     * different managers.
     */
    private static synchronized WebKitCookieManager getCookieManager()
    {
        if (cookieManager == null)
        {
            cookieManager = new WebKitCookieManager();
            CookieHandler.setDefault(cookieManager);
        }
        return cookieManager;
    }

    protected BaseHttpService()
    {
        this(ContentType.FORM_URL_ENCODED);
    }

    protected BaseHttpService(ContentType contentType)
    {
        this.contentType = contentType;
        // Called only for its side effect, making sure cookies are handled before this instance
        // sends its first request.
        getCookieManager();
    }

    /**
     * The handler's result is cast to whatever type the caller assigns it to; the response stream
     * is closed once parsing finishes or fails.
     */
    public <T> T sendRequest(String url, Map<String, ?> params, HttpMethod method, ResponseHandler<?> handler) throws IOException, AldeVexException
    {
        return parseResponse(openStream(url, params, method), handler);
    }

    public <T> T request(String url, Map<String, String> params, HttpMethod method, ResponseHandler<?> handler) throws IOException, AldeVexException
    {
        return sendRequest(url, params, method, handler);
    }

    public <T> T fetchWithParams(String url, Map<String, ?> params, ResponseHandler<?> handler) throws IOException, AldeVexException
    {
        return sendRequest(url, params, HttpMethod.GET, handler);
    }

    public <T> T fetchParsed(String url, Map<String, ?> params, ResponseHandler<?> handler) throws IOException, AldeVexException
    {
        return fetchWithParams(url, params, handler);
    }

    public <T> T fetch(String url, ResponseHandler<?> handler) throws IOException, AldeVexException
    {
        return sendRequest(url, null, HttpMethod.GET, handler);
    }

    public <T> T request(String url, ResponseHandler<?> handler) throws IOException, AldeVexException
    {
        return fetch(url, handler);
    }

    /**
     * The response body is opened only to check the status, then closed unread.
     */
    public void send(String url, Map<String, String> params, HttpMethod method) throws IOException, AldeVexException
    {
        openStream(url, params, method).close();
    }

    public void post(String url, Map<String, String> params) throws IOException, AldeVexException
    {
        send(url, params, HttpMethod.POST);
    }

    /**
     * GET sends params in the query string; other methods send them as the body, encoded in this
     * service's content type.
     */
    public InputStream openStream(String url, Map<String, ?> params, HttpMethod method) throws IOException, AldeVexException
    {
        // For GET, null params give a bare URL, but an empty map still appends a lone "?".
        if (method == HttpMethod.GET)
        {
            return executeRequest(url, "", method, params, null, null);
        }
        // Null params still produce a body: encodeParams returns "", so a zero-length body is
        // written.
        return executeRequest(url, "", method, null, null, buildRequestBody(params));
    }

    public InputStream openStream(String url) throws IOException, AldeVexException
    {
        return openStream(url, null, HttpMethod.GET);
    }

    public InputStream fetchStream(String url) throws IOException, AldeVexException
    {
        return openStream(url);
    }

    public InputStream get(String url) throws IOException, AldeVexException
    {
        return openStream(url);
    }

    public InputStream getInputStream(String url) throws IOException, AldeVexException
    {
        return openStream(url);
    }

    public InputStream postForStream(String url, Map<String, String> params) throws IOException, AldeVexException
    {
        return openStream(url, params, HttpMethod.POST);
    }

    public InputStream requestStream(String url, Map<String, String> params) throws IOException, AldeVexException
    {
        return postForStream(url, params);
    }

    /**
     * Sends a request without a body; the map holds request headers.
     */
    public InputStream request(String url, Map<String, String> headers, HttpMethod method) throws IOException, AldeVexException
    {
        return executeRequest(url, "", method, null, headers, null);
    }

    /**
     * The URL is baseUrl + urlSuffix, followed by "?" and the form-encoded queryParams when they
     * are given. Headers and body are optional.
     */
    protected InputStream executeRequest(String baseUrl, String urlSuffix, HttpMethod method, Map<String, ?> queryParams,
            Map<String, String> headers, String body) throws IOException, AldeVexException
    {
        String url = baseUrl + urlSuffix;
        if (queryParams != null)
        {
            url += "?" + encodeParams(queryParams);
        }

        HttpURLConnection connection = openConnection(new URL(url), method);
        // These are applied after addRequestHeaders, so a caller header with the same name
        // replaces the standard one.
        if (headers != null)
        {
            for (Map.Entry<String, String> header : headers.entrySet())
            {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (body != null)
        {
            writeBody(connection, body);
        }
        return readResponse(connection);
    }

    /**
     * Uploads data as the single file part paramName of a multipart/form-data POST, reporting the
     * share written so far (0..1) to the listener.
     */
    public <T> T uploadImage(String url, String paramName, byte[] data, ResponseHandler<?> handler, UploadProgressListener listener)
            throws IOException, AldeVexException
    {
        // The boundary only has to be absent from the payload; a millisecond timestamp makes a
        // collision unlikely, not impossible.
        String boundary = "----" + System.currentTimeMillis();
        byte[] head = ("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + paramName + "\"; filename=\"" + paramName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");

        HttpURLConnection connection = openConnection(new URL(url), HttpMethod.POST);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // The declared length must match the bytes written exactly, so head, data and tail are all
        // measured before anything is sent.
        connection.setFixedLengthStreamingMode(head.length + data.length + tail.length);

        OutputStream out = connection.getOutputStream();
        try
        {
            out.write(head);
            for (int offset = 0; offset < data.length; offset += 4096)
            {
                int count = Math.min(4096, data.length - offset);
                out.write(data, offset, count);
                // Example: 10000 bytes are written as 4096, 4096 and 1808, reporting 0.4096,
                // 0.8192 and 1.0. With empty data the listener is never called.
                listener.onProgress((double) (offset + count) / data.length);
            }
            out.write(tail);
        }
        finally
        {
            out.close();
        }

        return parseResponse(readResponse(connection), handler);
    }

    protected HttpURLConnection openConnection(URL url, HttpMethod method) throws IOException
    {
        // Checked before any connection is opened, so an offline device fails at once with a
        // NoNetworkException instead of a socket timeout.
        if (!NetworkUtil.isNetworkAvailable())
        {
            throw new NoNetworkException(BaseApplication.getAppResources().getString(AppResources.StringResources.no_internet_connection));
        }

        // The developer tool's proxy, once set, carries the calls.
        HttpURLConnection connection;
        if (DevToolProxy.isProxyConfigured())
        {
            connection = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(DevToolProxy.getProxyHost(), DevToolProxy.getProxyPort())));
            // Only HTTPS connections take the proxy's socket factory; plain HTTP goes through the
            // proxy unchanged.
            if (connection instanceof HttpsURLConnection)
            {
                ((HttpsURLConnection) connection).setSSLSocketFactory(DevToolProxy.getProxySocketFactory());
            }
        }
        else
        {
            connection = (HttpURLConnection) url.openConnection();
        }
        connection.setRequestMethod(method.name());
        // Output is enabled for POST and DELETE, so writeBody can open the connection's output
        // stream.
        connection.setDoOutput(method != HttpMethod.GET);
        // Header values come from the app preferences on every call, so a change to the
        // preferences affects the next request.
        addRequestHeaders(connection);
        return connection;
    }

    protected HttpURLConnection createConnection(URL url, HttpMethod method) throws IOException
    {
        return openConnection(url, method);
    }

    protected void addRequestHeaders(HttpURLConnection connection)
    {
        for (Map.Entry<String, String> header : HttpUtils.buildHeaders(BaseApplication.getAppPrefs()).entrySet())
        {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
    }

    protected void writeBody(HttpURLConnection connection, String body) throws IOException
    {
        byte[] bytes = body.getBytes("UTF-8");
        // Set after the caller's headers, so any Content-Type passed in a headers map is replaced
        // here.
        connection.setRequestProperty("Content-Type", contentType.getMimeType() + "; charset=UTF-8");
        // The length is in UTF-8 bytes, not characters: "é" counts as 2.
        connection.setFixedLengthStreamingMode(bytes.length);

        OutputStream out = connection.getOutputStream();
        try
        {
            out.write(bytes);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Returns the response body, or throws for a non-2xx status with the server's own message in the
     * error body, or else the server_unavailable text, as the message.
     */
    protected InputStream readResponse(HttpURLConnection connection) throws IOException, AldeVexException
    {
        int status = connection.getResponseCode();
        // getErrorStream is normally null on success, and may be null on failure when the server
        // sent no body; both cases pass "" on.
        InputStream errorStream = connection.getErrorStream();
        // Reading the error body here consumes it before the exception is thrown, so callers never
        // see it.
        checkStatus(status, errorStream != null ? HttpUtils.readStreamToString(errorStream) : "");
        // Reached only for a 2xx status; for other statuses checkStatus has already thrown.
        return connection.getInputStream();
    }

    protected InputStream getResponseStream(HttpURLConnection connection) throws IOException, AldeVexException
    {
        return readResponse(connection);
    }

    /**
     * Throws like readResponse, but leaves the error body unread for the caller.
     */
    protected void checkResponse(HttpURLConnection connection) throws IOException, AldeVexException
    {
        // With an empty body, serverMessage always falls back to the server_unavailable text.
        checkStatus(connection.getResponseCode(), "");
    }

    private static void checkStatus(int status, String errorBody) throws AldeVexException
    {
        // Every 2xx code counts as success, including 204 with no body.
        if (status >= 200 && status < 300)
        {
            return;
        }

        String message = serverMessage(errorBody);
        // For example, a 403 falls past both checks and becomes a ServerException.
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED)
        {
            throw new UnauthorizedException(message);
        }
        if (status == HttpURLConnection.HTTP_NOT_FOUND)
        {
            throw new NotFoundException(message);
        }
        throw new ServerException(message);
    }

    /**
     * The server's own message in an error body ("error_message", or the first of "error-messages"),
     * or else the server_unavailable text.
     */
    private static String serverMessage(String errorBody)
    {
        try
        {
            // An empty or non-JSON body throws here and goes to the fallback.
            JSONObject error = new JSONObject(errorBody);
            JSONArray messages = error.optJSONArray("error-messages");
            // "error_message" wins when present. Example: {"error-messages":["Bad id"]} has no
            // "error_message", so the first array entry "Bad id" is used. A present but empty
            // "error_message" still ends at the fallback.
            String message = error.optString("error_message", messages != null ? messages.optString(0) : "");
            if (!message.isEmpty())
            {
                return message;
            }
        }
        catch (JSONException e)
        {
            // no JSON body: the plain text
        }
        return BaseApplication.getAppResources().getString(AppResources.StringResources.server_unavailable);
    }

    protected <T> T parseResponse(InputStream inputStream, ResponseHandler<?> handler) throws IOException, AldeVexException
    {
        try
        {
            // The handler reads the open stream directly; it must not close it, because the
            // finally block does that whether parsing succeeds or throws.
            return (T) handler.parse(inputStream);
        }
        finally
        {
            inputStream.close();
        }
    }

    protected void storeCookies(HttpURLConnection connection) throws IOException
    {
        // Stores a response's Set-Cookie headers explicitly under the connection's URL, in the
        // same manager the default CookieHandler uses.
        getCookieManager().put(URI.create(connection.getURL().toString()), connection.getHeaderFields());
    }

    protected String encodeParams(Map<String, ?> params) throws UnsupportedEncodingException
    {
        return encodeParams(params, ContentType.FORM_URL_ENCODED);
    }

    /**
     * A null map gives an empty string.
     */
    protected String encodeParams(Map<String, ?> params, ContentType type) throws UnsupportedEncodingException
    {
        if (params == null)
        {
            return "";
        }
        if (type == ContentType.JSON)
        {
            // The JSON form keeps each value's JSON type, while the form encoding below turns
            // every value into a string.
            return new JSONObject(params).toString();
        }

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, ?> param : params.entrySet())
        {
            if (builder.length() > 0)
            {
                builder.append('&');
            }
            // Keys and values are percent-encoded in UTF-8, and a null value becomes the text
            // "null". Example: {"app":"android","rid":"1,2"} gives "app=android&rid=1%2C2"; the
            // order follows the map's iteration order.
            builder.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        return builder.toString();
    }

    protected String buildRequestBody(Map<String, ?> params) throws UnsupportedEncodingException
    {
        return encodeParams(params, contentType);
    }
}
