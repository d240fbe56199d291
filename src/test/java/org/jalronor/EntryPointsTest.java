/*
 * Drives the login screen, the sign-up screen and MyService end to end under Robolectric against
 * live servers, with Host stepping the UI and waiting on conditions. Results are read from toasts,
 * from local broadcasts collected by listen, and from the shared static Xmpp.connection that the
 * app's login leaves behind. Because that static outlives a test, tearDown must clear it before
 * disconnecting, then close the host and any logged-in peer. Accounts use fresh random or
 * generated names, so reruns against the same server do not collide.
 */
package org.jalronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import org.jalronor.defines.Xmpp;
import org.jalronor.services.MyService;
import org.jalronor.tapurtupur.LoginActivity;
import org.jalronor.tapurtupur.R;
import org.jalronor.tapurtupur.RegistrationActivity;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/** J11: the older entry points: LoginActivity, the sign-up screen, MyService starting ActivityService. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	/**
	 * Null unless a test logs a peer in; tearDown closes it only in that case.
	 */
	private Peer peer;

	@After
	public void tearDown() {
		// ActivityService's connection: cleared first, so its close listener does not log in again
		AbstractXMPPConnection c = Xmpp.connection;
		Xmpp.connection = null;
		if (c != null)
			c.disconnect();
		host.close();
		if (peer != null)
			peer.close();
	}

	/**
	 * Returns a live list that gains each matching local broadcast's "message" extra. It is
	 * copy-on-write because receivers add to it while runUntil conditions read it.
	 */
	private List<String> listen(String action) {
		List<String> got = new CopyOnWriteArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without the extra adds null, which the contains checks simply skip.
				got.add(intent.getStringExtra("message"));
			}
		}, new IntentFilter(action));
		return got;
	}

	/**
	 * The id must name an EditText in the activity's current layout, else the cast or lookup
	 * fails.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The login screen by its manifest entry, then its create_new_account button. */
	private Activity openSignUp() {
		// The login screen is launched by its class name string, as the manifest entry gives it.
		// The step after the click lets the started screen come up before shown() returns it.
		host.launch(new Intent().setClassName(app, "org.jalronor.tapurtupur.LoginActivity"))
				.findViewById(R.id.create_new_account).performClick();
		host.step();
		return host.shown();
	}

	/**
	 * Fills all four fields, with the same fixed email each time, and submits; callers judge the
	 * outcome from the latest toast.
	 */
	private static void signUp(Activity signUp, String name, String password, String confirm) {
		type(signUp, R.id.username, name);
		type(signUp, R.id.email, "mail@mail.example");
		type(signUp, R.id.password, password);
		type(signUp, R.id.confirm_password, confirm);
		signUp.findViewById(R.id.submit).performClick();
	}

	@Test
	public void accountMadeOnSignUpScreenLogsInFromLoginScreen() throws Exception {
		// Up to nine random digits keep the name new on each run; a repeat is possible but
		// unlikely.
		String name = "user" + new Random().nextInt(1000000000);
		Activity signUp = openSignUp();
		assertTrue(signUp instanceof RegistrationActivity);
		signUp(signUp, name, "secret1", "secret1");
		// On success the sign-up screen finishes and the login screen is shown again.
		assertTrue(host.runUntil(10000, () -> host.shown() instanceof LoginActivity));
		assertEquals("account successfully created", ShadowToast.getTextOfLatestToast());
		// the password went in the request's body, not in the URL that the server logs
		assertTrue(Files.readAllLines(Paths.get(Servers.STATE, "backend.log")).stream()
				.noneMatch(line -> line.contains("sign-up.jsp") && line.contains("password")));

		// Registered before the login click so the "connected" broadcast cannot be missed.
		List<String> events = listen("my-event");
		Activity login = host.shown();
		type(login, R.id.username, name);
		type(login, R.id.password, "secret1");
		login.findViewById(R.id.login).performClick();
		assertTrue(host.runUntil(15000, () -> events.contains("connected")));
		// Only the prefix is checked, since the resource after "/" is chosen at login.
		assertTrue(Xmpp.connection.getUser().startsWith(name + "@at3/"));
		assertTrue(Xmpp.connection.isSecureConnection());

		// a refused attempt (empty field) also logs out
		AbstractXMPPConnection session = Xmpp.connection;
		// A second login screen is opened over the live session.
		login = host.launch(new Intent(app, LoginActivity.class));
		type(login, R.id.password, "");
		login.findViewById(R.id.login).performClick();
		assertEquals("fill up empty fields", ShadowToast.getTextOfLatestToast());
		// The session object is kept aside because Xmpp.connection itself is nulled by the logout.
		assertFalse(session.isConnected());
		assertNull(Xmpp.connection);
	}

	@Test
	public void myServiceLogsInSyncsRosterAndPublishesOwnVCard() throws Exception {
		PhoneBook.install();
		peer = new Peer().login();
		PhoneBook.add("Rafiq", peer.number);
		String me = Peer.newNumber();
		// The screen returned after registration carries the profile fields filled below.
		Activity shown = host.register(me);
		// a first profile with a name only; then a status is set elsewhere: on the server alone
		type(shown, R.id.et_name, "Karim");
		shown.findViewById(R.id.btn_save).performClick();
		assertTrue(host.runUntil(10000, shown::isFinishing));
		VCard elsewhere = new VCard();
		elsewhere.setField("STATUS", "at work");
		// This card carries only STATUS, so the later checks that the name, HEIGHT and STATUS all
		// appear show the service merged its own fields into what the server held.
		VCardManager.getInstanceFor(Xmpp.connection).saveVCard(elsewhere);
		// Ends the app's session so MyService below has to log in afresh.
		host.close();
		// a server without the offline message count (XEP-0013)
		Servers.prosody("module", "unload", "offline_count", "at3");
		// The finally block reloads the module even when an assertion fails, so later tests meet
		// the usual server.
		try {
			List<String> events = listen("my-event");
			List<String> presence = listen("presence");
			new MyService(shown).startMyService();
			assertTrue(host.runUntil(15000, () -> events.contains("connected")));
			assertTrue(Xmpp.connection.isSecureConnection());
			assertTrue(host.runUntil(5000, () -> presence.contains("available " + peer.number)));
		} finally {
			Servers.prosody("module", "load", "offline_count", "at3");
		}
		// A one-element array lets the polling lambda hand its last loaded card to the assertions
		// after it.
		VCard[] mine = new VCard[1];
		assertTrue(host.runUntil(5000, () -> {
			mine[0] = VCardManager.getInstanceFor(peer.connection).loadVCard(me + "@at3");
			return "Karim".equals(mine[0].getField("NAME"));
		}));
		assertNotNull(mine[0].getField("HEIGHT"));
		assertEquals("at work", mine[0].getField("STATUS"));
	}

	@Test
	public void signUpRefusesTakenNameMismatchInvalidNameAndEmptyFields() throws Exception {
		Activity signUp = openSignUp();
		signUp(signUp, "a b", "secret1", "secret1");
		assertEquals("username invalid", ShadowToast.getTextOfLatestToast());
		// An empty name is refused with the same message as an invalid one.
		signUp(signUp, "", "", "");
		assertEquals("username invalid", ShadowToast.getTextOfLatestToast());
		// The name is checked before the passwords, so a valid name is needed to reach this
		// message.
		signUp(signUp, "someone", "secret1", "secret2");
		assertEquals("password mismatch", ShadowToast.getTextOfLatestToast());
		Peer taken = new Peer();
		// The new peer's number is already an account, so only the server can refuse it.
		signUp(signUp, taken.number, "secret1", "secret1");
		// Waits here, unlike the checks above, because this refusal needs a server round trip.
		assertTrue(host.runUntil(10000, () -> "user exists".equals(ShadowToast.getTextOfLatestToast())));
		assertSame(signUp, host.shown());
	}
}
