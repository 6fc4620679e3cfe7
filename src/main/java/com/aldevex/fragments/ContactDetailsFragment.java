/*
 * Shows one device contact as a dialog with its name and a list of addresses: each labeled phone
 * number first, then the email if there is one. Tapping a row builds a participant for that
 * address in reachedAt and posts it as ChatContactEvent.PhoneSelected for the conversation. The
 * contact and conversation come from the arguments that newInstance sets, and onCreate reads them
 * before onCreateDialogView needs them.
 */
package com.aldevex.fragments;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.chat.events.ChatContactEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.events.EventBusManager;
import com.aldevex.util.PhoneUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A device contact's phone numbers and email address, one of which the user picks to reach the
 * contact in chat (ChatContactEvent.PhoneSelected with the contact at that address).
 */
public class ContactDetailsFragment extends BaseDialogFragment
{
    /**
     * Also returned by getScreenTitle.
     */
    public static final String TAG = ContactDetailsFragment.class.getSimpleName();

    /**
     * The transition name of the contact's name, shared with the contact picker's row.
     */
    static final String NAME_TRANSITION = "chat_contact_name";

    private ChatParticipant contact;
    private ChatConversation conversation;
    /**
     * Kept beside the framework's cancelable flag so that isDismissible can report it.
     */
    private boolean dismissible = true;

    /**
     * The keys "contact" and "conversation" must match the ones onCreate reads back.
     */
    public static ContactDetailsFragment newInstance(ChatParticipant contact, ChatConversation conversation)
    {
        ContactDetailsFragment fragment = new ContactDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable("contact", contact);
        args.putParcelable("conversation", conversation);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Whether a dialog closes on back or a tap outside it.
     */
    public void setDismissible(boolean dismissible)
    {
        this.dismissible = dismissible;
        // setCancelable makes back and outside taps close the dialog only while dismissible is
        // true.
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
        // This relies on the arguments from newInstance; a fragment built any other way has none
        // to read.
        contact = getArguments().getParcelable("contact");
        conversation = getArguments().getParcelable("conversation");
    }

    @Override
    protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_chat_contact_details, container, false);
        TextView nameView = (TextView) view.findViewById(R.id.chat_contact_name);
        nameView.setText(contact.getFullName());
        // setTransitionName exists only from Lollipop (API 21), so older devices skip the
        // shared-name animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            nameView.setTransitionName(NAME_TRANSITION);
        }

        // each entry: its label and the address
        final List<Pair<String, String>> entries = new ArrayList<Pair<String, String>>();
        // Phone rows come in the map's iteration order, and the email row is always last.
        for (Map.Entry<String, String> phone : contact.getLabeledPhones().entrySet())
        {
            entries.add(new Pair<String, String>(phone.getKey(), phone.getValue()));
        }
        // The email row is added only when the email is neither null nor empty.
        if (!TextUtils.isEmpty(contact.getEmail()))
        {
            entries.add(new Pair<String, String>(getString(R.string.chat_contact_email), contact.getEmail()));
        }

        ListView listView = (ListView) view.findViewById(R.id.chat_contact_addresses);
        // Passing text1 as the field id lets ArrayAdapter fill and recycle the two-line row;
        // getView then replaces both texts.
        listView.setAdapter(new ArrayAdapter<Pair<String, String>>(inflater.getContext(), android.R.layout.simple_list_item_2, android.R.id.text1, entries)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View row = super.getView(position, convertView, parent);
                Pair<String, String> entry = getItem(position);
                // A row counts as the email when its address equals the contact's email. Phone
                // rows are shown formatted, and the email is shown as stored.
                boolean email = entry.second.equals(contact.getEmail());
                ((TextView) row.findViewById(android.R.id.text1)).setText(email ? entry.second : PhoneUtils.formatPhoneNumber(entry.second));
                ((TextView) row.findViewById(android.R.id.text2)).setText(entry.first);
                return row;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id)
            {
                // The adapter was built over this same list, so the clicked position indexes it
                // directly.
                Pair<String, String> entry = entries.get(position);
                // No shared views go with this event, unlike the picker's ContactSelected.
                EventBusManager.post(new ChatContactEvent(ChatContactEvent.Type.PhoneSelected, conversation, reachedAt(entry.first, entry.second), null));
            }
        });
        return view;
    }

    /**
     * The contact reached at one address: the phone number or email address becomes its id.
     */
    private ChatParticipant reachedAt(String label, String address)
    {
        // The full name is split again into the two name parts the participant constructor takes.
        Pair<String, String> names = ChatParticipant.splitName(contact.getFullName());
        if (address.equals(contact.getEmail()))
        {
            // For the email, the address serves as both the id and the email, and the phone is an
            // empty string.
            return new ChatParticipant(address, names.first, names.second, address, "", contact.getAvatarUrl());
        }
        // For a phone, the normalized number becomes the id, while the number as listed and its
        // label are kept for display.
        return new ChatParticipant(PhoneUtils.normalizePhoneNumber(address), names.first, names.second, "", address, label, contact.getAvatarUrl());
    }

    @Override
    public String getScreenTitle()
    {
        return TAG;
    }

    @Override
    public int getTitleResId()
    {
        return R.string.chat_contact;
    }

    @Override
    protected String getAnalyticsScreenName()
    {
        return "chat contact";
    }
}
