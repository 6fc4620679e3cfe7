package com.aldevex.chat.response;

import android.text.TextUtils;
import android.util.Pair;

import com.aldevex.BaseApplication;
import com.aldevex.chat.ContactLookup;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.ApiTypeResultList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a conversation list. Each entry needs a "value" object, and entries without "members" are
 * left out.
 */
public class ConversationsParser extends ResponseParser<ApiTypeResultList<ChatConversation>> {

    @Override
    public ApiTypeResultList<ChatConversation> parse(InputStream inputStream) throws IOException, AldeVexException {
        return parseConversations(inputStream);
    }

    public ApiTypeResultList<ChatConversation> parseConversations(InputStream inputStream)
            throws IOException, AldeVexException {
        List<ChatConversation> conversations = new ArrayList<>();

        try {
            JSONObject json = readJson(inputStream);
            JSONArray conversationsJson = json.optJSONArray("results");

            if (conversationsJson != null) {
                for (int i = 0; i < conversationsJson.length(); i++) {
                    ChatConversation con = new ChatConversation();
                    JSONObject convoJson = conversationsJson.getJSONObject(i);
                    JSONObject valueJson = convoJson.getJSONObject("value");

                    // Parse Participants
                    if (valueJson.has("members")) {
                        JSONArray members = valueJson.getJSONArray("members");
                        List<ChatParticipant> participants = parseParticipants(members);
                        for (ChatParticipant person : participants) {
                            con.addParticipant(person);
                        }

                        con.setChatToUrl(valueJson.optString("url"));
                        con.setIsPreferred(valueJson.optBoolean("preferred", false));

                        // Grab latest message from conversation but don't increment unread count
                        JSONArray messageArray = valueJson.optJSONArray("messages");
                        if (messageArray != null && messageArray.length() > 0) {
                            // Only the first message is taken. It is marked read so it does not
                            // raise the unread count, which comes from the server's "unread" value
                            // instead.
                            JSONObject msg = messageArray.getJSONObject(0);
                            ChatMessage message = MessageParser.toChatMessage(msg, false);
                            if (message != null) {
                                message.setHasBeenRead(true);
                                con.addMessage(message);
                            }
                        }

                        // save hash identifiers
                        JSONObject conJson = valueJson.getJSONObject("conversation");

                        // A missing "conversation" object or "hash" throws. The JSONException ends
                        // the whole list as an IOException, not just this entry.
                        con.setHash(conJson.getString("hash"));
                        con.setId(conJson.optString("id"));

                        // set stats values
                        con.setTotalMessages(valueJson.optInt("total"));
                        con.setUnreadMessageCount(valueJson.optInt("unread", 0));

                        conversations.add(con);
                    }
                }
            }
        } catch (JSONException e) {
            throw new IOException("There was an error parsing the JSON: " + e.getMessage());
        }

        return new ApiTypeResultList<>(conversations);
    }

    public static List<ChatParticipant> parseParticipants(JSONArray members) throws JSONException {
        List<ChatParticipant> participants = new ArrayList<>();

        if (members != null) {
            for (int x = 0; x < members.length(); x++) {
                String email = "";
                String sms = "";
                String profile = "";

                JSONObject mem = members.getJSONObject(x);
                if (mem.has("email")) {
                    // Get first email value, also used as the id when there is no profile
                    email = mem.optJSONArray("email").optString(0);
                    profile = email;
                }

                if (mem.has("sms")) {
                    // Get first sms value, also used as the id when there is no profile
                    sms = mem.optJSONArray("sms").optString(0);
                    profile = sms;
                }

                if (mem.has("profile")) {
                    profile = mem.optString("profile");
                }

                Pair<String, String> nameParts = parseName(mem);
                String firstName = nameParts.first;
                String lastName = nameParts.second;
                String avatar = mem.optString("avatar", "");

                // only add the participant if they have an id
                if (!TextUtils.isEmpty(profile)) {
                    ChatParticipant partsToAdd = new ChatParticipant(profile, firstName, lastName, email, sms, avatar);
                    // The contact lookup runs only for members the server sent without a full
                    // name.
                    if (!partsToAdd.hasFullName()) {
                        partsToAdd = ContactLookup.fillParticipantFromContacts(BaseApplication.getInstance(), partsToAdd);
                    }
                    participants.add(partsToAdd);
                }
            }
        }

        return participants;
    }

    /**
     * Parse the FirstName LastName.
     */
    private static Pair<String, String> parseName(JSONObject participant) {

        // A missing name object or part gives empty strings, never null.
        String firstName = "";
        String lastName = "";

        JSONObject name = participant.optJSONObject("name");
        if (name != null) {
            firstName = name.optString("givenname", "");
            lastName = name.optString("surname", "");
        }

        return new Pair<>(firstName, lastName);
    }
}
