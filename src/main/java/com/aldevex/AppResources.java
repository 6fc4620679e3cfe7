/*
 * Re-exposes the generated R resource ids under nested classes grouped by resource type, so
 * callers can write AppResources.Group.name in place of R.type.name. Each field holds the same
 * int, or for styleables the same array, as its R counterpart. Nothing here loads a resource, so
 * every value is an id that still has to be resolved through a Context, Resources or Theme. Four
 * empty subclasses (DimensionResources, id, RawResources and styleable) inherit their parent's
 * static fields, so the same ids are reachable under a second class name. Each nested class is
 * static and is initialized on its own the first time one of its fields is read.
 */
package com.aldevex;

/**
 * Holds no state and is never instantiated by the code shown; it only groups the static nested
 * classes, none of which need an AppResources instance.
 */
public class AppResources
{
    /**
     * Attribute ids name a theme attribute, not its value; the value comes from resolving the id
     * against a Theme, so it changes with whichever theme is applied.
     */
    public static class Attr
    {
        /**
         * Resolving this against a theme that does not set the attribute finds nothing, so a
         * caller must handle the unresolved case.
         */
        public static final int statusBarStyle = R.attr.statusBarStyle;
    }

    /**
     * These are color resource ids, not ARGB values; turning one into a drawable color needs
     * Resources or ContextCompat.getColor, and passing the raw id where a color int is expected
     * would paint with the id's number as the color.
     */
    public static class ColorResources
    {
        /**
         * Holds the same int as R.color.default_text; when R's value changes, this field changes
         * with it.
         */
        public static final int default_text = R.color.default_text;
        public static final int default_text_color = R.color.default_text_color;
        public static final int default_text_light_color = R.color.default_text_light_color;
        public static final int drawer_scrim_color = R.color.drawer_scrim_color;
        public static final int primary_color = R.color.primary_color;
        public static final int primary_color_dark = R.color.primary_color_dark;
    }

    /**
     * Dimension ids resolve to pixels only through Resources, for example getDimensionPixelSize,
     * which scales the dp or sp value for the current screen density.
     */
    public static class Dimensions
    {
        public static final int details_widget_text_size = R.dimen.details_widget_text_size;
        public static final int normal_padding = R.dimen.normal_padding;
        public static final int small_padding = R.dimen.small_padding;
        public static final int small_text_size = R.dimen.small_text_size;
        public static final int x_small_padding = R.dimen.x_small_padding;
    }

    /**
     * Adds no members; DimensionResources.normal_padding names the same static field as
     * Dimensions.normal_padding, so code using either class name reads one value.
     */
    public static class DimensionResources extends Dimensions
    {
    }

    /**
     * Drawable ids; each drawable is built when it is resolved through a Context, and a vector
     * drawable may need the support library's compat loaders on older platforms.
     */
    public static class Drawables
    {
        public static final int bg_detail_widget_default = R.drawable.bg_detail_widget_default;
        public static final int bg_themed_button = R.drawable.bg_themed_button;
        public static final int icv_create_white_24dp = R.drawable.icv_create_white_24dp;
        public static final int logo_notification = R.drawable.logo_notification;
        public static final int no_photo_listview = R.drawable.no_photo_listview;
    }

