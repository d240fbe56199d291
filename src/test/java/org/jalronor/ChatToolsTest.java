/*
 * Robolectric tests that drive the one-to-one chat screen against a live peer account: the
 * emoticon and sticker picker, the phonetic keyboard switch, the long-press message menu, sharing
 * a sent photo to the doodle, and loading the peer's vCard avatar. Each test registers a fresh
 * user whose phone book holds a logged-in Peer, then reaches the chat through Host, which also
 * pumps the main looper until the app's work settles. What the chat sends is checked by reading
 * the peer's incoming messages; what it shows is checked by building message rows through the list
 * adapter. The peer field is set only once a test registers, so tearDown closes it only when
 * present.
 */
package org.jalronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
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
import org.jalronor.model.StoreMessages;
import org.jalronor.tapurtupur.DetailsActivity;
import org.jalronor.tapurtupur.DoodleActivity;
import org.jalronor.tapurtupur.Main;
import org.jalronor.tapurtupur.ProfileActivityNew;
import org.jalronor.tapurtupur.R;
import org.jalronor.tapurtupur.TourActivity;
import org.jalronor.views.ScaledBitmap;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J28, J29, J34, J35: the chat's picker, phonetic keyboard, message menu, peer's vCard. */
@RunWith(RobolectricTestRunner.class)
public class ChatToolsTest {
	/**
	 * Robolectric's application context, used for the files directory, default preferences and
	 * StoreMessages.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new instance for every test, so each test gets its own Host.
	 */
	private final Host host = new Host();
	/**
	 * Stays null until registerWithPeer runs.
	 */
	private Peer peer;
	/**
	 * The user's freshly made number, the address the peer sends to.
	 */
	private String me;

	@After
	public void tearDown() {
		// Runs after every test, failed ones too, so no connection outlives its test.
		host.close();
		if (peer != null)
			peer.close();
	}

	/**
	 * A new user with the peer in the phone book reopens the app (Main fills the expression sets),
	 * goes to the contacts and taps the peer: the chat.
	 */
	private DetailsActivity openChat() throws Exception {
		// Registration must come first: the chat is reached through the contacts list, which shows
		// the peer only once the user is registered with it.
		registerWithPeer();
		return host.chatFromMain();
	}

	private void registerWithPeer() throws Exception {
		// The peer is logged in before the user registers, so the user's contact upload already
		// finds it on the server.
		peer = new Peer().login();
		me = Peer.newNumber();
		host.registerWithContact(me, peer);
	}

	/** The next message the peer gets that is not a typing signal (" " or "  "). */
	private Message nextMessage() throws InterruptedException {
		// Loops until the peer's next message has a non-blank body; a null from peer.next ends the
		// loop and is returned, which the callers' assertions then reject.
		Message m;
		do {
			m = peer.next(10);
		} while (m != null && m.getBody().trim().isEmpty());
		return m;
	}

	private static ListView messages(Activity chat) {
		// The pull-to-refresh widget wraps the real ListView; the adapter holding the message rows
		// hangs off that inner list.
		return ((PullToRefreshListView) chat.findViewById(R.id.listView)).getRefreshableView();
	}

	private static View row(Activity chat, int position) {
		ListView list = messages(chat);
		// Passing no recycled view makes the adapter build a fresh row for any position, whether
		// or not it is laid out on screen.
		return list.getAdapter().getView(position, null, list);
	}

	/** The picker's window on the screen, if shown. */
	private static View picker(Activity chat) {
		// The picker opens as a popup window added to the window manager, not to the activity's
		// view tree, so it is found by scanning every window for the emoticon pager.
		ShadowWindowManagerImpl windows = Shadow.extract(chat.getWindowManager());
		for (View window : windows.getViews())
			if (window.findViewById(R.id.emoticons_pager) != null)
				return window;
		return null;
	}

	/** The grid of the picker page shown now. */
	private GridView page(ViewPager pager) {
		// Lets the pager lay out the page after a tab change; the page shown is then its first
		// child.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return (GridView) pager.getChildAt(0).findViewById(R.id.emoticons_grid);
	}

