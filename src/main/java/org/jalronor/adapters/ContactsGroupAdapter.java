/*
 * Builds checkable rows for choosing players for a group. Each checkbox reads and writes the
 * static CreateGroupActivity.checked array at the row's position, so that array must hold at least
 * as many entries as the player list. Check state therefore lives outside the adapter and survives
 * rebuilt rows.
 */
package org.jalronor.adapters;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.jalronor.data.Player;
import org.jalronor.tapurtupur.CreateGroupActivity;
import org.jalronor.tapurtupur.R;

public class ContactsGroupAdapter extends ArrayAdapter<Player> {
	 
	Activity activity;
	List<Player> friends;
	Handler handler = new Handler();

	static class ViewHolder {
		public TextView name;
		public ImageView avatar;
		public CheckBox indicator;
		public LinearLayout status;
	}

	public ContactsGroupAdapter(Activity context, int resource, List<Player> objects) {
		super(context, resource, objects);
		activity = context;
		friends = objects;

	}
	
	




	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View view;
		
			 // A new row is inflated on each call. Even positions use trans_white and odd
			 // positions use trans_gray.
			 view = activity.getLayoutInflater().inflate(R.layout.contcats_invite_row, null);
			if (position % 2 == 0) {
				view.setBackgroundColor(activity.getResources().getColor(R.color.trans_white));
			} else {
				
				view.setBackgroundColor(activity.getResources().getColor(R.color.trans_gray));
			}
		ViewHolder holder = new ViewHolder();
		holder.name = (TextView) view.findViewById(R.id.label);
		holder.avatar = (ImageView) view.findViewById(R.id.avatar);
		holder.status = (LinearLayout) holder.avatar.getParent();
		holder.indicator = (CheckBox) view.findViewById(R.id.indicator);
		view.setTag(holder);
		
		holder.name.setText(friends.get(position).player_name);
		if (friends.get(position).avatar != null)
			holder.avatar.setImageURI(Uri.parse(friends.get(position).avatar));
		// The saved state is applied before the listener is attached, so restoring it does not
		// write back into the array.
		holder.indicator.setChecked(CreateGroupActivity.checked[position]);

		holder.indicator.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// position is captured when the row is built, so each checkbox writes only its own
				// slot.
				CreateGroupActivity.checked[position] = isChecked;
			}
		});
		
		
		Animation animation = AnimationUtils.loadAnimation(activity, R.anim.push_up_in);
		
		// The push_up_in animation plays every time getView builds a row, including rows rebuilt
		// while scrolling.
		view.startAnimation(animation);
		return view;
		
	}
	
}
