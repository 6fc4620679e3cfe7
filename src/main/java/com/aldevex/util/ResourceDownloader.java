package com.aldevex.util;

import android.content.Context;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Copies app resource XML from the server into private app storage.
 */
public class ResourceDownloader {
	public static final String TAG = ResourceDownloader.class.getSimpleName();

	/**
	 * Downloads a XML file from the server to the device.
	 *
	 * @param resourceName  the resource name (without extension) may be null, in which case "search0" is used.
	 * @param resourceUrlEtag the value sent in the ETag header
	 * @return the resource name used as the file name in local device storage (same as parameter if not empty).
	 * @throws AldeVexException
	 * @throws IOException
	 */
	public static String downloadResourceXml(final Context context, String resourceName, String resourceUrlEtag)
			throws AldeVexException, IOException {

		//default to search0
		if (TextUtils.isEmpty(resourceName)) {
			resourceName = "search0";
		}
		int resourceSize = 0;
		InputStream resourceStream = null;
		// The file name on the device matches the requested resource name plus ".xml".
		String downloadUrlPath = BaseApplication.getBaseMraUrl()+"/customers/app_resource/exampleco/" + resourceName + ".xml";

		BaseHttpService http = BaseHttpService.getInstance();
		Map<String, String> headers = new HashMap<>();
		// The ETag goes out as a request header on a POST request.
		headers.put("ETag", resourceUrlEtag);
		resourceStream = http.request(downloadUrlPath, headers, BaseHttpService.HttpMethod.POST);

		try {
			//always overwrite
			FileOutputStream fos = context.openFileOutput(resourceName + ".xml", Context.MODE_PRIVATE);
			try {
				byte[] transferBuffer = new byte[1024];
				int downloadedBytes = 0;
				// Copies in 1 KB chunks until read returns -1 (or 0). resourceSize only feeds the log
				// line.
				while((downloadedBytes = resourceStream.read(transferBuffer)) > 0) {
					fos.write(transferBuffer, 0, downloadedBytes);
					resourceSize += downloadedBytes;
				}
			} finally {
				fos.close();
			}
		} finally {
			resourceStream.close();
		}
		Logger.log(TAG, "Finished downloading " + resourceName + " which was " + resourceSize + " bytes");
		return resourceName;
	}
}
