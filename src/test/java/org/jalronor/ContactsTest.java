/*
 * Robolectric tests of the contacts screen (TitlesActivity) and the screens it leads to: presence
 * and names in the list, opening a chat with the tile's trigger, the new-group list, the
 * long-press context menu, searching users by vCard name, and SMS invitations through the contact
 * picker. PhoneBook stands in as the contacts provider, Peer supplies live accounts, and
 * Servers.post seeds a contact list on the server so a stranger can list the user. Host launches
 * each screen and pumps the looper until a condition holds or a timeout passes, and tearDown
 * closes it and any peer made.
 */
package org.jalronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import org.jalronor.data.Player;
import org.jalronor.data.Results;
import org.jalronor.defines.Xmpp;
import org.jalronor.tapurtupur.DetailsActivity;
import org.jalronor.tapurtupur.MainActivity;
import org.jalronor.tapurtupur.R;
import org.jalronor.tapurtupur.TitlesActivity;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J16-J18: the contacts screen, user search, invitations by SMS. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	/**
	 * Robolectric's application context, used to build intents and reach system services.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	/**
	 * Set only by tests that log a peer in; tearDown checks it for null.
	 */
	private Peer peer;

	@After
	public void tearDown() {
		host.close();
		if (peer != null)
			peer.close();
	}

	/** A new user whose phone book holds the peer registers; the peer is then an online roster contact. */
	private void registerWithContact(String name) throws Exception {
		// The phone book is installed and filled before registering, so the contacts the user
		// uploads on registering already include the peer.
		PhoneBook.install();
		peer = new Peer().login();
		PhoneBook.add(name, peer.number);
		host.register(Peer.newNumber());
		// Waits up to ten seconds until the roster shows the peer's bare address on the app's XMPP
		// domain as available.
		assertTrue(host.runUntil(10000, () -> Roster.getInstanceFor(Xmpp.connection).getPresence(peer.number + "@at3").isAvailable()));
	}

	private static View row(Activity contacts, int position) {
		ListView list = (ListView) contacts.findViewById(R.id.list);
		// Builds the row through the adapter, so it reflects the current data even if not laid
		// out.
		return list.getAdapter().getView(position, null, list);
	}

	private static boolean online(View row) {
		// Presence is shown only by the background of the avatar's parent: online when it was
		// created from R.drawable.green, offline for any other resource.
		return shadowOf(((View) row.findViewById(R.id.avatar).getParent()).getBackground()).getCreatedFromResId() == R.drawable.green;
	}

	@Test
	public void contactsShowNameAndPresenceAndTapOpensChatWithTrigger() throws Exception {
		registerWithContact("Rafiq");
		// the home grid's audio tile
		Activity contacts = host.launch(new Intent(app, TitlesActivity.class).putExtra("trigger", "audio"));
		ListView list = (ListView) contacts.findViewById(R.id.list);
		// One contact whose row turns online once presence arrives.
		assertTrue(host.runUntil(5000, () -> list.getCount() == 1 && online(row(contacts, 0))));
		// The offline banner stays hidden while the user is connected.
		assertEquals(View.GONE, contacts.findViewById(R.id.offlineuser).getVisibility());
		assertEquals("Rafiq", ((TextView) row(contacts, 0).findViewById(R.id.label)).getText().toString());
		peer.close();
		// Closing the peer's connection turns its row offline within ten seconds.
		assertTrue(host.runUntil(10000, () -> !online(row(contacts, 0))));
		// Tapping works for an offline contact too; the chat gets the peer as "player_name" and
		// the tile's "audio" trigger passed on.
		list.performItemClick(row(contacts, 0), 0, 0);
		host.step();
		Activity chat = host.shown();
		assertTrue(chat instanceof DetailsActivity);
		assertEquals(peer.number, chat.getIntent().getStringExtra("player_name"));
		assertEquals("audio", chat.getIntent().getStringExtra("trigger"));
	}

	@Test
	public void newGroupListKeepsACheckedContactCheckedWhenItsRowIsRebuilt() throws Exception {
		registerWithContact("Rafiq");
		// The group button on the contacts screen opens the new-group list, shown once Host has
		// stepped.
		host.launch(new Intent(app, TitlesActivity.class)).findViewById(R.id.group).performClick();
		host.step();
		ListView list = (ListView) host.shown().findViewById(R.id.list);
		// Waits until the adapter is set and holds the one contact.
		assertTrue(host.runUntil(5000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
		((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.indicator)).setChecked(true);
		// scrolled out and back in: the row is built again
		assertTrue(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.indicator)).isChecked());
	}

	/** Long-presses the row labelled so and returns its context menu (shown as a list dialog). */
	private AlertDialog longPress(ListView list, String label) {
		// Only laid-out children are searched; every row whose label matches exactly is
		// long-pressed.
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.label)).getText().toString().equals(label))
				list.getChildAt(i).performLongClick();
		host.step();
		// The context menu is shown as the latest dialog, an AlertDialog holding a list.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static List<String> items(AlertDialog menu) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			titles.add(menu.getListView().getAdapter().getItem(i).toString());
		return titles;
	}

	@Test
	public void longPressOffersSaveOnlyForUnknownNumberAndDeleteRemovesContact() throws Exception {
		PhoneBook.install();
		peer = new Peer().login();
		// The stranger is never logged in; only its number is used.
		Peer stranger = new Peer();
		String me = Peer.newNumber();
		PhoneBook.add("Rafiq", peer.number);
		// the stranger has the user in its phone book, the user not the stranger
		Servers.post("http://server.example/addContacts", "data", "{\"user\":\"" + stranger.number + "\",\"contacts\":[\"" + me + "\"]}");
		host.register(me);
		Activity contacts = host.launch(new Intent(app, TitlesActivity.class));
		ListView list = (ListView) contacts.findViewById(R.id.list);
		// Two laid-out rows: the phone-book contact and the stranger.
		assertTrue(host.runUntil(10000, () -> list.getChildCount() == 2));

		AlertDialog menu = longPress(list, stranger.number);
		// An unknown number's menu adds Save_Contact as a fourth item, so it is at index 3.
		assertEquals(Arrays.asList(contacts.getString(R.string.View_Contact), contacts.getString(R.string.Free_Message),
				contacts.getString(R.string.Delete), contacts.getString(R.string.Save_Contact)), items(menu));
		menu.getListView().performItemClick(null, 3, 0);
		Intent save = shadowOf(contacts).getNextStartedActivity();
		// Saving asks the system contacts app to show or create a contact for the stranger's tel:
		// number.
		assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, save.getAction());
		assertEquals("tel:" + stranger.number, save.getDataString());

		assertTrue(MainActivity.dbHelper.getAllContacts().contains(peer.number));
		menu = longPress(list, "Rafiq");
		// A contact already in the phone book gets no Save item, and index 2 is still Delete.
		assertFalse(items(menu).contains(contacts.getString(R.string.Save_Contact)));
		menu.getListView().performItemClick(null, 2, 0);
		host.step();
		// Delete asks for confirmation; the positive button carries it out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete removes the row, the roster entry, the Player row and the number in
		// MainActivity.dbHelper's contacts.
		assertTrue(host.runUntil(5000, () -> list.getChildCount() == 1));
		assertTrue(host.runUntil(5000, () -> !Roster.getInstanceFor(Xmpp.connection).contains(peer.number + "@at3")));
		assertNull(Entity.query(Player.class).where(Query.eql("player_name", peer.number)).execute());
		assertFalse(MainActivity.dbHelper.getAllContacts().contains(peer.number));

		// offline, the screen says so
		host.close();
		Activity offline = host.launch(new Intent(app, TitlesActivity.class));
		assertEquals(View.VISIBLE, offline.findViewById(R.id.offlineuser).getVisibility());
	}

	/** From the contacts screen's search button: the search screen with the key typed. */
	private Activity search(String key) throws Exception {
		Activity contacts = host.launch(new Intent(app, TitlesActivity.class));
		contacts.findViewById(R.id.search).performClick();
		host.step();
		Activity search = host.shown();
		((EditText) search.findViewById(R.id.search_key)).setText(key);
		search.findViewById(R.id.contacts_search).performClick();
		return search;
	}

	@Test
	public void searchFindsUserAndYesAddsThemToContacts() throws Exception {
		peer = new Peer().login();
		VCard card = new VCard();
		// Putting the peer's number in the name makes the key unique among all users on the
		// server.
		card.setField("NAME", "Rafiq " + peer.number);
		VCardManager.getInstanceFor(peer.connection).saveVCard(card);
		host.register(Peer.newNumber());
		// found by name, shown by name
		Activity search = search("Rafiq " + peer.number);
		ListView results = (ListView) search.findViewById(R.id.results_list);
		assertTrue(host.runUntil(10000, () -> results.getAdapter() != null && results.getAdapter().getCount() == 1));
		// The result's jid is the peer's number on the app's XMPP domain, while its row shows the
		// vCard name.
		assertEquals(peer.number + "@at3", ((Results) results.getAdapter().getItem(0)).jid);
		View row = results.getAdapter().getView(0, null, results);
		assertEquals("Rafiq " + peer.number, ((TextView) row.findViewById(R.id.label)).getText().toString());
		results.performItemClick(null, 0, 0);
		// Tapping the result asks whether to add the user; yes sends the request and finishes the
		// search screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
		assertTrue(search.isFinishing());
		// once the peer accepts, the contacts screen's roster sync keeps the contact (a sync that
		// ran while the subscription was pending may have dropped it: the user opens the screen again)
		assertTrue(host.runUntil(10000, () -> Roster.getInstanceFor(Xmpp.connection).getEntry(peer.number + "@at3") != null
				&& !Roster.getInstanceFor(Xmpp.connection).getEntry(peer.number + "@at3").getType().name().equals("none")));
		host.launch(new Intent(app, TitlesActivity.class));
		assertTrue(host.runUntil(10000, () -> Entity.query(Player.class).where(Query.eql("player_name", peer.number)).execute() != null));
	}

	@Test
	public void emptyOrUnknownSearchGivesToast() throws Exception {
		host.register(Peer.newNumber());
		search("");
		// The empty key is refused at once with a toast; an unknown user needs a server round
		// trip, so the second check waits for its toast.
		assertEquals("search field empty", ShadowToast.getTextOfLatestToast());
		search("nosuchuser" + Peer.newNumber());
		assertTrue(host.runUntil(10000, () -> "could not find user".equals(ShadowToast.getTextOfLatestToast())));
	}

	/** The phone book as the contact picker returns it: a picked phone row by its uri, photo column included. */
	public static class PickablePhoneBook extends PhoneBook {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only a single phone row's uri, Phone.CONTENT_URI plus "/" and an id, is handled
			// here; every other query goes to PhoneBook unchanged.
			if (!uri.toString().startsWith(Phone.CONTENT_URI + "/"))
				return super.query(uri, projection, selection, args, order);
			Cursor all = super.query(uri, new String[] { Phone.NUMBER, Phone.DISPLAY_NAME }, null, null, null);
			MatrixCursor picked = new MatrixCursor(new String[] { Phone.NUMBER, Phone.DISPLAY_NAME, Phone.PHOTO_URI });
			// The uri's id is taken as the row's position in the phone book, so id 0 is the first
			// entry added; an id past the end leaves the cursor empty.
			if (all.moveToPosition((int) ContentUris.parseId(uri)))
				picked.addRow(new Object[] { all.getString(0), all.getString(1), null });
			return picked;
		}
	}

	@Test
	public void inviteSendsSmsWithLinkToPickedContacts() throws Exception {
		PhoneBook.install();
		// The picking subclass is registered under the contacts authority, so the picker results
		// below resolve through it.
		Robolectric.setupContentProvider(PickablePhoneBook.class, ContactsContract.AUTHORITY);
		String nasrin = Peer.newNumber();
		PhoneBook.add("Karim", Peer.newNumber());
		// The number is stored with a space after its fourth digit, yet the SMS below goes to the
		// unspaced number.
		PhoneBook.add("Nasrin", nasrin.substring(0, 4) + " " + nasrin.substring(4));
		host.register(Peer.newNumber());
		// Without the telephony feature the invite screen would not offer SMS.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		host.launch(new Intent(app, TitlesActivity.class)).findViewById(R.id.invite).performClick();
		host.step();
		Activity invite = host.shown();
		// Id 0 picks the first entry added and id 1 the second; each add press starts one activity
		// that is discarded before the pick made for a result.
		for (int id = 0; id < 2; id++) {
			invite.findViewById(R.id.add).performClick();
			shadowOf(invite).getNextStartedActivity();
			Intent pick = shadowOf(invite).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			// The picker's answer is the phone row's uri with the id appended, which
			// PickablePhoneBook turns into that row.
			shadowOf(invite).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, id)));
		}
		ArrayList<View> send = new ArrayList<>();
		// The send control is found by its label text instead of an id.
		invite.getWindow().getDecorView().findViewsWithText(send, invite.getString(R.string.send), View.FIND_VIEWS_WITH_TEXT);
		send.get(0).performClick();
		assertTrue(host.runUntil(5000, invite::isFinishing));
		// Only the last SMS is checked: it goes to the second picked number with the invite text,
		// a space and the app link.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(nasrin, sms.getDestinationAddress());
		assertEquals(invite.getString(R.string.invite_message) + " " + invite.getString(R.string.applink), sms.getText());
	}
}