    /**
     * View and item ids, looked up with findViewById or a menu's findItem; findViewById returns
     * null when the current layout contains no view with that id.
     */
    public static class Id
    {
        public static final int avatar = R.id.avatar;
        public static final int avatar_container = R.id.avatar_container;
        public static final int btn_close = R.id.btn_close;
        public static final int btn_close_outside_region_message = R.id.btn_close_outside_region_message;
        public static final int btn_more_info = R.id.btn_more_info;
        public static final int btn_post_online = R.id.btn_post_online;
        public static final int btn_request_showing = R.id.btn_request_showing;
        public static final int btn_share_homespotter = R.id.btn_share_homespotter;
        public static final int button_create_pin_cancel = R.id.button_create_pin_cancel;
        public static final int button_create_pin_confirm = R.id.button_create_pin_confirm;
        public static final int carts_list_title = R.id.carts_list_title;
        public static final int chat_button_container = R.id.chat_button_container;
        public static final int chat_message = R.id.chat_message;
        public static final int chat_timestamp = R.id.chat_timestamp;
        public static final int chat_title = R.id.chat_title;
        public static final int contact_info_view = R.id.contact_info_view;
        public static final int contact_names = R.id.contact_names;
        public static final int create_pin_container = R.id.create_pin_container;
        public static final int drawer_layout = R.id.drawer_layout;
        public static final int empty_list_view = R.id.empty_list_view;
        public static final int error_text = R.id.error_text;
        public static final int fading_message_text = R.id.fading_message_text;
        public static final int failure_container = R.id.failure_container;
        public static final int filter = R.id.filter;
        public static final int filter_button = R.id.filter_button;
        public static final int forgot_password_button = R.id.forgot_password_button;
        public static final int header_view_container = R.id.header_view_container;
        public static final int image_count_text = R.id.image_count_text;
        public static final int label_current_time = R.id.label_current_time;
        public static final int left_text = R.id.left_text;
        public static final int loading_container = R.id.loading_container;
        public static final int loading_progress = R.id.loading_progress;
        public static final int loading_view = R.id.loading_view;
        public static final int map_footer_button_bar = R.id.map_footer_button_bar;
        public static final int map_footer_button_bar_tablet = R.id.map_footer_button_bar_tablet;
        public static final int map_views_container = R.id.map_views_container;
        public static final int menu_pdf_open = R.id.menu_pdf_open;
        public static final int menu_pdf_save = R.id.menu_pdf_save;
        public static final int menu_pdf_share = R.id.menu_pdf_share;
        public static final int navigation_bar = R.id.navigation_bar;
        public static final int navigation_menu = R.id.navigation_menu;
        public static final int no_connection_message = R.id.no_connection_message;
        public static final int outside_region_message = R.id.outside_region_message;
        public static final int overlay_view = R.id.overlay_view;
        public static final int page_indicator = R.id.page_indicator;
        public static final int pdf_view = R.id.pdf_view;
        public static final int pin_field_container = R.id.pin_field_container;
        /**
         * The four ids below are separate values, and nothing here puts them in any numeric order,
         * so code must refer to each one by name instead of computing one from another.
         */
        public static final int pin_number_1 = R.id.pin_number_1;
        public static final int pin_number_2 = R.id.pin_number_2;
        public static final int pin_number_3 = R.id.pin_number_3;
        public static final int pin_number_4 = R.id.pin_number_4;
        public static final int preview_view = R.id.preview_view;
        public static final int progress_bar = R.id.progress_bar;
        public static final int property_list_sliding_pane = R.id.property_list_sliding_pane;
        public static final int request_a_showing_container = R.id.request_a_showing_container;
        public static final int request_more_info_container = R.id.request_more_info_container;
        public static final int request_scroll_container_one = R.id.request_scroll_container_one;
        public static final int request_scroll_container_two = R.id.request_scroll_container_two;
        public static final int request_widget_view_container = R.id.request_widget_view_container;
        public static final int request_widget_view_container_scrollable = R.id.request_widget_view_container_scrollable;
        public static final int right_drawer_container = R.id.right_drawer_container;
        public static final int right_text = R.id.right_text;
        public static final int seek_bar_current_time = R.id.seek_bar_current_time;
        public static final int status_bar_header = R.id.status_bar_header;
        public static final int success_container = R.id.success_container;
        public static final int title = R.id.title;
        public static final int title_text = R.id.title_text;
        public static final int toolbar = R.id.toolbar;
        public static final int updating_view = R.id.updating_view;
        public static final int user_account_fragment_container = R.id.user_account_fragment_container;
        public static final int user_account_view = R.id.user_account_view;
        public static final int view_switcher = R.id.view_switcher;
        public static final int web_view = R.id.web_view;
    }

    /**
     * Lowercase alias that mirrors R.id's spelling, so AppResources.id.title and
     * AppResources.Id.title refer to one inherited field.
     */
    public static class id extends Id
    {
    }

