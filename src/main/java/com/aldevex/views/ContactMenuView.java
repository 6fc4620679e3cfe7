package com.aldevex.views;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.agent.AgentMode;
import com.aldevex.config.AppConfig;
import com.aldevex.events.EventBusManager;
import com.aldevex.favorites.SessionManager;
import com.aldevex.fragments.AgentHeaderFragment;
import com.aldevex.security.AuthManager;

/**
 * The contact menu of the map screen's drawer: the agent header, then the entries that fit the
 * brand config and who is signed in. A chosen entry is posted on the event bus as its
 * ContactMenuOption; a selectable one stays highlighted.
 */
public class ContactMenuView extends LinearLayout {

    private LinearLayout itemsView;
    private ContactMenuOption selectedOption;

    public ContactMenuView(Context context) {
        this(context, null);
    }

    public ContactMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_contact_menu, this, true);
        itemsView = (LinearLayout) findViewById(R.id.contact_menu_items);
        refresh();
    }

    /**
     * The header is a fragment of the host activity, so CropPhotoFragment finds it there.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Activity activity = getActivity();
        if (activity != null) {
            FragmentManager fm = activity.getFragmentManager();
            if (fm.findFragmentByTag(AgentHeaderFragment.TAG) == null) {
                fm.beginTransaction()
                        .add(R.id.agent_header_container, new AgentHeaderFragment(), AgentHeaderFragment.TAG)
                        .commitAllowingStateLoss();
            }
        }
    }

    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Builds the entries and the agent header again, e.g. after the app was branded with another
     * agent.
     */
    public void refresh() {
        itemsView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final ContactMenuOption option : ContactMenuOption.values()) {
            if (!isAvailable(option)) {
                continue;
            }
            TextView item = (TextView) inflater.inflate(R.layout.list_contact_menu_item, itemsView, false);
            item.setText(option.getLabelId());
            item.setTag(option);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectOption(option);
                }
            });
            itemsView.addView(item);
        }
        showSelection();

        Activity activity = getActivity();
        if (activity != null) {
            AgentHeaderFragment header = (AgentHeaderFragment) activity.getFragmentManager()
                    .findFragmentByTag(AgentHeaderFragment.TAG);
            if (header != null) {
                header.refreshAgentInfo();
            }
        }
    }

    /**
     * After a login or logout: a highlighted entry the account no longer has is dropped, and the
     * menu is built again.
     */
    public void updateAccount() {
        if (selectedOption != null && !isAvailable(selectedOption)) {
            selectedOption = null;
        }
        refresh();
    }

    /**
     * Highlights a selectable entry (SELECT_DEFAULT clears the highlight) and posts the option.
     */
    public void selectOption(ContactMenuOption option) {
        if (option == ContactMenuOption.SELECT_DEFAULT) {
            selectedOption = null;
            showSelection();
            return;
        }
        if (option.isSelectable()) {
            selectedOption = option;
            showSelection();
        }
        EventBusManager.post(option);
    }

    private void showSelection() {
        for (int i = 0; i < itemsView.getChildCount(); i++) {
            View item = itemsView.getChildAt(i);
            boolean selected = item.getTag() == selectedOption;
            item.setSelected(selected);
            ((TextView) item).setTextColor(ContextCompat.getColor(getContext(),
                    selected ? R.color.primary_color : R.color.default_text));
        }
    }

    /**
     * The MLS tools need a signed-in agent; the agent profile needs a branded agent; the other
     * entries follow the brand config.
     */
    protected boolean isAvailable(ContactMenuOption option) {
        AppConfig config = AppConfig.getInstance();
        boolean agent = AuthManager.isAuthenticated();
        switch (option) {
            case ShowAgentProfile:
                return AgentMode.isAgentMode();
            case EditProfile:
            case MyListings:
            case SavedSearches:
            case MlsCarts:
            case MyContacts:
            case AgentRoster:
                return agent;
            case MyListingsIdx:
                return agent && config.getBoolean("mraEnableAgentFavorites");
            case BookAShowing:
                return agent && config.hasValue("mraBookAShowingUrl");
            case Favorites:
                return !agent;
            case FindAnAgent:
                return !agent && !AgentMode.isAgentMode();
            case Chat:
                return config.isFeatureEnabled("mraEnableChat");
            case ContactUs:
                return config.hasValue("mraContactUrl");
            case Intercom:
                return config.getBoolean("mraEnableIntercomSupport");
            case ShowEula:
                return config.hasValue("EULA");
            case ShowTermsOfUse:
                return config.hasValue("mraTermsOfUseUrl");
            case ShowPrivacyPolicy:
                return config.hasValue("mraPrivacyPolicyUrl");
            case ShowDisclosure:
                return config.hasValue("mraDisclosureUrl");
            case Logout:
                return agent || SessionManager.isLoggedIn();
            case SELECT_DEFAULT:
                return false;
            default:
                return true;
        }
    }
}
