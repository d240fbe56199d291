/*
 * Reads the saved language from the default shared preferences and applies it to the app's
 * resources. setLocale has to run before resources are read for the new locale to take effect.
 */
package org.jalronor.defines;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.util.Locale;

public class MyLocal {
    public static String lang ;
    public static Locale myLocale;
    
    public static void setLocale( Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        
        // The string "null", not a Java null, marks that no language has been saved.
        lang = pref.getString("prefChangeLanguage", "null");
   
        // bangla maps to bn and english to en, any other saved value is used unchanged as the
        // code, and no saved value gives en.
        if (!lang.equals("null")) {
            if (lang.equals("bangla"))
                lang = "bn";
            else if (lang.equals("english"))
                lang = "en";
        } else {
            lang = "en";
        }
        
       myLocale = new Locale(lang);
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        
        // The locale is written into the resources' configuration and pushed back; lang and
        // myLocale keep the last result.
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }
}
