package com.aldevex.chat.response;

import android.text.TextUtils;

import com.aldevex.chat.ChatManager;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ChatProperty;
import com.aldevex.exceptions.AldeVexException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parser for converting JSON to a ChatMessage
 */
public class MessageParser extends ResponseParser<ChatMessage>{
	/**
	 * When true, a message counts as sent only if the top-level "success" is true.
	 */
	boolean checkSuccess;
	
	@Override
	public ChatMessage parse(InputStream inputStream) throws IOException, AldeVexException {
		return parseMessage(inputStream);
	}
	
	public MessageParser(boolean checkSuccess) {
		this.checkSuccess = checkSuccess;
	}
	
	public ChatMessage parseMessage(InputStream inputStream) throws IOException, AldeVexException 
	{	
		return toChatMessage(readJson(inputStream), checkSuccess);
	}
	
	/**
	 * Returns null when json is null, has no "value" object, or has no "sender" array. A sender
	 * array that is present but empty still produces a message.
	 */
	public static ChatMessage toChatMessage(JSONObject json, boolean checkSuccess) {
		ChatMessage msg = null;
		
		if (json != null) {
			
			JSONObject valueJson = json.optJSONObject("value");
			if (valueJson != null) {
				ChatProperty property = parseProperty(valueJson);			
				String textContent = extractText(valueJson, property);
				Date date = parseSentDate(valueJson);
				ChatParticipant sender = parseSender(valueJson.optJSONArray("sender"));
				if (sender != null) {
					ChatMessage message = new ChatMessage(sender, textContent, "", date);
					message.setProperty(property);
					message.setSender(sender);

			        // Set ConversationId in ChatMessage
					JSONObject conversationJson = valueJson.optJSONObject("conversation");
					if (conversationJson != null) {
						message.setConversationId(conversationJson.optString("id"));
					}

			        message.setMessageId(valueJson.optString("message"));		        
			        
			        // Messages sent or read by the current user count as read
			        ChatParticipant originator = ChatManager.getInstance().getCurrentParticipant();
			        
			        // isReadBy returns false when there is no current participant.
			        message.setHasBeenRead(sender.equals(originator) || isReadBy(valueJson, originator));
			        
			        // SEND_ERROR is set here when success was required but was false or absent.
			        if (!checkSuccess || json.optBoolean("success", false)) {
			        	int statusState = parseStatusState(valueJson);
			        	String statusMessage = parseStatusMessage(valueJson);
			        	message.setStatusState(statusState);
			        	message.setStatusMessage(statusMessage);
			        } 
			        else {
			        	// If not success set to sending error
			        	message.setStatusState(ChatMessage.SEND_ERROR);
			        }
			        
			        // Finally return 
			        msg = message;
				}
			}
		}
		
		return msg;
	}

	/**
	 * Parse the text content and add images to a Property
	 */
	static String extractText(JSONObject message, ChatProperty property) {
		// Only the last "text" entry is kept, and null is returned when there is none. Images are
		// collected only when the message has a listing property; otherwise they are dropped.
		JSONArray contents = message.optJSONArray("content");
		
		// Grab the text from the valueJson
		String textStr = null;
		JSONObject content = null;
		if(contents != null) {
			for (int i = 0; i < contents.length(); i++) {
				content = contents.optJSONObject(i);
				if (content != null) {
					if (content.has("text")) {
						textStr = content.optString("text");
					} 
					else if (content.has("image") && property != null) {
						property.addImage(content.optString("image"));
					}			
				}
			}
		}
		
		return textStr;
	}
	