    /**
     * Layout ids for setContentView or LayoutInflater.inflate; inflating one builds a fresh view
     * tree every time.
     */
    public static class Layout
    {
        public static final int activity_map = R.layout.activity_map;
        public static final int activity_web = R.layout.activity_web;
        public static final int fragment_chat_share_app_desc = R.layout.fragment_chat_share_app_desc;
        public static final int fragment_home_spotter = R.layout.fragment_home_spotter;
        public static final int fragment_mls_carts = R.layout.fragment_mls_carts;
        public static final int fragment_mls_change_info = R.layout.fragment_mls_change_info;
        public static final int fragment_mls_security_pin = R.layout.fragment_mls_security_pin;
        public static final int fragment_pdf_viewer = R.layout.fragment_pdf_viewer;
        public static final int list_chat_contact = R.layout.list_chat_contact;
        public static final int list_chat_item = R.layout.list_chat_item;
        public static final int list_details_chat_avatar = R.layout.list_details_chat_avatar;
        public static final int list_generic_loadable_item = R.layout.list_generic_loadable_item;
        public static final int list_property_hidden_item = R.layout.list_property_hidden_item;
        public static final int list_property_normal_item = R.layout.list_property_normal_item;
        public static final int list_property_small_item = R.layout.list_property_small_item;
        public static final int view_detail_widget_request_header_tabbed = R.layout.view_detail_widget_request_header_tabbed;
        public static final int view_detail_widget_request_success = R.layout.view_detail_widget_request_success;
        public static final int widget_status_bar = R.layout.widget_status_bar;
        public static final int widget_time_slider = R.layout.widget_time_slider;
    }

    /**
     * Menu ids are inflated into a Menu with MenuInflater.inflate, typically from
     * onCreateOptionsMenu.
     */
    public static class MenuResources
    {
        public static final int menu_map = R.menu.menu_map;
        public static final int menu_pdf_viewer = R.menu.menu_pdf_viewer;
    }

    /**
     * Plural ids need a count: getQuantityString(id, count, args) picks the form for that count in
     * the current locale, so in English a count of 1 selects the one form and 5 selects the other
     * form.
     */
    public static class PluralResources
    {
        public static final int new_messages = R.plurals.new_messages;
        public static final int properties_found = R.plurals.properties_found;
    }

    /**
     * Raw ids open their file's bytes as packaged through Resources.openRawResource, which returns
     * a stream the caller must close.
     */
    public static class Raw
    {
        public static final int geocodecache_db = R.raw.geocodecache_db;
        public static final int home_spotter_tone = R.raw.home_spotter_tone;
    }

    /**
     * Empty alias of Raw; RawResources.home_spotter_tone is the same inherited field as
     * Raw.home_spotter_tone.
     */
    public static class RawResources extends Raw
    {
    }

