/*
 * Base for response handlers that read a whole HTTP body as one JSON object; subclasses implement
 * parse and call readJson.
 */
package com.aldevex.chat.response;

import android.text.TextUtils;

import com.aldevex.AppResources;
import com.aldevex.BaseApplication;
import com.aldevex.http.HttpUtils;
import com.aldevex.http.ResponseHandler;
import com.aldevex.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResponseParser<Output> implements ResponseHandler<Output> {

    private static final String TAG = "a";

    public static JSONObject readJson(InputStream inputStream) throws IOException {
        // The stream is replaced by the one HttpUtils.readAllBytes returns and is then copied out
        // in 4096-byte chunks.
        inputStream = HttpUtils.readAllBytes(inputStream);
        String str = null;
        byte[] buffer = new byte[4096];
        JSONObject json = null;
        int bytesRead;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while ((bytesRead = inputStream.read(buffer)) > 0) {
            baos.write(buffer, 0, bytesRead);
        }

        // An empty body returns null instead of throwing.
        if (baos.size() > 0) {
            str = new String(baos.toByteArray(), "UTF-8").trim();

            // The whole trimmed response is logged.
            Logger.log(TAG, "Response: " + str);

            // blank response after trimming
            if (TextUtils.isEmpty(str)) {
                // A body made only of whitespace fails with one server error message.
                throw new IOException(BaseApplication.getInstance().getString(AppResources.StringResources.error_server_code_4));
            }

            try {
                json = new JSONObject(str);
            } catch (JSONException e) {
                // Text that is not a JSON object, including a top-level array, fails with a
                // different server error message.
                throw new IOException(BaseApplication.getInstance().getString(AppResources.StringResources.error_server_code_5));
            }
        }

        return json;
    }
}