	private static void tapItem(GridView grid, int position) {
		// The click listener sits on the cell's item view, so the cell itself is not clicked.
		grid.getChildAt(position).findViewById(R.id.item).performClick();
	}

	@Test
	public void pickerPutsEmoticonInlineAndSendsStickers() throws Exception {
		DetailsActivity chat = openChat();
		chat.findViewById(R.id.emoticons_button).performClick();
		View popup = picker(chat);
		assertNotNull(popup);
		ViewPager pager = (ViewPager) popup.findViewById(R.id.emoticons_pager);
		GridView emoticons = page(pager);
		// The first set, shown on opening, holds six emoticons.
		assertEquals(6, emoticons.getAdapter().getCount());
		EditText text = (EditText) chat.findViewById(R.id.text);
		text.setText("hi ");
		// With the cursor at index 3, after "hi ", the emoticon is inserted at the end.
		text.setSelection(3);
		// Each item is a file path; the code sent is the file name without ".png".
		String emoticon = new File(((String) emoticons.getAdapter().getItem(0))).getName().replace(".png", "");
		tapItem(emoticons, 0);
		Editable typed = text.getText();
		// The emoticon takes one character in the field, index 3, carrying a single ImageSpan over
		// 3..4.
		assertEquals(4, typed.length());
		assertEquals(1, typed.getSpans(3, 4, ImageSpan.class).length);
		// a file named in neither form gives no code: nothing is put in, not the last one again
		chat.keyClickedIndex(new File(app.getFilesDir(), "smile.png").getPath());
		assertEquals(4, typed.length());
		chat.findViewById(R.id.send).performClick();
		Message sent = nextMessage();
		assertEquals("text", sent.getSubject());
		// The body carries the code between "e-e" markers, so for a code c it reads "hi e-e" + c +
		// "e-e".
		assertEquals("hi e-e" + emoticon + "e-e", sent.getBody());
		// the own row shows the emoticon as an image
		host.step();
		CharSequence shown = ((TextView) row(chat, messages(chat).getAdapter().getCount() - 1).findViewById(R.id.comment)).getText();
		assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);

		// the sticker set's tab (in the tab row on top, one row however often the chat resumed)
		ViewGroup menu = (ViewGroup) popup.findViewById(R.id.emo_menu);
		assertEquals(1, menu.getChildCount());
		ViewGroup tabs = (ViewGroup) menu.getChildAt(0);
		// Tab 1 in the single row of tabs is the sticker set; tab 0 is the emoticons.
		tabs.getChildAt(1).performClick();
		GridView stickers = page(pager);
		assertEquals(4, stickers.getAdapter().getCount());
		String sticker = new File(((String) stickers.getAdapter().getItem(2))).getName().replace(".png", "");
		// Unlike an emoticon, a sticker is sent at once on tap, without going through the text
		// field.
		tapItem(stickers, 2);
		sent = nextMessage();
		assertEquals("sticker", sent.getSubject());
		assertEquals(sticker, sent.getBody());

		// a sticker from the peer is shown in its row
		peer.send(me, "sticker", "s_0_hello");
		ListView list = messages(chat);
		int before = list.getAdapter().getCount();
		// Waits up to five seconds for exactly one new row, the peer's sticker at position before.
		assertTrue(host.runUntil(5000, () -> list.getAdapter().getCount() == before + 1));
		ImageView image = (ImageView) row(chat, before).findViewById(R.id.img);
		// The received sticker is drawn from a bitmap 128 pixels wide.
		assertEquals(128, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals(View.VISIBLE, image.getVisibility());
		// and so is the sent one
		assertEquals(View.VISIBLE, row(chat, before - 1).findViewById(R.id.img).getVisibility());
		// a sent sticker stored by StoreMessages keeps its code, as a received one does
		int id = new StoreMessages(app).storeSent(peer.number, "sticker", sticker, false);
		assertEquals(sticker, Entity.query(Messages.class).where(Query.eql("_id", id)).execute().text);

		// a sticker image sent by its file is uploaded and the peer gets its address
		File own = new File(app.getFilesDir(), "own_sticker.png");
		// Three arbitrary bytes suffice: only the upload and the address sent are checked, not the
		// image.
		Files.write(own.toPath(), new byte[] { 1, 2, 3 });
		chat.sendStickerURL(own.getPath());
		// The one-element array lets the lambda keep the message it polled; messages that do not
		// match are drained and dropped, and String.valueOf keeps a null body from throwing.
		Message[] got = new Message[1];
		assertTrue(host.runUntil(10000, () -> (got[0] = peer.received.poll()) != null && String.valueOf(got[0].getBody()).endsWith("own_sticker.png\"")));
		assertEquals("sticker", got[0].getSubject());
	}

