/*
 * Started service that mirrors the phone book's numbers into DBHelper. onCreate registers a
 * ContentObserver on the whole contacts authority and runs a first scan. Every change notification
 * runs another scan. Each scan reads and normalizes on a new thread, then adds and removes rows
 * under a class-wide lock, so overlapping scans cannot interleave their writes. Only
 * observer-triggered scans may upload, and only when a row was new and the user is registered.
 */
package org.jalronor.registration;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.HashSet;
import java.util.Set;

import org.jalronor.tapurtupur.MainActivity;

/**
 * Copies the phone book's numbers into DBHelper and keeps the table current: a ContentObserver on
 * the contacts provider rescans after every change. Numbers are stored in E.164 (the form the
 * server and the XMPP user names use) where libphonenumber can parse them. Numbers added while the
 * app is registered are uploaded at once.
 */
public class ContactObserverService extends Service {
	private static final String log_tag = "at3_registration";
	private DBHelper dbHelper;
	private ContentObserver observer;

	@Override
	public void onCreate() {
		super.onCreate();
		dbHelper = new DBHelper(this);
		// A Handler made in onCreate binds to the main thread, so onChange runs there; the scan
		// then moves its work to its own thread.
		observer = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				scan(true);
			}
		};
		// With descendants included, any change under the contacts authority, even one that
		// touches no number, triggers a full rescan.
		getContentResolver().registerContentObserver(ContactsContract.AUTHORITY_URI, true, observer);
		// The first scan never uploads, even when it adds rows.
		scan(false);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// After the system kills the service it may restart it, and the new onCreate scans again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(observer);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Reads the phone book on a background thread: new numbers are added as not uploaded, numbers
	 * no longer in the phone book are removed.
	 */
	private void scan(final boolean uploadNew) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Set<String> numbers = readPhoneBook();
				// null: the phone book could not be read, keep the table as it is
				if (numbers == null)
					return;
				boolean added = false;
				// Locking the class rather than the instance also shuts out scans from another
				// instance of the service.
				synchronized (ContactObserverService.class) {
					for (String number : numbers) {
						// A true result marks at least one number as new, which is what lets an
						// upload start.
						if (dbHelper.insertContact(number))
							added = true;
					}
					// Removal compares stored strings, so normalize must yield the same text for a
					// number on every scan, or rows would be dropped and added again.
					for (String number : dbHelper.getAllContacts()) {
						if (!numbers.contains(number))
							dbHelper.deleteContact(number);
					}
				}
				Log.d(log_tag, "Phone book scanned: " + numbers.size() + " numbers");
				if (uploadNew && added && isRegistered() && MainActivity.dbHelper != null)
					new AsyncContactUpload(getApplicationContext(), "1");
			}
		}).start();
	}

	private Set<String> readPhoneBook() {
		Cursor c = null;
		try {
			c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
			if (c == null)
				return null;
			String region = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
					.getString(MainActivity.region_code_key, "BD");
			Set<String> numbers = new HashSet<String>();
			while (c.moveToNext()) {
				String number = c.getString(0);
				if (number != null && !number.trim().equals(""))
					numbers.add(normalize(number.trim(), region));
			}
			return numbers;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (c != null)
				c.close();
		}
	}

	private static String normalize(String number, String region) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			// Example: with region "US", "(202) 555-0100" becomes "+12025550100".
			return phoneUtil.format(phoneUtil.parse(number, region), PhoneNumberUtil.PhoneNumberFormat.E164);
		} catch (NumberParseException e) {
			// Text that cannot be parsed is stored exactly as the phone book has it.
			return number;
		}
	}

	/**
	 * Registered means a number and a password are stored (the upload carries the number).
	 */
	private boolean isRegistered() {
		SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// Both values must be non-empty; CodeSubmission writes the password, and the number is
		// read from MainActivity.number_key.
		return !prefs.getString(MainActivity.number_key, "").equals("")
				&& !prefs.getString("password", "").equals("");
	}
}
