/*
 * Holds one conversation row's views and forwards taps and long presses on the row to a listener,
 * passing the row's current adapter position. The views are looked up once when the holder is
 * built. The position comes from getAdapterPosition, which RecyclerView reports as -1 while the
 * item is being removed or is not yet laid out.
 */
package com.aldevex.chat.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.aldevex.AppResources;

public class ConversationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

	public interface ConversationClickListener {
		void onItemClick(View view, int position);
		void onItemLongClick(View view, int position);
	}
	
	public TextView titleView;
	public TextView messageView;
	public TextView timestampView;
	public CheckBox checkBox;
	private ConversationClickListener adapter;
	
	public ConversationViewHolder(View itemView, ConversationClickListener adapter) {
		super(itemView);
		
		titleView = (TextView)itemView.findViewById((AppResources.Id.chat_title));
		messageView = (TextView)itemView.findViewById(AppResources.Id.chat_message);
		timestampView = (TextView)itemView.findViewById(AppResources.Id.chat_timestamp);
		// The checkbox uses the platform id, not an app resource id.
		checkBox = (CheckBox)itemView.findViewById(android.R.id.checkbox);
		
		itemView.setOnClickListener(this);
		itemView.setOnLongClickListener(this);
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v) {
		if(this.adapter != null) {
			this.adapter.onItemClick(v, getAdapterPosition());
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if(this.adapter != null) {
			this.adapter.onItemLongClick(v, getAdapterPosition());
		}
		
		// Returning true consumes the long press, so no ordinary click is sent after it.
		return true;
	}

}