	/** Types the keys one by one at the cursor, as the keyboard does. */
	private static void type(EditText text, String keys) {
		// Inserting one character at a time at the cursor lets the keyboard's text watcher see
		// every key separately.
		for (char key : keys.toCharArray())
			text.getText().insert(text.getSelectionStart(), String.valueOf(key));
	}

	@Test
	public void phoneticKeyboardTurnsLatinTypingIntoBanglaAndOffersItsManual() throws Exception {
		DetailsActivity chat = openChat();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		EditText text = (EditText) chat.findViewById(R.id.text);
		View manual = chat.findViewById(R.id.key_manual);
		// The manual button shows only while the phonetic keyboard is chosen.
		assertEquals(View.GONE, manual.getVisibility());
		chat.findViewById(R.id.key_sc).performClick();
		// The choice is kept in the default preferences under "prefChangeKeyboard".
		assertEquals("phonetic_bangla", prefs.getString("prefChangeKeyboard", ""));
		assertEquals(View.VISIBLE, manual.getVisibility());
		type(text, "ami bangla");
		assertEquals("আমি বাংলা", text.getText().toString());
		// backspace drops the last Latin key
		text.getText().delete(text.length() - 1, text.length());
		assertEquals("আমি বাংল", text.getText().toString());
		type(text, "a kolom");
		assertEquals("আমি বাংলা কলম", text.getText().toString());
		// a word deleted as a selection goes from the keys too
		text.getText().delete(4, 10);
		assertEquals("আমি কলম", text.getText().toString());
		type(text, " i");
		assertEquals("আমি কলম ই", text.getText().toString());

		manual.performClick();
		Intent tour = shadowOf(chat).getNextStartedActivity();
		assertEquals(TourActivity.class.getName(), tour.getComponent().getClassName());
		// The manual opens TourActivity with the int extra "manual" set to 1.
		assertEquals(1, tour.getIntExtra("manual", -1));

		chat.findViewById(R.id.key_sc).performClick();
		assertEquals("default", prefs.getString("prefChangeKeyboard", ""));
		assertEquals(View.GONE, manual.getVisibility());
		// Switching back to the default keyboard empties the field, and later Latin keys pass
		// through unchanged.
		assertEquals("", text.getText().toString());
		type(text, "ami");
		assertEquals("ami", text.getText().toString());
	}

