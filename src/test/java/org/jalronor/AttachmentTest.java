/*
 * Exercises attachments and location sharing in the one-to-one chat from end to end. Each test
 * registers a fresh number with a logged-in Peer in its phone book and opens the chat from
 * TitlesActivity. It then drives the attach menu, or the results of outside apps, through
 * Robolectric shadows. Finally it checks what the Peer receives, what the file server holds and
 * what the Messages rows store. The host is stepped so the app's work can proceed, and tearDown
 * closes the host and the peer so each test starts clean.
 */
package org.jalronor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jalronor.data.AttachLocationTable;
import org.jalronor.data.Messages;
import org.jalronor.data.Player;
import org.jalronor.network.SmackManager;
import org.jalronor.tapurtupur.DetailsActivity;
import org.jalronor.tapurtupur.MapActivity;
import org.jalronor.tapurtupur.R;
import org.jalronor.tapurtupur.TitlesActivity;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/** J30-J33: attachments and location in the one-to-one chat (DetailsActivity), with the peer. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {
	/**
	 * The Robolectric application context, used by the helpers for content resolvers, the package
	 * manager and system services.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	/**
	 * Set by registerWithContact; tearDown closes the peer only when a test got that far.
	 */
	private Peer peer;
	/**
	 * The number registered for the app user in this test. It is the receiver of the peer's
	 * messages and fills the upload form fields.
	 */
	private String me;

	@After
	public void tearDown() {
		host.close();
		if (peer != null)
			peer.close();
	}

	/** A new user with the peer ("Rafiq", online) in the phone book registers and opens the chat with him. */
	private DetailsActivity chatWithContact() throws Exception {
		registerWithContact();
		return openChat();
	}

	private void registerWithContact() throws Exception {
		// The peer logs in before the app user registers, so it is already online when the app
		// finds it in the phone book.
		peer = new Peer().login();
		me = Peer.newNumber();
		host.registerWithContact(me, peer);
	}

	/** The user taps the peer on the contacts screen. */
	private DetailsActivity openChat() throws Exception {
		ListView contacts = (ListView) host.launch(new Intent(app, TitlesActivity.class)).findViewById(R.id.list);
		// Waits for both the list row and the stored Player for the peer, so the tap opens a chat
		// whose Player row already exists. The budget is 5 seconds.
		assertTrue(host.runUntil(5000, () -> contacts.getCount() == 1
				&& Entity.query(Player.class).where(Query.eql("player_name", peer.number)).execute() != null));
		// performItemClick on a freshly built row fires the list's item listener as a real tap
		// would; step then brings up the activity that was started.
		contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
		host.step();
		return (DetailsActivity) host.shown();
	}

	private static View row(Activity chat, int position) {
		ListView list = (ListView) chat.findViewById(android.R.id.list);
		// A fresh row view is built from the adapter instead of reading an on-screen child, so
		// position 0 is always the first message, whatever the scroll position.
		return list.getAdapter().getView(position, null, list);
	}

	private static int rows(Activity chat) {
		return ((ListView) chat.findViewById(android.R.id.list)).getAdapter().getCount();
	}

	/** The user opens the attachment menu and taps an item. */
	private static void attach(Activity chat, int item) {
		chat.findViewById(R.id.attach_view).performClick();
		chat.findViewById(item).performClick();
	}

	/** The outside app (picker, camera, viewer) the chat asked for; the host does not run it. */
	private static Intent started(Activity chat) {
		// A start for a result is also queued as a plain started activity. Taking it off that
		// queue here lets a later call to opened see the next start, such as a viewer, rather than
		// this picker.
		shadowOf(chat).getNextStartedActivity();
		return shadowOf(chat).getNextStartedActivityForResult().intent;
	}

	/** The next message the app sends the peer that satisfies the condition (the host running meanwhile). */
	private Message nextFromApp(Predicate<Message> condition) throws Exception {
		// A 15-second wall-clock budget. Each round steps the host once and waits up to 50 ms for
		// a message; messages that fail the condition are dropped, not put back.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			host.step();
			Message m = peer.received.poll(50, TimeUnit.MILLISECONDS);
			if (m != null && condition.test(m))
				return m;
		}
		return null;
	}

	private Message fileFromApp(String type) throws Exception {
		// File messages carry their kind (audio, gallery, document, camera, video) in the subject
		// and the download URL in the body.
		Message m = nextFromApp(x -> type.equals(x.getSubject()));
		assertNotNull("no " + type + " message", m);
		return m;
	}

	private static Messages stored(String type) {
		List<Messages> all = Entity.query(Messages.class).where(Query.eql("type", type)).executeMulti();
		// Returns the last row the query gives for that type, or null when there is none; tests
		// use null to show that nothing was stored.
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	/** The peer fetches a file message's URL from the file server, as the app does (with a token). */
	private static byte[] download(String url) throws Exception {
		// The peer's token is added with "&", so the URL must already carry a query string.
		try (InputStream in = new URL(url + "&token=peer").openStream()) {
			return in.readAllBytes();
		}
	}

	/** The peer uploads a file to the file server as the app does; the reply is the download URL. */
	private String upload(String name, byte[] data, String type) throws Exception {
		HttpPost post = new HttpPost("http://files.example/tapurtupur_fileserver/filemanager/upload?token=peer");
		// The form fields name the app user as receiver and retriever and the peer as sender, so
		// the server files the upload for the app user.
		post.setEntity(MultipartEntityBuilder.create().addTextBody("type", type).addTextBody("receiver", me + "@at3/Smack")
				.addTextBody("retriever", me).addTextBody("sender", peer.number)
				.addBinaryBody("userfile", data, ContentType.DEFAULT_BINARY, name).build());
		return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
	}

	private static byte[] jpeg(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An all-black RGB image of the given size, encoded as JPEG by the JVM's ImageIO.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** A file in the device's media store (gallery, videos, music) under the collection the picker showed (null: its file is gone). */
	private Uri mediaFile(Uri collection, String name, byte[] data) throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		// Inserting under the collection gives the row a DATA path. The bytes are then written to
		// that path, so the app reads a real file.
		Uri item = app.getContentResolver().insert(collection, values);
		try (Cursor row = app.getContentResolver().query(item, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
			row.moveToFirst();
			File file = new File(row.getString(0));
			file.getParentFile().mkdirs();
			// With null data only the row and its folder exist, which models a picked file that is
			// gone.
			if (data != null)
				Files.write(file.toPath(), data);
		}
		return item;
	}

	/** Waits until the chat shows the given number of rows. */
	private void rowsShown(Activity chat, int count) throws Exception {
		assertTrue(host.runUntil(10000, () -> rows(chat) == count));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** What the chat opened (a viewer, a map), taken from the host before it would start it. */
	private static Intent opened(Activity chat) {
		// The host does not run viewers or maps started this way; their intent is read from the
		// started-activity queue instead.
		return shadowOf(chat).getNextStartedActivity();
	}

	/** The activity the chat started for a result is shown (the host runs it); the user taps a view on it. */
	private Activity tapInStarted(int id) {
		host.step();
		Activity started = host.shown();
		started.findViewById(id).performClick();
		return started;
	}

	/** The result of an activity the user finished goes back to the chat that asked for it. */
	private void returnResult(Activity chat, Intent request, Activity finished) {
		host.step();
		// The finished activity's own result code and data are delivered to the chat, as the
		// system does when an activity returns.
		shadowOf(chat).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** The user opens the document chooser from the chat and picks a file by name; returns the names it listed. */
	private List<String> chooseDocument(Activity chat, String name) {
		attach(chat, R.id.attach_doc);
		Intent request = shadowOf(chat).getNextStartedActivityForResult().intent;
		host.step();
		Activity chooser = host.shown();
		// The chooser's list is the first child of the content frame, and its items are file names
		// as strings.
		ListView files = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < files.getCount(); i++)
			shown.add((String) files.getItemAtPosition(i));
		// The click uses the name's position in what was shown, so the pick relies on the chooser
		// having listed that file.
		files.performItemClick(null, shown.indexOf(name), 0);
		returnResult(chat, request, chooser);
		return shown;
	}

	private static View viewWithText(Activity activity, String text, int flags) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, flags);
		// Exactly one matching view is required, so a repeated label fails the test here.
		assertEquals(text, 1, found.size());
		return found.get(0);
	}

	/** A finger touches a view's centre (through the window, as the device dispatches it). */
	private static void touch(View view, int action) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		// The event uses window coordinates and is dispatched from the root, so the hierarchy
		// routes it to whatever handles touches on that view.
		MotionEvent e = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
		view.getRootView().dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void voiceMessageHeldRecordsUploadsWithProgressAndReachesPeer() throws Exception {
		DetailsActivity chat = chatWithContact();
		attach(chat, R.id.attach_audio);
		host.step();
		View button = chat.findViewById(R.id.record_button);
		// Pressing the button starts the recording, so the .3gp file must exist by the time the
		// next lines look for it.
		touch(button, MotionEvent.ACTION_DOWN);
		// the microphone's sound: the host's recorder writes none, so it is put where the recorder writes
		File[] recording = new File(Environment.getExternalStorageDirectory(), ".tapurtupur/files").listFiles((d, n) -> n.endsWith(".3gp"));
		assertEquals(1, recording.length);
		byte[] sound = new byte[100000];
		new Random(1).nextBytes(sound);
		Files.write(recording[0].toPath(), sound);
		touch(button, MotionEvent.ACTION_UP);
		Messages voice = stored("audio");
		assertEquals(recording[0].getPath(), voice.file.path);
		// progress_map is keyed by the message id as a string; the view is kept so it can be
		// checked after the upload ends.
		TextView progress = DetailsActivity.progress_map.get(voice.id + "");
		// Releasing the button closes the recording panel, so the record button is gone.
		assertNull(chat.findViewById(R.id.record_button));
		Message got = fileFromApp("audio");
		assertArrayEquals(sound, download(got.getBody()));
		// Once the upload finishes, the progress view reads 100% and is hidden.
		assertTrue(host.runUntil(5000, () -> progress.getVisibility() == View.GONE));
		assertEquals("100%", progress.getText().toString());
		// The first row's status changes from Sending... once the message has gone out.
		assertTrue(host.runUntil(5000, () -> !"Sending...".equals(text(row(chat, 0), R.id.msg_status))));
	}

	@Test
	public void voiceMessageWhoseRecordingCannotStartSendsNothing() throws Exception {
		DetailsActivity chat = chatWithContact();
		attach(chat, R.id.attach_audio);
		host.step();
		// no file can be made for the recording: a file stands where its folder goes
		File folder = new File(Environment.getExternalStorageDirectory(), ".tapurtupur/files");
		folder.getParentFile().mkdirs();
		// createNewFile must succeed; otherwise something already stood at that path and the test
		// would prove nothing.
		assertTrue(folder.createNewFile());
		View button = chat.findViewById(R.id.record_button);
		touch(button, MotionEvent.ACTION_DOWN);
		touch(button, MotionEvent.ACTION_UP);
		// The host runs for half a second so any late work could store a row before the check that
		// no audio message exists.
		host.run(500);
		assertNull(stored("audio"));
	}

	@Test
	public void galleryPhotoIsResizedUploadedAndSentToPeerAsUrl() throws Exception {
		DetailsActivity chat = chatWithContact();
		attach(chat, R.id.attach_gallery);
		Intent pick = started(chat);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picker's result points at a new media-store item in the collection it showed,
		// holding a 1600x1200 JPEG.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(mediaFile(pick.getData(), "beach.jpg", jpeg(1600, 1200))));
		Message got = fileFromApp("gallery");
		Messages sent = stored("gallery");
		// The download is compared with the file the stored message points at, not with the picked
		// bytes.
		assertArrayEquals(Files.readAllBytes(new File(sent.file.path).toPath()), download(got.getBody()));
		// A thumbnail sits next to the sent file, with the _thumb suffix on its name.
		assertTrue(new File(sent.file.path + "_thumb").exists());
		assertNotNull(((ImageView) row(chat, 0).findViewById(R.id.img)).getDrawable());
		row(chat, 0).findViewById(R.id.img).performClick();
		Intent view = opened(chat);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(sent.file.path, view.getData().getPath());
		assertEquals("image/*", view.getType());
	}

	/**
	 * The device's media store as a camera request meets it: the EXTRA_OUTPUT file is scanned into a
	 * content uri, and the camera app writes the file behind that uri.
	 */
	public static class ScanningMediaStore extends ContentProvider {
		/**
		 * The list is static, so fileOf can read it after the provider instance has handled call.
		 * Each scanned path's index becomes the id of the uri handed back, and the list is never
		 * cleared.
		 */
		private static final List<File> scanned = new ArrayList<>();

		static File fileOf(Uri uri) {
			// parseId reads the trailing id, so an id of 2 gives the third path recorded.
			return scanned.get((int) ContentUris.parseId(uri));
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// arg is taken as the file path to scan; method and extras are ignored.
			scanned.add(new File(arg));
			out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, scanned.size() - 1));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The other provider operations do nothing: queries and types give null, inserts give
			// null, and deletes and updates change no rows.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void cameraPhotoIsKeptInGalleryFolderScannedAndSentToPeer() throws Exception {
		DetailsActivity chat = chatWithContact();
		// This provider is installed under the media-store authority after the chat is open, so
		// the camera request's scan call reaches ScanningMediaStore.
		Robolectric.setupContentProvider(ScanningMediaStore.class, MediaStore.AUTHORITY);
		attach(chat, R.id.attach_camera);
		Intent capture = started(chat);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The test plays the camera app: it writes a JPEG to the file behind EXTRA_OUTPUT and then
		// returns RESULT_OK with no data intent.
		Files.write(ScanningMediaStore.fileOf(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).toPath(), jpeg(1600, 1200));
		shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
		Message got = fileFromApp("camera");
		Messages sent = stored("camera");
		// The photo ends up in the public image folder on external storage and its thumbnail in
		// the app's hidden files folder. No temporary capture file is left, and the media scanner
		// is given the kept path.
		assertEquals(Environment.getExternalStorageDirectory() + "/AT3/AT3 Images", new File(sent.file.path).getParent());
		assertArrayEquals(Files.readAllBytes(new File(sent.file.path).toPath()), download(got.getBody()));
		assertTrue(new File(Environment.getExternalStorageDirectory() + "/.tapurtupur/files/" + new File(sent.file.path).getName() + "_thumb").exists());
		assertFalse(new File(Environment.getExternalStorageDirectory() + "/.tapurtupur/files/capturedImage.jpg").exists());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(sent.file.path));
	}

	@Test
	public void videoFromGalleryAndCameraAndMusicAreSentAsTheyAre() throws Exception {
		DetailsActivity chat = chatWithContact();
		// The video item opens a dialog that offers gallery or camera.
		attach(chat, R.id.attach_video);
		((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.video_pick_gallery).performClick();
		Intent pick = started(chat);
		byte[] clip = "clip".getBytes(StandardCharsets.US_ASCII);
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(mediaFile(pick.getData(), "clip.mkv", clip)));
		assertArrayEquals(clip, download(fileFromApp("video").getBody()));

		// the device's camera app records a video into the media store and returns its uri
		Intent record = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// The capture intent is registered with the host's package manager so that it resolves to
		// an activity.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.android.camera";
		camera.activityInfo.name = "VideoCamera";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(record, camera);
		attach(chat, R.id.attach_video);
		((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.video_pick_camera).performClick();
		Intent capture = started(chat);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
		byte[] recorded = "recorded".getBytes(StandardCharsets.US_ASCII);
		// The recorded clip comes back as a content uri in the video collection.
		shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(mediaFile(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "VID_1.mp4", recorded)));
		assertArrayEquals(recorded, download(fileFromApp("video").getBody()));

		attach(chat, R.id.attach_music);
		pick = started(chat);
		// Music is picked from the audio collection, and the file goes out with the type audio.
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pick.getData());
		byte[] song = "song".getBytes(StandardCharsets.US_ASCII);
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(mediaFile(pick.getData(), "song.ogg", song)));
		assertArrayEquals(song, download(fileFromApp("audio").getBody()));
		// Three rows, one for each file sent; tapping the third opens the stored audio file.
		rowsShown(chat, 3);
		row(chat, 2).findViewById(R.id.wrapper).performClick();
		assertEquals(stored("audio").file.path, opened(chat).getData().getPath());
	}

	@Test
	public void documentChosenThroughFilteredChooserIsSentToPeer() throws Exception {
		DetailsActivity chat = chatWithContact();
		File storage = Environment.getExternalStorageDirectory();
		byte[] report = "report".getBytes(StandardCharsets.US_ASCII);
		Files.write(new File(storage, "report.docx").toPath(), report);
		Files.write(new File(storage, "notes.txt").toPath(), report);
		List<String> shown = chooseDocument(chat, "report.docx");
		// The chooser lists the .docx file and filters out the .txt file, although both hold the
		// same bytes.
		assertTrue(shown.contains("report.docx"));
		assertFalse(shown.contains("notes.txt"));
		assertArrayEquals(report, download(fileFromApp("document").getBody()));
		// A document is sent from where it lies, so the stored path is the chosen file itself.
		assertEquals(new File(storage, "report.docx").getPath(), stored("document").file.path);
	}

	@Test
	public void filesFromPeerAreDownloadedByTypeNotifiedAndOpen() throws Exception {
		DetailsActivity chat = chatWithContact();
		// The chat is left before the peer sends, and the test then expects a notification for the
		// incoming files.
		chat.onBackPressed();
		host.step();
		byte[] photo = jpeg(1600, 1200), report = "report".getBytes(StandardCharsets.US_ASCII), voice = "voice".getBytes(StandardCharsets.US_ASCII);
		// a file the server no longer has is not stored
		peer.send(me, "document", "http://files.example/tapurtupur_fileserver/filemanager/download?file=\"gone.pdf\"");
		// Each upload returns the download URL, which the peer then sends as the message body,
		// with the kind as the subject.
		peer.send(me, "gallery", upload("photo.jpg", photo, "gallery"));
		peer.send(me, "document", upload("report.docx", report, "document"));
		peer.send(me, "audio", upload("voice.3gp", voice, "audio"));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits until the audio row is stored and exactly one notification exists. That
		// notification has id 100 and its text names the kind of the latest file.
		assertTrue(host.runUntil(15000, () -> stored("audio") != null && shadowOf(notifications).size() == 1));
		Notification shown = shadowOf(notifications).getNotification(100);
		assertEquals("Audio", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		String storage = Environment.getExternalStorageDirectory().getPath();
		File got = new File(stored("gallery").file.path);
		// Received photos go to the public image folder with a thumbnail in the hidden folder.
		// Documents go to the hidden folder, and audio goes to the image folder as well.
		assertEquals(storage + "/AT3/AT3 Images", got.getParent());
		assertArrayEquals(photo, Files.readAllBytes(got.toPath()));
		assertTrue(new File(storage + "/.tapurtupur/files/" + got.getName() + "_thumb").exists());
		assertEquals(storage + "/.tapurtupur/files", new File(stored("document").file.path).getParent());
		assertArrayEquals(report, Files.readAllBytes(new File(stored("document").file.path).toPath()));
		assertEquals(storage + "/AT3/AT3 Images", new File(stored("audio").file.path).getParent());

		// Launching the notification's content intent reopens the chat with the peer. It shows
		// three rows, because the file the server did not have left no row.
		host.launch(shadowOf(shown.contentIntent).getSavedIntent());
		host.step();
		Activity opened = host.shown();
		assertEquals(peer.number, opened.getIntent().getStringExtra("player_name"));
		assertEquals(3, rows(opened));
		assertNotNull(((ImageView) row(opened, 0).findViewById(R.id.img)).getDrawable());
		row(opened, 0).findViewById(R.id.img).performClick();
		Intent view = opened(opened);
		assertEquals(got.getPath(), view.getData().getPath());
		assertEquals("image/*", view.getType());
		// the device knows the document's type
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		row(opened, 1).findViewById(R.id.wrapper).performClick();
		view = opened(opened);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(stored("document").file.path, view.getData().getPath());
		assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", view.getType());
		row(opened, 2).findViewById(R.id.wrapper).performClick();
		view = opened(opened);
		assertEquals(stored("audio").file.path, view.getData().getPath());
		assertEquals("audio/*", view.getType());
	}

	/** The phone book as the contact picker returns a picked phone: by its data uri, with the photo column. */
	public static class PickedPhoneBook extends PhoneBook {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only single-row data uris are answered here; every other query goes to PhoneBook
			// unchanged.
			if (!uri.toString().startsWith(ContactsContract.Data.CONTENT_URI + "/"))
				return super.query(uri, projection, selection, args, order);
			Cursor all = super.query(uri, new String[] { Phone.NUMBER, Phone.DISPLAY_NAME }, null, null, null);
			MatrixCursor picked = new MatrixCursor(new String[] { Phone.NUMBER, Phone.DISPLAY_NAME, Phone.PHOTO_URI });
			// The uri's id is used as a cursor position in the whole phone book, so id 1 is the
			// second contact added. PHOTO_URI is always null.
			if (all.moveToPosition((int) ContentUris.parseId(uri)))
				picked.addRow(new Object[] { all.getString(0), all.getString(1), null });
			return picked;
		}
	}

	@Test
	public void contactSharedBothWaysShowsNameAndNumber() throws Exception {
		DetailsActivity chat = chatWithContact();
		Robolectric.setupContentProvider(PickedPhoneBook.class, ContactsContract.AUTHORITY);
		PhoneBook.add("Karim", "+8801711000111");
		attach(chat, R.id.attach_contact);
		Intent pick = started(chat);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, 1)));
		// A shared contact is sent as name and number joined by "-_-", and the row shows them on
		// two lines.
		assertEquals("Karim-_-+8801711000111", fileFromApp("contact").getBody());
		assertEquals("Karim\n+8801711000111", text(row(chat, 0), R.id.comment));

		// A third field from the peer is accepted and left out of the row.
		peer.send(me, "contact", "Nasrin-_-+8801812000222-_-nasrin@example.com");
		rowsShown(chat, 2);
		assertEquals("Nasrin\n+8801812000222", text(row(chat, 1), R.id.comment));
	}

	@Test
	public void locationFixIsGeocodedOnMapAndSharedAndReceivedOneOpensMap() throws Exception {
		DetailsActivity chat = chatWithContact();
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled before the attach so the app's location request goes to it;
		// simulateLocation then delivers the fix.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		attach(chat, R.id.attach_location);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(23.7937);
		fix.setLongitude(90.4066);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		host.step();
		// the marker at the fix; a tap shows its info window with the place's address
		viewWithText(chat, chat.getString(R.string.Share_Location_Title), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
		// The marker is found by its content description, the share-location title, and exactly
		// one must match. Its snippet holds the host geocoder's address for the fix. The info
		// window's outer view, two parents above its title, takes the next tap.
		assertEquals("Kemal Ataturk Avenue Banani", text(chat.getWindow().getDecorView(), R.id.info_window_snippet));
		((View) chat.findViewById(R.id.info_window_title).getParent().getParent()).performClick();
		Intent request = shadowOf(chat).getNextStartedActivityForResult().intent;
		Activity chooser = tapInStarted(R.id.share_location_chat);
		returnResult(chat, request, chooser);
		// A location message body is the latitude, the longitude and the address, joined by double
		// underscores.
		assertEquals("23.7937__90.4066__Kemal Ataturk Avenue Banani", fileFromApp("loc").getBody());
		// The own row names the registered number; the received row uses the peer's phone-book
		// name.
		assertEquals(me + " is in Kemal Ataturk Avenue Banani", text(row(chat, 0), R.id.comment));

		peer.send(me, "loc", "23.7808__90.4167__Gulshan Avenue Gulshan");
		rowsShown(chat, 2);
		View received = row(chat, 1);
		assertEquals("Rafiq is in Gulshan Avenue Gulshan", text(received, R.id.comment));
		received.findViewById(R.id.wrapper).performClick();
		host.step();
		Activity map = host.shown();
		assertTrue(map instanceof MapActivity);
		viewWithText(map, "Rafiq", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
		viewWithText(map, "Rafiq\nGulshan Avenue Gulshan", View.FIND_VIEWS_WITH_TEXT);
		// a place without coordinates closes the map instead of crashing it
		assertTrue(host.launch(new Intent(app, MapActivity.class).putExtra("name", "Rafiq")).isFinishing());
		host.step();
		// the own row, drawn before the received one, opens its own place
		row(chat, 0).findViewById(R.id.wrapper).performClick();
		// The own location row opens the map with its own address in the "address" extra.
		assertEquals("Kemal Ataturk Avenue Banani", shadowOf(chat).getNextStartedActivity().getStringExtra("address"));

		// "Send map in chat" sends the map as a photo
		viewWithText(chat, chat.getString(R.string.Share_Location_Title), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
		((View) chat.findViewById(R.id.info_window_title).getParent().getParent()).performClick();
		// The share-map choice is tapped in the started chooser. The map then goes out as a
		// gallery file that must decode as an image.
		returnResult(chat, shadowOf(chat).getNextStartedActivityForResult().intent, tapInStarted(R.id.share_map_chat));
		byte[] photo = download(fileFromApp("gallery").getBody());
		assertNotNull(BitmapFactory.decodeByteArray(photo, 0, photo.length));
	}

	@Test
	public void fileOverLimitIsRefusedAndFailedUploadOrSendIsMarkedFailed() throws Exception {
		DetailsActivity chat = chatWithContact();
		try (RandomAccessFile big = new RandomAccessFile(new File(Environment.getExternalStorageDirectory(), "big.pdf"), "rw")) {
			// A file of 30000001 bytes is set up without writing them. Choosing it must show the
			// size-limit toast and store no row.
			big.setLength(30000001);
		}
		chooseDocument(chat, "big.pdf");
		assertEquals(chat.getString(R.string.Filesize_limit_exceeded), ShadowToast.getTextOfLatestToast());
		assertNull(stored("document"));

		// a picked video whose file is gone cannot be uploaded
		attach(chat, R.id.attach_video);
		((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.video_pick_gallery).performClick();
		// The picked video's media row has no file behind it.
		Intent pick = started(chat);
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(mediaFile(pick.getData(), "gone.mp4", null)));
		// The upload of the missing file fails within 20 seconds; the stored row's delivered value
		// is then 3.
		assertTrue(host.runUntil(20000, () -> "Failed".equals(text(row(chat, 0), R.id.msg_status))));
		assertEquals(3, stored("video").delivered);

		// a photo whose upload ends after the connection dropped is not sent
		int uploads = Servers.state().getJSONObject("files").length();
		attach(chat, R.id.attach_gallery);
		host.pickPhoto(chat, 40, 30);
		// Polls the real clock until the server holds one more file or 20 seconds pass, so the
		// logout below happens after the upload has landed.
		for (long end = System.currentTimeMillis() + 20000; Servers.state().getJSONObject("files").length() == uploads && System.currentTimeMillis() < end;)
			Thread.sleep(100);
		// Logging out before the message goes out makes the send fail, and the second row is
		// marked Failed.
		SmackManager.logout();
		assertTrue(host.runUntil(5000, () -> "Failed".equals(text(row(chat, 1), R.id.msg_status))));
		assertEquals(3, stored("gallery").delivered);
	}

	/** A received location row without an address, as an older version stored it. */
	private AttachLocationTable locationRow(String latitude, String longitude, long time) {
		AttachLocationTable place = new AttachLocationTable();
		place.latitude = latitude;
		place.longitude = longitude;
		// The place is saved first, so it has an id before the message refers to it.
		place.save();
		Messages m = new Messages();
		m.sender = m.player = peer.number;
		m.receiver = me;
		m.type = "loc";
		// The time is stored as a string; the caller's +1 puts the second row after the first.
		m.time = time + "";
		m.location = place;
		m.save();
		return place;
	}

	private static String address(AttachLocationTable place) {
		// Reads the place back from the database rather than using the object in hand, to see what
		// the app saved.
		return Entity.query(AttachLocationTable.class).where(Query.eql("_id", place.id)).execute().address;
	}

	@Test
	public void locationRowWithoutAddressIsGeocodedWhenShownAndKeepsIt() throws Exception {
		registerWithContact();
		long now = System.currentTimeMillis();
		// The rows are stored before the chat opens, so the first display has to geocode them.
		AttachLocationTable place = locationRow("23.7808", "90.4167", now);
		// a place the geocoder names by its neighborhood alone, without a road
		AttachLocationTable noRoad = locationRow("24.3636", "88.6241", now + 1);
		DetailsActivity chat = openChat();
		assertEquals("Rafiq is in Gulshan Avenue Gulshan", text(row(chat, 0), R.id.comment));
		assertEquals("Gulshan Avenue Gulshan", address(place));
		assertEquals("Rafiq is in Shaheb Bazar", text(row(chat, 1), R.id.comment));
		// For the place without a road, the row shows the neighborhood alone, and that address is
		// written back to the place.
		assertEquals("Shaheb Bazar", address(noRoad));
	}
}
