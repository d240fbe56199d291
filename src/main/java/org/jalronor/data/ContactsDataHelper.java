/*
 * Lists non-group contacts from the player table of the shared doodledb SQLite file through a
 * private SQLiteOpenHelper. Every construction opens the database and calls onUpgrade itself from
 * DB_VERSION_OLD to DB_VERSION, which tries to add player_name_contact. getAllData then sorts by
 * that column and excludes the current user taken from MyAccount.
 */
package org.jalronor.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.jalronor.common.Tags;
import org.jalronor.model.MyAccount;

public class ContactsDataHelper {
	
	private static final String TAG = ContactsDataHelper.class
			.getSimpleName();

	private static final String _ID = "_id";
	private static final String _AVATAR = "avatar";
	private static final String _PLAYER_NAME = "player_name";
	private static final String _PLAYER_NAME_CONTACT = "player_name_contact";
	private static final String _LASTMESSAGE = "lastmessage";
	private static final String TABLE_NAME = "orgjalronordataPlayer";
	private static final String _PROFILE = "profile";
	private static final String _ISSELECTED = "isSelected";
	private static final String _ISGROUP = "isGroup";
	private static final String _ISANONYMOUS = "isAnonymous";
	private static final String _PRESENCE = "presence";
	private DatabaseOpenHelper openHelper;
	private SQLiteDatabase database;
	/**
	 * Same file name as MainDataHelper and MessageDataHelper, so all three open one database.
	 */
	private static final String DATABASE_NAME = "doodledb";
	private static final int DATABASE_VERSION = Tags.DB_VERSION;
	private static final String _WIDTH = "width";
	private static final String _HEIGHT = "height";
	private static final String _DENSITY = "density";
	
	Context context;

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
					// When the column already exists this throws, and the empty catch swallows it,
					// which lets the constructor call onUpgrade on every run.
					db.execSQL("ALTER TABLE orgjalronordataPlayer ADD COLUMN player_name_contact TEXT");
					Log.d(Tags.DEBUG_DATABASE, "Database updated");
				} catch (Exception e) {

				}
			}
		}
	}

	// init
	public ContactsDataHelper(Context aContext) {
		context = aContext;
		openHelper = new DatabaseOpenHelper(aContext);
		database = openHelper.getWritableDatabase();
		// Called directly with fixed versions, regardless of the version stored in the file.
		openHelper.onUpgrade(database, Tags.DB_VERSION_OLD, Tags.DB_VERSION);
		Log.d(Tags.DEBUG_DATABASE, "Version:"+database.getVersion());	
	}

	/**
	 * The caller owns and must close the returned cursor, which holds rows with isGroup '0' whose
	 * player_name differs from the account name, in ascending player_name_contact order.
	 */
	public Cursor getAllData() {

			String buildSQL = "SELECT *" + " FROM " + TABLE_NAME + " "
					+ "WHERE " + _ISGROUP + " = '0' AND " + _PLAYER_NAME + "!=? "
					+ "ORDER BY " + _PLAYER_NAME_CONTACT
					+ " ASC";

			// String.valueOf turns a null username into the text null rather than a null bind
			// argument.
			return database.rawQuery(buildSQL, new String[] {
					String.valueOf(new MyAccount(context).getUserName()) });

	}
}
