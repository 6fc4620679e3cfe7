/*
 * Shows the MLS sign-in state, buttons for MLS login and change info, and a list of contacts.
 * onCreate reuses a contact list already held by BaseDataFragment, or starts ContactsTask. The
 * login button opens MlsLoginFragment, whose onLogin callback starts MlsLoginTask. An accepted
 * login stores the credentials and reloads the contacts; a refused one reopens the form with the
 * reason. The contacts live both in the base class data list and in the adapter's own copy, and
 * every change updates both. Both tasks are cancelled in onDestroy.
 */
package com.aldevex.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.mra.MraApiService;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.AgentInfo;
import com.aldevex.security.credentials.CredentialStore;
import com.aldevex.tasks.TaskUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's MLS account: the MLS login (MlsLoginFragment), the MLS change info and the MLS
 * contacts. A contact opens in ContactEditFragment, which reports a saved contact back through
 * onContactUpdated. The contacts need an MLS session; without one the credentials prompt of
 * BaseDataFragment opens, and a success loads them again.
 */
public class UserAccountFragment extends BaseDataFragment<IMraContact> implements MlsLoginFragment.OnLoginListener {

    public static final String TAG3 = "UserAccountFragment";

    /**
     * Created with the fragment, so onCreate can fill it before any view exists.
     */
    private final ContactsAdapter adapter = new ContactsAdapter();
    private ContactsTask contactsTask;
    private MlsLoginTask mlsLoginTask;

    public static UserAccountFragment newInstance() {
        return new UserAccountFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A list already held by the base class is shown as it is, without a new request.
        if (getDataList() != null) {
            adapter.setContacts(getDataList());
        } else {
            loadContacts();
        }
    }

