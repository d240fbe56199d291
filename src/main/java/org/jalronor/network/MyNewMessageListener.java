/*
 * Handles incoming XMPP one-to-one and group-room messages and routes each by its subject: media
 * subjects go to a background download, and other subjects are stored and may raise a system
 * notification, a sound and vibration, or a "seen" receipt back to the sender. Room messages enter
 * through the one-argument processMessage, which drops packets already stored and then runs the
 * two-argument path with a null chat. The static fields are shared by every instance and hold a
 * rolling per-sender history that appears in the expanded notification. Avatars are downsampled
 * toward 48 pixels before being used as the large icon.
 */
package org.jalronor.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jalronor.data.Messages;
import org.jalronor.data.Player;
import org.jalronor.defines.Final;
import org.jalronor.model.MyAccount;
import org.jalronor.model.StoreMessages;
import org.jalronor.registration.ContactManager;
import org.jalronor.tapurtupur.DetailGroupActivity;
import org.jalronor.tapurtupur.Main;
import org.jalronor.tapurtupur.R;
import org.jalronor.transfers.DownloadFile;
import org.jalronor.util.MySpannedText;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;

/**
 * Implements both Smack listener interfaces, so one instance can serve private chats and
 * multi-user rooms.
 */
public class MyNewMessageListener implements ChatMessageListener, MessageListener {

	Context context;
	private MyAccount myaccount;
	private MessageDeliveryService mds;
	private StoreMessages store;
	private ContactManager cm;
	/**
	 * Shared history lines, oldest first. The callers drop the oldest entry when there are more
	 * than 7, so an add leaves at most 8.
	 */
	public static List<String> notifications = new ArrayList<String>();
	/**
	 * Sender of the last history notification. An empty value means none yet; a different sender
	 * resets the history.
	 */
	public static String last_user = "";
	/**
	 * Number shown in the collapsed "Doodle (n)" line. It is reset to 1 only when the sender
	 * changes.
	 */
	public static int doodle_count = 1;


	/**
	 * The context must be non-null, because its content resolver is read here for contact lookups.
	 */
	public MyNewMessageListener(Context context) {
		this.context = context;
		this.myaccount = new MyAccount(context);
		mds = new MessageDeliveryService(context);
		store = new StoreMessages(context);
		cm = new ContactManager(context.getContentResolver());
	}



	/**
	 * A message from a group's room. Each join replays the room's history, so a message already
	 * stored (by its packet id) is skipped.
	 */
	@Override
	public void processMessage(Message msg) {
		// The chat argument is passed as null, and the two-argument path never reads it.
		if (Entity.query(Messages.class).where(Query.eql("packetID", msg.getPacketID())).execute() == null)
			processMessage(null, msg);
	}

