package com.aldevex.http;

import com.aldevex.BaseApplication;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.ResponseStatus;
import com.aldevex.parsers.ResponseStatusParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The favorites API of the app's server (base_mra_url): POST /favorites/add or /favorites/remove
 * with the account's username and password, the listing's type (provider) id and listing id.
 * The server answers {"status": "success"} or {"status": "error", "error": message}.
 */
public class ApiClient extends BaseHttpService
{
    public ApiClient()
    {
    }

    public ResponseStatus addFavorite(String username, String password, int typeId, String listingId)
            throws IOException, AldeVexException
    {
        return sendFavorite("add", username, password, typeId, listingId);
    }

    public ResponseStatus removeFavorite(String username, String password, int typeId, String listingId)
            throws IOException, AldeVexException
    {
        return sendFavorite("remove", username, password, typeId, listingId);
    }

    private ResponseStatus sendFavorite(String action, String username, String password, int typeId, String listingId)
            throws IOException, AldeVexException
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("password", password);
        params.put("type_id", String.valueOf(typeId));
        params.put("listing_id", listingId);
        return request(BaseApplication.getBaseMraUrl() + "/favorites/" + action, params, HttpMethod.POST, new ResponseStatusParser());
    }
}