    @Override
    protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user_account, container, false);

        rootView.findViewById(R.id.mls_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is prefilled with the stored MLS username and carries no error.
                showMlsLogin(CredentialStore.getUsername(), null);
            }
        });
        rootView.findViewById(R.id.mls_change_info_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtil.addFragment(getFragmentManager(), new MlsChangeInfoFragment());
            }
        });

        ListView list = (ListView) rootView.findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragmentUtil.showFragment(getFragmentManager(), ContactEditFragment.newInstance(adapter.getItem(position)));
            }
        });

        updateMlsUsername();
        // The loading indicator follows whether a contacts task is still reported as running when
        // the view is rebuilt.
        setLoadingVisible(TaskUtils.cancelIfRunning(contactsTask, false));
        // The empty view shows only for a loaded list with no entries; a list not yet loaded
        // (null) shows neither.
        setEmptyListVisible(getDataList() != null && getDataList().isEmpty());
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TaskUtils.cancelIfRunning(contactsTask, true);
        TaskUtils.cancelIfRunning(mlsLoginTask, true);
    }

    @Override
    public int getTitleResId() {
        return R.string.user_account_title;
    }

    @Override
    public String getScreenTitle() {
        return TAG3;
    }

    /**
     * Puts the saved contact in place of the listed one with its id, or adds it. After a delete
     * ContactEditFragment has no contact to give, and the list is loaded again.
     */
    public void onContactUpdated(IMraContact contact) {
        if (contact == null) {
            loadContacts();
            return;
        }
        // Works on a copy, so the stored list is replaced rather than changed in place.
        List<IMraContact> contacts = new ArrayList<IMraContact>();
        if (getDataList() != null) {
            contacts.addAll(getDataList());
        }

        int index = -1;
        // Contacts are matched by id with TextUtils.equals, and the first match wins. For example,
        // with ids [a, b, c], a saved b replaces index 1, while a saved d is appended at index 3.
        for (int i = 0; i < contacts.size() && index < 0; i++) {
            if (TextUtils.equals(contacts.get(i).getId(), contact.getId())) {
                index = i;
            }
        }
        if (index >= 0) {
            contacts.set(index, contact);
        } else {
            contacts.add(contact);
        }

        setDataList(contacts);
        adapter.setContacts(contacts);
        // The list now holds at least this contact.
        setEmptyListVisible(false);
    }

    @Override
    public void onAuthenticated() {
        loadContacts();
    }

    @Override
    public void verify() {
        showAuthPrompt(this);
    }

    /**
     * Without an MLS session the list stays empty.
     */
    @Override
    public void onAuthenticationCancelled() {
        setEmptyListVisible(true);
    }

    @Override
    public void onLogin(String mlsId, String password) {
        // A second login is not started while one is still running.
        if (!TaskUtils.cancelIfRunning(mlsLoginTask, false)) {
            mlsLoginTask = new MlsLoginTask(mlsId, password);
            mlsLoginTask.execute();
        }
    }

    private void loadContacts() {
        if (!TaskUtils.cancelIfRunning(contactsTask, false)) {
            contactsTask = new ContactsTask();
            contactsTask.execute();
        }
    }

    /**
     * The form shows the MLS ID to sign in with and, after a refused login, the reason.
     */
    private void showMlsLogin(String mlsId, String errorMessage) {
        JsonObject formData = new JsonObject();
        formData.addProperty("username", mlsId);
        // A reason is added only after a refused login; the first opening shows none.
        if (errorMessage != null) {
            formData.addProperty("error-message", errorMessage);
        }
        MlsLoginFragment loginFragment = MlsLoginFragment.newInstance(formData);
        loginFragment.setListener(this);
        FragmentUtil.showDialog(getFragmentManager(), loginFragment);
    }

    private void updateMlsUsername() {
        if (rootView != null) {
            String username = CredentialStore.getUsername();
            TextView usernameView = (TextView) rootView.findViewById(R.id.mls_username);
            // An empty or missing username shows the not-signed-in text.
            usernameView.setText(TextUtils.isEmpty(username) ? getString(R.string.user_account_not_signed_in)
                    : getString(R.string.user_account_signed_in_as, username));
        }
    }

    class ContactsTask extends AsyncTask<Void, Void, List<IMraContact>> {
        /**
         * Set on the background thread and read in onPostExecute. Only IOException and
         * AldeVexException are caught.
         */
        private Exception error;

        @Override
        protected void onPreExecute() {
            setEmptyListVisible(false);
            setLoadingVisible(true);
        }

        @Override
        protected List<IMraContact> doInBackground(Void... params) {
            try {
                return MraApiService.getInstance().getContacts();
            } catch (IOException | AldeVexException e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<IMraContact> contacts) {
            setLoadingVisible(false);
            // Handled before it is stored, so a repeated refusal is told from a first one.
            handleException(error);
            setException(error);
            // On failure the contacts are null, and the previous list and adapter are left as they
            // were.
            if (contacts != null) {
                setDataList(contacts);
                adapter.setContacts(contacts);
                setEmptyListVisible(contacts.isEmpty());
            }
        }
    }

    /**
     * Signs in to the MLS server, which opens the session that the MLS requests use, and keeps
     * the MLS ID and password for the credentials prompt.
     */
    class MlsLoginTask extends AsyncTask<Void, Void, AgentInfo> {
        private final String mlsId;
        private final String password;
        private Exception error;

        MlsLoginTask(String mlsId, String password) {
            this.mlsId = mlsId;
            this.password = password;
        }

        @Override
        protected AgentInfo doInBackground(Void... params) {
            try {
                return MraApiService.getInstance().login(mlsId, password);
            } catch (IOException | AldeVexException e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(AgentInfo agentInfo) {
            // The login dialog is removed by tag whatever the outcome; a refused login then opens
            // a fresh one.
            FragmentUtil.removeFragment(getFragmentManager(), MlsLoginFragment.TAG);

            // A failed call gives null agentInfo and lands here. Only an IOException gives the
            // network message; an AldeVexException, or a reply that isAcceptedLogin refuses, gives
            // mls_login_failed.
            if (!CredentialStore.isAcceptedLogin(agentInfo)) {
                showMlsLogin(mlsId, getString(error instanceof IOException ? R.string.network_problem : R.string.mls_login_failed));
                return;
            }

            // The credentials are stored before the contacts are reloaded, because loadContacts
            // needs the new session.
            CredentialStore.setUsername(mlsId);
            CredentialStore.getInstance().setCachedPassword(password);
            CredentialStore.recordLogin();
            // Kept only where a PIN or fingerprint key exists to encrypt it with.
            CredentialStore.persistCachedPassword();
            updateMlsUsername();
            loadContacts();
        }
    }

    class ContactsAdapter extends BaseAdapter {
        private List<IMraContact> contacts = new ArrayList<IMraContact>();

        void setContacts(List<IMraContact> contacts) {
            this.contacts = new ArrayList<IMraContact>(contacts);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public IMraContact getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            IMraContact contact = getItem(position);
            // The name joins only the non-empty parts, and trim drops the space left when the last
            // name is empty. For example, "Ann" with no last name gives "Ann " and then "Ann". The
            // second line shows the email address, or the primary phone when the email is empty.
            String name = (TextUtils.isEmpty(contact.getFirstName()) ? "" : contact.getFirstName() + " ")
                    + (TextUtils.isEmpty(contact.getLastName()) ? "" : contact.getLastName());
            ((TextView) view.findViewById(android.R.id.text1)).setText(name.trim());
            ((TextView) view.findViewById(android.R.id.text2)).setText(
                    TextUtils.isEmpty(contact.getEmailAddress()) ? contact.getPrimaryPhone() : contact.getEmailAddress());
            return view;
        }
    }
}
