package com.aldevex.chat.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.AppResources;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.events.EventBusManager;
import com.aldevex.util.KeyboardPaddingHelper;
import com.aldevex.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Two kinds of selection live here: one highlighted conversation, used only when selectionEnabled,
 * and a set of checked positions while selectionMode is on. Inserts and removals change the list
 * returned by ChatManager.getConversations() at construction.
 */
public class ConversationListAdapter extends RecyclerView.Adapter<ConversationViewHolder> implements ConversationViewHolder.ConversationClickListener {
	
	public static final String TAG = "a";

	private Context context;
	
	// the conversations
	private List<ChatConversation> conversations;
	
	// the current participant
	private ChatParticipant currentParticipant;
	
	// track if a new conversation placeholder is showing
	private boolean placeholderShown;
	
	// handle the selection state
	private boolean selectionEnabled;
	private boolean selectionMode;
	/**
	 * Holds adapter positions, not conversations, so entries only hold while the list is
	 * unchanged. Cleared when leaving selection mode.
	 */
	private List<Integer> selectedPositions;
	private SelectionListener selectionListener;
	
	// selected conversation item
	private ChatConversation selectedConversation;
	
	public interface SelectionListener {
		void onSelectionChanged(boolean selectionMode, int selectionCount);
	}
		
	public ConversationListAdapter(Context context, boolean selectionEnabled, SelectionListener listener) {
		this.context = context;
		this.selectedPositions = new ArrayList<>();
		this.currentParticipant = ChatManager.getInstance().getCurrentParticipant();
		this.conversations = ChatManager.getInstance().getConversations();
		this.selectionEnabled = selectionEnabled;
		this.selectionListener = listener;
	}
	
	public List<ChatConversation> getConversations() {
		return conversations;
	}
	
	/**
	 * Add a new conversation placeholder
	 */
	public void addNewConversationPlaceholder() {
		if(!placeholderShown) {
			// create the new placeholder
			ChatConversation conversation = ChatConversation.getNewConversationPlaceholder();
			
			// if selection is enabled and the previous conversation is selected we need to deselect it
			// before we update the selected conversation.
			int oldSelectedPosition = indexOfConversation(selectedConversation);
			// Clear the field before notifying so the old row rebinds as unselected. This must
			// happen before the insert at 0 shifts every index by one.
			selectedConversation = null;
			notifyItemChanged(oldSelectedPosition);
			
			// insert at top and set as selected
			conversations.add(0,conversation);
			// Select only after adding, because setSelectedConversation ignores conversations that
			// are not in the list.
			setSelectedConversation(conversation);
			placeholderShown = true;

			// notify about the placeholder
			notifyItemInserted(0);			

		}
	}
	
	/**
	 * Remove the placeholder item
	 */
	public void removeNewConversationPlaceholder() {
		// Iterator removal avoids a ConcurrentModificationException while scanning.
		Iterator<ChatConversation> it = conversations.iterator();
		int position = 0;
		while(it.hasNext()) {
			ChatConversation c = it.next();
			if(c.isPlaceholderConversation()) {
				it.remove();
				notifyItemRemoved(position);
			}
			position++;
		}
		
		// select the top item
		if(conversations.size() > 0) {
			ChatConversation selected = conversations.get(0);
			setSelectedConversation(selected);
		} 
		
		placeholderShown = false;
	}
	
	/**
	 * Indicate if the new conversation placeholder is shown
	 */
	public boolean isPlaceholderShown() {
		return placeholderShown;
	}
	
	/**
	 * Sets the flag for the placeholder.  The placeholder is normally added and removed using addNewConversationPlaceholder()
	 * and removeNewConversationPlaceholder().
	 */
	public void setPlaceholderShown(boolean visibility) {
		this.placeholderShown = visibility;
	}
	
	public boolean hasSelectedConversation() {
		return selectedConversation != null;
	}

	/**
	 * With selection enabled, a conversation not in the list leaves the selection as it was.
	 * notifyItemChanged only schedules a rebind, so the field is set before either row binds. With
	 * selection disabled, no row is notified.
	 */
	public void setSelectedConversation(ChatConversation conversation) {
		
		if(selectionEnabled) {
			// get the indexes of the old and new conversations
			int selectedIndex = indexOfConversation(conversation);
			int selectedIndexOld = indexOfConversation(selectedConversation);
			
			if(selectedIndex > -1) {
				// update the old item to clear its selected state
				notifyItemChanged(selectedIndexOld);
				
				// update the current selection to the new index
				selectedConversation = conversation;
				notifyItemChanged(selectedIndex);
			}
		} else {
			selectedConversation = conversation;
		}
	}
	
	public ChatConversation[] getSelectedConversations() {
		// Returns null, not an empty array, when nothing is checked. An entry is null if its
		// position is out of range.
		if(selectedPositions.size() > 0) {
			ChatConversation[] array = new ChatConversation[selectedPositions.size()];
			for(int x = 0; x < selectedPositions.size(); x++) {
				int pos = selectedPositions.get(x);
				array[x] = getConversation(pos);
			}
			
			return array;
		}
		
		return null;
	}
	
