/*
 * Shows one property's detail screen: it takes a HomeAnnotation from the launching Intent, fills
 * the header, action buttons, photo grid and chat strip from it at once, then fetches the full
 * ListingDetails with ListingDetailsLoader and builds tabbed pages from the result. Event-bus
 * handlers, live between onStart and onStop, open the request-showing sheet, the chat screen,
 * calendar inserts and widget action screens. The photo viewer, request sheet and chat strip are
 * overlays that onBackPressed closes one at a time. The loaded details, app bar expansion, chat
 * list, photo grid scroll and request sheet are saved to the Bundle and read back in onCreate, so
 * a recreated screen skips the network fetch. Shared flags such as detailsLoaded, requestAnimating
 * and appBarState gate repeated loads, overlapping slides and title switches.
 */
package com.aldevex.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.support.annotation.DrawableRes;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.R;
import com.aldevex.adapters.GridSpacingDecoration;
import com.aldevex.adapters.PhotoGridAdapter;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.favorites.FavoriteSaver;
import com.aldevex.behaviors.NestedScrollViewBehavior;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.DateRangeEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.MenuButtonEvent;
import com.aldevex.events.SaveToEvent;
import com.aldevex.favorites.FavoriteChangeEvent;
import com.aldevex.favorites.FavoriteListener;
import com.aldevex.favorites.FavoritesManager;
import com.aldevex.favorites.SessionManager;
import com.aldevex.fragments.AccountDialogFragment;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.PhotoViewerFragment;
import com.aldevex.fragments.TabFragment;
import com.aldevex.listingdetails.AppBarStateChangeListener;
import com.aldevex.listingdetails.OverlayBehavior;
import com.aldevex.listingdetails.WidgetFactory;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.tasks.ConversationsLoader;
import com.aldevex.listingdetails.tasks.ListingDetailsLoader;
import com.aldevex.listingdetails.events.OpenHouseDateEvent;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.listingdetails.models.ListingDetails;
import com.aldevex.listingdetails.models.ListingDetailsTab;
import com.aldevex.listingdetails.views.ChatListAdapter;
import com.aldevex.listingdetails.views.HeaderView;
import com.aldevex.listingdetails.views.RequestInfoView;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.security.AuthManager;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.AnnotationUtil;
import com.aldevex.util.ButtonUtil;
import com.aldevex.util.KeyboardPaddingHelper;
import com.aldevex.util.ListingShareUtils;
import com.aldevex.util.LoanCalculator;
import com.aldevex.views.NavigationMenuView;
import com.aldevex.widgets.WebImage;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class ListingDetailsActivity extends BaseActivity implements FavoriteListener {

    /**
     * Current fetch of the details JSON. It is replaced on each loadDetails call, including the
     * retry from the error dialog, and cancelled in onStop.
     */
    ListingDetailsLoader detailsLoader;
    /**
     * Fetch of recent chat conversations. It is created only while the adapter reports nothing
     * loaded, and cancelled in onStop.
     */
    ConversationsLoader conversationsLoader;
    /**
     * Set once details are on screen, from either the network or the saved Bundle, so that onStart
     * does not fetch them again.
     */
    boolean detailsLoaded;
    /**
     * True from the start until the end or cancel of the request sheet's slide. While it is true,
     * toggleRequestContainer ignores further calls.
     */
    boolean requestAnimating;
    /**
     * Set by toggleFavorite. It makes finish hand the annotation back to the caller with
     * RESULT_OK.
     */
    boolean annotationChanged;

    /**
     * Listing summary from the Intent. When it is null, onCreate returns after showing an error,
     * and onStart then skips loading.
     */
    HomeAnnotation annotation;
    ListingDetails listingDetails;

    AppBarLayout appBarLayout;
    NestedScrollViewBehavior scrollBehavior;
    TextView imageCountView;
    TextView titleView;
    /**
     * Header strings swapped into the toolbar title. expandedTitle is built from the annotation at
     * setup; collapsedTitle comes from the loaded header.
     */
    String expandedTitle;
    String collapsedTitle;
    /**
     * Last state reported by the app bar listener. It starts null, so the first callback only
     * records it. It is also saved as the toolbar state and passed to each tab fragment.
     */
    AppBarStateChangeListener.State appBarState;
    ChatListAdapter recentConversationsAdapter;
    /**
     * Layout-manager state of the photo grid read from the saved Bundle. It is kept so it can be
     * saved again when the grid view is absent.
     */
    Parcelable photoGridState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listing_details);

        // get annotation from intent
        annotation = getIntent().getParcelableExtra("com.aldevex.ANNOTATION");
        // Without an annotation nothing can be shown. The early return leaves every view unset,
        // and the null check in onStart stops a fetch.
        if (annotation == null) {
            showError("There was an unknown error loading the property details. Please try again", true);
            return;
        }

        // cache static views
        titleView = (TextView) findViewById(R.id.title);

        // setup recent conversations
        setupChat(savedInstanceState);

        // setup views
        setupHeader(annotation);
        // Header setup must run before showDetails, which uses appBarLayout without a null check.
        setupActions(annotation);
        setupPhotoGrid(annotation, savedInstanceState);

        NavigationMenuView nav = (NavigationMenuView)findViewById(R.id.navigation_menu);
        if (nav != null) {
            NavigationMenuView.MenuButton btn = NavigationMenuView.MenuButton.ListingDetails;
            // The extra defaults to -1 when absent, which keeps the plain ListingDetails button.
            // Only the value 7 selects the other variant.
            int menuButton = getIntent().getIntExtra("navigationMenuButton", -1);
            if (menuButton == 7) {
                btn = NavigationMenuView.MenuButton.ListingDetailsHomeSpotter;
            }
            nav.setSelectedButton(btn, false);
        }

        // When restoring, the request sheet is reopened through the same handler a date tap uses,
        // with the saved date index. Stored details are redrawn with the saved expansion, and the
        // return skips the network fetch.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("requestShowingIsVisible")) {
                int date = savedInstanceState.getInt("requestShowingSelectedDate", -1);
                onEventMainThread(new OpenHouseDateEvent(date));
            }
            listingDetails = savedInstanceState.getParcelable("listingDetailsObject");
            if (listingDetails != null) {
                // A missing key counts as expanded, matching the fresh-load path that shows
                // details expanded.
                boolean expanded = savedInstanceState.getBoolean("toolbarState", true);
                showDetails(listingDetails, expanded);
                detailsLoaded = true;
                return;
            }
        }
        loadDetails(annotation.getDetailsUrl());
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBusManager.register(this);
        FavoritesManager.getInstance().addListener(this);
        // Fetches only while details are missing and an annotation exists, and only when
        // TaskUtils.cancelIfRunning(detailsLoader, false) returns false for the loader created by
        // onCreate or an earlier start.
        if (!detailsLoaded && annotation != null && !TaskUtils.cancelIfRunning(detailsLoader, false)) {
            loadDetails(annotation.getDetailsUrl());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering pairs with the registration in onStart, so the event handlers run only
        // while started. Both loaders are cancelled at the same time.
        EventBusManager.unregister(this);
        FavoritesManager.getInstance().removeListener(this);
        TaskUtils.cancelIfRunning(detailsLoader, true);
        TaskUtils.cancelIfRunning(conversationsLoader, true);
    }

    @Override
    public void finish() {
        // The annotation is returned only after a favorite toggle has marked it changed. Otherwise
        // the result stays as set elsewhere, such as by the menu-button handler.
        if (annotationChanged) {
            Intent data = new Intent();
            data.putExtra("com.aldevex.ANNOTATION", (Parcelable) annotation);
            setResult(RESULT_OK, data);
        }
        super.finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here are the ones read back in onCreate, setupChat and setupPhotoGrid,
        // so both sides must change together. listingDetails is null if the fetch had not
        // finished, and onCreate then fetches again.
        outState.putParcelable("listingDetailsObject", listingDetails);
        outState.putBoolean("toolbarState", appBarState == AppBarStateChangeListener.State.EXPANDED);
        View convos = findViewById(R.id.chat_with_container);
        // Visibility of the chat strip. setupChat reopens the strip when this is true.
        outState.putBoolean("recentConversationsViewState", convos != null && convos.getVisibility() == View.VISIBLE);
        // Conversations are saved only once the adapter reports them loaded. They are copied into
        // an ArrayList because putParcelableArrayList takes that type.
        if (recentConversationsAdapter != null && recentConversationsAdapter.isLoaded()) {
            List<ChatConversation> cached = recentConversationsAdapter.getConversations();
            outState.putParcelableArrayList("recentConversationsState", new ArrayList<>(cached));
        }
        RecyclerView photoGrid = (RecyclerView)findViewById(R.id.photo_grid_view);
        // The live grid state is saved when the grid exists. When the grid view is missing, the
        // state restored earlier is passed on so it survives another recreation.
        if (photoGrid != null) {
            outState.putParcelable("photoGridSavedState", photoGrid.getLayoutManager().onSaveInstanceState());
        } else if (photoGridState != null) {
            outState.putParcelable("photoGridSavedState", photoGridState);
        }
        View requestShowing = findViewById(R.id.request_info_container);
        // The sheet exists only while it is shown or animating, because hiding removes it. Its
        // date index and visibility are saved so onCreate can reopen it.
        if (requestShowing != null && requestShowing instanceof RequestInfoView) {
            outState.putInt("requestShowingSelectedDate", ((RequestInfoView)requestShowing).getSelectedDateIndex());
            outState.putBoolean("requestShowingIsVisible", requestShowing.getVisibility() == View.VISIBLE);
        }
    }

    /* WidgetActionEvent
    ***********************************************************************************/
    public void onEventMainThread(WidgetActionEvent event) {
        // The annotation is attached before the event is put into the Intent, so the action screen
        // receives the listing with it.
        event.setAnnotation(annotation);
        Intent intent = new Intent(this, ListingDetailsActionActivity.class);
        intent.putExtra("widgetAction", event);
        WidgetType widgetType = event.getWidgetType();
        // The widget type's ordinal is the request code, and onActivityResult compares it with
        // CommuteTime. With no type the code is -1, and Android then starts the screen without
        // delivering a result.
        int requestCode = widgetType != null ? widgetType.ordinal() : -1;
        startActivityForResult(intent, requestCode);
        Action action = event.getAction();
        if (action != null && action.getTitle() != null) {
            // Logged only for actions that have a title. PDF actions count as "open attachment";
            // every other type counts as "open integration".
            HsAnalytics.logAnnotatedEvent("ldp", action.getType() == Action.PDF ? "open attachment" : "open integration", action.getTitle(), null, null, annotation);
        }
    }

    /* OpenHouseDateEvent
    ***********************************************************************************/
    public void onEventMainThread(OpenHouseDateEvent event) {
        // Slides in the request sheet, creating it with the event's day offset if it is absent. It
        // fades in the request-specific shadow rather than the full one.
        toggleRequestContainer(true, event);
        toggleShadow(true, false);
    }

    /* SaveToEvent
    ***********************************************************************************/
    public void onEventMainThread(SaveToEvent event) {
        FavoriteSaver.handleSaveToEvent(this, getFragmentManager(), event);
    }

    /* ChatListEvent
    ***********************************************************************************/
    public void onEventMainThread(ChatListEvent event) {
        // Ignored once the screen is finishing, so no chat screen is started over a closing
        // activity.
        if (isFinishing()) return;
        Intent intent = new Intent(this, ChatContainerActivity.class);
        String chatEvent = "compose chat";
        String selectedChat = null;
        ChatConversation convo = event.getConversation();
        // A null or placeholder conversation composes a new chat, with a null selectedConversation
        // extra. A real conversation opens by its chat URL and logs "open a chat" instead of
        // "compose chat".
        if (convo != null && !convo.isPlaceholderConversation()) {
            selectedChat = convo.getChatToUrl();
            chatEvent = "open a chat";
        }
        // The listing is handed to ChatManager as shared state for the chat screen, not through
        // the Intent.
        ChatManager.getInstance().setSharedProperty(annotation);
        intent.putExtra("openMessageFragment", true);
        intent.putExtra("selectedConversation", selectedChat);
        startActivityForResult(intent, 100);
        HsAnalytics.logEventWithLabel("chat", chatEvent, "from ldp");
        // The chat strip and its shadow are closed, so they are gone when the user returns.
        hideRecentConversations(null);
    }

    /* AccountEvent
    ***********************************************************************************/
    public void onEvent(AccountEvent event) {
        // Id 0 matches the AccountEvent(0, 0) given to the account dialog in toggleFavorite, so
        // this event reruns the favorite toggle on the save button.
        if (event.getId() == 0) {
            View saveBtn = findViewById(R.id.btn_save);
            if (saveBtn != null) {
                toggleFavorite(saveBtn);
            }
        }
    }

    /* MenuButtonEvent
    ***********************************************************************************/
    public void onEvent(MenuButtonEvent event) {
        // Choosing either listing-details button keeps this screen open. Any other button is put
        // into the result for the caller, and the screen closes.
        if (event.getButton() != NavigationMenuView.MenuButton.ListingDetails && event.getButton() != NavigationMenuView.MenuButton.ListingDetailsHomeSpotter) {
            Intent data = new Intent();
            data.putExtra("navigationMenuButton", event.getButton());
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /* DateRangeEvent
    ***********************************************************************************/
    public void onEvent(DateRangeEvent event) {
        // Builds a calendar insert Intent for the open house, marked busy. Start and end become
        // epoch milliseconds through getTime.
        Intent addEvent = new Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartDate().getTime())
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEndDate().getTime())
            .putExtra(CalendarContract.Events.TITLE, "Open House")
            .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
        // The MLS number and address are added only when an annotation exists. The calendar insert
        // still opens without them.
        if (annotation != null) {
            addEvent.putExtra(CalendarContract.Events.DESCRIPTION, "Open House for MLS# " + annotation.getMlsNumber());
            addEvent.putExtra(CalendarContract.Events.EVENT_LOCATION, annotation.getFullAddress());
        }
        startActivity(addEvent);
    }

    /* Initialization
    ***********************************************************************************/
    private void setupHeader(final HomeAnnotation annotation) {
        // The price is prefixed only when it is positive, followed by the street address in <b>
        // tags. For example, price 0 with "12 Main St" gives " <b>12 Main St</b>", with a leading
        // space.
        expandedTitle = (annotation.getPrice() > 0 ? LoanCalculator.currencyFormat.format(annotation.getPrice()) : "") + " <b>" + annotation.getStreetAddress() + "</b>";
        titleView.setText(expandedTitle);

        HeaderView headerView = (HeaderView) findViewById(R.id.header_view);
        if (headerView != null) {
            imageCountView = (TextView) findViewById(R.id.image_count_text);
            // The count label is bound before the header itself. A tap on the label opens the
            // separate photos screen and logs the source.
            headerView.bindImageCount(imageCountView, annotation);
            headerView.bind(annotation);
            headerView.setTitleView(titleView);
            if (imageCountView != null) {
                imageCountView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPhotos(annotation);
                        HsAnalytics.logAnnotatedEvent("ldp", "open photo viewer", "from photo count view", null, null, annotation);
                    }
                });
            }
        }

        appBarLayout = (AppBarLayout)findViewById(R.id.app_bar_layout);
        if (appBarLayout != null) {
            int offset = getResources().getDimensionPixelSize(R.dimen.details_toolbar_scroll_offset);
            // The resource-defined scroll offset is passed to the state listener, which uses it to
            // decide when a state change is reported.
            appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener(offset) {
                @Override
                public void onStateChanged(AppBarLayout appBarLayout, State state) {
                    int bgId = 0;
                    // Only two transitions act. COLLAPSED to IDLE restores the expanded title and
                    // the rounded background; IDLE to COLLAPSED shows the loaded header's title.
                    // Any other pair leaves bgId at 0, which animateImageCountBackground ignores.
                    // appBarState is updated last, so the next call compares against this one.
                    if (appBarState == State.COLLAPSED && state == State.IDLE) {
                        // fully expanded
                        bgId = R.drawable.bg_rounded_translucent;
                        animateToolbarTitle(expandedTitle, true);
                        // scrollBehavior is null until showDetails runs, so transitions before
                        // that only change the title and background.
                        if (scrollBehavior != null) {
                            scrollBehavior.setExpanded(true);
                        }
                    } else if (appBarState == State.IDLE && state == State.COLLAPSED) {
                        // fully collapsed
                        bgId = R.drawable.bg_details_image_count;
                        animateToolbarTitle(collapsedTitle, false);
                        if (scrollBehavior != null) {
                            scrollBehavior.setExpanded(false);
                        }
                    }
                    animateImageCountBackground(bgId);
                    appBarState = state;
                }
            });
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            // Clears the toolbar's own title. The visible title is titleView, whose text is
            // managed by setupHeader and animateToolbarTitle.
            setTitle("");

            // Listen for changes to the inset (status bar) and adjust the top margin of the toolbar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later, the content view gets a one-shot insets listener. The
                // first status-bar inset becomes the toolbar's top margin and the navigation
                // menu's top inset. The listener then removes itself, so later inset changes are
                // ignored. The insets are returned unconsumed.
                ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), new OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
                        int top = windowInsets.getSystemWindowInsetTop();
                        CollapsingToolbarLayout.LayoutParams params = (CollapsingToolbarLayout.LayoutParams)toolbar.getLayoutParams();
                        params.topMargin = top;
                        toolbar.setLayoutParams(params);
                        NavigationMenuView nav = (NavigationMenuView) findViewById(R.id.navigation_menu);
                        if (nav != null) {
                            nav.setTopInset(top);
                        }
                        // Set the listener to null so we don't listen anymore.
                        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), null);

                        return windowInsets;
                    }
                });
            }
        }
    }

    private void setupActions(HomeAnnotation annotation) {
        AppConfig appConfig = AppConfig.getInstance();
        // Chat needs chat enabled, IDX not disabled, and a listing URL. Otherwise the button is
        // made INVISIBLE, which keeps its layout space.
        final boolean enableChat = appConfig.getBoolean("mraEnableChat")
            && !appConfig.getBoolean("mraDisableIdx")
            && !TextUtils.isEmpty(annotation.getListingUrl());

        TextView chatButton = (TextView)findViewById(R.id.btn_property_chat);
        if (!enableChat) {
            chatButton.setVisibility(View.INVISIBLE);
        }
        // Share needs the configured Share button and a listing URL. Only then is the click
        // handler attached; otherwise the button is hidden but keeps its space.
        final boolean enableShare = ButtonUtil.isButtonShown(appConfig, annotation, ButtonUtil.Type.Share)
            && !TextUtils.isEmpty(annotation.getListingUrl());
        View shareBtn = findViewById(R.id.btn_share);
        if (enableShare) {
            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareProperty();
                }
            });
        } else {
            shareBtn.setVisibility(View.INVISIBLE);
        }
        final boolean agentOnly = appConfig.getBoolean("mraAgentAccessOnly");
        final boolean agentFavoritesEnabled = appConfig.getBoolean("mraEnableAgentFavorites");
        boolean canBeFavorite = AnnotationUtil.canBeFavorited(annotation);
        // Favorites count as enabled when the button is configured and either agent favorites are
        // on or access is not agent-only.
        boolean enableFavorites = ButtonUtil.isButtonShown(appConfig, annotation, ButtonUtil.Type.Favorite)
            && (agentFavoritesEnabled || !agentOnly);
        final boolean loggedIn = AuthManager.isAuthenticated();
        View saveBtn = findViewById(R.id.btn_save);
        // The save button appears for a listing that can be favorited when access is agent-only
        // and the user is logged in, or when favorites are enabled. loggedIn is read once here, so
        // the click path is fixed at setup: agent-only logged-in users get the save-to dialog,
        // everyone else the plain toggle.
        if (canBeFavorite && ((agentOnly && loggedIn) || enableFavorites)) {
            final boolean isFavorite = FavoritesManager.getInstance().isFavorite(annotation.getListingId());
            saveBtn.setSelected(isFavorite);
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!loggedIn || !agentOnly) {
                        toggleFavorite(v);
                    } else {
                        showSaveToDialog(v);
                    }
                }
            });
        } else {
            saveBtn.setVisibility(View.INVISIBLE);
        }

        // adjust view pager
        View footer = findViewById(R.id.footer_container);
        if (footer != null) {
            ViewTreeObserver viewTreeObserver = footer.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                final View footerView = footer;
                // The footer's height is known only after layout. On its first call the listener
                // removes itself and sets the view pager's bottom margin to that height, so the
                // pages end above the footer. For example, a 56px footer gives a 56px margin.
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        footerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        View vp = findViewById(R.id.view_pager);
                        if (vp != null) {
                            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) vp.getLayoutParams();
                            params.bottomMargin = footerView.getHeight();
                            vp.setLayoutParams(params);
                        }
                    }
                });
            }
        }
    }

    private void setupChat(Bundle savedInstanceState) {
        // The cancel button on the chat strip closes the strip and its full shadow.
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideRecentConversations(v);
            }
        });
        recentConversationsAdapter = new ChatListAdapter(this);
        // Cached conversations are put back without a new fetch, and the strip is reopened if it
        // was visible. The RecyclerView is attached afterwards to the already-filled adapter.
        if (savedInstanceState != null) {
            List<ChatConversation> cached = savedInstanceState.getParcelableArrayList("recentConversationsState");
            if (cached != null && cached.size() > 0) {
                recentConversationsAdapter.setConversations(cached, true);
            }
            if (savedInstanceState.getBoolean("recentConversationsViewState")) {
                showRecentConversations(null);
            }
        }
        RecyclerView rv = (RecyclerView)findViewById(R.id.chat_recycler_view);
        // Conversations scroll horizontally in a single row.
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rv.setAdapter(recentConversationsAdapter);
    }

    protected void setupPhotoGrid(final HomeAnnotation annotation, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The saved layout state is kept in photoGridState. It is used both to restore the
            // manager and to save again if the grid view is missing.
            photoGridState = savedInstanceState.getParcelable("photoGridSavedState");
        }
        RecyclerView photoGridView = (RecyclerView)findViewById(R.id.photo_grid_view);
        if (photoGridView != null) {
            int gridSpan = 6;
            GridLayoutManager gridManager = new GridLayoutManager(this, gridSpan);
            // Spans repeat every six photos over a 6-column grid. Remainder 0 takes all 6 columns,
            // remainders 1 and 2 take 3 each, and remainders 3 to 5 take 2 each, giving rows of
            // one, two and three photos. For example, position 7 has remainder 1 and spans 3
            // columns.
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int mod = position % 6;
                    if (mod == 0) {
                        return gridSpan;
                    } else if (mod < 3) {
                        return 3;
                    } else {
                        return 2;
                    }
                }
            });
            if (photoGridState != null) {
                // The state is restored into the manager before the manager is attached to the
                // grid, so the grid opens at its saved scroll position.
                gridManager.onRestoreInstanceState(photoGridState);
            }
            photoGridView.setHasFixedSize(true);
            photoGridView.setLayoutManager(gridManager);
            int itemMargin = (int)getResources().getDimension(R.dimen.photo_list_item_margin);
            photoGridView.addItemDecoration(new GridSpacingDecoration(gridSpan, 3, itemMargin, true));
            String gridSize = getResources().getString(R.string.listing_details_photo_grid_size);
            // Tapping a photo opens the in-screen viewer fragment at that index, while the count
            // label starts a separate photos screen.
            photoGridView.setAdapter(new PhotoGridAdapter(annotation.getImages(gridSize), new PhotoGridAdapter.PhotoClickListener() {
                @Override
                public void onPhotoClicked(WebImage photo, int position) {
                    togglePhotoViewer(true, position);
                }
            }));
        }
    }

    /* Event Handlers
    ***********************************************************************************/
    public void onBackgroundTouched(View v) {
        // A tap on the request shadow hides that shadow; any other view, or null, hides the full
        // shadow. The request sheet and chat strip are dismissed in both cases.
        boolean singleActionView = (v == null) || (v.getId() != R.id.request_showing_shadow_background);
        toggleShadow(false, singleActionView);
        toggleRequestContainer(false, null);
        animateChatContainer(false);
    }

    public void showRecentConversations(View v) {
        // Conversations are fetched only if none are loaded yet. Then the full shadow and the
        // strip are shown.
        loadRecentConversations();
        toggleShadow(true, true);
        animateChatContainer(true);
    }

    public void hideRecentConversations(View v) {
        toggleShadow(false, true);
        animateChatContainer(false);
    }

    public void hideRequestContainer(View v) {
        toggleRequestContainer(false, null);
        toggleShadow(false, false);
    }

    /* View Animation
    ***********************************************************************************/
    protected void showDetails(final ListingDetails listingDetails, final boolean openAppBarLayout) {
        HeaderView headerView = (HeaderView)findViewById(R.id.header_view);
        if (headerView != null) {
            headerView.bindHeader(listingDetails.getHeader(), annotation);
        }

        // A new adapter is built on each call, with one tab fragment per ListingDetailsTab.
        DetailsPagerAdapter pagerAdapter = new DetailsPagerAdapter(getFragmentManager(), listingDetails.getTabs());

        // set up pager, page margin and tabs
        ViewPager viewPager = (ViewPager)findViewById(R.id.view_pager);
        if (viewPager != null) {
            viewPager.setAdapter(pagerAdapter);
            viewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.small_padding));
            TabLayout tabLayout = (TabLayout)findViewById(R.id.tab_layout);
            if (tabLayout != null) {
                tabLayout.setupWithViewPager(viewPager);
                // style tabs
                int tabCount = tabLayout.getTabCount();
                // Every tab created by setupWithViewPager gets the custom tab layout.
                for (int i = 0; i < tabCount; i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    if (tab != null) {
                        tab.setCustomView(R.layout.view_details_tab);
                    }
                }
            }
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) viewPager.getLayoutParams();
            // ScrollingViewBehavior makes the pager scroll together with the app bar above it.
            lp.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            viewPager.setLayoutParams(lp);
        }

        // setup behavior on app bar layout
        scrollBehavior = new NestedScrollViewBehavior(openAppBarLayout);
        // NestedScrollViewBehavior replaces the app bar's behavior and starts in the requested
        // expansion. The offset listener updates it on later transitions.
        CoordinatorLayout.LayoutParams behaviorParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        behaviorParams.setBehavior(scrollBehavior);
        appBarLayout.setLayoutParams(behaviorParams);

        CollapsingToolbarLayout collapse = (CollapsingToolbarLayout)findViewById(R.id.collapsing_toolbar);
        if (collapse != null) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapse.getLayoutParams();
            // These scroll flags let the collapsing toolbar scroll away until only the collapsed
            // bar remains.
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
        }

        collapsedTitle = listingDetails.getHeader().getTitle();
        // Expansion is set without animation. When the bar is collapsed, the title switch is done
        // here, because the listener switches titles only on an IDLE to COLLAPSED transition, and
        // a null appBarState never matches that.
        appBarLayout.setExpanded(openAppBarLayout, false);
        if (!openAppBarLayout) {
            animateToolbarTitle(collapsedTitle, false);
        }
    }

    protected void toggleRequestContainer(final boolean show, OpenHouseDateEvent dateEvent) {
        // Calls during a running slide are dropped, so rapid taps cannot start overlapping
        // animations.
        if (requestAnimating) return;
        View request = findViewById(R.id.request_info_container);
        // The sheet is built lazily and added, hidden, at the bottom of the coordinator. The
        // event's day offset is used only here, so a sheet that already exists keeps its date.
        if (request == null) {
            int selectedDate = dateEvent != null ? dateEvent.getDayOffset() : -1;
            request = new RequestInfoView(this, annotation, true, false, true, selectedDate);
            CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.MATCH_PARENT,
                    CoordinatorLayout.LayoutParams.WRAP_CONTENT
            );
            params.topMargin = getResources().getDimensionPixelSize(R.dimen.details_request_container_top_margin);
            params.gravity = Gravity.BOTTOM;
            params.setBehavior(new OverlayBehavior());
            request.setLayoutParams(params);
            request.setVisibility(View.GONE);
            request.setId(R.id.request_info_container);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                request.setElevation(getResources().getDimensionPixelSize(R.dimen.details_chat_bottom_sheet_elevation));
            }
            CoordinatorLayout coordinator = (CoordinatorLayout)findViewById(R.id.coordinator_layout);
            coordinator.addView(request);
        }
        if (!show) {
            KeyboardPaddingHelper.hideKeyboard(request);
        }
        // yFraction runs from 1 to 0 when showing and from 0 to 1 when hiding, over 400 ms.
        // ObjectAnimator drives it through the view's setYFraction setter.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(request, "yFraction", show ? 1f : 0f, show ? 0f : 1f);
        objectAnimator.setDuration(400L);
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // When showing, the sheet becomes visible at the start, so it slides in rather
                // than appearing at the end.
                requestAnimating = true;
                if (show) {
                    View shown = findViewById(R.id.request_info_container);
                    if (shown != null) {
                        shown.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                requestAnimating = false;
                // After hiding, the sheet is removed from its parent, so the next show builds a
                // new one. The cancel path does the same, so both end states match.
                if (!show) {
                    View shown = findViewById(R.id.request_info_container);
                    if (shown != null) {
                        ((ViewManager)shown.getParent()).removeView(shown);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                requestAnimating = false;
                if (!show) {
                    View shown = findViewById(R.id.request_info_container);
                    if (shown != null) {
                        ((ViewManager)shown.getParent()).removeView(shown);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        objectAnimator.start();
    }

    protected void toggleShadow(boolean show, boolean fullShadow) {
        View shadow = findViewById(R.id.request_showing_shadow_background);
        // The request-specific shadow is used unless the full shadow is asked for or the request
        // shadow does not exist.
        if (shadow == null || fullShadow) {
            shadow = findViewById(R.id.shadow_background);
        }
        int visibility = shadow.getVisibility();
        // Fades over 280 ms only when the visibility actually changes, so repeated show or hide
        // calls do nothing.
        if ((show && visibility == View.GONE) || (!show && visibility == View.VISIBLE)) {
            AlphaAnimation animation = new AlphaAnimation(show ? 0f : 1f, show ? 1f : 0f);
            animation.setDuration(280);
            shadow.startAnimation(animation);
            shadow.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    protected void togglePhotoViewer(final boolean show, int position) {
        View container = findViewById(R.id.photo_fragment_container);
        if (container != null) {
            // Showing replaces the container's fragment with a new viewer and pushes it on the
            // back stack, even when the viewer was already visible.
            if (show) {
                PhotoViewerFragment fragment = PhotoViewerFragment.newInstance(annotation, position);
                getFragmentManager().beginTransaction()
                    .replace(R.id.photo_fragment_container, fragment, PhotoViewerFragment.TAG)
                    .addToBackStack(PhotoViewerFragment.TAG)
                    .commit();
            }
            int visibility = container.getVisibility();
            if ((show && visibility == View.GONE) || (!show && visibility == View.VISIBLE)) {
                AlphaAnimation animation = new AlphaAnimation(show ? 0f : 1f, show ? 1f : 0f);
                animation.setDuration(280);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hiding pops the viewer off the back stack only after the fade ends.
                        if (!show) {
                            getFragmentManager().popBackStackImmediate();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                container.startAnimation(animation);
                container.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }

    protected void animateChatContainer(boolean show) {
        View chat = findViewById(R.id.chat_with_container);
        if (chat != null) {
            // Visibility is set first. The slide goes from one own-height below to in place when
            // showing, and the reverse when hiding, over 350 ms.
            chat.setVisibility(show ? View.VISIBLE : View.GONE);
            float fromYValue = show ? 0 : 1;
            float toYValue = show ? 1 : 0;
            Animation fromAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF,
                0.0f,
                Animation.RELATIVE_TO_SELF,
                0.0f,
                Animation.RELATIVE_TO_SELF,
                toYValue,
                Animation.RELATIVE_TO_SELF,
                fromYValue
            );
            fromAnimation.setDuration(350);
            chat.startAnimation(fromAnimation);
        }
    }

    protected void toggleFavorite(View v) {
        boolean agentFavoritesEnabled = AppConfig.getInstance().getBoolean("mraEnableAgentFavorites");
        // Without agent favorites and without a session, the account dialog opens instead. Its
        // AccountEvent(0, 0) carries the id that onEvent(AccountEvent) checks for.
        if (!agentFavoritesEnabled && !SessionManager.isLoggedIn()) {
            AccountDialogFragment dialog = AccountDialogFragment.newInstance(new AccountEvent(0, 0));
            FragmentUtil.showDialog(getFragmentManager(), dialog);
            return;
        }
        FavoritesManager manager = FavoritesManager.getInstance();
        String listingId = annotation.getListingId();
        int provider = annotation.getProviderId();
        setSaveState(v, manager.isFavorite(listingId));
        String label;
        String eventName;
        // For a listing that is already a favorite, the button is unselected first and the removal
        // is sent. Otherwise the button shows the return of addFavoriteRemote, and
        // onFavoriteFailed resyncs it later if needed. Only saving carries the FavoritedListing
        // event name.
        if (manager.isFavorite(listingId)) {
            // Remove from favorites
            setSaveState(v, false);
            manager.removeFavoriteRemote(provider, listingId);
            label = "unsave property";
            eventName = null;
        } else {
            // add to favorites
            setSaveState(v, manager.addFavoriteRemote(provider, listingId));
            label = "save property";
            eventName = "FavoritedListing";
        }
        HsAnalytics.logAnnotatedEvent("account", label, "from ldp", eventName, null, annotation);
        // Marks the annotation for return in finish, whichever branch ran.
        annotationChanged = true;
    }

    protected void showSaveToDialog(View v) {
        FavoriteSaver.showSaveToDialog(this, v, annotation);
    }

    protected void shareProperty() {
        // The listing URL is checked again, with a long toast when it is empty. The share Intent
        // is started only when the helper returns one, but the analytics event is logged either
        // way.
        if (!TextUtils.isEmpty(annotation.getListingUrl())) {
            Intent share = ListingShareUtils.getShareIntent(annotation);
            if (share != null) {
                startActivity(share);
            }
            HsAnalytics.logEventWithLabel("ldp", "open share property", "from ldp");
        } else {
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, "We're sorry, this property can't be shared at this time.", duration).show();
        }
    }

    /* Util Methods
    ***********************************************************************************/
    private void setSaveState(View v, boolean saved) {
        if (v != null) {
            v.setSelected(saved);
        }
    }

    protected void openPhotos(HomeAnnotation annotation) {
        Intent intent = new Intent(this, ListingDetailsPhotosActivity.class);
        intent.putExtra("com.aldevex.ANNOTATION", (Parcelable) annotation);
        startActivity(intent);
    }

    protected void animateImageCountBackground(@DrawableRes int newBackgroundId) {
        // Skipped when the label is hidden or the id is 0, the value the app bar listener passes
        // for transitions it ignores.
        if (imageCountView != null && imageCountView.getVisibility() == View.VISIBLE && newBackgroundId != 0) {
            final Drawable drawable = ContextCompat.getDrawable(this, newBackgroundId);
            if (drawable != null) {
                // Fades out over 140 ms, then reverses once. The background is swapped at the
                // repeat, when the label is fully transparent, so the change is not seen. The
                // whole effect takes 280 ms.
                Animation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(140);
                animation.setRepeatMode(Animation.REVERSE);
                animation.setRepeatCount(1);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        imageCountView.setBackground(drawable);
                    }
                });
                imageCountView.startAnimation(animation);
            }
        }
    }

    protected void animateToolbarTitle(final String title, final boolean animateToExpanded) {
        if (titleView != null) {
            Animation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(140);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(1);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Text, color and shadow change at the invisible midpoint. Expanded uses a
                    // shadow offset by 2px; collapsed removes the shadow.
                    titleView.setText(title);
                    int textColor;
                    if (animateToExpanded) {
                        textColor = ContextCompat.getColor(ListingDetailsActivity.this, R.color.listing_details_toolbar_text_color_expanded);
                        int textShadow = ContextCompat.getColor(ListingDetailsActivity.this, R.color.listing_details_toolbar_text_shadow_color);
                        titleView.setTextColor(textColor);
                        titleView.setShadowLayer(2f, 0f, 2f, textShadow);
                    } else {
                        textColor = ContextCompat.getColor(ListingDetailsActivity.this, R.color.listing_details_toolbar_text_color_collapsed);
                        titleView.setTextColor(textColor);
                        titleView.setShadowLayer(0f, 0f, 0f, 0);
                    }
                    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
                    if (toolbar != null) {
                        Drawable navIcon = toolbar.getNavigationIcon();
                        if (navIcon != null) {
                            // The up arrow is tinted with the same color as the title text.
                            navIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                        }
                    }
                }
            });
            titleView.startAnimation(animation);
        }
    }

    protected void loadDetails(final String url) {
        // Each call builds a new loader and replaces the field, so onStop and onStart act on the
        // latest one.
        detailsLoader = new ListingDetailsLoader(annotation, new ListingDetailsLoader.LoadCallback() {
            @Override
            public void onError(Exception e) {
                // A failure shows a dialog: Retry calls loadDetails again with the same URL, and
                // Cancel closes the screen.
                AlertDialog.Builder builder = new AlertDialog.Builder(ListingDetailsActivity.this);
                builder.setTitle("Error")
                    .setMessage("There was an issue trying to load the property data. Try again?")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadDetails(url);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                builder.create().show();
            }

            @Override
            public void onLoaded(JsonElement result) {
                // Parses the JSON into details, shows them with the app bar expanded, and marks
                // them loaded so onStart does not fetch again.
                listingDetails = WidgetFactory.buildListingDetails(result, annotation);
                showDetails(listingDetails, true);
                detailsLoaded = true;
            }
        });
        detailsLoader.execute(url);
    }

    protected void loadRecentConversations() {
        // Fetched only while the adapter reports nothing loaded, so reopening the strip reuses the
        // conversations it already has.
        if (!recentConversationsAdapter.isLoaded()) {
            conversationsLoader = new ConversationsLoader(new ConversationsLoader.ConversationsCallback() {
                @Override
                public void onError(Exception exception) {
                    // Only authentication errors are handled, and only while the activity is
                    // started: the strip is closed and ChatManager takes over. Other errors are
                    // ignored.
                    if (isStarted() && exception instanceof ChatAuthenticationException)
                    {
                        hideRecentConversations(null);
                        ChatManager.handleAuthenticationException(ListingDetailsActivity.this, (ChatAuthenticationException)exception, true);
                    }
                }

                @Override
                public void onLoaded(List<ChatConversation> conversations) {
                    recentConversationsAdapter.setConversations(conversations, false);
                }
            });
            conversationsLoader.execute();
        }
    }

    /* Adapters
    ***********************************************************************************/
    public class DetailsPagerAdapter extends FragmentStatePagerAdapter {
        List<ListingDetailsTab> tabs;

        /**
         * Instantiation goes through getTabFragment, so each created or reused fragment receives
         * the current expansion state.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return getTabFragment(container, position);
        }

        public DetailsPagerAdapter(FragmentManager fm, List<ListingDetailsTab> tabs) {
            super(fm);
            this.tabs = tabs;
        }

        /**
         * Returns the {@link TabFragment} for the given position and passes it whether the
         * app bar is currently expanded.
         */
        public TabFragment getTabFragment(ViewGroup container, int position) {
            // FragmentStatePagerAdapter returns the fragment it already holds for the position, or
            // creates one through getItem. onActivityResult relies on this to reach the visible
            // tab.
            TabFragment tabFragment = (TabFragment)super.instantiateItem(container, position);
            tabFragment.setAppBarExpanded(appBarState == AppBarStateChangeListener.State.EXPANDED);
            return tabFragment;
        }

        @Override
        public Fragment getItem(int position) {
            return TabFragment.newInstance(tabs.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab names are shown in upper case, using the default locale.
            return tabs.get(position).getName().toUpperCase();
        }

        @Override
        public int getCount() {
            return tabs.size();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes overlays one at a time, in the order photo viewer, request sheet, chat
        // strip. Only when none of them is visible does it leave the screen.
        View photoContainer = findViewById(R.id.photo_fragment_container);
        if (photoContainer != null && photoContainer.getVisibility() == View.VISIBLE) {
            togglePhotoViewer(false, 0);
            return;
        }
        View requestContainer = findViewById(R.id.request_info_container);
        if (requestContainer != null && requestContainer.getVisibility() == View.VISIBLE) {
            hideRequestContainer(null);
            return;
        }
        View chatContainer = findViewById(R.id.chat_with_container);
        if (chatContainer != null && chatContainer.getVisibility() == View.VISIBLE) {
            hideRecentConversations(null);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen through finish, so a changed annotation is returned.
        // Every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onFavoriteFailed(Exception e, String address) {
        View saveBtn = findViewById(R.id.btn_save);
        // After a failed favorite call, the save button is reset to what FavoritesManager now
        // reports for the key passed to this method.
        setSaveState(saveBtn, FavoritesManager.getInstance().isFavorite(address));
    }

    @Override
    public void onFavoriteChanged(FavoriteChangeEvent event) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are matched by widget ordinal, the request code used in the WidgetActionEvent
        // handler. Only the commute-time widget on the current tab is refreshed.
        if (requestCode == WidgetType.CommuteTime.ordinal()) {
            // refresh the widget
            ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
            if (viewPager != null) {
                DetailsPagerAdapter adapter = (DetailsPagerAdapter) viewPager.getAdapter();
                if (adapter != null) {
                    TabFragment tabFragment = adapter.getTabFragment(viewPager, viewPager.getCurrentItem());
                    tabFragment.refreshWidget(WidgetType.CommuteTime);
                }
            }
        }
    }
}
