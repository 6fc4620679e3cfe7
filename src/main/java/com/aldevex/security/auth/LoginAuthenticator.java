/*
 * Sends a username and password to the configured login URL and reads the whole reply into one
 * string. That string is parsed twice: once into a Login, which is handed to
 * SessionManager.saveFavorites when its status is "success", and once into the AgentInfo that is
 * returned. authenticate then turns any agent status other than "success" into an
 * AldeVexException.
 */
package com.aldevex.security.auth;

import android.text.TextUtils;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.favorites.SessionManager;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtils;
import com.aldevex.apis.mra.parsers.AgentInfoParser;
import com.aldevex.config.AppConfig;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.Login;
import com.aldevex.parsers.LoginParser;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LoginAuthenticator
{
	private static final String logTag = "a";

	/**
	 * Returns the agent info only when its status is exactly "success" (a null status counts as
	 * failure); otherwise it throws with the server's error message, or with the fixed fallback
	 * text when that message is empty.
	 */
	public AgentInfo authenticate(String username, String password) throws AldeVexException, IOException
	{
		Logger.debug(logTag, "Authenticating user now...");

		AgentInfo agentInfo = requestLogin(username, password);

		//evaluate the server status for the login...
		if(!"success".equals(agentInfo.getStatus()))
		{
			String errorMessage = agentInfo.getErrorMessage();
			if(TextUtils.isEmpty(errorMessage))
			{
				errorMessage = "There was an error while attempting to authenticate your account.";
			}

			throw new AldeVexException(errorMessage);
		}

		return agentInfo;
	}

	/**
	 * Protected, so a subclass can replace the network call. The reply is read fully into a string
	 * so both parsers can work on the same body.
	 */
	protected AgentInfo requestLogin(String username, String password) throws IOException, AldeVexException
	{
		//request and parse the login
		String url = AppConfig.getInstance().getString("mraVerifyLoginUrl");
		Map<String, String> params = new HashMap<String, String>();
		// Credentials are sent only when both are non-empty; if either is empty, the request goes
		// out with no parameters and the server's reply decides the outcome.
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password))
		{
			params.put("username", username);
			params.put("password", password);
		}

		String result = HttpUtils.readStreamToString(BaseHttpService.getInstance().requestStream(url, params));
		//save the login status
		Login login = new LoginParser().parse(result);

		// The null check covers a parse that yields no Login. The save happens before authenticate
		// checks the AgentInfo status, so it still takes place when that later check throws.
		if (null != login && "success".equals(login.getStatus()))
		{
			SessionManager.saveFavorites(login);
		}

		//return agentInfo
		return new AgentInfoParser().parseAgentJson(result);
	}
}
