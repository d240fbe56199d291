/*
 * Shows each row of the chat-list cursor in a row view built once per position and cached in
 * dataMap. This bypasses CursorAdapter's newView and bindView and the passed convertView. A group
 * row shows its name and a fixed group icon. A contact row shows the phone book name or the
 * number, its avatar file or a default, and a green frame when its presence is "available". Every
 * row then formats its last message by type and its time by day.
 */
package org.jalronor.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.jalronor.registration.ContactManager;
import org.jalronor.tapurtupur.R;
import org.jalronor.util.MySpannedText;

/**
 * The chat list of Main, over MainDataHelper.getAllData: every group and every contact with a last
 * message, each row showing the name, avatar, presence frame, last message and its time.
 */
public class MainCursorAdapter extends CursorAdapter {

	Context context;
	/**
	 * Used for each contact row to look the number up in the phone book.
	 */
	ContactManager cm;
	// row views cached by position
	private HashMap<Integer, View> dataMap = new HashMap<Integer, View>();

	public MainCursorAdapter(Context context, Cursor c) {
		super(context, c);
		this.context = context;
		cm = new ContactManager(context.getContentResolver());
	}

	static class ViewHolder {
		public TextView name;
		public TextView lastmessage;
		public TextView time;
		public ImageView avatar;
		public LinearLayout status;
	}

	/**
	 * The row's player_name: the number of a contact, the room name of a group.
	 */
	public String getPlayerAtPosition(final int position) {
		Cursor cursor = (Cursor) getItem(position);
		// getItem moves the shared cursor to position before the column is read.
		return cursor.getString(cursor.getColumnIndex("player_name"));
	}

	/**
	 * Call this when the cursor's data changes, so getView rebuilds rows instead of returning
	 * cached ones.
	 */
	public void clearDataMap() {
		dataMap.clear();
	}

	/**
	 * getView builds and caches rows itself and never calls newView or bindView.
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
		View view = dataMap.get(position);
		if (view != null)
			return view;

		final Cursor cursor = (Cursor) getItem(position);
		view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_row, parent, false);
		// Rows alternate backgrounds by position: even positions, starting at 0, get trans_white,
		// and odd ones get trans_gray.
		if (position % 2 == 0) {
			view.setBackgroundColor(context.getResources().getColor(R.color.trans_white));
		} else {
			view.setBackgroundColor(context.getResources().getColor(R.color.trans_gray));
		}
		ViewHolder holder = new ViewHolder();
		holder.name = (TextView) view.findViewById(R.id.label);
		holder.lastmessage = (TextView) view.findViewById(R.id.sublabel);
		holder.time = (TextView) view.findViewById(R.id.main_row_time);
		holder.avatar = (ImageView) view.findViewById(R.id.avatar);
		// The frame whose background shows presence is the avatar's parent layout.
		holder.status = (LinearLayout) holder.avatar.getParent();
		view.setTag(holder);

		String player_name = cursor.getString(cursor.getColumnIndex("player_name"));
		// The isGroup column is read as text, and only the string "1" means a group.
		boolean isGroup = "1".equals(cursor.getString(cursor.getColumnIndex("isGroup")));

		if (isGroup) {
			holder.name.setText(player_name);
			holder.avatar.setImageResource(R.drawable.chat_group);
			holder.status.setBackgroundResource(R.drawable.white);
		} else {
			// The phone book's name when there is one, the number otherwise.
			String contact_name = cm.getContactName(player_name);
			holder.name.setText(contact_name.equals("") ? player_name : contact_name);
			String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
			// The avatar column holds a file path. It is shown only when that file exists, so a
			// stale path falls back to the default picture.
			if (avatar != null && new File(avatar).isFile())
				holder.avatar.setImageURI(Uri.parse(avatar));
			else
				holder.avatar.setImageResource(R.drawable.anonymous);
			String presence = cursor.getString(cursor.getColumnIndex("presence"));
			holder.status.setBackgroundResource("available".equals(presence) ? R.drawable.green
					: R.drawable.white);
		}

		holder.lastmessage.setText(getLastMessageText(cursor.getString(cursor.getColumnIndex("type")),
				cursor.getString(cursor.getColumnIndex("text"))));
		holder.time.setText(getTimeText(cursor.getString(cursor.getColumnIndex("time"))));

		dataMap.put(position, view);
		return view;
	}

	/**
	 * Text messages show their text with emoticons; other kinds show what they are.
	 */
	private CharSequence getLastMessageText(String type, String text) {
		if (type == null)
			return "";
		// Only the "text" type is matched regardless of case; the other types must match exactly.
		// Any type starting with "doodle" counts as a doodle, and anything unknown counts as a
		// file.
		if (type.equalsIgnoreCase("text"))
			return text == null ? "" : MySpannedText.getText(context, text);
		int label;
		if (type.equals("sticker"))
			label = R.string.lastmsg_sticker;
		else if (type.equals("camera") || type.equals("gallery"))
			label = R.string.lastmsg_photo;
		else if (type.equals("audio"))
			label = R.string.lastmsg_audio;
		else if (type.equals("video"))
			label = R.string.lastmsg_video;
		else if (type.equals("document"))
			label = R.string.lastmsg_document;
		else if (type.equals("contact"))
			label = R.string.lastmsg_contact;
		else if (type.equals("loc"))
			label = R.string.lastmsg_location;
		else if (type.startsWith("doodle"))
			label = R.string.lastmsg_doodle;
		else
			label = R.string.lastmsg_file;
		return context.getString(label);
	}

	/**
	 * time holds epoch milliseconds: today's messages show the hour, older ones the date.
	 */
	private String getTimeText(String time) {
		if (time == null)
			return "";
		try {
			Date date = new Date(Long.parseLong(time));
			SimpleDateFormat dayformat = new SimpleDateFormat("dd MMM yyyy");
			// Today is decided by comparing both dates formatted as day strings in the default
			// locale and time zone. A message at 14:05 today shows 02:05 with the locale's AM/PM
			// marker.
			if (dayformat.format(date).equals(dayformat.format(new Date())))
				return new SimpleDateFormat("hh:mm a").format(date);
			return dayformat.format(date);
		} catch (NumberFormatException e) {
			return "";
		}
	}
}
