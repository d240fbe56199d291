/*
 * Adapts a time-ordered list of chat messages to rows in an Android list. The constructor reads
 * the signed-in user name and avatar, and the avatar of the Player whose name matches the active
 * chat, so that getView can tell the user's own rows from the other side's. add, update and delete
 * edit the shared list in place, and add and delete report each change through the
 * onDatasetChanged listener. getView inflates a row, fills it by message type (contact, loc,
 * video/audio, camera/gallery, text), then adds a date header, the time and the delivery status.
 * Undelivered media rows open the resend dialog when clicked.
 */
package org.jalronor.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import rensavio.ConvertedText;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jalronor.data.Messages;
import org.jalronor.data.Player;
import org.jalronor.defines.Final;
import org.jalronor.model.MyAccount;
import org.jalronor.network.GeoCoderAddress;
import org.jalronor.tapurtupur.MapActivity;
import org.jalronor.tapurtupur.R;
import org.jalronor.util.MySpannedText;
import org.jalronor.views.ScaledBitmap;

/**
 * Holds its own reference to the same list given to the superclass, and getCount and getItem read
 * that reference.
 */
public class DiscussArrayAdapter extends ArrayAdapter<Messages> {
	
	
	
	/**
	 * The empty ArrayList here is replaced by the caller's list in the constructor.
	 */
	private List<Messages> messages= new ArrayList<Messages>();
	private Activity context;
/**
 * add and delete call this listener without a null check, so setOnDatasetChanged must be called
 * before either of them.
 */
public onDatasetChanged datasetchanged;
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000.
	 */
	private final long day=86400000;
	Handler handler=new Handler();

	
	
	
	/**
	 * Rows whose sender equals this name use the chatitem_in layout and get the sending spinner.
	 */
	String account;
	public DiscussArrayAdapter(Activity context, int textViewResourceId,List<Messages> messages) {
		super(context, textViewResourceId,messages);
		this.messages=messages;
		
		this.context=context;
		
		
		myaccount=new MyAccount(context);
		 account=myaccount.getUserName();
		player=Entity.query(Player.class).where(Query.eql("player_name", MyAccount.getActiveChat(context))).execute();
		myavatar=myaccount.getMyAvatar();
		playeravatar=player.avatar;
		ct=new ConvertedText(context);
		
		

	}
	
	/**
	 * Returns the newest message, because add keeps the list in ascending time order; callers need
	 * a non-empty list.
	 */
	public Messages lastMessage(){
		return messages.get(messages.size()-1);
		
	}

	/**
	 * Does not call super.add, so the listener is the only change notification. It scans from the
	 * end for the first entry with a smaller time and inserts after it. For times [10,20,30] a new
	 * 20 fails at 30 and 20, passes at 10, and goes to index 1, ahead of the equal entry.
	 * Non-numeric time strings throw NumberFormatException.
	 */
	@Override
	public void add(Messages message) {
		// sorting by time
		ordered: {
			for (int i = messages.size() - 1; i >= 0; i--) {
				Long timethis = Long.parseLong(message.time);
				Long timeInList = Long.parseLong(messages.get(i).time);

				if (timethis > timeInList) {
					messages.add(i + 1, message);
					break ordered;
				}
			}
			// older than every message in the list (or the list is empty)
			messages.add(0, message);
			
		}
		datasetchanged.onDatasetChanged(-1);

	}
	
	public void send(Messages message){
		if(message==null || !message.type.equals("gallery") && !message.type.equals("camera") && !message.type.equals("audio") && !message.type.equals("video")){
			return;
			
		}
		else {
			if(message.delivered==1){
				return;
				
			}
		}
		
		
	}
	

	/**
	 * Matches by id, starting from the newest entry; only the first match found is replaced. The
	 * listener is not called here.
	 */
	public void update(Messages m) {

		for (int i = messages.size() - 1; i >= 0; i--) {

			if (messages.get(i).id == m.id) {
				messages.set(i, m);
				if(messages.get(i).delivered==1){
					Toast.makeText(context, "delivered", Toast.LENGTH_SHORT).show();
				}
				
				break;
			}

		}
		

	}
	
