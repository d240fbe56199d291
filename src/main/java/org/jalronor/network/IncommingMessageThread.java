/*
 * Reads incoming XMPP chat messages in a loop while the connection is up, stores each non-blank
 * one, and decides per message whether to post a status-bar notification, ring, or send an
 * acknowledgement back to the sender. Messages from the currently active chat peer get either a
 * ring plus a plain acknowledgement or a ":seen" acknowledgement, depending on chat window
 * visibility; other senders get a notification and a plain acknowledgement. For five seconds after
 * construction, notifications are only counted; OfflineCounter then clears the queued flag and
 * shows one summary. The count and queued fields are shared by the reader and the counter thread
 * under this instance's monitor.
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

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.jalronor.data.Player;
import org.jalronor.defines.Final;
import org.jalronor.defines.Xmpp;
import org.jalronor.model.MyAccount;
import org.jalronor.model.StoreMessages;
import org.jalronor.tapurtupur.DetailGroupActivity;
import org.jalronor.tapurtupur.DetailsActivity;
import org.jalronor.tapurtupur.Main;
import org.jalronor.tapurtupur.R;
import org.jalronor.util.MySpannedText;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;

public class IncommingMessageThread implements Runnable {
	
	private MyAccount myaccount ;
	onStoppedListening onStoppedListener;
	private StoreMessages store;
	private MessageDeliveryService mds;
	
	/**
	 * Number of notifications requested while queued was true, reported in the summary
	 * notification.
	 */
	private int count =0;
	/**
	 * Starts true, so notifications asked for in the first five seconds after construction are
	 * counted instead of shown.
	 */
	private boolean queued = true;
	
	Context context;

	public IncommingMessageThread(Context context) {
		this.context=context;
		myaccount=new MyAccount(context);
		mds=new MessageDeliveryService(context);
		store=new StoreMessages(context);
		// Started from the constructor, so the five-second window begins when the object is
		// created, not when run starts.
		new Thread(new OfflineCounter()).start();
	}
	public void setOnGotExceptionListener(onStoppedListening onStoppedListener) {
		this.onStoppedListener = onStoppedListener;
	}

	@Override
	public void run() {
		try {
			// The loop ends as soon as Xmpp reports no connection; a null connection returns at
			// once.
			while (Xmpp.isConnected()) {
				try {
					
					if(Xmpp.connection==null){
						return ;
					}
					
					Message msg = nextMessage();
					String player=getPlayername(msg.getFrom());
					String txt=msg.getBody();
					// A message without a subject, as plain XMPP clients send, is text.
					if(msg.getSubject()==null)
						msg.setSubject("text");
					String typ=msg.getSubject();
					String active=MyAccount.getActiveChat(context);
					Log.d("message_log","FROM: "+msg.getFrom()+" Subject:"+typ+" Message: "+txt);

					// A subject of the form "name:..." whose first part is our own user name is
					// skipped. Any failure while checking is ignored and the message is handled as
					// usual.
					try{String player_of_group=typ.split(":")[0];if(player_of_group.equals(myaccount.getUserName()))continue;}catch(Exception e){}

					boolean isActive;

					// isActive tells the store whether the sender is the peer of the open chat.
					if(player.equals(active))
						 isActive=true;
					else
						 isActive=false;

					// Only non-blank bodies are stored; a blank or null body from the active peer
					// is relayed locally as a "message-event" broadcast, and one from anyone else
					// is dropped.
					if(txt!=null && txt.trim().length()>0){
						
						// The result from the store gates the notification below.
						boolean valid=store.store(player, msg,isActive);
						
						if(!player.equals(active)){
							// Subjects containing loc, contact, doodle, res or group are stored
							// without a notification.
							if(!typ.contains("loc") && !typ.contains("contact") && !typ.contains("doodle") &&!typ.contains("res") && !typ.contains("group") && valid)
								displayNotification(player, txt,1);
								
							// Acknowledges with subject "packet" and the received packet ID as
							// body; "packet" messages themselves are not answered, so an
							// acknowledgement never triggers another.
							if(!typ.contains("doodle") && !typ.contains("res") && !typ.contains("group") && !typ.equals("packet"))
								mds.sendMessage(msg.getFrom(), "packet", msg.getPacketID(), null, false);

						}else{
							
							
							// Active peer but window hidden: ring and send the plain
							// acknowledgement.
							if(!Final.isChatWindowVisible && !typ.equals("packet") && !typ.contains("doodle") && !typ.contains("res") && !typ.contains("group") ){
								_notify(); //Fire a ring 
								mds.sendMessage(msg.getFrom(), "packet", msg.getPacketID(), null, false);
							}

							// Window visible: the acknowledgement body gets a ":seen" suffix, e.g.
							// ID "ab12" is sent as "ab12:seen".
							if(Final.isChatWindowVisible &&  !typ.contains("doodle") && !typ.contains("res") && !typ.contains("group") && !typ.equals("packet")){
								mds.sendMessage(msg.getFrom(), "packet", msg.getPacketID()+":seen", null, false);
							}
						}
					}else if(player.equals(active)){
						broadcastMessage("message-event", txt);
					}
					

				} catch (Exception e) {
					e.printStackTrace();
					onStoppedListener.onListeningStopped();
					Log.d("exception",e.toString());
					break;
				}
				
			}
		} catch (Exception e) {Log.d("exception",e.toString());}
		
	}
	private void broadcastMessage(String event,String message){
		Intent intent=new Intent(event);
		intent.putExtra("message",message);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	public String getPlayername(String fullJID) {
		// Keeps the part before "@", e.g. "name@host/resource" gives "name".
		return fullJID.split("@")[0].trim();
	}

	private PacketCollector packetCollector;

	/**
	 * The collector is created once, on first use, and keeps only Message packets; nextResult
	 * blocks until one arrives.
	 */
	public Message nextMessage() {
		if (packetCollector == null && Xmpp.connection != null)
			packetCollector = Xmpp.connection
					.createPacketCollector(new PacketTypeFilter(Message.class));
		return (Message) packetCollector.nextResult();
	}
	
	/**
	 * Synchronized so reading queued and bumping count cannot interleave with OfflineCounter
	 * flipping queued.
	 */
	protected synchronized void displayNotification(CharSequence from, CharSequence message,int id) {
		
		if(queued){
			count++;
		}else{
			
			Player player=null;
			
			// Only id 1 (a per-sender notification) looks up the Player, doubling quotes to fit
			// the SQL literal; the summary (id 2) has no player and opens Main.
			if(id==1)
			 player=Entity.query(Player.class).where("player_name = '"+from.toString().replace("'", "''")+"'").execute();
			Intent i = new Intent(context,Main.class);
			if(player!=null)
				if(!player.isGroup){
					 i = new Intent(context,DetailsActivity.class);
					 i.putExtra("player_name",from);
				}else {
					 i = new Intent(context,DetailGroupActivity.class);
					 i.putExtra("group_id",from);
				}
			// The current time as request code keeps each PendingIntent distinct; FLAG_ONE_SHOT
			// lets it fire once.
			PendingIntent pendingIntent = PendingIntent.getActivity(context,(int)System.currentTimeMillis(),i,PendingIntent.FLAG_ONE_SHOT);
			
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder b=new NotificationCompat.Builder(context);  
			
			// Default image, replaced by the group icon and then by the player's avatar file when
			// one is set; groups also get the title "Group Message".
			Bitmap image = decodeResource(R.drawable.anonymous);
			
			if(player!=null){
				if(player.isGroup){ image = decodeResource(R.drawable.chat_group);from="Group Message";}
				if(player.avatar!=null){
					File avatar= new File(player.avatar);
						image = decodeFile(avatar);
				}
			}
			
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			
			Notification notif=b.setContentIntent(pendingIntent)
		            .setSmallIcon(R.drawable.notification_envelop)
		            .setLargeIcon(image)
		            .setWhen(System.currentTimeMillis())
		            .setAutoCancel(true)
		            .setContentTitle(from)
		            .setContentText(MySpannedText.getNotificationText(context, message.toString()))
		            .setVibrate(new long[]{100,250,100,500})
		            .setSound(uri)
		            .build();
			 // The fixed id 100 makes every new notification replace the previous one.
			 nm.notify(100,notif);
		}
	}
	
	/**
	 * Two passes: read only the bounds, then halve while both halves stay at least 48 px; e.g.
	 * 400x300 goes to 200x150 and 100x75, then 37 < 48 stops, so scale is 4. An IOException yields
	 * null.
	 */
	private Bitmap decodeFile(File f){
        Bitmap b = null;
        try { 
          //Decode image size 
          BitmapFactory.Options o = new BitmapFactory.Options();
          o.inJustDecodeBounds = true;

          FileInputStream fis = new FileInputStream(f);
          BitmapFactory.decodeStream(fis, null, o);

          int IMAGE_MAX_SIZE=48;
          int scale=1;
          
          int width_tmp=o.outWidth, height_tmp=o.outHeight;
          while(true){
              if(width_tmp/2 < IMAGE_MAX_SIZE || height_tmp/2 < IMAGE_MAX_SIZE)
                  break;
              width_tmp/=2;
              height_tmp/=2;
              scale*=2;
          }
          //Decode with inSampleSize
          BitmapFactory.Options o2 = new BitmapFactory.Options();
          o2.inSampleSize=scale;
          // The bounds pass consumed the stream, so the file is reopened for the real decode.
          fis.close();
          fis = new FileInputStream(f);
          b = BitmapFactory.decodeStream(fis, null, o2);
          fis.close();
      } catch (IOException e) {}
      return b;
  }
  
	/**
	 * Same 48 px scaling as decodeFile, applied to a drawable resource; any exception yields null.
	 */
	private Bitmap decodeResource(int id){
			Bitmap b = null;
			
			try { 
		          BitmapFactory.Options o = new BitmapFactory.Options();
		          o.inJustDecodeBounds = true;
		          
		          BitmapFactory.decodeResource(context.getResources(), id , o);
		          
		          int IMAGE_MAX_SIZE=48;
		          int scale=1;
		          
		          int width_tmp=o.outWidth, height_tmp=o.outHeight;
		          while(true){
		              if(width_tmp/2 < IMAGE_MAX_SIZE || height_tmp/2 < IMAGE_MAX_SIZE)
		                  break;
		              width_tmp/=2;
		              height_tmp/=2;
		              scale*=2;
		          }
		          BitmapFactory.Options o2 = new BitmapFactory.Options();
		          o2.inSampleSize=scale;
		          b = BitmapFactory.decodeResource(context.getResources(), id , o2);
		          
		       } catch (Exception e) {}
			return b;
		}
	public interface onStoppedListening {
		public void onListeningStopped();
	}

	/**
	 * Sleeps five seconds; the finally block clears queued even if interrupted, then shows one
	 * summary if anything was counted.
	 */
	class  OfflineCounter implements Runnable{

		@Override
		public void run() {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}finally{
				synchronized (IncommingMessageThread.this) {
					queued=false;
						if(count>0)
							displayNotification("New Message", "You have "+count+" new messages",2);
				}
			}
		}
	}
	
	/**
	 * Vibrates for 250 ms and plays the default notification sound once; the MediaPlayer frees
	 * itself when playback completes.
	 */
	public void _notify(){
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(250);
		Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
             mediaPlayer.setDataSource(context, defaultRingtoneUri);
             mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
             mediaPlayer.prepare();
             
             mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
             mediaPlayer.start();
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
}
