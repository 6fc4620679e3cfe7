/*
 * Reads a photo-options response into a PhotoOptions holding the image list, the title and
 * description field settings, the action URLs and the upload-dialog setup. The top-level method
 * builds the object from the images and the two fields, then passes it through two helpers that
 * fill in further settings and return it. Helpers throw JSONException on required keys that are
 * missing, and the top-level catch logs the error. If that happens before construction the result
 * is null; if it happens after, the partly filled object is returned.
 */
package com.aldevex.apis.mra.parsers;

import android.text.TextUtils;
import android.util.Pair;

import com.aldevex.apis.StreamUtils;
import com.aldevex.apis.mra.model.MraPhoto;
import com.aldevex.apis.mra.model.PhotoField;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseHandler;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoOptionsParser implements ResponseHandler
{
    private static final String TAG = "h";

    public PhotoOptionsParser()
    {
    }

    @Override
    public Object parse(InputStream inputStream) throws IOException, AldeVexException
    {
        return parsePhotoOptions(inputStream);
    }

    public PhotoOptions parsePhotoOptions(InputStream inputStream)
    {
        // Stays null when the failure comes from reading the images or the "fields" object,
        // because construction happens only after those succeed.
        PhotoOptions options = null;
        try
        {
            String json = StreamUtils.readToString(inputStream);
            JSONObject jobj = new JSONObject(json);

            // images
            List<MraPhoto> images = parseImages(jobj);

            // options
            PhotoField pfTitle = parsePhotoFieldTitle(jobj);
            // Both field helpers require a "fields" object; without it they throw, so a response
            // lacking "fields" always yields null.
            PhotoField pfDescription = parsePhotoFieldDescription(jobj);
            options = new PhotoOptions(images, pfTitle, pfDescription);
            // Both helpers change the same instance and return it; because options is already
            // assigned, an exception in the dialog step still returns the object with its actions
            // set.
            options = parseActions(jobj, options);
            options = parseUploadDialog(jobj, options);

        }
        catch (Exception e)
        {
            Logger.e(TAG, "Error converting JSON to IMraPhoto", e);
        }
        return options;
    }

    /**
     * Returns an empty list when "images" is absent; an image without "id" or "url" throws and
     * fails the whole parse.
     */
    List<MraPhoto> parseImages(JSONObject jobj) throws JSONException
    {
        List<MraPhoto> images = new ArrayList<MraPhoto>();
        // Images
        if (jobj.has("images"))
        {
            JSONArray arrImages = jobj.getJSONArray("images");
            for (int i = 0; i < arrImages.length(); i++)
            {
                JSONObject jobjImage = arrImages.getJSONObject(i);
                MraPhoto photo;
                String id = jobjImage.getString("id");
                String url = jobjImage.getString("url");
                String title = "";
                if (jobjImage.has("title"))
                {
                    title = jobjImage.getString("title");
                    // A JSON null read through getString comes back as the text "null", so it is
                    // turned into an empty string; a real title spelled "null" is blanked too.
                    if (title.equals("null"))
                    {
                        title = "";
                    }
                }

                String description = "";
                if (jobjImage.has("description"))
                {
                    description = jobjImage.getString("description");
                    if (description.equals("null"))
                    {
                        description = "";
                    }
                }

                // The same URL is passed for two constructor arguments, so both photo URLs of the
                // model are identical here.
                photo = new MraPhoto(id, url, url, title, description);
                images.add(photo);
            }
        }
        return images;
    }

    PhotoField parsePhotoFieldTitle(JSONObject jobj) throws JSONException
    {
        PhotoField photoField = null;
        JSONObject jobjFields = jobj.getJSONObject("fields");
        if (jobjFields.has("title"))
        {
            JSONObject jobjTitle = jobjFields.getJSONObject("title");
            String name = jobjTitle.getString("name");
            // A missing limit becomes 0, and the two flags default to false; "name" and "picklist"
            // are required and throw when absent.
            int limit = jobjTitle.optInt("limit");
            boolean required = jobjTitle.optBoolean("required", false);
            boolean allowFreeform = jobjTitle.optBoolean("allow-freeform", false);
            JSONArray arrPickList = jobjTitle.getJSONArray("picklist");

            // Picklist
            List<Pair<String, String>> pickList = new ArrayList<Pair<String, String>>();
            for (int i = 0; i < arrPickList.length(); i++)
            {

                JSONObject jobjItem = arrPickList.getJSONObject(i);
                if (jobjItem != null)
                {
                    // Each key and value of a picklist item becomes one pair, key first; an item
                    // {"front":"Front view"} yields the pair ("front", "Front view"), and one item
                    // with several keys yields several pairs.
                    Iterator<String> jobjIter = jobjItem.keys();
                    while (jobjIter.hasNext())
                    {
                        String value = jobjIter.next();
                        String title = jobjItem.optString(value);
                        // Make sure requested items are present
                        if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(title))
                        {
                            Pair<String, String> pair = Pair.create(value, title);
                            pickList.add(pair);
                        }
                    }
                }
            }

            // Returns null when the fields object has no "title" entry, so callers must allow for
            // a missing title field.
            photoField = new PhotoField(name, allowFreeform, limit, required, pickList);

        }
        return photoField;
    }

    PhotoField parsePhotoFieldDescription(JSONObject jobj) throws JSONException
    {
        PhotoField photoField = null;
        JSONObject jobjFields = jobj.getJSONObject("fields");
        if (jobjFields.has("description"))
        {

            JSONObject jobjDescription = jobjFields.getJSONObject("description");
            String name = jobjDescription.getString("name");
            int limit = jobjDescription.optInt("limit");
            boolean required = jobjDescription.optBoolean("required", false);

            // The description field is always freeform and has no picklist, unlike the title
            // field; null is returned when "description" is absent.
            photoField = new PhotoField(name, true, limit, required, null);

        }
        return photoField;
    }

    PhotoOptions parseActions(JSONObject jobj, PhotoOptions options) throws JSONException
    {
        if (jobj.has("actions"))
        {
            JSONObject jobjActions = jobj.getJSONObject("actions");
            // optString gives an empty string for any missing action, so an "actions" object
            // without "edit" sets the edit action to "".
            options.setAddAction(jobjActions.optString("add"));
            options.setEditAction(jobjActions.optString("edit"));
            options.setDeleteAction(jobjActions.optString("delete"));
        }
        return options;
    }

    PhotoOptions parseUploadDialog(JSONObject jobj, PhotoOptions options) throws JSONException
    {
        if (jobj.has("upload-dialog"))
        {
            JSONObject jobjDialog = jobj.getJSONObject("upload-dialog");
            // Title, message and both button objects are required once "upload-dialog" is present;
            // any missing one throws after the earlier setters have already run.
            options.setDialogTitle(jobjDialog.getString("title"));
            options.setDialogMessage(jobjDialog.getString("message"));
            JSONObject jobjButton1 = jobjDialog.getJSONObject("button1");
            Iterator<String> keysButton1 = jobjButton1.keys();
            while (keysButton1.hasNext())
            {
                String actionName = keysButton1.next();
                String actionUrl = jobjButton1.optString(actionName);
                // The setter is called once for each button key with a non-empty name and URL, and
                // keys with empty values are skipped.
                if (!TextUtils.isEmpty(actionName) && !TextUtils.isEmpty(actionUrl))
                {
                    options.setDialogButton1(actionName, actionUrl);
                }
            }
            JSONObject jobjButton2 = jobjDialog.getJSONObject("button2");
            Iterator<String> keysButton2 = jobjButton2.keys();
            while (keysButton2.hasNext())
            {
                String actionName = keysButton2.next();
                String actionUrl = jobjButton2.optString(actionName);
                if (!TextUtils.isEmpty(actionName) && !TextUtils.isEmpty(actionUrl))
                {
                    options.setDialogButton2(actionName, actionUrl);
                }
            }

        }
        return options;
    }
}
