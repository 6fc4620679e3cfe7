/*
 * Static helpers for the HTTP services: a header map describing the device, app and theme, a host
 * check against a fixed pattern, and stream helpers that copy a response into memory or into one
 * string. Nothing is cached, and buildHeaders reads AppConfig and the given preferences on every
 * call.
 */
package com.aldevex.http;

import android.content.SharedPreferences;

import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.util.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class HttpUtils
{
    private static final String TAG = "i";
    
    /**
     * Builds and returns a set of headers used during HTTP requests.
     * @return
     */
    public static Map<String, String> buildHeaders(SharedPreferences appPrefs)
    {
        AppConfig config = AppConfig.getInstance();
    
        Map<String, String> headers = new HashMap<String, String>();
    
        headers.put("User-Agent", config.getString("mraUserAgent"));
        headers.put("X-Device-Model", android.os.Build.MODEL);
        headers.put("X-Device-Type", BaseApplication.isTablet() ? "tablet" : "phone");
        headers.put("X-Device-Version", android.os.Build.VERSION.RELEASE);
        // A missing deviceId preference sends an empty X-Udid header rather than leaving the
        // header out.
        headers.put("X-Udid", appPrefs.getString("deviceId", ""));
        headers.put("X-App-Name", config.getAppName());
        // For example, version name 2.1 and version code 34 give "2.1 (34)".
        headers.put("X-App-Version", BaseApplication.getVersionName() + " (" + BaseApplication.getVersionCode() + ")");
        headers.put("X-App-Theme", config.getTheme());
    
        return headers;
    }

    /**
     * Returns whether or not <code>serverUrl</code> is a trusted/authenticated domain.
     * @param serverUrl The URL of the server to check.
     */
    public static boolean isTrustedServer(String serverUrl)
    {
        boolean isTrusted = false;

        try
        {
            // getHost is null for host-less URIs such as "/search", and a malformed URI lands in
            // the catch below; both cases return false.
            String host = new URI(serverUrl).getHost();
            
            // String.matches needs the whole host to fit one alternative, and each alternative is
            // anchored at its end; for example, "api.localhost" fits the last branch.
            isTrusted = host != null && host.matches("(.*\\.vendorsite\\.example$)|" +
                                     "(.*\\.partnerhost\\.example$)|" +
                                     "(192\\.168\\.88\\.86$)|" +
                                     "(10\\.0\\.2\\.2$)|" +
                                     "(.*localhost$)");
        }
        catch (URISyntaxException e)
        {
            e.printStackTrace();
        }
        
        Logger.d(TAG, "isTrustedServer? " + isTrusted);
    
        return isTrusted;
    }

    /**
     * Copies the rest of the stream into memory in 1024-byte chunks and returns a resettable
     * ByteArrayInputStream over the bytes; the source stream is not closed.
     */
    public static InputStream readAllBytes(InputStream input) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;

        while ((count = input.read(buffer)) > -1)
        {
            output.write(buffer, 0, count);
        }

        output.flush();

        return new ByteArrayInputStream(output.toByteArray());
    }

    public static InputStream wrapStream(InputStream input) throws IOException
    {
        return input == null ? null : readAllBytes(input);
    }

    public static String readStreamToString(InputStream inputStream) {
		StringBuilder s = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			// readLine drops line breaks, so lines are joined with nothing between them: "a\nb"
			// becomes "ab".
			while((line = reader.readLine()) != null) {
				s.append(line);
			}
		}
		catch(IOException e) {
			e.printStackTrace();
			// A read failure discards any partial text and returns an empty string instead of
			// throwing.
			return "";
		}
		finally {
			try {
				// Closing the reader also closes inputStream, so the caller cannot read it
				// afterwards.
				if(null!=reader)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return s.toString();
	}
}
