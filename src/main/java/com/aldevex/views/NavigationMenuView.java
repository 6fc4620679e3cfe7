package com.aldevex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.agent.AgentMode;
import com.aldevex.config.AppConfig;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.MenuButtonEvent;
import com.aldevex.security.AuthManager;

import java.util.EnumMap;
import java.util.Map;

/**
 * The tablet's side menu: one button per screen. A tap, or select(), highlights the button and
 * posts a MenuButtonEvent asking for its screen (visible), telling whether the highlight moved
 * (highlighted). highlight() and setSelectedButton() only move the highlight.
 */
public class NavigationMenuView extends LinearLayout {

    public enum MenuButton {
        Map, SavedConsumer, SavedMls, Chat, HomeSpotter, ListingDetails, ListingDetailsHomeSpotter, AgentPicture, More
    }

    private final Map<MenuButton, TextView> buttons = new EnumMap<>(MenuButton.class);
    private MenuButton selectedButton;

    public NavigationMenuView(Context context) {
        this(context, null);
    }

    public NavigationMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_navigation_menu, this);

        buttons.put(MenuButton.Map, (TextView) findViewById(R.id.nav_menu_map));
        buttons.put(MenuButton.SavedConsumer, (TextView) findViewById(R.id.nav_menu_saved_consumer));
        buttons.put(MenuButton.SavedMls, (TextView) findViewById(R.id.nav_menu_saved_mls));
        buttons.put(MenuButton.Chat, (TextView) findViewById(R.id.nav_menu_chat));
        buttons.put(MenuButton.HomeSpotter, (TextView) findViewById(R.id.nav_menu_homespotter));
        buttons.put(MenuButton.ListingDetails, (TextView) findViewById(R.id.nav_menu_listing_details));
        buttons.put(MenuButton.ListingDetailsHomeSpotter, (TextView) findViewById(R.id.nav_menu_listing_details_homespotter));
        buttons.put(MenuButton.AgentPicture, (TextView) findViewById(R.id.nav_menu_agent_picture));
        buttons.put(MenuButton.More, (TextView) findViewById(R.id.nav_menu_more));

        for (final Map.Entry<MenuButton, TextView> entry : buttons.entrySet()) {
            entry.getValue().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(entry.getKey());
                }
            });
        }

        refresh();
        highlight(MenuButton.Map);
    }

    /**
     * Shows the buttons the configuration and the user's accounts allow; the listing details
     * buttons show only while selected.
     */
    public void refresh() {
        AppConfig config = AppConfig.getInstance();

        setButtonVisible(MenuButton.SavedConsumer, !config.getBoolean("mraAgentAccessOnly"));
        setButtonVisible(MenuButton.Chat, config.getBoolean("mraEnableChat"));
        setButtonVisible(MenuButton.ListingDetails, selectedButton == MenuButton.ListingDetails);
        setButtonVisible(MenuButton.ListingDetailsHomeSpotter, selectedButton == MenuButton.ListingDetailsHomeSpotter);
        refreshAccount();
    }

    /**
     * Shows the buttons that depend on who is signed in and which agent brands the app.
     */
    public void refreshAccount() {
        setButtonVisible(MenuButton.SavedMls, AuthManager.isAuthenticated());
        setButtonVisible(MenuButton.AgentPicture, AgentMode.isAgentMode());
    }

    private void setButtonVisible(MenuButton button, boolean visible) {
        buttons.get(button).setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Highlights the button and asks for its screen.
     */
    public void select(MenuButton button) {
        boolean selectionChanged = button != selectedButton;
        highlight(button);
        EventBusManager.post(new MenuButtonEvent(button, true, selectionChanged));
    }

    public void highlight(MenuButton button) {
        selectedButton = button;
        for (Map.Entry<MenuButton, TextView> entry : buttons.entrySet()) {
            entry.getValue().setSelected(entry.getKey() == button);
        }
        setButtonVisible(MenuButton.ListingDetails, button == MenuButton.ListingDetails);
        setButtonVisible(MenuButton.ListingDetailsHomeSpotter, button == MenuButton.ListingDetailsHomeSpotter);
    }

    public void setSelectedButton(MenuButton button) {
        setSelectedButton(button, false);
    }

    /**
     * Highlights the button, and asks for its screen as a tap does when notify is set.
     */
    public void setSelectedButton(MenuButton button, boolean notify) {
        if (notify) {
            select(button);
        } else {
            highlight(button);
        }
    }

    public void setChatIndicator(boolean showIndicator) {
        buttons.get(MenuButton.Chat).setCompoundDrawablesWithIntrinsicBounds(0, 0, showIndicator ? R.drawable.ic_unread_indicator : 0, 0);
    }

    public void setTopInset(int topInset) {
        setPadding(getPaddingLeft(), topInset, getPaddingRight(), getPaddingBottom());
    }
}
