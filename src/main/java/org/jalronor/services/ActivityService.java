/*
 * Runs a background Android service that keeps an XMPP login alive for the stored account and
 * keeps that login in the shared Xmpp.connection. On each start it loads the config, the ORM and
 * the account, then connects on a worker thread. Once connected it resends undelivered text
 * messages, starts the contact list on its own thread, sends a "connected" event through a local
 * "my-event" broadcast, and publishes the user's vCard. The service also schedules its own restart
 * when its task is removed, and it disconnects the shared connection when destroyed.
 */
package org.jalronor.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.ORMDroidApplication;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import org.jalronor.data.Account;
import org.jalronor.data.Messages;
import org.jalronor.data.Player;
import org.jalronor.data.Profile;
import org.jalronor.defines.Xmpp;
import org.jalronor.model.MyAccount;
import org.jalronor.network.Connection;
import org.jalronor.network.ContactList;
import org.jalronor.network.MessageDeliveryService;
import org.jalronor.registration.AsyncLoadConfig;
import org.jalronor.tapurtupur.R;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class ActivityService extends Service {

	/**
	 * Wrapper used to build the login; initConnection creates it only when it is null and reuses
	 * it for later reconnects.
	 */
	Connection connection;
	Notification note;
	ContactList contacts;
	Thread contactsthread;
	ConnectionThread connectionthread = new ConnectionThread();
	Thread mainthread = new Thread(connectionthread);
	PendingIntent pi;

	/**
	 * Created anew on every onStartCommand; ConnectionThread locks on it while it checks and sets
	 * the authenticated state.
	 */
	MyAccount myAccount;

	/**
	 * Listener handed to each ContactList; presence changes reach it but nothing is done with
	 * them.
	 */
	public ContactList.onPresenceChanged onpresencechanged = new ContactList.onPresenceChanged() {

		@Override
		public void presenceChanged(Player player) {

		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Disconnects only when a shared connection exists and reports connected, so destroying
		// the service after a dropped login does nothing here.
		if (Xmpp.connection != null && Xmpp.isConnected()) {
			Xmpp.connection.disconnect();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Schedules a one-shot restart of this same service one second after the app's task is
		// removed; with ELAPSED_REALTIME the alarm does not wake the device, so on a sleeping
		// device it fires at the next wake.
		Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
		restartServiceIntent.setPackage(getPackageName());
		PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent,
				PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Config, ORM and account are set up first because the connection thread reads myAccount
		// as soon as it starts.
		new AsyncLoadConfig(this);
		ORMDroidApplication.initialize(this);
		myAccount = new MyAccount(this);
		// Logging in blocks on the network, so it runs off the service's main thread.
		new Thread(new Runnable() {
			public void run() {
				ActivityService.this.initConnection();
			}
		}).start();
		return super.onStartCommand(intent, flags, 1);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start this service, not bind to it.
		return null;
	}

	/**
	 * Reconnect loop that runs while its thread is not interrupted. It connects if no shared
	 * connection exists and then runs the same after-login steps as initConnection. It polls every
	 * 15 s until the link drops and broadcasts "disconnected" if the account had authenticated. It
	 * then waits 6.5 s and tries again.
	 */
	class ConnectionThread implements Runnable {
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				connection = new Connection(ActivityService.this);
				connection.setOnConnetionClosedListener(new Connection.OnConnetionClosedListener() {
					@Override
					public void OnConnectionClosed(boolean isAlive) {
						// A dead connection clears the shared one, so the next pass of the loop
						// logs in again; the service also leaves the foreground.
						if (!isAlive) {
							Xmpp.connection = null;
							stopForeground(true);
						}
					}
				});
				if (Xmpp.connection == null) {
					Xmpp.connection = connection.connect();
				}

				synchronized (myAccount) {
					if (Xmpp.connection != null && myAccount.hasAccount()) {
						if(Xmpp.isConnected()){
							try{
							sendUnsentTexts();
							myAccount.setAuthenticated(true);
							contacts = new ContactList(ActivityService.this);
							contactsthread = new Thread(contacts);
							contactsthread.start();
							contacts.setOnPresenceChangedListener(onpresencechanged);
							broadcastMessage("my-event", "connected");
							new Thread(new VCardConfig(myAccount)).start();
							try{
							startForeground(1337, note);
							}catch (Exception e) {
								e.printStackTrace();
							}
							
						}catch (Exception e) {
							
						}
						}else{
							// A connection object exists but is not connected, so listeners are
							// told "terminating".
							broadcastMessage("my-event", "terminating");
						}
					
					} else {
						stopForeground(true);
					}
				}

				try{
				while (Xmpp.isConnected()) {
					Thread.sleep(15000);
				}
				if(!Xmpp.isConnected() && myAccount.isAuthenticated()){
					broadcastMessage("my-event", "disconnected");
				}
				Thread.sleep(6500);
				}catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds the connection wrapper once. It logs in only if an account is stored and no shared
	 * connection exists. On success it runs the after-login steps in the same order as
	 * ConnectionThread.
	 */
	private void initConnection() {
		if (connection == null) {
			connection = new Connection(ActivityService.this);
		}
		connection.setOnConnetionClosedListener(new Connection.OnConnetionClosedListener() {

			@Override
			public void OnConnectionClosed(boolean isAlive) {
				// When the link dies, the shared connection is disconnected and cleared, and
				// initConnection runs again; since Xmpp.connection is then null, connect() is
				// called anew, so each drop leads to one fresh login attempt.
				if (!isAlive) {
					Xmpp.connection.disconnect();
					Xmpp.connection = null;
					initConnection();
				}
			}
		});
		if (myAccount.hasAccount()) {
			if (Xmpp.connection == null) {
				Xmpp.connection = connection.connect();
			}
			if (Xmpp.isConnected()) {
				// Unsent texts are handed to their own thread before the contact list is loaded.
				sendUnsentTexts();
				myAccount.setAuthenticated(true);
				contacts = new ContactList(ActivityService.this);
				contactsthread = new Thread(contacts);
				contactsthread.start();
				contacts.setOnPresenceChangedListener(onpresencechanged);
				broadcastMessage("my-event", "connected");
				new Thread(new VCardConfig(myAccount)).start();
			}
		}
	}

	/**
	 * True when the active network is connected or connecting; false when there is no active
	 * network at all.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}

	private void broadcastMessage(String event, String message) {
		// Receivers registered for the event action read the text from the "message" extra;
		// LocalBroadcastManager delivers it only inside this app.
		Intent intent = new Intent(event);
		intent.putExtra("message", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public void addUser(String name) {
		// quotes are doubled so the name stays inside the SQL string literal
		Player p = Entity.query(Player.class).where("player_name = '" + String.valueOf(name).replace("'", "''") + "'").execute();
		// Updates the row if a player with this name already exists, so repeated calls add no
		// second row.
		if (p == null) {
			p = new Player();
		}
		p.player_name = name;
		p.isGroup = false;
		p.save();
	}
	
	/**
	 * Sending Messages that are not delivered
	 */
	public void sendUnsentTexts() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				MessageDeliveryService mds = new MessageDeliveryService(ActivityService.this);
				// one sender at a time (MasterService and SmackManager take this lock too), so a second
				// sender reads the rows the first has marked
				synchronized (ActivityService.class) {
				// Loads every text message still marked undelivered. A send that throws sets
				// delivered back to 0, and the row is saved either way, so the next run picks it
				// up again.
				List<Messages> unsent = Entity.query(Messages.class).where("type = 'text' and delivered = '0'").executeMulti();
				for(Messages m:unsent){
					try {
						// Receiver ids are stored without a domain; the server address from
						// resources is appended to form the full address.
						mds.sendMessage(m.receiver+"@"+getResources().getString(R.string.ip), m.type, m.text, m,true);
						m.delivered = 1;
					} catch (Exception e) {
						m.delivered = 0;
					} finally{
						m.save();
					}
				}
				}
			}
		}).start();
		
	}
	
	/**
	 * This class publishes a vCard for a user
	 * so the avatar can be retrieved when a user is online
	 */

	class VCardConfig implements Runnable {

		MyAccount myaccount;

		public VCardConfig(MyAccount myAccount) {
			this.myaccount = myAccount;
		}

		@Override
		public void run() {
			// A stored local avatar path wins. Without one, the avatar is taken from the server's
			// vCard, and setupMyVcard stores it locally.
			String myavatar = myaccount.getMyAvatar();
			if (myavatar == null) {
				try {
					VCard vcard = VCardManager.getInstanceFor(Xmpp.connection).loadVCard(myaccount.getUserName()+"@"+getResources().getString(R.string.ip));
					byte[] bytes = vcard.getAvatar();
					setupMyVcard(bytes);
				} catch (XMPPException.XMPPErrorException e) {
					setupMyVcard(null);// no vCard on the server yet
				} catch (Exception e) {
				}
			} else {
				try {
					File file = new File(myavatar);
					RandomAccessFile f = new RandomAccessFile(file, "r");
					try {
						long longlength = f.length();
						// The cast-and-compare rejects files too large for one byte array: a
						// 3,000,000,000-byte file casts to a negative int, the two values differ
						// and the IOException is thrown and then swallowed below, so no vCard is
						// published.
						int length = (int) longlength;
						if (length != longlength)
							throw new IOException("File size >= 2 GB");
						byte[] data = new byte[length];
						f.readFully(data);
						setupMyVcard(data);
					} finally {
						f.close();
					}
				} catch (IOException e) {
				}
			}

		}

		/**
		 * Starts from this user's vCard on the server (a new one if there is none), sets the screen
		 * height, width and density as text and the profile fields, then publishes it; profile
		 * fields unset here are taken from the server's vCard. Any exception is swallowed.
		 */
		public void setupMyVcard(byte[] bytes) {
			try {
				VCard vcard;
				try {
					vcard = VCardManager.getInstanceFor(Xmpp.connection).loadVCard(myaccount.getUserName()+"@"+getResources().getString(R.string.ip));
				} catch (XMPPException.XMPPErrorException e) {
					vcard = new VCard();// no vCard on the server yet
				}
				// With null bytes, the avatar already on the server's vCard is left as it is.
				if (bytes != null) {
					vcard.setAvatar(bytes);// set it to local avatar if exists
					myaccount.storeMyAvatar(bytes);// recover avatar
				}
				Account account = myaccount.getAccount();
				Profile profile = account.profile;
				// Screen metrics are rewritten on every publish and turned into text, since these
				// vCard fields hold strings.
				vcard.setField("HEIGHT", ""+account.height);
				vcard.setField("WIDTH", ""+account.width);
				vcard.setField("DENSITY", ""+account.density);
				// Without a profile, only the avatar and the screen fields change.
				if(profile != null){
					if(profile.name==null){
						profile.name = vcard.getField("NAME");
					}
					if(profile.aboutme==null){
						profile.aboutme = vcard.getField("ABOUT");
					}
					if(profile.work==null){
						profile.work = vcard.getField("WORK");
					}
					if(profile.status==null){
						profile.status = vcard.getField("STATUS");
					}
					if(profile.email==null){
						profile.email = vcard.getField("EMAIL");
					}
					if(profile.number==null){
						profile.number = vcard.getField("NUMBER");
					}
					if (profile.address == null) {
						profile.address = vcard.getField("ADDRESS");
					}
					// The profile is saved with the server's values filled in before they are
					// copied back, so the local and server copies match after publishing.
					profile.save();
					account.save();
					
					vcard.setField("NAME", profile.name);
					vcard.setField("ABOUT", profile.aboutme);
					vcard.setField("WORK", profile.work);
					vcard.setField("STATUS", profile.status);
					vcard.setField("EMAIL", profile.email);
					vcard.setField("NUMBER", profile.number);
					vcard.setField("ADDRESS", profile.address);

				}
				VCardManager.getInstanceFor(Xmpp.connection).saveVCard(vcard);//saves to the user's vcard on xmpp server
			} catch (Exception e) {

			}
		}

	}
}