	/**
	 * Removes the newest entry with a matching id, then notifies with -1 even if nothing matched.
	 */
	public void delete(Messages m){
		
		for (int i = messages.size() - 1; i >= 0; i--) {

			if (messages.get(i).id == m.id) {
				messages.remove(i);
				break;
			}

		}
		datasetchanged.onDatasetChanged(-1);
		
	}
	

	public void setOnDatasetChanged(onDatasetChanged datasetchanged){
		this.datasetchanged=datasetchanged;
		
	}
	

	public int getCount() {
		return this.messages.size();
	}

	public Messages getItem(int index) {
		return this.messages.get(index);
	}
	
	MyAccount myaccount;
	Player player;
	private String myavatar;
	private String playeravatar;
	private ConvertedText ct;
	/**
	 * 60 * 1000 * 5 = 300000 ms; undelivered own messages younger than this show the sending
	 * spinner.
	 */
	private final long fiveminute=60*1000*5;
	/**
	 * All rows share this field; it holds the address of the location row being bound.
	 */
	private String address="";

	/**
	 * A fresh layout is inflated on every call, so the contents of convertView are not reused and
	 * a new holder is built each time.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final Messages comment = getItem(position);

		
		
		
		
		LayoutInflater inflater = context.getLayoutInflater();
		if (comment.sender.equals(account)) {
			v = inflater.inflate(R.layout.chatitem_in, parent, false);
		} else {
			v = inflater.inflate(R.layout.chatitem_out, parent, false);
		}
		
		
		
			
	   
		final ViewHolder holder = new ViewHolder();
		holder.avatar_layout=(LinearLayout)v.findViewById(R.id.avatar_layout);
		holder.wrapper=(LinearLayout)v.findViewById(R.id.wrapper);
		holder.avatar = (ImageView) v.findViewById(R.id.avatar);
		holder.text = (TextView) v.findViewById(R.id.comment);
		holder.image=(ImageView)v.findViewById(R.id.img);
		holder.status=(TextView)v.findViewById(R.id.msg_status);
		holder.status_image=(ImageView)v.findViewById(R.id.msg_status_image);
		
		holder.layout_date=(LinearLayout)v.findViewById(R.id.layout_date);
	    // Only own rows look up the spinner; in other rows status_sending stays null.
	    if(comment.sender.equals(account)){
		holder.status_sending=(ProgressBar)v.findViewById(R.id.status_sending);
	    }
	    
        v.setTag(holder);
       
		
		
		
		//avatar
		
		if(comment.sender.equals(account)){
		if(myavatar!=null){
			holder.avatar.setImageURI(Uri.parse(myavatar));
			}
		
		}
		
		else {
			
			if(playeravatar!=null){
				holder.avatar.setImageURI(Uri.parse(playeravatar));
				}
		
		}
		
		try{
	// Consecutive rows from the same player hide the later avatar with INVISIBLE, which keeps its
	// space so bubbles stay aligned. A null player is absorbed by the catch.
	if(position>0 && comment.player.equals(getItem(position-1).player)){
		
		holder.avatar_layout.setVisibility(View.INVISIBLE);

		
		
	   }
		}catch(NullPointerException e){}
	
		// Text starts hidden; only the contact, text and loc paths show it again.
		holder.text.setVisibility(View.GONE);

		if (comment.type!=null) {
			
			if(comment.type.equals("contact")){
				
				holder.image.setVisibility(View.VISIBLE);
				holder.image.setImageResource(R.drawable.attach_contact);
				// Name, number and email on three lines joined by newline characters.
				String contact=comment.contacts.NAME+'\n'+comment.contacts.NUMBER+'\n'+comment.contacts.EMAIL;
				holder.text.setVisibility(View.VISIBLE);
				holder.text.setText(contact);
				
			}
			
			if(comment.type.equals("loc")){
				
				
				holder.image.setVisibility(View.VISIBLE);
				holder.image.setImageResource(R.drawable.attach_location);
				
				
				
				// Falls back to geocoding the stored latitude and longitude when no address is
				// stored. A non-null result is written back and saved, so later binds of this row
				// skip the lookup.
				address=comment.location.address;
				
				if(address==null){
					
				
				
				address=new GeoCoderAddress().getAddressHandler(comment.location.id,Double.parseDouble(comment.location.latitude), Double.parseDouble(comment.location.longitude));
				
				if(address!=null){
					comment.location.address=address;
					comment.save();
				}
				
				}
				
				// Captures the address at bind time, so a click uses this row's address even after
				// the shared field is overwritten by another row.
				final String row_address = address;
				

				
					// The whole row opens MapActivity with latitude and longitude as strings, the
					// sender and the address; any exception is swallowed.
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							try {

								String lat, lng, name, adres;

								lat = comment.location.latitude;
								lng = comment.location.longitude;
								name = comment.sender;
								adres = row_address;

								Intent i = new Intent(context,
										MapActivity.class);

								i.putExtra("lat", lat);
								i.putExtra("lng", lng);
								i.putExtra("name", name);
								i.putExtra("address", adres);

								context.startActivity(i);

							} catch (Exception e) {
							}

						}
					});
			
				
				
				
				}
			
			else if(comment.type.equals("video") || comment.type.equals("audio")){
				
				
					holder.image.setVisibility(View.VISIBLE);
					
					if(comment.type.equals("video")){
					holder.image.setImageResource(R.drawable.attach_video);
					
					}
					if(comment.type.equals("audio")){
						holder.image.setImageResource(R.drawable.attach_audio);
						
						}
					
					
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
							if(comment.delivered==1){
								Intent intentquick = new Intent(
										android.content.Intent.ACTION_VIEW);

								intentquick.setDataAndType(
										Uri.parse("file://"
												+ comment.file.path), comment.type.equals("audio") ? "audio/*" : "video/*");
								// Lets the viewer start in its own task.
								intentquick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intentquick);	
								
							}
							else{
								
								
								resend(comment);
								
								
								
								

							}
							
						}
					});
					
					
					
		}
			
			else if (comment.type.equals("camera") || comment.type.equals("gallery")){
				
				try{
				holder.image.setVisibility(View.VISIBLE);
				// Decodes the picture scaled to half of Final.mWidth and Final.mHeight; any
				// exception in this branch is caught at its end.
				Bitmap mybitmap = ScaledBitmap.decodeBitmapFromFile(
						comment.file.path, Final.mWidth / 2,
						Final.mHeight / 2);

				holder.image.setImageBitmap(mybitmap);
				
				// Unlike the other types, only the image reacts to clicks, not the whole row.
				holder.image.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						
					
						if(comment.delivered==1){
							Intent intentquick = new Intent(
									android.content.Intent.ACTION_VIEW);

							intentquick.setDataAndType(
									Uri.parse("file://"
											+ comment.file.path), "image/*");
							
							intentquick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intentquick);
						}
						
						else{
							
						
							// Rereads the stored message before offering a resend. If it is no
							// longer undelivered, the list entry is replaced through update; a
							// message no longer stored is left as it is.
							Messages m = Entity.query(Messages.class).where("_id = '" + comment.id + "'").execute();
							
							if(m!=null && m.delivered==0){
								resend(comment);
							}
							else if(m!=null){
								Toast.makeText(context, "delivered", Toast.LENGTH_SHORT).show();
								update(m);
							}
							
							
							
							

						    }

					}
				});

			}catch(Exception e){}
				
				
			}
			
			else if(comment.type.equalsIgnoreCase("text")){
				
				// equalsIgnoreCase accepts any case of "text", while the other type checks need an
				// exact match.
				holder.text.setVisibility(View.VISIBLE);
		        holder.text.setText(MySpannedText.getText(context, comment.text));
		        holder.image.setVisibility(View.GONE);

							
			}
		}

		
			try{	
		
			long comment_time=Long.parseLong(comment.time);
			Date date=new Date(comment_time);
			SimpleDateFormat dateformat = new SimpleDateFormat("dd MMM yyyy");
			// "hh" is the 12-hour clock with no AM/PM marker, so 14:05 shows as 02:05.
			SimpleDateFormat timeformat = new SimpleDateFormat("hh:mm");
			String curdate=dateformat.format(date);
			String curtime=timeformat.format(date);
			
			
			// The header appears when this row's formatted date differs from the previous row's;
			// the first row always shows it.
			if(position>0){
				long previous_comment_time=Long.parseLong(getItem(position-1).time);
				Date previous_date=new Date(previous_comment_time);
			
			
			
				String predate=dateformat.format(previous_date);
				
				if(curdate.equals(predate)){
					holder.layout_date.setVisibility(View.GONE);
					
					
					
				}
				
				else{
					
					
					holder.layout_date.setVisibility(View.VISIBLE);
					// Expects the date TextView to be the second child of layout_date.
					TextView showdate=(TextView) holder.layout_date.getChildAt(1);
					showdate.setText(curdate);
				
					
					
					
					
				}
				
				
				
			}
			else{
				holder.layout_date.setVisibility(View.VISIBLE);
				TextView showdate=(TextView) holder.layout_date.getChildAt(1);
				showdate.setText(curdate);
			}
			
			
			// The time string passes through ConvertedText before display.
			holder.status.setText(ct.getText(curtime));
			
			if(comment.delivered==0){
				
				
				
				// An own message sent 200000 ms ago is under 300000, so the spinner shows; after
				// five minutes only the not-delivered icon remains.
				if(comment.sender.equals(account) && System.currentTimeMillis()-comment_time<fiveminute){
				holder.status_sending.setVisibility(View.VISIBLE);
				
				}
				
				// For loc, text and contact types the spinner is hidden again even when it was
				// just shown.
				if(comment.type.equals("loc") || comment.type.equals("text") || comment.type.equals("contact")){
					holder.status_sending.setVisibility(View.GONE);
				}
				
			    holder.status_image.setImageResource(R.drawable.msg_not_delivered); 
				
			}else{
				
				// This if has no braces and covers only the next line; the delivered icon is set
				// for every delivered row.
				if(comment.sender.equals(account))
				holder.status_sending.setVisibility(View.GONE);
				holder.status_image.setImageResource(R.drawable.msg_delivered);
			}
			
			
		
			}catch(Exception e){}
			
			
			// Shows the location sentence only when an address is known. It reads the shared
			// field, not comment.location.address.
			if(comment.type!=null && comment.type.equals("loc")){
				
				if(address!=null){
					
					holder.text.setVisibility(View.VISIBLE);
					holder.text.setText(comment.sender +" is in "+address);
					
				}
				
			}
			
		
	
		return v;
	}
	
	/**
	 * Holds the views of one row; it is stored as the row's tag.
	 */
	static class ViewHolder {
		TextView text;
		ImageView avatar;
		 ImageView image;
		 TextView status;
		 ImageView status_image;
		 ProgressBar status_sending;
		
		 LinearLayout avatar_layout;
		 LinearLayout wrapper;
		 LinearLayout layout_date;

		
	}
	
	/**
	 * add and delete always pass -1 as the position.
	 */
	public interface onDatasetChanged{
		public void onDatasetChanged(int position);
		
	
		
		
		
	}
	
	/**
	 * setCancelable(false) stops the back key and outside touches from closing the dialog, so it
	 * closes only through its Yes or No button.
	 */
	public void resend(final Messages m) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				context);
		alertDialogBuilder.setTitle(context.getResources()
				.getString(R.string.unable_to_deliver));

		alertDialogBuilder
				.setMessage(
						context.getResources().getString(
								R.string.Try_to_Resend)).setCancelable(false)
				.setPositiveButton(
						context.getResources().getString(R.string.Yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {

								dialog.cancel();

								
								
							}
						})
				.setNegativeButton(
						context.getResources().getString(R.string.No),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {

								dialog.cancel();
							}
						});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();

	}
	

   	

	

}
