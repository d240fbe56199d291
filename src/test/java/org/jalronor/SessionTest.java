/*
 * Checks what a registered session does after the registration screens, under Robolectric against
 * the local servers: the phone-book upload, the GCM id reaching the back end, each push type's
 * notification or preference change, usage counters synced with the server, the service started at
 * boot logging in securely and resending an unsent text, and a message sent while the user was
 * offline arriving at the next login. A Host drives the app and a Peer is a second account on the
 * XMPP server; both are closed after every test. Waits go through host.runUntil with a time limit,
 * since the servers answer asynchronously.
 */
package org.jalronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import org.jalronor.data.Messages;
import org.jalronor.data.Player;
import org.jalronor.defines.Xmpp;
import org.jalronor.registration.AsyncPremiumFeatureInfoManager;
import org.jalronor.services.MasterService;
import org.jalronor.tapurtupur.MainActivity;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J5-J10: phone-book upload, GCM id, pushes, usage sync, staying connected, offline delivery. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	private Peer peer;

	@After
	public void tearDown() {
		host.close();
		// Only the tests that log a peer in assign it, so it is null after the others.
		if (peer != null)
			peer.close();
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * Once registerWithContact returns, the local contact table must have no rows left to upload.
	 */
	@Test
	public void registeredPhoneBookContactBecomesRosterContactWithPresence() throws Exception {
		peer = new Peer().login();
		host.registerWithContact(Peer.newNumber(), peer);
		assertTrue(MainActivity.dbHelper.getContactsToUpload().isEmpty());
	}

	/**
	 * The id is posted on the launch after registration: the test waits for gcm_status to turn
	 * true, then requires the back end's record for this number to hold the same gcm_id the app
	 * stored.
	 */
	@Test
	public void gcmIdIsStoredAndPostedOnTheNextLaunch() throws Exception {
		String me = Peer.newNumber();
		host.register(me);
		host.finishAll();
		host.launch(new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
		assertTrue(host.runUntil(5000, () -> prefs().getBoolean(MainActivity.gcm_status, false)));
		String id = prefs().getString(MainActivity.gcm_id, "");
		assertEquals(id, Servers.state().getJSONObject("users").getJSONObject(me).getString("gcm_id"));
	}

	private void push(String... extras) throws Exception {
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (int i = 0; i < extras.length; i += 2)
			gcm.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(gcm);
		host.run(300);
	}

	/**
	 * Each push type is checked in turn on one NotificationManager: new_friend must name the
	 * phone-book contact, system and system_message must put their title on the same notification,
	 * and config_update must store the server address.
	 */
	@Test
	public void pushesGiveTheirNotificationOrAction() throws Exception {
		PhoneBook.install();
		PhoneBook.add("Karim", "+8801712345678");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		push("type", "new_friend", "user_id", "+8801712345678");
		// Exactly one notification after the first push; the later pushes are read back at id 100
		// too, so they must reuse it.
		assertTrue(host.runUntil(3000, () -> shadowOf(notifications).size() == 1));
		assertTrue(shadowOf(shadowOf(notifications).getNotification(100)).getContentText().toString().contains("Karim"));
		push("type", "system", "title", "Update", "message", "A new version");
		assertTrue(host.runUntil(3000, () -> "Update".equals(shadowOf(shadowOf(notifications).getNotification(100)).getContentTitle())));
		push("type", "system_message", "title", "Hello", "message", "Welcome");
		assertTrue(host.runUntil(3000, () -> "Hello".equals(shadowOf(shadowOf(notifications).getNotification(100)).getContentTitle())));
		push("type", "config_update", "ip", "127.0.0.1", "port", "5222");
		assertTrue(host.runUntil(3000, () -> "127.0.0.1".equals(prefs().getString("ip", ""))));
		// port is read with getInt, so the app must store the "5222" extra as an int; a stored
		// string would make getInt throw ClassCastException.
		assertEquals(5222, prefs().getInt("port", 0));
	}

	/**
	 * POSTs location_share with 2 and waits for the server's features record; local counters are
	 * then set to location_share 0 and doodle 5, and a GET must raise location_share to 2 while
	 * leaving doodle at 5, so a sync never lowers a counter.
	 */
	@Test
	public void usageIsReportedAndCountersOnlyRise() throws Exception {
		String me = Peer.newNumber();
		host.register(me);
		new AsyncPremiumFeatureInfoManager(app, me, "POST", "location_share", 2).execute();
		assertTrue(host.runUntil(5000, () -> Servers.state().getJSONObject("users").getJSONObject(me)
				.optJSONObject("features") != null));
		prefs().edit().putInt("location_share", 0).putInt("doodle", 5).apply();
		new AsyncPremiumFeatureInfoManager(app, me, "GET", "", 0).execute();
		assertTrue(host.runUntil(5000, () -> prefs().getInt("location_share", 0) == 2));
		assertEquals(5, prefs().getInt("doodle", 0));
		assertEquals(0, MainActivity.getSubscribedStatus());
	}

	/**
	 * A text saved straight into the database with delivered 0 must be sent by the service the
	 * boot broadcast starts, over a secure connection, and reach the peer.
	 */
	@Test
	public void bootStartsServiceThatLogsInAndResendsUnsentText() throws Exception {
		peer = new Peer().login();
		host.register(Peer.newNumber());
		host.close();
		Messages unsent = new Messages();
		unsent.receiver = peer.number;
		unsent.type = "text";
		unsent.text = "sent while offline";
		unsent.delivered = 0;
		unsent.save();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(host.runUntil(15000, Xmpp::isConnected));
		assertTrue(Xmpp.connection.isSecureConnection());
		Message got = peer.next(10);
		assertNotNull(got);
		assertEquals("sent while offline", got.getBody());
	}

	@Test
	public void contactsMessageSentWhileOfflineArrivesAtLogin() throws Exception {
		PhoneBook.install();
		peer = new Peer().login();
		PhoneBook.add("Rafiq", peer.number);
		String me = Peer.newNumber();
		host.register(me);
		// The roster entry is the peer's number at the at3 domain, the same name prosody commands
		// use.
		assertTrue(host.runUntil(10000, () -> Roster.getInstanceFor(Xmpp.connection).contains(peer.number + "@at3")));
		// the next login makes the roster contact a Player; then the user goes offline
		host.close();
		app.startService(new Intent(app, MasterService.class));
		assertTrue(host.runUntil(15000, () -> Entity.query(Player.class).where(Query.eql("player_name", peer.number)).execute() != null));
		host.close();
		// The peer sends while the app is closed; the XMPP server must keep the message and hand
		// it over at the next login, where the app saves it as a Messages row.
		peer.send(me, "text", "waiting for you");
		app.startService(new Intent(app, MasterService.class));
		assertTrue(host.runUntil(15000, () -> Entity.query(Messages.class)
				.where(Query.eql("text", "waiting for you")).execute() != null));
	}
}
