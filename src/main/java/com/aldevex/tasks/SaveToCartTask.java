/*
 * Saves a listing to a contact's cart on a worker thread and posts the outcome as an event. The
 * cart id comes from the execute argument, or falls back to the cross property cart id from the
 * config. The listing key is the alternate or regular listing id, depending on a config flag. When
 * a save fails with a cross cart error, showTypeMismatchDialog lets the user retry with the cross
 * property cart.
 */
package com.aldevex.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.StreamUtils;
import com.aldevex.apis.favorites.FavoriteSaver;
import com.aldevex.apis.matrix.MatrixApiException;
import com.aldevex.config.AppConfig;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.SaveToEvent;
import com.aldevex.search.HomeAnnotation;

/**
 * Saves a listing to a Matrix contact's cart.
 */
public class SaveToCartTask extends AsyncTask<String, Void, Exception> {

    String contactId;
    HomeAnnotation annotation;
    /**
     * Read from the config once, when the task is created.
     */
    String crossCartId;
    
    public SaveToCartTask(String contactId, HomeAnnotation annotation) {
        this.contactId = contactId;
        this.annotation = annotation;
        this.crossCartId = AppConfig.getInstance().getString("mraMatrixCrossPropertyCartId");
    }
    
    @Override
    protected Exception doInBackground(String ...params) {
        return saveToCart(params);
    }
    
    protected Exception saveToCart(String ...params) {
        boolean useAlternateCartId = AppConfig.getInstance().getBoolean("mraSaveToCartWithAlternateId");
        String listingKey = useAlternateCartId ? annotation.getAlternateListingId() : annotation.getListingId();

        // allow setting a custom cart id
        String cartId = (params == null || params.length == 0) || (params[0] == null) ? 
                crossCartId : params[0];
        
        Exception result = null;
        try {
            // The cart id falls back to the configured cross cart id when no argument, or a null
            // one, was given. Any exception is caught and returned as the result.
            StreamUtils.getInstance().saveToCart(annotation, listingKey, contactId, cartId);
        } catch (Exception ex) {
            result = ex;
        }
        
        return result;
    }
    
    @Override
    public void onPostExecute(Exception error) {
        onSaveResult(error);
    }
    
    public void onSaveResult(Exception error) {
        if (error == null) {
            // Analytics record successes only. An empty contact id is logged as a plain cart add.
            String type = TextUtils.isEmpty(contactId) ? "add listing to cart" : "add listing to contact cart";
            HsAnalytics.logAnnotatedEvent("mls integration", type, null, null, null, annotation);
        }
        // Posted for success and failure alike; a null error means the save worked.
        EventBusManager.post(new SaveToEvent(error, contactId, annotation, FavoriteSaver.SAVE_FINISHED));
    }
    
    public static boolean isCrossCartMismatch(Exception error) {
        // True only for a MatrixApiException flagged as a cross cart error. A null or any other
        // exception gives false.
        return (error instanceof MatrixApiException) && ((MatrixApiException) error).isCrossCartException();
    }
    
    public static void showTypeMismatchDialog(Context context, final String contactId, final HomeAnnotation annotation) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("Type Mismatch");
        dialog.setMessage("The property type and cart type don't match. Would you like to save this property to your Cross Property Cart?");
        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SaveToCartTask task = new SaveToCartTask(contactId, annotation);
                // Passes the cross cart id explicitly, which is the same value the task would fall
                // back to.
                task.execute(task.crossCartId);
            }
        });
        // Cancel just closes the dialog.
        dialog.setNegativeButton("Cancel", null);
        dialog.create().show();
    }
    
}
