package com.aldevex.widgets;

import android.content.Context;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;

/**
 * A title bar: a menu button that turns into a back arrow while a screen is shown over the main
 * one, the title, and a filter button on the main screen. Taps go to the NavigationBarListener.
 */
public class NavigationBar extends LinearLayout {

    public interface NavigationBarListener {
        void onBackClicked();

        default void onMenuClicked() {
        }

        default void onFilterClicked() {
        }

        default void onHomeClicked() {
        }

        default void onCloseClicked() {
        }
    }

    private final ImageButton navigationButton;
    private final DrawerArrowDrawable arrowDrawable;
    private final TextView titleView;
    private final View filterButton;
    private NavigationBarListener listener;
    private boolean backNavigation;

    public NavigationBar(Context context) {
        this(context, null);
    }

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        inflate(context, R.layout.view_navigation_bar, this);

        navigationButton = (ImageButton) findViewById(R.id.nav_bar_navigation_button);
        titleView = (TextView) findViewById(R.id.nav_bar_title);
        filterButton = findViewById(R.id.nav_bar_filter_button);

        arrowDrawable = new DrawerArrowDrawable(context);
        arrowDrawable.setColor(titleView.getCurrentTextColor());
        navigationButton.setImageDrawable(arrowDrawable);

        navigationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                if (backNavigation) {
                    listener.onBackClicked();
                } else {
                    listener.onMenuClicked();
                }
            }
        });
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onHomeClicked();
                }
            }
        });
        filterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFilterClicked();
                }
            }
        });

        reset();
    }

    public void setNavigationBarListener(NavigationBarListener listener) {
        this.listener = listener;
    }

    /**
     * Shows a back arrow and the title of the screen shown over the main one.
     */
    public void setBackNavigation(String title) {
        backNavigation = true;
        arrowDrawable.setProgress(1f);
        titleView.setText(title);
        filterButton.setVisibility(GONE);
    }

    public void setBackNavigation(int titleResId) {
        setBackNavigation(getContext().getString(titleResId));
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Back to the main screen: the menu button, the app's title and the filter button.
     */
    public void reset() {
        backNavigation = false;
        arrowDrawable.setProgress(0f);
        titleView.setText(R.string.navigation_bar_title);
        filterButton.setVisibility(VISIBLE);
    }

    /**
     * Turns the menu button toward an arrow as the menu drawer slides open (0 closed, 1 open).
     */
    public void setSlideOffset(float slideOffset) {
        if (!backNavigation) {
            arrowDrawable.setProgress(slideOffset);
        }
    }

    public void setTopInset(int topInset) {
        setPadding(getPaddingLeft(), topInset, getPaddingRight(), getPaddingBottom());
    }
}