    /**
     * String ids resolve through getString(id) or getString(id, formatArgs); the text returned
     * depends on the locale configuration at the moment of the call, so it should not be cached
     * across configuration changes.
     */
    public static class StringResources
    {
        public static final int adjust_search_criteria = R.string.adjust_search_criteria;
        public static final int an_error_has_occurred = R.string.an_error_has_occurred;
        public static final int auth_error_title = R.string.auth_error_title;
        public static final int base_chat_url = R.string.base_chat_url;
        public static final int border_clear = R.string.border_clear;
        public static final int call_button = R.string.call_button;
        public static final int call_or_text_messsage = R.string.call_or_text_messsage;
        public static final int call_or_text_title = R.string.call_or_text_title;
        public static final int cancel = R.string.cancel;
        public static final int chat_notification_channel_name = R.string.chat_notification_channel_name;
        public static final int clear = R.string.clear;
        public static final int confirm_your_pin = R.string.confirm_your_pin;
        public static final int contact_disclosure_title = R.string.contact_disclosure_title;
        public static final int contact_privacy_policy = R.string.contact_privacy_policy;
        public static final int contact_terms_of_use = R.string.contact_terms_of_use;
        public static final int create_pin_title = R.string.create_pin_title;
        public static final int delete_photo_progress = R.string.delete_photo_progress;
        public static final int details_pdf_viewer_title = R.string.details_pdf_viewer_title;
        public static final int edit_listing_title = R.string.edit_listing_title;
        public static final int enter_security_pin = R.string.enter_security_pin;
        public static final int error = R.string.error;
        public static final int error_server_code_1 = R.string.error_server_code_1;
        public static final int error_server_code_2 = R.string.error_server_code_2;
        public static final int error_server_code_4 = R.string.error_server_code_4;
        public static final int error_server_code_5 = R.string.error_server_code_5;
        public static final int forgot_pin_message = R.string.forgot_pin_message;
        public static final int forgot_pin_title = R.string.forgot_pin_title;
        public static final int geocodecache_version = R.string.geocodecache_version;
        public static final int homespotter = R.string.homespotter;
        public static final int inactivity_login_message = R.string.inactivity_login_message;
        public static final int list = R.string.list;
        public static final int loading = R.string.loading;
        public static final int map = R.string.map;
        public static final int map_progress_message = R.string.map_progress_message;
        public static final int mls_change_info_dialog_title = R.string.mls_change_info_dialog_title;
        public static final int my_carts = R.string.my_carts;
        public static final int navigation_bar_title = R.string.navigation_bar_title;
        public static final int network_problem = R.string.network_problem;
        public static final int no_cart_properties = R.string.no_cart_properties;
        public static final int no_internet_connection = R.string.no_internet_connection;
        public static final int no_listings_found = R.string.no_listings_found;
        public static final int no_phone_available_message = R.string.no_phone_available_message;
        public static final int no_phone_available_title = R.string.no_phone_available_title;
        public static final int no_sms_available_message = R.string.no_sms_available_message;
        public static final int ok = R.string.ok;
        public static final int okay = R.string.okay;
        public static final int permission_home_spotter_camera = R.string.permission_home_spotter_camera;
        public static final int permission_map_location = R.string.permission_map_location;
        public static final int permission_on_boarding_contacts = R.string.permission_on_boarding_contacts;
        public static final int photo_progress_message = R.string.photo_progress_message;
        public static final int properties_newest_found = R.string.properties_newest_found;
        public static final int reset_map = R.string.reset_map;
        public static final int save_photo_order_progress = R.string.save_photo_order_progress;
        public static final int selected = R.string.selected;
        public static final int send_email = R.string.send_email;
        public static final int server_unavailable = R.string.server_unavailable;
        public static final int share_app_desc_title_agent = R.string.share_app_desc_title_agent;
        public static final int share_app_desc_title_consumer = R.string.share_app_desc_title_consumer;
        public static final int share_app_selector_desc_agent = R.string.share_app_selector_desc_agent;
        public static final int share_app_selector_desc_consumer = R.string.share_app_selector_desc_consumer;
        public static final int share_via = R.string.share_via;
        public static final int sms_button = R.string.sms_button;
        public static final int status_filter_label = R.string.status_filter_label;
        public static final int status_filter_title = R.string.status_filter_title;
        public static final int terms_of_use = R.string.terms_of_use;
        public static final int too_many_results = R.string.too_many_results;
        public static final int update_photo_progress = R.string.update_photo_progress;
        public static final int upload_photo_progress = R.string.upload_photo_progress;
        public static final int web_page = R.string.web_page;
    }

    /**
     * Style ids, passed where a style or theme id is expected, such as setTheme or a dialog's
     * theme argument.
     */
    public static class StyleResources
    {
        public static final int FragmentDialog = R.style.FragmentDialog;
        public static final int FragmentDialog_Alert = R.style.FragmentDialog_Alert;
        public static final int Theme_AlertDialog = R.style.Theme_AlertDialog;
    }

