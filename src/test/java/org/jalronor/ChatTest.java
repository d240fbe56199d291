/*
 * Robolectric tests that drive the one-to-one chat screen end to end. A Host runs the app and a
 * Peer is a second, logged-in chat account that trades messages with it. Each test registers a
 * fresh number that has the peer as a contact, reaches the chat by tapping the peer on the
 * contacts screen, and then checks rows, status texts, the avatar frame and notifications while
 * the peer sends or reads messages. Helpers seed and read the Messages table directly through
 * ormdroid, matching rows by text, so texts must be unique within a test.
 */
package org.jalronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import org.jalronor.data.Messages;
import org.jalronor.data.Player;
import org.jalronor.services.MasterService;
import org.jalronor.tapurtupur.DetailsActivity;
import org.jalronor.tapurtupur.R;
import org.jalronor.tapurtupur.TitlesActivity;
import org.jalronor.views.ScaledBitmap;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** J24-J27: the one-to-one chat (DetailsActivity) with a contact. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * Robolectric application context, used for intents, system services and the files directory.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	/**
	 * Set only by registerWithContact, so it stays null when a test fails before that point, which
	 * tearDown checks.
	 */
	private Peer peer;
	/**
	 * The registered user's own number, used as sender or receiver in seeded messages and as the
	 * target of the peer's sends.
	 */
	private String me;

	@After
	public void tearDown() {
		host.close();
		if (peer != null)
			peer.close();
	}

	private static Player player(String name) {
		// The contacts wait treats a null result as meaning the contacts screen has not stored the
		// peer yet.
		return Entity.query(Player.class).where(Query.eql("player_name", name)).execute();
	}

	private static Messages stored(String text) {
		return Entity.query(Messages.class).where(Query.eql("text", text)).execute();
	}

	/** A new user with the peer ("Rafiq", online) in the phone book registers. */
	private void registerWithContact() throws Exception {
		// The peer logs in before registration so that it is online when the host registers the
		// user with it as a contact.
		peer = new Peer().login();
		me = Peer.newNumber();
		host.registerWithContact(me, peer);
	}

	/** The contacts screen, which stores the peer as a known player. */
	private ListView contacts() throws Exception {
		ListView list = (ListView) host.launch(new Intent(app, TitlesActivity.class)).findViewById(R.id.list);
		// Waits up to 5000 ms for exactly one contact row and its stored Player, so openChat can
		// click position 0.
		assertTrue(host.runUntil(5000, () -> list.getCount() == 1 && player(peer.number) != null));
		return list;
	}

	/** The user taps the peer's row on the contacts screen. */
	private DetailsActivity openChat() throws Exception {
		ListView list = contacts();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// One step lets the click start DetailsActivity before shown() is read; the cast fails if
		// another screen is in front.
		host.step();
		return (DetailsActivity) host.shown();
	}

	private static ListView list(Activity chat) {
		// The chat list uses the framework id android.R.id.list, while the contacts screen uses
		// R.id.list.
		return (ListView) chat.findViewById(android.R.id.list);
	}

	private static View row(Activity chat, int position) {
		ListView list = list(chat);
		// Builds a fresh row view from the adapter instead of reading an on-screen child, so
		// positions outside the visible range, such as row 0 after scrolling to the bottom, can
		// still be checked.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The date header of the row, null when hidden. */
	private static String dateHeader(View row) {
		LinearLayout header = (LinearLayout) row.findViewById(R.id.layout_date);
		// Child 1 of the header layout holds the date text.
		return header.getVisibility() == View.VISIBLE ? ((TextView) header.getChildAt(1)).getText().toString() : null;
	}

	private static int frame(Activity chat) {
		// Reads which drawable resource the avatar's parent background came from; tests expect
		// R.drawable.green while the peer is online and R.drawable.white after it leaves.
		return shadowOf(((View) chat.findViewById(R.id.play_avatar).getParent()).getBackground()).getCreatedFromResId();
	}

	/** The next message the app sends the peer that satisfies the condition (the host running meanwhile). */
	private Message nextFromApp(Predicate<Message> condition) throws Exception {
		// Each pass steps the host, then waits up to 50 ms for a packet. Packets that fail the
		// condition are dropped, so earlier typing notices are consumed along the way.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			host.step();
			Message m = peer.received.poll(50, TimeUnit.MILLISECONDS);
			if (m != null && condition.test(m))
				return m;
		}
		// Returns null after 10 s; callers dereference the result, so a timeout fails the test.
		return null;
	}

	private void type(Activity chat, CharSequence text) {
		EditText content = (EditText) chat.findViewById(R.id.text);
		content.setText(text);
		// Puts the cursor at the end, as if the text had been typed.
		content.setSelection(content.length());
	}

	/** A finger pulls the list down from its top and lets go. */
	private static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		// The finger goes down at y 10, moves to 40, 300 and 600, and lifts at 600, with x fixed
		// at 100 and events 20 ms apart (the fourth is at t+60).
		float[] ys = { 10, 40, 300, 600, 600 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, actions[i], 100, ys[i], 0);
			view.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/**
	 * The mine flag sets the direction: for mine, sender and player are the user; otherwise both
	 * are the peer. Time is stored as epoch milliseconds in a string, and read is always 1.
	 */
	private Messages message(boolean mine, String text, long time, int delivered) {
		Messages m = new Messages();
		m.sender = mine ? me : peer.number;
		m.receiver = mine ? peer.number : me;
		m.player = mine ? me : peer.number;
		m.type = "text";
		m.text = text;
		m.time = time + "";
		m.read = 1;
		m.delivered = delivered;
		m.save();
		return m;
	}

	@Test
	public void conversationShowsNewestTenOlderOnPullDateHeadersAvatarAndPresence() throws Exception {
		registerWithContact();
		VCard card = new VCard();
		Bitmap photo = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		card.setAvatar(ScaledBitmap.getarraybitmap(photo));
		VCardManager.getInstanceFor(peer.connection).saveVCard(card);
		// twelve messages, the first three two days ago
		long earlier = LocalDate.now().minusDays(2).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		for (int i = 0; i < 12; i++)
			message(i % 2 == 1, "m" + i, (i < 3 ? earlier : today) + i * 60000, 2);
		SimpleDateFormat day = new SimpleDateFormat("dd MMM yyyy");

		DetailsActivity chat = openChat();
		// Only the newest ten of twelve load, m2 to m11. Row 0 (m2) carries the older day's
		// header, row 1 (m3) today's header, and row 2 none because it shares its day with the row
		// above.
		assertEquals(10, list(chat).getAdapter().getCount());
		assertEquals("m2", text(row(chat, 0), R.id.comment));
		assertEquals(day.format(new Date(earlier)), dateHeader(row(chat, 0)));
		assertEquals(day.format(new Date(today)), dateHeader(row(chat, 1)));
		assertEquals(null, dateHeader(row(chat, 2)));
		assertEquals(R.drawable.green, frame(chat));
		// the peer's 60x60 photo from its vCard, not the anonymous picture
		ImageView avatar = (ImageView) chat.findViewById(R.id.play_avatar);
		// Waits for the vCard photo to arrive; the 60-pixel width tells it apart from any other
		// image.
		assertTrue(host.runUntil(5000, () -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 60));

		// the newest row is in view, also when a new one arrives
		assertEquals(9, list(chat).getLastVisiblePosition());
		peer.send(me, "text", "m12");
		assertTrue(host.runUntil(5000, () -> list(chat).getLastVisiblePosition() == 10));

		// the user scrolls to the top and pulls
		list(chat).setSelection(0);
		// The step lets the list settle at the top before the pull gesture.
		host.step();
		pull(chat.findViewById(R.id.listView));
		// The pull loads the two older messages, 11 + 2 = 13, with m0 first. Row 2 (m2) then has
		// no header because m1 is on the same day.
		assertTrue(host.runUntil(5000, () -> list(chat).getAdapter().getCount() == 13));
		assertEquals("m0", text(row(chat, 0), R.id.comment));
		assertEquals(day.format(new Date(earlier)), dateHeader(row(chat, 0)));
		assertEquals(null, dateHeader(row(chat, 2)));

		// Closing the peer's session is expected to turn the avatar frame white.
		peer.close();
		assertTrue(host.runUntil(5000, () -> frame(chat) == R.drawable.white));
	}

	@Test
	public void sentTextWithEmoticonReachesPeerAndReceiptMarksItDelivered() throws Exception {
		registerWithContact();
		DetailsActivity chat = openChat();
		type(chat, "hi ");
		// The emoticon is expected in the body as its file name without extension, wrapped in
		// "e-e" on both sides, after the typed "hi ".
		chat.keyClickedIndex(app.getFilesDir() + "/expressions/emoticons/0/e_0_smile.png");
		chat.findViewById(R.id.send).performClick();
		// Blank bodies are skipped because they are typing notices.
		Message got = nextFromApp(m -> !m.getBody().trim().isEmpty());
		assertEquals("text", got.getSubject());
		assertEquals("hi e-ee_0_smilee-e", got.getBody());
		assertEquals(1, list(chat).getAdapter().getCount());
		assertTrue(host.runUntil(5000, () -> "Delivered".equals(text(row(chat, 0), R.id.msg_status))));
		// A stored delivered value of 2 is what the row shows as "Delivered".
		assertEquals(2, stored("hi e-ee_0_smilee-e").delivered);
		// the next message starts without the emoticon
		type(chat, "bye");
		chat.findViewById(R.id.send).performClick();
		assertEquals("bye", nextFromApp(m -> !m.getBody().trim().isEmpty()).getBody());
	}

	@Test
	public void textSentOfflineIsStoredUnsentAndSentAtNextLogin() throws Exception {
		registerWithContact();
		DetailsActivity chat = openChat();
		// Closing the host first makes the send happen offline, so it is stored with delivered 0
		// and shown as "Sending...".
		host.close();
		type(chat, "while offline");
		chat.findViewById(R.id.send).performClick();
		assertEquals(0, stored("while offline").delivered);
		assertEquals("Sending...", text(row(chat, 0), R.id.msg_status));
		// Starting MasterService again is expected to send the pending message and mark it
		// delivered.
		app.startService(new Intent(app, MasterService.class));
		assertEquals("while offline", nextFromApp(m -> !m.getBody().trim().isEmpty()).getBody());
		assertTrue(host.runUntil(5000, () -> stored("while offline").delivered > 0));
	}

	@Test
	public void receivedTextNotifiesOpensChatAndIsReportedSeen() throws Exception {
		registerWithContact();
		contacts();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		peer.send(me, "text", "are you there");
		// The notification is posted under id 100, which is how the tap intent is read below.
		assertTrue(host.runUntil(5000, () -> shadowOf(notifications).size() == 1));
		Messages received = stored("are you there");
		assertEquals(0, received.read);
		// The intent saved in the notification's PendingIntent is launched as if the user tapped
		// it.
		Intent tap = shadowOf(shadowOf(notifications).getNotification(100).contentIntent).getSavedIntent();
		host.launch(tap);
		host.step();
		Activity chat = host.shown();
		assertTrue(chat instanceof DetailsActivity);
		assertEquals(peer.number, chat.getIntent().getStringExtra("player_name"));
		assertEquals("are you there", text(row(chat, 0), R.id.comment));
		// The seen receipt has subject "packet" and a body made of the stored packetID plus
		// ":seen".
		Message seen = nextFromApp(m -> "packet".equals(m.getSubject()));
		assertEquals(received.packetID + ":seen", seen.getBody());
		assertEquals(1, stored("are you there").read);

		// the user answers; the peer reads it
		type(chat, "yes");
		chat.findViewById(R.id.send).performClick();
		Message answer = nextFromApp(m -> "yes".equals(m.getBody()));
		// The peer answers the same way, using the app's stanza id, which should show "Seen at
		// ..." under the chat.
		peer.send(me, "packet", answer.getStanzaId() + ":seen");
		TextView status = (TextView) chat.findViewById(R.id.status_seen);
		assertTrue(host.runUntil(5000, () -> status.getVisibility() == View.VISIBLE));
		assertTrue(status.getText().toString().startsWith("Seen at "));
	}

	@Test
	public void typingShowsOnBothSides() throws Exception {
		registerWithContact();
		DetailsActivity chat = openChat();
		type(chat, "h");
		// Typing one character sends a two-space body and clearing the field sends a single space;
		// the peer uses the same bodies to show and hide the composing bar.
		assertEquals("  ", nextFromApp(m -> true).getBody());
		type(chat, "");
		assertEquals(" ", nextFromApp(m -> true).getBody());

		View composing = chat.findViewById(R.id.ll_composing);
		peer.send(me, "text", "  ");
		assertTrue(host.runUntil(5000, () -> composing.getVisibility() == View.VISIBLE));
		peer.send(me, "text", " ");
		assertTrue(host.runUntil(5000, () -> composing.getVisibility() == View.GONE));
	}

	@Test
	public void ownRowsShowStatusByDeliveredValue() throws Exception {
		registerWithContact();
		long now = System.currentTimeMillis();
		for (int delivered = 0; delivered < 4; delivered++)
			message(true, "d" + delivered, now + delivered, delivered);
		message(false, "theirs", now + 4, 1);
		DetailsActivity chat = openChat();
		String[] shown = { "Sending...", "Sent", "Delivered", "Failed", "" };
		for (int i = 0; i < shown.length; i++)
			assertEquals(shown[i], text(row(chat, i), R.id.msg_status));
	}

	@Test
	public void openChatShowsReceivedTextLiveWithoutNotificationButLeftChatNotifies() throws Exception {
		registerWithContact();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		DetailsActivity chat = openChat();
		// With window focus, an arriving message counts as read at once: read is 1, a seen receipt
		// goes out, and no notification is posted.
		chat.onWindowFocusChanged(true);
		peer.send(me, "text", "live");
		assertTrue(host.runUntil(5000, () -> list(chat).getAdapter().getCount() == 1));
		assertEquals("live", text(row(chat, 0), R.id.comment));
		assertEquals(1, stored("live").read);
		// read at once: reported seen
		assertEquals(stored("live").packetID + ":seen", nextFromApp(m -> "packet".equals(m.getSubject())).getBody());
		assertEquals(0, shadowOf(notifications).size());
		// a message without a subject, as plain XMPP clients send, is text
		peer.send(me, null, "plain");
		assertTrue(host.runUntil(5000, () -> list(chat).getAdapter().getCount() == 2));
		assertEquals("plain", text(row(chat, 1), R.id.comment));
		// After leaving the chat, a new arrival notifies and stays unread.
		chat.onBackPressed();
		host.step();
		peer.send(me, "text", "later");
		assertTrue(host.runUntil(5000, () -> shadowOf(notifications).size() == 1));
		assertEquals(0, stored("later").read);
	}
}
