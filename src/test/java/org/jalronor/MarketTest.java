/*
 * Tests the location_share trial, the subscription offered when the trial runs out, and the
 * sticker market, driving the app with Host against a peer and the test server. The trial tests
 * open a chat, share a location and pick the map doodle in the sharing chooser. They pass the
 * chooser's result back to the chat themselves, then read the use count from the app's preferences
 * and from the server's state. The market tests load the list of four packs, open a pack and
 * download it, then check files, toasts and the sticker sent to the peer.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.jalronor.market.StickerDownloadActivity;
import org.jalronor.market.StickerMarketActivity;
import org.jalronor.model.DownloadedMarketItemsModel;
import org.jalronor.tapurtupur.DetailsActivity;
import org.jalronor.tapurtupur.DoodleActivity;
import org.jalronor.tapurtupur.MainActivity;
import org.jalronor.tapurtupur.R;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** J45-J47: the subscription through the usage-expired dialog, the location_share trial, the sticker market. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The preferences file named after the package; the tests read and set location_share,
	 * subscribed and token in it.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	private final Host host = new Host();
	private Peer peer;
	private String me;

	@After
	public void tearDown() {
		// The host is closed first, then the peer if one was created.
		host.close();
		if (peer != null)
			peer.close();
	}

	/** A new user with the peer in the phone book reopens the app and opens the peer's chat from the contacts. */
	private DetailsActivity openChat() throws Exception {
		// me must be set before this call; the peer logs in first so it is online when the user
		// registers.
		peer = new Peer().login();
		host.registerWithContact(me, peer);
		return host.chatFromMain();
	}

	/** Shares the location: a fix, the map, its marker's info window tapped; returns the chooser's intent. */
	private Intent openMap(DetailsActivity chat) throws Exception {
		// Only the chooser's for-result record is taken, so its plain start stays queued and the
		// next host step opens it.
		host.shareLocation(chat, chat.getString(R.string.Share_Location_Title));
		// the activity started last
		return shadowOf(chat).getNextStartedActivityForResult().intent;
	}

	/** In the sharing options the user picks the map doodle; the choice goes back to the chat. */
	private void chooseMapDoodle(DetailsActivity chat, Intent options) {
		// This step opens the chooser.
		host.step();
		Activity chooser = host.shown();
		chooser.findViewById(R.id.share_map_doodle).performClick();
		host.step();
		// The host does not deliver activity results, so the chooser's result code and intent are
		// passed to the chat by hand.
		shadowOf(chat).receiveResult(options, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		// the doodle is opened only once the map's picture is written
		Intent doodle = shadowOf(chat).peekNextStartedActivity();
		// The start is only peeked at, so the following step still launches the doodle or lets a
		// refusal dialog show.
		assertTrue(doodle == null || new File(doodle.getStringExtra("image_from_chat")).isFile());
		host.step();
	}

	private void mapDoodle(DetailsActivity chat) throws Exception {
		chooseMapDoodle(chat, openMap(chat));
	}

	/** The usage count the server holds for the user. */
	private int reportedUses() throws Exception {
		// Reads users, then this number, then features; optInt gives 0 when the feature has no
		// count yet.
		return Servers.state().getJSONObject("users").getJSONObject(me).getJSONObject("features").optInt("location_share");
	}

	/** The usage-expired dialog, if it is the one shown last. */
	private AlertDialog usageExpired() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null unless the latest dialog is still showing with the usage-expired message.
		if (dialog == null || !dialog.isShowing()
				|| !app.getString(R.string.doodle_usage_expired).equals(shadowOf(dialog).getMessage().toString()))
			return null;
		return dialog;
	}

	@Test
	public void trialAllowsThreeMapDoodlesOrDoodleImagesAndOffersTheSubscriptionOnTheFourth() throws Exception {
		me = Peer.newNumber();
		DetailsActivity chat = openChat();
		// The first two map doodles both open DoodleActivity, and the server's count reaches 2.
		mapDoodle(chat);
		assertTrue(host.shown() instanceof DoodleActivity);
		// Closing the first doodle returns to the chat for the second.
		host.shown().finish();
		host.step();
		mapDoodle(chat);
		Activity doodle = host.shown();
		assertTrue(doodle instanceof DoodleActivity);
		assertTrue(host.runUntil(5000, () -> reportedUses() == 2));

		// an image in the doodle is the third use
		doodle.findViewById(R.id.attach_view).performClick();
		// The gallery entry starts an ACTION_PICK picker, and the app then reports the new count
		// to the server.
		doodle.findViewById(R.id.attach_gallery).performClick();
		assertEquals(Intent.ACTION_PICK, shadowOf(doodle).getNextStartedActivity().getAction());
		assertTrue(host.runUntil(5000, () -> reportedUses() == 3));
		// A second try starts nothing: the dialog shows instead, and its negative button dismisses
		// it.
		doodle.findViewById(R.id.attach_view).performClick();
		doodle.findViewById(R.id.attach_gallery).performClick();
		assertNull(shadowOf(doodle).peekNextStartedActivity());
		usageExpired().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		doodle.finish();
		host.step();

		// the fourth map doodle is refused as well
		mapDoodle(chat);
		// Refused: the dialog shows, the chat stays on top and the count stays at 3.
		assertNotNull(usageExpired());
		assertEquals(chat, host.shown());
		assertEquals(3, reportedUses());
	}

	@Test
	public void usageExpiredDialogSubscribesOnlyOnceTheTestHasPaidTheBilling() throws Exception {
		me = Peer.newNumber();
		// the trial was used up on an earlier install: the app reads the count back at start
		Servers.post("http://server.example/postfeatureusage", "number", me, "gcm_id", "", "feature_name", "location_share", "count", "3");
		DetailsActivity chat = openChat();
		// The app copies the server's count into the preferences.
		assertTrue(host.runUntil(5000, () -> prefs.getInt("location_share", 0) == 3));
		// a subscription the device remembers but the billing does not: the status refresh drops it
		prefs.edit().putInt("subscribed", 1).commit();
		Intent options = openMap(chat);
		// Waited for before choosing the doodle, so the refusal below is decided while
		// unsubscribed.
		assertTrue(host.runUntil(5000, () -> MainActivity.getSubscribedStatus() == 0));
		chooseMapDoodle(chat, options);
		// The positive button tries to subscribe; unpaid, it fails with the charging toast and the
		// status stays 0.
		usageExpired().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(5000, () -> app.getString(R.string.subscriptionChargingFailed).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, MainActivity.getSubscribedStatus());

		// The test server marks the stored token as paid, so the next refusal's positive button
		// subscribes.
		Servers.post("http://server.example/test/paid", "token", prefs.getString("token", ""));
		mapDoodle(chat);
		usageExpired().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(5000, () -> MainActivity.getSubscribedStatus() == 1));
		// subscribed: allowed and not counted
		mapDoodle(chat);
		assertTrue(host.shown() instanceof DoodleActivity);
		// Neither the local nor the server count moves past 3.
		assertEquals(3, prefs.getInt("location_share", 0));
		assertEquals(3, reportedUses());
	}

	/** The market's list once loaded. */
	private ListView marketList(Activity market) throws Exception {
		ListView list = (ListView) market.findViewById(R.id.market_list);
		// The list counts as loaded once its adapter holds four packs.
		assertTrue(host.runUntil(10000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 4));
		return list;
	}

	/** Taps the pack in the market list; its details open. */
	private Activity openPack(ListView list, int position) throws Exception {
		// Clicks with a freshly built row view; the host steps launch the details screen.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		assertTrue(host.runUntil(10000, () -> host.shown() instanceof StickerDownloadActivity));
		return host.shown();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void freePackFromTheMarketIsStoredEncryptedAndItsStickersAreSentFromThePicker() throws Exception {
		me = Peer.newNumber();
		DetailsActivity chat = openChat();
		// The sticker button in the chat starts the market, which the step launches.
		chat.findViewById(R.id.imgViewOpenSticker).performClick();
		host.step();
		ListView list = marketList(host.shown());
		Activity pack = openPack(list, 0);
		assertEquals("Sunny Faces", text(pack, R.id.market_name));
		assertEquals("A free pack of four sticker placeholders in yellow.", text(pack, R.id.market_description));
		// the market's images: a row's icon and the pack's preview
		ImageView[] images = { (ImageView) list.getChildAt(0).findViewById(R.id.market_icon), (ImageView) pack.findViewById(R.id.market_preview) };
		// Waits until both images hold a decoded bitmap.
		assertTrue(host.runUntil(10000, () -> Arrays.stream(images).allMatch(image -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap() != null)));
		pack.findViewById(R.id.market_download).performClick();
		assertTrue(host.runUntil(10000, () -> app.getString(R.string.market_downloaded).equals(text(pack, R.id.market_download))));
		// The pack is recorded as downloaded under id 1.
		assertTrue(new DownloadedMarketItemsModel(app).isStickerAvailable("1"));
		File market = new File(Environment.getExternalStorageDirectory(), "at3_market");
		// The market folder holds only this pack, named in lower case with underscores, containing
		// an icon and four stickers.
		assertEquals(Arrays.asList("sunny_faces"), Arrays.asList(market.list()));
		String[] stored = new File(market, "sunny_faces").list();
		Arrays.sort(stored);
		assertEquals(Arrays.asList("icon", "s_sunny_faces_1", "s_sunny_faces_2", "s_sunny_faces_3", "s_sunny_faces_4"), Arrays.asList(stored));
		// stored encrypted, not as a PNG
		byte[] first = Files.readAllBytes(new File(market, "sunny_faces/s_sunny_faces_1").toPath());
		// ISO-8859-1 maps each byte to one char, so this compares the file's first four bytes with
		// the PNG signature.
		assertFalse(new String(first, StandardCharsets.ISO_8859_1).startsWith("\u0089PNG"));

		// back in the chat, the pack is the picker's last set
		pack.finish();
		// Finishing the details screen and then the market returns to the chat.
		host.step();
		host.shown().finish();
		host.step();
		assertEquals(chat, host.shown());
		chat.findViewById(R.id.emoticons_button).performClick();
		View popup = null;
		// The emoticon popup is a separate window; it is found among the window manager's views by
		// its pager.
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(chat.getWindowManager())).getViews())
			if (window.findViewById(R.id.emoticons_pager) != null)
				popup = window;
		ViewGroup menu = (ViewGroup) popup.findViewById(R.id.emo_menu);
		// The menu's last child holds the tabs, and its last tab is the newest set, the downloaded
		// pack.
		ViewGroup tabs = (ViewGroup) menu.getChildAt(menu.getChildCount() - 1);
		tabs.getChildAt(tabs.getChildCount() - 1).performClick();
		// Advances the main looper's clock so the pager builds its page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ViewPager pager = (ViewPager) popup.findViewById(R.id.emoticons_pager);
		GridView grid = (GridView) pager.getChildAt(0).findViewById(R.id.emoticons_grid);
		assertEquals(4, grid.getAdapter().getCount());
		// Tapping the first sticker sends it to the peer.
		grid.getChildAt(0).findViewById(R.id.item).performClick();
		Message sent;
		do {
			// Messages with blank bodies are skipped until one with content arrives or next
			// returns null.
			sent = peer.next(10);
		} while (sent != null && sent.getBody().trim().isEmpty());
		assertEquals("sticker", sent.getSubject());
		// Unlike the stored file, the sent body is Base64 of an image that decodes to a bitmap 128
		// pixels wide.
		byte[] png = Base64.decode(sent.getBody(), Base64.DEFAULT);
		Bitmap sticker = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(128, sticker.getWidth());
	}

	@Test
	public void paidPackIsRefusedUnpaidAndAnUnknownUserIsRefused() throws Exception {
		me = Peer.newNumber();
		host.register(me);
		// The market is launched directly, without a chat.
		Activity market = host.launch(new Intent(app, StickerMarketActivity.class));
		ListView list = marketList(market);
		// Position 3 is the paid pack.
		Activity pack = openPack(list, 3);
		assertEquals("Golden Tigers", text(pack, R.id.market_name));
		Button download = (Button) pack.findViewById(R.id.market_download);
		download.performClick();
		assertTrue(host.runUntil(10000, () -> "Not enough balance. Please recharge and try again.".equals(ShadowToast.getTextOfLatestToast())));
		// After the refusal the button is enabled again, and nothing is stored for pack 4.
		assertTrue(download.isEnabled());
		assertFalse(new DownloadedMarketItemsModel(app).isStickerAvailable("4"));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "at3_market/golden_tigers").exists());

		// a token the server does not know
		prefs.edit().putString("token", "").commit();
		// The download is tried again with the empty token.
		download.performClick();
		assertTrue(host.runUntil(10000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Please use your")));
		// nor are a pack's details shown to it
		pack.finish();
		host.step();
		// Opening another pack with the same token fails with the list error, and the market stays
		// on top.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(host.runUntil(10000, () -> app.getString(R.string.market_list_failed).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(market, host.shown());
	}
}
