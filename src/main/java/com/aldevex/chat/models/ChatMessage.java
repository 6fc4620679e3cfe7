/*
 * Holds one chat message: its sender, trimmed text, ids, sent and received times, an optional
 * attached property and a delivery status code that drives an optional status line. Instances
 * cross Android component boundaries as Parcels through CREATOR and writeToParcel, which must read
 * and write the fields in the same order. Static factories build a property-draft entry and a
 * header entry. compareTo orders messages by sent time and puts property drafts last. equals and
 * hashCode match by message id, or by sender id plus text when the id is empty and a sender is
 * set.
 */
package com.aldevex.chat.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.models.ApiModel;
import com.aldevex.search.HomeAnnotation;

import java.util.Calendar;
import java.util.Date;

public class ChatMessage extends ApiModel implements Parcelable, Comparable<ChatMessage>
{
  @SuppressWarnings("unused")
  private static final String TAG = "ChatMessage";

  /**
   * Status codes kept in statusState. SERVER_ERROR and SEND_ERROR make hasError true, and
   * setInternalStatusState supplies a status text only for SENDING and SEND_ERROR.
   */
  public static final int SENDING = 0;
  public static final int DELIVERED = 1;
  public static final int READ = 2;
  public static final int SERVER_ERROR = 3;
  public static final int SEND_ERROR = 4;
  public static final int NONE = 5;


  /**
   * Fixed message ids given to the entries built by getHeaderMessage and getPropertyDraftMessage.
   */
  private static final String MESSAGE_HEADER_ID = "MESSAGE_HEADER_ID";
  private static final String MESSAGE_PROPERTY_ID = "MESSAGE_PROPERTY_ID";
  /**
   * isSystemMessage compares this constant with the sender's getBestIdentifier.
   */
  private static final String HOMESPOTTER_PROFILE_ID = "p:homespotter";

  private ChatParticipant mSender;
  private String mText;
  private Date mSentTime;
  private Date mReceivedTime;
  private ChatProperty mChatProperty;
  private boolean mHasBeenRead;
  private String mMessageId;
  private String mConversationId;
  private boolean mShowStatusMessage;
  private String statusMessage;
  private int statusState;

  private boolean mIsShareAppMessage;

  /**
   * readFromParcel reads fields in exactly the order writeToParcel writes them, so a change to
   * either must be mirrored in the other.
   */
  public static final Parcelable.Creator<ChatMessage> CREATOR = new Parcelable.Creator<ChatMessage>()
  {
    public ChatMessage createFromParcel(Parcel in)
    {
      return readFromParcel(in);
    }

    public ChatMessage[] newArray(int size)
    {
      return newMessageArray(size);
    }

    public ChatMessage readFromParcel(Parcel in)
    {
      ChatParticipant sender = in.readParcelable(ChatParticipant.class.getClassLoader());
      String text = in.readString();
      String messageId = in.readString();
      String conversationId = in.readString();
      long sentMillis = in.readLong();
      // A negative value becomes null, because -1 is what writeToParcel writes for a missing date.
      Date sentTime = sentMillis >= 0 ? new Date(sentMillis) : null;
      long receivedMillis = in.readLong();
      Date receivedTime = receivedMillis >= 0 ? new Date(receivedMillis) : null;
      ChatProperty chatProperty = in.readParcelable(ChatProperty.class.getClassLoader());
      boolean hasBeenRead = in.readByte() == 1;
      boolean isShareAppMsg = in.readByte() == 1;
      boolean showStatusMsg = in.readByte() == 1;
      int statusState = in.readInt();
      String statusMessage = in.readString();

      // If the sent time came back null, the constructor replaces it with the current time, so the
      // message is stamped at unparcelling.
      ChatMessage message = new ChatMessage(sender, text, messageId, conversationId, chatProperty, sentTime, receivedTime);
      message.setHasBeenRead(hasBeenRead);
      message.setIsShareAppMessage(isShareAppMsg);
      message.setShowStatusMessage(showStatusMsg);
      // setInternalStatusState may overwrite the status message for SENDING or SEND_ERROR. The
      // parcelled status message is therefore set afterwards, so the written text is the one kept.
      message.setInternalStatusState(statusState);
      message.setStatusMessage(statusMessage);
      return message;
    }

    public ChatMessage[] newMessageArray(int size)
    {
      return new ChatMessage[size];
    }
  };

