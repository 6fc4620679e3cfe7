package com.aldevex.http;

import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.Login;
import com.aldevex.parsers.LoginParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Signs a saved user in at the login URL of the brand config (mraVerifyLoginUrl).
 */
public class LoginWebService extends BaseHttpService
{
    /**
     * Returns null when the answer is not a login.
     */
    public Login login(String username, String password) throws IOException, AldeVexException
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("password", password);

        String url = AppConfig.getInstance().getString("mraVerifyLoginUrl");
        return new LoginParser().parse(HttpUtils.readStreamToString(postForStream(url, params)));
    }
}
