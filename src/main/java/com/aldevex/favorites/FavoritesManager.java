/*
 * Keeps the in-memory set of favorite listing ids and sends add and remove requests to the server
 * one at a time. The remote methods change the set at once and start a FavoriteTask. The task's
 * result either keeps the change and notifies listeners of success, or reverts it, notifies them
 * of failure and shows a Toast. While task is non-null, further requests are reverted and reported
 * as failures. Listeners are held through weak references, so a listener no longer referenced
 * elsewhere stops receiving calls without being removed.
 */
package com.aldevex.favorites;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ApiClient;
import com.aldevex.models.ResponseStatus;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.Logger;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

public final class FavoritesManager
{
    protected final static String TAG = "a";
    // user's favorite ids
    private final HashSet<String> favoriteIds = new HashSet<>();
    // listeners for add/remove
    private Vector<WeakReference<FavoriteListener>> listeners = new Vector<>();
    private static FavoritesManager instance;
    FavoriteTask task;

    public static FavoritesManager getInstance()
    {
        if (instance == null)
        {
            instance = new FavoritesManager();
        }
        return instance;
    }

    public void addListener(FavoriteListener listener)
    {
        // WeakReference uses identity equality, so compare the referents
        for (WeakReference<FavoriteListener> r : listeners)
        {
            if (r.get() == listener)
            {
                return;
            }
        }
        listeners.add(new WeakReference<>(listener));
    }

    public void removeListener(FavoriteListener listener)
    {
        // Walks backwards so that removing an entry does not shift the next one to be checked;
        // every entry whose referent is this listener is dropped.
        for (int i = listeners.size() - 1; i >= 0; --i)
        {
            if (listeners.elementAt(i).get() == listener)
            {
                listeners.remove(i);
            }
        }
    }

    public synchronized void clearFavorites()
    {
        favoriteIds.clear();
    }

    public synchronized void addFavorite(String id)
    {
        favoriteIds.add(id);
    }

    /**
     * Replaces the whole set with the annotations' listing ids; duplicate ids collapse in the
     * HashSet.
     */
    public synchronized void setFavorites(List<HomeAnnotation> annotations)
    {
        favoriteIds.clear();
        for (HomeAnnotation annotation : annotations)
        {
            favoriteIds.add(annotation.getListingId());
        }
    }

    protected synchronized void removeFavorite(String id)
    {
        favoriteIds.remove(id);
    }

    public synchronized boolean isFavorite(String id)
    {
        return favoriteIds.contains(id);
    }

    /**
     * Returns false without touching state when the user is not logged in; otherwise returns true,
     * even when the request is rejected because another task is running.
     */
    public boolean addFavoriteRemote(int typeId, String id)
    {
        if (!SessionManager.isLoggedIn())
        {
            return false;
        }

        // update UI state immediately
        boolean wasFavorite = isFavorite(id);
        addFavorite(id);

        if (task == null)
        {
            task = new FavoriteTask(typeId, id, true);
            task.execute();
        }
        else
        {
            // no request is sent, so the listing keeps the state it had
            if (!wasFavorite)
            {
                removeFavorite(id);
            }
            // The message names what the running task does, not this request. While an add of
            // listing A runs, an add of B reverts B and reports "Adding to favorites already!".
            // That text holds the marker showError looks for, so it is shown unchanged.
            Exception e = new AldeVexException((task.isAdding() ? "Adding to" : "Removing from")
                    + " favorites already!");

            notifyFailure(e, id);
        }

        return true;
    }

    public boolean removeFavoriteRemote(int typeId, String id)
    {
        if (!SessionManager.isLoggedIn())
        {
            return false;
        }

        // update UI state immediately
        boolean wasFavorite = isFavorite(id);
        removeFavorite(id);

        if (task == null)
        {
            task = new FavoriteTask(typeId, id, false);
            task.execute();
        }
        else
        {
            // no request is sent, so the listing keeps the state it had
            if (wasFavorite)
            {
                addFavorite(id);
            }
            Exception e = new AldeVexException((task.isAdding() ? "Adding to" : "Removing from") + " favorites already!");
            notifyFailure(e, id);
        }

        return true;
    }

    protected void notifySuccess(FavoriteChangeEvent event)
    {
        // Reads the shared Vector directly and takes its size once, so listeners added while
        // notifying are skipped in this pass.
        Vector<WeakReference<FavoriteListener>> copy = listeners;
        int size = copy != null ? copy.size() : 0;
        for (int i = 0; i < size; ++i)
        {
            WeakReference<FavoriteListener> l = copy.elementAt(i);
            if (l.get() != null)
            {
                FavoriteListener listener = l.get();
                // Each call is wrapped so that a throwing listener is logged and the others still
                // run.
                try
                {
                    listener.onFavoriteChanged(event);
                }
                catch (Throwable t)
                {
                    Logger.error(TAG, "Error notifying favorite listener of success", t);
                }
            }
        }
    }

