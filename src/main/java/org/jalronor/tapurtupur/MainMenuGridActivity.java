/*
 * Shows a grid of menu entries, each opening another screen. onCreate applies the locale, hides
 * the title bar, initializes ORMDroid, inflates the grid layout, stores display metrics in Final
 * as MainActivity does, and swaps the header image for Bengali. clickEventM maps the clicked
 * view's id to a target screen and a "trigger" extra, with TitlesActivity receiving most entries
 * and the trigger naming the chosen media or attachment kind.
 */
package org.jalronor.tapurtupur;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.roscopeco.ormdroid.ORMDroidApplication;

import org.jalronor.defines.Final;
import org.jalronor.defines.MyLocal;
import org.jalronor.market.StickerMarketActivity;
import org.jalronor.model.MyAccount;
import org.jalronor.registration.DBHelper;
import org.jalronor.services.MyService;

public class MainMenuGridActivity extends Activity {
	public static final String gcm_id = "gcm_id";
	public static final String gcm_status = "gcm_status";
	public static final String number_key = "reg_user_number";
	public static final String region_code_key = "region_code";
	public static final String SUBSCRIPTION_STATUS = "subscribed";
	public static final String last_subscription_date = "last_subscription_date";
	public static final String last_app_version_key = "last_app_version";
	private static SharedPreferences mPrefs;
	public static final String PREMIUM_FEAT_DOODLE = "doodle";
	public static final String PREMIUM_FEAT_LOCATION_SHARE = "location_share";
	public static final String log_tag = "at3_registration";

	public static MainActivity mainactivity;

	MyService myservice;
	SharedPreferences preference;
	MyApplication app;
	MyAccount myaccount;

	public static DBHelper dbHelper;
	private LinearLayout attach_audio;
	private ImageView menu_header;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Same order as MainActivity: locale and the no-title feature come before the layout,
		// since requestWindowFeature fails after setContentView.
		MyLocal.setLocale(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ORMDroidApplication.initialize(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu_grid_layout);
	
		// Getting screen width and height
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Overwrites the shared Final screen values with this display's size and density.
		Final.mHeight = displaymetrics.heightPixels;
		Final.mWidth = displaymetrics.widthPixels;
		Final.mDensity = displaymetrics.densityDpi;
		
		menu_header=(ImageView)findViewById(R.id.home_header);
		// Only the exact language code "bn" replaces the header background; any other value keeps
		// the layout's image.
		if(MyLocal.lang.contentEquals("bn")){
			menu_header.setBackgroundResource(R.drawable.at3_bangla_home);
		}
		
	}

	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	
	/**
	 * Dispatches on the clicked view's id; an id not listed reaches default and opens nothing.
	 * Each target gets a "trigger" extra: chat sends "home" to Main, and the attachment entries
	 * send their kind to TitlesActivity. The sticker and settings entries both send "doc", the
	 * same value the document entry sends.
	 */
	public void clickEventM(View v)
	{
		
		switch (v.getId()) {
		case R.id.chat_mm:
			startActivity(new Intent(this, Main.class).putExtra("trigger", "home"));
			break;
		case R.id.attach_audio_mm:
			startActivity(new Intent(this, TitlesActivity.class).putExtra("trigger", "audio"));
			break;
		case R.id.sticker_mm:
			startActivity(new Intent(this, StickerMarketActivity.class).putExtra("trigger", "doc"));
			break;
			
			
		case R.id.attach_canvas_mm:
			startActivity(new Intent(this, TitlesActivity.class).putExtra("trigger", "doodle"));
			break;
		case R.id.attach_camera_mm:
			startActivity(new Intent(this, TitlesActivity.class).putExtra("trigger", "camera"));
			break;
		case R.id.attach_video_mm:
			startActivity(new Intent(this, TitlesActivity.class).putExtra("trigger", "video"));
			break;
		case R.id.attach_gallery_mm:
			startActivity(new Intent(this, TitlesActivity.class).putExtra("trigger", "gallery"));
			break;
		case R.id.attach_music_mm:
			startActivity(new Intent(this, TitlesActivity.class).putExtra("trigger", "music"));
			break;
		case R.id.attach_location_mm:
			startActivity(new Intent(this, TitlesActivity.class).putExtra("trigger", "location"));
			break;
		case R.id.attach_contact_mm:
			startActivity(new Intent(this, TitlesActivity.class).putExtra("trigger", "contact"));
			break;
		case R.id.attach_doc_mm:
			startActivity(new Intent(this, TitlesActivity.class).putExtra("trigger", "doc"));
			break;
		case R.id.settings_mm:
			startActivity(new Intent(this, Settings.class).putExtra("trigger", "doc"));
			break;	
		
		
		default:
			break;
		}
	}
	

	/**
	 * Reads and logs this package's versionName, throwing NameNotFoundException if the lookup
	 * fails.
	 */
	private String getCurrentAppVersion() throws PackageManager.NameNotFoundException {
		PackageManager manager = this.getPackageManager();
		PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
		String version = info.versionName;
		Log.d(log_tag, "Current App Version: " + version);
		return version;
	}




}
