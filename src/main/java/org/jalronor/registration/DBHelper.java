/*
 * Stores phone numbers in their own SQLite file, each with an uploaded flag. insertContact adds a
 * number as pending, getContactsToUpload returns the numbers still at 0, updateContact sets the
 * flag after a send, and deleteContact removes a number. The number is the primary key, so each
 * number is stored once; getAllContacts returns every stored number whatever its flag.
 */
package org.jalronor.registration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * The phone book's numbers with an upload flag (0 = not yet sent to the server, 1 = sent), kept in
 * its own database file. ContactObserverService fills it, AsyncContactUpload sends and marks it.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "contacts.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_CONTACTS = "contacts";
	private static final String KEY_NUMBER = "number";
	private static final String KEY_UPLOADED = "uploaded";

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_CONTACTS + " (" + KEY_NUMBER + " TEXT PRIMARY KEY, "
				+ KEY_UPLOADED + " INTEGER NOT NULL DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table, so all stored numbers and their flags are lost.
		// Numbers inserted again afterwards start at 0, so they are sent again.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
		onCreate(db);
	}

	/**
	 * Adds a number as not uploaded; a number already in the table keeps its flag. Returns true
	 * when the number was new.
	 */
	public boolean insertContact(String number) {
		ContentValues values = new ContentValues();
		values.put(KEY_NUMBER, number);
		values.put(KEY_UPLOADED, 0);
		// With CONFLICT_IGNORE a duplicate number is a no-op that returns -1 instead of throwing.
		// This is how an already uploaded number keeps its flag of 1.
		return getWritableDatabase().insertWithOnConflict(TABLE_CONTACTS, null, values,
				SQLiteDatabase.CONFLICT_IGNORE) != -1;
	}

	public Set<String> getContactsToUpload() {
		Set<String> contacts = new HashSet<String>();
		// Selection arguments are bound as text; the INTEGER affinity of the column makes SQLite
		// compare the text "0" as the number 0.
		Cursor c = getReadableDatabase().query(TABLE_CONTACTS, new String[]{KEY_NUMBER},
				KEY_UPLOADED + " = ?", new String[]{"0"}, null, null, null);
		// The rows are collected into a HashSet, so the order of the rows is not kept in the
		// result.
		while (c.moveToNext()) {
			contacts.add(c.getString(0));
		}
		c.close();
		return contacts;
	}

	public Set<String> getAllContacts() {
		Set<String> contacts = new HashSet<String>();
		Cursor c = getReadableDatabase().query(TABLE_CONTACTS, new String[]{KEY_NUMBER},
				null, null, null, null, null);
		while (c.moveToNext()) {
			contacts.add(c.getString(0));
		}
		c.close();
		return contacts;
	}

	public void updateContact(String number, int uploaded) {
		ContentValues values = new ContentValues();
		values.put(KEY_UPLOADED, uploaded);
		// A number that is not in the table changes nothing here; update never creates a row.
		getWritableDatabase().update(TABLE_CONTACTS, values, KEY_NUMBER + " = ?", new String[]{number});
	}

	public void deleteContact(String number) {
		getWritableDatabase().delete(TABLE_CONTACTS, KEY_NUMBER + " = ?", new String[]{number});
	}
}