  /**
   * Not written to the Parcel, so an unparcelled message is never a header.
   */
  private boolean mIsHeader;

  public ChatMessage(ChatParticipant sender, String text, String messageId)
  {
    this(sender, text, messageId, null, null, null);
  }

  public ChatMessage(ChatParticipant sender, String text, String messageId, Date sentTime)
  {
    this(sender, text, messageId, null, sentTime, null);
  }

  public ChatMessage(ChatParticipant sender, String text, String messageId, Date sentTime, Date receivedTime)
  {
    this(sender, text, messageId, null, sentTime, receivedTime);
  }

  /**
   * In the three constructors taking a ChatProperty, the String argument becomes the message id
   * and the text is empty. Each forwards (sender, "", text, ...) to the six-argument form, whose
   * second and third parameters are text and messageId.
   */
  public ChatMessage(ChatParticipant sender, String text, ChatProperty chatProperty)
  {
    this(sender, "", text, chatProperty, null, null);
  }

  public ChatMessage(ChatParticipant sender, String text, ChatProperty chatProperty, Date sentDate)
  {
    this(sender, "", text, chatProperty, sentDate, null);
  }

  public ChatMessage(ChatParticipant sender, String text, ChatProperty chatProperty, Date sentDate, Date receivedTime)
  {
    this(sender, "", text, chatProperty, sentDate, receivedTime);
  }

  /**
   * The conversation id defaults to the empty string.
   */
  public ChatMessage(ChatParticipant sender, String text, String messageId, ChatProperty chatProperty, Date sentDate, Date receivedTime)
  {
    this(sender, text, messageId, "", chatProperty, sentDate, receivedTime);
  }

  /**
   * Text is trimmed, and null becomes empty. A null sent time becomes the current time, so
   * getSentTime and compareTo see a non-null date unless setSentTime later stores null.
   */
  public ChatMessage(ChatParticipant sender, String text, String messageId, String conversationId, ChatProperty chatProperty, Date sentTime, Date receivedTime)
  {
    mSender = sender;
    mText = text != null ? text.trim() : "";
    mMessageId = messageId;
    mConversationId = conversationId;
    mChatProperty = chatProperty;

    if (sentTime != null)
    {
      mSentTime = sentTime;

    }
    else
    {
      mSentTime = Calendar.getInstance().getTime();
    }

    mReceivedTime = receivedTime != null ? receivedTime : null;
  }

  /**
   * Copies another message's fields into this one, sharing its sender and property references.
   * mIsHeader and mShowStatusMessage are not copied. setStatusState runs before setStatusMessage
   * so that the copied status text replaces the default set for SENDING or SEND_ERROR. A null
   * argument leaves this message unchanged.
   */
  public void clone(ChatMessage msg)
  {
    if (msg != null)
    {
      setSender(msg.getSender());
      setProperty(msg.getProperty());
      setText(msg.getText());
      setMessageId(msg.getMessageId());
      setConversationId(msg.getConversationId());
      setSentTime(msg.getSentTime());
      setReceivedTime(msg.getReceivedTime());
      setHasBeenRead(msg.hasBeenRead());
      setIsShareAppMessage(msg.isShareAppMessage());
      setStatusState(msg.getStatusState());
      setStatusMessage(msg.getStatusMessage());
    }
  }

  /**
   * Resets only the status code, so the status message keeps its previous text. By contrast,
   * setStatusState(SENDING) also sets the text to Sending.
   */
  public void resendMessage()
  {
    statusState = SENDING;
  }

  public String getSenderUuid()
  {
    return mSender != null ? mSender.getParticipantId() : null;
  }

  /**
   * setSenderId, setSenderName, setAvatarUrl and setAvatarResource change the ChatParticipant
   * object itself, so every message holding that same sender sees the change. With no sender they
   * do nothing.
   */
  public void setSenderId(String senderId)
  {
    if (mSender != null)
    {
      mSender.setParticipantId(senderId);
    }
  }

  public String getSenderName()
  {
    return (mSender != null ? mSender.getFullName() : null);
  }

  public void setSenderName(String senderName)
  {
    if (mSender != null)
    {
      mSender.setName(senderName);
    }
  }

