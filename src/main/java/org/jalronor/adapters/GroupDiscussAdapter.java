/*
 * Renders a list of Messages objects as chat rows, choosing an incoming layout when the sender is
 * the user name from MyAccount and an outgoing one otherwise. It reads attachments straight off
 * each Messages object and covers contact, location, video, audio, camera or gallery image, and
 * text types. Adjacent messages are compared to hide a repeated player's avatar. Location rows are
 * geocoded on demand with the result saved back, and each row gets a delivery icon and a
 * timestamp. The address field is shared between getView calls.
 */
package org.jalronor.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jalronor.data.Messages;
import org.jalronor.data.Player;
import org.jalronor.model.MyAccount;
import org.jalronor.network.GeoCoderAddress;
import org.jalronor.tapurtupur.MapActivity;
import org.jalronor.tapurtupur.R;
import org.jalronor.util.MySpannedText;
import org.jalronor.views.ScaledBitmap;

public class GroupDiscussAdapter extends ArrayAdapter<Messages> {

	/**
	 * The same list reference is passed to the super constructor, so add and ArrayAdapter's own
	 * reads see the same data.
	 */
	private List<Messages> messages = new ArrayList<Messages>();
	private Activity context;
	MyAccount myaccount;
	String account;
	private String myavatar;
	private final long day = 24 * 60 * 60 * 1000;
	private String address = "";

	public GroupDiscussAdapter(Activity context, int textViewResourceId,
			List<Messages> messages) {
		super(context, textViewResourceId, messages);
		this.messages = messages;
		this.context = context;
		myaccount = new MyAccount(context);
		account = myaccount.getUserName();
		myavatar = myaccount.getMyAvatar();
	}

