package com.aldevex.views;

import com.aldevex.R;

/**
 * The entries of the contact menu, posted on the event bus when chosen. A selectable entry opens
 * a screen in the account pane and stays highlighted; the others run an action. SELECT_DEFAULT is
 * no entry: it asks the host to go back to the default one.
 */
public enum ContactMenuOption {
    ShowAgentProfile(R.string.menu_agent_profile, true),
    EditProfile(R.string.menu_edit_profile, true),
    MyListings(R.string.menu_my_listings, false),
    MyListingsIdx(R.string.menu_saved_listings, false),
    SavedSearches(R.string.menu_saved_searches, true),
    MlsCarts(R.string.menu_mls_carts, true),
    MyContacts(R.string.menu_my_contacts, true),
    BookAShowing(R.string.menu_book_a_showing, false),
    Favorites(R.string.menu_favorites, true),
    SearchNearby(R.string.menu_search_nearby, false),
    HomeSpotter(R.string.homespotter, false),
    MortgageCalculator(R.string.menu_mortgage_calculator, true),
    AgentRoster(R.string.menu_agent_roster, true),
    FindAnAgent(R.string.menu_find_an_agent, true),
    Chat(R.string.chat, false),
    ShareApp(R.string.menu_share_app, true),
    ContactUs(R.string.menu_contact_us, true),
    Intercom(R.string.menu_intercom, false),
    ShowEula(R.string.terms_of_use, true),
    ShowTermsOfUse(R.string.contact_terms_of_use, true),
    ShowPrivacyPolicy(R.string.contact_privacy_policy, true),
    ShowDisclosure(R.string.contact_disclosure_title, true),
    Logout(R.string.menu_logout, false),
    SELECT_DEFAULT(0, false);

    private final int labelId;
    private final boolean selectable;

    ContactMenuOption(int labelId, boolean selectable) {
        this.labelId = labelId;
        this.selectable = selectable;
    }

    public int getLabelId() {
        return labelId;
    }

    public boolean isSelectable() {
        return selectable;
    }
}
