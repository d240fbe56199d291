/*
 * Exercises group chat over MUC: two Smack-driven peers, a and b, share a room on conference.at3
 * with the app under Robolectric as the third member. Helpers build the usual starting point in
 * order: registerWithContacts makes a and b contacts of a new user, invitedToGroup creates the
 * room and invites that user, and openGroup taps the group in the chat list. What the app sends is
 * read from the peers' queues gotA and gotB through fromMe, and what it stored is read from its
 * ORM tables through player and stored. Every room message carries the subject "<member>:<type>",
 * which say writes and fromMe uses to pick out the user's own messages.
 */
package org.jalronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import org.jalronor.data.Messages;
import org.jalronor.data.Player;
import org.jalronor.defines.Xmpp;
import org.jalronor.services.MasterService;
import org.jalronor.tapurtupur.DetailGroupActivity;
import org.jalronor.tapurtupur.Main;
import org.jalronor.tapurtupur.R;
import org.jalronor.tapurtupur.TitlesActivity;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** J36-J40: group chat over MUC (conference.at3), the user and two contacts driven by Smack. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	private Peer a, b;
	/**
	 * me is the user's number, which is also its room nickname. group is the name of the room the
	 * user was invited to.
	 */
	private String me, group;
	/**
	 * The same room as seen by a and by b; tests send through these and check occupancy with them.
	 */
	private MultiUserChat roomA, roomB;
	/**
	 * Filled by message listeners on Smack's threads and drained by the test thread, hence
	 * blocking queues.
	 */
	private final LinkedBlockingQueue<Message> gotA = new LinkedBlockingQueue<>(), gotB = new LinkedBlockingQueue<>();

	@After
	public void tearDown() {
		// the open group chats go too: their lists must not lay out again over the next test's data
		host.finishAll();
		host.close();
		if (a != null)
			a.close();
		if (b != null)
			b.close();
	}

	/**
	 * Returns the stored contact or group row with this name, or null when none exists yet, which
	 * the waits below rely on.
	 */
	private static Player player(String name) {
		return Entity.query(Player.class).where(Query.eql("player_name", name)).execute();
	}

	/**
	 * Counts stored rows whose text matches exactly, so a value of 2 would reveal a duplicate.
	 */
	private static int stored(String text) {
		return Entity.query(Messages.class).where(Query.eql("text", text)).executeMulti().size();
	}

	/** A new user whom a and b have in their phone books: both are contacts from the first login on. */
	private void registerWithContacts() throws Exception {
		PhoneBook.install();
		a = new Peer().login();
		b = new Peer().login();
		me = Peer.newNumber();
		// The contacts are posted before the user registers, so the first login's sync already
		// finds both peers.
		for (Peer p : new Peer[] { a, b })
			Servers.post("http://server.example/addContacts", "data", new JSONObject()
					.put("user", p.number).put("contacts", new JSONArray().put(me)).toString());
		host.register(me);
		// Both Player rows must exist before any test relies on a and b being contacts.
		assertTrue(host.runUntil(10000, () -> player(a.number) != null && player(b.number) != null));
	}

	/** The peer joins the room (made if new) with its number as nickname; groupchat goes to got. */
	private static MultiUserChat join(Peer p, String room, LinkedBlockingQueue<Message> got) throws Exception {
		// The listener is added before joining so that history replayed on joining is queued too.
		MultiUserChat muc = MultiUserChatManager.getInstanceFor(p.connection).getMultiUserChat(room + "@conference.at3");
		muc.addMessageListener(got::add);
		muc.join(p.number);
		return muc;
	}

	/** A member says something in the room as the app does: subject "<member>:<type>". */
	private static void say(MultiUserChat room, Peer p, String type, String body) throws Exception {
		// createMessage addresses the message as groupchat to this room.
		Message m = room.createMessage();
		m.setSubject(p.number + ":" + type);
		m.setBody(body);
		room.sendMessage(m);
	}

	/** The next groupchat message the user sent (others' and the room's own are skipped). */
	private Message fromMe(LinkedBlockingQueue<Message> got) throws InterruptedException {
		// Each poll waits up to 10 seconds, and null comes back once none arrives in that time.
		// Messages from other members or without a subject are consumed and lost, so calls must
		// follow the order in which messages arrive.
		for (Message m; (m = got.poll(10, TimeUnit.SECONDS)) != null;)
			if (m.getSubject() != null && m.getSubject().startsWith(me + ":"))
				return m;
		return null;
	}

	private boolean inRoom(MultiUserChat room) {
		// Occupants are "room/nickname", and the user's nickname is its number.
		return room.getOccupants().contains(room.getRoom() + "/" + me);
	}

	private static ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	/** The chat list's row names, top to bottom. */
	private static List<String> rows(Main main) {
		List<String> names = new ArrayList<>();
		ListView list = list(main, R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.label)).getText().toString());
		return names;
	}

	/**
	 * Contact a makes a room ("<a>_<millis>", as the app names them), b joins it, a invites the user
	 * with a "group" chat message; the user joins and opens the chat list, which shows the group.
	 */
	private Main invitedToGroup() throws Exception {
		registerWithContacts();
		// For example, number 555 at millis 1700000000000 gives room "555_1700000000000".
		group = a.number + "_" + System.currentTimeMillis();
		roomA = join(a, group, gotA);
		roomB = join(b, group, gotB);
		// The invitation is a chat message with subject "group" and the room name as its body.
		a.send(me, "group", group);
		assertTrue(host.runUntil(10000, () -> inRoom(roomA)));
		// Relaunching makes the chat list load again, now with the group row.
		Main main = host.relaunch();
		assertTrue(host.runUntil(5000, () -> rows(main).contains(group)));
		return main;
	}

	/** Taps the group in the chat list. */
	private DetailGroupActivity openGroup(Main main) {
		ListView list = list(main, R.id.list);
		// The index serves as both position and id; it is -1 if the group is not listed.
		int i = rows(main).indexOf(group);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		host.step();
		return (DetailGroupActivity) host.shown();
	}

	/** The texts of the open group chat's rows, spans kept. */
	private static List<CharSequence> texts(DetailGroupActivity chat) {
		List<CharSequence> texts = new ArrayList<>();
		// The pull-to-refresh wrapper holds the real ListView whose adapter gives the rows.
		ListView list = ((PullToRefreshListView) chat.findViewById(R.id.listView)).getRefreshableView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.comment)).getText());
		return texts;
	}

	@Test
	public void createGroupFromCheckedContactsMakesTheRoomAndInvitesThem() throws Exception {
		registerWithContacts();
		host.launch(new Intent(app, TitlesActivity.class)).findViewById(R.id.group).performClick();
		host.step();
		Activity create = host.shown();
		ListView list = list(create, R.id.list);
		// The create screen fills its list asynchronously, and the two entries are a and b.
		assertTrue(host.runUntil(5000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		for (int i = 0; i < 2; i++)
			((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.indicator)).setChecked(true);
		ArrayList<View> button = new ArrayList<>();
		// Every view showing the "create" text is collected; the last match is the one clicked
		// below.
		create.getWindow().getDecorView().findViewsWithText(button, create.getString(R.string.create), View.FIND_VIEWS_WITH_TEXT);
		// offline no room is made: the screen says so and stays, for another try once connected
		Xmpp.connection.disconnect();
		button.get(button.size() - 1).performClick();
		assertTrue(host.runUntil(10000, () -> "Unable to create group".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(create.isFinishing());
		// The same connection object reconnects, so the app's retry uses it again.
		Xmpp.connection.connect();
		assertTrue(host.runUntil(10000, Xmpp::isConnected));
		button.get(button.size() - 1).performClick();
		assertTrue(host.runUntil(10000, create::isFinishing));

		Player made = Entity.query(Player.class).where(Query.eql("isGroup", true)).execute();
		// \Q...\E quotes the number literally, so the name must be "<me>_<digits>".
		assertTrue(made.player_name, made.player_name.matches("\\Q" + me + "\\E_\\d+"));
		for (Peer p : new Peer[] { a, b }) {
			// The first chat message each peer gets is the invitation, with subject "group" and
			// the room name as body.
			Message invitation = p.next(10);
			assertEquals("group", invitation.getSubject());
			assertEquals(made.player_name, invitation.getBody());
		}
		MultiUserChat room = join(a, made.player_name, gotA);
		// the creator's nickname is the room's name
		assertTrue(host.runUntil(5000, () -> room.getOccupants().contains(room.getRoom() + "/" + made.player_name)));
	}

	@Test
	public void invitedMemberListsTheGroupJoinsItAndJoinsAgainAtTheNextLogin() throws Exception {
		invitedToGroup();
		say(roomA, a, "text", "first");
		assertTrue(host.runUntil(5000, () -> stored("first") == 1));

		host.close();
		// Closing the host ends the session, and the room drops the user.
		assertTrue(host.runUntil(5000, () -> !inRoom(roomA)));
		say(roomA, a, "text", "while away");
		// Starting MasterService logs in again and must rejoin every stored group.
		app.startService(new Intent(app, MasterService.class));
		assertTrue(host.runUntil(15000, () -> inRoom(roomA)));
		// the room's history, replayed on joining, brings what was missed, not again what was stored
		assertTrue(host.runUntil(5000, () -> stored("while away") == 1));
		assertEquals(1, stored("first"));
	}

	@Test
	public void groupTextWithEmoticonReachesBothMembersAndTheirsShowsBySenderOwnEchoDropped() throws Exception {
		DetailGroupActivity chat = openGroup(invitedToGroup());
		EditText text = (EditText) chat.findViewById(R.id.text);
		text.setText("hi ");
		// The cursor goes to the end so the emoticon is inserted after "hi ".
		text.setSelection(3);
		chat.findViewById(R.id.emoticons_button).performClick();
		host.step();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		GridView grid = (GridView) popup.findViewById(R.id.emoticons_grid);
		String path = (String) grid.getAdapter().getItem(0);
		// Emoticons are PNG files unpacked under the app's files directory.
		assertTrue(path, path.startsWith(app.getFilesDir() + "/expressions/emoticons/0/e_0_"));
		ImageView item = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.item);
		assertNotNull(item.getDrawable());
		item.performClick();
		chat.findViewById(R.id.send).performClick();

		// The wire code is the file name without ".png" between two "e-e" markers; a path ending
		// "/e_0_7.png" gives "hi e-ee_0_7e-e".
		String sent = "hi e-e" + path.replaceAll(".*/(.*)\\.png", "$1") + "e-e";
		for (LinkedBlockingQueue<Message> got : Arrays.asList(gotA, gotB))
			assertEquals(sent, fromMe(got).getBody());
		// the room echoes the user's own message back: it is not stored again
		host.run(1000);
		assertEquals(1, stored(sent));
		List<CharSequence> rows = texts(chat);
		Spanned own = (Spanned) rows.get(rows.size() - 1);
		// Exactly one image span shows the code was rendered back as a picture.
		assertEquals(1, own.getSpans(0, own.length(), ImageSpan.class).length);

		say(roomB, b, "text", "hello all");
		assertTrue(host.runUntil(5000, () -> texts(chat).stream()
				.anyMatch(t -> t.toString().trim().equals(b.number + ":\nhello all"))));
	}

	@Test
	public void groupLocationAndContactReachBothMembersAndAMembersDoodleBumpsTheBadge() throws Exception {
		DetailGroupActivity chat = openGroup(invitedToGroup());
		// A contacts provider is installed so the phone-number pick below resolves to a known row.
		Robolectric.setupContentProvider(ContactsTest.PickablePhoneBook.class, ContactsContract.AUTHORITY);
		PhoneBook.add("Nasrin", "+8801711000000");

		// location: a fix, the map, its marker's info window tapped
		host.shareLocation(chat, me);
		for (LinkedBlockingQueue<Message> got : Arrays.asList(gotA, gotB)) {
			Message loc = fromMe(got);
			assertEquals(me + ":loc", loc.getSubject());
			// A location body is latitude, longitude and address joined by double underscores.
			assertTrue(loc.getBody(), loc.getBody().startsWith("23.7937__90.4066__Kemal Ataturk Avenue"));
		}
		// a member's place is shown after it; the user's own row still opens the user's place
		say(roomA, a, "loc", "23.8103__90.4125__Mirpur Road");
		assertTrue(host.runUntil(5000, () -> texts(chat).stream().anyMatch(t -> t.toString().endsWith("Mirpur Road"))));
		ListView list = ((PullToRefreshListView) chat.findViewById(R.id.listView)).getRefreshableView();
		View own = null;
		// the rows are bound top to bottom, as when scrolling
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.comment)).getText().toString().contains("Kemal Ataturk"))
				own = row;
		}
		own.performClick();
		// Tapping the user's own location row opens a screen given that row's address.
		assertTrue(shadowOf(chat).getNextStartedActivity().getStringExtra("address").startsWith("Kemal Ataturk"));

		// contact: picked from the phone numbers
		chat.findViewById(R.id.attach_view).performClick();
		chat.findViewById(R.id.attach_contact).performClick();
		// The first started activity is discarded; the contact picker is the one started for a
		// result.
		shadowOf(chat).getNextStartedActivity();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Phone.CONTENT_TYPE, pick.getType());
		// The result points at phone row 0 in the installed provider.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, 0)));
		for (LinkedBlockingQueue<Message> got : Arrays.asList(gotA, gotB)) {
			Message contact = fromMe(got);
			assertEquals(me + ":contact", contact.getSubject());
			// A contact body is name and number joined by "-_-".
			assertEquals("Nasrin-_-+8801711000000", contact.getBody());
		}

		// A doodle from another member is not shown as text; it raises the doodle badge to 1
		// instead.
		say(roomA, a, "doodle", "draw 1 2");
		TextView badge = (TextView) chat.findViewById(R.id.messagecount);
		assertTrue(host.runUntil(5000, () -> "1".equals(badge.getText().toString())));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_notify).getVisibility());
	}

	@Test
	public void leavingTheGroupRemovesItAndItsMessagesAndLeavesTheRoom() throws Exception {
		Main main = invitedToGroup();
		say(roomA, a, "text", "before");
		assertTrue(host.runUntil(5000, () -> stored("before") == 1));
		// Letting the main looper run lays out the list, so getChildAt finds the row. Its child
		// index equals the adapter position only while the list is unscrolled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(list(main, R.id.list).getChildAt(rows(main).indexOf(group)).performLongClick());
		host.step();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			items.add(menu.getListView().getAdapter().getItem(i).toString());
		// The menu item is chosen by its label, not its position.
		shadowOf(menu).clickOnItem(items.indexOf(main.getString(R.string.Leave_Group)));
		host.step();
		// The leave needs confirming in a second dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		assertTrue(host.runUntil(5000, () -> !rows(main).contains(group)));
		assertNull(player(group));
		// Leaving also deletes the group's stored messages.
		assertEquals(0, stored("before"));
		assertTrue(host.runUntil(5000, () -> !inRoom(roomA)));
	}

	/**
	 * Sends a full press and release of the delete key, as a keyboard would.
	 */
	private static void delete(EditText text) {
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
	}

	@Test
	public void deletingAnEmoticonDropsItsCodeAndADeleteBeforeItKeepsIt() throws Exception {
		DetailGroupActivity chat = openGroup(invitedToGroup());
		EditText text = (EditText) chat.findViewById(R.id.text);
		chat.findViewById(R.id.emoticons_button).performClick();
		host.step();
		GridView grid = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.emoticons_grid);
		View emoticon = grid.getAdapter().getView(0, null, grid).findViewById(R.id.item);
		// The emoticon goes in at the cursor, which is then at the start of the empty field.
		emoticon.performClick();
		// with the cursor before the emoticon the key deletes nothing
		text.setSelection(0);
		delete(text);
		chat.findViewById(R.id.send).performClick();
		// The body is still just the emoticon's code, so nothing was deleted.
		assertTrue(fromMe(gotA).getBody().matches("e-e.+e-e"));
		// After the send emptied the field, a second emoticon leaves the cursor right after it.
		emoticon.performClick();
		delete(text);
		// A single delete removes the whole emoticon code, not just its last character.
		assertEquals("", text.getText().toString());
		text.setText("ok");
		chat.findViewById(R.id.send).performClick();
		assertEquals("ok", fromMe(gotA).getBody());
	}
}
