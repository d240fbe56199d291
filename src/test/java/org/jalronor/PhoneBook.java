/*
 * Answers contact queries for the app under the contacts authority from a static number-to-name
 * map, so tests can add contacts without a device database. query() serves both full listings and
 * phone-lookup URIs from that map, and the write operations do nothing. install() must run first
 * in each test: it drops entries left by earlier tests and registers the provider, and add() then
 * fills the map and tells observers.
 */
package org.jalronor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

/** The device's contacts provider: phone numbers with names, as the phone book app keeps them. */
public class PhoneBook extends ContentProvider {
	/**
	 * Keyed by number, so adding a number twice replaces its name; insertion order keeps rows in
	 * the order they were added.
	 */
	private static final Map<String, String> NAMES = new LinkedHashMap<>();

	/** Installs an empty phone book on this test's device. */
	public static void install() {
		// The map is static and outlives each test, so it is emptied here.
		NAMES.clear();
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
	}

	public static void add(String name, String number) {
		NAMES.put(number, name);
		// Notifies observers of the contacts URI, so screens watching the address book reload.
		RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// A null projection falls back to the number and display-name columns.
		String[] columns = projection != null ? projection : new String[] { Phone.NUMBER, Phone.DISPLAY_NAME };
		MatrixCursor rows = new MatrixCursor(columns);
		// Lookup URIs end with the number looked up; only an entry whose key equals that segment
		// exactly is returned, with no normalising of formats.
		boolean lookup = uri.toString().startsWith(PhoneLookup.CONTENT_FILTER_URI.toString());
		for (Map.Entry<String, String> e : NAMES.entrySet()) {
			if (lookup && !e.getKey().equals(uri.getLastPathSegment()))
				continue;
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++)
				row[i] = columns[i].equals(Phone.NUMBER) ? e.getKey() : e.getValue();
			rows.addRow(row);
		}
		return rows;
	}

	@Override
	public boolean onCreate() {
		// True reports that the provider loaded.
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
