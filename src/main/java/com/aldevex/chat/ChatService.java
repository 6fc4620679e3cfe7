/*
 * Talks to a chat server over HTTP on top of BaseHttpService: logging in, sending and marking
 * messages, listing and deleting conversations and contacts, paging conversation messages, driving
 * onboarding requests, registering push tokens and posting analytics events. The message and
 * conversation operations wrap their outcome in a ChatResult instead of throwing, and on an
 * UnauthorizedException they call reauthenticate, which logs in again with credentials from the
 * app preferences, then repeat once with tryAgain false. Requests go through requestStream, which
 * opens a connection, writes a body for POST and returns the response stream; postAndParse and
 * getAndParse hand that stream to a ResponseParser. The server URLs and app id are static and are
 * rewritten by every constructor call, so all instances share them; a login response is stored as
 * the session through ChatManager, and addRequestHeaders attaches the stored session id to
 * requests.
 */
package com.aldevex.chat;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.aldevex.AppResources;
import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ChatProperty;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingResult;
import com.aldevex.chat.on_boarding.models.OnBoardingTerminator;
import com.aldevex.chat.response.ChatModelMapper;
import com.aldevex.chat.response.ConversationMessagesParser;
import com.aldevex.chat.response.ConversationsParser;
import com.aldevex.chat.response.LoginParser;
import com.aldevex.chat.response.MessageParser;
import com.aldevex.chat.response.ResponseParser;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.exceptions.NoNetworkException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.ContentType;
import com.aldevex.http.HttpUtils;
import com.aldevex.http.exceptions.UnauthorizedException;
import com.aldevex.models.ApiModel;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.util.Logger;
import com.aldevex.util.NetworkUtil;
import com.aldevex.util.PhoneUtils;
import com.aldevex.util.ShareUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatService extends BaseHttpService
{
	private static final String logTag = ChatService.class.getSimpleName();
	/**
	 * Default server root; the constructor may replace it, and chatUrl must be rebuilt whenever it
	 * changes because it is derived by string concatenation.
	 */
	private static String chatBaseUrl = "https://chat.service.example";
	private static String chatUrl = chatBaseUrl + "/chat";
	
	/**
	 * Sent as the "app" field of push token requests; set by each constructor call.
	 */
	private static String appId;
	/**
	 * Read and written only through the synchronized static methods below, so every access holds
	 * the class lock.
	 */
	private static boolean registrationPaused;
	/**
	 * Computed once when the class loads, so the short code in AppConfig must be available before
	 * ChatService is first touched.
	 */
	private static final String analyticsPath = "/analytics/submit/" + AppConfig.getInstance().getString("mraCustomerShortCode");
	
	static
	{
		// On Android releases before Lollipop, sets the standard http.maxConnections property,
		// which bounds the keep-alive connections HttpURLConnection keeps per host, to 5; it runs
		// once at class load, before this class opens any connection.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			System.setProperty("http.maxConnections",String.valueOf(5));
		}
	}
	
	public static ChatService create()
	{
		// Every instance made here exchanges JSON bodies.
		return new ChatService(ContentType.JSON);
	}

	/**
	 * Picks the server root in order: the base_chat_url string resource, then the mraChatRootUrl
	 * config entry, then the built-in default; chatUrl is that root plus "/chat" in each case.
	 */
	protected ChatService(ContentType contentType)
	{
		super(contentType);
		AppConfig appConfig = AppConfig.getInstance();
		String chatBaseUrlRes = BaseApplication.getAppResources().getString(AppResources.StringResources.base_chat_url);

		// A non-empty resource wins even when the config entry is also set.
		if(!TextUtils.isEmpty(chatBaseUrlRes) ) {
			if (!TextUtils.isEmpty(chatBaseUrlRes)) {
				chatBaseUrl = chatBaseUrlRes;
				chatUrl = chatBaseUrl + "/chat";
			}
		}
		else {
			String chatRootUrl = appConfig.getString("mraChatRootUrl");
			if (!TextUtils.isEmpty(chatRootUrl)) {
				chatBaseUrl = chatRootUrl;
				chatUrl = chatBaseUrl + "/chat";
			}
		}
		
		// Without the mraChatAppId config entry the built-in fallback id is used for push
		// requests.
		if(appConfig.hasValue("mraChatAppId")) {
			appId = appConfig.getString("mraChatAppId");
		}
		else {
			appId = "app:YOUR_APP_ID";
		}

	}

	/**
	 * Returns the root as last set by a constructor, or the built-in default if no instance has
	 * been made yet.
	 */
	public static String getBaseUrl() {
		return chatBaseUrl;
	}

	/**
	 * Posts credentials to /login and reports the server's "success" flag; failures are stored in
	 * the result, not thrown. If the email is empty, or the password is empty while
	 * mraPasswordNotRequired is false, the map stays empty and the request goes out with no
	 * credentials. With the flag true, an email alone is sent.
	 */
	private ChatResult<Boolean> login(final CharSequence email, final CharSequence password)
	{
		ChatResult<Boolean> chatResult = new ChatResult<Boolean>(false);

		try
		{
			final Map<String,String> params = new HashMap<String,String>();
			boolean passwordTypeless = AppConfig.getInstance().getBoolean("mraPasswordNotRequired");
			if(!TextUtils.isEmpty(email) && (!TextUtils.isEmpty(password) || passwordTypeless))
			{
				params.put("email", email.toString());
				if (!TextUtils.isEmpty(password)) {
					params.put("password", password.toString());
				}
			}

			LoginParser parser = new LoginParser();
			final JSONObject json = postAndParse(chatUrl + "/login", buildRequestBody(params), parser).getJson();

			// A script-terminated action in the reply becomes a ChatAuthenticationException
			// carrying the action and the "value" object; processing still continues to the
			// success check below. Retrying callers test for this exception type to stop after a
			// failed relogin.
			OnBoardingAction action = ChatModelMapper.parseScriptTerminated(json);
			if(action != null) {
				JSONObject value = json.optJSONObject("value");
				chatResult.setError(new ChatAuthenticationException(action, value));
			}
			// The session is saved whenever the "success" key is present, before its value is
			// read, so it is stored even when the flag is false.
			if (json != null && json.has("success"))
			{
				saveSession(json);
				chatResult.setResult(json.getBoolean("success"));
			}			
		}
		catch(AldeVexException | IOException | JSONException e)
		{
			chatResult.setError(e);
		}
		
		return chatResult;
	}

	public ChatResult<ChatMessage> sendMessage(ChatMessage message, ChatParticipant... recipients)
	{
		String jsonString = buildMessageJson(message, recipients);
		Logger.debug(logTag, "Json: " + jsonString);
		// True allows one reauthenticate-and-resend cycle on an unauthorized reply.
		return postMessage(jsonString, true);
	}

	/**
	 * On the first UnauthorizedException it reauthenticates and calls itself once with tryAgain
	 * false; the second attempt runs whatever the login outcome was, and its result is returned
	 * directly.
	 */
	private ChatResult<ChatMessage> postMessage(String json, boolean tryAgain)
	{
		ChatResult<ChatMessage> chatResult = new ChatResult<ChatMessage>();
		
		try
		{
			ChatMessage sentMessage = postAndParse(chatUrl + "/message", json, new MessageParser(true));
			sentMessage.setHasBeenRead(true); //everything we send would have already been read, obviously
			chatResult.setResult(sentMessage);
		}
		catch (AldeVexException | IOException e)
		{
			//try again as the session has expired
			if(tryAgain && e instanceof UnauthorizedException)
			{
				reauthenticate();
				return postMessage(json, false);
			}
			
			chatResult.setError(e);
		} 
		
		return chatResult;		
	}
	
	public ChatResult<ChatMessage> markMessageRead(ChatMessage message)
	{
		return markMessageReadWithRetry(message, true);
	}
	
	/**
	 * A message without an id fails at once with no request. The response body is not parsed:
	 * reaching the line after the request counts as success, and the passed-in message itself is
	 * marked read and returned.
	 */
	private ChatResult<ChatMessage> markMessageReadWithRetry(ChatMessage message, boolean tryAgain)
	{
		ChatResult<ChatMessage> chatResult = new ChatResult<ChatMessage>();
		
		if(TextUtils.isEmpty(message.getMessageId()))
		{
			chatResult.setError(new AldeVexException("No message id was found; cannot set message to read without a valid id!"));
			return chatResult;
		}
		
		try
		{
			requestStream(chatUrl + "/message/" + message.getMessageId() + "/read", null, HttpMethod.POST);
			message.setHasBeenRead(true);
			chatResult.setResult(message);
		}
		catch (AldeVexException | IOException e)
		{
			//try again as session has expired
			if(tryAgain && e instanceof UnauthorizedException)
			{
				reauthenticate();
				// The retry passes false so a second unauthorized reply ends as an error rather
				// than another login.
				return markMessageReadWithRetry(message, false);
			}
			
			chatResult.setError(e);
		} 
		
		return chatResult;	
	}
	
	public ChatResult<List<ChatConversation>> getConversations()
	{
		return fetchConversations(true);
	}
	
	/**
	 * Fetches the conversation list and also hands it to ChatManager, so shared state follows each
	 * successful fetch. On an unauthorized reply it reauthenticates; a ChatAuthenticationException
	 * from that login is returned as the error, while any other login failure still leads to one
	 * more fetch with tryAgain false.
	 */
	public ChatResult<List<ChatConversation>> fetchConversations(boolean tryAgain)
	{
		ChatResult<List<ChatConversation>> chatResult = new ChatResult<List<ChatConversation>>();
		
		try
		{
			ConversationsParser parser = new ConversationsParser();
			ApiTypeResultList<ChatConversation> conversations = getAndParse(chatUrl + "/conversation/list", parser);
			chatResult.setResult(conversations.getResultList());
			ChatManager.getInstance().setConversations(conversations.getResultList());
		}
		catch (AldeVexException | IOException e)
		{
			//reauth and try again
			if(tryAgain && e instanceof UnauthorizedException)
			{
				ChatResult<Boolean> reauthResult = reauthenticate();
				if(reauthResult.hasError() && (reauthResult.getError() instanceof ChatAuthenticationException)) {
					chatResult.setError(reauthResult.getError());
					return chatResult;
				}
				return fetchConversations(false);
			}
			chatResult.setError(e);
			e.printStackTrace();
		} 
		
		return chatResult;
	}
	
	public ChatResult<List<ChatConversation>> getContacts()
	{
		return fetchContacts(true);
	}
	
	/**
	 * Same retry rules as fetchConversations, for /contacts/recent; the contacts are parsed as
	 * conversations and are not stored in ChatManager.
	 */
	public ChatResult<List<ChatConversation>> fetchContacts(boolean tryAgain)
	{
		ChatResult<List<ChatConversation>> chatResult = new ChatResult<List<ChatConversation>>();
		
		try
		{
			ConversationsParser contactsParser = new ConversationsParser();
			ApiTypeResultList<ChatConversation> contacts = getAndParse(chatUrl + "/contacts/recent", contactsParser);
			chatResult.setResult(contacts.getResultList());
		}
		catch (AldeVexException | IOException e)
		{
			//reauth and try again
			if(tryAgain && e instanceof UnauthorizedException)
			{
				ChatResult<Boolean> reauthResult = reauthenticate();
				if(reauthResult.hasError() && (reauthResult.getError() instanceof ChatAuthenticationException)) {
					chatResult.setError(reauthResult.getError());
					return chatResult;
				}
				return fetchContacts(false);
			}
			chatResult.setError(e);
			e.printStackTrace();
		} 
		
		return chatResult;
	}

	public ChatResult<Boolean> deleteConversations(ChatConversation ... conversations)
	{
		return sendDeleteConversations(true, conversations);
	}

	/**
	 * Sends {"conversations":[ids]} to /conversation-delete; local removal from ChatManager
	 * happens only after the request returns without an exception. Retries follow the same rule as
	 * fetchConversations.
	 */
	private ChatResult<Boolean> sendDeleteConversations(boolean tryAgain, ChatConversation ... conversations)
	{
		ChatResult<Boolean> chatResult = new ChatResult<>();

		try
		{
			JsonArray conversationIds = new JsonArray();
			// A null or empty argument still posts an empty id array.
			if(conversations != null && conversations.length > 0) {
				for (ChatConversation conversation : conversations) {
					conversationIds.add(conversation.getId());
				}
			}

			JsonObject jsonRequest = new JsonObject();
			jsonRequest.add("conversations", conversationIds);

			requestStream(chatUrl + "/conversation-delete", jsonRequest.toString(), HttpMethod.POST);
			chatResult.setResult(true);

			ChatManager.getInstance().removeConversations(conversations);
		} catch(AldeVexException | IOException e) {
			if(tryAgain && e instanceof UnauthorizedException) {
				ChatResult<Boolean> reauthResult = reauthenticate();
				if (reauthResult.hasError() && (reauthResult.getError() instanceof ChatAuthenticationException)) {
					chatResult.setError(reauthResult.getError());
					return chatResult;
				}
				return sendDeleteConversations(false, conversations);
			}
			chatResult.setError(e);
			e.printStackTrace();
		}

		return chatResult;
	}
	
	public ChatResult<ChatConversation> getConversationMessages(ChatConversation conversation, int currentMessageCount)
	{
		return fetchConversationMessages(conversation, currentMessageCount, true);
	}
	
	/**
	 * Pages 25 messages at a time. With currentMessageCount 0 or less it asks for the newest page;
	 * otherwise it asks for messages before the first loaded one, e.g. a first message at
	 * 1,000,000 ms gives "?size=25&before=1000000". In that case getFirstMessageTime must be
	 * non-null.
	 */
	public ChatResult<ChatConversation> fetchConversationMessages(ChatConversation conversation, int currentMessageCount, boolean tryAgain)
	{
		ChatResult<ChatConversation> chatResult = new ChatResult<ChatConversation>();
		
		try
		{
			String url = chatUrl + "/conversation";
			String paramQueryString = "?size=25";
			if(currentMessageCount > 0) {
				paramQueryString = "?size=" + 25 + "&before=" + conversation.getFirstMessageTime().getTime();
			}
			
			// A conversation without a server id is addressed by its participants instead, e.g.
			// "?size=25&sms=...&email=...".
			if(!TextUtils.isEmpty(conversation.getId())) {
				url += "/" + conversation.getId();
			} else {
				paramQueryString += "&" + buildParticipantQuery(conversation);
			}
		
			ConversationMessagesParser parser = new ConversationMessagesParser(conversation, false);
			ChatConversation updatedConversation = getAndParse(url + paramQueryString, parser);
			chatResult.setResult(updatedConversation);	 
		}
		catch (AldeVexException | IOException e)
		{
			//reauth and try again
			if(tryAgain && e instanceof UnauthorizedException)
			{
				ChatResult<Boolean> reauthResult = reauthenticate();
				if(reauthResult.hasError() && (reauthResult.getError() instanceof ChatAuthenticationException)) {
					chatResult.setError(reauthResult.getError());
					return chatResult;
				}
				return fetchConversationMessages(conversation, currentMessageCount, false);
			}
			chatResult.setError(e);
			e.printStackTrace();
		} 
		
		return chatResult;
	}
	
	public ChatResult<ChatConversation> getNewMessages(ChatConversation conversation) 
	{
		return fetchNewMessages(conversation, true);
	}
	
	/**
	 * Asks for messages after the last read time in epoch milliseconds, so getLastMessageReadAt
	 * must be non-null; the parser is created with true here and false for paging. Retries follow
	 * fetchConversations.
	 */
	public ChatResult<ChatConversation> fetchNewMessages(ChatConversation conversation, boolean tryAgain)
	{
		ChatResult<ChatConversation> chatResult = new ChatResult<ChatConversation>();
		
		try
		{
			String url = chatUrl + "/conversation";
			String paramQueryString = "?after=" + conversation.getLastMessageReadAt().getTime();
			
			if(!TextUtils.isEmpty(conversation.getId())) {
				url += "/" + conversation.getId();
			} else {
				paramQueryString += "&" + buildParticipantQuery(conversation);
			}
		
			ConversationMessagesParser parser = new ConversationMessagesParser(conversation, true);
			ChatConversation updatedConversation = getAndParse(url + paramQueryString, parser);
			chatResult.setResult(updatedConversation);
		}
		catch (AldeVexException | IOException e)
		{
			//reauth and try again
			if(tryAgain && e instanceof UnauthorizedException)
			{
				ChatResult<Boolean> reauthResult = reauthenticate();
				if(reauthResult.hasError() && (reauthResult.getError() instanceof ChatAuthenticationException)) {
					chatResult.setError(reauthResult.getError());
					return chatResult;
				}
				return fetchNewMessages(conversation, false);
			}
			chatResult.setError(e);
		} 
		
		return chatResult;
	}
	
	/**
	 * Runs one onboarding step against chatUrl plus the path (default "/profile") and returns the
	 * next action and value. It calls itself again after an EOF or an unauthorized reply, adding
	 * one to failCount; the call with failCount 6 returns an error without a request, so a chain
	 * started at 0 makes at most 6 attempts.
	 */
	public ChatResult<OnBoardingResult> sendRequest(final String url, HttpMethod httpMethod, JsonElement jsonBody, boolean sendDefaultProfile, OnBoardingAction action, int failCount, String username, String password)
	{
		ChatResult<OnBoardingResult> onBoardingResultChatResult =  new ChatResult<OnBoardingResult>();
		if(failCount > 5) {
			onBoardingResultChatResult.setError(new AldeVexException(BaseApplication.getAppResources().getString(AppResources.StringResources.error_server_code_1)));
			return  onBoardingResultChatResult;
		}
		if(!NetworkUtil.isNetworkAvailable()) {
			onBoardingResultChatResult.setError(new NoNetworkException(BaseApplication.getAppResources().getString(AppResources.StringResources.no_internet_connection)));
			return  onBoardingResultChatResult;
		}

		String chatUrlPath = url != null ? url : "/profile";

		HttpURLConnection urlConnection = null;
		boolean needsRetry = false;
		OnBoardingAction nextAction = action;
		try {
			URL chatUrlToConnect;
			// For GET, the fields of an object body are form-encoded into the query string; other
			// methods send the body below.
			if(!httpMethod.equals(HttpMethod.GET)){
				chatUrlToConnect = new URL(chatUrl + chatUrlPath);
			}
			else {
				chatUrlToConnect = new URL(chatUrl + chatUrlPath + "?" + encodeParams(toQueryParams(jsonBody), ContentType.FORM_URL_ENCODED));
			}
			urlConnection = openConnection(chatUrlToConnect, httpMethod);

			int responseCode = 0;
			boolean failed = false;
			InputStream responseStream;
			try {
				// Only POST and DELETE write a body, and only when it is a JSON object; array or
				// primitive bodies are not sent.
				switch(httpMethod){
					case POST:
					case DELETE:
						//Send json body
						if(jsonBody != null && jsonBody.isJsonObject()){
							writeBody(urlConnection, jsonBody.toString());
						}
						break;
				}

				// The status is read before checkResponse so the catch below still knows it; if
				// reading it throws, it stays 0 and is read again there.
				responseCode = urlConnection.getResponseCode();
				checkResponse(urlConnection);
				responseStream = HttpUtils.wrapStream(urlConnection.getInputStream());
			} catch (EOFException e) {
				//retry when the response ends unexpectedly
				com.crashlytics.android.Crashlytics.logException(e);
				// EOFException extends IOException, so this catch must come before the general
				// one. No stream is kept, the result stays empty and the request is repeated with
				// a higher failCount.
				responseCode = 0;
				needsRetry = true;
				responseStream = null;
			} catch (AldeVexException | IOException e) {
				// On an error status the error body is read instead, so server error JSON can
				// still be parsed below.
				responseStream = HttpUtils.wrapStream(urlConnection.getErrorStream());
				if(responseCode == 0) {
					responseCode = urlConnection.getResponseCode();
				}
				// Logs in with the credentials passed to this call and flags a retry; the login
				// result is not checked and the retry happens in either case.
				if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					//reauth and try again
					login(username, password);
					needsRetry = true;
				}

				// A 422 reply is not marked failed: no error is set and its body goes through the
				// success branch below.
				if(responseCode != 422) {
					onBoardingResultChatResult.setError(e);
					failed = true;
				}
				com.crashlytics.android.Crashlytics.logException(e);
			}

			// Cookies are stored only when the body parsed to JSON.
			if (responseStream != null) {
				String logResponse = null;
				logResponse = "Response Url: " + urlConnection.getURL().toString()+" ("+responseCode+")";
				Logger.debug(logTag, logResponse);
				JSONObject jsonObject = ResponseParser.readJson(responseStream);
				if(jsonObject != null) {
					//we got json data from the server
					//store cookies for re-use
					storeCookies(urlConnection);
					//save session and cookies first
					if(chatUrlPath.contains("/login")) {
						// For login paths, a reply with "success" is saved as the session; a
						// JSONException there is ignored, as the comment below states.
						if(jsonObject.has("success")) {
							try {
								saveSession(jsonObject);
								storeCookies(urlConnection);
							} catch (JSONException e) {
								//a session that cannot be saved does not fail the request
							}
						}
					}
					//save profile or user if present
					if (chatUrlPath.contains("/profile") == true) {
						// A path containing "/profile" is checked first, so a path containing both
						// it and "/login" takes only this branch.
						if (jsonObject.optJSONObject("value") != null) {
							ChatModelMapper.saveSession(jsonObject.getJSONObject("value"));
						}
					} else if (chatUrlPath.contains("/login") == true && jsonObject.has("value")) {
						ChatModelMapper.saveSession(jsonObject.getJSONObject("value"));
					}
					//For successful responses, we should get the next action and value properties back from the api
					if (!failed) {
						JsonElement nextValue;
						if(jsonObject.has("value")) {
							nextValue = new JsonParser().parse(jsonObject.getJSONObject("value").toString());
						} else {
							nextValue = new JsonObject();
						}

                        OnBoardingAction nextOnBoardingAction = null;
                        // The next action is parsed only when sendDefaultProfile is set; otherwise
                        // the result carries a null action. With no action given, an
                        // OnBoardingTerminator is the fallback, and nextAction carries it into any
                        // retry.
                        if(sendDefaultProfile) {
                            if(action == null) {
                                nextAction = new OnBoardingTerminator();
                            }
                            nextOnBoardingAction = ChatModelMapper.parseScript(jsonObject, nextAction);
                        }

						onBoardingResultChatResult.setResult(new OnBoardingResult(nextOnBoardingAction, nextValue, false));
					} else {
                        //For user errors, we should get the errors back from the api
                        if(nextAction == null) {
                            nextAction = new OnBoardingTerminator();
                        }
						// If the error reply still yields a script action, the error is cleared
						// and the result carries that action and value with true as the third
						// argument; otherwise the errors parsed from the JSON become the result's
						// error.
						OnBoardingAction nextOnBoardingAction = ChatModelMapper.parseScript(jsonObject, nextAction);
						if (nextOnBoardingAction != null) {
							JsonElement nextValue;
							if(jsonObject.has("value")) {
								nextValue = new JsonParser().parse(jsonObject.getJSONObject("value").toString());
							} else {
								nextValue = new JsonObject();
							}

							onBoardingResultChatResult.setResult(new OnBoardingResult(nextOnBoardingAction, nextValue, true));
							onBoardingResultChatResult.setError(null);
						} else {
							onBoardingResultChatResult.setError(ChatModelMapper.parseErrors(jsonObject));
							if (onBoardingResultChatResult.getError() != null) {
								com.crashlytics.android.Crashlytics.logException(onBoardingResultChatResult.getError());
							}
						}
					}
				}
			} else {
				// Reached after an EOF, where the retry below supplies the real outcome.
				onBoardingResultChatResult.setResult(null);
			}
		} catch (IOException | JSONException e) {
			onBoardingResultChatResult.setError(e);
			com.crashlytics.android.Crashlytics.logException(e);
		} finally {
            if (urlConnection != null) {
                // Runs on every path, including before a retry opens a new connection.
                urlConnection.disconnect();
            }
        }

		if(needsRetry) {
			failCount++;
			Logger.debug(logTag, "Increasing failure count to "+failCount+". Retrying...");
			// chatUrlPath already holds the default, so the retry keeps the same path as well as
			// the updated action.
			return sendRequest(chatUrlPath, httpMethod, jsonBody, sendDefaultProfile, nextAction, failCount, username, password);
		}
		return onBoardingResultChatResult;
	}
	
	public ChatResult<Boolean> registerPushToken(String token)
	{
		// Registration and removal share one body and differ only in the target path.
		return updatePushToken(token, HttpMethod.POST);
	}
	
	public ChatResult<Boolean> unregisterPushToken(String token)
	{
		return updatePushToken(token, HttpMethod.DELETE);
	}

	private ChatResult<Boolean> updatePushToken(String token, HttpMethod httpMethod)
	{
		ChatResult<Boolean> result = new ChatResult<Boolean>();	
		
		// Only registration is blocked while paused; removal still proceeds.
		if (httpMethod == HttpMethod.POST && isRegistrationPaused()) {
			result.setError(new AldeVexException("Push registration is paused while the device is unregistered"));
			return result;
		}

		try
		{
			String url = null;
			if (httpMethod == HttpMethod.DELETE) {
				url = chatUrl + "/profile/me/address/push/delete";
			}
			else {
				url = chatUrl + "/profile/me/address/push";
			}

			// Body shape: {"push":{"app":appId,"platform":"android","token":token}}.
			JsonObject message = new JsonObject();
			message.addProperty("app", appId);
			message.addProperty("platform", "android");
			message.addProperty("token", token);

			JsonObject push = new JsonObject();
			push.add("push", message);

			// Sent as POST in both cases; removal is chosen by the "/delete" path, not by the HTTP
			// method.
			requestStream(url, push.toString(), HttpMethod.POST);
			result.setResult(true);
		}
		catch (AldeVexException | IOException e)
		{
			result.setError(e);
		}

		return result;
	}

	/**
	 * While paused, push tokens are not registered with the chat server, so no registration can
	 * race the removal of a token.
	 */
	public static synchronized void pauseRegistration(boolean paused)
	{
		registrationPaused = paused;
	}

	public static synchronized void resumeRegistration(boolean resumed)
	{
		// resumeRegistration(false) pauses, the inverse of the argument to pauseRegistration.
		registrationPaused = !resumed;
	}

	private static synchronized boolean isRegistrationPaused()
	{
		return registrationPaused;
	}

	/**
	 * Posts the pin as the "token" field to /profile/me/address/verify and reports true when no
	 * exception is thrown.
	 */
	public ChatResult<Boolean> verifyPushToken(String pin)
	{
		ChatResult<Boolean> result = new ChatResult<Boolean>();

		try
		{
			JsonObject body = new JsonObject();
			body.addProperty("token", pin);

			requestStream(chatUrl + "/profile/me/address/verify", body.toString(), HttpMethod.POST);
			result.setResult(true);
		}
		catch (AldeVexException | IOException e)
		{
			e.printStackTrace();
			result.setError(e);
		}

		return result;
	}

	/**
	 * Posts {"event":name,"parameters":{...}} to the analytics host rather than chatUrl;
	 * parameters must be non-null.
	 */
	public ChatResult<Boolean> trackEvent(String eventName, Map<String,String> parameters)
	{
		ChatResult<Boolean> result = new ChatResult<Boolean>();

		try {
			JsonObject body = new JsonObject();
			body.addProperty("event", eventName);

			JsonObject parms = new JsonObject();
			Set<Map.Entry<String,String>> parameterSet = parameters.entrySet();
			for(Map.Entry<String,String> parameter : parameterSet) {
				String key = parameter.getKey();
				String value = parameter.getValue();
				// Entries with an empty or null key or value are dropped; the rest are trimmed,
				// and keys that match after trimming overwrite one another in the map's iteration
				// order.
				if(TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) continue;

				parms.addProperty(parameter.getKey().trim(),parameter.getValue().trim());
			}

			body.add("parameters", parms);
			requestStream("https://analytics.service.example" + analyticsPath, body.toString(),HttpMethod.POST);
			result.setResult(true);
		}
		catch (AldeVexException | IOException e){
			result.setError(e);
		}

		return result;
	}
	
	public InputStream getStream(String url, Map<String,String> parameters) throws IOException, AldeVexException
    {
        // A null or empty map sends no query string; otherwise the form-encoded parameters become
        // the query.
        String json =  (parameters != null && !parameters.isEmpty())? encodeParams(parameters, ContentType.FORM_URL_ENCODED) : null;
        return requestStream(url, json, HttpMethod.GET);
    }

	/**
	 * For GET the json argument is used as a ready-made query string; for POST a non-empty value
	 * is written as the body; other methods send neither.
	 */
	private InputStream requestStream(String url, String json, HttpMethod httpMethod) throws IOException, AldeVexException
    {
        String formattedUrl = url;
        if(httpMethod == HttpMethod.GET && !TextUtils.isEmpty(json)) {
            formattedUrl = formattedUrl + "?" + json;
        }

        HttpURLConnection urlConnection = openConnection(new URL(formattedUrl), httpMethod);

        if (httpMethod == HttpMethod.POST) {
            if(!TextUtils.isEmpty(json)) {
                writeBody(urlConnection, json);
            }
        }
		return getResponseStream(urlConnection);
    }

	protected <T extends ApiModel> T postAndParse(String url, String json, ResponseParser<T> parser) throws IOException, AldeVexException
	{
		InputStream inputStream = requestStream(url, json, HttpMethod.POST);
		return parser.parse(inputStream);
	}
	
	protected <T extends ApiModel> T getAndParse(String url, ResponseParser<T> parser) throws IOException, AldeVexException
	{
		// The empty map adds no query, so the url must already contain its own query string.
		InputStream inputStream = getStream(url, new HashMap<String, String>());
		return parser.parse(inputStream);
	}	
	
	/**
	 * Parses the current participant from the reply into ChatManager, then asks analytics to
	 * refresh the user type from it.
	 */
	private void saveSession(JSONObject json) throws JSONException
	{
		ChatManager.getInstance().setSession(ChatModelMapper.parseParticipant(json));
		
		//Request to update the user type attribute in the analytics system
		HsAnalytics.updateUserType();
	}
	
	/**
	 * The fields of a JSON object body as query parameters; null for any other body.
	 */
	private static Map<String,String> toQueryParams(JsonElement jsonBody)
	{
		if (jsonBody == null || !jsonBody.isJsonObject()) {
			return null;
		}
		Map<String,String> params = new HashMap<String,String>();
		// Primitives give their plain text and anything else its JSON text, e.g. {"a":1,"b":[2]}
		// gives a="1" and b="[2]"; a JSON null gives the text "null".
		for (Map.Entry<String,JsonElement> field : jsonBody.getAsJsonObject().entrySet()) {
			JsonElement value = field.getValue();
			params.put(field.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
		}
		return params;
	}

	/**
	 * Builds key=value pairs for every participant except the current one, joined by "&", with
	 * values URI-encoded; participants without a usable contact are skipped and a null
	 * conversation gives an empty string.
	 */
	private String buildParticipantQuery(ChatConversation conversation)
	{
		StringBuilder builder = new StringBuilder();
		if(conversation != null) {
			Set<ChatParticipant> participants = conversation.getParticipants();
			ChatParticipant self = ChatManager.getInstance().getCurrentParticipant();
			
			for(ChatParticipant participant : participants) {
				if(!participant.equals(self)) {
					//for the query string, use phone first, followed by email, or username
					Pair<String,String> contactPair = participantContact(participant);
					if(contactPair != null) {
						builder.append(contactPair.first).append("=").append(Uri.encode(contactPair.second)).append("&");
					}
				}
			}
			
			//we should have an extra & on the end!
			if(builder.lastIndexOf("&") != -1) {
				builder.deleteCharAt(builder.length()-1);
			}
		}
		
		return builder.toString();
	}
	
	/**
	 * Chooses a normalized valid phone as "sms", then a valid email as "email", then a non-empty
	 * participant id as "profile"; placeholders, null participants and participants with none of
	 * these give null.
	 */
	private Pair<String,String> participantContact(ChatParticipant participant) 
	{
		if(participant != null && !participant.isTemporaryPlaceholder()) {
			String phone = participant.getPhoneNumber();
			if(PhoneUtils.isValidPhoneNumber(phone, true)) {
				phone = PhoneUtils.normalizePhoneNumber(phone);
				return new Pair<String,String>("sms", phone);
			}
			
			String email = participant.getEmail();
			if(ShareUtils.isValidEmail(email)) {
				return new Pair<String,String>("email", email);
			}
			
			String username = participant.getParticipantId();
			if(!TextUtils.isEmpty(username)) {
				return new Pair<String,String>("profile", username);
			}
		}
		
		return null;
	}
	
	/**
	 * Produces {"content":[...],"recipients":[...],"tags":{...}}, leaving out "tags" when
	 * buildTags returns null.
	 */
	public static String buildMessageJson(ChatMessage message, ChatParticipant... recipients)
	{
		JsonObject jsonMessage = new JsonObject();
		jsonMessage.add("content", buildMessageParts(message.getText(), message.getProperty()));
		jsonMessage.add("recipients", buildRecipients(recipients));
		JsonObject tags = buildTags(message);
		if(tags != null) {
			jsonMessage.add("tags", tags);
		}
		
		return jsonMessage.toString();
	}

	/**
	 * The text part is first, followed by one image part per property image.
	 */
	private static JsonArray buildMessageParts(String messageText,	ChatProperty chatProperty)
	{
		JsonArray parts = new JsonArray();		
		parts.add(buildTextPart(messageText));
		
		if(chatProperty != null) {
			parts.addAll(buildListingParts(chatProperty));
		}
		
		return parts;
	}
	
	private static JsonObject buildTextPart(String messageText)
	{
		JsonObject message = new JsonObject();
		message.addProperty("type", "text/plain");
		message.addProperty("text", messageText.replaceAll("\"", "\\\""));
		return message;
	}
	
	/**
	 * One "image/jpg" part per image URL, in list order; an empty list adds nothing.
	 */
	private static JsonArray buildListingParts(ChatProperty chatProperty)
	{
		JsonArray parts = new JsonArray();
		List<String> imageUrls = chatProperty.getImageUrls();
		for(String imageUrl : imageUrls) {
			JsonObject imageContent = new JsonObject();
			imageContent.addProperty("type", "image/jpg");
			imageContent.addProperty("image", imageUrl);
			parts.add(imageContent);
		}
		
		return parts;
	}
	
	private static JsonArray buildRecipients(ChatParticipant... recipients)
	{
		JsonArray jsonRecipients = new JsonArray();		
		for(ChatParticipant recipient : recipients) {
			JsonObject recipientObj = new JsonObject();
			
			// The identifier is tested as an email first, then as a phone (normalized and sent as
			// "sms"); anything else is sent as a profile name.
			String preferredContactMethod = recipient.getBestIdentifier();
			if(ShareUtils.isValidEmail(preferredContactMethod)) {
				recipientObj.addProperty("email", preferredContactMethod);
			}
			else if(PhoneUtils.isValidPhoneNumber(preferredContactMethod, true)) {
				preferredContactMethod = PhoneUtils.normalizePhoneNumber(preferredContactMethod);
				recipientObj.addProperty("sms", preferredContactMethod);
			}
			else {
				//username
				recipientObj.addProperty("profile", preferredContactMethod);
			}

			// A display name is sent only for a new contact whose custom name is non-empty.
			if(recipient.isNewContact() && recipient.hasCustomDisplayName() && !TextUtils.isEmpty(recipient.getDisplayName())) {
				recipientObj.addProperty("displayname", recipient.getDisplayName());
			}

			// When either id is present, both fields are written to "context".
			if(!TextUtils.isEmpty(recipient.getClientId()) || !TextUtils.isEmpty(recipient.getAlternateId())) {
				JsonObject context = new JsonObject();
				context.addProperty("agent_mls_id", recipient.getClientId());
				context.addProperty("mls_id", recipient.getAlternateId());
				recipientObj.add("context", context);
			}
			
			jsonRecipients.add(recipientObj);
		}
		
		return jsonRecipients;
	}
	
	/**
	 * Property tags take precedence over the invite tag; with neither, null is returned so the
	 * caller omits the key.
	 */
	private static JsonObject buildTags(ChatMessage message)
	{
		JsonObject tags = new JsonObject();

		if(message.hasProperty()) {
			JsonArray jsonListings = new JsonArray();
			jsonListings.add(buildListingJson(message.getProperty()));
			tags.add("listings", jsonListings);
		}
		else if(message.isShareAppMessage()) {
			//invite tag
			tags.addProperty("invite", true);
		}
		else {
			tags = null;
		}
		
		return tags;
	}
	
	private static JsonObject buildListingJson(ChatProperty chatProperty)
	{
		JsonObject listing = new JsonObject();
		// Ids are sent with "l:" and "mls:" prefixes and the price as text, e.g. price 250000
		// becomes "250000"; "agent" is added only when non-null.
		listing.addProperty("listing", "l:" + chatProperty.getListingId());
		listing.addProperty("mls", "mls:" + chatProperty.getMlsId());
		listing.addProperty("price", chatProperty.getPrice() + "");
		listing.addProperty("beds", chatProperty.getBeds());
		listing.addProperty("baths", chatProperty.getBaths());
		listing.addProperty("square-feet", chatProperty.getSquareFeet());
		listing.addProperty("city", chatProperty.getCity());
		listing.addProperty("state", chatProperty.getState());
		listing.addProperty("address", chatProperty.getAddress());
		listing.addProperty("shortcode", chatProperty.getShortCode());

		if(chatProperty.getAgent() != null) {
			listing.addProperty("agent", chatProperty.getAgent());
		}
		
		return listing;
	}

	public ChatResult<Boolean> reauthenticate()
	{
		// Missing stored credentials default to empty strings, so login then posts no credentials.
		SharedPreferences prefs = BaseApplication.getAppPrefs();
		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		Logger.debug(logTag, "Trying to re-authenticate: " + username);
		return login(username, password);
	}

	private void addSessionHeader(HttpURLConnection urlConnection)
	{
		SharedPreferences prefs = BaseApplication.getAppPrefs();
		// Sends the stored session id, or an empty header when none is stored.
		String sessionId = prefs.getString("phpSessionId","");
		urlConnection.setRequestProperty("X-Session",sessionId);
	}

	@Override
	protected void addRequestHeaders(HttpURLConnection urlConnection) {
		addSessionHeader(urlConnection);

		AppConfig appConfig = AppConfig.getInstance();
		String  mraCustomerShortCode = appConfig.getString("mraCustomerShortCode");
		urlConnection.setRequestProperty("X-App-Short-Code", mraCustomerShortCode);
	}
}
