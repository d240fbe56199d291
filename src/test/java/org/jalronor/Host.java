/*
 * Drives the app's activities and services by hand under Robolectric so tests can follow whole
 * user flows. step() idles the main looper, hands each intent the app started either to launch()
 * or to a per-class service controller, and pops finished activities off the stack. run() and
 * runUntil() repeat step() against the wall clock, sleeping between steps so other threads get
 * real time. The scenario helpers build on these and throw AssertionError when an awaited state
 * never comes. The stack and service map belong to this instance while the app's XMPP state is
 * static, so close() must run after each test.
 */
package org.jalronor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import android.widget.EditText;
import android.widget.ListView;

import org.jalronor.defines.Xmpp;
import org.jalronor.network.SmackManager;
import org.jalronor.registration.RegistrationActivity;
import org.jalronor.services.MasterService;
import org.jalronor.tapurtupur.DetailsActivity;
import org.jalronor.tapurtupur.Main;
import org.jalronor.tapurtupur.MainActivity;
import org.jalronor.tapurtupur.R;
import org.jalronor.tapurtupur.TourActivity;
import org.jivesoftware.smack.roster.Roster;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the Android host under Robolectric: runs the main looper, creates the activities and
 * services the app starts, keeps the activity stack (pause below, resume on finish).
 */
public class Host {
	/**
	 * Controllers of the activities this host created, bottom first; the last element is the one
	 * shown, and only it is checked for finishing in step().
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * One controller per service class name, so a repeated start reaches the same instance through
	 * another onStartCommand instead of a new one; emptied by stopServices().
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Start id shared by all services and raised before each start, so the first start gets 1 and
	 * ids never repeat within a Host.
	 */
	private int startId;

