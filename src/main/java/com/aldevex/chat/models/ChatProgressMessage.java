/*
 * Supplies one shared ChatMessage with the fixed progress id, empty text and the current
 * participant as sender, created once at class load.
 */
package com.aldevex.chat.models;

import com.aldevex.chat.ChatManager;

public class ChatProgressMessage extends ChatMessage
{
  private static final String PROGRESS_ID = "progress";
  private static final ChatProgressMessage PROGRESS_MESSAGE = new ChatProgressMessage();

  public static ChatProgressMessage getInstance()
  {
    return PROGRESS_MESSAGE;
  }

  private ChatProgressMessage()
  {
    super(ChatManager.getCurrentParticipant(), "", PROGRESS_ID);
  }
}
