/*
 * Lets the user search device contacts and pick one for a conversation. onStart and every edit of
 * the search field call loadContacts, which checks the contacts permission and then runs a
 * SearchTask in the background. When that task finishes, showContacts fills the adapter, leaving
 * out anyone already in the conversation. searchTask holds the one search in flight: a new search
 * cancels the previous one, and onStop cancels any that remains. A tap goes to onContactClicked,
 * which disables the list while the details are open until the host calls onDetailsClosed.
 */
package com.aldevex.fragments;

import android.Manifest;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.chat.ContactLookup;
import com.aldevex.chat.events.ChatContactEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.events.EventBusManager;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.util.PermissionHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a person from the device's contacts to add to a conversation, searching by name or number.
 * A contact with one number is picked at once (ChatContactEvent.PhoneSelected); one with several
 * opens its details to choose a number (ContactSelected). Without the contacts permission it offers
 * to ask for it; the host activity reloads the list when it is granted (request code 2).
 */
public class ContactPickerFragment extends BaseDialogFragment
{
    public static final String TAG = ContactPickerFragment.class.getSimpleName();

    /**
     * Passed with the permission request; the grant result goes to the activity, not to this
     * fragment.
     */
    private static final int PERMISSION_REQUEST = 2;

    private ChatConversation conversation;
    private EditText searchView;
    private ListView listView;
    private TextView emptyView;
    private View permissionButton;
    private View progressView;
    private ContactAdapter adapter;
    /**
     * The newest search, or null when none is running; older ones are cancelled when replaced.
     */
    private SearchTask searchTask;
    private boolean dismissible = true;

    public static ContactPickerFragment newInstance(ChatConversation conversation)
    {
        ContactPickerFragment fragment = new ContactPickerFragment();
        Bundle args = new Bundle();
        args.putParcelable("conversation", conversation);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Whether a dialog picker closes on back or a tap outside it.
     */
    public void setDismissible(boolean dismissible)
    {
        this.dismissible = dismissible;
        setCancelable(dismissible);
    }

    @Override
    public boolean isDismissible()
    {
        return dismissible;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This reads the argument set by newInstance; when it is null, showContacts filters
        // nothing.
        conversation = getArguments().getParcelable("conversation");
    }

    @Override
    protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_chat_contact_picker, container, false);
        searchView = (EditText) view.findViewById(R.id.chat_contact_search);
        listView = (ListView) view.findViewById(R.id.chat_contact_list);
        emptyView = (TextView) view.findViewById(R.id.chat_contact_empty);
        permissionButton = view.findViewById(R.id.chat_contact_permission);
        progressView = view.findViewById(android.R.id.progress);

