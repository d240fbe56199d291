/*
 * Draws contact rows straight from a database cursor and caches each built row by position, so a
 * position's row is built only once until clearDataMap is called. When a row is first built, it
 * looks up the phone-contact name for the row's player_name. If that name is found, it is shown
 * and also written to the matching Player record's player_name_contact. Otherwise the player_name
 * itself is shown.
 */
package org.jalronor.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.util.HashMap;

import org.jalronor.data.Player;
import org.jalronor.data.Profile;
import org.jalronor.registration.ContactManager;
import org.jalronor.tapurtupur.R;

public class ContactsCursorAdapter extends CursorAdapter {

	Context context;
	ContactManager cm;
	// row views cached by position
	private HashMap<Integer, View> dataMap = new HashMap<Integer, View>();
	
	public ContactsCursorAdapter(Context context,  Cursor c) {
		super(context,  c);
		this.context = context;
		cm = new ContactManager(context.getContentResolver());
	
	}
	
	static class ViewHolder {
		public TextView name;
		public ImageView avatar;
		public ImageView image;
		public TextView sublabel;
		public LinearLayout status;
	}
	
	
	/**
	 * Moves the adapter's cursor to position through getItem and returns that row's player_name
	 * column.
	 */
	public String getPlayerAtPosition(final int position){
		
		
		
			Cursor cursor = (Cursor) getItem(position);
	    	return cursor.getString(cursor.getColumnIndex("player_name"));
		
	
	}
	
	
	
	/**
	 * Drops every cached row, so later getView calls rebuild rows from the current cursor data.
	 */
	public void clearDataMap(){
		dataMap.clear();
	}
	
	
	
	
	/**
	 * getView below builds its rows itself and never calls newView or bindView.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		
		
		return null;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		

		
	
		
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		// A cached row is returned unchanged, so cursor updates for that position appear only
		// after clearDataMap.
		if (dataMap.get(position) != null) {
			view = dataMap.get(position);
		} else {
    		final Cursor cursor = (Cursor) getItem(position);
    	view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contacts_row, null);

		// Alternates trans_white on even positions and trans_gray on odd ones.
		if (position % 2 == 0) {
			view.setBackgroundColor(context.getResources().getColor(R.color.trans_white));
		} else {
			view.setBackgroundColor(context.getResources().getColor(R.color.trans_gray));
		}
		ViewHolder holder = new ViewHolder();
		holder.name = (TextView) view.findViewById(R.id.label);
		holder.avatar = (ImageView) view.findViewById(R.id.avatar);
		holder.status = (LinearLayout) holder.avatar.getParent();
		holder.image = (ImageView) view.findViewById(R.id.icon);
		holder.sublabel = (TextView) view.findViewById(R.id.sublabel);
		view.setTag(holder);

		
		Profile profile = Entity.query(Profile.class).where("_id = '"+cursor.getString(cursor.getColumnIndex("profile"))+"'").execute();
		
		final String contact_number = cursor.getString(cursor.getColumnIndex("player_name"));
		String contact_name=cm.getContactName(contact_number);
		
		// getContactName returning an empty string means no contact was found, and the row falls
		// back to the raw player_name.
		if(!contact_name.equals("")){
			 holder.name.setText(contact_name);
			 // Saves the contact name to the Player whose player_name equals the number. If no
			 // such Player exists, nothing is saved.
			 Player player = Entity.query(Player.class).where(Query.eql("player_name", contact_number)).execute();
			 if(player!=null){
			 	player.player_name_contact = contact_name;
			 	player.save();
			 	Log.d("mapTest","Here:"+cursor.getString(cursor.getColumnIndex("player_name_contact")));
			 }

		}
		else{
			holder.name.setText(cursor.getString(cursor.getColumnIndex("player_name")));
		}
		
		
		String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
		if(avatar!=null)holder.avatar.setImageURI(Uri.parse(avatar));
		
		holder.image.setVisibility(View.INVISIBLE);
		// Unlike ContactsAdapter, this match is case-sensitive. Rows that are not available keep
		// the layout's default background.
		if (cursor.getString(cursor.getColumnIndex("presence"))!=null&&cursor.getString(cursor.getColumnIndex("presence")).equals("available")) {
			holder.status.setBackgroundResource(R.drawable.green);
		}
			
    		dataMap.put(position, view);
		}
    	
		return view;
		}
	
}