	@Override
	public void processMessage(Chat chat, Message msg ) {
		Log.d("mapTest", "chat: " + msg.getBody());
		String player;
		String txt;
		String typ;
		String active;
		try {
			// Keeps the part before '@', so "alice@host/phone" gives "alice". For a room address
			// this is the room's local name.
			player =getPlayername(msg.getFrom());
			txt = msg.getBody();
			// A message without a subject, as plain XMPP clients send, is text.
			if (msg.getSubject() == null)
				msg.setSubject("text");
			typ = msg.getSubject();
			active = MyAccount.getActiveChat(context);
			Log.d("doodle_test","FROM: " + msg.getFrom() + " Subject:"+typ+" Message: " + txt);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("exception", e.toString());
			return;
		}
		try {
			// The part of the subject before the first ':' is compared with our own user name, so
			// subjects that start with our name are ignored.
			String player_of_group = typ.split(":")[0];
			if(!player_of_group.equals(myaccount.getUserName())) {
				boolean player_is_active = false;
				if (player.equals(active))   // player whose chat window is open
					player_is_active = true;

				// Blank bodies are never stored. They only reach the open chat screen through the
				// local "message-event" broadcast.
				if (txt != null && txt.trim().length() > 0) {
					// The body is handed to DownloadFile as its argument instead of being stored
					// here. Only subjects beginning with "doodlefile" take this branch, so a plain
					// "doodle" subject is stored below.
					if (typ.equals("gallery") ||
							typ.equals("audio") ||
							typ.equals("camera") ||
							typ.equals("document") ||
							typ.equals("") ||
							typ.equals("video") ||
							typ.equals("") ||
							typ.startsWith("doodlefile")) {
						new DownloadFile(context, typ, player, mds, msg, player_is_active).execute(txt);
						Log.d("packet", "Got Incoming Msg:" + msg.getPacketID());
					} else {
						// The boolean result from the store gates every notification in the branch
						// below.
						boolean status = store.store(player, msg, player_is_active);

						Log.d("mds", "Msg:" + msg.getBody() + " PID:" + msg.getPacketID());
						if (!player.equals(active)) { //Check if Not Active Player
							// Subjects containing "res" or "group" are stored but never produce a
							// notification.
							if (!(typ.contains("res") || typ.contains("group"))) {
								if (status) {
									if (typ.equalsIgnoreCase("text")) {
										if (notifications.size() > 7)
											notifications.remove(0);
										// Text is passed through MySpannedText before it joins the
										// history, so the history holds its plain string form.
										txt = MySpannedText.getText(context, txt).toString();
										notifications.add(txt);
										displayNotificationWithHistory(player, txt, 1, typ);
									} else if (typ.equalsIgnoreCase("loc")) {
										if (notifications.size() > 7)
											notifications.remove(0);
										notifications.add("Location");
										displayNotificationWithHistory(player, "Location", 1, typ);
									} else {
										if (notifications.size() > 7)
											notifications.remove(0);
										// The first letter is uppercased, so "doodle" becomes
										// "Doodle". displayNotificationWithHistory looks for that
										// prefix when it collapses doodle lines.
										notifications.add(Character.toUpperCase(typ.charAt(0)) + typ.substring(1));
										displayNotificationWithHistory(player, Character.toUpperCase(typ.charAt(0)) + typ.substring(1), 1, typ);
									}
								}//End Of Status
							}

							if(!(typ.contains("doodle") || typ.contains("res") || typ.contains("group") || typ.equals("packet") )) {
							}
						} else { //it's active player

							// The open chat is in the background, so the user gets only a
							// vibration and a sound, not a system notification.
							if (!Final.isChatWindowVisible && !typ.equals("packet") && !typ.contains("doodle") && !typ.contains("res") && !typ.contains("group"))
								this._notify();

							if (Final.isChatWindowVisible) { //chat window is visible
								if (!(typ.contains("doodle") || typ.contains("res") || typ.contains("group") || typ.equals("packet") )) {
									String pack_id = msg.getPacketID();
									// Replies with subject "packet" and body "<packetId>:seen".
									// Incoming "packet" subjects are excluded above, so a receipt
									// never triggers another receipt.
									mds.sendMessage(msg.getFrom(),"packet",pack_id+":seen",null,false);
								}
							}
						}
					}
				}else{
						if(player.equals(active))
							broadcastMessage("message-event",txt);
					}
				}
			}catch (Exception e){
				e.printStackTrace();
				Log.d("exception", e.toString());
			}
	}

	/**
	 * Goes through LocalBroadcastManager, so only receivers in this app process get the intent.
	 */
	private void broadcastMessage(String action, String message) {
		Intent intent = new Intent(action);
		intent.putExtra("message", message);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public String getPlayername(String from_uid) {
		return from_uid.split("@")[0].trim();
	}

	/**
	 * Shows a single message as the expanded text, with no history. Only id 1 looks up the
	 * sender's Player row.
	 */
	protected void displayNotification(CharSequence from, CharSequence message , int id,String type) {
		Player player = null;
		// Single quotes are doubled for the SQL literal, so "o'neil" is matched as 'o''neil'.
		if(id == 1)
			player = Entity.query(Player.class).where("player_name = '"+from.toString().replace("'", "''")+"'").execute();
		Intent i = new Intent(context, Main.class);
		if(player != null){
			i.putExtra("trigger","newmessage");
			if(!player.isGroup) {
				if(type.equals("doodle"))
					i.putExtra("player",from);
				i.putExtra("player_name", from);
				i.putExtra("type", type);
			}else{
				// For a group the Main intent is replaced entirely, and only the group id is
				// carried.
				i =  new Intent(context, DetailGroupActivity.class);
				i.putExtra("group_id", from);
			}

		}
		
		// The current time is used as the request code so each PendingIntent is distinct.
		// FLAG_ONE_SHOT lets it fire once.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
				i, PendingIntent.FLAG_ONE_SHOT);
		NotificationManager nm = (NotificationManager) context
			.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		// Starts from the anonymous image. A stored avatar path overrides it, even for a group.
		Bitmap image = decodeResource(R.drawable.anonymous);
		if(player!=null){
			if(player.isGroup){
				image = decodeResource(R.drawable.chat_group);
				from = "Group Message" ;
					}
				if(player.avatar != null){
					File avatar = new File(player.avatar);
					image = decodeFile(avatar);
				}
		}
		String contact_name = from.toString() ;
		// The contact name is looked up for non-group senders, and the raw name is used when the
		// lookup returns an empty string.
		if(!from.equals("Group Message")) {
			contact_name = cm.getContactName(from.toString());
			if (contact_name.equals(""))
				contact_name = from.toString();
		}
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// The vibration pattern alternates off and on in milliseconds: wait 100, buzz 250, wait
		// 100, buzz 500.
		Notification notif = builder
			.setContentIntent(pendingIntent)
			.setSmallIcon(R.drawable.notification_envelop)
			.setLargeIcon(image)
			.setWhen(System.currentTimeMillis()).setAutoCancel(true)
				.setContentTitle(contact_name)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setContentText(MySpannedText.getNotificationText(context,message.toString()))
				.setVibrate(new long[] { 100, 250, 100, 500})
				.setSound(soundUri)
			.build();
		// The fixed id 100 makes every new notification replace the previous one rather than
		// stack.
		nm.notify(100, notif);
	}