	/**
	 * Parse a Property from a message
	 */
	static ChatProperty parseProperty(JSONObject message) {
		JSONObject tags = message.optJSONObject("tags");
		
		if( tags != null ) {
			JSONArray listings = tags.optJSONArray("listings");
			if(listings != null) {
				// Only the first listing is used; without one the message has no property.
				JSONObject prop = listings.optJSONObject(0);
				if(prop != null) {
					ChatProperty property = new ChatProperty();
					String id = prop.optString("listing");
					if (!TextUtils.isEmpty(id)) {
						// Drops the "l:" prefix, e.g. "l:123" becomes "123".
						property.setListingId(id.replace("l:", ""));
					}

					// Parse the String Price, remove non digits and parse the Integer
					String priceStr = prop.optString("price");
					if (!TextUtils.isEmpty(priceStr)) {
						// Cents are dropped and every other non-digit is stripped, e.g. "$1,250,000.50"
						// becomes 1250000. A price without digits or beyond the int range is left unset.
						String digits = priceStr.replaceAll("\\..*", "").replaceAll("\\D+", "");
						if (!digits.isEmpty()) {
							try {
								property.setPrice(Integer.parseInt(digits));
							} catch (NumberFormatException e) {
								// price left unset
							}
						}
					}

					// The mls value is sent as "mls:<id>", e.g. "mls:12" reads as 12; -1 marks a
					// missing mls value.
					String mls = prop.optString("mls").replace("mls:", "");
					property.setMlsId(!mls.isEmpty() && TextUtils.isDigitsOnly(mls) ? Integer.parseInt(mls) : -1);
					property.setAddress(prop.optString("address"));
					property.setCity(prop.optString("city"));
					property.setState(prop.optString("state"));					
					property.setShortCode(prop.optString("shortcode"));
					
					property.setBeds(prop.optInt("beds"));
					property.setBaths(prop.optDouble("baths", 0));
					property.setSquareFeet(prop.optInt("square-feet"));
					property.setAgent(prop.optString("agent"));
					
					return property;
				}
			}
		}
		
		return null;		
	}	
	
	/**
	 * Has the originator read this message
	 */
	static boolean isReadBy(JSONObject message, ChatParticipant owner) {
		// Every entry with a "by" object is checked for the owner. A null owner gives false.
		JSONArray readStatus = message.optJSONArray("read-by");
		if (readStatus != null) {
			for (int i = 0; i < readStatus.length(); i++) {
				JSONObject status = readStatus.optJSONObject(i);
				if (status != null ) {
					JSONObject by = status.optJSONObject("by");
					if (by != null && owner!=null) {
						String pid = by.optString("profile", "");
						if (pid.equals(owner.getParticipantId())) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Parse the status state of the message
	 * This value is modified when in order to send or track the state of this message
	 * @return DELIVERED, READ, SERVER_ERROR, otherwise NONE
	 */
	static int parseStatusState(JSONObject message) {
		int state = ChatMessage.NONE;
		
		if(message.has("status_state")) {
			String statusState = message.optString("status_state");
			if("delivered".equalsIgnoreCase(statusState)) {
				state = ChatMessage.DELIVERED;
			} else if("read".equalsIgnoreCase(statusState)){
				state = ChatMessage.READ;
			} else if("error".equalsIgnoreCase(statusState)){
				state = ChatMessage.SERVER_ERROR;
			}
		}
		
		return state;
	}
	
	/**
	 * Get the status message if any
	 * @return the status message or null of not present
	 */
	static String parseStatusMessage(JSONObject message) {
		String statusMessage = null;
		
		if(message.has("status_message")) {
			statusMessage = message.optString("status_message");
		}
		
		return statusMessage;
	}
	
	/**
	 * Parse the sender and build a ChatParticipant object
	 */
	static ChatParticipant parseSender(JSONArray senderArray) {
		// Each object supplies one field, checked in the order email, sms, profile. A later object
		// of the same kind overwrites an earlier one.
		ChatParticipant sender = null;

		if (senderArray != null) {
			String phone = "";
			String email = "";
			String profileId = "";

			for (int i = 0; i < senderArray.length(); i++) {
				JSONObject senderPart = senderArray.optJSONObject(i);
				if (senderPart != null) {
					if (senderPart.has("email")) {
						email = senderPart.optString("email");
					} else if (senderPart.has("sms")) {
						phone = senderPart.optString("sms");
					} else if (senderPart.has("profile")) {
						profileId = senderPart.optString("profile");
					}
				}
			}

			// Use the email, or else the phone, as the display name
			String displayName = "";
			if (!TextUtils.isEmpty(email)) {
				displayName = email;
			} else if (!TextUtils.isEmpty(phone)) {
				displayName = phone;
			}
			sender = new ChatParticipant(profileId, displayName, "", email, phone, "");
		}

		return sender;
	}
	
	/**
	 * Parse the date sent
	 */
	static Date parseSentDate(JSONObject message) {
		Date date = null;
		JSONObject dateObj = message.optJSONObject("sent");
		if (dateObj != null) {		
			try {
				String dateStr = dateObj.optString("at");			
				// Expects UTC with milliseconds and a literal Z. Any other form, or a missing
				// "at", leaves the date null.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
			    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			    date = formatter.parse(dateStr);
			} catch (ParseException pe) {
				// do nothing
			}
		    
		}
		return date;
	}

}