	/**
	 * Appends directly to the shared list and notifies observers, so the list view redraws with
	 * the new message.
	 */
	public void add(Messages object) {
		messages.add(object);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Messages getItem(int index) {
		return messages.get(index);
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		String player_avatar = null;
		final Messages comment = getItem(position);
		// convertView is never reused; each call inflates a new row.
		LayoutInflater inflater = context.getLayoutInflater();
		View row;

		// account is the user name read from MyAccount at construction.
		if (comment.sender.equals(account)) {
			row = inflater.inflate(R.layout.chatitem_in, parent, false);

		} else {
			row = inflater.inflate(R.layout.chatitem_out, parent, false);
			Player player = Entity.query(Player.class)
					.where(Query.eql("player_name", comment.player)).execute();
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

		row.setTag(holder);

		if (comment.sender.equals(account)) {
			if (myavatar != null)
				holder.avatar.setImageURI(Uri.parse(myavatar));
		} else {
			if (player_avatar != null)
				holder.avatar.setImageURI(Uri.parse(player_avatar));
		}
		try {
			if (position > 0) {
				// Equal player names on consecutive messages hide the avatar block with INVISIBLE,
				// which keeps its space; a null player throws, the catch swallows it and the
				// avatar stays shown.
				String before_player = getItem(position - 1).player;
				if (comment.player.equals(before_player)) {
					holder.avatar_layout.setVisibility(View.INVISIBLE);
				}
			}
		} catch (NullPointerException e) {
		}
		holder.text.setVisibility(View.GONE);

		if (comment.type != null) {
			if (comment.type.equals("contact")) {

				holder.image.setVisibility(View.VISIBLE);
				holder.image.setImageResource(R.drawable.attach_contact);
				String contact = comment.contacts.NAME + "\n"
						+ comment.contacts.NUMBER + "\n" + comment.contacts.EMAIL;
				holder.text.setVisibility(View.VISIBLE);
				holder.text.setText(contact);
			}
			// This is a separate if, so a contact row also runs through the type checks that
			// follow without matching any.
			if (comment.type.equals("loc")) {
				holder.image.setVisibility(View.VISIBLE);
				holder.image.setImageResource(R.drawable.attach_location);

				// The stored address is used when present; otherwise the geocoder is called with
				// the parsed coordinates, and a non-null result is stored on the location and the
				// message saved so later renders skip geocoding.
				address = comment.location.address;
				if (address == null) {
					GeoCoderAddress geocoder = new GeoCoderAddress();
					address = geocoder.getAddressHandler(
							comment.location.id,
							Double.parseDouble(comment.location.latitude),
							Double.parseDouble(comment.location.longitude));
					if (address != null) {
						comment.location.address = address;
						comment.save();
					}
				}
				// Final copy for the click listener, because the address field is overwritten by
				// later rows.
				final String row_address = address;
				row.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						try {
							String lat = comment.location.latitude;
							String lng = comment.location.longitude;
							String sender = comment.sender;
							String adrs = row_address;
							Intent i = new Intent(context, MapActivity.class);
							i.putExtra("lat", lat);
							i.putExtra("lng", lng);
							i.putExtra("name", sender);
							i.putExtra("address", adrs);
							context.startActivity(i);
						} catch (Exception e) {
						}
					}
				});
			} else if (comment.type.equals("video")
					|| comment.type.equals("audio")) {
				holder.image.setVisibility(View.VISIBLE);
				if (comment.type.equals("video"))
					holder.image.setImageResource(R.drawable.attach_video);
				if (comment.type.equals("audio"))
					holder.image.setImageResource(R.drawable.attach_audio);

				row.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intentquick = new Intent(
								android.content.Intent.ACTION_VIEW);
						intentquick.setDataAndType(
								Uri.parse("file://" + comment.file.path),
								comment.type.equals("audio") ? "audio/*" : "video/*");
						intentquick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intentquick);

					}
				});
			} else if (comment.type.equals("camera")
					|| comment.type.equals("gallery")) {
				// The thumbnail is decoded at a requested 100 by 100 size; an exception here skips
				// both the bitmap and the click handler.
				try {
					holder.image.setVisibility(View.VISIBLE);
					holder.image
							.setImageBitmap(ScaledBitmap.decodeBitmapFromFile(
									comment.file.path, 100, 100));

					holder.image.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intentquick = new Intent(
									android.content.Intent.ACTION_VIEW);
							intentquick.setDataAndType(
									Uri.parse("file://" + comment.file.path),
									"image/*");
							intentquick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intentquick);

						}
					});
				} catch (Exception e) {
				}
			} else if (comment.type.equalsIgnoreCase("text")) {
				holder.text.setVisibility(View.VISIBLE);
				SpannableStringBuilder cs = new SpannableStringBuilder();
				Spanned sp = Html.fromHtml("<font color=#207cef > <b>"
						+ comment.player + ":</b></font>");
				cs.append(sp);
				cs.append("\n");
				cs.append(MySpannedText.getText(context, comment.text));
				holder.text.setText(cs);

				holder.image.setVisibility(View.GONE);
			}
		}
		try {
			// The delivery icon is set before the time is parsed, so a bad timestamp does not skip
			// it; 0 means not delivered and any other value delivered.
			if (comment.delivered == 0) {
				holder.status_image
						.setImageResource(R.drawable.msg_not_delivered);
			} else {
				holder.status_image.setImageResource(R.drawable.msg_delivered);
			}

			Date date = new Date(Long.parseLong(comment.time));
			// Day, month and 12-hour time with no AM/PM, so a message at 14:05 shows the time as
			// 02:05.
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM hh:mm");
			holder.status.setText(sdf.format(date));

		} catch (Exception e) {
		}
		// The location caption is applied last and overrides any text set above; a null geocoder
		// result leaves it hidden.
		if (comment.type != null && comment.type.equals("loc") && address != null) {
			holder.text.setVisibility(View.VISIBLE);

			if (comment.sender.equals(account))
				holder.text.setText(comment.sender + " is in " + address);
			else
				holder.text.setText(comment.player + " is in " + address);
		}
		return row;
	}

	static class ViewHolder {
		ImageView image;
		LinearLayout wrapper;
		LinearLayout avatar_layout;
		ImageView avatar;
		TextView text;
		TextView status;
		ImageView status_image;
	}

}
