/*
 * Phone-number registration screen. Choosing a country in the autocomplete fills in its dial code.
 * The combined number is checked with libphonenumber, formatted as E.164 and passed to
 * AsyncRegistration. The code-entry layout then takes the verification code, either typed in or
 * filled in by SmsReceiver through a Handler, and passes it to CodeSubmission. Views and both
 * SharedPreferences sit in static fields, so the static getters and setters work only after init
 * has assigned mPrefs, and setDefaultLanguage works only after settings is assigned. Whether a
 * user number is stored decides which layout is visible and whether the SMS receiver is
 * registered.
 */
package org.jalronor.registration;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.jalronor.common.Tags;
import org.jalronor.defines.MyLocal;
import org.jalronor.tapurtupur.MainActivity;
import org.jalronor.tapurtupur.R;

public class RegistrationActivity extends Activity implements View.OnClickListener {
    protected static final String log_tag = "at3_registration";
    protected static final String gcm_status = "gcm_status";
    protected static final String gcm_id = "gcm_id";
    /**
     * Keys into mPrefs, the package-named private preferences. Values default to "" or false when
     * missing.
     */
    protected static final String number_key = "reg_user_number";
    protected static final String contact_upload_status = "contact_up_status";
    protected static final String region_code_key = "region_code";
    public static final String last_app_version_key = "last_app_version";
    /**
     * Static, so they always point at the views of the most recently initialised instance.
     */
    protected static EditText et_cc, et_phn, et_code;
    protected static AutoCompleteTextView actv_cc;
    protected static RelativeLayout layout_registration, layout_code_submission;
    protected static LinearLayout layout_autocomplete;


    private Button btn_submit, btn_code_submit;
    public static Button btn_change_language;
    protected static SmsReceiver smsReceiver;
    /**
     * Default shared preferences, which hold the language choice and are separate from mPrefs.
     */
    protected static SharedPreferences settings;

    /**
     * Parallel arrays: countryNames[i] is the country whose dial code is countryCode[i].
     * clearVariables sets them back to null.
     */
    private static String[] countryCode, countryNames;
    private static List<String> listCountryNames;


    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /* set bangla as default language */
        if (Tags.is_registration_first_time && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Assigned here because setDefaultLanguage needs it before init runs. The "bangla"
            // value must be written before setLocale below reads it.
            settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            setDefaultLanguage("bangla");
            Tags.is_registration_first_time = false;
        }
        /* setting locale */
        MyLocal.setLocale(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_new);
        removeExistingStickers();
        init();

        /* start the contact observer service */
        Intent i = new Intent(getApplicationContext(),
                ContactObserverService.class);
        startService(i);


