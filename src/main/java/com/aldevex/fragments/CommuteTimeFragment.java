/*
 * Builds a dialog with a list of saved commute entries and a form for adding or editing them,
 * driven by the `editing` field: null means a save adds a new entry, non-null means it updates
 * that entry. A save either reuses the stored location or looks up the address in the background,
 * then `apply` creates or updates the entry through the manager and calls `clearForm`. `clearForm`
 * and `startEdit` both end in `refreshList`, which rebuilds every row and decides whether the save
 * button is enabled. Moving the departure slider writes the new time into every entry, saves them
 * all and refreshes their areas.
 */
package com.aldevex.fragments;

import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.commute.CommuteFormatter;
import com.aldevex.commute.CommuteTimeManager;
import com.aldevex.commute.CommuteTimeStore;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.tasks.GeocodeTask;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.widgets.TimeSliderView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Editor for the saved commute times (up to three), opened from the map's commute button. Each
 * entry is a place, a commute type and a number of minutes; the slider sets the departure time
 * shared by all entries. Changes go through CommuteTimeManager, which loads the areas and posts
 * them to the map.
 */
public class CommuteTimeFragment extends BaseDialogFragment implements TimeSliderView.TimeSliderListener {
    public static final String TAG = "CommuteTimeFragment";

    /**
     * Caps adding only: `refreshList` disables the save button in add mode once this many entries
     * exist, while editing an existing entry stays possible.
     */
    private static final int MAX_COMMUTE_TIMES = 3;
    /**
     * The minutes spinner lists these values in this order, so `save` reads `MINUTES[position]`
     * directly from the selected spinner position.
     */
    private static final int[] MINUTES = {10, 15, 20, 30, 45, 60};
    /**
     * Position 3 is 30 minutes, used for a fresh form and for stored minutes that match none of
     * the listed values.
     */
    private static final int DEFAULT_MINUTES_POSITION = 3;
    /** 8:00 AM, in quarter hours after 06:00. */
    private static final int DEFAULT_DEPARTURE_TIME = 8;

    private CommuteTimeManager manager;
    /**
     * Only the enabled commute types, in enum order; spinner position i stands for `types.get(i)`,
     * so this list and the type spinner's labels are always filled together.
     */
    private final List<CommuteType> types = new ArrayList<>();

    private ViewGroup listView;
    private View emptyView;
    private TimeSliderView departureSlider;
    private TextView formTitle;
    private Spinner typeSpinner;
    private Spinner minutesSpinner;
    private EditText addressField;
    private Button saveButton;
    private Button cancelEditButton;

    /** The entry loaded into the form, or null while adding. */
    private CommuteTime editing;
    /**
     * Held so `onStop` can cancel a lookup that is still running.
     */
    private GeocodeTask geocodeTask;

    public static CommuteTimeFragment newInstance() {
        CommuteTimeFragment fragment = new CommuteTimeFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    @Override
    public int getTitleResId() {
        return R.string.commute_times_title;
    }

    @Override
    public void onStop() {
        super.onStop();
        TaskUtils.cancelIfRunning(geocodeTask, true);
    }

    @Override
    protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_commute_time, container, false);
        manager = CommuteTimeManager.getInstance();

        listView = (ViewGroup) v.findViewById(R.id.commute_list);
        emptyView = v.findViewById(R.id.commute_empty);
        departureSlider = (TimeSliderView) v.findViewById(R.id.commute_departure_slider);
        formTitle = (TextView) v.findViewById(R.id.commute_form_title);
        typeSpinner = (Spinner) v.findViewById(R.id.commute_type);
        minutesSpinner = (Spinner) v.findViewById(R.id.commute_minutes);
        addressField = (EditText) v.findViewById(R.id.commute_address);
        saveButton = (Button) v.findViewById(R.id.commute_save);
        cancelEditButton = (Button) v.findViewById(R.id.commute_cancel_edit);

        // The view can be built again on the same fragment, and without clearing, the types would
        // be appended a second time and fall out of step with the spinner.
        types.clear();
        List<String> typeLabels = new ArrayList<>();
        for (CommuteType type : CommuteType.values()) {
            if (manager.isTypeEnabled(type)) {
                types.add(type);
                typeLabels.add(getTypeLabel(type));
            }
        }
        typeSpinner.setAdapter(createAdapter(inflater, typeLabels));

