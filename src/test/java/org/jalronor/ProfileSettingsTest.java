/*
 * Drives the app's profile, settings, tour, about and home-grid screens under Robolectric against
 * the live chat server. The host helper registers, launches and advances screens, and a Peer
 * account reads back the vCards the app publishes. Private helpers wrap recurring user steps:
 * saving a first profile, leaving the tour, opening settings, tapping preferences and answering
 * dialogs or gallery pickers. Each action is followed by host.step() or host.runUntil(...) before
 * its result is asserted. A static flag is reset before each test, and connections are closed
 * after it.
 */
package org.jalronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import org.jalronor.common.Tags;
import org.jalronor.data.Account;
import org.jalronor.data.Player;
import org.jalronor.defines.Xmpp;
import org.jalronor.market.StickerMarketActivity;
import org.jalronor.model.MyAccount;
import org.jalronor.network.SmackManager;
import org.jalronor.tapurtupur.About;
import org.jalronor.tapurtupur.EditProfileActivity;
import org.jalronor.tapurtupur.EditProfileActivityNew;
import org.jalronor.tapurtupur.Main;
import org.jalronor.tapurtupur.MainActivity;
import org.jalronor.tapurtupur.MainMenuGridActivity;
import org.jalronor.tapurtupur.ProfileActivity;
import org.jalronor.tapurtupur.ProfileActivityNew;
import org.jalronor.tapurtupur.R;
import org.jalronor.tapurtupur.Settings;
import org.jalronor.tapurtupur.TitlesActivity;
import org.jalronor.tapurtupur.TourActivity;
import org.jalronor.views.ScaledBitmap;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** J19-J23: profiles, profile editing, settings, tour and about, home grid. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {
	/**
	 * Application context, used to build intents and to read strings and preferences.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	/**
	 * Only set by tests that need a second account; otherwise null, hence the check in tearDown.
	 */
	private Peer peer;

	/** Each test is a fresh install: the app's process starts anew (Bangla on first registration). */
	@Before
	public void freshProcess() {
		// The field is static and would otherwise keep the value the previous test left in the
		// same JVM.
		Tags.is_registration_first_time = true;
	}

	@After
	public void tearDown() {
		host.close();
		if (peer != null)
			peer.close();
	}

	/** Picks the item of the single-choice dialog the field opens and presses OK. */
	private void choose(Activity screen, int field, int item) {
		screen.findViewById(field).performClick();
		// The click on the field has just shown this dialog, so the latest dialog is the one to
		// answer.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The item index is passed as both position and id.
		dialog.getListView().performItemClick(null, item, item);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the screen apply the choice before the next action.
		host.step();
	}

	/** A new user saves a first profile with a name and a photo; Main opens the first-run tour. */
	private Activity firstTour(String me, String name) throws Exception {
		// register returns the first-profile edit screen, as
		// firstProfileIsStoredAndPublishedForPeers asserts.
		Activity edit = host.register(me);
		((EditText) edit.findViewById(R.id.et_name)).setText(name);
		edit.findViewById(R.id.iv_changeImage).performClick();
		// Later tests expect the shown photo's centre pixel to be red after this pick.
		host.pickPhoto(edit, 400, 300);
		edit.findViewById(R.id.btn_save).performClick();
		// The save first publishes the profile over the network, so the tour may take a while to
		// appear.
		assertTrue(host.runUntil(20000, () -> host.shown() instanceof TourActivity));
		return host.shown();
	}

	/** The user closes the tour and sees Main. */
	private Activity skip(Activity tour) throws Exception {
		((ViewGroup) tour.findViewById(R.id.viewflow).getParent()).getChildAt(2).performClick();
		assertTrue(host.runUntil(3000, () -> host.shown() instanceof Main));
		return host.shown();
	}

	/** Opens Settings with Main's settings button. */
	private Settings settingsFromMain(Activity main) {
		main.findViewById(R.id.btn_settings).performClick();
		host.step();
		// Settings replaces Main rather than stacking on it.
		assertTrue(main.isFinishing());
		return (Settings) host.shown();
	}

	/** Taps the preference at the position of R.xml.settings. */
	private void tap(Settings settings, int position) {
		// Positions used in these tests: 0 language, 1 keyboard, 2 subscription switch, 3 tour, 4
		// about.
		settings.getListView().performItemClick(null, position, position);
		host.step();
	}

	private void chooseListEntry(Settings settings, int position, int entry) {
		tap(settings, position);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
		host.step();
	}

	/** Flips the subscription switch and confirms. */
	private void flipSubscriptionAndConfirm(Settings settings) {
		// Position 2 is the subscription switch, which asks for confirmation before acting.
		tap(settings, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
	}

	/** Answers the screen's gallery picker with an item whose picture file is missing, or a gone item. */
	private static void pickNoPicture(Activity screen, boolean gone) {
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The picker start is also recorded in the plain started-activity queue; taking it here
		// keeps later reads of that queue from seeing it.
		shadowOf(screen).getNextStartedActivity();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "missing.png");
		// When gone, an id assumed to have no row is appended to the picker's URI; otherwise a row
		// is inserted with a name but no picture file behind it.
		Uri item = gone ? ContentUris.withAppendedId(pick.getData(), 999999) : screen.getContentResolver().insert(pick.getData(), values);
		// Delivered as if the user had picked that item.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(item));
	}

	/** The picture the screen's avatar shows. */
	private static Bitmap photo(Activity screen) {
		// Fails with a ClassCastException if the avatar does not hold a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.avatar)).getDrawable()).getBitmap();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static int page(Activity tour, int index) {
		ImageView image = (ImageView) ((ViewGroup) tour.findViewById(R.id.viewflow)).getChildAt(index);
		// The drawable resource the page image was created from, so pages can be compared with
		// R.drawable ids.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void firstProfileIsStoredAndPublishedForPeers() throws Exception {
		// Logged in first so it can load the app user's vCard once the save is done.
		peer = new Peer().login();
		String me = Peer.newNumber();
		Activity edit = host.register(me);
		assertTrue(edit instanceof EditProfileActivityNew);
		((EditText) edit.findViewById(R.id.et_name)).setText("Nadia");
		((EditText) edit.findViewById(R.id.et_aboutMe)).setText("Hello there");
		// Gender 1 and relationship 3 are the same indices read back from the resource arrays for
		// the expected values.
		choose(edit, R.id.et_gender, 1);
		choose(edit, R.id.et_relationshipStatus, 3);
		edit.findViewById(R.id.et_dob).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based, so 2 is March, giving the "March 05, 1990" expected in the card.
		date.updateDate(1990, 2, 5);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
		edit.findViewById(R.id.iv_changeImage).performClick();
		host.pickPhoto(edit, 400, 300);
		edit.findViewById(R.id.btn_save).performClick();
		// The screen finishes only once the save completes.
		assertTrue(host.runUntil(10000, edit::isFinishing));

		String female = edit.getResources().getStringArray(R.array.gender_options)[1];
		String married = edit.getResources().getStringArray(R.array.relationship_options)[3];
		Account account = new MyAccount(app).getAccount();
		assertEquals("Nadia", account.profile.name);
		assertEquals(female, account.profile.gender);
		// Loaded by the other account from the server, which shows the profile was published and
		// not just stored on the device.
		VCard card = VCardManager.getInstanceFor(peer.connection).loadVCard(me + "@at3");
		assertEquals("Nadia", card.getField("NAME"));
		assertEquals("Hello there", card.getField("ABOUT"));
		assertEquals(female, card.getField("GENDER"));
		assertEquals(married, card.getField("RELATIONSHIP_STATUS"));
		assertEquals("March 05, 1990", card.getField("DOB"));
		assertNotNull(card.getAvatar());
	}

	/** Native graphics: a missing or unreadable picture file decodes to null, as on a device. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photoOutlastsLaterSavesAndPicksWithoutPictureOrUnsentProfileKeepTheScreen() throws Exception {
		peer = new Peer().login();
		String me = Peer.newNumber();
		Activity edit = host.register(me);
		((EditText) edit.findViewById(R.id.et_name)).setText("Nadia");
		// First an item with no picture file, then an item with no row; the screen must keep
		// working after both before the real pick.
		for (boolean gone : new boolean[] { false, true }) {
			edit.findViewById(R.id.iv_changeImage).performClick();
			pickNoPicture(edit, gone);
		}
		edit.findViewById(R.id.iv_changeImage).performClick();
		host.pickPhoto(edit, 400, 300);
		edit.findViewById(R.id.btn_save).performClick();
		assertTrue(host.runUntil(10000, edit::isFinishing));

		// saved again without a new pick: peers and the reopened screen still have the photo
		Activity again = host.launch(new Intent(app, EditProfileActivityNew.class));
		// Saved with no new pick, so the earlier photo must survive.
		again.findViewById(R.id.btn_save).performClick();
		assertTrue(host.runUntil(10000, again::isFinishing));
		assertNotNull(VCardManager.getInstanceFor(peer.connection).loadVCard(me + "@at3").getAvatar());
		Activity third = host.launch(new Intent(app, EditProfileActivityNew.class));
		Bitmap shown = photo(third);
		// A red centre pixel shows the reopened screen loads the saved photo.
		assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

		// without a connection the profile is not sent and the screen stays
		SmackManager.logout();
		third.findViewById(R.id.btn_save).performClick();
		assertTrue(host.runUntil(10000, () -> "Profile not sent, please try again".equals(ShadowToast.getTextOfLatestToast())));
		// On failure the screen stays open so the user can retry.
		assertFalse(third.isFinishing());
	}

	@Test
	public void ownProfileFromMainShowsPublishedFieldsAndOffersEdit() throws Exception {
		String me = Peer.newNumber();
		Activity main = skip(firstTour(me, "Nadia"));
		main.findViewById(R.id.view_profile).performClick();
		host.step();
		Activity profile = host.shown();
		assertTrue(profile instanceof ProfileActivityNew);
		// The name arrives after the screen opens, so the test polls for it.
		assertTrue(host.runUntil(10000, () -> "Nadia".equals(text(profile, R.id.tv_name))));
		Bitmap shown = photo(profile);
		assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
		// The edit icon is visible for the user's own profile; for a peer it is GONE.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.iv_edit).getVisibility());
		profile.findViewById(R.id.iv_edit).performClick();
		host.step();
		assertTrue(host.shown() instanceof EditProfileActivityNew);
		assertEquals("Nadia", ((EditText) host.shown().findViewById(R.id.et_name)).getText().toString());
		// the older profile screen, opened for the own number
		Activity older = host.launch(new Intent(app, ProfileActivity.class).putExtra("uname", me));
		assertTrue(host.runUntil(10000, () -> "Nadia".equals(text(older, R.id.name))));
		assertEquals(View.VISIBLE, older.findViewById(R.id.edit).getVisibility());
	}

	@Test
	public void peersProfileShowsTheirVCardWithoutEdit() throws Exception {
		PhoneBook.install();
		peer = new Peer().login();
		// The app then finds the peer's number in the phone book under this name.
		PhoneBook.add("Rafiq", peer.number);
		VCard card = new VCard();
		card.setField("NAME", "Rafiq");
		card.setField("GENDER", "Male");
		card.setField("WORK", "Dhaka Tea");
		// A 60-pixel wide bitmap; the widths asserted below show the peer's photo reaches both
		// profile screens at its saved size.
		Bitmap photo = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		card.setAvatar(ScaledBitmap.getarraybitmap(photo));
		VCardManager.getInstanceFor(peer.connection).saveVCard(card);
		String me = Peer.newNumber();
		host.register(me);
		// Waits until the peer appears in the roster of the app's own connection.
		assertTrue(host.runUntil(10000, () -> Roster.getInstanceFor(Xmpp.connection).contains(peer.number + "@at3")));
		// the contacts screen (Main's pick_contact) stores the roster contact
		host.launch(new Intent(app, TitlesActivity.class));
		// The query returns non-null once the contact screen has stored the peer as a Player row.
		assertTrue(host.runUntil(10000, () -> Entity.query(Player.class).where(Query.eql("player_name", peer.number)).execute() != null));

		// as Main's "View Contact" opens it
		Activity profile = host.launch(new Intent(app, ProfileActivityNew.class).putExtra("uname", peer.number));
		assertTrue(host.runUntil(10000, () -> "Rafiq".equals(text(profile, R.id.tv_name))));
		assertEquals("Male", text(profile, R.id.tv_gender));
		assertEquals(60, photo(profile).getWidth());
		assertEquals(View.GONE, profile.findViewById(R.id.iv_edit).getVisibility());
		// as the contacts screen's "View" opens it
		Activity older = host.launch(new Intent(app, ProfileActivity.class).putExtra("uname", peer.number));
		assertTrue(host.runUntil(10000, () -> "Rafiq".equals(text(older, R.id.name))));
		assertEquals("Dhaka Tea", text(older, R.id.work_name));
		assertEquals(60, photo(older).getWidth());
		assertEquals(View.GONE, older.findViewById(R.id.edit).getVisibility());
	}

	@Test
	public void olderEditScreenNeedsNameThenPublishesFieldsAndPhoto() throws Exception {
		peer = new Peer().login();
		String me = Peer.newNumber();
		host.register(me);
		Activity edit = host.launch(new Intent(app, EditProfileActivity.class));
		edit.findViewById(R.id.back).performClick();
		host.step();
		// Leaving with an empty name is refused with a toast and the screen stays.
		assertEquals("please provide a username", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		((EditText) edit.findViewById(R.id.name)).setText("Nadia");
		((EditText) edit.findViewById(R.id.work)).setText("Dhaka Tea");
		edit.findViewById(R.id.back).performClick();
		assertTrue(host.runUntil(10000, edit::isFinishing));
		VCard card = VCardManager.getInstanceFor(peer.connection).loadVCard(me + "@at3");
		assertEquals("Nadia", card.getField("NAME"));
		assertEquals("Dhaka Tea", card.getField("WORK"));

		Activity again = host.launch(new Intent(app, EditProfileActivity.class));
		assertEquals("Nadia", ((EditText) again.findViewById(R.id.name)).getText().toString());
		again.findViewById(R.id.change_avatar).performClick();
		host.pickPhoto(again, 400, 300);
		// This save changes only the photo; the earlier work field must still be in the card.
		again.findViewById(R.id.back).performClick();
		assertTrue(host.runUntil(10000, again::isFinishing));
		card = VCardManager.getInstanceFor(peer.connection).loadVCard(me + "@at3");
		assertEquals("Dhaka Tea", card.getField("WORK"));
		assertNotNull(card.getAvatar());

		// saved again, after picking an item that is gone: the photo stays
		Activity third = host.launch(new Intent(app, EditProfileActivity.class));
		third.findViewById(R.id.change_avatar).performClick();
		// A picked item that no longer exists must not clear the saved avatar.
		pickNoPicture(third, true);
		third.findViewById(R.id.back).performClick();
		assertTrue(host.runUntil(10000, third::isFinishing));
		assertNotNull(VCardManager.getInstanceFor(peer.connection).loadVCard(me + "@at3").getAvatar());
	}

	@Test
	public void settingsFromMainChangeKeyboardLanguageAndOpenTheirScreens() throws Exception {
		Settings settings = settingsFromMain(skip(firstTour(Peer.newNumber(), "Nadia")));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Keyboard preference, second entry; the screen stays Settings, unlike a language change.
		chooseListEntry(settings, 1, 1);
		assertEquals("phonetic_bangla", prefs.getString("prefChangeKeyboard", ""));
		assertEquals(settings, host.shown());

		chooseListEntry(settings, 0, 0);
		assertEquals("english", prefs.getString("prefChangeLanguage", ""));
		// Changing the language finishes Settings and opens a new one, whose titles are now in
		// English.
		assertTrue(settings.isFinishing());
		Settings english = (Settings) host.shown();
		assertEquals("Language", english.findPreference("prefChangeLanguage").getTitle().toString());

		// About is position 4; the tour at position 3 opens with manual 0, the user manual.
		tap(english, 4);
		assertTrue(host.shown() instanceof About);
		ImageView logo = (ImageView) host.shown().findViewById(R.id.setting_about_image);
		assertEquals(R.drawable.ic_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
		host.shown().finish();
		host.step();
		tap(english, 3);
		assertTrue(host.shown() instanceof TourActivity);
		assertEquals(0, host.shown().getIntent().getIntExtra("manual", -1));
		host.shown().finish();
		host.step();

		// the billing answers unpaid: subscribing fails
		flipSubscriptionAndConfirm(english);
		assertTrue(host.runUntil(5000, () -> app.getString(R.string.subscriptionChargingFailed).equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(((SwitchPreference) english.findPreference("prefSubscribe")).isChecked());
		// A failed charge leaves the switch off and the subscribed status at 0.
		assertEquals(0, MainActivity.getSubscribedStatus());

		((ViewGroup) ((ViewGroup) english.getListView().getParent()).getChildAt(0)).getChildAt(0).performClick();
		host.step();
		// The preceding click hits the first child of the first child of the list's parent; it
		// finishes Settings and returns to Main.
		assertTrue(english.isFinishing());
		assertTrue(host.shown() instanceof Main);
	}

	@Test
	public void paidSubscriptionTurnsSwitchOnAndFailedUnsubscriptionKeepsIt() throws Exception {
		Settings settings = settingsFromMain(skip(firstTour(Peer.newNumber(), "Nadia")));
		SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
		// Marks this install's token as paid on the server before subscribing; the token is read
		// from the app's private preferences named after its package.
		Servers.post("http://server.example/test/paid", "token", prefs.getString("token", ""));
		SwitchPreference subscribe = (SwitchPreference) settings.findPreference("prefSubscribe");
		flipSubscriptionAndConfirm(settings);
		assertTrue(host.runUntil(5000, () -> MainActivity.getSubscribedStatus() == 1));
		assertTrue(subscribe.isChecked());

		// the server does not take the unsubscription (no valid token)
		prefs.edit().putString("token", "").commit();
		// With the token blanked, the unsubscription is rejected, so the switch stays on and the
		// status stays 1.
		flipSubscriptionAndConfirm(settings);
		assertTrue(host.runUntil(5000, () -> app.getString(R.string.subscriptionInvalidUser).equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(subscribe.isChecked());
		assertEquals(1, MainActivity.getSubscribedStatus());
	}

	@Test
	public void toursShowTheirManualsAndAboutShowsBanglaLogo() throws Exception {
		// a new user (Bangla from registration) gets the user manual after the first profile
		Activity tour = firstTour(Peer.newNumber(), "Nadia");
		// Seven pages, starting with the Bangla variant, show that first registration chose
		// Bangla.
		assertEquals(7, ((ViewGroup) tour.findViewById(R.id.viewflow)).getChildCount());
		assertEquals(R.drawable.copy0_bn, page(tour, 0));
		assertEquals(R.drawable.copy6, page(tour, 6));
		Activity main = skip(tour);
		// Closing the first-run tour clears the tour flag.
		assertFalse(Main.getTourFlag());
		// the chat's keyboard manual button
		Activity keyboard = host.launch(new Intent(main, TourActivity.class).putExtra("manual", 1));
		assertEquals(3, ((ViewGroup) keyboard.findViewById(R.id.viewflow)).getChildCount());
		assertEquals(R.drawable.key_manual_0, page(keyboard, 0));
		skip(keyboard);

		tap(settingsFromMain(host.shown()), 4);
		ImageView logo = (ImageView) host.shown().findViewById(R.id.setting_about_image);
		// Still in Bangla here, so About shows this logo rather than the ic_logo seen after
		// switching to English.
		assertEquals(R.drawable.logo_for_bl, shadowOf(logo.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void homeGridTilesOpenTheirScreens() {
		// the home grid has its own launcher entry
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Checks that the manifest exposes the grid as a launcher activity of the app.
		assertTrue(app.getPackageManager().queryIntentActivities(launcher, 0).stream()
				.anyMatch(entry -> entry.activityInfo.name.equals(MainMenuGridActivity.class.getName())));
		Activity grid = host.launch(launcher.setClass(app, MainMenuGridActivity.class));
		// Each row is the tile id, the class its click must start, and the expected "trigger"
		// extra, or null where no extra is checked.
		Object[][] tiles = {
				{ R.id.chat_mm, Main.class, "home" },
				{ R.id.attach_audio_mm, TitlesActivity.class, "audio" },
				{ R.id.attach_canvas_mm, TitlesActivity.class, "doodle" },
				{ R.id.attach_camera_mm, TitlesActivity.class, "camera" },
				{ R.id.attach_video_mm, TitlesActivity.class, "video" },
				{ R.id.attach_gallery_mm, TitlesActivity.class, "gallery" },
				{ R.id.attach_music_mm, TitlesActivity.class, "music" },
				{ R.id.attach_location_mm, TitlesActivity.class, "location" },
				{ R.id.attach_contact_mm, TitlesActivity.class, "contact" },
				{ R.id.attach_doc_mm, TitlesActivity.class, "doc" },
				{ R.id.sticker_mm, StickerMarketActivity.class, null },
				{ R.id.settings_mm, Settings.class, null } };
		for (Object[] tile : tiles) {
			grid.findViewById((Integer) tile[0]).performClick();
			// Taking each started intent off the queue leaves the next tile's start as the next
			// one read.
			Intent started = shadowOf(grid).getNextStartedActivity();
			assertEquals(((Class<?>) tile[1]).getName(), started.getComponent().getClassName());
			if (tile[2] != null)
				assertEquals(tile[2], started.getStringExtra("trigger"));
		}
	}
}