	protected void displayNotificationWithHistory(CharSequence from, CharSequence message , int id,String type) {
		// The caller has already appended the message to the old sender's list. Clearing and
		// re-adding leaves only the new sender's line.
		if(!last_user.equals("") && !from.equals(last_user)) {
			notifications.clear();
			doodle_count = 1;
			notifications.add(message.toString());
		}
		last_user = from.toString();

		Player player = null;
		if(id == 1)
			player = Entity.query(Player.class).where("player_name = '"+from.toString().replace("'", "''")+"'").execute();
		Intent i = new Intent(context, Main.class);
		if(player != null){
			i.putExtra("trigger","newmessage");
			if(!player.isGroup) {
				if(type.equals("doodle")){
					i.putExtra("player",from);
					// consecutive doodles collapse into one counted line
					String last_notification = notifications.remove(notifications.size()-1);
					if (notifications.size() > 0) {
						if (notifications.get(notifications.size() - 1).startsWith("Doodle")) {
							doodle_count++;
							notifications.set(notifications.size() - 1, "Doodle (" + doodle_count + ")");
						} else {
							notifications.add(last_notification);
						}
					}else {
						notifications.add(last_notification);
					}

				}
				i.putExtra("player_name", from);
				i.putExtra("type", type);
				// CLEAR_TOP brings an existing Main back to the top instead of stacking a new
				// copy.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
			}else{
				i =  new Intent(context, DetailGroupActivity.class);
				i.putExtra("group_id", from);
			}

		}
		// Joins the lines with newlines and no trailing newline.
		StringBuffer history = new StringBuffer();
		for (int j = 0; j < notifications.size(); j++) {
			if(j == notifications.size()-1)
				history.append(notifications.get(j));
			else
				history.append(notifications.get(j)+"\n");
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
				i, PendingIntent.FLAG_ONE_SHOT);
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		Bitmap image = decodeResource(R.drawable.anonymous);
		if(player!=null){
			if(player.isGroup){
				image = decodeResource(R.drawable.chat_group);
				from = "Group Message" ;
			}
			if(player.avatar != null){
				File avatar = new File(player.avatar);
				image = decodeFile(avatar);
			}
		}
		String contact_name = from.toString() ;
		if(!from.equals("Group Message")) {
			contact_name = cm.getContactName(from.toString());
			if (contact_name.equals(""))
				contact_name = from.toString();
		}
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// The expanded view shows the whole history, while the collapsed text shows only the
		// newest message.
		Notification notif = builder
				.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.notification_envelop)
				.setLargeIcon(image)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true)
				.setContentTitle(contact_name)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(history.toString()))
				.setContentText(MySpannedText.getNotificationText(context,message.toString()))
				.setVibrate(new long[] { 100, 250, 100, 500})
				.setSound(soundUri)
				.build();

		nm.notify(100, notif);
	}
	/**
	 * The first pass reads only the bounds. The loop then halves both sides until a further
	 * halving would drop either side below 48. For example, 200x150 becomes 100x75 with scale 2,
	 * and stops because 37 < 48. Any failure returns null.
	 */
	private Bitmap decodeResource(int id) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(context.getResources(), id, o);

			final int REQUIRED_SIZE = 48;

			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE
						|| height_tmp / 2 < REQUIRED_SIZE)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			return BitmapFactory.decodeResource(context.getResources(), id, o2);
		} catch (Exception e) {
		}
		return null;
	}

	
	/**
	 * Vibrates for 250 ms and plays the default notification sound once. The MediaPlayer is
	 * released in the completion callback.
	 */
	public void _notify() {
    	((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(250);
    	Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    	MediaPlayer mp = new MediaPlayer();
    	try {
    	    mp.setDataSource(context, defaultRingtoneUri);
    	    mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
    	    mp.prepare();
    	    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    	        @Override
    	        public void onCompletion(MediaPlayer mp) {
    	            mp.release();
    	        }
    	     });
    	    mp.start();

    	} catch (IllegalArgumentException e) {
    		e.printStackTrace();
    	} catch (SecurityException e) {
    		e.printStackTrace();
    	} catch (IllegalStateException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
	
	/**
	 * Uses the same power-of-two sampling as decodeResource. The stream is reopened because the
	 * bounds pass has consumed it. An unreadable file returns null.
	 */
	private Bitmap decodeFile(File f) {
		Bitmap b = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);

			final int REQUIRED_SIZE = 48;

			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE
						|| height_tmp / 2 < REQUIRED_SIZE)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			fis.close();
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
		} catch (IOException e) {
		}
		return b;
	}

}
