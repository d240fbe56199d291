/*
 * Shows the chat list: rows come from MainDataHelper.getAllData() through a MainCursorAdapter, and
 * a tap opens either a one-to-one or a group conversation. onCreate handles launch extras (store
 * page, doodle, direct chat), sets up analytics, feedback, assets and the tour, while onResume
 * builds a fresh adapter, registers two local broadcast receivers and starts MyRoster. MyRoster
 * stores each contact's roster presence on its Player row in the background, then reloads the
 * cursor on the UI thread. A long press stores the row's player_name and resets menu_index; the
 * chosen item, and any confirmation dialog it opens, acts on that name. The static mPrefs is set
 * in onCreate and must exist before the tour-flag helpers are called.
 */
package org.jalronor.tapurtupur;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.ORMDroidApplication;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jalronor.adapters.MainCursorAdapter;
import org.jalronor.common.Tags;
import org.jalronor.data.MainDataHelper;
import org.jalronor.data.Messages;
import org.jalronor.data.Player;
import org.jalronor.defines.Final;
import org.jalronor.defines.MyLocal;
import org.jalronor.defines.Xmpp;
import org.jalronor.model.MyAccount;
import org.jalronor.network.MyNewMessageListener;
import org.jalronor.network.SmackManager;
import org.jalronor.registration.ContactManager;
import org.jalronor.services.ExpressionProcessor;
import org.jalronor.views.RoundedImageView;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;

/**
 * Screen whose list is refreshed by swapping in a new cursor from the same getAllData() query
 * whenever Player or Messages rows change.
 */
public class Main extends Activity {

	/**
	 * A new instance is made on each onResume; the receivers, MyRoster and the dialogs all act on
	 * whichever instance is current at that moment.
	 */
	private MainCursorAdapter cursoradapter;
	private MainDataHelper databaseHelper;
	private ListView list;
	private TextView offline;
	private MyAccount myaccount;
	/**
	 * Filled by MyRoster on a background thread with group rows and rows that still have a last
	 * message; the visible list reads from the cursor, not from this list.
	 */
	private List<Player> players = new ArrayList<Player>();
	/**
	 * Context-menu labels, read from string resources each time the menu opens;
	 * onContextItemSelected tells items apart by comparing titles with these strings.
	 */
	private String menu_item_1, menu_item_2, menu_item_3, menu_item_4, menu_item_5, menu_item_6;
	private ContactManager cm;
	/**
	 * Static so the static tour-flag helpers can reach it; it stays null until onCreate of some
	 * instance runs, which isInitiated reports.
	 */
	private static SharedPreferences mPrefs;
	/**
	 * Empty unless the launching intent carries a "trigger" extra.
	 */
	private String source_trigger;

