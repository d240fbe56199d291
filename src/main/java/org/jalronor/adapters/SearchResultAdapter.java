/*
 * Binds Results items, read through their name, jid and avatar fields, to rows inflated from the
 * given layout. Recycled rows are reused through the ViewHolder kept in each row's tag.
 */
package org.jalronor.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.jalronor.data.Results;
import org.jalronor.tapurtupur.R;

/**
 * The users found by a search: avatar, name and jid of each.
 */
public class SearchResultAdapter extends ArrayAdapter<Results> {

	Activity activity;
	int resource;

	static class ViewHolder {
		public TextView name;
		public TextView jid;
		public ImageView avatar;
	}

	public SearchResultAdapter(Activity context, int resource, ArrayList<Results> objects) {
		super(context, resource, objects);
		activity = context;
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		// The three child views are looked up only when a row is inflated; recycled rows bring
		// them in their tag.
		if (view == null) {
			view = activity.getLayoutInflater().inflate(resource, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) view.findViewById(R.id.label);
			holder.jid = (TextView) view.findViewById(R.id.sublabel);
			holder.avatar = (ImageView) view.findViewById(R.id.avatar);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		Results result = getItem(position);
		// Every field is set on each call, including the avatar fallback, since a recycled row
		// still shows the previous result.
		holder.name.setText(result.name);
		holder.jid.setText(result.jid);
		// Users without a vCard photo get the default avatar.
		if (result.avatar != null)
			holder.avatar.setImageBitmap(result.avatar);
		else
			holder.avatar.setImageResource(R.drawable.anonymous);
		return view;
	}
}
