/*
 * Wraps a ContentResolver for a single lookup: a PhoneLookup query by number that returns the
 * first match's display name.
 */
package org.jalronor.registration;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Looks numbers up in the phone book.
 */
public class ContactManager {
	private ContentResolver resolver;

	public ContactManager(ContentResolver resolver) {
		this.resolver = resolver;
	}

	/**
	 * The phone book's display name for the number, or "" when the number is not in it.
	 */
	public String getContactName(String number) {
		// Empty input skips the query.
		if (number == null || number.equals(""))
			return "";
		String name = "";
		Cursor c = null;
		try {
			// Uri.encode keeps characters such as "+" or "#" from breaking the lookup path.
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			c = resolver.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
			// Only the first row is read; when several contacts share the number, whichever the
			// provider lists first wins.
			if (c != null && c.moveToFirst()) {
				String found = c.getString(0);
				if (found != null)
					name = found;
			}
		} catch (Exception e) {
			// Any failure, such as a missing contacts permission, is logged, and the result stays
			// "".
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return name;
	}
}