  public String getAvatarUrl()
  {
    return mSender != null ? mSender.getAvatarUrl() : "";
  }

  /**
   * Returns false when there is no sender, even though getAvatarResource returns 0 in that case.
   */
  public boolean hasNoAvatarResource()
  {
    return mSender != null && mSender.getAvatarResource() == 0;
  }

  public void setAvatarUrl(String avatarUrl)
  {
    if (mSender != null)
    {
      mSender.setAvatarUrl(avatarUrl);
    }
  }

  public int getAvatarResource()
  {
    return mSender != null ? mSender.getAvatarResource() : 0;
  }

  public void setAvatarResource(int avatarRes)
  {
    if (mSender != null)
    {
      mSender.setAvatarResource(avatarRes);
    }
  }

  public ChatParticipant getSender()
  {
    return mSender;
  }

  public void setSender(ChatParticipant sender)
  {
    mSender = sender;
  }

  public String getText()
  {
    return mText;
  }

  /**
   * Unlike the constructors, this stores the text as given, without trimming or null replacement.
   */
  public void setText(String text)
  {
    mText = text;
  }

  public Date getSentTime()
  {
    return mSentTime;
  }

  public void setSentTime(Date sentTime)
  {
    mSentTime = sentTime;
  }

  public Date getReceivedTime()
  {
    return mReceivedTime;
  }

  public void setReceivedTime(Date receivedTime)
  {
    mReceivedTime = receivedTime;
  }

  public void setHasBeenRead(boolean hasBeenRead)
  {
    mHasBeenRead = hasBeenRead;
  }

  public boolean hasBeenRead()
  {
    return mHasBeenRead;
  }

  public boolean hasProperty()
  {
    return mChatProperty != null;
  }

  public boolean hasPropertyDraft()
  {
    return mChatProperty != null && mChatProperty.isDraft();
  }

  public ChatProperty getProperty()
  {
    return mChatProperty;
  }

  public void setProperty(ChatProperty property)
  {
    mChatProperty = property;
  }

  /**
   * Returns the later of the sent and received times, or whichever one is non-null. For example,
   * sent 10:00 and received 10:05 gives 10:05. Returns null only when both are null.
   */
  public Date getLastActionTime()
  {
    return mReceivedTime == null ? mSentTime : mSentTime == null ? mReceivedTime : mSentTime.after(mReceivedTime) ? mSentTime : mReceivedTime;
  }

  public void setConversationId(String conversationId)
  {
    mConversationId = conversationId;
  }

  public String getConversationId()
  {
    return mConversationId;
  }

  public void setMessageId(String messageId)
  {
    mMessageId = messageId;
  }

  public String getMessageId()
  {
    return mMessageId;
  }

  public void setIsHeader(boolean isHeader)
  {
    mIsHeader = isHeader;
  }

  public boolean isHeader()
  {
    return mIsHeader;
  }

  public void setIsShareAppMessage(boolean isShareAppMessage)
  {
    mIsShareAppMessage = isShareAppMessage;
  }

  public boolean isShareAppMessage()
  {
    return mIsShareAppMessage;
  }

  public void setShowStatusMessage(boolean showStatusMessage)
  {
    mShowStatusMessage = showStatusMessage;
  }

  /**
   * A status line is shown when requested, and also whenever the status is an error, even after
   * setShowStatusMessage(false).
   */
  public boolean showStatusMessage()
  {
    return mShowStatusMessage || hasError();
  }

  public void setStatusState(int status)
  {
    setInternalStatusState(status);
  }

  /**
   * Called by setStatusState and by the parcel creator. DELIVERED, READ, SERVER_ERROR, NONE and
   * any other code leave the status message unchanged.
   */
  void setInternalStatusState(int status)
  {
    statusState = status;

    switch (status)
    {
      case SENDING:
        setStatusMessage("Sending");
        break;
      case SEND_ERROR:
        setStatusMessage("Not Delivered");
        break;
    }
  }

  public int getStatusState()
  {
    return statusState;
  }

  public boolean hasError()
  {
    switch (statusState)
    {
      case SERVER_ERROR:
      case SEND_ERROR:
        return true;
    }
    return false;
  }

