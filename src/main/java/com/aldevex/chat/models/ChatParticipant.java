/*
 * Describes a chat participant. It holds the name split into first and last, a participant id plus
 * client, alternate and secondary ids, an email, a main phone and a label-to-number map, an avatar
 * given by URL or drawable resource, and agent and visibility flags. It crosses process boundaries
 * as a Parcel through CREATOR and writeToParcel, whose field orders must match, and converts to
 * and from JSON with Gson. equals treats two participants as the same person when their normalized
 * phones, emails or ids agree. getBestIdentifier applies the same phone, email, id priority to
 * pick a single key.
 */
package com.aldevex.chat.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.aldevex.util.PhoneUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ChatParticipant implements Parcelable
{
  protected String firstName;
  protected String lastName;
  protected String participantId;
  protected String email;
  protected String phoneNumber;
  protected String avatarUrl;
  protected int avatarResource;
  protected String clientId;
  protected String alternateId;
  protected String secondaryId;
  /**
   * Maps a label to a number, one number per label, so adding a second number under the same label
   * replaces the first.
   */
  protected Map<String, String> labeledPhones;
  protected boolean isAgent;
  protected boolean isVisible = true;

  public static final Parcelable.Creator<ChatParticipant> CREATOR = new Parcelable.Creator<ChatParticipant>()
  {
    public ChatParticipant createFromParcel(Parcel in)
    {
      return readFromParcel(in);
    }

    public ChatParticipant[] newArray(int size)
    {
      return newParticipantArray(size);
    }

    // Reads fields in exactly the order writeToParcel writes them.
    public ChatParticipant readFromParcel(Parcel in)
    {
      int avatarResource = in.readInt();
      String participantId = in.readString();
      String firstName = in.readString();
      String lastName = in.readString();
      String email = in.readString();
      String phoneNumber = in.readString();
      String avatarUrl = in.readString();
      String secondaryId = in.readString();
      String clientId = in.readString();
      String alternateId = in.readString();


      // readMap fills this fresh map, and setLabeledPhones then copies it into the participant's
      // own map.
      Map<String, String> labeledPhones = new HashMap<String, String>();
      in.readMap(labeledPhones, Map.class.getClassLoader());

      boolean isAgent = in.readInt() == 1;
      boolean isVisible = in.readInt() == 1;
      // A zero avatar resource selects the URL constructor, and any other value selects the
      // resource constructor. The resource constructor leaves avatarUrl null, so getAvatarUrl then
      // returns empty.
      ChatParticipant sender = avatarResource == 0 ? new ChatParticipant(participantId, firstName, lastName, email, phoneNumber, avatarUrl) : new ChatParticipant(participantId, firstName, lastName, email, phoneNumber, avatarResource);
      sender.setClientId(clientId);
      sender.setAlternateId(alternateId);
      sender.setSecondaryId(secondaryId);
      sender.setLabeledPhones(labeledPhones);
      // setIsAgent also sets visibility, so setVisible must follow it to restore the parcelled
      // visibility.
      sender.setIsAgent(isAgent);
      sender.setVisible(isVisible);
      return sender;
    }

    public ChatParticipant[] newParticipantArray(int size)
    {
      return new ChatParticipant[size];
    }
  };

  public ChatParticipant(String id, String name)
  {
    this(id, name, "");
  }

  /**
   * Delegation first stores the whole name as firstName, then splitName replaces it. For example,
   * "Ann Lee Ray" gives first "Ann" and last "Lee Ray".
   */
  public ChatParticipant(String id, String name, String phoneNumber)
  {
    this(id, name, "", "", phoneNumber);
    Pair<String, String> pair = splitName(name);
    firstName = pair.first;
    lastName = pair.second;
  }

  public ChatParticipant(String id, String firstName, String lastName, int avatarResId)
  {
    this(id, firstName, lastName, "", "", avatarResId);
  }

  public ChatParticipant(String id, String firstName, String lastName, String email, String phoneNumber)
  {
    this(id, firstName, lastName, email, phoneNumber, "");
  }

  public ChatParticipant(String id, String firstName, String lastName, String email, String phoneNumber, String avatarUrl)
  {
    this(id, firstName, lastName, email, phoneNumber, "", avatarUrl);
  }

  /**
   * Seeds labeledPhones with the main phone under phoneLabel, or under "Phone" when the label is
   * blank. An empty phone adds nothing. A non-empty phone needs a non-null phoneLabel, because
   * addLabeledPhone trims it.
   */
  public ChatParticipant(String id, String firstName, String lastName, String email, String phoneNumber, String phoneLabel, String avatarUrl)
  {
    participantId = id;
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
    this.phoneNumber = phoneNumber;
    this.avatarUrl = avatarUrl;
    labeledPhones = new HashMap<String, String>();
    addLabeledPhone(phoneLabel, phoneNumber);
  }

  public ChatParticipant(String id, String firstName, String lastName, String email, String phoneNumber, int avatarResId)
  {
    participantId = id;
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
    this.phoneNumber = phoneNumber;
    this.avatarResource = avatarResId;
    labeledPhones = new HashMap<String, String>();
    addLabeledPhone("", phoneNumber);
  }

  public String getParticipantId()
  {
    // A null id reads as empty, which isNewContact, equals and getBestIdentifier rely on.
    return participantId != null ? participantId : "";
  }

  public void setParticipantId(String participantId)
  {
    this.participantId = participantId;
  }

  public String getSecondaryId()
  {
    return secondaryId;
  }

  public void setSecondaryId(String secondaryId)
  {
    this.secondaryId = secondaryId;
  }

  public String getEmail()
  {
    return email;
  }

  public void setEmail(String email)
  {
    this.email = email;
  }

  public String getFormattedPhone()
  {
    return PhoneUtils.formatPhoneNumber(phoneNumber);
  }

  public String getPhoneLabel()
  {
    return getLabelForValue(phoneNumber);
  }

  /**
   * Returns the first label whose number exactly equals phone, with no normalization, or empty
   * when none does. When several labels hold the same number, HashMap iteration order decides.
   */
  public String getLabelForValue(String phone)
  {
    Iterator<Map.Entry<String, String>> it = labeledPhones.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry<String, String> entry = it.next();
      if (entry.getValue().equals(phone))
      {
        return String.valueOf(entry.getKey());
      }
    }
    return "";
  }

  public String getPhoneNumber()
  {
    return phoneNumber;
  }

  private String getNormalizedPhone()
  {
    if (!TextUtils.isEmpty(phoneNumber))
    {
      // Keeps digits and dots, then prefixes 1 when fewer than 11 characters remain. For example,
      // "(555) 123-4567" gives "5551234567" and then "15551234567"; an 11-digit result is left as
      // is.
      String normalized = phoneNumber.replaceAll("[^\\d.]", "");
      if (normalized.length() < 11)
      {
        normalized = "1" + normalized;
      }
      return normalized;
    }
    return "";
  }

  public void setPhoneNumber(String phoneNumber)
  {
    this.phoneNumber = phoneNumber;
  }

  public String getInitials()
  {
    // Returns null unless both names are non-empty. For example, Ann Lee gives AL.
    if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName))
    {
      return firstName.substring(0, 1) + lastName.substring(0, 1);
    }
    return null;
  }

  public String getFullName()
  {
    // Joins the parts with a space and trims, so an empty last name leaves just the first name.
    // String.format renders a null part as the word null.
    return String.format("%s %s", firstName, lastName).trim();
  }

  public String getDisplayName()
  {
    if (!TextUtils.isEmpty(firstName))
    {
      return firstName;
    }
    if (!TextUtils.isEmpty(phoneNumber))
    {
      return phoneNumber;
    }
    return null;
  }

  public void setName(String name)
  {
    // A name that PhoneUtils accepts as a phone number is stored formatted in firstName, with an
    // empty lastName. Any other name is split at its first space.
    if (PhoneUtils.isValidPhoneNumber(name, false))
    {
      firstName = PhoneUtils.formatPhoneNumber(name);
      lastName = "";
    }
    else
    {
      Pair<String, String> pair = splitName(name);
      firstName = pair.first;
      lastName = pair.second;
    }
  }

  public boolean hasFullName()
  {
    if (firstName == null)
    {
      return false;
    }
    // Returns false when firstName holds a phone number, which setName stores for numeric names.
    if (PhoneUtils.isValidPhoneNumber(firstName, false))
    {
      return false;
    }
    return !TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName);
  }

  public String getAvatarUrl()
  {
    return avatarUrl != null ? avatarUrl : "";
  }

  public void setAvatarUrl(String avatarUrl)
  {
    this.avatarUrl = avatarUrl;
  }

  public int getAvatarResource()
  {
    return avatarResource;
  }

  public void setAvatarResource(int avatarResource)
  {
    this.avatarResource = avatarResource;
  }

  public String getClientId()
  {
    return clientId != null ? clientId : "";
  }

  public void setClientId(String clientId)
  {
    this.clientId = clientId;
  }

  public String getAlternateId()
  {
    return alternateId != null ? alternateId : "";
  }

  public void setAlternateId(String alternateId)
  {
    this.alternateId = alternateId;
  }

  /**
   * Replaces the contents of the existing map rather than the reference, so later changes to the
   * argument map don't reach this participant.
   */
  public void setLabeledPhones(Map<String, String> labeledPhones)
  {
    if (this.labeledPhones != null)
    {
      this.labeledPhones.clear();
      this.labeledPhones.putAll(labeledPhones);
    }
  }

  public void addLabeledPhone(String label, String phone)
  {
    if (this.labeledPhones != null && !TextUtils.isEmpty(phone))
    {
      // Blank labels are stored under "Phone".
      this.labeledPhones.put(TextUtils.isEmpty(label.trim()) ? "Phone" : label, phone);
    }
  }

  public Map<String, String> getLabeledPhones()
  {
    return labeledPhones;
  }

  public boolean isAgent()
  {
    return isAgent;
  }

  /**
   * Becoming an agent makes the participant visible, and clearing the flag hides it. Call
   * setVisible afterwards to override this.
   */
  public void setIsAgent(boolean isAgent)
  {
    this.isAgent = isAgent;
    setVisible(isAgent);
  }

  public boolean isVisible()
  {
    return isVisible;
  }

  public void setVisible(boolean visible)
  {
    isVisible = visible;
  }

  /**
   * True for someone the chat server has no profile for yet, such as a person picked from the
   * device's contacts: the id is empty or is the person's own phone number or email.
   */
  public boolean isNewContact()
  {
    String id = getParticipantId();
    return TextUtils.isEmpty(id) || id.equals(email) || id.equals(phoneNumber)
        || (!TextUtils.isEmpty(phoneNumber) && id.equals(PhoneUtils.normalizePhoneNumber(phoneNumber)));
  }

  /**
   * True when the first name is a real name, not the phone number or email standing in for one.
   */
  public boolean hasCustomDisplayName()
  {
    return !TextUtils.isEmpty(firstName) && !PhoneUtils.isValidPhoneNumber(firstName, false) && !firstName.equals(email);
  }

  /**
   * Priority is normalized phone, then email, then id. For example, a participant with no phone
   * but an email returns the email.
   */
  public String getBestIdentifier()
  {
    String identifier = getNormalizedPhone();
    if (!TextUtils.isEmpty(identifier))
    {
      return identifier;
    }
    identifier = getEmail();
    if (!TextUtils.isEmpty(identifier))
    {
      return identifier;
    }
    identifier = getParticipantId();
    if (!TextUtils.isEmpty(identifier))
    {
      return identifier;
    }
    return "";
  }

  public static String toJson(ChatParticipant participant)
  {
    return (new Gson()).toJson(participant);
  }

  /**
   * Returns null after printing the stack trace when Gson reports a syntax error.
   */
  public static ChatParticipant fromJson(String json)
  {
    try
    {
      return (new Gson()).fromJson(json, ChatParticipant.class);
    }
    catch (JsonSyntaxException ex)
    {
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Matches what createTemporary builds: splitName turns "New Message" into first "New" and last
   * "Message", and getFullName joins them back.
   */
  public boolean isTemporaryPlaceholder()
  {
    return "TEMP_MESSAGE".equals(getParticipantId()) && "New Message".equals(getFullName());
  }

  public static ChatParticipant createTemporary()
  {
    return new ChatParticipant("TEMP_MESSAGE", "New Message");
  }

  @Override
  public boolean equals(Object o)
  {
    if (o != null && o instanceof ChatParticipant)
    {
      // A placeholder equals only another placeholder, regardless of phone, email or id.
      if (isTemporaryPlaceholder())
      {
        return isTemporaryPlaceholder() == ((ChatParticipant) o).isTemporaryPlaceholder();
      }
      // Any one shared non-empty key is enough, checked in the order normalized phone, email, id.
      if (!TextUtils.isEmpty(getNormalizedPhone()) && getNormalizedPhone().equals(((ChatParticipant) o).getNormalizedPhone()))
      {
        return true;
      }
      if (!TextUtils.isEmpty(getEmail()) && getEmail().equals(((ChatParticipant) o).getEmail()))
      {
        return true;
      }
      if (!TextUtils.isEmpty(getParticipantId()) && getParticipantId().equals(((ChatParticipant) o).getParticipantId()))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * equals matches on any one of phone, email or id, so only one hash for all agrees with it.
   */
  @Override
  public int hashCode()
  {
    return -1;
  }

  @Override
  public String toString()
  {
    return getFullName() + " (" + getNormalizedPhone() + ")";
  }

  @Override public int describeContents()
  {
    return 0;
  }

  @Override public void writeToParcel(Parcel out, int flags)
  {
    // The order here must match readFromParcel in CREATOR.
    out.writeInt(avatarResource);
    out.writeString(participantId);
    out.writeString(firstName);
    out.writeString(lastName);
    out.writeString(email);
    out.writeString(phoneNumber);
    out.writeString(avatarUrl);
    out.writeString(secondaryId);
    out.writeString(clientId);
    out.writeString(alternateId);
    out.writeMap(labeledPhones);
    out.writeInt(isAgent ? 1 : 0);
    out.writeInt(isVisible ? 1 : 0);
  }

  public static Pair<String, String> splitName(String fullName)
  {
    String firstName = "";
    String lastName = "";
    if (!TextUtils.isEmpty(fullName))
    {
      // Splits at the first space only. "Ann" gives ("Ann", ""), and null or empty gives two empty
      // strings. A leading space yields an empty first name, since " Ann" splits into "" and
      // "Ann".
      String[] nameParts = fullName.split(" ", 2);
      if (nameParts.length > 1)
      {
        firstName = nameParts[0];
        lastName = nameParts[1];
      }
      else if (nameParts.length == 1)
      {
        firstName = nameParts[0];
      }
    }
    return new Pair<String, String>(firstName, lastName);
  }
}
