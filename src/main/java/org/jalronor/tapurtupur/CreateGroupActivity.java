/*
 * Lets the user pick contacts and create a multi-user chat group with them. On create, a
 * background task loads every Player record that is not a group and sizes the static checked array
 * to match. The records are then bound to the list through ContactsGroupAdapter on the UI thread.
 * createGroup builds a room named from the user name and the current time, creates it through
 * Smack and saves a local group Player. It then sends each checked contact a "group" message
 * carrying the room name. On success the activity closes; on failure a toast is shown.
 */
package org.jalronor.tapurtupur;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jalronor.adapters.ContactsGroupAdapter;
import org.jalronor.common.ViewUpdater;
import org.jalronor.data.Player;
import org.jalronor.defines.MyLocal;
import org.jalronor.model.MyAccount;
import org.jalronor.network.MessageDeliveryService;
import org.jalronor.network.SmackManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class CreateGroupActivity extends Activity {
	private ContactsGroupAdapter adapter;

	/**
	 * Starts empty and is replaced by the query result in MyRoster.
	 */
	private List<Player> players = new ArrayList<Player>();
	private MyAccount myaccount;
	private ListView list;
	/**
	 * Static and indexed in step with players: checked[i] is the selection for players.get(i).
	 * createGroup relies on both having the same length.
	 */
	public static boolean[] checked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		MyLocal.setLocale(this);
		// Window features must be requested before content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.title_action_3);
		
		ViewUpdater.updateTextView(this, (ViewGroup) findViewById(R.id.view_profile));
		list = (ListView) findViewById(R.id.list);
		myaccount = new MyAccount(this);
		
		// The database query runs off the UI thread; the adapter is attached only in
		// onPostExecute.
		new MyRoster().execute();

	}
	
	/**
	 * Takes a View so a layout onClick attribute can call it.
	 */
	public void clickBack(View v){
		finish();
	}

	class MyRoster extends AsyncTask {

		public MyRoster() {
			super();
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Only contacts are listed; existing groups (isGroup true) are excluded.
			players = Entity.query(Player.class).where(Query.eql("isGroup", false)).executeMulti();

			// Recreated on every load so its length always equals players.size(); Java already
			// fills a new array with false, so the loop only makes that start state explicit.
			checked = new boolean[players.size()];
			for (int i = 0; i < checked.length; i++) {
				checked[i] = false;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread, where setting the ListView adapter is allowed.
			initAdapter();
			super.onPostExecute(result);
		}

	}

	public void initAdapter() {
		try {
			// With a null list the adapter still gets an empty list instead of null.
			if (players == null) {
				players = new ArrayList<Player>();
			}
			
			adapter = new ContactsGroupAdapter(this, R.layout.contcats_invite_row, players);
			list.setAdapter(adapter);
			
		} catch (Exception e) {}
	}

	public void createGroup(View v) {
		new AsyncTask() {
			ProgressDialog pd;

			@Override
			protected Object doInBackground(Object... params) {
				MessageDeliveryService mds = new MessageDeliveryService(CreateGroupActivity.this);
				
				SimpleDateFormat datf = new SimpleDateFormat("dd MMM yyyy hh:mm:ss", Locale.UK);
				Date created_time = new Date(System.currentTimeMillis());
				String myuser = myaccount.getUserName();
				// The millisecond timestamp keeps names distinct for one user, e.g. user "u1" at
				// 12345 ms gives "u1_12345".
				String group_name = myuser + "_" + System.currentTimeMillis();
				MultiUserChat muc = SmackManager.getGroupChat(CreateGroupActivity.this, group_name);

				Player player = new Player();

				try {
					// Any of the caught Smack exceptions is returned as the task result, which
					// onPostExecute reads as failure.
					muc.create(group_name);
					// The local group record is saved and the invitations below are sent only if
					// muc.create succeeds; a failure is handed to onPostExecute.
					player.isGroup = true;
					player.player_name = group_name;
					player.save();
				} catch (XMPPException.XMPPErrorException e) {
					e.printStackTrace();
					return e;
				} catch (SmackException.NoResponseException e) {
					e.printStackTrace();
					return e;
				} catch (SmackException e) {
					e.printStackTrace();
					return e;
				}

				// invite every checked contact by sending it the group name
				for (int i = 0; i < checked.length; i++) {
					if (checked[i]) {
						// Each send has its own try, so one failing contact does not stop
						// invitations to the rest; the address is player_name, "@" and the ip
						// resource, e.g. "u2" and "host" give "u2@host".
						try {
							Player _selected_player = players.get(i);
							if (_selected_player != null) {
								mds.sendMessage(_selected_player.player_name + "@" + getResources().getString(R.string.ip), "group", group_name, null, false);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// A null result tells onPostExecute that creation succeeded.
				return null;
			}

			@Override
			protected void onPreExecute() {
				pd = new ProgressDialog(CreateGroupActivity.this);
				pd.setTitle("Creating new group");
				pd.setMessage("Please wait");
			}

			@Override
			protected void onPostExecute(Object result) {
				pd.dismiss();
				// Closes the activity once the room is created and the invitations are sent; a
				// failed creation keeps it open.
				if (result != null) {
					Toast.makeText(CreateGroupActivity.this, "Unable to create group", Toast.LENGTH_SHORT).show();
					return;
				}
				finish();
			}

		}.execute();
	}

}
