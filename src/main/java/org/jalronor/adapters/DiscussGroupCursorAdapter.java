/*
 * Renders one chat row per cursor row of a discussion, choosing an incoming or outgoing layout by
 * comparing the row's sender with the account passed to the constructor. getView does all the work
 * itself. It reads every column of the current row, looks up the other player's avatar and any
 * attached contact or location through ormdroid queries, and fills a newly built ViewHolder.
 * Neighbouring rows are compared so that a repeated player hides its avatar block and a repeated
 * calendar day hides the date header. The address field is shared between calls and carries the
 * geocoded address into the location caption.
 */
package org.jalronor.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import rensavio.ConvertedText;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jalronor.data.AttachContactsTable;
import org.jalronor.data.AttachLocationTable;
import org.jalronor.data.Messages;
import org.jalronor.data.Player;
import org.jalronor.model.MyAccount;
import org.jalronor.network.GeoCoderAddress;
import org.jalronor.tapurtupur.MapActivity;
import org.jalronor.tapurtupur.R;
import org.jalronor.util.MySpannedText;

public class DiscussGroupCursorAdapter extends CursorAdapter {
	private Context context;
	/**
	 * Sender name that marks a message as the local user's; getView compares it with the sender
	 * column to pick the layout, the avatar and the caption name.
	 */
	private String account;
	private MyAccount myaccount;
	/**
	 * Avatar URI string for the local user, read once at construction; when null, incoming rows
	 * keep the layout's default image.
	 */
	private String myavatar;
	private final long fiveminute = 5 * 60 * 1000;
	public onDatasetChanged datasetchanged;
	Handler handler = new Handler();
	private ConvertedText ct;

	public DiscussGroupCursorAdapter(Context context, Cursor c,
			String player, String account) {
		super(context, c);
		this.context = context;
		this.account = account;
		myaccount = new MyAccount(context);
		myaccount.getUserName();
		myavatar = myaccount.getMyAvatar();
		ct = new ConvertedText(context);
	}

