/*
 * Runs one photo edit (an upload, delete, update or order save) as a web request on a worker
 * thread. It reports start, success, failure or cancellation to a listener. Each factory method
 * fixes the edit type, URL and form, and the private constructor takes the same values. toBundle
 * and fromBundle store and rebuild these values, so a task can be recreated with a new listener.
 * The background step returns any exception instead of throwing it, and onEditFinished turns the
 * result into a success or failure callback.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.aldevex.AppResources;
import com.aldevex.apis.StreamUtils;
import com.aldevex.apis.mra.MraApiService;
import com.aldevex.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Uploads, deletes or updates listing photos, or saves their order.
 */
public class PhotoEditTask extends AsyncTask<String, Void, Exception> {
    
    private static final String TAG = "b";

    public interface PhotoEditListener {
        /** Called on the UI thread. */
        public void onEditStarted(int progressTitleRes, int progressMessageRes);
        /** Called on the UI thread. */
        public void onEditSucceeded(int editType, int photoPosition);
        /** Called on the UI thread. */
        public void onEditFailed(Exception error);
        /** Called on the UI thread */
        public void onEditCancelled();
    }
    
    public static PhotoEditTask createUpload(String uploadUrl, String photoUri, Map<String, String> form, PhotoEditListener listener) {
        // Upload and update pass -1 as the position; only delete carries a real one.
        return new PhotoEditTask(PHOTO_UPLOAD, photoUri, form, -1, uploadUrl, listener);
    }

    public static PhotoEditTask createDelete(String deleteUrl, int position, Map<String, String> form, PhotoEditListener listener) {
        return new PhotoEditTask(PHOTO_DELETE, null, form, position, deleteUrl, listener);
    }

    public static PhotoEditTask createUpdate(String updateUrl, Map<String, String> form, PhotoEditListener listener) {
        return new PhotoEditTask(PHOTO_UPDATE, null, form, -1, updateUrl, listener);
    }

    /**
     * execute(order) saves the order, the photo ids joined by commas.
     */
    public static PhotoEditTask createSaveOrder(String orderUrl, PhotoEditListener listener) {
        return new PhotoEditTask(PHOTO_SAVE_ORDER, null, null, -1, orderUrl, listener);
    }
    
    /**
     * These are also the values stored in a Bundle, so they must stay stable for fromBundle to
     * recognise them.
     */
    private static final int PHOTO_UPLOAD = 0;
    private static final int PHOTO_DELETE = 1;
    private static final int PHOTO_UPDATE = 2;
    private static final int PHOTO_SAVE_ORDER = 3;
    
    private String requestUrl;
    /**
     * Form fields sent with the request; null for order saves.
     */
    private Map<String, String> params;
    private String filePath;
    private int position;
    private int editType;
    private PhotoEditListener listener;
    
    private PhotoEditTask(int taskType, String filePath, Map<String, String> params, 
            int position, String requestUrl, PhotoEditListener listener) {
        this.editType = taskType;
        this.filePath = filePath;
        this.params = params;
        this.position = position;
        this.requestUrl = requestUrl;
        this.listener = listener;
    }
    
    /**
     * Maps each edit type to its progress title string for onEditStarted.
     */
    int getProgressTitle() {
        // An unknown edit type leaves 0.
        int progressTitle = 0;
        switch (editType) {
        case PHOTO_DELETE:
            progressTitle = AppResources.StringResources.delete_photo_progress;
            break;
        case PHOTO_SAVE_ORDER:
            progressTitle = AppResources.StringResources.save_photo_order_progress;
            break;
        case PHOTO_UPDATE:
            progressTitle = AppResources.StringResources.update_photo_progress;
            break;
        case PHOTO_UPLOAD:
            progressTitle = AppResources.StringResources.upload_photo_progress;
            break;
        }
        return progressTitle;
    }
    
    int getProgressMessage() {
        return AppResources.StringResources.photo_progress_message;
    }
    
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putInt("editType", editType);
        bundle.putString("filePath", filePath);
        bundle.putString("requestUrl", requestUrl);
        // Only a HashMap is stored. A null or other Map leaves the key out, and fromBundle then
        // reads null params.
        if (params instanceof HashMap<?,?>) {
            @SuppressWarnings("unchecked")
            HashMap<String, String> paramsMap = (HashMap<String, String>) params;
            bundle.putSerializable("params", paramsMap);
        }
        return bundle;
    }
    
    public static PhotoEditTask fromBundle(Bundle bundle, PhotoEditListener listener) {
        // Missing keys read as 0, so a bundle without an edit type is treated as an upload.
        int position = bundle.getInt("position");
        int editType = bundle.getInt("editType");
        String filePath = bundle.getString("filePath");
        String requestUrl = bundle.getString("requestUrl");
        @SuppressWarnings("unchecked")
        HashMap<String, String> params = (HashMap<String, String>) bundle.getSerializable("params");
        
        PhotoEditTask result = null;
        // Returns null for an empty URL or an unknown edit type. The listener is never stored in
        // the bundle and must be passed in again.
        if (!TextUtils.isEmpty(requestUrl) 
                && (editType == PHOTO_UPLOAD || editType == PHOTO_DELETE 
                    || editType == PHOTO_UPDATE || editType == PHOTO_SAVE_ORDER)) {
            result = new PhotoEditTask(editType, filePath, params, position, requestUrl, listener);
        }
        return result;
    }
    
    @Override
    public void onPreExecute() {
        Logger.debug(TAG, "Edit photos task started");
        if (listener != null) {
            // Runs on the UI thread before the request starts.
            listener.onEditStarted(getProgressTitle(), getProgressMessage());
        }
    }

    @Override
    public Exception doInBackground(String... data) {
        return performEdit(data);
    }
    
    public Exception performEdit(String... data) {
        try {
            MraApiService api = MraApiService.getInstance();

            switch (editType) {
            case PHOTO_DELETE:
                // Delete uses the checked JSON post, while update uses the plain one.
                api.postJsonChecked(requestUrl, params);
                break;
            case PHOTO_SAVE_ORDER:
                // Only this case reads data. execute must be given the comma-joined order as its
                // first argument.
                StreamUtils.getInstance().savePhotoOrder(requestUrl, data[0]);
                break;
            case PHOTO_UPDATE:
                api.postJson(requestUrl, params);
                break;
            case PHOTO_UPLOAD:
                api.uploadImage(filePath, requestUrl, params);
                break;
            }

            // Null means the edit succeeded.
            return null;
        } catch (Exception ex) {
            // Returned rather than thrown so that onPostExecute can hand it to the listener.
            ex.printStackTrace();
            return ex;
        }
    }
    
    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onEditCancelled();
        }
    }
    
    @Override
    public void onPostExecute(Exception result) {
        onEditFinished(result);
    }
    
    public void onEditFinished(Exception error) {
        // Nothing is reported here for a cancelled task; onCancelled covers that case.
        if (!isCancelled() && listener != null) {
            if (error == null) {
                // Delete reports its position, while the other factory-made types report -1.
                listener.onEditSucceeded(editType, position);
            } else {
                listener.onEditFailed(error);
            }
        }
    }
    
}
