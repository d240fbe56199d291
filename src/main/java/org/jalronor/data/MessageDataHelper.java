/*
 * Reads one conversation from the messages table of the shared doodledb file, where a conversation
 * is every row whose sender or receiver equals the given player. onCreate and onUpgrade do
 * nothing, so this helper creates and changes no tables.
 */
package org.jalronor.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.jalronor.common.Tags;

public class MessageDataHelper {

	private DatabaseOpenHelper openHelper;
	private SQLiteDatabase database;
	
	private static final String DATABASE_NAME = "doodledb";
	private static final int DATABASE_VERSION = Tags.DB_VERSION;
	
	private static final String TABLE_NAME = "orgjalronordataMessages";
	private static final String _SENDER = "sender";
	private static final String _RECEIVER = "receiver";

	private class DatabaseOpenHelper extends SQLiteOpenHelper {

		public DatabaseOpenHelper(Context aContext) {
			super(aContext, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase sqLiteDatabase) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		}
	}

	// init
	public MessageDataHelper(Context aContext) {
		openHelper = new DatabaseOpenHelper(aContext);
		database = openHelper.getWritableDatabase();
	}

	/**
	 * limit is pasted into the SQL text rather than bound, and a negative value means no limit in
	 * SQLite. The caller owns and must close the cursor.
	 */
	public Cursor getAllData(String player, int limit) {

		// The inner query takes the newest limit rows and the outer one restores oldest-first
		// order. With 50 messages and limit 20, messages 31 to 50 come back ascending.
		String buildSQL = "SELECT * FROM " +
				"(SELECT * FROM " +
					"orgjalronordataMessages " +
					"WHERE " +
						_SENDER + " = ? OR " +
						_RECEIVER + "= ? ORDER BY time DESC Limit " + limit +") sub "
				+ "ORDER BY time ASC";

        return database.rawQuery(buildSQL, new String[] { String.valueOf(player), String.valueOf(player) });
	}
	/**
	 * Counts by fetching every matching row, then closes the cursor; a null player becomes the
	 * text null through String.valueOf.
	 */
	public int getAllMessagesCount(String player) {

		String buildSQL = "SELECT * FROM " + TABLE_NAME + " "
				+ "WHERE " + _SENDER  + " = ?" + " OR "
				+ _RECEIVER + "= ?";

		Cursor cursor = database.rawQuery(buildSQL, new String[] { String.valueOf(player), String.valueOf(player) });
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
}