	public void send(Messages msg) {
		if (msg == null
				|| !msg.type.equals("gallery") && !msg.type.equals("camera")
						&& !msg.type.equals("audio")
						&& !msg.type.equals("video") || msg.delivered == 1) {
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) {

	}

	/**
	 * Overrides CursorAdapter's getView, so newView and bindView are bypassed; convertView is
	 * never reused, so each call inflates and populates a new row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getItem moves the adapter's cursor to position and returns that same cursor, so every
		// column of this row is copied into locals before a later getItem call moves it away.
		Cursor cursor = (Cursor) getItem(position);
		String player_avatar = null;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View row = null;

		cursor.getString(cursor.getColumnIndex("_id"));
		String sender = cursor.getString(cursor
				.getColumnIndex("sender"));
		String type = cursor.getString(cursor
				.getColumnIndex("type"));
		String _player = cursor.getString(cursor
				.getColumnIndex("player"));
		int contacts_id = cursor.getInt(cursor
				.getColumnIndex("contacts"));
		int location_id = cursor.getInt(cursor
				.getColumnIndex("location"));
		int delivered = cursor.getInt(cursor
				.getColumnIndex("delivered"));
		String text = cursor.getString(cursor
				.getColumnIndex("text"));
		String time = cursor.getString(cursor
				.getColumnIndex("time"));

		// A sender equal to account gets chatitem_in; any other sender gets chatitem_out and a
		// Player lookup for its avatar.
		if (sender.equals(account)) {
			row = inflater.inflate(R.layout.chatitem_in, parent, false);
		} else {
			row = inflater.inflate(R.layout.chatitem_out, parent, false);

			// Finds the Player whose player_name equals this row's player column; when none
			// matches, player_avatar stays null and the layout's default avatar remains.
			Player player = Entity.query(Player.class)
					.where(Query.eql("player_name", _player)).execute();

			if (player != null)
				player_avatar = player.avatar;
		}

		ViewHolder holder = new ViewHolder();
		holder.wrapper = (LinearLayout) row.findViewById(R.id.wrapper);
		holder.avatar = (ImageView) row.findViewById(R.id.avatar);
		holder.text = (TextView) row.findViewById(R.id.comment);
		holder.image = (ImageView) row.findViewById(R.id.img);
		holder.avatar_layout = (LinearLayout) row
				.findViewById(R.id.avatar_layout);
		holder.status = (TextView) row.findViewById(R.id.msg_status);
		holder.status_image = (ImageView) row
				.findViewById(R.id.msg_status_image);
		holder.layout_date = (LinearLayout) row.findViewById(R.id.layout_date);

		row.setTag(holder);

		if (sender.equals(account)) {
			if (myavatar != null)
				holder.avatar.setImageURI(Uri.parse(myavatar));
		} else {
			if (player_avatar != null)
				holder.avatar.setImageURI(Uri.parse(player_avatar));
		}

		try {

			// Consecutive rows from the same player hide the avatar block; INVISIBLE keeps the
			// block's space in the layout. The NullPointerException catch covers a null player
			// column in this row.
			if (position > 0) {
				// This repositions the shared cursor to the previous row; cursor and cursorBefore
				// are the same object, so the column index looked up through cursor still applies.
				Cursor cursorBefore = (Cursor) getItem(position - 1);
				String before_player = cursorBefore.getString(cursor
						.getColumnIndex("player"));
				if (_player.equals(before_player)) {
					holder.avatar_layout.setVisibility(View.INVISIBLE);
				}

			}
		} catch (NullPointerException e) {
		}
		// Text starts hidden and is shown only by the contact branch, the text branch or the
		// resolved-location caption below.
		holder.text.setVisibility(View.GONE);

		if (type != null) {
			if (type.equals("contact")) {
				// Loads the contact attachment by the integer id from the contacts column, written
				// as a quoted literal in the where clause; the text shows name, number and email
				// on three lines.
				AttachContactsTable contacts = Entity
						.query(AttachContactsTable.class)
						.where("_id = '" + (contacts_id)
								+ "'").execute();

				holder.image.setVisibility(View.VISIBLE);
				holder.image.setImageResource(R.drawable.attach_contact);
				String contact = contacts.NAME + "\n" + contacts.NUMBER + "\n"
						+ contacts.EMAIL;
				holder.text.setVisibility(View.VISIBLE);
				holder.text.setText(contact);
			}

			// This is a separate if, not an else-if of the contact check, so a contact row also
			// reaches the text test that hangs off it and fails it.
			if (type.equals("loc")) {
				final AttachLocationTable location = Entity
						.query(AttachLocationTable.class)
						.where("_id = '" + (location_id)
								+ "'").execute();
				holder.image.setVisibility(View.VISIBLE);
				holder.image.setImageResource(R.drawable.attach_location);

				// The stored address is preferred. Only when it is null is the geocoder asked,
				// with latitude and longitude parsed from their string columns, and a non-null
				// result is set on the loaded entity.
				address = location.address;
				if (address == null) {
					GeoCoderAddress geocoder = new GeoCoderAddress();
					address = geocoder.getAddressHandler(
							location.id,
							Double.parseDouble(location.latitude),
							Double.parseDouble(location.longitude));
					if (address != null) {
						location.address = address;
					}
				}
				// Copied into a final local so the click listener keeps this row's address, while
				// the address field is overwritten by later rows.
				final String row_address = address;
				// Clicking the row opens MapActivity with lat and lng as strings, the sender as
				// name and the resolved address; any exception while starting it is swallowed.
				row.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						try {
							String lat = location.latitude;
							String lng = location.longitude;
							String send = sender;
							String adrs = row_address;
							Intent i = new Intent(context, MapActivity.class);
							i.putExtra("lat", lat);
							i.putExtra("lng", lng);
							i.putExtra("name", send);
							i.putExtra("address", adrs);
							context.startActivity(i);
						} catch (Exception e) {
						}
					}
				});
			} else if (type.equalsIgnoreCase("text")) {
				holder.text.setVisibility(View.VISIBLE);
				SpannableStringBuilder cs = new SpannableStringBuilder();
				// Prefixes the message with the player name in bold blue, then a line break, then
				// the message text converted by MySpannedText.
				Spanned sp = Html.fromHtml("<font color=#207cef > <b>" + _player
						+ ":</b></font>");
				cs.append(sp);
				cs.append("\n");
				cs.append(MySpannedText.getText(context, text));
				holder.text.setText(cs);

				holder.image.setVisibility(View.GONE);

			}
		}

		try {            
			// time holds epoch milliseconds as a string; a null or non-numeric value throws and
			// skips the date header, the time label and the delivery icon, which are all set
			// inside this try.
			long comment_time = Long.parseLong(time);

			Date date = new Date(comment_time);
			// Day-level string used for the header and for comparing with the previous row; two
			// messages on the same calendar day give equal strings and share one header.
			SimpleDateFormat dateformat = new SimpleDateFormat("dd MMM yyyy");
			// hh is the 12-hour clock with no AM/PM marker, so a message at 14:05 shows as 02:05.
			SimpleDateFormat timeformat = new SimpleDateFormat("hh:mm");

			String curdate = dateformat.format(date);
			String curtime = timeformat.format(date);

			// The first row always shows the date header; later rows show it only when their day
			// differs from the row above.
			if (position > 0) {
				Cursor cursorBefore = (Cursor) getItem(position - 1);

				// Reads time through the cursor, which now sits on position - 1 after the getItem
				// call above.
				long previous_comment_time = Long
						.parseLong(cursorBefore.getString(cursor
								.getColumnIndex("time")));

				Date previous_date = new Date(previous_comment_time);
				String predate = dateformat.format(previous_date);
				if (curdate.equals(predate)) {
					holder.layout_date.setVisibility(View.GONE);
				} else {
					holder.layout_date.setVisibility(View.VISIBLE);
					// Child index 1 of layout_date is the TextView that receives the day string.
					TextView showdate = (TextView) holder.layout_date
							.getChildAt(1);
					showdate.setText(curdate);
				}
			} else {
				holder.layout_date.setVisibility(View.VISIBLE);
				TextView showdate = (TextView) holder.layout_date.getChildAt(1);
				showdate.setText(curdate);
			}
			holder.status.setText(ct.getText(curtime));
			// delivered 0 shows the not-delivered icon; any other value counts as delivered.
			if (delivered == 0) {
				holder.status_image
						.setImageResource(R.drawable.msg_not_delivered);
			} else {
				holder.status_image.setImageResource(R.drawable.msg_delivered);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after the other text so a location caption replaces it, naming the sender for the
		// local user and the player column otherwise. For loc rows address was set earlier in this
		// same call, so a null geocoder result leaves the caption hidden.
		if (type != null && type.equals("loc") && address != null) {
			holder.text.setVisibility(View.VISIBLE);

			if (sender.equals(account))
				holder.text.setText(sender + " is in " + address);
			else
				holder.text.setText(_player + " is in " + address);
		}
		return row;
	}

	/**
	 * Per-row view references, attached to the row as its tag.
	 */
	static class ViewHolder {
		ImageView image;
		LinearLayout wrapper;
		LinearLayout avatar_layout;
		ImageView avatar;
		TextView text;
		TextView status;
		ImageView status_image;
		LinearLayout layout_date;
	}

	/**
	 * Shared across getView calls; holds the address resolved for the latest location row and
	 * starts as an empty string.
	 */
	private String address = "";

	/**
	 * Builds and shows a dialog with the unable-to-deliver title and the resend prompt;
	 * setCancelable(false) stops the back key from closing it, and each button dismisses it.
	 */
	public void resend(final Messages m) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				context);

		alertDialogBuilder.setTitle(context.getResources().getString(
				R.string.unable_to_deliver));
		alertDialogBuilder
				.setMessage(
						context.getResources().getString(R.string.Try_to_Resend))
				.setCancelable(false)
				.setPositiveButton(context.getResources().getString(R.string.Yes),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setNegativeButton(context.getResources().getString(R.string.No),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	public void setOnDatasetChanged(onDatasetChanged datasetchanged) {
		this.datasetchanged = datasetchanged;
	}

	public interface onDatasetChanged {
		void onDatasetChanged();
	}
}
