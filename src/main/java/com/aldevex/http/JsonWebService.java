package com.aldevex.http;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONTokener;

public abstract class JsonWebService<ParamType, ResultType> extends BaseWebService
{
	/**
	 * @see BaseWebService#readResponse(HttpURLConnection, InputStream).
	 * Attempts to parse a <code>JSONTokener</code> from the specified stream.
	 */
	@Override
	protected Object readResponse(HttpURLConnection connection, InputStream inputStream) throws IOException
	{
		return readJsonResponse(connection, inputStream);
	}
	
	protected JSONTokener readJsonResponse(HttpURLConnection connection, InputStream inputStream) throws IOException
	{
		//--temporary buffer for reading data from the input stream
		final byte[] buffer = new byte[4096];
		int bytesRead;
		JSONTokener jsonTokener = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		//--read web service response from the input stream
		while (!isCancelled() && (bytesRead = inputStream.read(buffer)) > 0)
		{
			baos.write(buffer, 0, bytesRead);
		}

		if (!isCancelled() && baos.size() > 0)
		{
			//--an empty response after trimming is treated as an error
			String mraResponse = new String(baos.toByteArray(), "UTF-8").trim();

			if (!TextUtils.isEmpty(mraResponse))
			{
				jsonTokener = new JSONTokener(mraResponse);
			}
			else
			{
				throw new IOException("Web service did not return any JSON data");
			}
		}
		
		return jsonTokener;
	}
}
