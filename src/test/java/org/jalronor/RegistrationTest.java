/*
 * Drives the registration screens under Robolectric through one Host per test, which launches
 * MainActivity and whose run(ms) gives back the activity the test then works on. The tests check
 * where a first and a later launch lead, that the SIM country and the country list set the dial
 * code, that a short number and a wrong SMS code are refused with a toast while the screen stays,
 * and that the language button rebuilds the screen with other text. Results are read from the
 * app's preferences and from the SMS outbox the local servers write.
 */
package org.jalronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.telephony.TelephonyManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import org.jalronor.defines.MyLocal;
import org.jalronor.registration.RegistrationActivity;
import org.jalronor.tapurtupur.EditProfileActivityNew;
import org.jalronor.tapurtupur.Main;
import org.jalronor.tapurtupur.MainActivity;
import org.jalronor.tapurtupur.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J1-J4: launch routing, number entry, code entry (by SMS), language switch; their error paths. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Opening the file by the package name reaches the same preferences the app writes, so the
	 * asserts see its token, password, number and region code.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * Launches MainActivity as the launcher would and returns the activity host.run gives back
	 * after 300, which callers treat as the registration screen.
	 */
	private Activity openRegistration() {
		host.launch(new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
		return host.run(300);
	}

	/**
	 * Empties et_cc first, so a dial code the screen preset (from the SIM, say) does not sit
	 * beside a number that carries its own + prefix, such as "+880123".
	 */
	private void submitNumber(Activity registration, String number) {
		((EditText) registration.findViewById(R.id.et_cc)).setText("");
		((EditText) registration.findViewById(R.id.et_phn)).setText(number);
		registration.findViewById(R.id.btn_submit).performClick();
	}

	/**
	 * A first registration must land on the profile editor with token, password and number saved;
	 * after every activity is finished, a second launch must reach Main instead of registration.
	 */
	@Test
	public void newUserRegistersWithSmsCodeThenRelaunchGoesToMain() throws Exception {
		String number = Peer.newNumber();
		assertTrue(host.register(number) instanceof EditProfileActivityNew);
		assertFalse(prefs().getString("token", "").isEmpty());
		assertFalse(prefs().getString("password", "").isEmpty());
		assertEquals(number, prefs().getString(MainActivity.number_key, ""));

		// Finishing everything first makes the relaunch start from MainActivity again, so the
		// check below sees where it routes a registered user rather than a screen left over from
		// the first run.
		host.finishAll();
		host.launch(new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
		host.run(500);
		assertTrue(host.activities().contains(Main.class));
	}

	@Test
	public void simCountryPresetsDialCodeAndCountryNameChangesIt() {
		// Set before openRegistration, since the asserts expect the preset to be in place as soon
		// as the screen is shown: "in" must give +91 in et_cc and IN as the stored region.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("in");
		Activity registration = openRegistration();
		EditText dialCode = (EditText) registration.findViewById(R.id.et_cc);
		assertEquals("+91", dialCode.getText().toString());
		assertEquals("IN", prefs().getString(MainActivity.region_code_key, ""));
		AutoCompleteTextView country = (AutoCompleteTextView) registration.findViewById(R.id.atcv_cc);
		String[] names = app.getResources().getStringArray(R.array.CountryNames);
		String[] codes = app.getResources().getStringArray(R.array.CountryCodes);
		// Looks the row up by its code; CountryNames and CountryCodes are used as parallel arrays,
		// so one index picks both the name typed and the code expected.
		int bd = java.util.Arrays.asList(codes).indexOf("+880");
		country.setText(names[bd]);
		// Calls the listener directly, as a tap on the suggestion would, with that row as both
		// position and id; it must turn the preset +91 into +880.
		country.getOnItemClickListener().onItemClick(null, null, bd, bd);
		assertEquals("+880", dialCode.getText().toString());
	}

	/**
	 * A number too short to be valid must give the Invalid Number toast, and the number inputs
	 * must stay on screen.
	 */
	@Test
	public void invalidNumberIsRefused() {
		Activity registration = openRegistration();
		submitNumber(registration, "+880123");
		host.run(300);
		assertEquals("Invalid Number", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, registration.findViewById(R.id.layout_number_inputs).getVisibility());
	}

	@Test
	public void wrongCodeIsRefused() throws Exception {
		Activity registration = openRegistration();
		String number = Peer.newNumber();
		submitNumber(registration, number);
		assertTrue(host.runUntil(5000, () -> registration.findViewById(R.id.layout_code_submission).getVisibility() == View.VISIBLE));
		// The greedy .* keeps only the last run of six digits, e.g. "Your code 4829131" gives
		// "829131"; a null from smsTo makes replaceAll throw, failing the test.
		String code = Servers.smsTo(number).replaceAll(".*(\\d{6}).*", "$1");
		((EditText) registration.findViewById(R.id.et_code)).setText(code.equals("000000") ? "111111" : "000000");
		registration.findViewById(R.id.btn_code_submit).performClick();
		assertTrue(host.runUntil(5000, () -> "Wrong verification code".equals(ShadowToast.getTextOfLatestToast())));
		// An empty stored password and the registration screen still shown mean the refused code
		// saved nothing.
		assertEquals("", prefs().getString("password", ""));
		assertTrue(host.shown() instanceof RegistrationActivity);
	}

	/**
	 * Records MyLocal.lang and the submit label, taps the language button, then requires a new
	 * activity whose label and language both differ.
	 */
	@Test
	public void languageButtonRestartsScreenInTheOtherLanguage() {
		Activity registration = openRegistration();
		String before = MyLocal.lang;
		String submit = ((Button) registration.findViewById(R.id.btn_submit)).getText().toString();
		registration.findViewById(R.id.btn_language_shortcut).performClick();
		Activity restarted = host.run(300);
		assertNotEquals(registration, restarted);
		assertNotEquals(before, MyLocal.lang);
		assertNotEquals(submit, ((Button) restarted.findViewById(R.id.btn_submit)).getText().toString());
	}
}
