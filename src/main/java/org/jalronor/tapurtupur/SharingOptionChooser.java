/*
 * Lets the user pick one of three sharing modes and returns the choice to the calling activity as
 * a result. Each button maps to a "chosen" value. The longitude, latitude and address extras this
 * activity was started with are copied unchanged into the result, so the caller gets them back
 * alongside the choice.
 */
package org.jalronor.tapurtupur;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class SharingOptionChooser extends Activity implements View.OnClickListener {

	Button share_location;
	Button share_map_chat;
	Button share_map_doodle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.map_menu);
		share_location = (Button) findViewById(R.id.share_location_chat);
		share_map_chat = (Button) findViewById(R.id.share_map_chat);
		share_map_doodle = (Button) findViewById(R.id.share_map_doodle);
		share_location.setOnClickListener(this);
		share_map_chat.setOnClickListener(this);
		share_map_doodle.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Button button = (Button) v;
		Intent returnIntent = new Intent();
		// Buttons are matched against the three fields, and any other view yields an empty choice.
		if(button.equals(share_location))
			returnIntent.putExtra("chosen", "share_location");
		else if(button.equals(share_map_chat))
			returnIntent.putExtra("chosen", "share_map");
		else if(button.equals(share_map_doodle))
			returnIntent.putExtra("chosen", "share_map_doodle");
		else 
			returnIntent.putExtra("chosen", "");
		// This reads the launching intent's extras, so the caller must supply them when starting
		// this activity.
		returnIntent.putExtra("longitude", getIntent().getExtras().getFloat("longitude"));
		returnIntent.putExtra("latitude", getIntent().getExtras().getFloat("latitude"));
		returnIntent.putExtra("address", getIntent().getExtras().getString("address"));
		setResult(RESULT_OK,returnIntent);
		finish();
	}
	

}
