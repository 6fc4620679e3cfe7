package com.aldevex.apis;

import com.aldevex.apis.matrix.MatrixApi;
import com.aldevex.apis.matrix.MatrixApiException;
import com.aldevex.apis.mra.MraApiService;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.HttpUtils;
import com.aldevex.search.HomeAnnotation;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stream helpers, and the MLS account calls and settings that MraApiService has no method for.
 * The contact and cart settings are brand config booleans, false when absent.
 */
public class StreamUtils
{
    private static StreamUtils instance = null;

    public static StreamUtils getInstance()
    {
        if (instance == null)
        {
            instance = new StreamUtils();
        }
        return instance;
    }

    /**
     * Reads the whole stream as text, with line breaks dropped. A read error gives empty text.
     */
    public static String readToString(InputStream inputStream)
    {
        return HttpUtils.readStreamToString(inputStream);
    }

    public static String readString(InputStream inputStream)
    {
        return HttpUtils.readStreamToString(inputStream);
    }

    /**
     * The HTTP status of a refused Matrix API call, else -1.
     */
    public static int getErrorCode(Exception ex)
    {
        if (ex instanceof MatrixApiException)
        {
            return ((MatrixApiException) ex).getErrorCode();
        }
        return -1;
    }

    public boolean canDeleteContacts()
    {
        return AppConfig.getInstance().getBoolean("mraContactDeleteEnabled");
    }

    public boolean isPrimaryPhoneRequired()
    {
        return AppConfig.getInstance().getBoolean("mraContactPrimaryPhoneRequired");
    }

    public boolean isEmailRequired()
    {
        return AppConfig.getInstance().getBoolean("mraContactEmailRequired");
    }

    public boolean isPagingEnabled()
    {
        return AppConfig.getInstance().getBoolean("mraCartPagingEnabled");
    }

    public void deleteContact(String contactId) throws AldeVexException, IOException
    {
        MatrixApi.getInstance().deleteContact(contactId);
    }

    /**
     * Saves the listing with the given key; the annotation itself is not sent.
     */
    public void saveToCart(HomeAnnotation annotation, String listingKey, String contactId, String cartId)
            throws AldeVexException, IOException
    {
        MatrixApi.getInstance().saveToCart(listingKey, contactId, cartId);
    }

    /**
     * POST {base}{url} with the JSON body {"order":order}.
     */
    public void savePhotoOrder(String url, String order) throws AldeVexException, IOException
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("order", order);
        MraApiService.getInstance().postJson(url, params);
    }
}
