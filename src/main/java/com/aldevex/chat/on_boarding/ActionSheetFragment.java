/*
 * Lists the labels passed to newInstance under an optional title and reports the tapped row's
 * position to the listener. Title and labels travel in the arguments Bundle, so they survive
 * recreation, while the listener is a plain field that is lost with it and has to be set again, as
 * OnBoardingPresenter.initialize and showActionSheet do.
 */
package com.aldevex.chat.on_boarding;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.fragments.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The options of an on-boarding step, listed under a title in the on-boarding screen's action
 * sheet area (or as a dialog where the screen has none). A pick goes to the listener.
 */
public class ActionSheetFragment extends BaseDialogFragment
{
    public static final String TAG = ActionSheetFragment.class.getSimpleName();

    public interface Listener
    {
        void onActionSheetItemSelected(int index);
    }

    private Listener listener;

    public static ActionSheetFragment newInstance(String title, List<String> labels)
    {
        ActionSheetFragment fragment = new ActionSheetFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        // putStringArrayList needs an ArrayList, so any List is copied into one.
        args.putStringArrayList("labels", new ArrayList<String>(labels));
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_chat_action_sheet, container, false);
        String title = getArguments().getString("title");
        TextView titleView = (TextView) view.findViewById(R.id.chat_action_sheet_title);
        titleView.setText(title);
        // A null or empty title hides the title view.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);

        ListView list = (ListView) view.findViewById(R.id.chat_action_sheet_items);
        list.setAdapter(new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1,
                getArguments().getStringArrayList("labels")));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id)
            {
                // A tap before a listener is set, such as right after recreation, is dropped.
                if (listener != null)
                {
                    // The ArrayAdapter shows the labels in list order, so position is the label's
                    // index in the list given to newInstance.
                    listener.onActionSheetItemSelected(position);
                }
            }
        });
        return view;
    }

    @Override
    public String getScreenTitle()
    {
        return TAG;
    }

    @Override
    public int getTitleResId()
    {
        return R.string.chat_title;
    }
}
