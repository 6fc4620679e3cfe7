/*
 * Checks connectivity through ConnectivityManager's active network and builds the broadcast filter
 * for connectivity changes. It also shows a dialog when a search needs the server but the device
 * is offline. showOfflineDialog collects the property-status labels from the criteria and joins
 * them into a fragment argument. OfflineDialogFragment reads that argument when it builds its
 * alert and uses it to choose between two messages.
 */
package com.aldevex.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.search.OptionItem;
import com.aldevex.search.PropertyField;

import java.util.ArrayList;
import java.util.List;

public class NetworkUtil
{
    public static boolean isConnected(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as disconnected; a network that is present
        // but still connecting also gives false.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isNetworkAvailable(Context context)
    {
        return isConnected(context);
    }

    public static boolean isNetworkAvailable()
    {
        // Uses the application context, so it can be called without an activity.
        return isConnected(BaseApplication.getInstance());
    }

    public static IntentFilter getIntentFilter()
    {
        // For registering a receiver of connectivity change broadcasts.
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    /**
     * Tells the user that the criteria ask for listings only the server gives out (VOW), so they
     * can't be searched without a connection. The statuses asked for are named in the message.
     */
    public static void showOfflineDialog(FragmentManager fragmentManager, FilterCriteria criteria)
    {
        List<String> labels = new ArrayList<String>();
        List<OptionItem> statuses = criteria.getOptions(PropertyField.PROPERTY_STATUS);

        if (statuses != null)
        {
            for (OptionItem status : statuses)
            {
                labels.add(status.getLabel());
            }
        }

        Bundle args = new Bundle();
        // Fragment arguments survive the dialog being recreated. For example, labels Sold and
        // Pending give "Sold, Pending", and null or empty options give "".
        args.putString("statuses", TextUtils.join(", ", labels));

        OfflineDialogFragment dialog = new OfflineDialogFragment();
        dialog.setArguments(args);
        dialog.show(fragmentManager, OfflineDialogFragment.TAG);
    }

    public static class OfflineDialogFragment extends DialogFragment
    {
        static final String TAG = "OfflineDialogFragment";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            String statuses = getArguments().getString("statuses");

            // An empty statuses string selects the general restricted-search message; otherwise
            // the statuses fill the offline_restricted_statuses format string.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.no_internet_connection)
                    .setMessage(TextUtils.isEmpty(statuses) ? getString(R.string.offline_restricted_search)
                            : getString(R.string.offline_restricted_statuses, statuses))
                    .setPositiveButton(R.string.ok, null)
                    .create();
        }
    }
}