	/**
	 * Puts a new activity on top in Android's order: the shown one is paused, the new one is
	 * created and resumed, and the old one is stopped only afterwards. An activity already
	 * finishing is left alone, because step() will pop and destroy it. The intent must name its
	 * component class, or classOf fails.
	 */
	public Activity launch(Intent intent) {
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null && !below.get().isFinishing())
			below.pause();
		// setup() takes the new activity through create, start and resume, so it is live when it
		// is pushed and returned.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(classOf(intent, Activity.class), intent).setup();
		if (below != null && !below.get().isFinishing())
			below.stop();
		// Pushed only after setup, so an exception while the new activity is created leaves the
		// stack unchanged.
		stack.add(c);
		return c.get();
	}

	/** Runs the host for the given real time, handing on what the app starts. */
	public Activity run(long millis) {
		// Wall-clock deadline; the loop always steps at least once, even for zero millis.
		long end = System.currentTimeMillis() + millis;
		do {
			step();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, but the final step still runs.
				break;
			}
		} while (System.currentTimeMillis() < end);
		// One more step after the last sleep hands on whatever the app started during it, so the
		// returned activity is current.
		step();
		return shown();
	}

	/**
	 * Brings the app to rest. Each round idles the main looper, then starts queued services,
	 * launches queued activities and pops finished ones, because any of these can queue more work.
	 * It returns at the first round that found nothing; the cap of 20 rounds bounds an app that
	 * keeps starting things, and then returns without an error.
	 */
	public void step() {
		ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
		for (int round = 0; round < 20; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = false;
			Intent i;
			// getNextStartedService removes the intent from the application's queue, so each start
			// is delivered once.
			while ((i = app.getNextStartedService()) != null) {
				busy = true;
				// The intent must be explicit: its component class name is the map key.
				String name = i.getComponent().getClassName();
				ServiceController<? extends Service> s = services.get(name);
				// First start of this class builds and creates the service once; later starts
				// reuse it like a running service.
				if (s == null) {
					s = Robolectric.buildService(classOf(i, Service.class), i).create();
					services.put(name, s);
				}
				// Flags are 0, and each delivery gets the next shared start id.
				s.withIntent(i).startCommand(0, ++startId);
			}
			while ((i = app.getNextStartedActivity()) != null) {
				busy = true;
				launch(i);
			}
			// Only the top is checked, so a finishing activity below a live one stays until
			// everything above it is gone. Each popped activity goes through pause, stop and
			// destroy, and the one exposed is restarted and resumed, as after pressing Back.
			while (!stack.isEmpty() && stack.get(stack.size() - 1).get().isFinishing()) {
				busy = true;
				stack.remove(stack.size() - 1).pause().stop().destroy();
				// The new top may itself be finishing, as in finishAll; it is resumed briefly and
				// popped on the next pass of this loop.
				if (!stack.isEmpty())
					stack.get(stack.size() - 1).restart().resume();
			}
			if (!busy)
				return;
		}
	}

	/** The device receives an SMS: an SMS_RECEIVED broadcast with one UCS-2 SMS-DELIVER pdu. */
	public void receiveSms(String from, String body) {
		// ByteArrayOutputStream.write(int) keeps only the low eight bits, so every length byte
		// must stay below 256: the body may hold at most 127 UTF-16 units.
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// Only the plus sign is removed; every remaining character is treated as a digit 0-9.
		String digits = from.replace("+", "");
		pdu.write(0);
		pdu.write(0x04);
		// The address length counts digits, not bytes.
		pdu.write(digits.length());
		pdu.write(0x91);
		// Two digits per byte, the second in the high nibble, with an odd count padded by 0xF. For
		// 8801 the bytes are 0x88 and 0x10; for 123 they are 0x21 and 0xF3.
		for (int i = 0; i < digits.length(); i += 2)
			pdu.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4 | digits.charAt(i) - '0');
		pdu.write(0);
		pdu.write(0x08);
		pdu.write(new byte[] { 0x62, 0x21, 0x51, 0x21, 0, 0, 0 }, 0, 7);
		// UTF-16BE takes two bytes per character, so the length byte that follows is twice the
		// character count for text without surrogate pairs.
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(text.length);
		pdu.write(text, 0, text.length);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The pdus extra is an array of pdus, here a single one; the format extra tells the
		// receiver how to parse it.
		sms.putExtra("pdus", new Object[] { pdu.toByteArray() });
		sms.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
		// The broadcast is delivered on the main looper, so stepping lets the app's receiver run
		// and hands on whatever it starts.
		step();
	}

	/** Runs until the condition holds (checked between host steps), at most the given time. */
	public boolean runUntil(long millis, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// The condition is checked right after each step on the test thread, so it is tried at
		// least once. An exception from it, or an interrupted sleep, propagates to the caller.
		long end = System.currentTimeMillis() + millis;
		do {
			step();
			if (condition.call())
				return true;
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** A new user opens the app, types the number and gets the code by SMS, until logged in. */
	public Activity register(String number) throws Exception {
		launch(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
		run(300);
		// The screen shown after the short run is treated as the registration form; its fields are
		// looked up by id without checking its class.
		Activity registration = shown();
		((EditText) registration.findViewById(R.id.et_cc)).setText("");
		((EditText) registration.findViewById(R.id.et_phn)).setText(number);
		// The country-code field was emptied, so the number goes out exactly as typed.
		registration.findViewById(R.id.btn_submit).performClick();
		// Waits up to 15 s for the test server to hold an SMS for this number; its text is then
		// delivered as if sent from 16000.
		runUntil(15000, () -> Servers.smsTo(number) != null);
		receiveSms("16000", Servers.smsTo(number));
		// logged in once MainActivity, told "connected", has moved on
		if (!runUntil(20000, () -> Xmpp.isConnected() && !(shown() instanceof MainActivity)
				&& !(shown() instanceof RegistrationActivity)))
			throw new AssertionError("no login for " + number);
		// The activity the app moved to after logging in.
		return shown();
	}

	/** A new user whose phone book holds the online peer ("Rafiq") registers; the peer becomes a contact. */
	public void registerWithContact(String number, Peer peer) throws Exception {
		// The phone book is installed and filled before registering, so the peer is already there
		// when the app first reads the contacts.
		PhoneBook.install();
		PhoneBook.add("Rafiq", peer.number);
		register(number);
		// The peer counts as an online contact once the roster reports its presence at number@at3
		// as available.
		if (!runUntil(10000, () -> Roster.getInstanceFor(Xmpp.connection).getPresence(peer.number + "@at3").isAvailable()))
			throw new AssertionError(peer.number + " is not an online contact");
	}

	/** The user opens the app again (logged in) and skips the tour over the chat list. */
	public Main relaunch() throws Exception {
		// Emptying the stack first makes the new MainActivity the only activity, as when the app
		// is opened again after being closed.
		finishAll();
		launch(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
		// A logged-in user goes through the tour; clickEvent(null) calls the tour's own click
		// handler directly to skip it.
		if (!runUntil(15000, () -> shown() instanceof TourActivity))
			throw new AssertionError("no tour after the relaunch");
		((TourActivity) shown()).clickEvent(null);
		step();
		// Throws ClassCastException if the step leaves anything other than Main on top.
		return (Main) shown();
	}

	/**
	 * The user opens the chat list again, waits for the expression sets, picks the contact button
	 * and taps the only contact: the chat.
	 */
	public DetailsActivity chatFromMain() throws Exception {
		Main main = relaunch();
		// The wait below needs exactly five files in the first sticker set before the contacts are
		// opened.
		File stickers = new File(RuntimeEnvironment.getApplication().getFilesDir(), "expressions/stickers/0");
		if (!runUntil(5000, () -> stickers.list() != null && stickers.list().length == 5))
			throw new AssertionError("no stickers copied");
		// The contact button starts the contacts screen, which the step then launches.
		main.findViewById(R.id.pick_contact).performClick();
		step();
		// Read from whatever is shown after the step; the wait needs exactly one contact listed.
		ListView contacts = (ListView) shown().findViewById(R.id.list);
		if (!runUntil(5000, () -> contacts.getCount() == 1))
			throw new AssertionError("the contact is not listed");
		// The clicked view is built fresh by the adapter with no view to reuse.
		contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
		step();
		return (DetailsActivity) shown();
	}

	/**
	 * In the chat's location attachment the device gets a GPS fix (23.7937, 90.4066); the user taps
	 * the marker with the given title, then its info window.
	 */
	public void shareLocation(Activity chat, String markerTitle) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Permission and the GPS provider are set before the attachment opens, so the app finds
		// location available when it asks.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Opens the attachment panel, then its location entry.
		chat.findViewById(R.id.attach_view).performClick();
		chat.findViewById(R.id.attach_location).performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(23.7937);
		fix.setLongitude(90.4066);
		// The shadowed LocationManager passes this location to the app's registered listeners.
		shadowOf(lm).simulateLocation(fix);
		// findViewsWithText appends on every poll, so matches accumulate and the first one found
		// is used.
		ArrayList<View> marker = new ArrayList<>();
		if (!runUntil(10000, () -> {
			// Matches by content description inside the attachment inputs, where the map and its
			// markers are shown.
			chat.findViewById(R.id.attach_inputs).findViewsWithText(marker, markerTitle, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
			return !marker.isEmpty();
		}))
			throw new AssertionError("no marker " + markerTitle);
		marker.get(0).performClick();
		ViewGroup map = (ViewGroup) marker.get(0).getParent();
		// The info window is taken to be the last child of the marker's parent once the marker has
		// been tapped.
		map.getChildAt(map.getChildCount() - 1).performClick();
	}

	/** Answers the activity's latest gallery picker with a red photo of the given size. */
	public void pickPhoto(Activity activity, int width, int height) throws Exception {
		// The picker must be the activity's most recent start for result; only its intent is read.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Robolectric also records a start for result in the plain started-activity queue; taking
		// it out there keeps a later step from launching the picker.
		shadowOf(activity).getNextStartedActivity();
		if (!Intent.ACTION_PICK.equals(pick.getAction()))
			throw new AssertionError("no gallery picker: " + pick);
		ContentResolver resolver = activity.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// Inserts a MediaStore row under the picker's URI; the provider assigns the row's file
		// path.
		Uri photo = resolver.insert(pick.getData(), values);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		// The DATA column gives that path; the PNG is written there, creating missing folders, so
		// reading the URI yields the image.
		Cursor row = resolver.query(photo, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		row.moveToFirst();
		File file = new File(row.getString(0));
		row.close();
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// The quality argument is ignored for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The result carries the new row's URI, the way a gallery picker returns it.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
	}

	/**
	 * Ends what a test left: the XMPP session and the services. MasterService's polling thread
	 * would log in again on its own restart, racing the test's next start into a second session,
	 * so it is woken, waited for, and its restart dropped.
	 */
	public void close() {
		// The static XMPP fields are cleared after logout, so the next test's login starts with no
		// connection and no listener.
		SmackManager.logout();
		Xmpp.connection = null;
		Xmpp.messageListener = null;
		stopServices();
		// Scans every live thread for a frame of a class nested in MasterService; a matching
		// thread is interrupted and given up to 5 s to end.
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().startsWith(MasterService.class.getName() + "$")) {
					t.interrupt();
					try {
						t.join(5000);
					} catch (InterruptedException ignored) {
					}
					// One matching frame is enough, so the scan moves on to the next thread.
					break;
				}
		// Empties the application's service queue without running anything, so no start queued
		// during shutdown reaches a later step.
		while (shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService() != null)
			;
	}

	/**
	 * Marks every activity finishing; a single step then pops them from the top down and destroys
	 * each.
	 */
	public void finishAll() {
		for (ActivityController<? extends Activity> c : stack)
			c.get().finish();
		step();
	}

	/**
	 * Classes of the activities on the stack, bottom first.
	 */
	public List<Class<?>> activities() {
		List<Class<?>> classes = new ArrayList<>();
		for (ActivityController<? extends Activity> c : stack)
			classes.add(c.get().getClass());
		return classes;
	}

	/**
	 * The top of the stack, or null when the host holds no activity.
	 */
	public Activity shown() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/**
	 * Destroys each created service and forgets it, so the next start builds a fresh instance.
	 */
	public void stopServices() {
		for (ServiceController<? extends Service> s : services.values())
			s.destroy();
		services.clear();
	}

	/**
	 * Loads the component class the intent names. The cast to the base type is unchecked, so a
	 * wrong class shows up only when the controller uses it; a class that cannot be found becomes
	 * an IllegalStateException.
	 */
	@SuppressWarnings("unchecked")
	private static <T> Class<? extends T> classOf(Intent intent, Class<T> base) {
		try {
			return (Class<? extends T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
