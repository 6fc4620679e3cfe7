/*
 * Turns server JSON and chat-link strings into chat models. It stores the session id from profile
 * responses, builds a participant from a profile check, pulls participants out of a URL-encoded
 * chat-to string, and gathers server error messages into one exception. Onboarding scripts arrive
 * as nested JSON arrays whose first element names an action type. parseScript converts the script
 * to a Gson array, and buildAction and chainActions recurse through it, building each action
 * around the one that follows. The result is a linked chain that ends in the supplied next action.
 * All members are static and keep no state apart from the preferences they write.
 */
package com.aldevex.chat.response;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.BaseApplication;
import com.aldevex.chat.ContactLookup;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ChatParticipantJson;
import com.aldevex.chat.models.adapters.DateAdapter;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingActionSheet;
import com.aldevex.chat.on_boarding.models.OnBoardingButtons;
import com.aldevex.chat.on_boarding.models.OnBoardingChooseAuthType;
import com.aldevex.chat.on_boarding.models.OnBoardingConstant;
import com.aldevex.chat.on_boarding.models.OnBoardingDeepLink;
import com.aldevex.chat.on_boarding.models.OnBoardingDictionary;
import com.aldevex.chat.on_boarding.models.OnBoardingEvent;
import com.aldevex.chat.on_boarding.models.OnBoardingGetField;
import com.aldevex.chat.on_boarding.models.OnBoardingGetPref;
import com.aldevex.chat.on_boarding.models.OnBoardingGuessName;
import com.aldevex.chat.on_boarding.models.OnBoardingIdentity;
import com.aldevex.chat.on_boarding.models.OnBoardingList;
import com.aldevex.chat.on_boarding.models.OnBoardingMergeDictionaries;
import com.aldevex.chat.on_boarding.models.OnBoardingMessage;
import com.aldevex.chat.on_boarding.models.OnBoardingRemoveFields;
import com.aldevex.chat.on_boarding.models.OnBoardingRequest;
import com.aldevex.chat.on_boarding.models.OnBoardingSetFields;
import com.aldevex.chat.on_boarding.models.OnBoardingSetPref;
import com.aldevex.chat.on_boarding.models.OnBoardingStackedButtons;
import com.aldevex.chat.on_boarding.models.OnBoardingSupports;
import com.aldevex.chat.on_boarding.models.OnBoardingTerminator;
import com.aldevex.chat.on_boarding.models.OnBoardingUserInput;
import com.aldevex.chat.on_boarding.models.OnBoardingWaitForFirstLaunch;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatModelMapper {

    /**
     * Save the user's session id from a profile check response
     */
    public static void saveSession(JSONObject resObj) {
        // optString yields an empty string for a missing key, and saveSessionId skips empty
        // values, so any session id stored earlier is kept.
        saveSessionId(resObj.optString("php-session-id"));
    }

    private static void saveSessionId(String sessionId) {
        // The log line is written even when the id is empty and nothing is saved.
        Logger.log("ChatModelMapper", "Saving PhpSessionId");
        if (!TextUtils.isEmpty(sessionId)) {
            SharedPreferences.Editor editor = BaseApplication.getAppPrefs().edit();
            editor.putString("phpSessionId", sessionId);
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply();
        }
    }

    /**
     * Parse a ChatParticipant from a profile check JSON response
     */
    public static ChatParticipant parseParticipant(JSONObject resObj) throws JSONException {
        // grab participant from results
        JSONObject valueJson = resObj.getJSONObject("value");
        // Stays null unless the parsed value carries a non-null profile; a missing "value" object
        // has already thrown JSONException by this point.
        ChatParticipant participant = null;
        // The DateAdapter handles the Date fields of the profile JSON, which the default Gson
        // mapping would not read in this format.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateAdapter())
                .create();

        ChatParticipantJson profile = gson.fromJson(valueJson.toString(), ChatParticipantJson.class);

        if (profile != null && profile.getProfile() != null) {
            // Parsing a participant also stores the session id it carries, as a side effect.
            saveSessionId(profile.getPhpSessionId());
            ChatParticipant chatParticipant = new ChatParticipant(profile.getProfile(), profile.getFirstName(), profile.getLastName(), profile.getEmail(), profile.getSms());
            chatParticipant.setVisible(profile.isVisible());
            participant = chatParticipant;
        }

        return participant;
    }

    /**
     * Parses ChatParticipants from a ChatTo request
     */
    public static Set<ChatParticipant> parseParticipants(String chatTo) {
        // These values persist across segments. A segment with neither sms nor profile creates no
        // participant and passes its email and mls values on to the next segment.
        String phone = "";
        String email = "";
        String mlsId = "";
        String agentMlsId = "";
        String profileId = "";

        Set<ChatParticipant> participants = new HashSet<>();
        if (!TextUtils.isEmpty(chatTo)) {
            try {
                String decoded = URLDecoder.decode(chatTo, "utf-8");
                String[] segments = decoded.split("/");
                for (String segment : segments) {
                    for (String field : segment.split("&")) {
                        if (!TextUtils.isEmpty(field)) {
                            if (field.startsWith("profile=")) {
                                profileId = field.replace("profile=", "");
                            } else if (field.startsWith("sms=")) {
                                phone = field.replace("sms=", "");
                            } else if (field.contains("email")) {
                                email = field.replace("email=", "");
                            } else if (field.contains("agent_mls_id")) {
                                agentMlsId = field.replace("agent_mls_id=", "");
                            } else if (field.contains("mls_id")) {
                                mlsId = field.replace("mls_id=", "");
                            }
                        }
                    }
                    // This is a valid agent if it has a phone or a profile id
                    if (!TextUtils.isEmpty(phone) || !TextUtils.isEmpty(profileId)) {
                        ChatParticipant agent = new ChatParticipant(profileId, "", "", email, phone, "");
                        // The participant returned by the contact lookup replaces the one built
                        // from the link.
                        agent = ContactLookup.fillParticipantFromContacts(BaseApplication.getInstance(), agent);
                        agent.setClientId(agentMlsId);
                        agent.setAlternateId(mlsId);
                        participants.add(agent);

                        // reset the values for next agent
                        phone = "";
                        email = "";
                        mlsId = "";
                        profileId = "";
                        agentMlsId = "";
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // A failed decode is only printed, so the set comes back empty.
                e.printStackTrace();
            }
        }
        // Null or empty input also gives an empty set.
        return participants;
    }

    public static OnBoardingAction parseScriptTerminated(JSONObject response) {
        // The terminator becomes the last action, after every action in the script.
        return parseScript(response, new OnBoardingTerminator());
    }

    public static OnBoardingAction parseScript(JSONObject response, OnBoardingAction next) {
        // can't do anything if there is no response object
        if (response == null) {
            return null;
        }

        // A response without a "script" array also gives null, not the terminator.
        try {
            // get the script element
            String json = response.getJSONArray("script").toString();

            // create a parser and parse the script action building a linked list along the way
            JsonArray gsonScript = new JsonParser().parse(json).getAsJsonArray();
            // The org.json array is serialized and reparsed into a Gson tree because the action
            // constructors take Gson arrays.
            return buildAction(gsonScript, next);
        } catch (JSONException e) {
            // can't parse the script
            return null;
        }
    }

    /**
     * Based on the adapter type defined in the gson script value create an object of that type with the data embedded in it.
     */
    public static OnBoardingAction buildAction(JsonArray script, OnBoardingAction next) {
        // An empty script, or one whose first element is not a primitive type name, adds nothing,
        // and next is returned unchanged.
        if (script == null || script.size() == 0 || !script.get(0).isJsonPrimitive()) {
            return next;
        }

        // get the action type
        OnBoardingAction.ActionType type = OnBoardingAction.ActionType.getActionType(script.get(0).getAsString());
        // Unrecognised type names are skipped the same way, so the rest of the chain stays intact.
        if (type == null) {
            return next;
        }

        // based on the type make the appropriate on boarding object
        switch (type) {
            case ACTION_SHEET:
                return new OnBoardingActionSheet(script, next);
            case ACTIONS:
                // An "actions" array holds nested scripts rather than the data for a single
                // object.
                return chainActions(script, next);
            case BUTTON:
                return new OnBoardingButtons(script, next);
            case CHOOSE_AUTH_TYPE:
                return new OnBoardingChooseAuthType(script, next);
            case CONSTANT:
                // Constant receives only the second element, the value itself, rather than the
                // whole array.
                return new OnBoardingConstant(script.get(1), next);
            case DEEP_LINK_WHEN_COMPLETE:
                return new OnBoardingDeepLink(script, next);
            case DICTIONARY:
                return new OnBoardingDictionary(script, next);
            case EVENT:
                return new OnBoardingEvent(script, next);
            case GET_FIELD:
                return new OnBoardingGetField(script, next);
            case GET_PREF:
                return new OnBoardingGetPref(script, next);
            case GUESS_NAME:
                // Guess-name and identity take no script data, only the following action.
                return new OnBoardingGuessName(next);
            case IDENTITY:
                return new OnBoardingIdentity(next);
            case LIST:
                return new OnBoardingList(script, next);
            case MERGE_DICTIONARIES:
                return new OnBoardingMergeDictionaries(script, next);
            case MESSAGE:
                return new OnBoardingMessage(script, next);
            case REMOVE_FIELDS:
                return new OnBoardingRemoveFields(script, next);
            case REQUEST:
                // The boolean is what separates the request and request-no-script types; its
                // effect lies inside OnBoardingRequest.
                return new OnBoardingRequest(script, next, true);
            case REQUEST_NO_SCRIPT:
                return new OnBoardingRequest(script, next, false);
            case SET_FIELDS:
                return new OnBoardingSetFields(script, next);
            case SET_PREF:
                return new OnBoardingSetPref(script, next);
            case SUPPORTS:
                return new OnBoardingSupports(script, next);
            case STACKED_BUTTONS:
                return new OnBoardingStackedButtons(script, next);
            case USER_INPUT:
                return new OnBoardingUserInput(script, next);
            case WAIT_FOR_FIRST_LAUNCH_DETAILS:
                return new OnBoardingWaitForFirstLaunch(script, next);
        }

        // Reached only for a type that has no case above.
        return next;
    }

    /**
     * Given a gson script build all the actions linked together
     *
     * @return The first action in the chain
     */
    public static OnBoardingAction chainActions(JsonArray script, OnBoardingAction next) {
        // take the current next and set it as the child of the last element in the array then return the first element
        for (int index = script.size() - 1; index > 0; index--) {
            JsonElement child = script.get(index);
            if (child.isJsonArray()) {
                next = buildAction(child.getAsJsonArray(), next);
            }
        }

        return next;
    }

    /**
     * Parses the errors property from server errors. This function by no means parses to get the associated error codes from each error message
     */
    public static AldeVexException parseErrors(JSONObject resObj) {
        StringBuilder builder = new StringBuilder();

        try {
            // Each entry is either a nested array of strings or a single string, and every piece
            // is joined with newlines in order, e.g. [["a","b"],"c"] gives "a\nb\nc".
            JSONArray errors = resObj.getJSONArray("errors");
            for (int i = 0; i < errors.length(); i++) {
                try {
                    JSONArray sections = errors.getJSONArray(i);
                    for (int x = 0; x < sections.length(); x++) {
                        if (builder.length() > 0) {
                            builder.append("\n");
                        }

                        builder.append(sections.getString(x));
                    }
                } catch (JSONException e) {
                    // not arrays just add the string
                    String errorMessage = errors.getString(i);
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    builder.append(errorMessage);
                }
            }
        } catch (JSONException e) {
            // errors doesn't exist
        }

        // With no "errors" key the exception still returns, with an empty message rather than
        // null.
        return new AldeVexException(builder.toString());
    }
}
