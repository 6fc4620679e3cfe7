/*
 * Checks each participant's full name against the namecheck endpoint, making one blocking HTTP
 * request per participant in the background. Each response body is read to a string and parsed
 * with Gson into a ContactVerification. Results that parse to non-null are collected in
 * participant order. The list is handed to the callback unless the task was cancelled or has no
 * callback.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.aldevex.BaseApplication;
import com.aldevex.apis.StreamUtils;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ContactVerification;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.ResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NameCheckTask extends AsyncTask<Void,Void,List<ContactVerification>> {
    private NameCheckCallback callback;
    private Collection<ChatParticipant> participants;
    /**
     * Built once when the class is initialised, so the base URL is read at that moment and not per
     * request.
     */
    private static final String namecheckUrl = BaseApplication.getBaseMraUrl() + "/info/namecheck";

    public NameCheckTask(Collection<ChatParticipant> participants, NameCheckCallback callback) {
        this.participants = participants;
        this.callback = callback;
    }

    protected List<ContactVerification> doInBackground(Void... voids) {
        List<ContactVerification> result = new ArrayList<>();
        for (ChatParticipant participant : participants) {
            Map<String, Object> parameters = new HashMap<>();
            // The full name is the only parameter sent for each participant.
            parameters.put("full_name", participant.getFullName());

            try {
                ContactVerification verification = BaseHttpService.getInstance().fetchParsed(
                        namecheckUrl,
                        parameters,
                        new ContactVerificationParser()
                );

                // Null parses and failed requests are both dropped, so the list can be shorter
                // than the participant collection and its positions need not match participants.
                if (verification != null) {
                    result.add(verification);
                }
            } catch (IOException|AldeVexException e) {
                // Participants whose check fails are left out of the result
            }
        }

        // An empty participant collection yields an empty list, which is still delivered.
        return result;
    }

    protected void onPostExecute(List<ContactVerification> results) {
        deliverResults(results);
    }

    protected void deliverResults(List<ContactVerification> results) {
        // A cancelled task or a null callback delivers nothing.
        if (isCancelled() || callback == null) {
            return;
        }

        callback.onNamesChecked(results);
    }

    /**
     * Adapts the untyped ResponseHandler contract to ContactVerification; parse returns the typed
     * result as Object.
     */
    class ContactVerificationParser implements ResponseHandler {
        @Override
        public Object parse(InputStream inputStream) throws IOException, AldeVexException {
            return parseVerification(inputStream);
        }

        public ContactVerification parseVerification(InputStream inputStream) throws IOException, AldeVexException {
            String json = StreamUtils.readToString(inputStream);
            Gson gson = new GsonBuilder().create();
            return gson.fromJson(json, ContactVerification.class);
        }
    }

    public static interface NameCheckCallback {
        void onNamesChecked(List<ContactVerification> results);
    }
}
