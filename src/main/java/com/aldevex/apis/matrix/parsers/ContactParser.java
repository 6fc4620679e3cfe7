package com.aldevex.apis.matrix.parsers;

import com.aldevex.apis.IMraContact;
import com.aldevex.apis.StreamUtils;
import com.aldevex.apis.matrix.MatrixContact;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseHandler;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contact is {"ContactID":str,"FirstName":str,"LastName":str,"Email":str,"PhoneHome":str,
 * "PhoneOffice":str,"PhoneMobile":str}; a contact list is a bare JSON array of them.
 */
public class ContactParser implements ResponseHandler<IMraContact>
{
    private static final String TAG = "ContactParser";

    public ContactParser()
    {
    }

    /**
     * Returns null when the body is not a JSON object. Absent fields read as "".
     */
    @Override
    public IMraContact parse(InputStream inputStream) throws IOException, AldeVexException
    {
        try
        {
            return toContact(new JSONObject(StreamUtils.readToString(inputStream)));
        }
        catch (JSONException e)
        {
            Logger.e(TAG, "Error converting JSON to contact", e);
            return null;
        }
    }

    /**
     * On failure it returns the contacts read so far, and never a null list.
     */
    public ApiTypeResultList<IMraContact> parseList(InputStream inputStream)
    {
        List<IMraContact> contacts = new ArrayList<IMraContact>();
        try
        {
            JSONArray arr = new JSONArray(StreamUtils.readToString(inputStream));
            for (int i = 0; i < arr.length(); i++)
            {
                contacts.add(toContact(arr.getJSONObject(i)));
            }
        }
        catch (JSONException e)
        {
            Logger.e(TAG, "Error converting JSON to contact list", e);
        }
        return new ApiTypeResultList<IMraContact>(contacts);
    }

    private IMraContact toContact(JSONObject jobj)
    {
        return new MatrixContact(jobj.optString("ContactID"), jobj.optString("FirstName"),
                jobj.optString("LastName"), jobj.optString("Email"), jobj.optString("PhoneHome"),
                jobj.optString("PhoneOffice"), jobj.optString("PhoneMobile"));
    }
}