	/**
	 * Remove the specified conversation
	 */
	public void removeConversation(ChatConversation conversation) {
		int position = indexOfConversation(conversation);
		if(position > -1) {

			// select a new conversation if the one being removed is currently being viewed and selection is enabled
			if(selectionEnabled && getItemCount() > 1 && position == indexOfConversation(selectedConversation)) {
				int index = position + 1;
				if(index >= getItemCount()) {
					// set the new selected position as the one before this position because this is the last item in the list
					index = position - 1;
					
				} 

				ChatConversation selected = getConversation(index);
				setSelectedConversation(selected);
				
				// post a message to start this chat
		        EventBusManager.post(new ChatListEvent(selected, false));				
			}
			
			// remove the item
			conversations.remove(position);
			notifyItemRemoved(position);
		}
	}
	
	/**
	 * Insert a conversation at the specified location 
	 */
	public void insertConversation(ChatConversation conversation, int index) {
		// A negative index is ignored, and so is a conversation already present by equals.
		if(index > -1) {
			
			// add if the conversation doesn't already exist
			if(!conversations.contains(conversation)) {

				// insert the item into the list
				conversations.add(index, conversation);
				notifyItemInserted(index);
			} 
		}
	}

	/**
	 * Notifies that the selected conversation moved to the index of the specified conversation
	 */
	public void moveConversation(ChatConversation conversation) {

		// The list is not reordered here. RecyclerView is only told that the selected
		// conversation's row moved to the index of the given conversation.
		if(selectionEnabled) {
			// get the index of the conversation
			int movedIndex = indexOfConversation(conversation);
			
			// move the current selected index
			int existingIndex = indexOfConversation(selectedConversation);
			
			if(movedIndex > -1 && existingIndex > -1) {
				// move the index
				notifyItemMoved(existingIndex, movedIndex);
			}
		}
	}
	
	/**
	 * Refresh the currently selected item
	 */
	public void refreshSelectedConversation() {

		// get the index of the conversation
		int existingIndex = indexOfConversation(selectedConversation);
		if(existingIndex > -1) {
			notifyItemChanged(existingIndex);
		}
	}
	
	/**
	 * Get the index of the conversation
	 */
	public int indexOfConversation(ChatConversation conversation) {
		// Null gives -1; otherwise lookup uses equals.
		if(conversation != null) {
			return conversations.indexOf(conversation);
		}
		
		return -1;
	}
	
	public ChatConversation getSelectedConversation() {
		return selectedConversation;
	}
	
	/**
	 * Get the conversation at the specified position 
	 */
	public ChatConversation getConversation(int position) {
		// An out-of-range position gives null instead of throwing.
		if(position < conversations.size() && position >= 0) {
			return conversations.get(position);
		}
		
		return null;
	}
	
	/**
	 * Toggle selection mode 
	 */
	public void toggleSelectionMode(boolean endOfSession) {
		// Stays 0 unless endOfSession, so the listener gets the number of removed items, not the
		// number checked.
		int selectedItems = 0;
		selectionMode = !selectionMode;
		
		Logger.debug(TAG, "Conversations size: " + conversations.size());
		
		// update all items with payload so we can show the checkbox
		if(conversations.size() > 0) {
			// The non-empty payload routes to the partial bind, which only updates checkboxes.
			List<Boolean> payloads = new ArrayList<Boolean>();
			payloads.add(true);
			notifyItemRangeChanged(0, conversations.size(), payloads);
		}
		
		// if requested then remove the selected items
		if(endOfSession) {
			// Read before clear() below empties the list.
			selectedItems = selectedPositions.size();
			removeSelectedConversations();
		} 
		
		// if we are exiting selection mode then reset the selected positions
		if(!selectionMode) {
			selectedPositions.clear();
		} 

		if(selectionListener != null) {
			selectionListener.onSelectionChanged(selectionMode, selectedItems);
		}
	}
	
	protected void removeSelectedConversations() {
		if(selectedPositions.size() > 0) {

			// if the selected conversation was in the list then we need to select a new one later
			boolean selectedWasRemoved = selectedPositions.contains(indexOfConversation(selectedConversation));
			
			// iterate count down so we don't mess up the indexes when we remove items as we go.
			// ex: 0 1 2 3 4 5 we are removing 0 and 4, if we remove 0 first then 
			// 4 won't be at the index we think it is anymore and we will remove the wrong items.
			Collections.sort(selectedPositions);
			for(int x = selectedPositions.size()-1; x >= 0; x--) {
				int pos = selectedPositions.get(x);
				// pos is an int, so this removes by index, not by object.
				conversations.remove(pos);
				notifyItemRemoved(pos);
			}
			
			// if we removed the selected conversation then select the first one in the (if there are any)
			if(selectionEnabled && selectedWasRemoved && conversations.size() > 0) {
				ChatConversation selected = conversations.get(0);
				setSelectedConversation(selected);
				
				// post a message to start this chat
		        EventBusManager.post(new ChatListEvent(selected, false));
			}
		}
	}
	
