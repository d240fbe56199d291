/*
 * A plain class here, where the library's is an Application subclass that initializes itself in
 * onCreate.
 */
package com.roscopeco.ormdroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for ORMDroid's ORMDroidApplication (not served by any registry), written from this
 * project's calls: initialize(context) opens the database named by the manifest meta-data
 * "ormdroid.database.name". The file is opened without a version, so the app's own
 * SQLiteOpenHelpers (version 8) can share it.
 */
public class ORMDroidApplication {

	private static volatile SQLiteDatabase database;
	private static final Set<String> opened = new HashSet<String>();

	/**
	 * Opens the database once per file; a closed database or another data folder (a new process
	 * or a new test) opens it again and forgets which tables were made. A folder opened before is
	 * not gone back to: a context that outlived its test (a receiver still registered) keeps the
	 * current file, as one process keeps one data folder.
	 */
	public static synchronized void initialize(Context context) {
		String name;
		try {
			name = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("ormdroid.database.name");
		} catch (Exception e) {
			throw new IllegalStateException("meta-data ormdroid.database.name is missing", e);
		}
		String path = context.getDatabasePath(name).getPath();
		if (database != null && database.isOpen() && opened.contains(path) && !path.equals(database.getPath()))
			return;
		if (database == null || !database.isOpen() || !path.equals(database.getPath())) {
			database = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
			opened.add(path);
			Entity.forgetTables();
		}
	}

	static SQLiteDatabase getDatabase() {
		SQLiteDatabase db = database;
		if (db == null)
			throw new IllegalStateException("ORMDroidApplication.initialize was not called");
		return db;
	}

	static boolean isInitialized() {
		SQLiteDatabase db = database;
		return db != null && db.isOpen();
	}
}
