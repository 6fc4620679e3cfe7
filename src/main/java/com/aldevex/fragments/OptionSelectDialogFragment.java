/*
 * Holds a field's option list and the current selection, set through the setters before the dialog
 * view is built, then shows the options as a single- or multiple-choice list. Building the view
 * turns each option into a label row at the same index and checks the rows whose value matches the
 * selection. OK reads the checked row indexes back into options, keeps them as the new selection
 * and passes them to the listener, while Cancel only dismisses. Since the instance is retained, a
 * rebuilt view starts from the last applied selection.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.aldevex.R;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one or several items of an option list for a search field. The items given
 * as selected start checked; OK hands the checked items to the listener.
 */
public class OptionSelectDialogFragment extends BaseDialogFragment
{
	public interface OptionSelectListener
	{
		void onOptionsSelected(OptionSelectDialogFragment dialog, List<OptionItem> selectedOptions);
	}

	private String fieldName;
	private boolean multipleSelections;
	/**
	 * Index i here is row i of the list, which getCheckedItems relies on to map checked rows back
	 * to options.
	 */
	private List<OptionItem> options = new ArrayList<OptionItem>();
	private List<OptionItem> selectedItems = new ArrayList<OptionItem>();
	private OptionSelectListener listener;
	private ListView listView;

	public OptionSelectDialogFragment()
	{
		// Shown as a dialog over the screen it filters
		setAlertDialog(true);
		// The listener and the options can't be saved, so the fragment is kept across
		// configuration changes instead
		setRetainInstance(true);
	}

	public void setFieldName(String fieldName)
	{
		this.fieldName = fieldName;
	}

	public void setMultipleSelections(boolean multipleSelections)
	{
		this.multipleSelections = multipleSelections;
	}

	public void setOptionList(OptionList optionList)
	{
		// A null list leaves no options, so the dialog shows an empty list.
		options = optionList != null ? optionList.getItems(null) : new ArrayList<OptionItem>();
	}

	public void setSelectedItems(List<OptionItem> selectedItems)
	{
		// Copied so later changes to the caller's list don't alter the checks; the argument must
		// not be null.
		this.selectedItems = new ArrayList<OptionItem>(selectedItems);
	}

	public void setListener(OptionSelectListener listener)
	{
		this.listener = listener;
	}

	@Override
	public int getTitleResId()
	{
		return 0;
	}

	@Override
	public String getScreenTitle()
	{
		return "option select " + fieldName;
	}

	@Override
	protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_option_select, container, false);

		List<String> labels = new ArrayList<String>();
		for(OptionItem option : options)
			labels.add(option.getLabel());

		listView = (ListView)v.findViewById(R.id.option_list);
		listView.setChoiceMode(multipleSelections ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<String>(inflater.getContext(), multipleSelections
				? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_single_choice, labels));

		// Example: options with values "1" and "2" and a selection holding a copy with value "2"
		// check only row 1.
		for(int i = 0; i < options.size(); i++)
			listView.setItemChecked(i, isSelected(options.get(i)));

		v.findViewById(R.id.btn_option_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dismissDialog();
			}
		});

		v.findViewById(R.id.btn_option_apply).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				List<OptionItem> checked = getCheckedItems();
				selectedItems = checked;

				if(listener != null)
					listener.onOptionsSelected(OptionSelectDialogFragment.this, checked);

				dismissDialog();
			}
		});

		return v;
	}

	/**
	 * Items match by value, since the selection may hold copies of the list's items.
	 */
	private boolean isSelected(OptionItem option)
	{
		for(OptionItem selected : selectedItems)
		{
			// Null entries in the selection are skipped; two options whose values are both null
			// also count as a match.
			if(selected != null && TextUtils.equals(selected.getValue(), option.getValue()))
				return true;
		}

		return false;
	}

	private List<OptionItem> getCheckedItems()
	{
		List<OptionItem> checked = new ArrayList<OptionItem>();
		SparseBooleanArray positions = listView.getCheckedItemPositions();

		// Walks the option indexes rather than the sparse array, so items come back in list order;
		// in single-choice mode at most one row is checked.
		for(int i = 0; i < options.size(); i++)
		{
			if(positions != null && positions.get(i))
				checked.add(options.get(i));
		}

		return checked;
	}
}
