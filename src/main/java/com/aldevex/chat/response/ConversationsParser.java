/*
 * Reads a conversation list response into ChatConversation objects, wrapped in an
 * ApiTypeResultList. For each entry in "results" it builds participants from "members" with
 * parseParticipants, attaches the newest message marked as read, and copies the hash, id and
 * counts. Entries without "members" are left out. A missing required key becomes an IOException
 * that discards the whole list. parseParticipants is public and static, so it can also read a
 * members array on its own.
 */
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
            // A response with no results array gives an empty list rather than an error.
            JSONArray conversationsJson = json.optJSONArray("results");

            if (conversationsJson != null) {
                for (int i = 0; i < conversationsJson.length(); i++) {
                    ChatConversation conversation = new ChatConversation();
                    JSONObject convoJson = conversationsJson.getJSONObject(i);
                    // Every result must hold a "value" object; one without it fails the whole
                    // parse.
                    JSONObject valueJson = convoJson.getJSONObject("value");

                    // Parse Participants
                    if (valueJson.has("members")) {
                        // Only conversations that have members reach this point; the rest are
                        // never added to the list.
                        JSONArray members = valueJson.getJSONArray("members");
                        List<ChatParticipant> participants = parseParticipants(members);
                        for (ChatParticipant person : participants) {
                            conversation.addParticipant(person);
                        }

                        // optString gives an empty string when url is absent.
                        conversation.setChatToUrl(valueJson.optString("url"));
                        conversation.setIsPreferred(valueJson.optBoolean("preferred", false));

                        // Grab latest message from conversation but don't increment unread count
                        JSONArray messageArray = valueJson.optJSONArray("messages");
                        if (messageArray != null && messageArray.length() > 0) {
                            // Only the first entry is read, and it is taken as the latest message.
                            JSONObject msg = messageArray.getJSONObject(0);
                            ChatMessage message = MessageParser.toChatMessage(msg, false);
                            if (message != null) {
                                // Marked read so that the preview adds nothing to the unread
                                // count, which is set from the server's "unread" value below.
                                message.setHasBeenRead(true);
                                conversation.addMessage(message);
                            }
                        }

                        // save hash identifiers
                        JSONObject conversationJson = valueJson.getJSONObject("conversation");

                        // Both "conversation" and its "hash" are required, and a missing one
                        // aborts every conversation; the id is optional and becomes an empty
                        // string when absent.
                        conversation.setHash(conversationJson.getString("hash"));
                        conversation.setId(conversationJson.optString("id"));

                        // set stats values
                        conversation.setTotalMessages(valueJson.optInt("total"));
                        // Defaults to 0 when the server sends no unread value.
                        conversation.setUnreadMessageCount(valueJson.optInt("unread", 0));

                        conversations.add(conversation);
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

                JSONObject member = members.getJSONObject(x);
                if (member.has("email")) {
                    // Get first email value, also used as the id when there is no profile
                    email = member.optJSONArray("email").optString(0);
                    profile = email;
                }

                if (member.has("sms")) {
                    // Get first sms value, also used as the id when there is no profile
                    sms = member.optJSONArray("sms").optString(0);
                    profile = sms;
                }

                if (member.has("profile")) {
                    profile = member.optString("profile");
                }

                Pair<String, String> nameParts = parseName(member);
                String firstName = nameParts.first;
                String lastName = nameParts.second;
                String avatar = member.optString("avatar", "");

                // only add the participant if they have an id
                if (!TextUtils.isEmpty(profile)) {
                    ChatParticipant participant = new ChatParticipant(profile, firstName, lastName, email, sms, avatar);
                    // The contact lookup runs only when the member lacks a full name, and its
                    // result replaces the participant.
                    if (!participant.hasFullName()) {
                        participant = ContactLookup.fillParticipantFromContacts(BaseApplication.getInstance(), participant);
                    }
                    participants.add(participant);
                }
            }
        }

        return participants;
    }

    /**
     * Parse the FirstName LastName.
     */
    private static Pair<String, String> parseName(JSONObject participant) {

        String firstName = "";
        String lastName = "";

        // A missing name object, or missing keys inside it, leaves empty strings.
        JSONObject name = participant.optJSONObject("name");
        if (name != null) {
            firstName = name.optString("givenname", "");
            lastName = name.optString("surname", "");
        }

        return new Pair<>(firstName, lastName);
    }
}