        // Created here rather than in onCreate because it needs the inflater's context;
        // loadContacts and showContacts use it only while the view exists.
        adapter = new ContactAdapter(inflater.getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id)
            {
                onContactClicked(adapter.getItem(position), row);
            }
        });
        searchView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Each edit starts a new search with the whole current text, so typing "ann" runs
                // three searches, each cancelling the one before.
                loadContacts();
            }
        });
        permissionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The request only asks; the list is reloaded by the host after a grant, not here.
                PermissionHelper.requestPermissionsWithRationale(getActivity(), getString(R.string.permission_chat_list_contacts),
                        PERMISSION_REQUEST, Manifest.permission.READ_CONTACTS);
            }
        });
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Loading on each start picks up contacts and permission changes made while the screen was
        // away.
        loadContacts();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (searchTask != null)
        {
            // A cancelled AsyncTask does not run onPostExecute, so no result reaches the list
            // after the screen stops.
            searchTask.cancel(true);
            searchTask = null;
        }
    }

    /**
     * Searches the device contacts for what the search field holds (all contacts when it is
     * empty).
     */
    public void loadContacts()
    {
        // Without a view the adapter and the views are not ready, for example when the host calls
        // this before creation.
        if (getView() == null)
        {
            return;
        }
        try
        {
            PermissionHelper.requirePermissions(Manifest.permission.READ_CONTACTS);
        }
        catch (PermissionDeniedException e)
        {
            // Without the permission the list is emptied and only the button to request it is
            // shown; the empty text stays hidden so it does not say no contacts were found.
            adapter.clear();
            progressView.setVisibility(View.GONE);
            permissionButton.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            return;
        }
        permissionButton.setVisibility(View.GONE);
        if (searchTask != null)
        {
            // Cancelling the older task keeps its results for a stale query from replacing newer
            // ones, because a cancelled task skips onPostExecute.
            searchTask.cancel(true);
        }
        progressView.setVisibility(View.VISIBLE);
        // The application context keeps the background task from holding the activity; the query
        // is trimmed, so spaces alone search like an empty field.
        searchTask = new SearchTask(getActivity().getApplicationContext(), searchView.getText().toString().trim());
        searchTask.execute();
    }

    /**
     * The contact's details closed without a number being picked: the list takes taps again.
     */
    public void onDetailsClosed()
    {
        // listView is null until the view has been created, so this call is ignored before that.
        if (listView != null)
        {
            listView.setEnabled(true);
            // Clearing the choices and notifying the adapter redraws the rows without the state
            // left by the tap that opened the details.
            listView.clearChoices();
            adapter.notifyDataSetChanged();
        }
    }

    private void onContactClicked(ChatParticipant contact, View row)
    {
        // Only a contact with more than one labeled phone opens the details; one with one phone,
        // or with none, is posted at once as PhoneSelected.
        if (contact.getLabeledPhones().size() > 1)
        {
            // Disabled so a second tap cannot open another details dialog; onDetailsClosed enables
            // it again.
            listView.setEnabled(false);
            List<Pair<View, String>> sharedViews = new ArrayList<Pair<View, String>>();
            View name = row.findViewById(android.R.id.text1);
            // The row's name view is paired with the details' transition name, so the name appears
            // to move from row to dialog; before Lollipop no pair is sent.
            if (name != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                sharedViews.add(new Pair<View, String>(name, ContactDetailsFragment.NAME_TRANSITION));
            }
            EventBusManager.post(new ChatContactEvent(ChatContactEvent.Type.ContactSelected, conversation, contact, sharedViews));
        }
        else
        {
            EventBusManager.post(new ChatContactEvent(ChatContactEvent.Type.PhoneSelected, conversation, contact, null));
        }
    }

    private void showContacts(List<ChatParticipant> contacts)
    {
        // The list is rebuilt from scratch on each result, so earlier search results never remain.
        adapter.clear();
        for (ChatParticipant contact : contacts)
        {
            // people already in the conversation are not offered again
            if (conversation == null || !conversation.getParticipants().contains(contact))
            {
                adapter.add(contact);
            }
        }
        progressView.setVisibility(View.GONE);
        // Shown both when the search found nothing and when everyone it found is already in the
        // conversation.
        emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getScreenTitle()
    {
        return TAG;
    }

    @Override
    public int getTitleResId()
    {
        return R.string.chat_find_contacts;
    }

    @Override
    protected String getAnalyticsScreenName()
    {
        return "chat contacts";
    }

    private class SearchTask extends AsyncTask<Void, Void, List<ChatParticipant>>
    {
        private final Context context;
        private final String query;

        SearchTask(Context context, String query)
        {
            this.context = context;
            this.query = query;
        }

        @Override
        protected List<ChatParticipant> doInBackground(Void... voids)
        {
            // This runs off the main thread; the query can be empty.
            return ContactLookup.searchContacts(context, query, true);
        }

        @Override
        protected void onPostExecute(List<ChatParticipant> contacts)
        {
            // The field is cleared only when this is still the current task, so a newer search's
            // reference is not lost.
            if (searchTask == this)
            {
                searchTask = null;
            }
            // The view can be gone by the time the results arrive; then they are dropped.
            if (getView() != null)
            {
                showContacts(contacts);
            }
        }
    }

    /**
     * Static, so rows hold no reference to the fragment.
     */
    private static class ContactAdapter extends ArrayAdapter<ChatParticipant>
    {
        ContactAdapter(Context context)
        {
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = super.getView(position, convertView, parent);
            ChatParticipant contact = getItem(position);
            TextView name = (TextView) row.findViewById(android.R.id.text1);
            TextView phone = (TextView) row.findViewById(android.R.id.text2);
            name.setText(contact.getFullName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // The position suffix keeps transition names unique among rows, for example
                // "chat_contact_name3" for the fourth row; onContactClicked maps the tapped row to
                // the plain name the details use.
                name.setTransitionName(ContactDetailsFragment.NAME_TRANSITION + position);
            }
            int count = contact.getLabeledPhones().size();
            // With several numbers the second line is a count, e.g. 3 gives the plural text for 3;
            // otherwise it is the phone's label followed by the formatted number.
            phone.setText(count > 1
                    ? getContext().getResources().getQuantityString(R.plurals.chat_contact_numbers, count, count)
                    : contact.getPhoneLabel() + " " + contact.getFormattedPhone());
            return row;
        }
    }
}
