package org.jalronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.roscopeco.ormdroid.ORMDroidApplication;

import org.jalronor.data.MainDataHelper;
import org.jalronor.data.Player;
import org.jalronor.registration.RegistrationActivity;
import org.jalronor.tapurtupur.MainActivity;
import org.jalronor.tapurtupur.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void launchWithoutAccountShowsRegistration() {
		Host host = new Host();
		host.launch(new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
		Activity shown = host.run(500);
		assertTrue(shown instanceof RegistrationActivity);
		assertEquals(View.VISIBLE, shown.findViewById(R.id.layout_number_inputs).getVisibility());
		assertEquals(View.GONE, shown.findViewById(R.id.layout_code_submission).getVisibility());
		assertEquals(View.VISIBLE, shown.findViewById(R.id.btn_language_shortcut).getVisibility());
		AutoCompleteTextView countries = (AutoCompleteTextView) shown.findViewById(R.id.atcv_cc);
		assertTrue(countries.getAdapter().getCount() > 0);
	}

	@Test
	public void chatListQueryReturnsGroupSavedThroughEntities() {
		ORMDroidApplication.initialize(app);
		Player group = new Player();
		group.player_name = "friends_1@conference.at3";
		group.isGroup = true;
		group.save();
		Cursor rows = new MainDataHelper(app).getAllData();
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		assertEquals("friends_1@conference.at3", rows.getString(rows.getColumnIndex("player_name")));
	}
}
