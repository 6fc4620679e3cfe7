package com.aldevex.http;

import android.text.TextUtils;

import com.aldevex.config.AppConfig;
import com.aldevex.parsers.ResponseStatusParser;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.ResponseStatus;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FeedbackHttpService extends BaseHttpService
{
	private AppConfig appConfig;
	
	public FeedbackHttpService()
	{
		appConfig = AppConfig.getInstance();
	}
	
	/**
	 * Sends app feedback to the configured feedback API.
	 * @param feedback The user's feedback text to be sent.
	 * @return Returns 'true' if the feedback was successfully sent to the API,
	 * otherwise 'false' if the feedback was unsuccessful.
	 * @throws IOException Thrown when the service method is interrupted or a failed network connection occurs.
	 * @throws AldeVexException Thrown by various parsers if the response is malformed, or some other error occurs.
	 */
	public boolean sendFeedback(String feedback) throws IOException, AldeVexException
	{
		//--get and validate the URL to send the HTTP request
		final String url = appConfig.getString("mraAppFeedbackUrl");
		
		if (TextUtils.isEmpty(url))
		{
			Logger.e("FeedbackHttpApi", "App feedback URL is not defined in the configuration file");
			return false;
		}
		
		//--use a map to obtain the HTTP POST parameters
		Map<String, String> params = new HashMap<String, String>();
		params.put("feedback", feedback);
		
		//--send the request using a POST method and parse the return value
		ResponseStatus status = request(url, params, HttpMethod.POST, new ResponseStatusParser());

		//--determine and return if the feedback was successfully sent
		return (status != null) && "success".equalsIgnoreCase(status.getStatus());
	}
}