        List<String> minuteLabels = new ArrayList<>();
        for (int minutes : MINUTES) {
            minuteLabels.add(CommuteFormatter.formatMinutes(minutes));
        }
        minutesSpinner.setAdapter(createAdapter(inflater, minuteLabels));

        List<CommuteTime> commuteTimes = manager.getCommuteTimes();
        // All entries share one departure time, so the first entry's value stands for all of them.
        departureSlider.setProgress(commuteTimes.isEmpty() ? DEFAULT_DEPARTURE_TIME : commuteTimes.get(0).getDepartureTime());
        departureSlider.setTimeSliderChangedListener(this);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        cancelEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearForm();
            }
        });
        v.findViewById(R.id.commute_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        });

        // Puts the form in add mode and calls `refreshList`, which fills the rows and sets the
        // save button; this must run after all views are found.
        clearForm();
        return v;
    }

    /**
     * The departure time applies to every entry, so all of them are loaded again.
     */
    @Override
    public void onTimeSelected(View v, int time) {
        List<CommuteTime> commuteTimes = manager.getCommuteTimes();
        for (CommuteTime commuteTime : commuteTimes) {
            commuteTime.setDepartureTime(time);
        }
        manager.resetCommuteTimes();
        CommuteTimeStore.getInstance().saveCommuteTimes(commuteTimes);
        manager.updateActiveState();
        manager.refreshCommuteTimes();
    }

    private ArrayAdapter<String> createAdapter(LayoutInflater inflater, List<String> labels) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private String getTypeLabel(CommuteType type) {
        switch (type) {
            case Drive:
                return getString(R.string.commute_type_drive);
            case Transit:
                return getString(R.string.commute_type_transit);
            case Walk:
            default:
                return getString(R.string.commute_type_walk);
        }
    }

    /**
     * Rebuilds every row from the manager's current list on each call; each row's listeners hold
     * their own entry.
     */
    private void refreshList() {
        LayoutInflater inflater = LayoutInflater.from(listView.getContext());
        listView.removeAllViews();
        List<CommuteTime> commuteTimes = manager.getCommuteTimes();
        for (final CommuteTime commuteTime : commuteTimes) {
            View row = inflater.inflate(R.layout.list_commute_time_item, listView, false);

            row.findViewById(R.id.commute_color).setBackgroundColor(CommuteFormatter.getTypeColor(getActivity(), commuteTime.getType()));
            ((TextView) row.findViewById(R.id.commute_title)).setText(getString(R.string.commute_summary,
                    getTypeLabel(commuteTime.getType()), CommuteFormatter.formatMinutes(commuteTime.getMinutes())));
            ((TextView) row.findViewById(R.id.commute_subtitle)).setText(commuteTime.getAddress());

            CheckBox enabled = (CheckBox) row.findViewById(R.id.commute_enabled);
            enabled.setChecked(commuteTime.isEnabled());
            enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    setEnabled(commuteTime, isChecked);
                }
            });
            row.findViewById(R.id.commute_details).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startEdit(commuteTime);
                }
            });
            row.findViewById(R.id.commute_remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears the form before removing the entry being edited, so a later save
                    // cannot update an entry that is no longer listed.
                    if (commuteTime.equals(editing)) {
                        clearForm();
                    }
                    manager.removeCommuteTime(commuteTime);
                    refreshList();
                }
            });
            listView.addView(row);
        }
        emptyView.setVisibility(commuteTimes.isEmpty() ? View.VISIBLE : View.GONE);
        // Save needs at least one enabled type, because `save` indexes `types` by spinner
        // position. It also needs edit mode or room for another entry: with 3 entries in add mode
        // it is disabled, and starting an edit enables it again.
        saveButton.setEnabled(!types.isEmpty() && (editing != null || commuteTimes.size() < MAX_COMMUTE_TIMES));
    }

    /**
     * Turning an entry on shows its stored area when it has one and loads it otherwise; turning it
     * off clears it from the map.
     */
    private void setEnabled(CommuteTime commuteTime, boolean enabled) {
        commuteTime.setEnabled(enabled);
        CommuteTimeStore.getInstance().saveCommuteTime(commuteTime);
        manager.updateActiveState();
        manager.refreshCommuteTime(commuteTime);
    }

    private void startEdit(CommuteTime commuteTime) {
        // An entry whose type is no longer enabled has no spinner position (`indexOf` would return
        // -1), so it cannot be edited.
        if (!types.contains(commuteTime.getType())) {
            return;
        }
        editing = commuteTime;
        formTitle.setText(R.string.commute_edit_title);
        typeSpinner.setSelection(types.indexOf(commuteTime.getType()));
        // Stored minutes missing from `MINUTES` fall back to position 3; for example, 25 shows as
        // 30, and saving would then store 30.
        minutesSpinner.setSelection(indexOfMinutes(commuteTime.getMinutes()));
        addressField.setText(commuteTime.getAddress());
        saveButton.setText(R.string.commute_save);
        cancelEditButton.setVisibility(View.VISIBLE);
        refreshList();
    }

    private void clearForm() {
        editing = null;
        formTitle.setText(R.string.commute_add_title);
        minutesSpinner.setSelection(DEFAULT_MINUTES_POSITION);
        addressField.setText("");
        saveButton.setText(R.string.commute_add);
        cancelEditButton.setVisibility(View.GONE);
        refreshList();
    }

    private int indexOfMinutes(int minutes) {
        for (int i = 0; i < MINUTES.length; i++) {
            if (MINUTES[i] == minutes) {
                return i;
            }
        }
        return DEFAULT_MINUTES_POSITION;
    }

    /**
     * A new or changed address is looked up first; an edit that keeps the address keeps its
     * location.
     */
    private void save() {
        // The address is trimmed first, so input of only spaces counts as missing.
        final String address = addressField.getText().toString().trim();
        if (address.isEmpty()) {
            showAlertDialog(getString(R.string.error), getString(R.string.commute_address_missing), false);
            return;
        }
        final CommuteType type = types.get(typeSpinner.getSelectedItemPosition());
        final int minutes = MINUTES[minutesSpinner.getSelectedItemPosition()];
        // The entry is captured now, so the lookup result is applied to this entry even if the
        // form changes while the lookup runs.
        final CommuteTime commuteTime = editing;

        // An edit with the same address skips the lookup and keeps the stored coordinates.
        if (commuteTime != null && address.equals(commuteTime.getAddress())) {
            apply(commuteTime, type, minutes, address, commuteTime.getLatitude(), commuteTime.getLongitude());
            return;
        }

        // Disabled while the lookup runs; it is enabled again by `refreshList`, either directly on
        // failure or through `clearForm` after `apply`.
        saveButton.setEnabled(false);
        geocodeTask = new GeocodeTask(getActivity(), false);
        geocodeTask.setListener(new GeocodeTask.GeocodeListener() {
            @Override
            public void onGeocoded(List<Address> result) {
                // A result that arrives after the fragment has left its activity is dropped.
                if (getActivity() == null) {
                    return;
                }
                if (result == null || result.isEmpty()) {
                    refreshList();
                    showAlertDialog(getString(R.string.error), getString(R.string.commute_address_not_found), false);
                } else {
                    // Only the first match's coordinates are used.
                    apply(commuteTime, type, minutes, address, result.get(0).getLatitude(), result.get(0).getLongitude());
                }
            }
        });
        geocodeTask.execute(address);
    }

    /**
     * A new entry takes the next index, is turned on and leaves at the slider's time. The manager
     * saves it and loads its area.
     */
    private void apply(CommuteTime commuteTime, CommuteType type, int minutes, String address, double latitude, double longitude) {
        // A null entry means add mode. The new entry takes the current count as its index (with 2
        // entries it becomes index 2) and a random UUID as its id.
        boolean added = commuteTime == null;
        if (added) {
            commuteTime = new CommuteTime();
            commuteTime.setId(UUID.randomUUID().toString());
            commuteTime.setIndex(manager.getCommuteTimes().size());
            commuteTime.setEnabled(true);
            commuteTime.setDepartureTime(departureSlider.getProgress());
        }
        commuteTime.setType(type);
        commuteTime.setAddress(address);
        commuteTime.setLocation(latitude, longitude);
        commuteTime.setMinutes(minutes);

        if (added) {
            manager.addCommuteTime(commuteTime);
        } else {
            manager.updateCommuteTime(commuteTime);
        }
        // Only the saved entry's area is refreshed, and `clearForm` then returns the form to add
        // mode and rebuilds the list.
        manager.updateActiveState();
        manager.refreshCommuteTime(commuteTime);
        clearForm();
    }

}
