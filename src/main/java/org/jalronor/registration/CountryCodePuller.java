/*
 * Reads the SIM country, falling back to the registered network's country, and presets
 * registration from it: the upper-cased region goes to RegistrationActivity.setRegionCode, and its
 * dial code, when libphonenumber knows the region, goes into the static et_cc field. All of this
 * runs in the constructor, so et_cc must already exist when this object is built.
 */
package org.jalronor.registration;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * Presets the registration screen from the SIM (or, without one, the network) country: the region
 * code ("BD" style) for number validation and the dial code ("+880" style) in et_cc.
 */
public class CountryCodePuller {

	public CountryCodePuller(RegistrationActivity activity) {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null)
			return;
		String iso = tm.getSimCountryIso();
		// An empty ISO code means there is no SIM country, so the network country is tried next.
		// If both are missing, nothing is preset.
		if (iso == null || iso.equals(""))
			iso = tm.getNetworkCountryIso();
		if (iso == null || iso.equals(""))
			return;
		// Locale.US keeps the upper-casing independent of the device locale, so "bd" always
		// becomes "BD", the form libphonenumber expects.
		String region = iso.toUpperCase(Locale.US);
		RegistrationActivity.setRegionCode(region);
		// 0 means libphonenumber does not know the region
		int dial_code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(region);
		if (dial_code != 0)
			RegistrationActivity.et_cc.setText("+" + dial_code);
	}
}
