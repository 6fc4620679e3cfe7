package com.aldevex.http;

import com.aldevex.config.AppConfig;
import com.aldevex.parsers.ResponseStatusParser;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.ResponseStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ContactHttpService extends BaseHttpService
{
	private AppConfig appConfig;
	
	public ContactHttpService()
	{
		appConfig = AppConfig.getInstance();
	}
	
	/**
	 * Sends a "Contact Us" message to the configured server using an API call.
	 * @param name The descriptive name of the user.
	 * @param email The user's email address.
	 * @param message The user's message to be sent.
	 * @return Returns 'true' if the message was successfully sent to the API,
	 * otherwise 'false' if the message was unsuccessful.
	 * @throws IOException Thrown when the service method is interrupted or a failed network connection occurs.
	 * @throws AldeVexException Thrown by various parsers if the response is malformed, or some other error occurs.
	 */
	public boolean sendContactMessage(String name, String email, String message) throws IOException, AldeVexException
	{
		//--get and validate the URL to send the HTTP request
		final String url = appConfig.getString("mraContactUrl");
		
		if (url == null || url.length() == 0)
		{
			return false;
		}
		
		//--use a map to obtain the HTTP POST parameters
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", name);
		params.put("email_address", email);
		params.put("message", message);
		
		//--send the request using a POST method and parse the return value
		ResponseStatus status = request(url, params, HttpMethod.POST, new ResponseStatusParser());
		
		//--determine and return if the message was successfully sent
		return (status != null) && "success".equals(status.getStatus());
	}
}
