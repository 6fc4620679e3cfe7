/*
 * Builds a listing's request form panel from two Bundle lists in AppConfig, one for a more-info
 * request and one for a showing request. populate shows one form under a text header, or both
 * forms under a two-tab header when both are enabled and configured. addField turns each Bundle
 * into a title, submit button, toggle group, date or time picker, or text input, prefilled from
 * earlier submissions, stored profile values or the listing's info. A submit button validates the
 * FormRowView children of its own container, runs FormSubmitTask, and on success stores the
 * entries under "requestFormPreference_" keys and swaps the form for a success layout.
 * selectedDateIndex links date menus to date fields, and firstTabSelected is carried through saved
 * instance state.
 */
package com.aldevex.listingdetails.views;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aldevex.AppResources;
import com.aldevex.BaseApplication;
import com.aldevex.agent.AgentMode;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.AppConfig;
import com.aldevex.listingdetails.tasks.FormSubmitTask;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.KeyboardPaddingHelper;
import com.aldevex.widgets.ProgressTextView;
import com.aldevex.widgets.SlideLinearLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class RequestInfoView extends SlideLinearLayout
{
    /**
     * Fixed ids let selectTab, showSuccess and onRestoreInstanceState find these views again with
     * findViewById after populate has built them.
     */
    static final int scrollContainerOneId = AppResources.Id.request_scroll_container_one;
    static final int scrollContainerTwoId = AppResources.Id.request_scroll_container_two;
    static final int moreInfoContainerId = AppResources.Id.request_more_info_container;
    static final int showingContainerId = AppResources.Id.request_a_showing_container;
    static final int headerContainerId = AppResources.Id.header_view_container;

    /**
     * Days from today of the chosen date, 0 to 9 to match the ten-entry date menu, or -1 for none.
     * It is shared by every date field in this view.
     */
    int selectedDateIndex = -1;
    /**
     * True while the more-info tab is showing. The header reads it once, and tab clicks and state
     * restore update it.
     */
    boolean firstTabSelected = true;

    public RequestInfoView(Context context, HomeAnnotation home, boolean useScrollContainer, boolean showMoreInfoForm,
                           boolean showShowingForm, int selectedDateIndex)
    {
        super(context, null, 0);
        // Builds all child views at once, so every view exists before any listener or state
        // restore needs it.
        populate(home, useScrollContainer, showMoreInfoForm, showShowingForm, selectedDateIndex);
    }

    void populate(HomeAnnotation home, boolean useScrollContainer, boolean showMoreInfoForm, boolean showShowingForm,
                  int selectedDateIndex)
    {
        final AppConfig appConfig = AppConfig.getInstance();
        ArrayList<Bundle> moreInfoForm = appConfig.getBundleList("mraRequestMoreInfoFormList");
        ArrayList<Bundle> showingForm = appConfig.getBundleList("mraRequestShowingFormList");
        // The root id differs between the scrollable and plain layouts, so saved view state from
        // one layout is stored under a different id than the other.
        setId(useScrollContainer
                ? AppResources.Id.request_widget_view_container_scrollable : AppResources.Id.request_widget_view_container);
        setOrientation(VERTICAL);
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        // Only CHANGE_APPEARING stays on, so only a child becoming visible animates the other
        // children; hiding a tab's content takes effect without animation.
        layoutTransition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.APPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.CHANGING);
        layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
        setLayoutTransition(layoutTransition);
        setBackgroundResource(AppResources.Drawables.bg_detail_widget_default);
        this.selectedDateIndex = selectedDateIndex;

        ViewGroup container;
        ViewGroup containerMoreInfo;
        ViewGroup containerRequestShowing;
        // The tabbed layout needs showMoreInfoForm and showShowingForm both true and both form
        // lists present. Any other combination shows at most one form.
        if (!showMoreInfoForm || moreInfoForm == null || !showShowingForm || showingForm == null)
        {
            String title = null;
            ArrayList<Bundle> formFields;
            if (showMoreInfoForm && moreInfoForm != null)
            {
                title = "Request More Info";
                formFields = moreInfoForm;
            } else if (showShowingForm && showingForm != null)
            {
                title = "Request a Showing";
                formFields = showingForm;
            } else
            {
                formFields = null;
            }

            if (formFields != null)
            {
                final View header = createHeader(false, title);
                addView(header);
                // The single form always uses moreInfoContainerId, even when it holds the showing
                // fields, and its scroll wrapper always uses scrollContainerOneId.
                container = createContainer(moreInfoContainerId);
                addFields(container, formFields, home);
                if (useScrollContainer)
                {
                    ViewGroup scroll = createScrollContainer(scrollContainerOneId);
                    scroll.addView(container);
                    addView(scroll);
                } else
                {
                    addView(container);
                }
            }

        } else
        {
            View header = createHeader(true, null);
            addView(header);
            containerMoreInfo = createContainer(moreInfoContainerId);
            addFields(containerMoreInfo, moreInfoForm, home);
            containerRequestShowing = createContainer(showingContainerId);
            addFields(containerRequestShowing, showingForm, home);
            if (useScrollContainer)
            {
                ViewGroup infoScroll = createScrollContainer(scrollContainerOneId);
                infoScroll.addView(containerMoreInfo);
                ViewGroup showingScroll = createScrollContainer(scrollContainerTwoId);
                // The showing form starts hidden. A restored second-tab selection reveals it later
                // through selectTab.
                showingScroll.setVisibility(View.GONE);
                showingScroll.addView(containerRequestShowing);
                addView(infoScroll);
                addView(showingScroll);
            } else
            {
                addView(containerMoreInfo);
                containerRequestShowing.setVisibility(View.GONE);
                addView(containerRequestShowing);
            }
        }

    }

    View createHeader(boolean includeToggle, String title)
    {
        View result = null;
        if (includeToggle)
        {
            ViewGroup headerContainer = (ViewGroup) LayoutInflater.from(getContext())
                    .inflate(AppResources.Layout.view_detail_widget_request_header_tabbed, this, false);
            // Both header kinds get the same id. onRestoreInstanceState finds the tab buttons
            // through it and simply finds nothing inside a text header.
            headerContainer.setId(headerContainerId);
            final View buttonLeft = headerContainer.findViewById(AppResources.Id.btn_more_info);
            final View buttonRight = headerContainer.findViewById(AppResources.Id.btn_request_showing);
            buttonLeft.setSelected(firstTabSelected);
            buttonLeft.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A tap on the already-selected tab does nothing, so selectTab runs only when
                    // the tab actually changes.
                    if (!v.isSelected())
                    {
                        buttonRight.setSelected(false);
                        buttonLeft.setSelected(true);
                        selectTab(true);
                        firstTabSelected = true;
                    }
                }
            });

            // Set after the left button, so exactly one of the two tabs is selected.
            buttonRight.setSelected(!buttonLeft.isSelected());
            buttonRight.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (!v.isSelected())
                    {
                        buttonRight.setSelected(true);
                        buttonLeft.setSelected(false);
                        selectTab(false);
                        firstTabSelected = false;
                    }
                }
            });
            result = headerContainer;
        } else
        {
            final int smallPadding = getResources().getDimensionPixelSize(AppResources.Dimensions.small_padding);
            LinearLayout.LayoutParams verticalLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            TextView headerTextView = new TextView(getContext());
            headerTextView.setId(headerContainerId);
            headerTextView.setLayoutParams(verticalLParams);
            headerTextView.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
            headerTextView.setText(title);
            headerTextView.setTextColor(ContextCompat.getColor(getContext(),
                    AppResources.ColorResources.default_text_light_color));
            headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                    .getDimensionPixelSize(AppResources.Dimensions.small_text_size));
            headerTextView.setAllCaps(true);
            CalligraphyUtils.applyFontToTextView(headerTextView, Typeface.DEFAULT);
            result = headerTextView;
        }
        return result;
    }

    ViewGroup createScrollContainer(int id)
    {
        ViewGroup scrollContainer = null;
        LinearLayout.LayoutParams verticalLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // A ScrollView takes only one direct child, so each form container is wrapped in its own
        // scroll view.
        scrollContainer = new ScrollView(getContext());
        scrollContainer.setId(id);
        scrollContainer.setLayoutParams(verticalLParams);
        return scrollContainer;
    }

    ViewGroup createContainer(int id)
    {
        ViewGroup container;
        LinearLayout.LayoutParams verticalLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Form containers are vertical LinearLayouts whose direct children are the fields.
        // collectValues reads only these direct children.
        final int smallPadding = getResources().getDimensionPixelSize(AppResources.Dimensions.small_padding);
        container = new LinearLayout(getContext());
        container.setId(id);
        container.setLayoutParams(verticalLParams);
        container.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
        ((LinearLayout) container).setOrientation(LinearLayout.VERTICAL);
        return container;
    }

    void addFields(ViewGroup container, List<Bundle> fields, HomeAnnotation home)
    {
        // Fields are added in list order, so the configured order is the on-screen order.
        for (Bundle item : fields)
        {
            addField(container, item, home);
        }
    }

    void addField(ViewGroup container, Bundle item, HomeAnnotation home)
    {
        final Context context = getContext();
        String widgetType = item.getString("widgetType");
        String displayName = item.getString("displayName", "");
        String urlParameter = item.getString("urlParameter");
        String groupName = item.getString("groupName");
        View formElement = null;
        // A title with an empty displayName is not handled here and goes through the checks below
        // like any other type.
        if ("title".equalsIgnoreCase(widgetType) && !TextUtils.isEmpty(displayName))
        {
            container.addView(createTitle(context, displayName, groupName, container.getChildCount() == 0));
            return;
        } else if ("submitButton".equalsIgnoreCase(widgetType))
        {
            // The field's urlParameter is passed as the form type; "request_showing" marks a
            // showing request.
            View buttonSubmit = createSubmitButton(context, container, displayName, urlParameter, home);
            container.addView(buttonSubmit);
            return;
        } else if (urlParameter == null && !"toggleGroup".equalsIgnoreCase(widgetType))
        {
            return;
        }
        String preFillValue = null;
        String savedPreference = item.getString("preFillPrefName");
        // "LISTING_INFO" prefills from the listing only when home is non-null; otherwise the
        // saved-value lookup is used.
        if (home != null && "LISTING_INFO".equals(savedPreference))
        {
            preFillValue = home.getListingInfo();
        } else
        {
            // For a toggle group without a url parameter, getSavedValue builds the key
            // "requestFormPreference_null" through Java string concatenation.
            preFillValue = getSavedValue(urlParameter, savedPreference);
        }
        String validationMessage = item.getString("errorText");
        String placeHolderText = item.getString("placeholderText", "");
        if ("toggleGroup".equalsIgnoreCase(widgetType))
        {
            formElement = new FormToggleGroupField(context, validationMessage, groupName);
        } else if ("date".equalsIgnoreCase(widgetType) || "time".equalsIgnoreCase(widgetType))
        {
            formElement = createDateField(context, displayName, validationMessage, "time".equalsIgnoreCase(widgetType));
        } else if ("multiline".equalsIgnoreCase(widgetType))
        {
            // Three lines for multiline fields, one for all others, including unknown widget
            // types.
            formElement = createInputField(context, placeHolderText, validationMessage, preFillValue, 3);

        } else
        {
            formElement = createInputField(context, placeHolderText, validationMessage, preFillValue, 1);
        }

        if (formElement != null)
        {
            if (formElement instanceof FormRowView)
            {
                FormRowView formView = (FormRowView) formElement;
                formView.setUrlParam(urlParameter);
                if (urlParameter != null)
                {
                    // Adding the container id gives the same parameter different ids in the two
                    // forms, as long as the container ids differ.
                    formView.setId(urlParameter.hashCode() + container.getId());
                }

                String validationRoutine = item.getString("validationRoutine");
                // Bundle.getInt and getBoolean return 0 and false for missing keys, so a field
                // without these keys has no minimum length and is not required.
                int minLength = item.getInt("minValueLength");
                boolean requireValue = item.getBoolean("requireValue");
                formView.setValidation(validationRoutine, minLength, requireValue);
                String userInput = item.getString("inputType");
                String autoCorrect = item.getString("autoCorrectType");
                String capTypeInput = item.getString("capType");
                // Flags from the Bundle are merged into the field's current input type and IME
                // options rather than replacing them.
                int inputType = formView.getInputType();
                inputType = applyInputType(inputType, userInput, autoCorrect, capTypeInput);
                formView.setInputType(inputType);
                String returnKey = item.getString("returnKeyType");
                int returnOptions = formView.getImeOptions();
                returnOptions = applyImeOptions(returnOptions, returnKey);
                formView.setImeOptions(returnOptions);
            }
            container.addView(formElement);
        }
    }

    View createTitle(Context context, String titleStr, String groupNameStr, boolean firstInList)
    {
        LinearLayout.LayoutParams lLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The first child of a container gets no top margin, so a leading title sits flush with
        // the container padding.
        lLayoutParams.topMargin = firstInList ? 0
                : getResources().getDimensionPixelSize(AppResources.Dimensions.normal_padding);
        lLayoutParams.bottomMargin = getResources().getDimensionPixelSize(AppResources.Dimensions.x_small_padding);
        TextView titleView = new TextView(context);
        titleView.setLayoutParams(lLayoutParams);
        titleView.setText(titleStr);
        titleView.setTextColor(ContextCompat.getColor(context, AppResources.ColorResources.default_text_color));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimensionPixelSize(AppResources.Dimensions.small_text_size));
        CalligraphyUtils.applyFontToTextView(titleView, Typeface.DEFAULT_BOLD);
        // In agent mode, titles in the "agent" group are hidden but still added, so they keep
        // their place in the child order.
        if (AgentMode.isAgentMode() && "agent".equalsIgnoreCase(groupNameStr))
        {
            titleView.setVisibility(View.GONE);
        }
        return titleView;
    }

    View createInputField(Context context, String displayText, String validationMessage, String userInput, int maxLines)
    {
        LinearLayout.LayoutParams lLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lLayoutParams.bottomMargin = getResources().getDimensionPixelSize(AppResources.Dimensions.small_padding);
        FormUserInputField result = new FormUserInputField(context);
        result.setLayoutParams(lLayoutParams);
        result.setHint(displayText);
        result.setLines(maxLines);
        result.setErrorText(validationMessage);
        // An empty or null prefill leaves the hint visible.
        if (!TextUtils.isEmpty(userInput)) result.setText(userInput);
        return result;
    }

    View createDateField(Context context, final String displayText, String validationMessage, final boolean ofDay)
    {
        LinearLayout.LayoutParams lLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lLayoutParams.bottomMargin = getResources().getDimensionPixelSize(AppResources.Dimensions.small_padding);
        final FormDateField result = new FormDateField(context);
        result.setLayoutParams(lLayoutParams);
        // The display name is shown as the field's text until a menu choice replaces it.
        result.setText(displayText);
        result.setErrorText(validationMessage);

        result.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PopupMenu menu = createDateMenu(result, ofDay);
                menu.show();
            }
        });

        // Only date fields reuse a stored index, and only within 0..9, the ten days the date menu
        // offers. For example, index 2 shows the day after tomorrow formatted as in the menu.
        if (!ofDay && selectedDateIndex > -1 && selectedDateIndex < 10)
        {
            result.setText(formatDate(selectedDateIndex));
            result.setOptionHasBeenSelected(true);
        }
        return result;
    }

    PopupMenu createDateMenu(final FormDateField displayView, final boolean ofDay)
    {
        PopupMenu result = null;
        // The gravity overload of PopupMenu exists from KitKat on; older devices use the default
        // anchor placement.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            result = new PopupMenu(getContext(), displayView, Gravity.END);
        } else
        {
            result = new PopupMenu(getContext(), displayView);
        }
        // result is assigned in two branches and cannot be final, so this final copy lets the
        // click listener dismiss the menu.
        final PopupMenu edgeCaseForOnMenuItemClick = result;
        Menu dateOptionsMenu = result.getMenu();
        dateOptionsMenu.clear();

        String[] menuItems = null;
        if (ofDay)
        {
            menuItems = new String[]{"Morning", "Midday", "Evening"};
        } else
        {
            menuItems = new String[10];
            Calendar dateToDisplay = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());
            // Ten consecutive days starting today, each formatted like formatDate, so item id i
            // names the same day as formatDate(i).
            for (int i = 0; i < 10; i++)
            {
                menuItems[i] = sdf.format(dateToDisplay.getTime());
                dateToDisplay.add(Calendar.DAY_OF_YEAR, 1);
            }
        }

        for (int i = 0; i < menuItems.length; i++)
        {
            // Each item's id is its index, which the listener stores as selectedDateIndex for date
            // menus.
            dateOptionsMenu.add(1, i, 1, menuItems[i]);
        }

        result.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                displayView.setText(item.getTitle());
                displayView.setOptionHasBeenSelected(true);
                // Only date menus store the index. Time menus, where the ids are 0..2, leave it.
                if (!ofDay) selectedDateIndex = item.getItemId();
                edgeCaseForOnMenuItemClick.dismiss();
                return false;
            }
        });
        return result;
    }

    View createSubmitButton(Context context, final ViewGroup formContainer, String displayText, String formType, final HomeAnnotation home)
    {
        int topBottomPadding = getResources().getDimensionPixelSize(AppResources.Dimensions.normal_padding);
        LinearLayout.LayoutParams lLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lLayoutParams.topMargin = topBottomPadding;
        lLayoutParams.bottomMargin = topBottomPadding;
        // home is dereferenced when the button is built, so any form with a submit button needs a
        // non-null home.
        final String listingId = home.getListingId();
        final String mlsNumber = home.getMlsNumber();
        final boolean isShowing = "request_showing".equalsIgnoreCase(formType);
        final ProgressTextView result = new ProgressTextView(context);
        result.setLayoutParams(lLayoutParams);
        result.setBackgroundResource(AppResources.Drawables.bg_themed_button);
        result.setPadding(topBottomPadding, topBottomPadding, topBottomPadding, topBottomPadding);
        result.setText(displayText);
        result.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        result.setLabelTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(AppResources.Dimensions.details_widget_text_size));

        result.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The container id is read at tap time and used after the task finishes to find
                // the container again.
                final int containerId = formContainer.getId();
                final Map<String, String> formEntries = collectValues(formContainer);
                // A null map means at least one field failed validation. collectValues has already
                // flagged the errors, and nothing is submitted.
                if (formEntries != null)
                {
                    result.showProgress(true, "Submitting Form...");
                    // The button stays unclickable until onError restores it, so a running
                    // submission cannot be started twice. On success it remains disabled and is
                    // removed by showSuccess.
                    result.setClickable(false);
                    KeyboardPaddingHelper.hideKeyboard(result);
                    FormSubmitTask submitTask = new FormSubmitTask(listingId, mlsNumber, isShowing, formEntries, new FormSubmitTask.SubmitCallback()
                    {
                        @Override
                        public void onSuccess()
                        {
                            // Values are stored only after a successful submit, so getSavedValue
                            // prefills them the next time the form is built.
                            savePreferences(formEntries);
                            // Replaces everything in this form's container, including this button,
                            // with the success layout. A tabbed form's other tab is left as it
                            // was.
                            showSuccess(containerId);
                            HsAnalytics.logAnnotatedEvent("ldp", isShowing ? "request showing" : "request information", null, isShowing ? "RequestAShowingSuccessfullySubmitted" : "RequestInfoSuccessfullySubmitted", null, home);
                        }

                        @Override
                        public void onError(Exception exception)
                        {
                            result.showProgress(false, null);
                            result.setClickable(true);
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
                            alertBuilder.setTitle("Error");
                            // The dialog shows the exception's own message as it is.
                            alertBuilder.setMessage(exception.getMessage());
                            alertBuilder.setPositiveButton("Ok", null);
                            alertBuilder.show();
                        }
                    });
                    submitTask.execute();
                }
            }
        });

        return result;
    }

    Map<String, String> collectValues(ViewGroup container)
    {
        Map<String, String> result = null;
        int entries = container.getChildCount();
        boolean isValid = true;
        FormRowView item;
        View childView;
        result = new HashMap<String, String>();
        for (int i = 0; i < entries; i++)
        {
            childView = container.getChildAt(i);
            // Titles, submit buttons and other non-form views are skipped; only FormRowView
            // children are validated and submitted.
            if (childView == null || !(childView instanceof FormRowView)) continue;
            item = (FormRowView) childView;
            // Every field is validated, even after one fails, so each invalid field gets its error
            // flag at once. For example, with three fields where only the second is invalid, the
            // second is flagged and null is returned.
            boolean currIsValid = item.validate();
            if (currIsValid)
            {
                Pair<String, String> paramAndVal = item.getUrlParamAndValue();
                // A field that returns no pair is still validated but adds no entry. A later field
                // with the same parameter overwrites an earlier one.
                if (paramAndVal != null)
                {
                    result.put(paramAndVal.first, paramAndVal.second);
                }
            }
            // Valid fields have any earlier error cleared, so a resubmit reflects only the current
            // problems.
            item.setHasError(!currIsValid);
            isValid &= currIsValid;
        }
        if (!isValid)
        {
            result = null;
        }
        return result;
    }

    void selectTab(boolean firstTabSelected)
    {
        // Scroll containers are toggled when the view was built with them; otherwise the bare form
        // containers are toggled. Missing views are skipped, so a call in single-form mode changes
        // at most the one form.
        View container = findViewById(scrollContainerOneId);
        if (container != null)
        {
            container.setVisibility(firstTabSelected ? View.VISIBLE : View.GONE);
        } else
        {
            container = findViewById(moreInfoContainerId);
            if (container != null)
            {
                container.setVisibility(firstTabSelected ? View.VISIBLE : View.GONE);
            }
        }

        container = findViewById(scrollContainerTwoId);
        if (container != null)
        {
            container.setVisibility(!firstTabSelected ? View.VISIBLE : View.GONE);
        } else
        {
            container = findViewById(showingContainerId);
            if (container != null)
            {
                container.setVisibility(!firstTabSelected ? View.VISIBLE : View.GONE);
            }
        }
    }

    void showSuccess(int containerId)
    {
        // The id belongs to a form container, not to its scroll wrapper, so the success layout
        // goes inside the ScrollView when one is used.
        View v = findViewById(containerId);
        if (v != null && v instanceof ViewGroup)
        {
            ViewGroup container = (ViewGroup) v;
            container.removeAllViews();
            inflate(getContext(), AppResources.Layout.view_detail_widget_request_success, container);
        }
    }

    /**
     * Returns the current date choice, which can be passed back in when building a new instance so
     * its date fields start with the same day.
     */
    public int getSelectedDateIndex()
    {
        return selectedDateIndex;
    }

    /**
     * Uses the same pattern as the date menu, so the result matches the menu entry at the same
     * index.
     */
    String formatDate(int addDays)
    {
        Calendar dateToDisplay = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());
        dateToDisplay.add(Calendar.DAY_OF_YEAR, addDays);
        return sdf.format(dateToDisplay.getTime());
    }

    String getSavedValue(String urlParam, String preFillPreference)
    {
        String result = null;
        SharedPreferences prefs = BaseApplication.getAppPrefs();
        // A value saved from an earlier successful submit takes priority over the profile-style
        // fallbacks below.
        result = prefs.getString("requestFormPreference_" + urlParam, null);
        if (!TextUtils.isEmpty(result))
        {
            return result;
        }
        // Only these four preference names have fallbacks. The "phone" fallback reads the
        // "requestPhone" key, and any other name yields null.
        if ("firstName".equalsIgnoreCase(preFillPreference))
        {
            result = prefs.getString("firstName", null);
        } else if ("lastName".equalsIgnoreCase(preFillPreference))
        {
            result = prefs.getString("lastName", null);
        } else if ("email".equalsIgnoreCase(preFillPreference))
        {
            result = prefs.getString("email", null);
        } else if ("phone".equalsIgnoreCase(preFillPreference))
        {
            result = prefs.getString("requestPhone", null);
        }
        return result;
    }

    void savePreferences(Map<String, String> formEntries)
    {
        SharedPreferences prefs = BaseApplication.getAppPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> entries : formEntries.entrySet())
        {
            String key = entries.getKey();
            String value = entries.getValue();
            // An empty value removes the stored key, so a field left blank on a successful submit
            // stops being prefilled.
            if (!TextUtils.isEmpty(value))
            {
                editor.putString("requestFormPreference_" + key, value);
            } else
            {
                editor.remove("requestFormPreference_" + key);
            }
        }
        // apply() writes asynchronously, so a read in the same moment may still see the old
        // values.
        editor.apply();
    }

    public static void clearSavedPreferences()
    {
        SharedPreferences prefs = BaseApplication.getAppPrefs();
        // Keys are gathered first and removed through a single editor afterwards. Stored profile
        // keys such as "firstName" and "email" are left in place.
        Map<String, ?> allValues = prefs.getAll();
        List<String> keysToClear = new ArrayList<>();
        for (Map.Entry<String, ?> entry : allValues.entrySet())
        {
            String key = entry.getKey();
            if (key != null && key.startsWith("requestFormPreference_"))
            {
                keysToClear.add(key);
            }
        }
        SharedPreferences.Editor editor = BaseApplication.getAppPrefs().edit();
        for (String key : keysToClear)
        {
            editor.remove(key);
        }
        editor.apply();
    }

    int applyInputType(int inputType, String userInput, String autoCorrect, String capType)
    {
        // A null or unrecognised type adds no class bits for unrecognised names, and null counts
        // as "default". For example, "email" with null autoCorrect and null capType yields text
        // class with the email variation, autocorrect off and all capitalisation flags cleared.
        if (userInput == null || userInput.equalsIgnoreCase("default"))
        {
            inputType |= InputType.TYPE_CLASS_TEXT;
        } else if (userInput.equalsIgnoreCase("email"))
        {
            inputType |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        } else if (userInput.equalsIgnoreCase("number"))
        {
            inputType |= InputType.TYPE_CLASS_NUMBER;
        } else if (userInput.equalsIgnoreCase("name"))
        {
            inputType |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
        } else if (userInput.equalsIgnoreCase("password"))
        {
            inputType |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        } else if (userInput.equalsIgnoreCase("phone"))
        {
            inputType |= InputType.TYPE_CLASS_PHONE;
        }

        // Missing autoCorrect means off; any value other than "yes" or "no" leaves the flag as it
        // was.
        if (autoCorrect == null || autoCorrect.equalsIgnoreCase("no"))
        {
            inputType &= ~InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        } else if (autoCorrect.equalsIgnoreCase("yes"))
        {
            inputType |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        }

        // Missing capType clears all three capitalisation flags; a value such as "characters"
        // matches no branch and changes nothing.
        if (capType == null || capType.equalsIgnoreCase("none"))
        {
            inputType &= ~(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_CAP_WORDS |
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        } else if (capType.equalsIgnoreCase("words"))
        {
            inputType |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        } else if (capType.equalsIgnoreCase("sentences"))
        {
            inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }
        return inputType;
    }

    int applyImeOptions(int imeOptions, String returnKey)
    {
        // Missing returnKeyType means "next"; unknown values leave the options unchanged.
        if (returnKey == null || returnKey.equalsIgnoreCase("next"))
        {
            imeOptions |= EditorInfo.IME_ACTION_NEXT;
        } else if (returnKey.equalsIgnoreCase("done"))
        {
            imeOptions |= EditorInfo.IME_ACTION_DONE;
        }
        return imeOptions;
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();
        // The parent's state is wrapped in a Bundle together with the tab flag, and
        // onRestoreInstanceState unwraps it in the same shape.
        Bundle extraState = new Bundle();
        extraState.putParcelable("superState", superState);
        extraState.putBoolean("firstTabSelected", firstTabSelected);
        return extraState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        if (state instanceof Bundle)
        {
            Bundle extraState = (Bundle) state;
            firstTabSelected = extraState.getBoolean("firstTabSelected");
            // The view is always built with the first tab showing, so only a saved second-tab
            // choice needs work. Clicking the right button runs its listener, which switches the
            // tab and sets firstTabSelected again.
            if (!firstTabSelected)
            {
                View headerContainer = findViewById(headerContainerId);
                if (headerContainer != null)
                {
                    View buttonRight = headerContainer.findViewById(AppResources.Id.btn_request_showing);
                    if (buttonRight != null)
                    {
                        buttonRight.performClick();
                    }
                }
            }
            // The parent gets back only its own saved state, as it expects.
            state = extraState.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }

}
