/*
 * Fills an existing conversation with the messages in a response's "value" object and returns that
 * same conversation. Each message is parsed by MessageParser without checking for success. The
 * first message that carries a conversation id gives one to a conversation that had none and drops
 * its temporary participants. Any JSON error becomes an IOException.
 */
package com.aldevex.chat.response;

import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.exceptions.AldeVexException;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for adding the ChatMessage data from JSON to a ChatConversation
 */
public class ConversationMessagesParser extends ResponseParser<ChatConversation> {

    /**
     * Changed in place; the caller's object is also the result of the parse.
     */
    ChatConversation conversation;

    /**
     * Passed to every addMessage call.
     */
    boolean notifyListeners;

    @Override
    public ChatConversation parse(InputStream inputStream) throws IOException, AldeVexException {
        return parseMessages(inputStream);
    }

    public ConversationMessagesParser(ChatConversation conversation, boolean notifyListeners) {
        this.notifyListeners = notifyListeners;
        this.conversation = conversation;
    }

    public ChatConversation parseMessages(InputStream inputStream)
            throws IOException, AldeVexException {
        try {
            // A missing "value" object throws here and ends in the IOException below.
            JSONObject json = readJson(inputStream).getJSONObject("value");
            JSONArray messages = json.optJSONArray("messages");

            if (messages != null) {
                for (int i = 0; i < messages.length(); i++) {
                    ChatMessage message = MessageParser.toChatMessage(messages.getJSONObject(i), false);
                    // toChatMessage returns null when an entry has no value or no sender, and such
                    // entries are skipped.
                    if (message == null) {
                        continue;
                    }

                    // First message returned back with conversationId
                    if (conversation.getId() == null && message.getConversationId() != null) {
                        conversation.setId(message.getConversationId());
                        // The total is the number of entries in this response, counting any that
                        // were skipped.
                        conversation.setTotalMessages((messages.length()));

                        // the conversation now has an id, so the temporary participants are dropped
                        conversation.removeTemporaryParticipants();
                    }

                    conversation.addMessage(message, notifyListeners);
                }
            }
            // Parse the agent branding IDs, if present
            JSONObject brandings = json.optJSONObject("agent-brandings");
            if (brandings != null) {
                // optString gives an empty string when the id key is absent.
                conversation.setBrandedAgentId(brandings.optString("hs-agent-id"));
            }
        } catch (JSONException e) {
            throw new IOException("There was an error parsing the JSON: " + e.getMessage());
        }

        return conversation;
    }
}
