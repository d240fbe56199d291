/*
 * Reads one contact row from the content provider URI during construction and caches its display
 * name, its phone number with spaces removed and its photo URI; the getters return those cached
 * values.
 */
package org.jalronor.network;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactInfo {

    private Uri photo_uri;
    private String name;
    private String number;
    private String email;
    private Activity activity;
    private Uri uriContact;

    public ContactInfo(Activity activity, Uri uriContact) {
        this.activity = activity;
        this.uriContact = uriContact;
        fetchContactInfo();
    }

    private void fetchContactInfo() {
        Cursor cursorID = activity.getContentResolver().query(uriContact, null,
                null, null, null);
        // Only the first row is read; with no rows every field stays null.
        if (cursorID.moveToFirst()) {
            name = cursorID
                    .getString(cursorID
                            .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            // Only spaces are stripped, so "12 34 56" becomes "123456".
            number = cursorID
                    .getString(cursorID
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                    .replaceAll(" ", "");

            try {
                photo_uri = Uri.parse(cursorID.getString(cursorID.getColumnIndex(ContactsContract.Data.PHOTO_URI)));
            } catch (NullPointerException e) {
                photo_uri = null;
            }
        }
        cursorID.close();
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Uri getImageUri() {
        return photo_uri;
    }

    public String toString() {
        return " " + name + "\n " + number;
    }
}