	/**
	 * For a row whose isGroup column holds "1" and whose id is "g7", DetailGroupActivity starts
	 * with group_id "g7"; any other value opens DetailsActivity with player_name and trigger
	 * "home".
	 */
	public AdapterView.OnItemClickListener onitem_click_listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
								long arg3) {
			String p = cursoradapter.getPlayerAtPosition(position);
			Cursor cursor = (Cursor) cursoradapter.getItem(position);
			boolean isGroup = false;
			// Only the exact string "1" counts as a group; "0" or any other text takes the
			// one-to-one branch.
			if (cursor.getString(cursor.getColumnIndex("isGroup")).equals("1"))
				isGroup = true;
			Intent intent;
			if (isGroup) {
				intent = new Intent(Main.this, DetailGroupActivity.class);
				intent.putExtra("group_id", p);
			} else {
				intent = new Intent(Main.this, DetailsActivity.class);
				intent.putExtra("player_name", p);
				intent.putExtra("trigger", "home");
			}

			startActivity(intent);

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The locale is set before super.onCreate and setContentView so the layout and strings
		// load in the chosen language.
		MyLocal.setLocale(this);
		// requestWindowFeature has to run before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout_test);
		cm = new ContactManager(getContentResolver());
		mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		source_trigger = "";
		if (getIntent().hasExtra("trigger"))
			source_trigger = getIntent().getStringExtra("trigger");

		// A "tag" extra clears the notification entries kept by the message listener; the tag
		// "app_update" also opens the store page for this package.
		if (getIntent().hasExtra("tag")) {
			if (MyNewMessageListener.notifications != null)
				MyNewMessageListener.notifications.clear();
			if (getIntent().getExtras().getString("tag")
					.equals("app_update")) {
				final String appPackageName = getPackageName();
				// The market scheme needs a store app; when no activity handles it, the catch
				// opens the web store page for the same package id.
				try {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + appPackageName)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?id="
									+ appPackageName)));
				}
			}

		} else if (getIntent().hasExtra("player_name")) {
			// Without a "tag", a "player_name" extra opens that contact at once: type "doodle"
			// goes to DoodleActivity and sets doodle_count to 1, any other type to
			// DetailsActivity. The "type" extra is read with no check, so it has to come with
			// player_name.
			if (getIntent().getExtras().getString("type").equals("doodle")) {
				Intent intent = new Intent(this, DoodleActivity.class);
				intent.putExtra("player",
						getIntent().getExtras().getString("player_name"));
				MyNewMessageListener.doodle_count = 1;
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, DetailsActivity.class);
				intent.putExtra("player_name",
						getIntent().getExtras().getString("player_name"));
				startActivity(intent);
			}
		}
		// An analytics failure only shows a toast; the rest of onCreate still runs.
		try {
			// Get tracker.
			Tracker t = ((MyApplication) this.getApplication())
					.getTracker(MyApplication.TrackerName.APP_TRACKER);

			// Set screen name.
			t.setScreenName("ChatList");

			// Send a screen view.
			t.send(new HitBuilders.AppViewBuilder().build());
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Error" + e.getMessage(),
					Toast.LENGTH_SHORT).show();
		}
		// The expressions directory and the ExpressionProcessor start go together: once the
		// directory exists, this code no longer starts the service.
		File expression_dir = new File(getFilesDir(), "expressions");
		if (!expression_dir.isDirectory()) {
			expression_dir.mkdirs();
			startService(new Intent(this, ExpressionProcessor.class));
		}

		// The ORM has to be initialised before MyRoster or the context-menu handlers run Entity
		// queries.
		ORMDroidApplication.initialize(this);
		list = (ListView) Main.this.findViewById(R.id.list);
		myaccount = new MyAccount(Main.this);
		// With the list registered, a long press on a row calls onCreateContextMenu with that
		// row's position.
		registerForContextMenu(list);
		list.setOnItemClickListener(onitem_click_listener);

		Config config = new Config("at3.uservoice.com");
		config.setForumId(266568);
		UserVoice.init(config, this);

		ImageView feedback = (ImageView) findViewById(R.id.btn_feedback);
		feedback.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				UserVoice.launchUserVoice(Main.this);

			}
		});

		ImageView settings_button = (ImageView) findViewById(R.id.btn_settings);
		settings_button.setOnClickListener(new View.OnClickListener() {

			// finish() takes Main off the back stack, so leaving Settings needs a fresh start of
			// this screen.
			public void onClick(View v) {
				Intent intent = new Intent(Main.this, Settings.class);
				startActivity(intent);
				finish();

			}
		});

		offline = (TextView) findViewById(R.id.offlineuser);
		// Created here because onResume, which always follows onCreate, builds the adapter from
		// it.
		databaseHelper = new MainDataHelper(Main.this);
		// The typing animation is copied from assets to external storage only while no file exists
		// there; copyAsset creates the folder when needed.
		File typing_image = new File(Environment.getExternalStorageDirectory()
				+ "/.tapurtupur/files/typing2.gif");
		if (!typing_image.isFile()) {
			copyAsset("typing2.gif", Environment.getExternalStorageDirectory()
					+ "/.tapurtupur/files");
		}
		// A stored TOUR flag of true opens the tour in manual mode on every creation until
		// setTourFlag clears it.
		if (getTourFlag() == true) {
			Intent intent = new Intent(this, TourActivity.class);
			intent.putExtra(Tags.KEY_MANUAL, Tags.REQUEST_USER_MANUAL);
			startActivity(intent);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop so analytics sees the span during which this
		// screen is visible.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the settings item is handled: it opens Settings and finishes this screen; any other
		// id returns false so the framework keeps looking.
		boolean handled = false;

		if (item.getItemId() == R.id.menu_option_settings) {
			Intent intent = new Intent(this, Settings.class);
			startActivity(intent);
			this.finish();
			handled = true;
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Both receivers are registered in onResume and removed here, so broadcasts reach this
		// screen only while it is in the foreground.
		LocalBroadcastManager.getInstance(Main.this).unregisterReceiver(
				mMessageReceiver);
		LocalBroadcastManager.getInstance(Main.this).unregisterReceiver(
				mPresenceReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The listener's notification entries are cleared each time the list comes to the front;
		// the null check covers the case where the listener has not created them yet.
		if (MyNewMessageListener.notifications != null)
			MyNewMessageListener.notifications.clear();
		// A new adapter with a fresh cursor on every resume picks up changes made while another
		// screen was on top; the old adapter's cursor is closed.
		if (cursoradapter != null)
			cursoradapter.getCursor().close();
		// The adapter holds this cursor until the next resume closes it or a changeCursor call
		// replaces it.
		cursoradapter = new MainCursorAdapter(this,
				databaseHelper.getAllData());
		list.setAdapter(cursoradapter);
		try {
			NotificationManager mNotificationManager = (NotificationManager) getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification posted under id 100 is cancelled; any failure is ignored so the
			// rest of onResume still runs.
			mNotificationManager.cancel(100);

		} catch (Exception e) {
		}
		try {
			LocalBroadcastManager.getInstance(this).registerReceiver(
					mMessageReceiver, new IntentFilter("my-event"));
			LocalBroadcastManager.getInstance(this).registerReceiver(
					mPresenceReceiver, new IntentFilter("presence"));

			// The avatar frame mirrors this device's connection: green with the offline label
			// hidden while connected, white with it shown otherwise; mMessageReceiver switches
			// between the same two states.
			if (Xmpp.isConnected()) {
				RoundedImageView player_avatar = (RoundedImageView) findViewById(R.id.avatar);
				((LinearLayout) player_avatar.getParent())
						.setBackgroundResource(R.drawable.green);
				offline.setVisibility(View.GONE);
			} else {
				RoundedImageView player_avatar = (RoundedImageView) findViewById(R.id.avatar);
				((LinearLayout) player_avatar.getParent())
						.setBackgroundResource(R.drawable.white);
				offline.setVisibility(View.VISIBLE);
			}
			// A null avatar URI keeps the layout's default image.
			String myavatar = myaccount.getMyAvatar();
			if (myavatar != null)
				((ImageView) findViewById(R.id.avatar)).setImageURI(Uri
						.parse(myavatar));
			// Passing null clears the active chat while the list is in front.
			MyAccount.setActiveChat(null, Main.this);
			// Presence is refreshed on every resume; MyRoster reloads the cursor itself when it
			// finishes.
			new MyRoster().execute();
		} catch (Exception e) {
			// Any failure in the block above shows the exception text; isChatWindowVisible is
			// still set to false afterwards.
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		Final.isChatWindowVisible = false;
	}

	/**
	 * Click handler for layout views wired by id: view_profile opens the own profile by user name,
	 * pick_contact opens TitlesActivity, and other ids do nothing.
	 */
	public void clickEvent(View v) {
		switch (v.getId()) {
		case R.id.view_profile:
			Intent i = new Intent(this, ProfileActivityNew.class);
			i.putExtra("uname", myaccount.getUserName());
			startActivity(i);
			break;
		case R.id.pick_contact:
			startActivity(new Intent(this, TitlesActivity.class));
			break;
		}
	}

	/**
	 * Handles "my-event" broadcasts: "disconnected" in any case, or exactly "terminating", shows
	 * the offline state; "connected" in any case shows the online state and refreshes presence.
	 * Other texts change nothing. The "message" extra is dereferenced, so senders have to include
	 * it.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");
			if (message.equalsIgnoreCase("disconnected")
					|| message.equals("terminating")) {
				offline.setVisibility(View.VISIBLE);
				RoundedImageView player_avatar = (RoundedImageView) findViewById(R.id.avatar);
				((LinearLayout) player_avatar.getParent())
						.setBackgroundResource(R.drawable.white);

			} else if (message.equalsIgnoreCase("connected")) {
				offline.setVisibility(View.GONE);
				RoundedImageView player_avatar = (RoundedImageView) findViewById(R.id.avatar);
				((LinearLayout) player_avatar.getParent())
						.setBackgroundResource(R.drawable.green);
				new MyRoster().execute();

			}
		}
	};
	/**
	 * On every "presence" broadcast the list is reloaded from the database and the adapter's data
	 * map cleared, so rows show newly stored presence values.
	 */
	private BroadcastReceiver mPresenceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");
			cursoradapter.changeCursor(databaseHelper.getAllData());
			cursoradapter.clearDataMap();

			RoundedImageView player_avatar = (RoundedImageView) findViewById(R.id.avatar);
			// The own indicator follows this device's connection, not the contact's presence.
			if (Xmpp.isConnected())
				((LinearLayout) player_avatar.getParent())
						.setBackgroundResource(R.drawable.green);
			else
				((LinearLayout) player_avatar.getParent())
						.setBackgroundResource(R.drawable.white);

		}
	};

	/**
	 * Raw AsyncTask, so params and result are plain Objects; doInBackground always returns null,
	 * and its work is only the Player rows it saves.
	 */
	class MyRoster extends AsyncTask {
		Roster roster;

		@Override
		protected Object doInBackground(Object... params) {
			try {
				AbstractXMPPConnection connection = Xmpp.connection;

				// Groups are kept even with no last message, contacts only with one; a contact
				// whose chat was closed, so lastmessage is null, is skipped.
				players = Entity.query(Player.class).where("isGroup = '1' " + "or lastmessage is not null").executeMulti();
				// update presence
				if (Xmpp.isConnected()) {
					roster = Roster.getInstanceFor(connection);
					for(Player entry : players)
					{
						try{
							if(!entry.isGroup){
								// The roster key joins the stored name and the R.string.ip value
								// with "@"; group rows are never looked up.
								Presence presence = roster.getPresence(entry.player_name
										+ "@" + getResources().getString(R.string.ip));
								// The presence type is stored as its string form, such as
								// "available"; a failure on one entry is printed and the loop goes
								// on with the next.
								entry.presence = "" + presence.getType();
								entry.isGroup = false;
								entry.save();
							}
						}catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			// This runs on the UI thread, so the adapter can be changed here; the data map is
			// cleared before the new cursor so rows rebuild from fresh data.
			cursoradapter.clearDataMap();
			cursoradapter.changeCursor(databaseHelper.getAllData());

		}

	}

	/**
	 * Name of the row last long-pressed, stored by onCreateContextMenu and read by
	 * onContextItemSelected and both dialogs.
	 */
	private String player_name = "";
	// stays -1 while the context menu is closed without choosing an item
	private int menu_index = -1;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		menu_item_1 = getResources().getString(R.string.View_Contact);
		menu_item_2 = getResources().getString(R.string.Free_Message);
		menu_item_3 = getResources().getString(R.string.Close_Chat);
		menu_item_4 = getResources().getString(R.string.Delete_Chat);
		menu_item_5 = getResources().getString(R.string.Leave_Group);
		menu_item_6 = getResources().getString(R.string.Save_Contact);

		// Only list rows get a menu. A contact row offers view, message, close and delete, plus
		// save when no phone contact has that number; a group row offers message, leave and
		// delete.
		if (v.getId() == R.id.list) {
			menu_index = -1;
			ListView lv = (ListView) v;
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Cursor cursor = (Cursor) lv.getItemAtPosition(acmi.position);
			player_name = cursor.getString(cursor.getColumnIndex("player_name"));
			boolean isGroup = false;
			if (cursor.getString(cursor.getColumnIndex("isGroup")).equals("1"))
				isGroup = true;
			if (isGroup)
				menu.setHeaderTitle("Group: ");
			else {
				// An empty result from the contact lookup falls back to the raw player_name as the
				// header.
				String temp_contact_name = cm.getContactName(player_name);
				if (temp_contact_name.equals(""))
					temp_contact_name = player_name;
				menu.setHeaderTitle(temp_contact_name);
			}

			if (!isGroup) {
				menu.add(menu_item_1);
				menu.add(menu_item_2);
				menu.add(menu_item_3);
				menu.add(menu_item_4);
				if (!isContactSaved(player_name)) {
					menu.add(menu_item_6);
				}
			} else {
				menu.add(menu_item_2);
				menu.add(menu_item_5);
				menu.add(menu_item_4);

			}

		}
	}

	@Override
	public void onContextMenuClosed(final Menu menu) {
		// A value still at -1 means no item was chosen since the menu opened, so the list is
		// reloaded; a chosen item has set it to 100 and leaves any reload to its own action.
		if (menu_index == -1)
			cursoradapter.changeCursor(databaseHelper.getAllData());
		super.onContextMenuClosed(menu);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Any value other than -1 works here; it only stops onContextMenuClosed from reloading.
		menu_index = 100;

		// p is null when no Player row has this name, which the close branch checks for.
		Player p = Entity.query(Player.class)
				.where("player_name = '" + sqlEscape(player_name) + "'").execute();
		if (item.toString().equals(menu_item_1)) {
			Intent i = new Intent(this, ProfileActivityNew.class);
			i.putExtra("uname", player_name);
			startActivity(i);
		} else if (item.toString().equals(menu_item_2)) {
			Intent intent;
			if (p.isGroup == false) {
				intent = new Intent(Main.this, DetailsActivity.class);
				intent.putExtra("player_name", player_name);
			} else {
				intent = new Intent(Main.this, DetailGroupActivity.class);
				intent.putExtra("group_id", player_name);
			}

			startActivity(intent);

		} else if (item.toString().equals(menu_item_3)) {
			// Close clears only lastmessage; the Player row and its stored messages stay, and
			// MyRoster then reloads the list.
			if (p != null) {
				p.lastmessage = null;
				p.save();
			}
			new MyRoster().execute();

		} else if (item.toString().equals(menu_item_4)) {
			showclearhistoryalert();
		} else if (item.toString().equals(menu_item_5)) {
			showleavegroupalert();
		} else if (item.toString().equals(menu_item_6)) {
			// Opens the contacts app's create form for a number made from player_name through a
			// tel: URI.
			Intent intent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT",
					Uri.parse("tel:" + player_name));
			intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
			startActivity(intent);
		}
		return true;
	}

	public static boolean isInitiated() {
		// True once any Main instance in this process has run onCreate.
		return mPrefs != null;
	}

	public static boolean getTourFlag() {
		// Defaults to false when no TOUR value is stored; mPrefs has to be set first, which
		// isInitiated tells.
		return mPrefs.getBoolean("TOUR", false);
	}

	public static void setTourFlag(boolean flag) {
		// apply() writes to disk in the background while the in-memory value changes at once.
		mPrefs.edit().putBoolean("TOUR", flag).apply();
	}

	/**
	 * Confirms leaving the group named by player_name; the dialog is not cancelable, so only Yes
	 * or No closes it.
	 */
	public void showleavegroupalert() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle(getResources().getString(R.string.Warning)
				+ "!");

		// set dialog message
		alertDialogBuilder
				.setMessage(
						getResources().getString(R.string.leave_group_message))
				.setCancelable(false)
				.setPositiveButton(
						getResources().getString(R.string.Yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									// Escaped once and reused in both queries. Leaving deletes the
									// Player row and every message sent to or from it, then leaves
									// the group's room; the finally block reloads the list even when
									// a delete fails.
									String player_name = sqlEscape(Main.this.player_name);
									Player p = Entity.query(Player.class)
											.where("player_name = '"
													+ player_name + "'")
											.execute();
									if (p != null) {
										p.delete();
									}

									List<Messages> messages = Entity
											.query(Messages.class)
											.where("sender = '" + player_name
													+ "' or receiver = '"
													+ player_name + "'")
											.executeMulti();
									for (Messages m : messages) {
										m.delete();
									}
									// The room is looked up with the unescaped name, since only
									// the SQL strings need the escaping.
									SmackManager.getGroupChat(Main.this, Main.this.player_name).leave();

								} catch (Exception e) {
									e.printStackTrace();
								} finally {

									new MyRoster().execute();
								}

								dialog.cancel();
							}
						})
				.setNegativeButton(getResources().getString(R.string.No),
						new DialogInterface.OnClickListener() {
							// No reloads the list itself, because choosing the menu item set
							// menu_index and so kept onContextMenuClosed from doing it.
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();

								cursoradapter.changeCursor(databaseHelper
										.getAllData());
							}
						});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();

	}

	/**
	 * Confirms deleting a chat: Continue clears the Player row's lastmessage and deletes every
	 * message sent to or from player_name, keeping the row itself; Keep Record only reloads the
	 * list.
	 */
	public void showclearhistoryalert()

	{

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle(getResources().getString(R.string.Warning)
				+ "!");

		// set dialog message
		alertDialogBuilder
				.setMessage(
						getResources().getString(R.string.delete_chat_message))
				.setCancelable(false)
				.setPositiveButton(
						getResources().getString(R.string.Continue),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The queries and deletes run on a new thread so the dialog closes
								// at once; MyRoster is started at the end of that thread.
								new Thread(new Runnable() {
									public void run() {
										String player_name = sqlEscape(Main.this.player_name);
										Player p = Entity
												.query(Player.class)
												.where("player_name = '"
														+ player_name + "'")
												.execute();
										if (p != null) {
											p.lastmessage = null;
											p.save();
										}

										List<Messages> messages = Entity
												.query(Messages.class)
												.where("sender = '"
														+ player_name
														+ "' or receiver = '"
														+ player_name + "'")
												.executeMulti();
										for (Messages m : messages) {
											m.delete();
										}

										new MyRoster().execute();

									}
								}).start();

								dialog.cancel();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.Keep_Record),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								cursoradapter.clearDataMap();
								cursoradapter.changeCursor(databaseHelper
										.getAllData());
							}
						});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();

	}

	/**
	 * Copies one asset into destinationPath under the same name; IOExceptions are logged, not
	 * thrown, and each stream that was opened is closed in finally.
	 */
	private void copyAsset(String filename, String destinationPath) {
		AssetManager assetManager = getAssets();

		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(filename);

			File destination = new File(destinationPath, filename);

			File destinationDir = new File(destinationPath);
			if (!destinationDir.isDirectory()) {
				// The parent of destination is destinationPath itself, so mkdirs creates the whole
				// folder chain.
				destination.getParentFile().mkdirs();
			}
			out = new FileOutputStream(destination);
			copyFile(in, out);
			Log.d("mds", "File copied");
		} catch (IOException e) {
			Log.d("mds", "Failed to copy asset file: " + filename, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}

		}
	}

	private void copyFile(InputStream in, OutputStream out) throws IOException {
		// Copies 1024 bytes at a time until read returns -1; only the count read is written, so a
		// last chunk of 300 bytes writes 300. Neither stream is closed here.
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	private boolean isContactSaved(String contact_number) {
		// A number counts as saved when the contact lookup returns a non-empty name.
		return !(cm.getContactName(contact_number).equals(""));
	}

	// doubles single quotes so a value can sit inside a quoted SQL literal
	private static String sqlEscape(String value) {
		// For example O'Neil becomes O''Neil; a null input stays null.
		return value == null ? null : value.replace("'", "''");
	}

}
