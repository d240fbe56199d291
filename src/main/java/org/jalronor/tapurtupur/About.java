/*
 * Shows the about screen after applying the app locale, swapping in a separate logo image when the
 * language code is "bn".
 */
package org.jalronor.tapurtupur;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import org.jalronor.defines.MyLocal;

public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		MyLocal.setLocale(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_bl);

		ImageView logo = (ImageView) findViewById(R.id.setting_about_image);

		if (MyLocal.lang.equals("bn")) {
			logo.setImageResource(R.drawable.logo_for_bl);
		}

	}
}