	/** Long-presses the message row showing the text and returns its menu (shown as a dialog). */
	private AlertDialog longPress(Activity chat, String shown) {
		// Steps and idles so the list lays out its children; only laid-out children are searched.
		host.step();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ListView list = messages(chat);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView comment = (TextView) list.getChildAt(i).findViewById(R.id.comment);
			// Rows without a comment view, such as picture rows, are skipped; every row whose text
			// matches exactly is long-pressed.
			if (comment != null && comment.getText().toString().equals(shown))
				assertTrue(list.getChildAt(i).performLongClick());
		}
		host.step();
		// The menu is whichever AlertDialog was shown last.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static List<String> items(AlertDialog menu) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			titles.add(menu.getListView().getAdapter().getItem(i).toString());
		return titles;
	}

	private void send(Activity chat, String words) {
		((EditText) chat.findViewById(R.id.text)).setText(words);
		chat.findViewById(R.id.send).performClick();
	}

	private static Messages stored(String text) {
		// Returns the single stored row with that text, or null when none is left.
		return Entity.query(Messages.class).where(Query.eql("text", text)).execute();
	}

	@Test
	public void messageMenuCopiesResendsAndDeletes() throws Exception {
		DetailsActivity chat = openChat();
		// the peer's phone sends no delivery receipts: the message stays "Sent"
		DeliveryReceiptManager.getInstanceFor(peer.connection).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.disabled);
		send(chat, "hello");
		assertEquals("hello", nextMessage().getBody());
		AlertDialog menu = longPress(chat, "hello");
		String copy = chat.getString(R.string.Copy), delete = chat.getString(R.string.Delete), resend = chat.getString(R.string.Resend);
		// A text message's menu lists Copy, Delete, Resend in that order, which the item indices
		// below rely on.
		assertEquals(Arrays.asList(copy, delete, resend), items(menu));
		shadowOf(menu).clickOnItem(0);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// Item 2 is Resend; the peer gets the same body again.
		shadowOf(longPress(chat, "hello")).clickOnItem(2);
		assertEquals("hello", nextMessage().getBody());
		// sent: not queued again for the next login
		assertEquals(1, stored("hello").delivered);

		ListView list = messages(chat);
		int rows = list.getAdapter().getCount();
		// Item 1 is Delete, which removes both the list row and the stored row.
		shadowOf(longPress(chat, "hello")).clickOnItem(1);
		assertEquals(rows - 1, list.getAdapter().getCount());
		assertNull(stored("hello"));
	}

	@Test
	public void doodleShareOpensTheDoodleWithTheSentPhoto() throws Exception {
		DetailsActivity chat = openChat();
		chat.findViewById(R.id.attach_view).performClick();
		chat.findViewById(R.id.attach_gallery).performClick();
		// Picks a 400 x 300 photo, which the chat sends as a gallery message.
		host.pickPhoto(chat, 400, 300);
		host.step();
		ListView list = messages(chat);
		assertEquals(1, list.getAdapter().getCount());
		Messages photo = Entity.query(Messages.class).where(Query.eql("type", "gallery")).execute();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(list.getChildAt(0).performLongClick());
		host.step();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// A photo's menu has no Copy, so the doodle share is item 2 here.
		assertEquals(Arrays.asList(chat.getString(R.string.Delete), chat.getString(R.string.Resend), chat.getString(R.string.doodle_share)), items(menu));
		shadowOf(menu).clickOnItem(2);
		host.step();
		assertTrue(host.shown() instanceof DoodleActivity);
		Intent doodle = host.shown().getIntent();
		// The doodle is opened on the stored photo's own path, which still exists, and with the
		// peer's number.
		assertEquals(photo.file.path, doodle.getStringExtra("image_from_chat"));
		assertTrue(new File(photo.file.path).isFile());
		assertEquals(peer.number, doodle.getStringExtra("player"));
	}

	@Test
	public void peersVCardAvatarIsLoadedAndOpensTheirProfile() throws Exception {
		// Registers without opening the chat, so the vCard saved below exists only after the
		// user's login.
		registerWithPeer();
		// published after the user's login, so only the chat loads it
		VCard card = new VCard();
		card.setField("NAME", "Rafiq Hasan");
		Bitmap photo = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		// The 60 x 60 red bitmap is turned into the vCard's avatar bytes by
		// ScaledBitmap.getarraybitmap.
		card.setAvatar(ScaledBitmap.getarraybitmap(photo));
		VCardManager.getInstanceFor(peer.connection).saveVCard(card);
		DetailsActivity chat = host.chatFromMain();
		ImageView avatar = (ImageView) chat.findViewById(R.id.play_avatar);
		// Waits until the avatar is a bitmap 60 pixels wide, the card's picture rather than any
		// placeholder.
		assertTrue(host.runUntil(5000, () -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 60));
		Player player = Entity.query(Player.class).where(Query.eql("player_name", peer.number)).execute();
		// The peer's Player row keeps the avatar as a file path; its middle pixel at (30, 30) is
		// red, and the card's name is stored in the profile.
		assertEquals(Color.RED, BitmapFactory.decodeFile(player.avatar).getPixel(30, 30));
		assertEquals("Rafiq Hasan", player.profile.name);
		// Tapping the avatar starts ProfileActivityNew for the peer's number under "uname".
		avatar.performClick();
		Intent profile = shadowOf(chat).getNextStartedActivity();
		assertEquals(ProfileActivityNew.class.getName(), profile.getComponent().getClassName());
		assertEquals(peer.number, profile.getStringExtra("uname"));
	}
}
