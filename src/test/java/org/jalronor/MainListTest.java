/*
 * Tests the chat list through the Host driver against live peers and the test server. openChatList
 * builds one scene, a friend, a stranger and a group with messages in a known order, and the tests
 * check rows, avatar frames, long-press menus and started intents against it. Row contents come
 * from freshly built adapter views, while long presses use the on-screen children. Started intents
 * are read from the activity's shadow instead of being opened, and tearDown closes the host before
 * the peers.
 */
package org.jalronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import org.jalronor.data.Messages;
import org.jalronor.data.Player;
import org.jalronor.defines.Xmpp;
import org.jalronor.services.MasterService;
import org.jalronor.tapurtupur.DetailGroupActivity;
import org.jalronor.tapurtupur.DetailsActivity;
import org.jalronor.tapurtupur.Main;
import org.jalronor.tapurtupur.ProfileActivityNew;
import org.jalronor.tapurtupur.R;
import org.jalronor.tapurtupur.Settings;
import org.jalronor.tapurtupur.TitlesActivity;
import org.jivesoftware.smack.roster.Roster;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J12-J15: the chat list (Main), its long-press menu, its buttons, the first-run expressions. */
@RunWith(RobolectricTestRunner.class)
public class MainListTest {
	/**
	 * JUnit makes a new instance for each test, so every test gets a fresh Host and fresh peer
	 * fields.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	private Peer friend, stranger;
	private String me;

	@After
	public void tearDown() {
		// The host is closed first, ending the app's session and services; peers are closed only
		// if the test created them.
		host.close();
		if (friend != null)
			friend.close();
		if (stranger != null)
			stranger.close();
	}

	private static Player player(String name) {
		// The Player row with this name, or null when there is none; names are phone numbers or
		// group ids.
		return Entity.query(Player.class).where(Query.eql("player_name", name)).execute();
	}

	private boolean stored(String text) {
		// True when any stored message has exactly this text.
		return Entity.query(Messages.class).where(Query.eql("text", text)).execute() != null;
	}

	/**
	 * A new user whom a stranger has in its phone book (a contact from the first login on), who
	 * then saves the friend ("Rafiq") in the phone book (a contact from the next login on). The
	 * stranger writes, then the friend, then the friend makes the group "Family"; then the user
	 * opens the chat list.
	 */
	private Main openChatList() throws Exception {
		// Order matters here. The stranger's contact list names the user before the user
		// registers, so the stranger is a contact from the first login; the friend enters the
		// phone book only after that login.
		PhoneBook.install();
		friend = new Peer().login();
		stranger = new Peer().login();
		me = Peer.newNumber();
		Servers.post("http://server.example/addContacts", "data", new JSONObject()
				.put("user", stranger.number).put("contacts", new JSONArray().put(me)).toString());
		host.register(me);
		assertTrue(host.runUntil(10000, () -> player(stranger.number) != null));
		PhoneBook.add("Rafiq", friend.number);
		assertTrue(host.runUntil(10000, () -> Roster.getInstanceFor(Xmpp.connection).contains(friend.number + "@at3")));
		// Once the friend is in the roster, the session and services are closed and MasterService
		// is started by hand, so the new login creates the friend's Player row.
		host.close();
		app.startService(new Intent(app, MasterService.class));
		assertTrue(host.runUntil(15000, () -> player(friend.number) != null));
		// Each message is waited for until stored before the next is sent, so the stranger's
		// message is older than the friend's.
		stranger.send(me, "text", "older");
		assertTrue(host.runUntil(5000, () -> stored("older")));
		friend.send(me, "text", "newer");
		assertTrue(host.runUntil(5000, () -> stored("newer")));
		// A group message named Family makes the app create a Player row for the group.
		friend.send(me, "group", "Family");
		assertTrue(host.runUntil(5000, () -> player("Family") != null));
		Main main = host.relaunch();
		// Three rows are expected: friend, stranger and group.
		assertTrue(host.runUntil(10000, () -> rows(main).size() == 3));
		return main;
	}

	private static ListView list(Main main) {
		return (ListView) main.findViewById(R.id.list);
	}

