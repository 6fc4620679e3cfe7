/*
 * Reads the Android contacts provider to build and complete ChatParticipant objects.
 * searchContacts queries phone-number rows, filtered by a name or a normalized number. It turns
 * each row with a valid number into a participant, optionally merging all numbers of one contact
 * into a single participant keyed by contact id. fillParticipantFromContacts looks up a
 * participant's number through PhoneLookup and fills in name, avatar, email and number.
 * lookupDisplayName and getProfileNameParts resolve names through queryDisplayName and
 * readFirstNonMeValue, which also closes the cursor. Every public method except
 * getProfileNameParts first checks READ_CONTACTS (getContacts through searchContacts) and falls
 * back to an empty list, the participant's own details or the formatted number when it is denied.
 */
package com.aldevex.chat;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Pair;

import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.util.PermissionHelper;
import com.aldevex.util.PhoneUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactLookup {
    private static final String TAG = "b";

    /**
     * An empty query leaves the selection null and maxRows at -1, so every contact row is read;
     * dedup on means each contact yields one participant carrying all its valid numbers.
     */
    public static List<ChatParticipant> getContacts(Context c) {
        return searchContacts(c, "", true);
    }

    /**
     * Searches the phone contacts by name or number. When a query is given,
     * the search stops after a small number of matching rows. When dedup is
     * set, further numbers of the same contact are added to one participant.
     *
     * @param c context used to access the contacts provider
     * @param query name or number to search for, or empty for all contacts
     * @param dedup whether to merge rows of the same contact
     * @return the matching participants
     */
    public static List<ChatParticipant> searchContacts(Context c, String query, boolean dedup) {
        try {
            PermissionHelper.requirePermissions(new String[]{android.Manifest.permission.READ_CONTACTS});
        } catch (PermissionDeniedException e) {
            // Without the permission the caller gets an empty, mutable list rather than null, so
            // results can be iterated without a check.
            return new ArrayList<>();
        }
        // Maps a contact id to the first participant built for it; it is only filled when dedup is
        // set, and later rows of that contact add their numbers to it. The list keeps creation
        // order, which follows the DISPLAY_NAME ascending sort.
        HashMap<String, ChatParticipant> contactsById = new HashMap<>();
        List<ChatParticipant> contacts = new ArrayList<>();
        // -1 means no row limit; only a non-empty query lowers it to 10.
        int maxRows = -1;
        String[] proj = new String[] {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI
        };
        String selection = null;
        String selectionArgs[] = null;
        if (!TextUtils.isEmpty(query)) {
            String filterColumn = "display_name";
            String filterValue = query;
            // isNameQuery picks the column: "555-12" is treated as a number and matched against
            // NORMALIZED_NUMBER in normalized form, while "Ann" or "+1555" (the plus is not a
            // digit) are matched against display_name as typed.
            if (!isNameQuery(query)) {
                filterColumn = ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER;
                filterValue = PhoneUtils.normalizePhoneNumber(query);
            }
            selection = filterColumn + " like ?";
            // The wildcards make this a substring match, so "ann" also matches "Joanna"; the value
            // goes in as a bound argument instead of being concatenated into the selection.
            selectionArgs = new String[]{"%" + filterValue + "%"};
            maxRows = 10;
        }
        Cursor cursor = null;
        int rowCount = 0;
        try {
            // Sorting by display name means that, with a limit, the rows kept are the first ones
            // in name order.
            cursor = c.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, proj, selection, selectionArgs, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME+" ASC");
            if (cursor.getCount() > 0) {
                // Column indexes are resolved once here and reused for every row of the loop.
                int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int idIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int phoneTypeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                int labelIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
                int hasPhoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER);
                int photoIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);
                while (cursor.moveToNext()) {
                    // Rows whose contact has no phone number are skipped entirely and do not count
                    // towards the row limit.
                    if (Integer.parseInt(cursor.getString(hasPhoneIndex)) > 0) {
                        String contactId = cursor.getString(idIndex);
                        String fullName = cursor.getString(nameIndex);
                        String phoneNumber = cursor.getString(phoneIndex);
                        String photoUri = cursor.getString(photoIndex);
                        String typeLabel = cursor.getString(labelIndex);
                        int type = cursor.getInt(phoneTypeIndex);
                        // getTypeLabel turns the numeric phone type into a readable label, using
                        // the stored LABEL text for a custom type.
                        typeLabel = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(c.getResources(), type, typeLabel);
                        // A number that fails validation creates no participant and adds nothing
                        // to an existing one.
                        if (PhoneUtils.isValidPhoneNumber(phoneNumber, true)) {
                            // From here on the formatted number is used; the constructor gets both
                            // its normalized form and the formatted form.
                            phoneNumber = PhoneUtils.formatPhoneNumber(phoneNumber);
                            ChatParticipant participant;
                            // Without dedup every row becomes its own participant, so a contact
                            // with two numbers appears twice; with dedup only the first row seen
                            // for an id creates one.
                            if (!dedup || !contactsById.containsKey(contactId)) {
                                // splitName divides the full name into two parts, passed as the
                                // participant's two name fields.
                                Pair<String, String> names = ChatParticipant.splitName(fullName);
                                participant = new ChatParticipant(
                                        PhoneUtils.normalizePhoneNumber(phoneNumber),
                                        names.first,
                                        names.second,
                                        "",
                                        phoneNumber,
                                        typeLabel,
                                        photoUri
                                );
                                if (dedup) {
                                    contactsById.put(contactId, participant);
                                }
                                contacts.add(participant);
                            } else {
                                // A later row of an already seen contact adds its labeled number
                                // to the existing participant instead of adding a new list entry.
                                participant = contactsById.get(contactId);
                                participant.addLabeledPhone(typeLabel, phoneNumber);
                            }
                        }
                        // The limit counts rows with a phone number, valid or not, rather than
                        // participants. With a limit of 10, the break comes after the 11th such
                        // row, because the pre-increment makes rowCount 11 before 10 < 11 holds.
                        if (maxRows > -1 && maxRows < ++rowCount) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during the query or loop is only printed, and the participants
            // gathered so far are returned.
            e.printStackTrace();
        } finally {
            // Runs on every path, including the row-limit break and exceptions, so the cursor is
            // released exactly once.
            if (cursor != null)
                cursor.close();
        }
        return contacts;
    }
    
    /**
     * True unless the query is a digit followed only by digits and dashes; for example "0711-55"
     * counts as a number, "Bob" as a name, and null gives false.
     */
    private static boolean isNameQuery(String query) {
        return query != null && !query.matches("\\d[\\d-]*");
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static ChatParticipant fillParticipantFromContacts(Context c, ChatParticipant participant) {
        ChatParticipant fullParticipant = participant;
        String email = participant.getEmail(), phoneNumber =  participant.getPhoneNumber();
        try {
            PermissionHelper.requirePermissions(new String[]{android.Manifest.permission.READ_CONTACTS});
        } catch (PermissionDeniedException e) {
            if (!TextUtils.isEmpty(phoneNumber)) {
                // On a denied permission the name is set to the phone number, or failing that to
                // the email, even if a name was already present.
                participant.setName(phoneNumber);
            } else if (!TextUtils.isEmpty(email)) {
                participant.setName(email);
            }
            if (!TextUtils.isEmpty(email) && TextUtils.isEmpty(participant.getEmail())) {
                participant.setEmail(email);
            }
            return participant;
        }
        ContentResolver resolver = c.getContentResolver();
        Cursor cursor;
        if (PhoneUtils.isValidPhoneNumber(phoneNumber, true)) {
            // Uri.encode escapes characters such as '+' and spaces so the whole number forms one
            // path segment of the filter URI.
            Uri lookupUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumber)
                    );
            cursor = resolver.query(
                    lookupUri,
                    new String[]{
                            ContactsContract.PhoneLookup._ID,
                            ContactsContract.PhoneLookup.DISPLAY_NAME,
                            ContactsContract.PhoneLookup.NUMBER,
                            ContactsContract.PhoneLookup.PHOTO_URI,
                    },
                    null, null, null);
            // fillParticipant reads only the first matching row and closes the cursor.
            fullParticipant = fillParticipant(cursor, participant);
        }
        return fullParticipant;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static ChatParticipant fillParticipant(Cursor cursor, ChatParticipant participant) {
        String email = participant.getEmail(), phoneNumber =  participant.getPhoneNumber();
        String displayName = null, photoUrl = null;
        // The query gives null when no contacts provider answers; the participant then keeps its
        // own details.
        if (cursor != null && cursor.moveToFirst()) {
            displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            photoUrl = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
            if (TextUtils.isEmpty(phoneNumber))
                phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.NUMBER));
        }
        if (TextUtils.isEmpty(participant.getFullName())) {
            if (!TextUtils.isEmpty(displayName)) {
                participant.setName(displayName);
            } else if (!TextUtils.isEmpty(phoneNumber)) {
                participant.setName(phoneNumber);
            } else if (!TextUtils.isEmpty(email)) {
                participant.setName(email);
            }
        }
        if (!TextUtils.isEmpty(photoUrl)) {
            participant.setAvatarUrl(photoUrl);
        }
        if (!TextUtils.isEmpty(email) && TextUtils.isEmpty(participant.getEmail())) {
            participant.setEmail(email);
        }
        if (!TextUtils.isEmpty(phoneNumber) && TextUtils.isEmpty(participant.getPhoneNumber())) {
            participant.setPhoneNumber(phoneNumber);
        }
        // The cursor is closed here, so the caller must not read from it afterwards.
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return participant;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static String[] getProfileNameParts(Context c) {
        String[] fullName = null;
        String DATA = "data";
        String[] projection = new String[]{ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        Uri uri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, DATA);
        Cursor cursor = c.getContentResolver().query(uri, projection, ContactsContract.Contacts.Data.MIMETYPE + "=? OR " + ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=?", new String[]{
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
        }, null);
        if (cursor != null) {
            // The loop ends as soon as one row has set fullName.
            while (cursor.moveToNext() && fullName == null) {
                String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Data.MIMETYPE));
                switch (mimeType) {
                    case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                        String first = cursor.getString(
                                cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                        String last = cursor.getString(
                                cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                        fullName = new String[]{
                                first == null ? "" : first,
                                last == null ? "" : last,
                        };
                        break;
                    case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                        // Only look up the name if one wasn't reported in the profile query
                        String number = PhoneUtils.formatPhoneNumber(
                                cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                        String displayName = lookupDisplayName(c, number);
                        // lookupDisplayName falls back to the formatted number when no name is
                        // found, so a result equal to the number is treated as no name; fullName
                        // stays null and the next row is tried.
                        if (!number.equals(displayName)) {
                            fullName = new String[]{displayName};
                        }
                        break;
                }
            }
            // Closed whether the loop ended early or ran out of rows.
            cursor.close();
        }
        return fullName;
    }

    /**
     * Falls back to the formatted number both when the permission is denied and when no name other
     * than "Me" is found.
     */
    public static String lookupDisplayName(Context c, String phoneNumber) {
        String ret = null;
        try {
            PermissionHelper.requirePermissions(new String[]{android.Manifest.permission.READ_CONTACTS});
        } catch (PermissionDeniedException e) {
            return PhoneUtils.formatPhoneNumber(phoneNumber);
        }
        Uri lookup = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
        lookup = Uri.withAppendedPath(
                lookup,
                Uri.encode(phoneNumber)
                );
        String rawDisplayName = queryDisplayName(c, lookup);

        if (rawDisplayName != null) {
            ret = rawDisplayName;
        }

        if (ret == null) {
            ret = PhoneUtils.formatPhoneNumber(phoneNumber);
        }
        return ret;
    }

    /**
     * Queries contacts for a display name with the provided lookup URI.
     * @param c context used to access the contacts provider
     * @param uri lookup URI to query
     * @return the matched display name or null if it could not be determined
     */
    private static String queryDisplayName(Context c, Uri uri) {
        String[] proj = {
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME };
        // The query result goes straight to readFirstNonMeValue, which handles a null cursor and
        // closes it.
        Cursor cursor = c.getContentResolver().query(uri, proj, null, null, null);
        return readFirstNonMeValue(cursor, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
    }


    /**
     * Gets the first value in a column from the provided cursor that is not
     * "Me", or null if there is none or the cursor is null. Closes the cursor.
     * @param cursor contact cursor to read from
     * @param column column name for the value to be retrieved
     * @return the first non-Me value, or null
     */
    private static String readFirstNonMeValue(Cursor cursor, String column) {
        // Exact, case-sensitive comparison: rows "Me" then "Ann" give "Ann", while a cursor
        // holding only "Me" gives null.
        if (cursor == null)
            return null;
        String value = null;
        while (cursor.moveToNext() && value == null) {
            String rawValue = cursor.getString(cursor.getColumnIndex(column));
            if (!rawValue.equals("Me")) {
                value = rawValue;
            }
        }
        if (!cursor.isClosed())
            cursor.close();
        return value;
    }
}