    /**
     * Each int[] here lists the attribute ids of one custom view, and each int is an index into
     * the array whose name prefixes it; obtainStyledAttributes(attrs, array) returns a TypedArray
     * read at those indexes, and that TypedArray must be recycled after use.
     */
    public static class Styleable
    {
        /**
         * The field holds the same array object as R.styleable.HorizontalSlidingPane, not a copy,
         * so writing into its elements would also change what R.styleable holds.
         */
        public static final int[] HorizontalSlidingPane = R.styleable.HorizontalSlidingPane;
        /**
         * An index is meaningful only in a TypedArray obtained with its own array; using it with
         * the TimeSliderView array, for example, would read an unrelated attribute.
         */
        public static final int HorizontalSlidingPane_anchorPositions = R.styleable.HorizontalSlidingPane_anchorPositions;
        /**
         * The android_ infix marks an attribute from the framework's android namespace that is
         * included in this custom set, so it is read from the same TypedArray as the custom ones.
         */
        public static final int HorizontalSlidingPane_android_content = R.styleable.HorizontalSlidingPane_android_content;
        public static final int HorizontalSlidingPane_android_handle = R.styleable.HorizontalSlidingPane_android_handle;
        public static final int HorizontalSlidingPane_handleMargin = R.styleable.HorizontalSlidingPane_handleMargin;
        public static final int HorizontalSlidingPane_openBackgroundColor = R.styleable.HorizontalSlidingPane_openBackgroundColor;
        /**
         * Attribute set and indexes for TimeSliderView, used the same way as HorizontalSlidingPane
         * above.
         */
        public static final int[] TimeSliderView = R.styleable.TimeSliderView;
        public static final int TimeSliderView_labelTracking = R.styleable.TimeSliderView_labelTracking;
        public static final int TimeSliderView_maxIntervals = R.styleable.TimeSliderView_maxIntervals;
        /**
         * Attribute set and indexes for VectorDrawableButton; its four drawable indexes are read
         * separately, one per side.
         */
        public static final int[] VectorDrawableButton = R.styleable.VectorDrawableButton;
        public static final int VectorDrawableButton_drawableBottomCompat = R.styleable.VectorDrawableButton_drawableBottomCompat;
        public static final int VectorDrawableButton_drawableEndCompat = R.styleable.VectorDrawableButton_drawableEndCompat;
        public static final int VectorDrawableButton_drawableStartCompat = R.styleable.VectorDrawableButton_drawableStartCompat;
        public static final int VectorDrawableButton_drawableTopCompat = R.styleable.VectorDrawableButton_drawableTopCompat;
        /**
         * WebImagePager's attribute set; all fifteen indexes that follow point into this one
         * array.
         */
        public static final int[] WebImagePager = R.styleable.WebImagePager;
        public static final int WebImagePager_aspectRatio = R.styleable.WebImagePager_aspectRatio;
        public static final int WebImagePager_downloadOffscreenImages = R.styleable.WebImagePager_downloadOffscreenImages;
        public static final int WebImagePager_errorDrawable = R.styleable.WebImagePager_errorDrawable;
        public static final int WebImagePager_fadeImageCount = R.styleable.WebImagePager_fadeImageCount;
        public static final int WebImagePager_imageCountAlign = R.styleable.WebImagePager_imageCountAlign;
        public static final int WebImagePager_imageCountBottomMargin = R.styleable.WebImagePager_imageCountBottomMargin;
        public static final int WebImagePager_imageCountLeftMargin = R.styleable.WebImagePager_imageCountLeftMargin;
        public static final int WebImagePager_imageCountRightMargin = R.styleable.WebImagePager_imageCountRightMargin;
        public static final int WebImagePager_imageCountTopMargin = R.styleable.WebImagePager_imageCountTopMargin;
        public static final int WebImagePager_imageScaleFactor = R.styleable.WebImagePager_imageScaleFactor;
        public static final int WebImagePager_imageSpacing = R.styleable.WebImagePager_imageSpacing;
        public static final int WebImagePager_loadingDrawable = R.styleable.WebImagePager_loadingDrawable;
        public static final int WebImagePager_showImageCount = R.styleable.WebImagePager_showImageCount;
        public static final int WebImagePager_showNavigationDots = R.styleable.WebImagePager_showNavigationDots;
        public static final int WebImagePager_use16BitColor = R.styleable.WebImagePager_use16BitColor;
    }

    /**
     * Lowercase alias that mirrors R.styleable's spelling; the arrays and indexes are the same
     * inherited fields as in Styleable.
     */
    public static class styleable extends Styleable
    {
    }
}