	/**
	 * Built from the adapter with no view to reuse, so it reflects the data even for rows that are
	 * not on screen.
	 */
	private static View row(Main main, int position) {
		ListView list = list(main);
		return list.getAdapter().getView(position, null, list);
	}

	/** The rows' names, top to bottom. */
	private static List<String> rows(Main main) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list(main).getAdapter().getCount(); i++)
			names.add(((TextView) row(main, i).findViewById(R.id.label)).getText().toString());
		return names;
	}

	/** The resource of the frame around an avatar (green online, white otherwise). */
	private static int frame(View avatar) {
		// The frame is the background of the avatar's parent; the shadow reports the drawable
		// resource it was created from, which the tests compare with R.drawable.green or white.
		return shadowOf(((View) avatar.getParent()).getBackground()).getCreatedFromResId();
	}

	/** Long-presses the row: the context menu shows as a dialog of items. */
	private AlertDialog longPress(Main main, int position) {
		// Advances the main looper's clock by 100 ms first, running anything posted for that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Uses the on-screen child, so the position must be a visible child index; the step then
		// lets the menu show.
		assertTrue(list(main).getChildAt(position).performLongClick());
		host.step();
		// The latest dialog is taken to be the context menu.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static List<String> items(AlertDialog menu) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			titles.add(menu.getListView().getAdapter().getItem(i).toString());
		return titles;
	}

	/** Chooses the item and answers its dialog with the positive button. */
	private void chooseAndConfirm(AlertDialog menu, String item) {
		// The item's index is found by title; after the step, the latest dialog is the
		// confirmation that item opened.
		shadowOf(menu).clickOnItem(items(menu).indexOf(item));
		host.step();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void chatListShowsGroupsAndContactsNewestFirstAndTapOpensThem() throws Exception {
		Main main = openChatList();
		// The friend is first because its message is newest; the stranger, missing from the phone
		// book, shows as its number; the group comes last.
		assertEquals(Arrays.asList("Rafiq", stranger.number, "Family"), rows(main));
		assertEquals("newer", ((TextView) row(main, 0).findViewById(R.id.sublabel)).getText().toString());
		// Green for the online friend, white for the group, green for the user's own avatar while
		// connected, and the offline notice hidden.
		assertEquals(R.drawable.green, frame(row(main, 0).findViewById(R.id.avatar)));
		assertEquals(R.drawable.white, frame(row(main, 2).findViewById(R.id.avatar)));
		assertEquals(R.drawable.green, frame(main.findViewById(R.id.avatar)));
		assertEquals(View.GONE, main.findViewById(R.id.offlineuser).getVisibility());

		// Taps only record the started intents: a contact opens DetailsActivity with player_name,
		// and a group opens DetailGroupActivity with group_id.
		list(main).performItemClick(row(main, 0), 0, 0);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(friend.number, chat.getStringExtra("player_name"));
		list(main).performItemClick(row(main, 2), 2, 2);
		Intent group = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailGroupActivity.class.getName(), group.getComponent().getClassName());
		assertEquals("Family", group.getStringExtra("group_id"));
	}

	@Test
	public void contactGoingOfflineTurnsItsFrameWhiteButNotTheOwn() throws Exception {
		Main main = openChatList();
		// Ending the friend's session changes its presence, and only its row's frame turns white.
		friend.close();
		assertTrue(host.runUntil(5000, () -> frame(row(main, 0).findViewById(R.id.avatar)) == R.drawable.white));
		assertEquals(R.drawable.green, frame(main.findViewById(R.id.avatar)));
	}

	@Test
	public void longPressOffersItemsByRowKindAndSaveContactOnlyForUnknownNumbers() throws Exception {
		Main main = openChatList();
		String view = main.getString(R.string.View_Contact), message = main.getString(R.string.Free_Message),
				close = main.getString(R.string.Close_Chat), delete = main.getString(R.string.Delete_Chat),
				leave = main.getString(R.string.Leave_Group), save = main.getString(R.string.Save_Contact);
		// The friend's row offers view, message, close and delete; the group at position 2 offers
		// leave instead of view and close.
		assertEquals(Arrays.asList(view, message, close, delete), items(longPress(main, 0)));
		assertEquals(Arrays.asList(message, leave, delete), items(longPress(main, 2)));
		// The stranger's number is missing from the phone book, so its menu adds Save Contact as
		// item 4; choosing it starts the show-or-create contact action for its tel: URI.
		AlertDialog menu = longPress(main, 1);
		assertEquals(Arrays.asList(view, message, close, delete, save), items(menu));
		shadowOf(menu).clickOnItem(4);
		Intent saveContact = shadowOf(main).getNextStartedActivity();
		assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", saveContact.getAction());
		assertEquals("tel:" + stranger.number, saveContact.getDataString());
	}

	@Test
	public void deleteChatKeepsTheContactAndLeaveGroupRemovesTheGroup() throws Exception {
		Main main = openChatList();
		// Deleting the friend's chat removes its row and messages and clears its last message, but
		// its Player row stays, as the lastmessage read shows.
		chooseAndConfirm(longPress(main, 0), main.getString(R.string.Delete_Chat));
		assertTrue(host.runUntil(5000, () -> rows(main).equals(Arrays.asList(stranger.number, "Family"))));
		assertNull(player(friend.number).lastmessage);
		assertNull(Entity.query(Messages.class).where(Query.eql("sender", friend.number)).execute());

		// After the delete, Family has moved up to position 1.
		chooseAndConfirm(longPress(main, 1), main.getString(R.string.Leave_Group));
		assertTrue(host.runUntil(5000, () -> rows(main).equals(Arrays.asList(stranger.number))));
		assertNull(player("Family"));
		// Neither action touches the stranger's chat.
		assertNotNull(player(stranger.number).lastmessage);
	}

	@Test
	public void buttonsOpenForumProfileContactsAndSettings() throws Exception {
		// A plain registration without peers is enough for the buttons.
		me = Peer.newNumber();
		host.register(me);
		Main main = host.relaunch();
		// Feedback opens a web address with ACTION_VIEW; profile opens ProfileActivityNew with the
		// user's number in uname.
		main.findViewById(R.id.btn_feedback).performClick();
		Intent forum = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, forum.getAction());
		assertEquals("http://at3.uservoice.com/forums/266568", forum.getDataString());
		main.findViewById(R.id.view_profile).performClick();
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(ProfileActivityNew.class.getName(), profile.getComponent().getClassName());
		assertEquals(me, profile.getStringExtra("uname"));

		// back from the contacts after the connection ended: the own indicator shows offline
		main.findViewById(R.id.pick_contact).performClick();
		host.step();
		Activity contacts = host.shown();
		assertTrue(contacts instanceof TitlesActivity);
		// close() runs while TitlesActivity is on top, so Main sees the ended session only when
		// the step pops the contacts and resumes it.
		host.close();
		contacts.finish();
		host.step();
		assertEquals(View.VISIBLE, main.findViewById(R.id.offlineuser).getVisibility());
		assertEquals(R.drawable.white, frame(main.findViewById(R.id.avatar)));

		// Settings is started, and Main finishes itself.
		main.findViewById(R.id.btn_settings).performClick();
		assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void firstChatListFillsExpressionSetsAndTypingImage() throws Exception {
		host.register(Peer.newNumber());
		host.relaunch();
		// For each shipped set, the copied folder must reach the same file count and hold a
		// non-empty icon.png.
		File expressions = new File(app.getFilesDir(), "expressions");
		for (String set : new String[] { "emoticons/0", "stickers/0" }) {
			List<String> shipped = Arrays.asList(app.getAssets().list("expressions/" + set));
			assertTrue(host.runUntil(5000, () -> new File(expressions, set).list() != null
					&& new File(expressions, set).list().length == shipped.size()));
			assertTrue(shipped.contains("icon.png"));
			assertTrue(new File(expressions, set + "/icon.png").length() > 0);
		}
		// The typing image is copied to external storage; its size is compared with the asset
		// stream's available(), which is taken as the asset's full length.
		File typing = new File(Environment.getExternalStorageDirectory(), ".tapurtupur/files/typing2.gif");
		try (InputStream asset = app.getAssets().open("typing2.gif")) {
			assertEquals(asset.available(), typing.length());
		}
	}
}