  public void setStatusMessage(String statusMessage)
  {
    this.statusMessage = statusMessage;
  }

  public String getStatusMessage()
  {
    return statusMessage;
  }

  /**
   * Returns one ARGB colour int when hasError is true and another for every other state.
   */
  public int getStatusMessageTextColor()
  {
    return hasError() ? 0xffe24a4a : 0xffaaaaaa;
  }

  /**
   * The draft gets MESSAGE_PROPERTY_ID as its message id, empty text and the current time, and it
   * is marked read. compareTo places it after every non-draft message.
   */
  public static ChatMessage getPropertyDraftMessage(ChatParticipant sender, HomeAnnotation homeAnnotation)
  {
    ChatProperty propertyDraft = new ChatProperty(homeAnnotation);
    propertyDraft.setDraft(true);
    ChatMessage newMessage = new ChatMessage(sender, MESSAGE_PROPERTY_ID, propertyDraft, Calendar.getInstance().getTime());
    newMessage.setHasBeenRead(true);

    return newMessage;
  }

  public static ChatMessage getHeaderMessage(String text)
  {
    Calendar cal = Calendar.getInstance();
    // Setting the year to 1 while keeping today's month, day and time makes the header's sent time
    // precede real messages, so it sorts first under compareTo.
    cal.set(Calendar.YEAR, 1);

    ChatMessage headerMessage = new ChatMessage(null, text, MESSAGE_HEADER_ID, cal.getTime());
    headerMessage.setIsHeader(true);

    return headerMessage;
  }

  @Override
  public boolean equals(Object o)
  {
    if (o != null && o instanceof ChatMessage)
    {
      // With an empty id and a sender present, two messages match on sender id and text. Otherwise
      // only the message ids are compared.
      if (TextUtils.isEmpty(mMessageId) && (mSender != null))
      {
        return mSender.getParticipantId().equals(((ChatMessage) o).getSenderUuid()) && mText.equals(((ChatMessage) o).getText());
      }
      return mMessageId.equals(((ChatMessage) o).getMessageId());
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    // Takes the same branch as equals, so messages matched by sender id and text also hash alike.
    if ((TextUtils.isEmpty(mMessageId)) && (mSender != null))
    {
      return mSender.getParticipantId().hashCode() + mText.hashCode();
    }
    else
    {
      return mMessageId.hashCode();
    }
  }

  @Override
  public int compareTo(ChatMessage another)
  {
    // Property drafts sort after every other message and tie with each other. The rest are ordered
    // by sent time, so a message sent at 09:00 comes before one sent at 09:30. Both sent times
    // must be non-null.
    if (hasPropertyDraft() && another.hasPropertyDraft())
    {
      return 0;
    }
    if (hasPropertyDraft())
    {
      return 1;
    }
    if (another.hasPropertyDraft())
    {
      return -1;
    }

    Date sentDate1 = getSentTime();
    Date sentDate2 = another.getSentTime();

    if (sentDate1.after(sentDate2))
    {
      return 1;
    }
    else if (sentDate1.before(sentDate2))
    {
      return -1;
    }
    else
    {
      return 0;
    }
  }

  @Override
  public String toString()
  {
    return "[" + getText() + "] with id [" + getMessageId() + "] from [" + getSender() + "]";
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    // The sender is written with flags 0 and the property with the caller's flags.
    out.writeParcelable(mSender, 0);
    out.writeString(mText);
    out.writeString(mMessageId);
    out.writeString(mConversationId);
    out.writeLong(mSentTime != null ? mSentTime.getTime() : -1L);
    out.writeLong(mReceivedTime != null ? mReceivedTime.getTime() : -1L);
    out.writeParcelable(mChatProperty, flags);
    out.writeByte((byte) (mHasBeenRead ? 1 : 0));
    out.writeByte((byte) (mIsShareAppMessage ? 1 : 0));
    out.writeByte((byte) (mShowStatusMessage ? 1 : 0));
    out.writeInt(statusState);
    out.writeString(statusMessage);
  }

  public boolean isSystemMessage()
  {
    // getBestIdentifier tries the normalized phone, then the email, then the id, and only the
    // chosen one is compared with the profile constant.
    return mSender != null && HOMESPOTTER_PROFILE_ID.equals(mSender.getBestIdentifier());
  }
}
