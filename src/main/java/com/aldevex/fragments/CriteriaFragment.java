/*
 * Builds and runs the filter drawer, and keeps one FilterCriteria that every control and search
 * bar action reads and writes. buildFields makes one control per configured field, tagging each
 * with its field name; bindFields later walks those controls by tag to show the criteria's values.
 * While bindFields runs, the bindingFields flag stops the controls' listeners from writing the
 * shown values back into the criteria. The search bar cancels and restarts a SuggestionTask on
 * each edit and turns a pick into criteria changes. Those changes, and the search and clear
 * buttons, end in a CriteriaEvent posted through EventBusManager.
 */
package com.aldevex.fragments;

import android.app.DatePickerDialog;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.apis.mra.MraApiService;
import com.aldevex.config.AppConfig;
import com.aldevex.events.EventBusManager;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.RangeValue;
import com.aldevex.search.SearchFieldType;
import com.aldevex.tasks.BoundaryLoadTask;
import com.aldevex.tasks.GeocodeTask;
import com.aldevex.util.KeyboardPaddingHelper;
import com.aldevex.util.Logger;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The filter drawer: a search bar (suggestions from the server, recent picks, typed places
 * geocoded) above one control per search field of the configuration ("mraSearchFieldList").
 * Changes go straight into the criteria; the drawer's buttons and the search bar's picks post a
 * CriteriaEvent for the map screen to search with.
 */
public class CriteriaFragment extends BaseFragment {
    public static final String TAG = "CriteriaFragment";

    // Recent search bar picks kept in the app preferences.
    private static final String RECENT_ITEMS_KEY = "previousSearchItems";
    /**
     * Cap on the stored recent list; saveRecentItem drops the oldest entries beyond it.
     */
    private static final int MAX_RECENT_ITEMS = 10;

    /**
     * What the drawer asks of the map screen: only to close it, or to search with the criteria
     * (after a search bar pick of the given kind, while moving the map to a place, or after all
     * filters were cleared).
     */
    public static class CriteriaEvent {
        /**
         * Null for a close-only event; otherwise the criteria the drawer edits, which is the same
         * object the fragment keeps changing.
         */
        private final FilterCriteria criteria;
        /**
         * Null when the search comes from the search button or from clearing all; otherwise the
         * kind of search bar pick that led to the search.
         */
        private final HomeOptions.SearchItem searchItem;
        private final boolean changingLocation;
        private final boolean clearingAll;
        private final boolean closeOnly;

        public CriteriaEvent(FilterCriteria criteria, HomeOptions.SearchItem searchItem, boolean changingLocation, boolean clearingAll) {
            this.criteria = criteria;
            this.searchItem = searchItem;
            this.changingLocation = changingLocation;
            this.clearingAll = clearingAll;
            this.closeOnly = false;
        }

        /**
         * Only reachable through close(), so a close-only event never carries criteria or flags.
         */
        private CriteriaEvent() {
            this.criteria = null;
            this.searchItem = null;
            this.changingLocation = false;
            this.clearingAll = false;
            this.closeOnly = true;
        }

        public static CriteriaEvent close() {
            return new CriteriaEvent();
        }

        public FilterCriteria getCriteria() {
            return criteria;
        }

        public HomeOptions.SearchItem getSearchItem() {
            return searchItem;
        }

        public boolean isChangingLocation() {
            return changingLocation;
        }

        public boolean isClearingAll() {
            return clearingAll;
        }

        public boolean isCloseOnly() {
            return closeOnly;
        }
    }

