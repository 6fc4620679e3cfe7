package com.aldevex.util;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.aldevex.BaseApplication;
import com.aldevex.apis.mra.MraApiService;
import com.aldevex.models.MLS;
import com.aldevex.search.Coordinate;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * MLS switching state in the app prefs: the current MLS ("currentMlsId", which also names the
 * search context "search&lt;id&gt;") and the MLS list that the server gives for a location
 * ("mlsList"). A listing's source is its MLS, so the selected source, the sort sentinel and the
 * MLS code are all the current MLS. The listing counts per MLS come from the last filterByMls.
 */
public class AppPreferences
{
    private static AppPreferences instance;

    private final SparseIntArray listingCounts = new SparseIntArray();

    public static synchronized AppPreferences getInstance()
    {
        if (instance == null)
        {
            instance = new AppPreferences();
        }
        return instance;
    }

    /**
     * A missing or non-numeric id gives 0.
     */
    public int getCurrentMlsId()
    {
        try
        {
            return Integer.parseInt(BaseApplication.getAppPrefs().getString("currentMlsId", "0"));
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    public int getSelectedSourceId()
    {
        return getCurrentMlsId();
    }

    public void setSelectedSourceId(int sourceId)
    {
        SharedPreferences.Editor editor = BaseApplication.getAppPrefs().edit();
        editor.putString("currentMlsId", String.valueOf(sourceId));
        editor.apply();
    }

    public int getSentinelValue()
    {
        return getCurrentMlsId();
    }

    public int getMlsCode()
    {
        return getCurrentMlsId();
    }

    /**
     * Looks up the MLS list for the location (none when null) and stores it. Calls the server, so
     * it must run off the main thread; without an answer the stored list stays.
     */
    public void setLocation(Coordinate location)
    {
        double latitude = location != null ? location.getLatitude() : 0;
        double longitude = location != null ? location.getLongitude() : 0;
        Map<String, ArrayList<MLS>> mlsLists = MraApiService.getInstance().getMlsCheckList(latitude, longitude);
        if (mlsLists == null)
        {
            return;
        }

        Set<Integer> ids = new LinkedHashSet<Integer>();
        for (ArrayList<MLS> mlsList : new TreeMap<String, ArrayList<MLS>>(mlsLists).values())
        {
            for (MLS mls : mlsList)
            {
                ids.add(mls.getId());
            }
        }
        SharedPreferences.Editor editor = BaseApplication.getAppPrefs().edit();
        editor.putString("mlsList", TextUtils.join(",", ids));
        editor.apply();
    }

    public List<MLS> getMlsList()
    {
        List<MLS> mlsList = new ArrayList<MLS>();
        String ids = BaseApplication.getAppPrefs().getString("mlsList", "");
        if (!TextUtils.isEmpty(ids))
        {
            for (String id : ids.split(","))
            {
                mlsList.add(new MLS(Integer.parseInt(id)));
            }
        }
        return mlsList;
    }

    public String getMlsName(int mlsId)
    {
        return SyncManager.getInstance().getMlsName(mlsId);
    }

    public int getListingCount(int mlsId)
    {
        return listingCounts.get(mlsId);
    }

    /**
     * Keeps the listings on the current MLS, or a cluster's child on it in place of the cluster,
     * and a listing of no MLS. Each other MLS keeps only its first listing, which stands for all of
     * them. Counts the listings of every MLS.
     */
    public List<HomeAnnotation> filterByMls(List<HomeAnnotation> annotations)
    {
        listingCounts.clear();
        if (annotations == null)
        {
            return null;
        }

        int currentMlsId = getCurrentMlsId();
        List<HomeAnnotation> filtered = new ArrayList<HomeAnnotation>();
        Set<Integer> shownMls = new HashSet<Integer>();
        for (HomeAnnotation annotation : annotations)
        {
            int mlsId = annotation.getMlsId();
            listingCounts.put(mlsId, listingCounts.get(mlsId) + 1);

            HomeAnnotation current = findOnMls(annotation, currentMlsId);
            if (current != null)
            {
                filtered.add(current);
            }
            else if (shownMls.add(mlsId))
            {
                filtered.add(annotation);
            }
        }
        return filtered;
    }

    private static HomeAnnotation findOnMls(HomeAnnotation annotation, int mlsId)
    {
        if (annotation.isSourceIndependent() || annotation.getMlsId() == mlsId)
        {
            return annotation;
        }
        for (HomeAnnotation child : annotation.getChildren())
        {
            if (child.getMlsId() == mlsId)
            {
                return child;
            }
        }
        return null;
    }
}
