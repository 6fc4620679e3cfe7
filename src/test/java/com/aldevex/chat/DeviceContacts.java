/*
 * Serves an in-memory phone table to code that queries the contacts provider. A test calls
 * install(), then addPhone for each row. The app's queries reach query(), which handles two URIs,
 * number lookups and the phone content URI; any other URI gets null. insert, delete and update
 * throw, so rows come only from addPhone.
 */
package com.aldevex.chat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

/**
 * The device's address book for the chat tests: phone rows (ContactsContract's Phone columns) in
 * an in-memory database, queried with the app's own selection and sort order, and the phone
 * lookup by number. Robolectric has no contacts provider of its own; install() registers this one
 * under the contacts authority.
 */
public class DeviceContacts extends ContentProvider
{
    /**
     * Set in onCreate, which install() runs, so addPhone needs an installed provider.
     */
    private SQLiteDatabase db;

    static DeviceContacts install()
    {
        return Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY).get();
    }

    /** A phone row of a contact; type is a Phone.TYPE_* value. */
    void addPhone(long contactId, String name, String number, int type)
    {
        ContentValues row = new ContentValues();
        row.put(Phone.CONTACT_ID, contactId);
        row.put(Phone.DISPLAY_NAME, name);
        row.put(Phone.HAS_PHONE_NUMBER, 1);
        row.put(Phone.NUMBER, number);
        // The stored form is "+1" and the digits alone: "(541) 555-0100" becomes "+15415550100".
        row.put(Phone.NORMALIZED_NUMBER, "+1" + number.replaceAll("\\D", ""));
        row.put(Phone.TYPE, type);
        db.insert("phones", null, row);
    }

    @Override
    public boolean onCreate()
    {
        // A null path gives an in-memory database, emptied when shutdown closes it.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, " + Phone.CONTACT_ID + " INTEGER, "
                + Phone.DISPLAY_NAME + " TEXT, " + Phone.HAS_PHONE_NUMBER + " INTEGER, " + Phone.NUMBER + " TEXT, "
                + Phone.NORMALIZED_NUMBER + " TEXT, " + Phone.TYPE + " INTEGER, " + Phone.LABEL + " TEXT, "
                + Phone.PHOTO_URI + " TEXT)");
        return true;
    }

    @Override
    public void shutdown()
    {
        db.close();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        if (uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString()))
        {
            // Compares only the last ten digits: "+1 541-555-0100" gives "5415550100", which
            // matches with LIKE "%5415550100"; shorter numbers are used whole.
            String digits = uri.getLastPathSegment().replaceAll("\\D", "");
            String last10 = digits.substring(Math.max(0, digits.length() - 10));
            // The projection is fixed and the caller's projection is ignored; the contact id is
            // renamed _id.
            return db.query("phones", new String[] {Phone.CONTACT_ID + " AS _id", Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI},
                    Phone.NORMALIZED_NUMBER + " LIKE ?", new String[] {"%" + last10}, null, null, null);
        }
        if (uri.equals(Phone.CONTENT_URI))
        {
            // Only an exact match of the phone content URI lands here, with the caller's columns,
            // selection and sort order passed through.
            return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
        }
        return null;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }
}