    /**
     * The criteria every control writes into; it is replaced by setCriteria and reload, and the
     * listeners always read the current field, never a captured one.
     */
    private FilterCriteria criteria;
    private EditText searchText;
    private ListView suggestionList;
    private ArrayAdapter<MraSearchItem> suggestionAdapter;
    private LinearLayout fieldContainer;
    /**
     * At most one suggestion request runs; loadSuggestions cancels the previous one before
     * starting another.
     */
    private SuggestionTask suggestionTask;
    private BoundaryLoadTask boundaryTask;
    /**
     * True only while bindFields pushes values into the controls, so their change listeners skip
     * writing back into the criteria.
     */
    private boolean bindingFields;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FilterCriteria appCriteria = BaseApplication.getInstance().getFilterCriteria();
        // Starts from FilterCriteria.copyOf applied to the app's criteria, or from
        // FilterCriteria.create when the app has none, so the drawer always has criteria to edit.
        criteria = appCriteria != null ? FilterCriteria.copyOf(appCriteria) : FilterCriteria.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_criteria, container, false);

        fieldContainer = (LinearLayout) view.findViewById(R.id.criteria_fields);
        searchText = (EditText) view.findViewById(R.id.criteria_search_text);
        suggestionList = (ListView) view.findViewById(R.id.criteria_suggestions);

        // Suggestion rows render the item's display text as HTML and put the item's icon at the
        // start of the row.
        suggestionAdapter = new ArrayAdapter<MraSearchItem>(getActivity(), R.layout.list_search_suggestion, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                MraSearchItem item = getItem(position);
                row.setText(Html.fromHtml(item.getDisplayText()));
                row.setCompoundDrawablesWithIntrinsicBounds(item.getIconResId(), 0, 0, 0);
                return row;
            }
        };
        suggestionList.setAdapter(suggestionAdapter);
        suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onSearchItemPicked(suggestionAdapter.getItem(position));
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A focus check means setText calls made after clearFocus, as in
                // onSearchItemPicked, do not start a new suggestion request.
                if (searchText.hasFocus()) {
                    loadSuggestions(s.toString().trim());
                }
            }
        });
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Getting focus shows suggestions at once, or the recent picks when the box is
                // empty.
                if (hasFocus) {
                    loadSuggestions(searchText.getText().toString().trim());
                }
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search and done keys geocode the typed text; returning true consumes
                // them, and any other action is left to the system.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    geocodePlace(searchText.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });

        view.findViewById(R.id.btn_criteria_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusManager.post(CriteriaEvent.close());
            }
        });
        view.findViewById(R.id.btn_criteria_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAll();
            }
        });
        view.findViewById(R.id.btn_criteria_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardPaddingHelper.hideKeyboard(v);
                // Passes no search item, so the map screen sees a plain search with the drawer's
                // current criteria.
                EventBusManager.post(new CriteriaEvent(criteria, null, false, false));
            }
        });

        // Controls are built and bound to the criteria before the view is returned.
        buildFields();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops pending requests once the views are gone; AsyncTask then skips
        // onPostExecute for the suggestion task.
        if (suggestionTask != null) {
            suggestionTask.cancel(true);
        }
        if (boundaryTask != null) {
            boundaryTask.cancel(true);
        }
        super.onDestroyView();
    }

    public FilterCriteria getCriteria() {
        return criteria;
    }

    /**
     * Replaces the criteria the controls write into and shows its values at once.
     */
    public void setCriteria(FilterCriteria criteria) {
        this.criteria = criteria;
        bindFields();
    }

    /**
     * Back to the configured defaults.
     */
    public void resetCriteria() {
        criteria.resetToDefaults();
        bindFields();
    }

    /**
     * Rebuilds the controls after the search configuration changed, with the search bar emptied
     * and the app's criteria, which the change reset.
     */
    public void reload() {
        // The app's criteria are read again because the configuration change reset them; fields
        // made by the old configuration are dropped by buildFields.
        criteria = FilterCriteria.copyOf(BaseApplication.getInstance().getFilterCriteria());
        if (searchText != null) {
            // The search bar is not focused here, so emptying it does not trigger a suggestion
            // load.
            searchText.setText("");
        }
        hideSuggestions();
        buildFields();
    }

    /**
     * The drawer opened (the controls show the criteria) or closed (the keyboard and suggestions
     * go away).
     */
    public void setCriteriaVisible(boolean visible) {
        if (visible) {
            bindFields();
        } else if (searchText != null) {
            KeyboardPaddingHelper.hideKeyboard(searchText);
            searchText.clearFocus();
            hideSuggestions();
        }
    }

    /**
     * Back closes the suggestion list first.
     */
    public boolean handleBackPressed() {
        // Returns true to consume the back press only when the suggestion list is showing;
        // otherwise the caller handles back itself.
        if (suggestionList != null && suggestionList.getVisibility() == View.VISIBLE) {
            hideSuggestions();
            searchText.clearFocus();
            return true;
        }
        return false;
    }

    private void clearAll() {
        // Resets, shows the defaults, then posts with clearingAll true so the map screen can tell
        // this search apart from a plain one.
        criteria.resetToDefaults();
        bindFields();
        EventBusManager.post(new CriteriaEvent(criteria, null, false, true));
    }

    // ------------------------------- SEARCH FIELDS -------------------------------

    /**
     * One control per configured field: a checkbox, a date, min and max boxes, or the options
     * (checkboxes when several may be chosen, else a list with "Any").
     */
    private void buildFields() {
        // Called from reload before the view may exist; with no container there is nothing to
        // build.
        if (fieldContainer == null) {
            return;
        }
        // Old controls are removed first, so rebuilding after a configuration change never
        // duplicates fields.
        fieldContainer.removeAllViews();

        // A missing list leaves the drawer with no field controls at all.
        ArrayList<Bundle> fieldList = AppConfig.getInstance().getBundleList("mraSearchFieldList");
        if (fieldList == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (Bundle field : fieldList) {
            String fieldName = field.getString("fieldName");
            // Entries without a field name are skipped, since the name keys both the criteria and
            // the control's tag.
            if (TextUtils.isEmpty(fieldName)) {
                continue;
            }
            // Field types outside the handled cases leave control null, so no view is added for
            // them.
            SearchFieldType type = SearchFieldType.fromString(field.getString("fieldType"));
            View control = null;

            switch (type) {
                case CHECKBOX:
                    control = createCheckbox(fieldName, field);
                    break;
                case DATE:
                    control = createDateField(inflater, fieldName, field);
                    break;
                case MIN_RANGE:
                case MAX_RANGE:
                case MIN_MAX_RANGE:
                    control = createRangeField(inflater, fieldName, field, type);
                    break;
                case OPTION_LIST:
                    control = createOptionField(inflater, fieldName, field);
                    break;
                default:
                    break;
            }

            if (control != null) {
                // bindFields reads this tag to find which criteria value each control shows.
                control.setTag(fieldName);
                fieldContainer.addView(control);
            }
        }
        // New controls start empty, so they are bound to the current criteria right away.
        bindFields();
    }

    /**
     * The configured display name wins; otherwise the camel-case field name is split into words.
     */
    private String getFieldLabel(String fieldName, Bundle field) {
        String label = field.getString("displayName");
        if (!TextUtils.isEmpty(label)) {
            return label;
        }
        // "yearBuilt" reads "Year built".
        StringBuilder words = new StringBuilder();
        // Each capital after the first letter starts a new lower-case word: "lotSizeSqft" gives
        // "Lot size sqft".
        for (int i = 0; i < fieldName.length(); i++) {
            char c = fieldName.charAt(i);
            if (i == 0) {
                words.append(Character.toUpperCase(c));
            } else if (Character.isUpperCase(c)) {
                words.append(' ').append(Character.toLowerCase(c));
            } else {
                words.append(c);
            }
        }
        return words.toString();
    }

    private View createCheckbox(final String fieldName, Bundle field) {
        CheckBox checkBox = new CheckBox(getActivity());
        checkBox.setText(getFieldLabel(fieldName, field));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Skipped while bindFields sets the box, so showing a value does not write it
                // back.
                if (!bindingFields) {
                    criteria.setCheckbox(fieldName, isChecked);
                }
            }
        });
        return checkBox;
    }

    private View createDateField(LayoutInflater inflater, final String fieldName, Bundle field) {
        View row = inflater.inflate(R.layout.view_criteria_date_field, fieldContainer, false);
        ((TextView) row.findViewById(R.id.criteria_field_label)).setText(getFieldLabel(fieldName, field));

        row.findViewById(R.id.criteria_date_value).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the field's current date, or on today when none is set.
                Calendar calendar = Calendar.getInstance();
                Date date = criteria.getDate(fieldName);
                if (date != null) {
                    calendar.setTime(date);
                }
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                        Calendar picked = Calendar.getInstance();
                        // Time of day is zeroed, so the stored date is midnight of the picked day;
                        // the month is zero-based, as the picker gives it.
                        picked.set(year, month, dayOfMonth, 0, 0, 0);
                        criteria.setDate(fieldName, picked.getTime());
                        // The date text has no listener of its own, so bindFields redraws it with
                        // the new value or "Any".
                        bindFields();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        row.findViewById(R.id.criteria_date_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null clears the date; bindFields then shows "Any" for it.
                criteria.setDate(fieldName, null);
                bindFields();
            }
        });
        return row;
    }

    private View createRangeField(LayoutInflater inflater, final String fieldName, Bundle field, SearchFieldType type) {
        View row = inflater.inflate(R.layout.view_criteria_range_field, fieldContainer, false);
        ((TextView) row.findViewById(R.id.criteria_field_label)).setText(getFieldLabel(fieldName, field));

        final EditText minText = (EditText) row.findViewById(R.id.criteria_range_min);
        final EditText maxText = (EditText) row.findViewById(R.id.criteria_range_max);
        // MIN_RANGE hides the max box and MAX_RANGE hides the min box; MIN_MAX_RANGE shows both.
        minText.setVisibility(type == SearchFieldType.MAX_RANGE ? View.GONE : View.VISIBLE);
        maxText.setVisibility(type == SearchFieldType.MIN_RANGE ? View.GONE : View.VISIBLE);

        // One watcher serves both boxes and rebuilds the whole range from both on any edit.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!bindingFields) {
                    // An empty, unparsable or hidden box gives the open bound: min "" and max
                    // "500" gives the range from Integer.MIN_VALUE to 500.
                    double min = parseBound(minText, Integer.MIN_VALUE);
                    double max = parseBound(maxText, Integer.MAX_VALUE);
                    RangeValue range = new RangeValue(min, max);
                    // A range that is not active is stored as null, which bindFields then shows as
                    // two empty boxes.
                    criteria.setRange(fieldName, range.isActive() ? range : null);
                }
            }
        };
        minText.addTextChangedListener(watcher);
        maxText.addTextChangedListener(watcher);
        return row;
    }

    /**
     * Returns the open bound for a hidden box, so a hidden half never limits the range, and also
     * for text Double cannot parse.
     */
    private double parseBound(EditText text, double openValue) {
        if (text.getVisibility() != View.VISIBLE) {
            return openValue;
        }
        try {
            return Double.parseDouble(text.getText().toString().trim());
        } catch (NumberFormatException e) {
            return openValue;
        }
    }

    private OptionList getOptionList(String fieldName, Bundle field) {
        OptionList optionList = field.getParcelable("optionList");
        // Falls back to the field's default list from HomeOptions when the configuration gives
        // none.
        return optionList != null ? optionList : HomeOptions.getDefaultOptionList(fieldName);
    }

    private View createOptionField(LayoutInflater inflater, final String fieldName, Bundle field) {
        OptionList optionList = getOptionList(fieldName, field);
        if (optionList == null) {
            // With no option list at all the field gets no control.
            return null;
        }
        final List<OptionItem> items = optionList.getItems(null);

        LinearLayout row = (LinearLayout) inflater.inflate(R.layout.view_criteria_option_field, fieldContainer, false);
        ((TextView) row.findViewById(R.id.criteria_field_label)).setText(getFieldLabel(fieldName, field));

        if (field.getBoolean("multipleSelections")) {
            for (final OptionItem item : items) {
                CheckBox checkBox = new CheckBox(getActivity());
                checkBox.setText(item.getLabel());
                checkBox.setTag(item);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!bindingFields) {
                            // Works on a new list built from the stored options, then removes the
                            // item before adding it again when checked, so an item never appears
                            // twice.
                            ArrayList<OptionItem> selected = criteria.getOptions(fieldName) != null
                                    ? new ArrayList<OptionItem>(criteria.getOptions(fieldName)) : new ArrayList<OptionItem>();
                            selected.remove(item);
                            if (isChecked) {
                                selected.add(item);
                            }
                            // An empty selection is stored as null, so unchecking the last box
                            // clears the filter.
                            criteria.setOptions(fieldName, selected.isEmpty() ? null : selected);
                        }
                    }
                });
                row.addView(checkBox);
            }
        } else {
            // Spinner position 0 is "Any", and each later position p stands for items[p - 1].
            List<String> labels = new ArrayList<String>(items.size() + 1);
            labels.add(getString(R.string.criteria_any));
            for (OptionItem item : items) {
                labels.add(item.getLabel());
            }
            Spinner spinner = new Spinner(getActivity());
            spinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, labels));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!bindingFields) {
                        ArrayList<OptionItem> selected = null;
                        // Position 0 ("Any") stores null; position 2 stores a list holding only
                        // items.get(1).
                        if (position > 0) {
                            selected = new ArrayList<OptionItem>(1);
                            selected.add(items.get(position - 1));
                        }
                        criteria.setOptions(fieldName, selected);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            row.addView(spinner);
        }
        return row;
    }

    /**
     * Shows the criteria's values in the controls.
     */
    private void bindFields() {
        if (fieldContainer == null) {
            return;
        }
        // Every listener checks this flag, so the setChecked, setText and setSelection calls below
        // do not write into the criteria.
        bindingFields = true;
        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());

        for (int i = 0; i < fieldContainer.getChildCount(); i++) {
            View control = fieldContainer.getChildAt(i);
            // The tag set in buildFields; the row's kind is then found from its view type or from
            // the ids its children carry.
            String fieldName = (String) control.getTag();

            // Plain checkbox fields are the only direct CheckBox children; option rows are layouts
            // that hold their checkboxes.
            if (control instanceof CheckBox) {
                ((CheckBox) control).setChecked(criteria.getCheckbox(fieldName));

            } else if (control.findViewById(R.id.criteria_date_value) != null) {
                Date date = criteria.getDate(fieldName);
                ((TextView) control.findViewById(R.id.criteria_date_value))
                        .setText(date != null ? dateFormat.format(date) : getString(R.string.criteria_any));

            } else if (control.findViewById(R.id.criteria_range_min) != null) {
                // A null range shows both boxes empty, since setBoundText blanks a value equal to
                // the open bound.
                RangeValue range = criteria.getRange(fieldName);
                setBoundText((EditText) control.findViewById(R.id.criteria_range_min), range != null ? range.getMinValue() : Integer.MIN_VALUE, Integer.MIN_VALUE);
                setBoundText((EditText) control.findViewById(R.id.criteria_range_max), range != null ? range.getMaxValue() : Integer.MAX_VALUE, Integer.MAX_VALUE);

            } else {
                // Any control that is not a checkbox, date or range row is an option row made by
                // createOptionField.
                bindOptions((ViewGroup) control, criteria.getOptions(fieldName));
            }
        }
        // Cleared only after the loop, so each control is set before user edits write through
        // again.
        bindingFields = false;
    }

    /**
     * Whole numbers show without a fraction: 250000.0 shows "250000" and 2.5 shows "2.5"; the open
     * bound shows an empty box.
     */
    private void setBoundText(EditText text, double value, double openValue) {
        if (value == openValue) {
            text.setText("");
        } else if (value == Math.rint(value)) {
            text.setText(String.valueOf((long) value));
        } else {
            text.setText(String.valueOf(value));
        }
    }

    private void bindOptions(ViewGroup row, List<OptionItem> selected) {
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            // The row's label TextView matches neither branch and is left alone.
            if (child instanceof CheckBox) {
                ((CheckBox) child).setChecked(selected != null && selected.contains(child.getTag()));
            } else if (child instanceof Spinner) {
                Spinner spinner = (Spinner) child;
                int position = 0;
                if (selected != null && !selected.isEmpty()) {
                    @SuppressWarnings("unchecked")
                    ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
                    // The spinner is matched by the first selected item's label; a label not in
                    // the adapter gives -1, which becomes 0, "Any".
                    position = Math.max(0, adapter.getPosition(selected.get(0).getLabel()));
                }
                spinner.setSelection(position, false);
            }
        }
    }

    // ------------------------------- SEARCH BAR -------------------------------

    /**
     * Typed text brings server suggestions; an empty box shows the recent picks.
     */
    private void loadSuggestions(String query) {
        // Any earlier request is cancelled first, so a slow reply for older text cannot replace
        // newer results.
        if (suggestionTask != null) {
            suggestionTask.cancel(true);
            suggestionTask = null;
        }

        // An empty query reads the stored recent picks instead of calling the server.
        if (query.length() == 0) {
            showSuggestions(loadRecentItems());
        } else {
            suggestionTask = new SuggestionTask();
            suggestionTask.execute(query);
        }
    }

    private void showSuggestions(List<MraSearchItem> items) {
        suggestionAdapter.clear();
        if (items != null) {
            suggestionAdapter.addAll(items);
        }
        // The list hides itself when there is nothing to show, such as no recent picks.
        suggestionList.setVisibility(suggestionAdapter.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void hideSuggestions() {
        if (suggestionList != null) {
            suggestionList.setVisibility(View.GONE);
        }
    }

    private class SuggestionTask extends AsyncTask<String, Void, List<MraSearchItem>> {
        @Override
        protected List<MraSearchItem> doInBackground(String... params) {
            // Runs on a background thread; only the query is passed, with null for the second
            // argument.
            return MraApiService.getInstance().searchSuggestions(params[0], null);
        }

        @Override
        protected void onPostExecute(List<MraSearchItem> items) {
            suggestionTask = null;
            // Results are dropped when the search bar has lost focus meanwhile, as after a pick or
            // when the drawer closed.
            if (searchText != null && searchText.hasFocus()) {
                showSuggestions(items);
            }
        }
    }

    private List<MraSearchItem> loadRecentItems() {
        String json = BaseApplication.getAppPrefs().getString(RECENT_ITEMS_KEY, null);
        List<MraSearchItem> items = json != null ? MraSearchItem.fromJson(json) : null;
        // Never returns null: no stored text or unreadable stored text gives an empty list.
        return items != null ? items : new ArrayList<MraSearchItem>();
    }

    /**
     * Puts the pick first among the recent ones, without repeats.
     */
    private void saveRecentItem(MraSearchItem item) {
        List<MraSearchItem> items = loadRecentItems();
        // Walks backward so removing an entry does not skip the next one.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).matches(item)) {
                items.remove(i);
            }
        }
        items.add(0, item);
        // With ten items already stored, adding an eleventh drops the oldest, which is last.
        while (items.size() > MAX_RECENT_ITEMS) {
            items.remove(items.size() - 1);
        }
        BaseApplication.getAppPrefs().edit().putString(RECENT_ITEMS_KEY, MraSearchItem.toJson(items)).apply();
    }

    /**
     * Turns a pick into the search it names: a listing or a filter by its text, a city or zip
     * code area, a bounded area by its boundary, a place to move the map to, or the current
     * location.
     */
    private void onSearchItemPicked(MraSearchItem item) {
        hideSuggestions();
        KeyboardPaddingHelper.hideKeyboard(searchText);
        searchText.clearFocus();

        // Dismiss items and items without a search type only close the list; they are not saved or
        // searched.
        if (item.isDismissItem() || item.getSearchType() == null) {
            return;
        }
        saveRecentItem(item);
        // Focus was cleared above, so this text does not start a new suggestion load.
        searchText.setText(item.getPlainText());

        // Earlier search terms, region and county are cleared first so the previous pick cannot
        // leak into this search.
        criteria.clearSearch(true, true);
        criteria.setRegion("");
        criteria.setCounty("");
        criteria.setSearchItem(item);

        switch (item.getSearchType()) {
            case LISTING:
                criteria.setGpsEnabled(false);
                // A listing is searched by its MLS number when it has one, else by its query text.
                criteria.setRegion(!TextUtils.isEmpty(item.getMlsNumber()) ? item.getMlsNumber() : item.getQuery());
                postSearch(item.getSearchType());
                break;

            case FILTER:
                criteria.setGpsEnabled(false);
                criteria.setRegion(item.getQuery());
                postSearch(item.getSearchType());
                break;

            case SERVER_AREA:
                criteria.setGpsEnabled(false);
                criteria.setSearchType(HomeOptions.SearchType.REGION_LIST);
                // The county is the query text, or the plain text when the query is empty.
                criteria.setCounty(!TextUtils.isEmpty(item.getQuery()) ? item.getQuery() : item.getPlainText());
                loadBoundaryOrSearch(item);
                break;

            case BOUNDED_SEARCH:
                criteria.setSortKey(item.getItemText());
                loadBoundaryOrSearch(item);
                break;

            case CENTER_AT:
                // Only this case posts the close event before its search, through moveTo, and it
                // saves no search terms beyond the center and address.
                moveTo(item.getLatitude(), item.getLongitude(), item.getPlainText(), item.getSearchType());
                break;

            case CURRENT_LOCATION:
                // Current location switches the criteria to a GPS search; the map screen supplies
                // the position.
                criteria.setSearchType(HomeOptions.SearchType.GPS);
                postSearch(item.getSearchType());
                break;

            default:
                break;
        }
    }

    private void postSearch(HomeOptions.SearchItem searchItem) {
        EventBusManager.post(new CriteriaEvent(criteria, searchItem, false, false));
    }

    /**
     * The map closes the drawer, then moves to the place and searches there.
     */
    private void moveTo(double latitude, double longitude, String address, HomeOptions.SearchItem searchItem) {
        // Center and target address go into the criteria so the search that follows runs at that
        // place.
        criteria.setCenter(latitude, longitude);
        criteria.setTargetAddress(address);
        // The close event is posted before the search so the drawer is closed while the map moves;
        // the search event then carries changingLocation true.
        EventBusManager.post(CriteriaEvent.close());
        EventBusManager.post(new CriteriaEvent(criteria, searchItem, true, false));
    }

    /**
     * Areas with a boundary url get their polygons first; the search follows either way.
     */
    private void loadBoundaryOrSearch(final MraSearchItem item) {
        // Without a boundary url the search is posted at once.
        if (TextUtils.isEmpty(item.getUrl())) {
            postSearch(item.getSearchType());
            return;
        }
        // A newer area pick cancels the older boundary request.
        if (boundaryTask != null) {
            boundaryTask.cancel(true);
        }
        boundaryTask = new BoundaryLoadTask(new BoundaryLoadTask.BoundaryListener() {
            @Override
            public void onBoundaryLoaded(String boundaryGeoJson, List<CoordinateRegionPolygon> boundaryPolygons) {
                boundaryTask = null;
                // The loaded polygons become part of the criteria before the search is posted.
                criteria.setRegionPolygons(boundaryPolygons);
                postSearch(item.getSearchType());
            }

            @Override
            public void onBoundaryError(CharSequence message) {
                boundaryTask = null;
                Logger.warn(TAG, "Boundary of " + item.getPlainText() + ": " + message);
                // The toast needs a context, so it is skipped once the fragment is detached; the
                // search is still posted.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
                postSearch(item.getSearchType());
            }

            @Override
            public void onBoundaryCancelled() {
                // A cancelled load posts no search; the newer pick or onDestroyView is responsible
                // for what follows.
                boundaryTask = null;
            }
        });
        boundaryTask.execute(item.getUrl());
    }

    /**
     * Typed text that was not picked from the suggestions is taken for a place.
     */
    private void geocodePlace(final String place) {
        // Pressing search on an empty box does nothing.
        if (place.length() == 0) {
            return;
        }
        hideSuggestions();
        KeyboardPaddingHelper.hideKeyboard(searchText);

        GeocodeTask task = new GeocodeTask(getActivity(), false);
        task.setListener(new GeocodeTask.GeocodeListener() {
            @Override
            public void onGeocoded(List<Address> result) {
                // The reply can arrive after the fragment is detached; then nothing is shown and
                // no search is posted.
                if (getActivity() == null) {
                    return;
                }
                // No result leaves the criteria unchanged and tells the user the place was not
                // found.
                if (result == null || result.isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.criteria_place_not_found, place), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the first address is used, and the place is kept as typed, not as the
                // geocoder writes it.
                Address address = result.get(0);
                criteria.clearSearch(true, true);
                moveTo(address.getLatitude(), address.getLongitude(), place, HomeOptions.SearchItem.CENTER_AT);
            }
        });
        task.execute(place);
    }
}
