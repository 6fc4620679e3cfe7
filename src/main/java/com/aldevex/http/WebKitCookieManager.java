/*
 * Routes java.net cookie handling into the process-wide WebKit cookie store, so cookies from HTTP
 * responses and cookies used by WebViews form one set. put copies Set-Cookie headers into that
 * store, get and getCookieHeader read them back as a single Cookie string, and clearCookies
 * empties it unless session cookies are being kept.
 */
package com.aldevex.http;

import android.os.Build;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebKitCookieManager extends CookieManager {

    private android.webkit.CookieManager webKitCookies = android.webkit.CookieManager.getInstance();
    private boolean keepSessionCookies = false;

    /**
     * Creates a new CookieManager backed by the WebKit cookie store.
     */
    public WebKitCookieManager() {
        this(null, null);
    }

    /**
     * Creates a new CookieManager backed by the WebKit cookie store.
     *
     * @param store  ignored; cookies are kept in the WebKit cookie store
     * @param policy the <code>CookiePolicy</code> passed to the superclass
     */
    public WebKitCookieManager(CookieStore store, CookiePolicy policy) {
        // The store argument is dropped: passing null makes the superclass create its own
        // in-memory store, which put and get bypass.
        super(null, policy);
    }

    public void setKeepSessionCookies(boolean enable) {
        // Read only by clearCookies, and a forced clear ignores it.
        this.keepSessionCookies = enable;
    }

    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        if (uri == null || responseHeaders == null) {
            return;
        }

        String url = uri.toString();

        for (String headerKey : responseHeaders.keySet()) {
            if (isSetCookieHeader(headerKey)) {
                List<String> cookies = responseHeaders.get(headerKey);

                // Each value of every Set-Cookie or Set-Cookie2 header, matched
                // case-insensitively, is stored under the full URI string.
                for (String cookie : cookies) {
                    webKitCookies.setCookie(url, cookie);
                }
            }
        }
    }

    public String getCookieHeader(URI uri) {
        String url = uri.toString();
        return webKitCookies.getCookie(url);
    }

    public void clearCookies(boolean force) {
        if (force || !keepSessionCookies) {
            // removeAllCookies exists from API 21 and runs here without a callback; older releases
            // use removeAllCookie.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webKitCookies.removeAllCookies(null);
            } else {
                webKitCookies.removeAllCookie();
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
        // Null arguments throw IllegalArgumentException, while a URL with no cookies yields an
        // empty map instead of a Cookie entry.
        if (uri == null || headers == null) {
            throw new IllegalArgumentException("Argument is null");
        }
        String url = uri.toString();

        Map<String, List<String>> cookieHeaders = new HashMap<String, List<String>>();
        String cookies = webKitCookies.getCookie(url);

        if (cookies != null) {
            cookieHeaders.put("Cookie", Collections.singletonList(cookies));
        }

        return cookieHeaders;
    }

    @Override
    public CookieStore getCookieStore() {
        // No CookieStore backs this manager, so asking for one throws.
        throw new UnsupportedOperationException();
    }

    private boolean isSetCookieHeader(String headerKey) {
        return "Set-Cookie".equalsIgnoreCase(headerKey)
                || "Set-Cookie2".equalsIgnoreCase(headerKey);
    }
}
