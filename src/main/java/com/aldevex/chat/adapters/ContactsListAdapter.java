/*
 * Binds chat conversations to list rows: each row shows the conversation title as seen by the
 * current participant, the last-message timestamp and the avatars of everyone else in the
 * conversation. The constructor copies the given conversations into the adapter's own list, so
 * adding to or removing from the caller's list later does not change the rows. getView reuses a
 * recycled row when one is passed in and otherwise inflates a new one.
 */
package com.aldevex.chat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aldevex.AppResources;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.MultiAvatarView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for displaying a list of contacts 
 */
public class ContactsListAdapter extends BaseAdapter {

	private Context context;
	private List<ChatConversation> conversations;
	private ChatParticipant currentParticipant;
	
	public ContactsListAdapter(Context context, ChatParticipant currentParticipant, List<ChatConversation> conversations) {
		this.context = context;
		this.currentParticipant = currentParticipant;
		// A null or empty input leaves this list empty, so getCount returns 0 instead of failing.
		this.conversations = new ArrayList<>();
		if(conversations != null && conversations.size() > 0) {
			this.conversations.addAll(conversations);
		}
	}
	
	@Override
	public int getCount() {
		return conversations.size();
	}

	@Override
	public Object getItem(int position) {
		return conversations.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids do not tell items apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A non-null convertView is an earlier row being reused, so only its contents are
		// rewritten below.
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(AppResources.Layout.list_chat_contact, parent, false);
		}
		
		ChatConversation conversation = conversations.get(position);
		
		// contact name
		TextView contactNameView = (TextView) ViewUtils.findView(convertView, AppResources.Id.contact_names);
		if(contactNameView != null) {
			String conversationName = conversation.getConversationTitle(currentParticipant);
			contactNameView.setText(conversationName);
		}
		
		// timestamp of last message
		TextView timestampView = (TextView) ViewUtils.findView(convertView, AppResources.Id.chat_timestamp);
		if(timestampView != null) {
			timestampView.setText(conversation.getTimeStamp());
		}
		
		// create list of avatars of the people in the conversation that aren't the current user 
		List<String> avatarUrls = new ArrayList<String>();
		for(ChatParticipant participant : conversation.getParticipants()) {
			// Relies on equals to skip the current user; others whose avatar URL is null or empty
			// are also skipped, so three other participants with one missing avatar give two URLs.
			if(!participant.equals(currentParticipant)) {
				// check for an avatar
				if(participant.getAvatarUrl() != null && !participant.getAvatarUrl().isEmpty()) {
					avatarUrls.add(participant.getAvatarUrl());
				}
			}
		}		
		
		// render the avatars
		MultiAvatarView avatarView = (MultiAvatarView) ViewUtils.findView(convertView, AppResources.Id.avatar_container);
		// The list may be empty when no other participant has an avatar.
		avatarView.setAvatarUrls(avatarUrls);

		return convertView;
	}

}
