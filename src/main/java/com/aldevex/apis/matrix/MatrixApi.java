package com.aldevex.apis.matrix;

import android.text.TextUtils;

import com.aldevex.apis.StreamUtils;
import com.aldevex.apis.mra.MraApiService;
import com.aldevex.apis.mra.parsers.ImageUpdateParser;
import com.aldevex.apis.mra.parsers.StringListParser;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.ApiTypeResultList;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Matrix calls of the MLS API: auto email matches, contact deletion and saving a listing to a
 * cart.
 */
public class MatrixApi extends MraApiService
{
    private static MatrixApi instance = null;

    public static MatrixApi getInstance()
    {
        if (instance == null)
        {
            instance = new MatrixApi();
        }
        return instance;
    }

    /**
     * GET {base}/mlsapi/autoEmails/{code}/results/{autoEmailId}, answered with a bare JSON array
     * of listing ids.
     */
    public List<String> getMatchingPropertyIds(String autoEmailId) throws AldeVexException, IOException
    {
        ApiTypeResultList<String> results = fetch(mlsApiUrl + "autoEmails/" + shortCode + "/results/" + autoEmailId, new StringListParser());
        if (results != null)
        {
            return results.getResultList();
        }

        return new ArrayList<String>();
    }

    /**
     * POST {base}/mlsapi/contacts/{code}/delete/{contactId}; the response body is ignored.
     */
    public void deleteContact(String contactId) throws AldeVexException, IOException
    {
        send(mlsApiUrl + "contacts/" + shortCode + "/delete/" + contactId, new HashMap<String, String>(), HttpMethod.POST);
    }

    /**
     * POST {base}/mlsapi/generalCarts/{code}/add, form ListingKey and, when given, CartID and
     * ContactID (a contact's cart). A 409 answer, with the body
     * {"error-messages":[str..],"success":false}, means the listing does not fit the cart's
     * property type and throws a cross cart MatrixApiException.
     */
    public void saveToCart(String listingKey, String contactId, String cartId) throws AldeVexException, IOException
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("ListingKey", listingKey);
        if (!TextUtils.isEmpty(cartId))
        {
            params.put("CartID", cartId);
        }
        if (!TextUtils.isEmpty(contactId))
        {
            params.put("ContactID", contactId);
        }

        HttpURLConnection conn = createConnection(new URL(mlsApiUrl + "generalCarts/" + shortCode + "/add"), HttpMethod.POST);
        byte[] body = encodeParams(params).getBytes();
        conn.setFixedLengthStreamingMode(body.length);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        OutputStream out = new BufferedOutputStream(conn.getOutputStream());
        try
        {
            out.write(body);
            out.close();
        }
        catch (IOException e)
        {
            try
            {
                out.close();
            }
            catch (IOException ignored)
            {
            }
            conn.disconnect();
            throw e;
        }

        if (conn.getResponseCode() == HttpURLConnection.HTTP_CONFLICT)
        {
            String error = StreamUtils.readToString(conn.getErrorStream());
            throw new MatrixApiException(HttpURLConnection.HTTP_CONFLICT, new ImageUpdateParser().parseImageUpdateJson(error).getErrorMessage());
        }
        readResponse(conn);
    }
}
