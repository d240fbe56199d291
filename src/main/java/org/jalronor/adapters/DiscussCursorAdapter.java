/*
 * Builds the chat rows for one conversation from a message cursor, choosing an incoming or
 * outgoing layout and filling it by message type (contact, location, video or audio, document,
 * camera or gallery image, text, sticker). The constructor loads the conversation partner's Player
 * entity and both avatars once. getView caches each finished row in dataMap by message id, so a
 * cached id is returned without touching the cursor again. Neighbouring rows are compared through
 * the previous cursor position to hide repeated avatars and date headers. clearDataMap empties the
 * cache so the next getView builds every row again.
 */
package org.jalronor.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import rensavio.ConvertedText;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.jalronor.common.ImageHelper;
import org.jalronor.data.AttachContactsTable;
import org.jalronor.data.AttachFilesTable;
import org.jalronor.data.AttachLocationTable;
import org.jalronor.data.Messages;
import org.jalronor.data.Player;
import org.jalronor.defines.Final;
import org.jalronor.market.EncryptDecryptHelper;
import org.jalronor.model.MyAccount;
import org.jalronor.network.GeoCoderAddress;
import org.jalronor.registration.ContactManager;
import org.jalronor.tapurtupur.DetailsActivity;
import org.jalronor.tapurtupur.MapActivity;
import org.jalronor.tapurtupur.R;
import org.jalronor.util.MySpannedText;
import org.jalronor.views.ScaledBitmap;

public class DiscussCursorAdapter extends CursorAdapter{

	/**
	 * Kept for the click listeners, which start activities and show toasts from it.
	 */
	private Context context;
	/**
	 * Name of the conversation partner; a row whose player column equals it uses the incoming
	 * layout.
	 */
	private String player;
	/**
	 * account is compared with each row's sender to choose our avatar and to show delivery status;
	 * the avatars are URI strings parsed in getView.
	 */
	private String account, myavatar, playeravatar;
	/**
	 * Shared by all rows: each location row overwrites it, so listeners capture a final copy
	 * instead of reading this field later.
	 */
	private String address = "";
	private EncryptDecryptHelper edh;
	private final long fiveminute = 5*60*1000;
	private MyAccount myaccount;
	/**
	 * Finished row views keyed by message _id, so scrolling back to a row reuses the same view
	 * instead of inflating a new one.
	 */
	private HashMap<String, View> dataMap = new HashMap<String, View>();
	private Player _player;
	private ConvertedText ct;
	private ContactManager cm;
	
	/**
	 * Groups the row's child views; it is set as the row's tag, though cached rows are returned
	 * whole from dataMap.
	 */
	static class ViewHolder{
		LinearLayout avatar_layout;
		LinearLayout wrapper;
		ImageView avatar;
		TextView text;
		ImageView image;
		TextView status;
		ImageView status_image;
		LinearLayout layout_date;
		TextView layout_time;
		LinearLayout progress_holder ;	
		LinearLayout layout_padding;
	}

	/**
	 * The partner's Player row is looked up by player_name, and its avatar is read here once, so
	 * it is not reloaded per row.
	 */
	public DiscussCursorAdapter(Context context, Cursor cursor,
			String player, String account){
		super(context, cursor);
		this.context = context;
		edh = new EncryptDecryptHelper(context);
		this.player = player;
		this.account = account;
		myaccount = new MyAccount(context);
		myaccount.getUserName();
		_player = Entity.query(Player.class)
				.where(Query.eql("player_name", player)).execute();
		myavatar = myaccount.getMyAvatar();
		playeravatar = _player.avatar;
		ct = new ConvertedText(context);
		cm = new ContactManager(context.getContentResolver());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		        
	    	return null;
	    }

	    @Override
	    public void bindView(View v, Context context, Cursor cursor) {
	    	
	    }
	    
	    /**
	     * Drops every cached row, so the next getView reads each one from the cursor again and
	     * shows changed status or content.
	     */
	    public void clearDataMap(){
	    	dataMap.clear();
	    }
	    
