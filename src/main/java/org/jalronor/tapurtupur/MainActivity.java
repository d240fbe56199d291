/*
 * Serves as the start screen that prepares app-wide state, starts background registration work and
 * forwards the user to the next screen. onCreate runs init, which opens the package-named
 * preferences and a DBHelper and then uses the stored number, password and GCM values to pick
 * among GCM registration, code submission, GCM id posting and the premium-feature fetch. The
 * static accessors all read that same preferences object, so they depend on init having run.
 * onResume then leaves for Main when XMPP is connected, opens RegistrationActivity, or waits for
 * "my-event" broadcasts that choose the next screen.
 */
package org.jalronor.tapurtupur;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.roscopeco.ormdroid.ORMDroidApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jalronor.data.MainDataHelper;
import org.jalronor.defines.Final;
import org.jalronor.defines.MyLocal;
import org.jalronor.defines.Xmpp;
import org.jalronor.model.MyAccount;
import org.jalronor.registration.AsyncContactUpload;
import org.jalronor.registration.AsyncPostGcmIdTask;
import org.jalronor.registration.AsyncPremiumFeatureInfoManager;
import org.jalronor.registration.CodeSubmission;
import org.jalronor.registration.ContactObserverService;
import org.jalronor.registration.DBHelper;
import org.jalronor.registration.RegistrationActivity;
import org.jalronor.services.MasterService;
import org.jalronor.services.MyService;

public class MainActivity extends Activity {
	/**
	 * Preference keys read and written through mPrefs by init and the static accessors below.
	 */
	public static final String gcm_id = "gcm_id";
	public static final String gcm_status = "gcm_status";
	public static final String number_key = "reg_user_number";
	public static final String region_code_key = "region_code";
	public static final String SUBSCRIPTION_STATUS = "subscribed";
	public static final String last_subscription_date = "last_subscription_date";
	public static final String last_app_version_key = "last_app_version";
	/**
	 * Assigned only in init; until a MainActivity has been created it is null and every preference
	 * accessor here throws NullPointerException.
	 */
	private static SharedPreferences mPrefs;
	public static final String PREMIUM_FEAT_DOODLE = "doodle";
	public static final String PREMIUM_FEAT_LOCATION_SHARE = "location_share";
	public static final String log_tag = "at3_registration";

	/**
	 * Set in onCreate only after init returns, so code reached from init still sees the previous
	 * value or null.
	 */
	public static MainActivity mainactivity;

	MyService myservice;
	SharedPreferences preference;
	MyApplication app;
	MyAccount myaccount;

	/**
	 * Active only between onResume, which registers it for "my-event" when an account and user
	 * number exist, and onPause. The "message" extra decides the route: "disconnected" with an
	 * authenticated account, "connected" with a profile, or "terminating" open Main, and the first
	 * two also close this screen. "connected" without a profile opens the profile editor, and any
	 * other text shows a failure toast and closes the screen.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
			String message = intent.getStringExtra("message");
			// A "disconnected" message for an account that is not authenticated matches none of
			// the earlier branches and ends in the failure toast.
			if (message.equalsIgnoreCase("disconnected")
					&& myaccount.isAuthenticated()) {
				startActivity(new Intent(MainActivity.this, Main.class));
				finish();
			} else if (message.equalsIgnoreCase("connected")) {
				if (myaccount.getMyProfile() == null)
					startActivity(new Intent(MainActivity.this,
							EditProfileActivityNew.class));
				else {
					startActivity(new Intent(MainActivity.this, Main.class));
					finish();
				}
			} else if (message.equals("terminating"))
				startActivity(new Intent(MainActivity.this, Main.class));
			else {
				Toast.makeText(MainActivity.this, "Unable to authenticate",
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};
	/**
	 * Created in init and shared statically.
	 */
	public static DBHelper dbHelper;

