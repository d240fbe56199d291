/*
 * Binds ContactInfo items to rows inflated from the given layout resource, recycling rows through
 * a ViewHolder kept in each row's tag. The list passed in goes to ArrayAdapter and is also kept
 * here. getList and the adapter's own add and remove therefore work on the same list.
 */
package org.jalronor.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.jalronor.network.ContactInfo;
import org.jalronor.tapurtupur.R;

/**
 * The contacts picked for an invitation: photo, name and number of each.
 */
public class ContactInviteAdapter extends ArrayAdapter<ContactInfo> {

	Activity activity;
	int resource;
	private List<ContactInfo> contacts;

	static class ViewHolder {
		public TextView name;
		public TextView number;
		public ImageView avatar;
	}

	public ContactInviteAdapter(Activity context, int resource, ArrayList<ContactInfo> objects) {
		super(context, resource, objects);
		activity = context;
		this.resource = resource;
		contacts = objects;
	}

	/**
	 * The live list behind the adapter; add() puts contacts into it.
	 */
	public List<ContactInfo> getList() {
		return contacts;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		// A new row is inflated without being attached, and its three child views are looked up
		// once. A recycled row gets them back from its tag.
		if (view == null) {
			view = activity.getLayoutInflater().inflate(resource, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) view.findViewById(R.id.label);
			holder.number = (TextView) view.findViewById(R.id.sublabel);
			holder.avatar = (ImageView) view.findViewById(R.id.avatar);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		ContactInfo contact = getItem(position);
		holder.name.setText(contact.getName());
		holder.number.setText(contact.getNumber());
		// Both branches set the image, because a recycled row would otherwise keep the previous
		// contact's photo.
		if (contact.getImageUri() != null)
			holder.avatar.setImageURI(contact.getImageUri());
		else
			holder.avatar.setImageResource(R.drawable.anonymous);
		return view;
	}
}