	    @Override
		public View getView(int position, View convertView, ViewGroup parent){
			View row;
			Log.d("at3_registration", "Position "+position);
			// CursorAdapter.getItem moves the shared cursor to this position and returns it, so
			// every column of this row must be read before the cursor is moved to the previous
			// row.
			Cursor cursor = (Cursor)getItem(position);
			
			final String id = cursor.getString(cursor.getColumnIndex("_id"));

			// On a cache hit nothing else is read or bound; the stored view is returned as it was
			// left.
			if(dataMap.get(id) != null){
				row = dataMap.get(id);
			}else{
				final String sender = cursor.getString(cursor.getColumnIndex("sender"));
				String type = cursor.getString(cursor.getColumnIndex("type"));
				final int contacts_id = cursor.getInt(cursor.getColumnIndex("contacts"));
				final int location_id = cursor.getInt(cursor.getColumnIndex("location"));
				final int delivered = cursor.getInt(cursor.getColumnIndex("delivered"));
				String text = cursor.getString(cursor.getColumnIndex("text"));
				String time = cursor.getString(cursor.getColumnIndex("time"));
				final int file_id = cursor.getInt(cursor.getColumnIndex("file"));
				
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				
				
				
				// This local shadows the field; matching the partner name selects the incoming
				// layout.
				String player = cursor.getString(cursor.getColumnIndex("player"));
				if(player.equals(this.player))
					row = inflater.inflate(R.layout.chatitem_in, parent,false);
				else
					row = inflater.inflate(R.layout.chatitem_out, parent,false);
	
				final ViewHolder holder = new ViewHolder();
				holder.avatar_layout = (LinearLayout) row.findViewById(R.id.avatar_layout);
				holder.wrapper = (LinearLayout) row.findViewById(R.id.wrapper);
				holder.avatar = (ImageView) row.findViewById(R.id.avatar);
				holder.text = (TextView) row.findViewById(R.id.comment);
				holder.image = (ImageView) row.findViewById(R.id.img);
				holder.status = (TextView) row.findViewById(R.id.msg_status);
				holder.status_image = (ImageView) row.findViewById(R.id.msg_status_image);
				holder.layout_date = (LinearLayout) row.findViewById(R.id.layout_date);
				holder.layout_time = (TextView) row.findViewById(R.id.layout_time);
				holder.progress_holder = (LinearLayout) row.findViewById(R.id.progress_holder);
				holder.layout_padding = (LinearLayout) row.findViewById(R.id.layout_magin);
				// A progress TextView registered under this message id is moved into this row; a
				// view may have only one parent, so its old parent is emptied first, or addView
				// would throw.
				TextView tv_p = DetailsActivity.progress_map.get(id);
				if(tv_p != null){
					 holder.progress_holder.removeAllViews();
					 LinearLayout ll = (LinearLayout)tv_p.getParent();
					 
					 if(ll != null){
						 ll.removeAllViews();
					 }
					 holder.progress_holder.addView(tv_p);
					 }
				row.setTag(holder);
				
				
				
				holder.wrapper.setLongClickable(true);
				holder.image.setLongClickable(true);
				
				// Our own messages get our avatar and the rest get the partner's; a null avatar
				// leaves the layout's default image.
				if(sender.equals(account)){
					if(myavatar != null){
						holder.avatar.setImageURI(Uri.parse(myavatar));
					}
				}else{
					if(playeravatar != null){
						holder.avatar.setImageURI(Uri.parse(playeravatar));
					}
				}
				
				// When the previous row is from the same player, the avatar is made INVISIBLE,
				// which keeps its space so bubbles stay aligned, and the extra padding is removed.
				// getItem here moves the cursor to the previous row.
				if(position > 0){
					int previous_position = position-1;
					try{
					Cursor pre_cursor = (Cursor)getItem(previous_position);
					String pre_player = pre_cursor.getString(cursor.getColumnIndex("player"));
					if(player.equals(pre_player)){
						holder.avatar_layout.setVisibility(View.INVISIBLE);
						holder.layout_padding.setVisibility(View.GONE);
					}
					}catch(NullPointerException e){}
				}
				
				/**
				 * Checks the type of messages (Contact, Location, Video/Audio,
				 *  Document, Image, Text, Sticker) and sets the view accordingly
				 *  
				 */
				holder.text.setVisibility(View.GONE);
				// The text view starts hidden, and only the contact, text and location branches
				// show it; a null type leaves only the image and time.
				if(type != null){
					if(type.equals("contact")){
						// The contact attachment is looked up by the row's contacts id, and the
						// view shows its name and number on two lines.
						AttachContactsTable contacts = Entity.query(AttachContactsTable.class)
								.where("_id = '" + contacts_id + "'").execute();
						holder.image.setVisibility(View.VISIBLE);
						holder.image.setImageResource(R.drawable.attach_contact);
						String contact = contacts.NAME+"\n"+contacts.NUMBER;
						holder.text.setVisibility(View.VISIBLE);
						holder.text.setText(contact);
					}else if(type.equals("loc")){
						// When the stored address is null, it is resolved from the latitude and
						// longitude strings and set on the entity object. A non-numeric coordinate
						// makes parseDouble throw here, outside any catch.
						final AttachLocationTable location = Entity.query(AttachLocationTable.class)
								.where("_id = '" + location_id + "'").execute();
						holder.image.setVisibility(View.VISIBLE);
						holder.image.setImageResource(R.drawable.attach_location);
						address = location.address;
						if (address == null) {
							address = new GeoCoderAddress().getAddressHandler(
									location.id, 
									Double.parseDouble(location.latitude), 
									Double.parseDouble(location.longitude));
							if (address != null) {
								location.address = address;
							}
						}
						final String row_address = address;
						holder.wrapper.setOnClickListener(new View.OnClickListener() {
					         
					        @Override
					        public void onClick(View arg0) {
					         // Tapping opens MapActivity with the coordinates, the address and a
					         // display name: the phone contact's name if it is non-empty,
					         // otherwise the raw sender. Any failure is silently ignored.
					         try{
					        	 String lat = location.latitude;
					        	 String lng = location.longitude;
					        	 String contact_name = cm.getContactName(sender);
					        	 String adrs = row_address;
					         Intent i = new Intent(context, MapActivity.class);
					         i.putExtra("lat", lat);
					         i.putExtra("lng", lng);
					         if(!contact_name.equals(""))
					        	 i.putExtra("name", contact_name);
					         else
					        	 i.putExtra("name", sender);
					         i.putExtra("address", adrs);
					         context.startActivity(i);
					         }catch(Exception e){}
					        }
					    });
						
					}else if(type.equals("video") || type.equals("audio")){
						// Tapping asks any installed player to open the file path, with a wildcard
						// MIME type chosen from the message type.
						final AttachFilesTable file = Entity.query(AttachFilesTable.class)
								.where("_id = '" + file_id + "'").execute();
						holder.image.setVisibility(View.VISIBLE);
						holder.image.setImageResource(R.drawable.ic_play);
						holder.wrapper.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								final String _id = id;
								Messages messages = Entity.query(Messages.class)
										.where("_id = '" + _id + "'").execute();
								
								
								
								Intent intentquick = new Intent(Intent.ACTION_VIEW);
								intentquick.setDataAndType(Uri.parse("file://"+file.path), type.equals("audio") ? "audio/*" : "video/*");
								intentquick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
								context.startActivity(intentquick);
								
							}
						});
					}else if(type.equals("document")){
						final AttachFilesTable file = Entity.query(AttachFilesTable.class)
								.where("_id = '" + file_id + "'").execute();
						holder.image.setVisibility(View.VISIBLE);
						holder.image.setImageResource(R.drawable.attach_doc);
						holder.wrapper.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
							final String _id = id;
								Messages messages = Entity.query(Messages.class)
										.where("_id = '" + _id + "'").execute();
								// The MIME type comes from the file's extension without its dot;
								// when no app handles it, a toast is shown instead of letting the
								// exception escape.
								MimeTypeMap myMime = MimeTypeMap.getSingleton();
								Intent newIntent = new Intent(Intent.ACTION_VIEW);
								File file1 = new File(file.path);
								String ext = fileExt(file1.toString());
								// files without an extension get no MIME type
								String mimeType = ext == null ? null : myMime
										.getMimeTypeFromExtension(ext.substring(1));
								newIntent.setDataAndType(Uri.fromFile(file1),mimeType);
								newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								try {
								    context.startActivity(newIntent);
								} catch (ActivityNotFoundException e) {
								    Toast.makeText(context, "No handler for this type of file.",
								        Toast.LENGTH_LONG).show();
								}
							}
						});
					}else if(type.equals("camera") || type.equals("gallery")){
						final AttachFilesTable file = Entity.query(AttachFilesTable.class)
								.where("_id = '" + file_id + "'").execute();
						try{
						holder.image.setVisibility(View.VISIBLE);
						// The thumbnail is read as "<external
						// storage>/.tapurtupur/files/<name>_thumb" and scaled to Final.mWidth by
						// Final.mHeight; tapping the image opens the full file. Any exception
						// leaves the image unset.
						String thumb_folder = Environment.getExternalStorageDirectory() + "/.tapurtupur/files/";
						holder.image.setImageBitmap(ScaledBitmap.decodeBitmapFromFile(thumb_folder + ImageHelper.getFileName(file.path) + "_thumb", Final.mWidth, Final.mHeight));

						holder.image.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intentquick = new Intent(Intent.ACTION_VIEW);
								intentquick.setDataAndType(Uri.parse("file://"+file.path), "image/*");
								intentquick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
								context.startActivity(intentquick);
						
							}
						});
						}catch(Exception e){}
					}else if(type.equalsIgnoreCase("text")){
						holder.text.setVisibility(View.VISIBLE);
						holder.text.setText(MySpannedText.getText(context, text));
						holder.image.setVisibility(View.GONE);
					}else if(type.equals("sticker")){
							Log.d("DiscussCursorAdapter", text);
							// A text with exactly three "_"-separated parts, e.g. "a_b_c", names a
							// PNG under the app's expressions/stickers/0 folder; any other text is
							// decoded as Base64 image bytes.
							String[] sticker_id_markers = text.split("_");
							try {
								// The bubble background is cleared so the sticker shows without a
								// frame.
								holder.wrapper.setBackgroundResource(0);
								holder.image.setVisibility(View.VISIBLE);
								Log.d("DiscussCursorAdapter", "" + sticker_id_markers.length);
								if (sticker_id_markers.length == 3) {
									holder.image.setImageBitmap(BitmapFactory.decodeFile(context.getFilesDir() + "/expressions/stickers/0/" + text + ".png"));
								} else {
									byte[] decodedString = Base64.decode(text,
											Base64.DEFAULT);
									Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
											decodedString.length);
									holder.image.setImageBitmap(decodedByte);
								}
							} catch (Exception e) {
								Log.d("DiscussCursorAdapter", "Error parsing sticker file name");
								e.printStackTrace();
							}
					}
				}
				/**
				 * Adding the Time & Date to each message
				 */
				try{
					// time holds epoch milliseconds as a string; if it or the previous row's time
					// fails to parse, the catch skips the date header, the time and the status for
					// this row.
					long comment_time = Long.parseLong(time);
					Date date = new Date(comment_time);
					SimpleDateFormat dateformat = new SimpleDateFormat("dd MMM yyyy");
					SimpleDateFormat timeformat = new SimpleDateFormat("hh:mm aa");
					
					String curdate = dateformat.format(date);
					String curtime = timeformat.format(date);
					
					// The date header shows on the first row and wherever the formatted day
					// differs from the previous row's, so messages from one day sit under a single
					// header.
					if(position > 0){
						int previous_position = position-1;
						Cursor pre_cursor;
						pre_cursor = (Cursor)getItem(previous_position);
						String previoustime = pre_cursor.getString(cursor.getColumnIndex("time"));
						
						long previous_comment_time;
						previous_comment_time = Long.parseLong(previoustime);
							
						
						Date previous_date = new Date(previous_comment_time);
						String predate = dateformat.format(previous_date);
			
						if(curdate.equals(predate)){
							holder.layout_date.setVisibility(View.GONE);
						}else{
							holder.layout_date.setVisibility(View.VISIBLE);
					        // The date text is taken as child 1 of layout_date, so that layout's
					        // child order must not change.
					        TextView showdate = (TextView)holder.layout_date.getChildAt(1); 
							showdate.setText(curdate);
						}
					}else{
						holder.layout_date.setVisibility(View.VISIBLE);
				        TextView showdate = (TextView)holder.layout_date.getChildAt(1); 
						showdate.setText(curdate);
							
					}
					holder.layout_time.setText(curtime);
					// Status is shown only on our own messages: delivered 0 is Sending, 1 is Sent,
					// 2 is Delivered and 3 is Failed; any other value leaves the layout's
					// defaults.
					if(sender.equals(account)){
						if(delivered == 0){
							holder.status.setText("Sending...");
							holder.status_image.setImageResource(R.drawable.msg_not_delivered);
						}else if(delivered == 1){
							holder.status.setText("Sent");
							holder.status_image.setImageResource(R.drawable.seen2);
						}else if(delivered == 2){
							holder.status.setText("Delivered");
							holder.status_image.setImageResource(R.drawable.seen1);
						}else if(delivered == 3){
							holder.status.setText("Failed");
							holder.status_image.setImageResource(R.drawable.msg_not_delivered);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				
				// This reads the shared address field, which the location branch above has just
				// set for this row.
				if(type != null && type.equals("loc") && address != null){
					holder.text.setVisibility(View.VISIBLE);
					String contact_name = cm.getContactName(sender);
					if(!contact_name.equals("")) holder.text.setText(contact_name + " is in " + address);
					else holder.text.setText(sender + " is in " + address);
				}
				// && binds tighter than ||, so incoming rows are always cached, while outgoing
				// rows are cached only at delivered == 2. An outgoing row at 1 is therefore built
				// again on each getView and can show a later status.
				if(!player.equals(this.player) && delivered == 2 || player.equals(this.player)){
					dataMap.put(id, row);
				}
			}
			
	    	return row;
	    }

	    /**
	     * Cuts a query at "?", takes text from the last dot, and trims at "%" or "/". For example,
	     * "/x/report.PDF?v=1" gives ".pdf", while a name with no dot gives null.
	     */
	    private String fileExt(String url) {
	        if (url.indexOf("?") > -1) {
	            url = url.substring(0, url.indexOf("?"));
	        }
	        if (url.lastIndexOf(".") == -1) {
	            return null;
	        } else {
	            String ext = url.substring(url.lastIndexOf("."));
	            if (ext.indexOf("%") > -1) {
	                ext = ext.substring(0, ext.indexOf("%"));
	            }
	            if (ext.indexOf("/") > -1) {
	                ext = ext.substring(0, ext.indexOf("/"));
	            }
	            return ext.toLowerCase();
	        }
	    }

}
