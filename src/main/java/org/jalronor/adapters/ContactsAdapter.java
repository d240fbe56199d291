/*
 * Shows a list of Player objects as contact rows with a display name, avatar and online or offline
 * label. The list passed in is shared, not copied: changePresence, existsInList and
 * setSelectedIndex change it in place, and getView reads it on each call. Changes through
 * changePresence are followed by notifyDataSetChanged so the view redraws. getunreadmessagescount
 * runs a separate query for one sender's unread messages.
 */
package org.jalronor.adapters;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.roscopeco.ormdroid.Entity;

import java.util.List;

import org.jalronor.data.Messages;
import org.jalronor.data.Player;
import org.jalronor.tapurtupur.R;

public class ContactsAdapter extends ArrayAdapter<Player> {
	 
	/**
	 * Set by setPaneMode; nothing shown reads it.
	 */
	Activity activity;
	boolean isDualPaneMode = false;
	List<Player> friends;
	Handler handler = new Handler();

	static class ViewHolder {
		public TextView name;
		public ImageView avatar;
		public ImageView image;
		public TextView sublabel;
		public LinearLayout status;
	}

	public ContactsAdapter(Activity context, int resource, List<Player> objects) {
		super(context, resource, objects);
		activity = context;
		friends = objects;

	}
	
	
	
	public void setPaneMode(boolean mode) {
		isDualPaneMode = mode;
	}

	/**
	 * A known name gets its presence updated in place by existsInList; an unknown one is appended.
	 * A null player or a null player_name throws inside the try, and the exception is swallowed,
	 * so no refresh happens.
	 */
	public void changePresence(Player player) {
		try{
			if (!existsInList(player.player_name, player.presence)) {
				friends.add(player);
				
			}
			notifyDataSetChanged();
		}catch(Exception e){
			
		}
		

	}
	/**
	 * Side effect: on a name match it overwrites that entry's presence before returning true. Only
	 * the first match is updated; an entry with a null player_name matches nothing.
	 */
	public boolean existsInList(String player,String presence) {
		for (int i = 0; i < friends.size(); i++) {
			if (player.equals(friends.get(i).player_name)) {
				friends.get(i).presence = presence;
				return true;
			}
		}
		return false;
	}

	/**
	 * Both indices must be valid positions in friends. The old entry is cleared before the new one
	 * is set, so when index equals prevIndex that entry ends up selected.
	 */
	public void setSelectedIndex(int index,int prevIndex) {
		friends.get(prevIndex).isSelected = false;
		friends.get(index).isSelected = true;
		
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View view;
		
			 // Each call inflates a new row, so state set by an earlier call never carries over.
			 // Even positions are white and odd positions use list_row_background, which gives
			 // alternating stripes.
			 view = activity.getLayoutInflater().inflate(R.layout.contacts_row, null);
			if (position % 2 == 0) {
				view.setBackgroundColor(Color.WHITE);
			} else {
				
				view.setBackgroundColor(activity.getResources().getColor(R.color.list_row_background));
			}
		ViewHolder holder = new ViewHolder();
		holder.name = (TextView) view.findViewById(R.id.label);
		holder.avatar = (ImageView) view.findViewById(R.id.avatar);
		// Assumes the contacts_row layout wraps the avatar directly in a LinearLayout; its
		// background shows the presence.
		holder.status = (LinearLayout) holder.avatar.getParent();
		holder.image = (ImageView) view.findViewById(R.id.icon);
		holder.sublabel = (TextView) view.findViewById(R.id.sublabel);
		
		view.setTag(holder);
		
		// The profile name is used only when both the profile and its name are non-null; otherwise
		// the raw player_name is shown.
		if(friends.get(position).profile!=null){
			if(friends.get(position).profile.name!=null)
			holder.name.setText(friends.get(position).profile.name);
			else holder.name.setText(friends.get(position).player_name);
		}
		else holder.name.setText(friends.get(position).player_name);
		if (friends.get(position).avatar != null)
			holder.avatar.setImageURI(Uri.parse(friends.get(position).avatar));
		holder.image.setVisibility(View.INVISIBLE);
		// The presence check ignores case, so "Available" also counts as online. Any other value,
		// including null, gives "Offline".
		if (friends.get(position).presence != null&&friends.get(position).presence.equalsIgnoreCase("available")) {
			
			holder.sublabel.setText("Online");
			holder.sublabel.setTextColor(activity.getResources().getColor(R.color.submit_button_color));
			holder.status.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.green));
		} else {
			holder.sublabel.setText("Offline");
		}
		
		return view;
		
	}
	/**
	 * Counts messages whose sender equals player (escaped as an SQL literal) and whose read column
	 * is '0'. Each match is saved back before counting. Any exception returns 0.
	 */
	public int getunreadmessagescount(String player){
		int i = 0;
		try{
			 List<Messages> unread;
			unread = Entity.query(Messages.class).
					where("sender="+DatabaseUtils.sqlEscapeString(player)+" and read='0'").executeMulti();
			 for(Messages m:unread){
				 m.save();
			 }
			 i = unread.size();
			
		}catch(Exception e){}
		return i;
	}
	
}