    protected void notifyFailure(Exception e, String id)
    {
        Vector<WeakReference<FavoriteListener>> copy = listeners;
        int size = copy != null ? copy.size() : 0;
        for (int i = 0; i < size; ++i)
        {
            WeakReference<FavoriteListener> l = copy.elementAt(i);
            if (l.get() != null)
            {
                FavoriteListener listener = l.get();
                try
                {
                    listener.onFavoriteFailed(e, id);
                }
                catch (Throwable t)
                {
                    Logger.error(TAG, "Error notifying favorite listener of failure", t);
                }
            }
        }

        // show error
        showError(e, id);
    }

    private void showError(Exception e, String id)
    {
        // Picks the Toast text. A null message gives a generic text, a message containing "
        // favorites already!" is shown as it is, and any other message is replaced below.
        String message = e.getMessage();
        if (message == null)
        {
            message = "There was a problem with this listing! Please try later";
        }
        else if (!message.contains(" favorites already!"))
        {
            Resources r = BaseApplication.getAppResources();
            // This runs after the failed change was reverted. A failed add leaves the id absent
            // and picks error_adding_favorite; a failed remove restores it and picks
            // error_removing_favorite.
            message = isFavorite(id) ? r.getString(R.string.error_removing_favorite) : r.getString(R.string.error_adding_favorite);
            // Only an exception thrown by the client can be a SocketTimeoutException; a
            // non-success status arrives as a plain Exception and keeps the resource text.
            if (e instanceof SocketTimeoutException)
            {
                message = "The server took too long to respond, it may be down. Please try again later.";
            }
        }
        Toast.makeText(BaseApplication.getInstance(), message, Toast.LENGTH_LONG).show();
    }


    /**
     * Runs one add or remove request. doInBackground runs off the main thread and onPostExecute on
     * it. When done, the task clears the manager's task field so the next request can start.
     */
    class FavoriteTask extends AsyncTask<Void, Void, Exception>
    {
        private String id;
        private int typeId;
        private boolean isAdding;

        public FavoriteTask(int typeId, String id, boolean isAdding)
        {
            this.id = id;
            this.typeId = typeId;
            this.isAdding = isAdding;
        }

        public boolean isAdding()
        {
            return isAdding;
        }

        @Override
        public void onPreExecute()
        {
            // Reapplies the change the caller already made, so the set holds the requested state
            // when the request starts.
            if (isAdding)
            {
                addFavorite(id);
            }
            else
            {
                removeFavorite(id);
            }
        }

        @Override
        public Exception doInBackground(Void... parameters)
        {
            return executeRequest(parameters);
        }

        @Override
        public void onPostExecute(Exception e)
        {
            handleResult(e);
        }

        public Exception executeRequest(Void... parameters)
        {
            try
            {
                SharedPreferences prefs = BaseApplication.getAppPrefs();
                // Credentials come from the stored login; missing values become empty strings.
                String userName = prefs.getString("username", "");
                String password = prefs.getString("password", "");

                ApiClient client = new ApiClient();
                ResponseStatus status;
                if (isAdding)
                {
                    status = client.addFavorite(userName, password, typeId, id);
                }
                else
                {
                    status = client.removeFavorite(userName, password, typeId, id);
                }

                // Only the exact status "success" counts. A null or other status becomes an
                // Exception carrying the server's error, or its message when the error is null.
                if (status.getStatus() != null && status.getStatus().equals("success"))
                {
                    return null;
                }
                else
                {
                    Logger.info(TAG, "Error adding favorite property: #" + id);
                    return new Exception(status.getError() == null ? status.getMessage() : status.getError());
                }
            }
            catch (Exception e)
            {
                Logger.info(TAG, "Exception adding favorite property: #" + id, e);
                e.printStackTrace();
                return e;
            }
        }

        public void handleResult(Exception e)
        {
            // handle result
            if (e != null)
            {
                // Undoes the change made up front so the set matches what the server still holds.
                if (isAdding)
                {
                    removeFavorite(id);
                }
                else
                {
                    addFavorite(id);
                }
                notifyFailure(e, id);
            }
            else
            {
                // The favorite flag is read from the set at this moment rather than taken from
                // isAdding.
                notifySuccess(new FavoriteChangeEvent(typeId, id, isFavorite(id)));
            }

            // Cleared last, after the listeners and the Toast; until then, add and remove calls
            // are rejected.
            task = null;
        }
    }
}
