/*
 * Reads the chat list from the shared doodledb SQLite file: players joined to their last message.
 * Each construction opens the database and calls onUpgrade itself with fixed versions, which tries
 * to add gender, relationshipStatus and dob to the profile table.
 */
package org.jalronor.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.jalronor.common.Tags;

public class MainDataHelper {

	private static final String TABLE_NAME_PROFILE = "orgjalronordataProfile";
	private static final String TABLE_NAME = "orgjalronordataPlayer";
	private static final String MESSAGE_TABLE_NAME = "orgjalronordataMessages";

	private DatabaseOpenHelper openHelper;
	private SQLiteDatabase database;
	private static final String DATABASE_NAME = "doodledb";
	private static final int DATABASE_VERSION = Tags.DB_VERSION;

	private class DatabaseOpenHelper extends SQLiteOpenHelper {

		public DatabaseOpenHelper(Context aContext) {
			super(aContext, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase sqLiteDatabase) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(Tags.DEBUG_DATABASE, "Old Version:"+oldVersion);
			Log.d(Tags.DEBUG_DATABASE, "New Version:"+newVersion);
			if(newVersion>oldVersion){
				try {					
					// The three statements share one try, so the first failure, such as gender
					// already existing, skips the rest; the exception is only printed.
					db.execSQL("ALTER TABLE orgjalronordataProfile ADD COLUMN gender TEXT");
					db.execSQL("ALTER TABLE orgjalronordataProfile ADD COLUMN relationshipStatus TEXT");
					db.execSQL("ALTER TABLE orgjalronordataProfile ADD COLUMN dob TEXT");
					Log.d(Tags.DEBUG_DATABASE, "Database updated");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// init
	public MainDataHelper(Context aContext) {
		openHelper = new DatabaseOpenHelper(aContext);
		database = openHelper.getWritableDatabase();
		openHelper.onUpgrade(database, Tags.DB_VERSION_OLD, Tags.DB_VERSION);
		Log.d(Tags.DEBUG_DATABASE, "Version:"+database.getVersion());
	}

	/**
	 * The left join keeps groups that have no last message; those get a null time, which SQLite
	 * sorts last under DESC. The caller owns and must close the cursor.
	 */
	public Cursor getAllData() {

		// using rawquery
		String buildSQL = "SELECT * "
				+ "FROM orgjalronordataPlayer dp " +
				"left join orgjalronordataMessages dm "
				+ "on dp.lastmessage = dm._id "
				+ "WHERE isGroup = '1' or lastmessage is not null "
				+ "ORDER BY time DESC";

		return database.rawQuery(buildSQL, null);
	}

}