	/** The launcher's instance once the system has created it, else null. */
	public static MainActivity getInstance() {
		return mainactivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Locale and the no-title window feature are set before the layout is inflated;
		// requestWindowFeature must come before setContentView or Android throws.
		MyLocal.setLocale(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ORMDroidApplication.initialize(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// init opens mPrefs, so the steps below and any static accessor they reach can read
		// preferences.
		init();
		mainactivity = this;
		myservice = new MyService(this);
		new MainDataHelper(this);
		myaccount = new MyAccount(this);
		// Getting screen width and height
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Height and width in pixels and density in dpi go into static Final fields, overwritten
		// each time this screen is created.
		Final.mHeight = displaymetrics.heightPixels;
		Final.mWidth = displaymetrics.widthPixels;
		Final.mDensity = displaymetrics.densityDpi;
	}

	private void init() {
		// Private preferences file named after the package, reopened on every creation and shared
		// by all the static accessors.
		mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		dbHelper = new DBHelper(this);

		// First thing, send all your contact data to master server.
		// Start the service
		startService(new Intent(getApplicationContext(),
				ContactObserverService.class));
		// Contact upload starts on every launch once the account is registered.
		if (hasPassword())
			new AsyncContactUpload(MainActivity.this, "0");

		try {
			// GCM registration starts when no number is stored, or when the stored version differs
			// from the installed versionName: "" against "1.3" on a first run, or "1.2" against
			// "1.3" after an update. With an empty number the short-circuit skips the version
			// lookup.
			if (getUserNumber().equals("")
					|| !getLastAppVersion().equals(getCurrentAppVersion()))
				new AsyncGcmRegistration(MainActivity.this);
			// The remaining steps run only for a registered number, in order: code submission
			// while no password exists, then GCM id posting, then the premium feature query.
			if (!getUserNumber().equals("")) {
				// This panel checks every time is all the condition in
				// sequencial fashion is satisfied
				if (!hasPassword()) {
					new CodeSubmission(MainActivity.this, getUserNumber());
				}
				// With a password but either no stored GCM id or a false status, the id is posted
				// again on this launch.
				if (hasPassword()
						&& (mPrefs.getString(gcm_id, "").equals("")
						|| mPrefs.getBoolean(gcm_status, false) == false)) {
					new AsyncPostGcmIdTask(getApplicationContext(),
							getUserNumber());
					// Post the gcm id
				}
				// The premium query needs only a stored id or a true status, not a password.
				if (!mPrefs.getString(gcm_id, "").equals("")
						|| mPrefs.getBoolean(gcm_status, false)) {
					// Get information about all premium features
					new AsyncPremiumFeatureInfoManager(getApplicationContext(),
							getUserNumber(), "GET", "", 0).execute();
				}
			}

		} catch (PackageManager.NameNotFoundException e) {
			// Only the version lookup throws this, and it runs before every other step in the
			// block, so a failure skips all of them.
			e.printStackTrace();
		}
	}

	public static String getRegionCode() {
		// Falls back to "BD" when no region code has been stored.
		return mPrefs.getString(region_code_key, "BD");
	}

	public static String getUserNumber() {
		return mPrefs.getString(number_key, "");
	}

	public static String getLastSubscriptionDate() {
		return mPrefs.getString(last_subscription_date, "");
		// In order to find out if the user is subscribed or not, we will have
		// to compare it with current date
	}

	public static void updateLastSubscriptionDate() {
		mPrefs.edit().putString(last_subscription_date, "");
	}

	/**
	 * True only when the stored string equals today's local date in the same pattern; an empty
	 * value or any earlier day gives false.
	 */
	public static boolean isSubscribed() {
		// in format yyyy-MM-dd
		String last_subscription_date = getLastSubscriptionDate().toString();
		String current_date = new SimpleDateFormat("yyyy-MM-dd")
				.format(new Date());
		if (last_subscription_date.contentEquals(current_date))
			return true;
		else
			return false;
	}

	public static int getSubscribedStatus() {
		// Integer flag stored apart from the subscription date; 0 when unset.
		return mPrefs.getInt(SUBSCRIPTION_STATUS, 0);
	}

	public static void setSubscriptionStatus(int subscriptionStatus) {
		mPrefs.edit().putInt(SUBSCRIPTION_STATUS, subscriptionStatus).apply();
	}

	public static boolean hasPassword() {
		// Any non-empty stored "password" string counts as having one.
		if (mPrefs.getString("password", "").isEmpty())
			return false;
		return true;
	}

	/**
	 * Reads this installed package's versionName and logs it; throws NameNotFoundException when
	 * the package lookup fails.
	 */
	private String getCurrentAppVersion() throws PackageManager.NameNotFoundException {
		PackageManager manager = this.getPackageManager();
		PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
		String version = info.versionName;
		Log.d(log_tag, "Current App Version: " + version);
		return version;
	}

	public static void setLastAppVersion(String version) {
		// Stored value that init compares with the installed versionName to decide on GCM
		// registration.
		mPrefs.edit().putString(last_app_version_key, version).apply();
	}

	public static String getLastAppVersion() {
		return mPrefs.getString(last_app_version_key, "");
	}

	public static String getToken() {
		// Returns "" when no token is stored.
		return mPrefs.getString("token", "");
	}

	public static boolean getTourFlag() {
		// false until setTourFlag stores a value.
		return mPrefs.getBoolean("TOUR", false);
	}

	public static void setTourFlag(boolean flag) {
		mPrefs.edit().putBoolean("TOUR", flag).apply();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregister since the activity is not visible
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mMessageReceiver);
	}

	/**
	 * RegistrationActivity is opened without finishing this screen, so returning from it runs
	 * onResume again and repeats these checks.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Is connected? Start Main activity
		if (Xmpp.isConnected()) {
			startActivity(new Intent(this, Main.class));
			finish();
			return;
		}
		// if account is there and not null
		if (myaccount.hasAccount())
		{
			// Check if registration is done
			if (!getUserNumber().equals("")) {
				// Undone in onPause, so each resume adds the receiver once; MasterService is
				// started on each resume that reaches this branch.
				LocalBroadcastManager.getInstance(this).registerReceiver(
						mMessageReceiver, new IntentFilter("my-event"));
				startService(new Intent(this, MasterService.class));
				myaccount.setActiveChat(null, this);
			} else
				startActivity(new Intent(this, RegistrationActivity.class));
		} else
			// create account or login
			startActivity(new Intent(this, RegistrationActivity.class));
	}
}
