package com.aldevex.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SortField;
import com.aldevex.util.ListingSorter;
import com.aldevex.util.SortUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The search results as a list of property rows (PropertyRecyclerAdapter), sorted by the sort the
 * user chose. Phones show a sort header above the rows; tablets show the list in the sliding pane
 * beside the map.
 */
public class ListResultsFragment extends BaseFragment {
    public static final String TAG = "ListResultsFragment";

    /**
     * Called once the list shows the annotations just set.
     */
    public interface LoadListener {
        void onLoaded();
    }

    private RecyclerView recyclerView;
    private TextView emptyView;
    private PropertyRecyclerAdapter adapter;
    private List<HomeAnnotation> annotations = new ArrayList<>();
    private boolean interactive = true;

    public static ListResultsFragment newInstance(boolean tabletLayout) {
        ListResultsFragment fragment = new ListResultsFragment();
        Bundle args = new Bundle();
        args.putBoolean("tabletLayout", tabletLayout);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Phones show the list in place of the map, tablets in the sliding pane over it.
     */
    @Override
    public int getPrimaryContainerId() {
        return R.id.map_views_container;
    }

    @Override
    public int getFallbackContainerId() {
        return R.id.property_list_content;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean tabletLayout = getArguments() != null && getArguments().getBoolean("tabletLayout");
        adapter = new PropertyRecyclerAdapter(getActivity(), !tabletLayout, true);
        adapter.setSmallRows(tabletLayout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_results, container, false);

        emptyView = (TextView) view.findViewById(R.id.results_empty_text);
        recyclerView = (RecyclerView) view.findViewById(R.id.results_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // While the list is not interactive (the pane shows only its edge), it takes no touches.
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return !interactive;
            }
        });

        updateEmptyView();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView = null;
        emptyView = null;
    }

    /**
     * Shows the annotations in the chosen sort. Fresh results (not mobileDbAnnotations, which are
     * the ones kept from before) start the list from the top again.
     */
    public void setAnnotations(List<HomeAnnotation> annotations, boolean mobileDbAnnotations, final LoadListener loadListener) {
        this.annotations = annotations != null ? annotations : new ArrayList<HomeAnnotation>();
        adapter.setAnnotations(ListingSorter.getInstance().sortListings(this.annotations, SortUtil.getSort()));

        if (recyclerView != null) {
            if (!mobileDbAnnotations) {
                recyclerView.scrollToPosition(0);
            }
            updateEmptyView();
        }

        if (loadListener != null) {
            if (recyclerView != null) {
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        loadListener.onLoaded();
                    }
                });
            } else {
                loadListener.onLoaded();
            }
        }
    }

    public void setSort(SortField sortField) {
        SortUtil.setSort(sortField);
        adapter.setAnnotations(ListingSorter.getInstance().sortListings(annotations, sortField));
        adapter.refreshHeader();
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    /**
     * Selects the annotation's row, and scrolls to it when scrollToItem is set.
     */
    public void highlightAnnotation(HomeAnnotation annotation, boolean smoothScroll, boolean scrollToItem) {
        int position = adapter.positionOf(annotation);
        adapter.setSelectedPosition(position);

        if (position >= 0 && scrollToItem && recyclerView != null) {
            if (smoothScroll) {
                recyclerView.smoothScrollToPosition(position);
            } else {
                recyclerView.scrollToPosition(position);
            }
        }
    }

    public void clearSelection() {
        adapter.setSelectedPosition(-1);
    }

    /**
     * Whether the row at the adapter position is shown whole on screen.
     */
    public boolean isItemVisible(int position) {
        if (recyclerView == null || !isVisible()) {
            return false;
        }
        View row = recyclerView.getLayoutManager().findViewByPosition(position);
        if (row == null) {
            return false;
        }
        Rect visible = new Rect();
        return row.getGlobalVisibleRect(visible) && visible.width() == row.getWidth() && visible.height() == row.getHeight();
    }

    /**
     * Completes the favorite the user asked for on this listing before signing in.
     */
    public void updateItem(HomeAnnotation annotation) {
        if (annotation != null) {
            adapter.saveFavorite(annotation);
        }
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(annotations.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
