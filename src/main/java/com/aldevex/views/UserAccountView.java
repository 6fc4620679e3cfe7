/*
 * Builds the pane's rows in two steps: an add method fills shownOptions for the current menu from
 * sign-in state, agent mode and config, then refresh inflates one row per entry into optionList
 * and keeps it in optionRows at the same index. Tapping a row posts the option through openOption
 * but selects nothing; the highlight moves only through selectOption or showOption. selectedOption
 * outlives refresh, so a rebuilt menu keeps its highlighted row when that option is still listed.
 */
package com.aldevex.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.agent.AgentMode;
import com.aldevex.config.AppConfig;
import com.aldevex.events.EventBusManager;
import com.aldevex.security.AuthManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The tablet's account pane beside the side menu: the "More" menu, or the "My Account" menu, as a
 * list of ContactMenuOption rows. Opening a row posts its option; the map screen then performs it
 * and has the row selected.
 */
public class UserAccountView extends LinearLayout {

    private final TextView titleView;
    private final ViewGroup optionList;
    /**
     * shownOptions and optionRows are parallel: entry i of one belongs with entry i of the other,
     * which selectOption relies on, and refresh clears and refills both together.
     */
    private final List<ContactMenuOption> shownOptions = new ArrayList<>();
    private final List<View> optionRows = new ArrayList<>();
    private boolean myAccountMenu;
    /**
     * The option whose row is highlighted; it may be one the current menu does not list, in which
     * case no row is highlighted.
     */
    private ContactMenuOption selectedOption;

    public UserAccountView(Context context) {
        this(context, null);
    }

    public UserAccountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_user_account, this);

        titleView = (TextView) findViewById(R.id.user_account_title);
        optionList = (ViewGroup) findViewById(R.id.user_account_options);

        // myAccountMenu starts false, so a new pane shows the More menu.
        refresh();
    }

    public void setTopInset(int topInset) {
        setPadding(getPaddingLeft(), topInset, getPaddingRight(), getPaddingBottom());
    }

    /**
     * Shows the My Account menu (saved listings and searches, profile, sign out) or the More menu.
     */
    public void setMyAccountMenu(boolean myAccountMenu) {
        // Only a change of menu rebuilds the rows; to pick up a new sign-in state or config, call
        // refresh.
        if (this.myAccountMenu != myAccountMenu) {
            this.myAccountMenu = myAccountMenu;
            refresh();
        }
    }

    /**
     * Rebuilds the rows for the current menu, sign-in state, branding agent and configuration.
     */
    public void refresh() {
        titleView.setText(myAccountMenu ? R.string.account_menu_my_account : R.string.account_menu_more);

        shownOptions.clear();
        if (myAccountMenu) {
            addMyAccountOptions();
        } else {
            addMoreOptions();
        }

        optionList.removeAllViews();
        optionRows.clear();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final ContactMenuOption option : shownOptions) {
            TextView row = (TextView) inflater.inflate(R.layout.list_user_account_option, optionList, false);
            row.setText(option.getLabelId());
            row.setSelected(option == selectedOption);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openOption(option);
                }
            });
            optionList.addView(row);
            optionRows.add(row);
        }
    }

    private void addMyAccountOptions() {
        // Favorites is listed for everyone; saved searches and sign out need
        // AuthManager.isLoggedIn(), and the profile editor needs AgentMode.isAgentUser().
        shownOptions.add(ContactMenuOption.Favorites);
        if (AuthManager.isLoggedIn()) {
            shownOptions.add(ContactMenuOption.SavedSearches);
        }
        if (AgentMode.isAgentUser()) {
            shownOptions.add(ContactMenuOption.EditProfile);
        }
        if (AuthManager.isLoggedIn()) {
            shownOptions.add(ContactMenuOption.Logout);
        }
    }

    private void addMoreOptions() {
        AppConfig config = AppConfig.getInstance();
        boolean mlsUser = AuthManager.isAuthenticated();

        // Exactly one of the agent's profile and the agent finder is listed.
        if (AgentMode.isAgentMode()) {
            shownOptions.add(ContactMenuOption.ShowAgentProfile);
        } else {
            shownOptions.add(ContactMenuOption.FindAnAgent);
        }
        shownOptions.add(ContactMenuOption.ContactUs);
        shownOptions.add(ContactMenuOption.ShareApp);
        // The MLS tools follow isAuthenticated, while sign out below follows isLoggedIn, a
        // separate check.
        if (mlsUser) {
            shownOptions.add(ContactMenuOption.MyListings);
            shownOptions.add(ContactMenuOption.MyContacts);
            shownOptions.add(ContactMenuOption.MlsCarts);
            // TextUtils.isEmpty is true for null as well as for a zero-length string, so an absent
            // key and an empty value both leave the row out; addIfConfigured applies the same
            // rule.
            if (!TextUtils.isEmpty(config.getString("mraBookAShowingUrl"))) {
                shownOptions.add(ContactMenuOption.BookAShowing);
            }
        }
        shownOptions.add(ContactMenuOption.SearchNearby);
        shownOptions.add(ContactMenuOption.MortgageCalculator);
        shownOptions.add(ContactMenuOption.HomeSpotter);
        if (config.getBoolean("mraEnableIntercomSupport")) {
            shownOptions.add(ContactMenuOption.Intercom);
        }
        addIfConfigured(ContactMenuOption.ShowEula, "EULA");
        addIfConfigured(ContactMenuOption.ShowTermsOfUse, "mraTermsOfUseUrl");
        addIfConfigured(ContactMenuOption.ShowPrivacyPolicy, "mraPrivacyPolicyUrl");
        addIfConfigured(ContactMenuOption.ShowDisclosure, "mraDisclosureUrl");
        if (AuthManager.isLoggedIn()) {
            shownOptions.add(ContactMenuOption.Logout);
        }
    }

    private void addIfConfigured(ContactMenuOption option, String urlKey) {
        if (!TextUtils.isEmpty(AppConfig.getInstance().getString(urlKey))) {
            shownOptions.add(option);
        }
    }

    /**
     * Performs the option, as a tap on its row does.
     */
    public void openOption(ContactMenuOption option) {
        // Posting does not highlight the row; that is left to selectOption or showOption.
        EventBusManager.post(option);
    }

    /**
     * Marks the option's row as the one selected.
     */
    public void selectOption(ContactMenuOption option) {
        selectedOption = option;
        // Example: with shownOptions [Favorites, SavedSearches, Logout] and option SavedSearches,
        // only the row at index 1 is selected; an unlisted option, or null, leaves every row
        // unselected.
        for (int i = 0; i < optionRows.size(); i++) {
            optionRows.get(i).setSelected(shownOptions.get(i) == option);
        }
    }

    /**
     * Shows the pane with the option's row selected.
     */
    public void showOption(ContactMenuOption option) {
        setVisibility(VISIBLE);
        selectOption(option);
    }
}