        // Runs after init because getUserNumber reads mPrefs, which init assigns. A country-code
        // lookup is started only when no number is stored yet.
        if (getUserNumber().equals("")) {
            new CountryCodePuller(this);
        }
        MainActivity.setTourFlag(true);
    }

    private void init() {
        // Must come before any static getter or setter, since they all use mPrefs.
        mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        layout_registration = (RelativeLayout) findViewById(R.id.layout_number_inputs);
        layout_code_submission = (RelativeLayout) findViewById(R.id.layout_code_submission);
        et_cc = (EditText) findViewById(R.id.et_cc);
        et_phn = (EditText) findViewById(R.id.et_phn);
        et_code = (EditText) findViewById(R.id.et_code);

        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);
        btn_code_submit = (Button) findViewById(R.id.btn_code_submit);
        btn_code_submit.setOnClickListener(this);

        btn_change_language = (Button) findViewById(R.id.btn_language_shortcut);
        btn_change_language.setOnClickListener(this);

        actv_cc = (AutoCompleteTextView) findViewById(R.id.atcv_cc);
        // Suggestions appear after a single typed character.
        actv_cc.setThreshold(1);

        layout_autocomplete = (LinearLayout) findViewById(R.id.ll_autocomplete_code);


        countryCode = getResources().getStringArray(R.array.CountryCodes);
        countryNames = getResources().getStringArray(R.array.CountryNames);
        listCountryNames = Arrays.asList(countryNames);
        ArrayAdapter<String> autocompletetextAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, countryNames);
        actv_cc.setAdapter(autocompletetextAdapter);

        actv_cc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = actv_cc.getText().toString();
                // The selected text is an exact adapter entry, so indexOf finds it, and the same
                // index picks the matching code from the parallel array.
                int country_code_index = listCountryNames.indexOf(selectedItem);
                String selectedCountryCode = countryCode[country_code_index];
                et_cc.setText("");
                et_cc.setText(selectedCountryCode);
            }
        });

        // The button shows only on the same API levels for which onCreate sets the default
        // language.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            btn_change_language.setVisibility(View.VISIBLE);
        }
        if (MyLocal.lang.equals("bn")) {
            ImageView registration_logo = (ImageView) findViewById(R.id.registration_logo);
            registration_logo.setImageResource(R.drawable.logo_for_bl);
            btn_change_language.setText("Change to English");
        } else {
            btn_change_language.setText("Change to Bangla");
        }

        // Created during onCreate on the main thread, so handleMessage runs there and may touch
        // views. msg.obj must be the code String. performClick sends it through the
        // code-submission branch of onClick.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String received_code = (String) msg.obj;
                et_code.setText(received_code);
                btn_code_submit.performClick();

            }
        };
        smsReceiver = new SmsReceiver(handler);

        // A stored number means the number step is done, so the screen opens on code entry.
        if (!getUserNumber().equals("")) {
            layout_registration.setVisibility(View.GONE);
            layout_code_submission.setVisibility(View.VISIBLE);
        }
        mPrefs.edit().putBoolean("TOUR", true).apply();
    }

    private static SharedPreferences mPrefs;

    protected static void setRegionCode(String rc) {
        mPrefs.edit().putString(region_code_key, rc).apply();
    }

    protected static String getRegionCode() {
        return mPrefs.getString(region_code_key, "");
    }


    protected static void setUserNumber(String un) {
        mPrefs.edit().putString(number_key, un).apply();
    }

    protected static String getUserNumber() {
        return mPrefs.getString(number_key, "");
    }

    protected static void setLastAppVersion(String version) {
        mPrefs.edit().putString(last_app_version_key, version).apply();
    }

    protected static String getLastAppVersion() {
        return mPrefs.getString(last_app_version_key, "");
    }

    protected static void setDefaultLanguage(String lang) {
        settings.edit().putString("prefChangeLanguage", lang).apply();
    }

    protected static void setGcmStatus(boolean status) {
        mPrefs.edit().putBoolean(gcm_status, status).apply();
    }

    protected static boolean getGcmStatus() {
        return mPrefs.getBoolean(gcm_status, false);
    }

    protected static void clearVariables() {
        countryCode = null;
        countryNames = null;
        listCountryNames = null;
    }

    /**
     * Only subdirectories of the sticker folder are removed, along with their direct children.
     * Files at the top level stay. File.delete removes only empty directories, so a subdirectory
     * that still holds nested folders is left in place.
     */
    public void removeExistingStickers() {
        String external_sticker_dir =
                Environment.getExternalStorageDirectory() + "/" + getApplicationContext().getResources().getString(R.string.stickerDirectory);
        File stickers = new File(external_sticker_dir);
        if (stickers.exists()) {
            for (File f : stickers.listFiles()) {
                if (f.isDirectory()) {
                    for (File children : f.listFiles()) {
                        children.delete();
                    }
                    f.delete();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The cast holds because all three views registered with this listener in init are
        // Buttons.
        Button b = (Button) v;
        String user_number = "";
        if (b.equals(btn_submit)) {
            // Dial code and number are joined before parsing. For example, "+1" and "2025550123"
            // become "+12025550123". An empty result means the number failed validation.
            user_number = validateNumber(et_cc.getText().toString() + et_phn.getText().toString());

            if (!user_number.equals("")) {
                new AsyncRegistration(this, user_number);
            } else
                Toast.makeText(getApplicationContext(), "Invalid Number", Toast.LENGTH_LONG).show();
        } else if (b.equals(btn_code_submit)) {
            user_number = validateNumber(et_cc.getText().toString() + et_phn.getText().toString());

            // Falls back to the stored number when the input fields no longer give a valid one, as
            // when the screen reopens straight on code entry.
            if (user_number.isEmpty()) {
                user_number = getUserNumber();
            }
            new CodeSubmission(this, user_number);
        } else if (b.equals(btn_change_language)) {
            // Toggles between the two languages. Any other language value changes nothing, yet the
            // screen still restarts.
            if (MyLocal.lang.equals("bn")) {
                setDefaultLanguage("english");
            } else if (MyLocal.lang.equals("en")) {
                setDefaultLanguage("bangla");
            }
            // Restarting with the same intent runs onCreate again, so setLocale applies the new
            // language.
            finish();
            startActivity(new Intent(getIntent()));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume: the SMS receiver is registered and unregistered only while no
        // number is stored.
        if (getUserNumber().equals(""))
            unregisterReceiver(smsReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getUserNumber().equals(""))
            registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
    }

    /**
     * Parses first with an empty region, which only works for input that carries its own "+"
     * prefix. Only when that parse throws does it retry with the stored region code. A number that
     * parses but fails isValidNumber is not retried. Returns the E.164 form, or "" when invalid.
     */
    private String validateNumber(String num) {
        String toReturn = "";
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber numberProto;
        try {
            numberProto = phoneUtil.parse(num, "");
            if (phoneUtil.isValidNumber(numberProto))
                toReturn = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            String rc = getRegionCode();
            if (!rc.equals(""))
                try {
                    numberProto = phoneUtil.parse(num, rc);
                    if (phoneUtil.isValidNumber(numberProto))
                        toReturn = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
                } catch (NumberParseException e1) {
                    e1.printStackTrace();
                }
        }
        return toReturn;
    }

    @Override
    public void onBackPressed() {
        // Backing out of registration also closes any running MainActivity instance.
        if (MainActivity.getInstance() != null)
            MainActivity.getInstance().finish();
        super.onBackPressed();
    }
}