	/**
	 * Toggle the specified position
	 */
	private void toggleSelection(int position) {
		if(this.selectedPositions.contains(position)) {
			// The cast makes this remove the value; an int argument would remove by index.
			selectedPositions.remove((Integer)position);
		} else {
			selectedPositions.add(position);
		}
		
		// update the item to show the check box
		notifyItemChanged(position);
	}
	
    @Override
    public int getItemCount() {
        return conversations.size();
    }

	/**
	 * Create the view holder for the items 
	 */
	@Override
	public ConversationViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
		View view = LayoutInflater.from(context).inflate(AppResources.Layout.list_chat_item, 
				container, false);	
		return new ConversationViewHolder(view, this);
	}	
	
	/**
	 * Binds a new conversation object to the view
	 */
    @Override
    public void onBindViewHolder(ConversationViewHolder holder, int position) {
		
		// get the item
		ChatConversation conversation = conversations.get(position);
		
		// is the conversation unread
		boolean unread = false;
		if(conversation.hasUnreadMessages()) {
			unread = true;
		}
		
		// set the selected state
		View itemView = holder.itemView;
		if(itemView != null) {
			// Row 0 also shows as selected while the placeholder is shown.
			itemView.setSelected((selectionEnabled && (conversation.equals(selectedConversation) || (position == 0 && placeholderShown))));
		}
		
		// set the title
		if(holder.titleView != null) {
			if(currentParticipant == null) {
				// Fetched lazily in case ChatManager had no participant at construction.
				currentParticipant = ChatManager.getInstance().getCurrentParticipant();
			}
			holder.titleView.setText(conversation.getConversationTitle(currentParticipant));
			holder.titleView.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
		}

		// set the message
		if(holder.messageView != null) {
			holder.messageView.setText(conversation.getLastMessageText());
			holder.messageView.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
		}

		// set the timestamp
		if(holder.timestampView != null) {
			holder.timestampView.setText(conversation.getTimeStamp());
			holder.timestampView.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
		}
		
		// show or hide the checkbox
		if(holder.checkBox != null) {
			holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
			holder.checkBox.setChecked(this.selectedPositions.contains(position));
		}
	}
	
    /**
     * Bind to all of the payloads
     */
    @Override
    public void onBindViewHolder(ConversationViewHolder holder, int position, List payloads) {
		// if there is no payload then do a complete bind
		if(payloads == null || payloads.size() <= 0) {
			onBindViewHolder(holder, position);
		} else {
			if(holder.checkBox != null) {
				
				// set the visibility based on if we are in selection mode
				holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);

				// set the state
				holder.checkBox.setChecked(this.selectedPositions.contains(position));
			}
		}
	}
	
	@Override
	public void onItemClick(View view, int position) {
		Logger.debug(TAG, "View was selected at position " + position);
		
		// get the item at this position
		ChatConversation conversation = getConversation(position);
		
		// if we are in selection mode then toggle the selection state at this index
		if(selectionMode) {
			toggleSelection(position);
			
		} else {

			// update our selected item if it is not a placeholder and not the current open conversation
			if(conversation != null && !conversation.isPlaceholderConversation() && (!selectionEnabled || !conversation.equals(selectedConversation))) {
			
				// remove the placeholder if it was shown
				if(isPlaceholderShown()) {
					removeNewConversationPlaceholder();
				}
					
				setSelectedConversation(conversation);
		        
		        // clear the cached messages of this conversation
		        if(!ChatManager.getInstance().isMessageCacheEnabled())
		        {
		            // Drops cached messages before the open event when caching is disabled.
		            conversation.setMessages(null);
		        }
		        
		        // hide the keyboard
		        KeyboardPaddingHelper.hideKeyboard(view);
		        
		        // post a message to start this chat
		        EventBusManager.post(new ChatListEvent(conversation, false));		
				
				// log this event
				HsAnalytics.logEventWithLabel("chat", "open a chat", "from conversation list");
			}
		}
	}
 
	@Override
	public void onItemLongClick(View view, int position) {
		Logger.debug(TAG, "View was long pressed at position " + position);
		
		// if a new placeholder was showing then remove it and we will start selection mode
		if(placeholderShown) {
			ChatConversation pressed = getConversation(position);
			removeNewConversationPlaceholder();
			position = indexOfConversation(pressed);
			
			// notify that we removed the placeholder so we can select a new convo
			ChatConversation convo = null;
			if(conversations.size() > 0) {
				convo = conversations.get(0);
			}
			// Posts a null conversation when the list is now empty.
			EventBusManager.post(new ChatListEvent(convo, false));
		}
		
		if(position > -1) {
			toggleSelection(position);
		}
		
		// toggleSelection runs first, so the pressed row starts out checked; only enter selection
		// mode, never leave it, from a long press.
		if(!selectionMode) {
			toggleSelectionMode(false);
		}

	}

    @Override
    public long getItemId(int position) {
        return 0;
    }

	
}
