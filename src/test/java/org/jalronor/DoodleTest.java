/*
 * Robolectric tests of the shared drawing board, in NATIVE graphics mode so strokes really render
 * and pixels can be read. The one-to-one doodle sends each stroke, undo, redo and placed photo to
 * the peer as a "doodle" or "doodlefile" message, and draws the peer's events rescaled from the
 * screen size in the peer's vCard. The group doodle exchanges JSON arrays of "x y action page"
 * records in a multi-user room. Helpers reach the chat from the main screen, answer the
 * load-previous question and pick the first workspace, dispatch strokes to a view or inject
 * screen-level touches, and read the peer's or room's messages until the wanted one arrives.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import org.jalronor.data.DoodleEvent;
import org.jalronor.data.DoodleTable;
import org.jalronor.data.Player;
import org.jalronor.model.MyAccount;
import org.jalronor.model.StoreFiles;
import org.jalronor.tapurtupur.DetailGroupActivity;
import org.jalronor.tapurtupur.DetailsActivity;
import org.jalronor.tapurtupur.DoodleActivity;
import org.jalronor.tapurtupur.DoodleGroupActivity;
import org.jalronor.tapurtupur.R;
import org.jalronor.views.CanvasView;
import org.jalronor.views.GroupCanvasView;
import org.jalronor.views.GroupSurfaceInflater;
import org.jalronor.views.SurfaceInflater;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUiAutomation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** J41-J44: the doodle, one-to-one with a peer and in a group room. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoodleTest {
	/**
	 * Robolectric's application context, used for screen metrics and the cache directory.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	private Peer peer;
	private String me;
	/**
	 * The group room as the peer sees it; set only by groupChat.
	 */
	private MultiUserChat room;
	/**
	 * Collects every message the peer's room listener hears, so the group test can wait on it.
	 */
	private final LinkedBlockingQueue<Message> inRoom = new LinkedBlockingQueue<>();

	@After
	public void tearDown() {
		// Activities are finished before the host closes, so none is still running without its
		// connection.
		host.finishAll();
		host.close();
		if (peer != null)
			peer.close();
	}

	/**
	 * A new user with the peer in the phone book; the peer's vCard gives its screen size (none
	 * published for 0).
	 */
	private void registerWithPeer(int peerWidth, int peerHeight) throws Exception {
		peer = new Peer().login();
		// A width of 0 publishes no vCard at all, leaving the peer without a screen size.
		if (peerWidth > 0) {
			VCard card = new VCard();
			card.setField("WIDTH", "" + peerWidth);
			card.setField("HEIGHT", "" + peerHeight);
			// The density is fixed at 160 along with the chosen width and height.
			card.setField("DENSITY", "160");
			VCardManager.getInstanceFor(peer.connection).saveVCard(card);
		}
		me = Peer.newNumber();
		host.registerWithContact(me, peer);
	}

	/** From the chat list to the contacts, tapping the peer: the chat. */
	private DetailsActivity chatFromMain() throws Exception {
		// relaunch returns the main screen, whose pick_contact button opens the contacts list.
		host.relaunch().findViewById(R.id.pick_contact).performClick();
		host.step();
		ListView contacts = (ListView) host.shown().findViewById(R.id.list);
		// Waits until the peer, the only contact, is listed.
		assertTrue(host.runUntil(10000, () -> contacts.getCount() == 1));
		contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
		host.step();
		return (DetailsActivity) host.shown();
	}

	/** The chat's canvas button (from its attachment menu). */
	private DoodleActivity openDoodle(DetailsActivity chat) throws Exception {
		chat.findViewById(R.id.attach_view).performClick();
		chat.findViewById(R.id.attach_canvas).performClick();
		host.step();
		// The chat's canvas button always asks first, so the question is answered before the
		// doodle is used.
		return loadPrevious((DoodleActivity) host.shown());
	}

	/** Yes to the load-previous question, then the first page in the workspace chooser. */
	private DoodleActivity loadPrevious(DoodleActivity doodle) throws Exception {
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		// Checks the dialog is the load-previous question before saying yes.
		assertEquals(doodle.getString(R.string.Doodle_Load_Previous_Activity), shadowOf(question).getMessage().toString());
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.step();
		// The workspace chooser follows; workspace1_pick opens page 0, and the 300 ms run lets it
		// open.
		ShadowDialog.getLatestDialog().findViewById(R.id.workspace1_pick).performClick();
		host.run(300);
		return doodle;
	}

	private static CanvasView page(Activity doodle, int i) {
		// The pages are the SurfaceInflater's children in order, 0 the first.
		return (CanvasView) ((SurfaceInflater) doodle.findViewById(R.id.surface)).getChildAt(i);
	}

	/** The bitmap a page thumbnail shows. */
	private static Bitmap thumbnail(Activity doodle, int pane) {
		// Cast assumes the thumbnail holds a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) doodle.findViewById(pane)).getDrawable()).getBitmap();
	}

	/** A finger stroke through the points on the view: down on the first, moves, up on the last. */
	private static void stroke(View v, float... xy) {
		long t = SystemClock.uptimeMillis();
		// Runs one step past the last point: for 20,30,60,30,100,30 it sends down at (20,30),
		// moves at (60,30) and (100,30), then up at (100,30).
		for (int i = 0; i <= xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Clamps the index so the closing up event reuses the last point.
			int p = Math.min(i, xy.length - 2);
			// Events are 10 ms apart per coordinate index and in the view's own coordinates, since
			// they go straight to dispatchTouchEvent.
			MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, xy[p], xy[p + 1], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** The next doodle event the peer gets (typing signals skipped). */
	private DoodleEvent nextDoodle() throws Exception {
		Message m;
		do {
			m = peer.next(10);
		} while (m != null && !"doodle".equals(m.getSubject()));
		assertNotNull(m);
		return new DoodleEvent(m.getBody());
	}

	/** A stroke as the peer's app sends it: its points in the peer's screen. */
	private static String strokeJson(int page, int color, float width, float... xy) {
		DoodleEvent e = new DoodleEvent(page, DoodleEvent.TYPE_STROKE, color, width);
		// Points are added in pairs, so an odd number of values would overrun the array.
		for (int i = 0; i < xy.length; i += 2)
			e.addPathPoint(xy[i], xy[i + 1]);
		return e.toString();
	}

	/** Opens the tools, taps the tool whose click long-presses it, and picks the menu item. */
	private void menu(Activity doodle, int tool, String item) {
		doodle.findViewById(R.id.attach_view).performClick();
		// The tool's click opens its menu; every item whose title matches is clicked.
		doodle.findViewById(tool).performClick();
		host.step();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			if (menu.getListView().getAdapter().getItem(i).toString().equals(item))
				shadowOf(menu).clickOnItem(i);
		host.step();
	}

	@Test
	public void strokeDrawnOnTheCanvasReachesThePeerAndThePeersIsDrawnScaledToThisScreen() throws Exception {
		int w = app.getResources().getDisplayMetrics().widthPixels, h = app.getResources().getDisplayMetrics().heightPixels;
		// the peer's screen is half this one each way
		registerWithPeer(w / 2, h / 2);
		DetailsActivity chat = chatFromMain();
		// Waits until the chat has stored the peer's vCard in its Player row before opening the
		// doodle.
		assertTrue(host.runUntil(5000, () -> Entity.query(Player.class).where(Query.eql("player_name", peer.number)).execute().width == w / 2));
		assertTrue(MyAccount.isVcardLoaded(Entity.query(Player.class).where(Query.eql("player_name", peer.number)).execute()));
		DoodleActivity doodle = openDoodle(chat);
		CanvasView page = page(doodle, 0);
		stroke(page, 20, 30, 60, 30, 100, 30);
		DoodleEvent sent = nextDoodle();
		assertEquals("stroke", sent.getType());
		// Page 0 in black with three points, one per point given; x stays 100, the local
		// coordinate.
		assertEquals(0, sent.getId());
		assertEquals(Color.BLACK, sent.getColor());
		assertEquals(3, sent.getStrokes().size());
		assertEquals(100f, sent.getStrokes().get(2).getX(), 0);
		assertEquals(Color.BLACK, page.getBitmap().getPixel(60, 30));

		// The peer's stroke at y 60 from x 20 to 60 lands here at y 120 from x 40 to 120.
		peer.send(me, "doodle", strokeJson(0, Color.RED, 6, 20, 60, 40, 60, 60, 60));
		assertTrue(host.runUntil(5000, () -> page.getBitmap().getPixel(100, 120) == Color.RED));
		// Where the stroke would fall unscaled stays transparent.
		assertEquals(0, page.getBitmap().getPixel(50, 60));
	}

	@Test
	public void strokesArrivingTogetherAreDrawnOneByOneAndUnscaledWhenThePeerPublishedNoScreen() throws Exception {
		registerWithPeer(0, 0);
		DoodleActivity doodle = openDoodle(chatFromMain());
		Bitmap page = page(doodle, 0).getBitmap();
		// pairs of strokes 20 px apart, each pair sent at once
		for (int y = 40; y < 460; y += 100) {
			for (int s : new int[] { y, y + 20 })
				peer.send(me, "doodle", strokeJson(0, Color.BLUE, 2, 40, s, 120, s, 200, s, 280, s));
			int top = y;
			// No vCard means no scaling, so the pixels sit at the coordinates sent.
			assertTrue(host.runUntil(5000, () -> page.getPixel(160, top) == Color.BLUE && page.getPixel(160, top + 20) == Color.BLUE));
			host.run(200);
			// nothing between them: neither was joined to the other
			for (int x = 0; x < page.getWidth(); x++)
				assertEquals(0, page.getPixel(x, y + 10));
		}
	}

	@Test
	public void undoAndRedoAreMirroredOnThePeerAndThePageThumbnailFollows() throws Exception {
		registerWithPeer(0, 0);
		DoodleActivity doodle = openDoodle(chatFromMain());
		CanvasView page = page(doodle, 0);
		// Two strokes, at y 40 and y 120; each is read off the peer before the next step.
		stroke(page, 40, 40, 280, 40);
		nextDoodle();
		stroke(page, 40, 120, 280, 120);
		nextDoodle();
		doodle.findViewById(R.id.undo).performClick();
		DoodleEvent undo = nextDoodle();
		assertEquals("action", undo.getType());
		assertEquals("undo", undo.getData());
		// Undo removes only the later stroke at y 120; the thumbnail of page 1 still shows the
		// first at y 40.
		assertEquals(0, page.getBitmap().getPixel(160, 120));
		assertEquals(Color.BLACK, thumbnail(doodle, R.id.space1).getPixel(160, 40));
		assertEquals(0, thumbnail(doodle, R.id.space1).getPixel(160, 120));
		doodle.findViewById(R.id.redo).performClick();
		assertEquals("redo", nextDoodle().getData());
		// Redo brings the y 120 stroke back.
		assertEquals(Color.BLACK, page.getBitmap().getPixel(160, 120));

		// the peer draws, then undoes its stroke: the user's strokes stay
		peer.send(me, "doodle", strokeJson(0, Color.BLUE, 6, 40, 200, 280, 200));
		assertTrue(host.runUntil(5000, () -> page.getBitmap().getPixel(160, 200) == Color.BLUE));
		peer.send(me, "doodle", new DoodleEvent(0, DoodleEvent.TYPE_ACTION, "undo").toString());
		// The thumbnail is checked because it follows the page after the redraw.
		assertTrue(host.runUntil(5000, () -> thumbnail(doodle, R.id.space1).getPixel(160, 200) == 0));
		assertEquals(Color.BLACK, page.getBitmap().getPixel(160, 120));
	}

	@Test
	public void colourWidthEraserAndPageGoWithTheStroke() throws Exception {
		registerWithPeer(0, 0);
		DoodleActivity doodle = openDoodle(chatFromMain());
		// the second page, then its colour (the dialog opens on red) and width
		doodle.findViewById(R.id.space2).performClick();
		doodle.findViewById(R.id.attach_view).performClick();
		doodle.findViewById(R.id.color_picker).performClick();
		host.step();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.step();
		// Large is a width of 15, so a stroke at y 100 still covers y 106.
		menu(doodle, R.id.width_picker, doodle.getString(R.string.Large));
		stroke(page(doodle, 1), 40, 100, 280, 100);
		DoodleEvent sent = nextDoodle();
		assertEquals(1, sent.getId());
		assertEquals(Color.RED, sent.getColor());
		assertEquals(15f, sent.getStrokeWidth(), 0);
		assertEquals(Color.RED, thumbnail(doodle, R.id.space2).getPixel(160, 106));

		menu(doodle, R.id.eraser, doodle.getString(R.string.Medium));
		stroke(page(doodle, 1), 40, 100, 280, 100);
		sent = nextDoodle();
		assertEquals(Color.WHITE, sent.getColor());
		// The eraser sends white with Medium's width of 20, only on page 1.
		assertEquals(20f, sent.getStrokeWidth(), 0);
		assertEquals(Color.WHITE, page(doodle, 1).getBitmap().getPixel(160, 106));
		assertEquals(0, page(doodle, 0).getBitmap().getPixel(160, 100));

		doodle.findViewById(R.id.attach_view).performClick();
		doodle.findViewById(R.id.clear).performClick();
		// Clear empties page 1 and its thumbnail.
		assertEquals(0, page(doodle, 1).getBitmap().getPixel(160, 106));
		assertEquals(0, thumbnail(doodle, R.id.space2).getPixel(160, 106));
	}

	@Test
	public void strokesWhileTheDoodleIsClosedRaiseTheChatsBadgeAndAreDrawnWhenItOpens() throws Exception {
		registerWithPeer(0, 0);
		DetailsActivity chat = chatFromMain();
		peer.send(me, "doodle", strokeJson(0, Color.BLUE, 6, 40, 100, 280, 100));
		TextView badge = (TextView) chat.findViewById(R.id.messagecount);
		// A stroke arriving while the doodle is closed raises the chat's badge to "1" and shows
		// the notify button.
		assertTrue(host.runUntil(5000, () -> "1".equals(badge.getText().toString())));
		View notify = chat.findViewById(R.id.chat_notify);
		assertEquals(View.VISIBLE, notify.getVisibility());
		// The notify button opens the doodle, which asks the same load-previous question.
		notify.performClick();
		host.step();
		DoodleActivity doodle = loadPrevious((DoodleActivity) host.shown());
		assertTrue(host.runUntil(5000, () -> page(doodle, 0).getBitmap().getPixel(160, 100) == Color.BLUE));
		// Once drawn, the kept events are gone from DoodleTable.
		assertNull(Entity.query(DoodleTable.class).execute());
	}

	@Test
	public void savingThePageWritesAPictureWithTheStroke() throws Exception {
		registerWithPeer(0, 0);
		DoodleActivity doodle = openDoodle(chatFromMain());
		stroke(page(doodle, 0), 40, 100, 280, 100);
		doodle.findViewById(R.id.attach_view).performClick();
		// Inside the doodle the canvas button saves the page as a picture instead of opening a
		// canvas.
		doodle.findViewById(R.id.attach_canvas).performClick();
		assertEquals("Canvas Saved as Image", ShadowToast.getTextOfLatestToast());
		File[] saved = new File(Environment.getExternalStorageDirectory(), "AT3/AT3 Images").listFiles();
		assertEquals(1, saved.length);
		// The file is named by the peer's number, an underscore, digits and ".jpg".
		assertTrue(saved[0].getName(), saved[0].getName().matches("\\Q" + peer.number + "\\E_\\d+\\.jpg"));
		Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals(page(doodle, 0).getBitmap().getWidth(), picture.getWidth());
		// The stroke's pixel has a low red channel; the empty area at y 200 comes out light.
		assertTrue(Color.red(picture.getPixel(160, 100)) < 60);
		assertTrue(Color.red(picture.getPixel(160, 200)) > 200);
	}

	/** The host delivers a touch on the screen: one pointer, or two (x0, y0, x1, y1). */
	private static void touch(int action, float... xy) {
		// Pairs of values give one pointer each, with ids 0, 1 and so on.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
			at[i].pressure = 1;
			at[i].size = 1;
		}
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, n, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		// Injected into the window as a real screen touch, so it is hit-tested at screen
		// coordinates rather than sent to a chosen view.
		ShadowUiAutomation.injectInputEvent(e);
		e.recycle();
	}

	/** Where a view is on the screen. */
	private static int[] screen(View v) {
		int[] at = new int[2];
		// Screen coordinates, matching the ones touch injects.
		v.getLocationOnScreen(at);
		return at;
	}

	/** The next message the peer gets whose subject starts so, while the app runs. */
	private Message nextWith(String subject) throws Exception {
		Message[] found = new Message[1];
		host.runUntil(15000, () -> {
			// Drains the peer's queue while the app keeps running; messages before the match are
			// dropped.
			for (Message m; found[0] == null && (m = peer.received.poll()) != null;)
				if (m.getSubject() != null && m.getSubject().startsWith(subject))
					found[0] = m;
			return found[0] != null;
		});
		assertNotNull(found[0]);
		return found[0];
	}

	@Test
	public void galleryPhotoIsPinchedDraggedDroppedAndSentAndThePeersIsDrawnWhereItPutIt() throws Exception {
		int w = app.getResources().getDisplayMetrics().widthPixels, h = app.getResources().getDisplayMetrics().heightPixels;
		registerWithPeer(w / 2, h / 2);
		DetailsActivity chat = chatFromMain();
		assertTrue(host.runUntil(5000, () -> Entity.query(Player.class).where(Query.eql("player_name", peer.number)).execute().width == w / 2));
		DoodleActivity doodle = openDoodle(chat);
		doodle.findViewById(R.id.attach_view).performClick();
		doodle.findViewById(R.id.attach_gallery).performClick();
		host.pickPhoto(doodle, 100, 80);
		host.step();
		assertEquals(View.VISIBLE, doodle.findViewById(R.id.drag_layout).getVisibility());
		View image = doodle.findViewById(R.id.DragImageView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int[] at = screen(image);
		// The picked 100 x 80 photo is shown unscaled in the drag layout.
		assertEquals(100, image.getWidth());

		// pinch: two fingers 200 px apart spread to 300 px
		float y = at[1] + 40;
		touch(MotionEvent.ACTION_DOWN, at[0] + 20, y);
		// The second finger goes down 200 px right of the first, then spreads to 300 px apart: a
		// scale of 1.5.
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, at[0] + 20, y, at[0] + 220, y);
		touch(MotionEvent.ACTION_MOVE, at[0] + 20, y, at[0] + 220, y);
		touch(MotionEvent.ACTION_MOVE, at[0] + 20, y, at[0] + 320, y);
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, at[0] + 20, y, at[0] + 320, y);
		touch(MotionEvent.ACTION_UP, at[0] + 20, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// 100 px times 1.5 gives 150.
		assertEquals(150, image.getWidth());

		// long press, then drag by (60, 90)
		touch(MotionEvent.ACTION_DOWN, at[0] + 30, at[1] + 30);
		// Holding the finger still for a second makes the press a long press, which starts the
		// drag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		touch(MotionEvent.ACTION_MOVE, at[0] + 60, at[1] + 80);
		touch(MotionEvent.ACTION_MOVE, at[0] + 90, at[1] + 120);
		touch(MotionEvent.ACTION_UP, at[0] + 90, at[1] + 120);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The finger moved from (30, 30) to (90, 120), by (60, 90), and the image's top-left
		// follows.
		assertEquals(60, image.getLeft());
		assertEquals(90, image.getTop());

		doodle.findViewById(R.id.drop).performClick();
		assertEquals(View.GONE, doodle.findViewById(R.id.drag_layout).getVisibility());
		// The dropped image covers x 60 to 210 and y 90 to 210, so (200, 200) is red.
		assertTrue(Color.red(page(doodle, 0).getBitmap().getPixel(200, 200)) > 200);
		Message sent = nextWith("doodlefile");
		// The subject gives left, top, page, width and height: 60 90 on page 0, 150 by 120, since
		// 80 times 1.5 is 120.
		assertEquals("doodlefile image 60 90 0 150 120", sent.getSubject());
		Bitmap uploaded;
		// The body is the uploaded picture's address; "&token=" is appended to fetch it.
		try (InputStream in = new URL(sent.getBody() + "&token=").openStream()) {
			uploaded = BitmapFactory.decodeStream(in);
		}
		assertTrue(Color.red(uploaded.getPixel(50, 40)) > 200);

		// the peer puts the same picture at (10, 150) on its screen, 50 x 40: here twice that
		peer.send(me, "doodlefile image 10 150 0 50 40", sent.getBody());
		CanvasView page = page(doodle, 0);
		assertTrue(host.runUntil(5000, () -> Color.red(page.getBitmap().getPixel(110, 370)) > 200));
		assertEquals(0, page.getBitmap().getPixel(10, 300));
	}

	/**
	 * The peer, who has the new user in its phone book, makes a room ("<peer>_<millis>", as the app
	 * names them) and invites the user; the user opens the group from the chat list.
	 */
	private DetailGroupActivity groupChat() throws Exception {
		PhoneBook.install();
		peer = new Peer().login();
		me = Peer.newNumber();
		// The server gets the peer's contact list holding the new user, so the peer appears to the
		// user without a phone-book entry.
		Servers.post("http://server.example/addContacts", "data", new JSONObject()
				.put("user", peer.number).put("contacts", new JSONArray().put(me)).toString());
		host.register(me);
		assertTrue(host.runUntil(10000, () -> Entity.query(Player.class).where(Query.eql("player_name", peer.number)).execute() != null));
		// The room is named "<peer>_<millis>", as the app names them.
		String group = peer.number + "_" + System.currentTimeMillis();
		room = MultiUserChatManager.getInstanceFor(peer.connection).getMultiUserChat(group + "@conference.at3");
		// Every room message reaches inRoom, the user's own doodle records included.
		room.addMessageListener(inRoom::add);
		room.join(peer.number);
		// Inviting is a plain message with subject "group" and the room name as body.
		peer.send(me, "group", group);
		// Waits until the user has joined the room under its own number.
		assertTrue(host.runUntil(10000, () -> room.getOccupants().contains(room.getRoom() + "/" + me)));
		ListView list = (ListView) host.relaunch().findViewById(R.id.list);
		int[] row = { -1 };
		// Scans the chat list for the row labelled with the room name; the group appears only
		// after it is joined.
		assertTrue(host.runUntil(5000, () -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.label)).getText().toString().equals(group))
					row[0] = i;
			return row[0] >= 0;
		}));
		list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], row[0]);
		host.step();
		return (DetailGroupActivity) host.shown();
	}

	/** The group chat's canvas button, then the first page. */
	private DoodleGroupActivity openGroupDoodle(DetailGroupActivity chat) {
		chat.findViewById(R.id.attach_view).performClick();
		chat.findViewById(R.id.attach_canvas).performClick();
		host.step();
		DoodleGroupActivity doodle = (DoodleGroupActivity) host.shown();
		// The group doodle has no load-previous question; the chooser opens at once.
		ShadowDialog.getLatestDialog().findViewById(R.id.workspace1_pick).performClick();
		host.step();
		return doodle;
	}

	private static GroupCanvasView groupPage(Activity doodle, int i) {
		// Group pages are children of GroupSurfaceInflater, 0 first.
		return (GroupCanvasView) ((GroupSurfaceInflater) doodle.findViewById(R.id.surface)).getChildAt(i);
	}

	/** A member draws as the app does: "x y action page" records, subject "<member>:doodle". */
	private void memberDraws(String... records) throws Exception {
		Message m = room.createMessage();
		m.setSubject(peer.number + ":doodle");
		// The records become a JSON array of strings under the subject "<member>:doodle".
		m.setBody(new JSONArray(Arrays.asList(records)).toString());
		room.sendMessage(m);
	}

	@Test
	public void groupStrokesGoToTheRoomAndMembersStrokesAreDrawnLiveAndWhenTheDoodleOpens() throws Exception {
		DetailGroupActivity chat = groupChat();
		// while the doodle is closed
		memberDraws("40.0 60.0 down_-16776961_6.0 0", "280.0 60.0 move 0", "280.0 60.0 up 0");
		assertTrue(host.runUntil(5000, () -> "1".equals(((TextView) chat.findViewById(R.id.messagecount)).getText().toString())));
		DoodleGroupActivity doodle = openGroupDoodle(chat);
		GroupCanvasView page = groupPage(doodle, 0);
		// The stroke kept while the doodle was closed is drawn as it opens.
		assertEquals(Color.BLUE, page.getBitmap().getPixel(160, 60));

		stroke(page, 40, 100, 160, 100, 280, 100);
		Message sent = null;
		// Polls the room for up to ten seconds each time, until the user's own doodle record
		// arrives.
		for (Message m; sent == null && (m = inRoom.poll(10, TimeUnit.SECONDS)) != null;)
			if ((me + ":doodle").equals(m.getSubject()))
				sent = m;
		assertNotNull(sent);
		JSONArray records = new JSONArray(sent.getBody());
		// The first record is the down at (40, 100) in black with the default width 5.0 on page 0.
		assertEquals("40.0 100.0 down_" + Color.BLACK + "_5.0 0", records.getString(0));
		assertEquals("280.0 100.0 up 0", records.getString(records.length() - 1));

		memberDraws("40.0 200.0 down_-65536_6.0 0", "280.0 200.0 move 0", "280.0 200.0 up 0");
		// A member's stroke sent while the doodle is open is drawn live.
		assertTrue(host.runUntil(5000, () -> page.getBitmap().getPixel(160, 200) == Color.RED));
	}

	@Test
	public void groupDoodlePlacesAGalleryPhotoOnThePage() throws Exception {
		DoodleGroupActivity doodle = openGroupDoodle(groupChat());
		doodle.findViewById(R.id.attach_view).performClick();
		doodle.findViewById(R.id.attach_gallery).performClick();
		host.pickPhoto(doodle, 100, 80);
		host.step();
		assertEquals(View.VISIBLE, doodle.findViewById(R.id.drag_layout).getVisibility());
		// Dropping without moving puts the 100 x 80 photo at the page's top-left.
		doodle.findViewById(R.id.drop).performClick();
		assertEquals(View.GONE, doodle.findViewById(R.id.drag_layout).getVisibility());
		assertEquals(Color.RED, groupPage(doodle, 0).getBitmap().getPixel(50, 40));
		// So (50, 40) lies inside it and (150, 40) outside.
		assertEquals(0, groupPage(doodle, 0).getBitmap().getPixel(150, 40));
	}

	@Test
	public void groupPhotoKeptWhileClosedIsDrawnOnItsPageWhichTheChooserOpens() throws Exception {
		DetailGroupActivity chat = groupChat();
		// a member's photo for the third page, kept as the app keeps one while the doodle is closed
		Bitmap red = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		File photo = new File(app.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The subject puts the photo at (10, 20) on page 2, 100 by 80, kept for the room named by
		// the chat's group_id.
		new StoreFiles(app).storeDoodleFile("doodlefile image 10 20 2 100 80", chat.getIntent().getStringExtra("group_id"), photo.getPath());
		chat.findViewById(R.id.attach_view).performClick();
		chat.findViewById(R.id.attach_canvas).performClick();
		host.step();
		DoodleGroupActivity doodle = (DoodleGroupActivity) host.shown();
		ImageView third = ShadowDialog.getLatestDialog().findViewById(R.id.workspace3_pick);
		// The chooser's third thumbnail already shows the kept photo.
		assertNotNull(third.getDrawable());
		third.performClick();
		host.step();
		assertEquals(2, ((GroupSurfaceInflater) doodle.findViewById(R.id.surface)).getDisplayedChild());
		// Opening page 2 draws the photo over x 10 to 110 and y 20 to 100, so (50, 50) is red.
		assertEquals(Color.RED, groupPage(doodle, 2).getBitmap().getPixel(50, 50));
	}

	@Test
	public void doodleEventJsonRoundTrips() throws Exception {
		// A stroke is a header object, with id, type, color and width "sw", followed by one object
		// per point.
		String stroke = "[{\"id\":3,\"type\":\"stroke\",\"color\":-65536,\"sw\":4.5},{\"x\":10.5,\"y\":20.5},{\"x\":11.5,\"y\":22.5}]";
		DoodleEvent e = new DoodleEvent(stroke);
		assertEquals(3, e.getId());
		assertEquals(Color.RED, e.getColor());
		assertEquals(4.5f, e.getStrokeWidth(), 0);
		assertEquals(22.5f, e.getStrokes().get(1).getY(), 0);
		// Writing it back gives exactly the same string, key order and number format included.
		assertEquals(stroke, e.toString());
		// An action carries its name in "data" instead of colour, width and points.
		String undo = "[{\"id\":1,\"type\":\"action\",\"data\":\"undo\"}]";
		assertEquals("undo", new DoodleEvent(undo).getData());
		assertEquals(undo, new DoodleEvent(undo).toString());
		// the width may come as a string
		assertEquals(6f, new DoodleEvent("[{\"id\":0,\"type\":\"stroke\",\"color\":0,\"sw\":\"6\"}]").getStrokeWidth(), 0);
	}

}
