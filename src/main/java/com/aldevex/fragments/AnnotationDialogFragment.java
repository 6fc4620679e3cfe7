/*
 * Shows the listings of one map cluster in a RecyclerView dialog. The adapter is created and
 * filled in onCreate, which also sets the title to the listing count, so the title and the rows
 * exist before the view. reload rebuilds the rows from the same cluster, and update saves a
 * favorite through the adapter.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.R;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog listing the listings of a map cluster as property rows. A tap on a row selects that
 * listing (AnnotationEvent.Selected from the adapter).
 */
public class AnnotationDialogFragment extends BaseDialogFragment {
    public static final String TAG = "AnnotationDialogFragment";

    private HomeAnnotation clusterAnnotation;
    private PropertyRecyclerAdapter adapter;

    public static AnnotationDialogFragment newInstance(HomeAnnotation clusterAnnotation) {
        AnnotationDialogFragment fragment = new AnnotationDialogFragment();
        fragment.setAlertDialog(true);

        Bundle args = new Bundle();
        args.putParcelable("clusterAnnotation", clusterAnnotation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clusterAnnotation = getArguments().getParcelable("clusterAnnotation");
        // The adapter belongs to the fragment, not the view, so reload and update work even when
        // no view exists.
        adapter = new PropertyRecyclerAdapter(getActivity(), false, true);
        adapter.setSmallRows(true);
        adapter.setAnnotations(getListings());

        int count = adapter.getAnnotations().size();
        // count is passed twice: once to pick the plural form and once as the format argument, so
        // 3 listings give the "3" form of properties_found.
        setTitle(getResources().getQuantityString(R.plurals.properties_found, count, count));
    }

    @Override
    protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_annotation_dialog, container, false);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.annotation_recycler_view);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);
        return view;
    }

    private List<HomeAnnotation> getListings() {
        List<HomeAnnotation> listings = clusterAnnotation.getClusterAnnotations();
        // The cluster's list is copied, so the adapter never changes it; a cluster without
        // listings gives an empty list and a count of 0.
        return listings != null ? new ArrayList<HomeAnnotation>(listings) : new ArrayList<HomeAnnotation>();
    }

    public boolean isShowing() {
        // False before the dialog is created and after it is gone.
        return getDialog() != null && getDialog().isShowing();
    }

    /**
     * Binds the rows again, e.g. after the current MLS changed.
     */
    public void reload() {
        if (adapter != null) {
            // The rows are rebuilt from the same cluster annotation.
            adapter.setAnnotations(getListings());
        }
    }

    /**
     * Completes the favorite the user asked for on this listing before signing in.
     */
    public void update(HomeAnnotation annotation) {
        // A null annotation or a missing adapter is ignored.
        if (adapter != null && annotation != null) {
            adapter.saveFavorite(annotation);
        }
    }

    @Override
    public int getTitleResId() {
        // There is no title resource here; the title is the count text set in onCreate.
        return 0;
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }
}
