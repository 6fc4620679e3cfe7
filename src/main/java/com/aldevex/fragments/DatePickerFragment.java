/*
 * Shows a dialog with a DatePicker whose initial date and optional minimum date come from the
 * setters. Only those two dates are written to the saved state, as millis, with -1 standing for
 * null. On Done, a Calendar is built from the picker's year, month and day and passed to the
 * listener; Cancel does nothing.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.DatePicker;

import com.aldevex.R;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends BaseDialogFragment {
	
	public static final String TAG = "t";
	
	private Calendar minDate, selectedDate;
	private OnDateSetListener onDateSetListener;
	
	protected DatePicker datePicker;
	protected String pickerTitle;
	
	public void setPickerTitle(String title) {
		this.pickerTitle = title;
	}

	public interface OnDateSetListener {
		void onDateSet(DatePickerFragment picker, Calendar cal);
	}

	/**
	 * Converted to a Calendar in the device's default time zone.
	 */
	public void setSelectedDate(long date) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date);
		setSelectedDate(cal);
	}
	
	public void setSelectedDate(Calendar cal) {
		selectedDate = cal;
	}

	public void setSelectedDate(Date date) {
		setSelectedDate(date.getTime());
	}

	public void setOnDateSetListener(OnDateSetListener listener) {
		this.onDateSetListener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAlertDialog(true);

		if(savedInstanceState == null)
			return;
		
		// A stored -1 stands for null. A -1 restores minDate as null, while selectedDate
		// is always recreated and a -1 leaves it at the current time.
		long min = savedInstanceState.getLong("min_date");
		minDate = min != -1 ? Calendar.getInstance() : null;
		if(min != -1)
			minDate.setTimeInMillis(min);
		
		long selected = savedInstanceState.getLong("selected_date");
		selectedDate = Calendar.getInstance();
		if(selected != -1)
			selectedDate.setTimeInMillis(selected);
	}

	@Override
	public View onCreateDialogView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		datePicker = (DatePicker) inflater.inflate(R.layout.dialog_datepicker, container, false);
		
		// Defaults to the current date when no date was set or restored.
		if(selectedDate == null)
			selectedDate = Calendar.getInstance();
		
		if(minDate != null) {
			
			datePicker.setMinDate(minDate.getTimeInMillis());

			CalendarView calendarView = datePicker.getCalendarView();

			if(calendarView != null) {

				// scroll the calendar view two years past the min date
				// and back again so it ends up on the min date
				
				minDate.add(Calendar.MONTH, 24);
				calendarView.setDate(minDate.getTimeInMillis(), false, true);
				// The add changes minDate itself, so this second add is needed to restore it.
				// Without it the minimum, and the value saved later, would be 24 months late.
				// Example: January 2020 goes to January 2022 and then back to January 2020.
				minDate.add(Calendar.MONTH, -24);
				calendarView.setDate(minDate.getTimeInMillis(), false, true);
			}

		}

		// Calendar and DatePicker both count months from zero, so the month passes through
		// unchanged.
		datePicker.updateDate(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
		
		return datePicker;
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putLong("min_date", minDate != null ? minDate.getTimeInMillis() : -1);
		state.putLong("selected_date", selectedDate != null ? selectedDate.getTimeInMillis() : -1);
	}

	@Override
	public int getTitleResId() {
		return 0;
	}

	@Override
	public String getScreenTitle() {
		return TAG;
	}

	@Override
	protected void configureDialog(AlertDialog.Builder builder) {
		
		builder.setNegativeButton(R.string.cancel, null);
		
		builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onPositiveClick(dialog);
			}
		});
		
	}

	protected void onPositiveClick(DialogInterface dialog) {
		
		if(onDateSetListener != null) {
			// Starting from getInstance keeps the current time of day and replaces only the date
			// fields. Example: picking 5 March at 14:30 yields 5 March at 14:30.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, datePicker.getYear());
			cal.set(Calendar.MONTH, datePicker.getMonth());
			cal.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
			onDateSetListener.onDateSet(DatePickerFragment.this, cal);
		}

	}

}
