/*
 * Downloads a file named in a chat message over HTTP on a background thread, saves it under
 * external storage and hands it to the rest of the app. doInBackground picks the target path from
 * the URL and the type, streams the body to disk and publishes percent progress. onPostExecute
 * then either broadcasts a doodle file to the open chat or caches it, or stores any other file
 * through StoreFiles, acknowledges the packet to the sender and notifies when that sender's chat
 * is not open. The fields url, path and hasError are set on the worker thread and read later on
 * the main thread, so every post-execute step depends on doInBackground having run first.
 */
package org.jalronor.transfers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.roscopeco.ormdroid.Entity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

import org.jalronor.common.ImageHelper;
import org.jalronor.data.Player;
import org.jalronor.defines.Final;
import org.jalronor.model.MyAccount;
import org.jalronor.model.StoreFiles;
import org.jalronor.network.MessageDeliveryService;
import org.jalronor.network.MyNewMessageListener;
import org.jalronor.registration.ContactManager;
import org.jalronor.tapurtupur.DetailGroupActivity;
import org.jalronor.tapurtupur.DetailsActivity;
import org.jalronor.tapurtupur.Main;
import org.jalronor.tapurtupur.MainActivity;
import org.jalronor.tapurtupur.R;
import org.jalronor.util.MySpannedText;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;

/**
 * This class deals with downloading files from server
 *
 */
public class DownloadFile extends AsyncTask<String, Integer,String> {
	private Context context;
	/**
	 * Message type: exactly "document" selects the app folder, a "doodlefile" prefix selects the
	 * doodle handling, and its first letter, capitalised, becomes the notification text.
	 */
	private String type;
	/**
	 * Sender name, compared case-insensitively with activeChat to choose between broadcasting to
	 * the open chat and notifying.
	 */
	private String player;
	Message msg;
	/**
	 * Set on any failure in doInBackground; onPostExecute does nothing at all while it is true,
	 * whatever the result string says.
	 */
	boolean hasError;
	MessageDeliveryService mds;
	private String path;
	private String url;
	private String activeChat;
	private ContactManager cm;
	/**
	 * Passed unchanged to StoreFiles.storeFile.
	 */
	boolean isActive;
	
	public DownloadFile(Context context,String type,String player,MessageDeliveryService mds,Message msg,boolean isActive) {
		super();
		this.context = context;
		this.type = type;
		this.player = player;
		// Read once here, so a chat opened or closed while the download runs is not seen by the
		// progress and post-execute checks.
		activeChat = MyAccount.getActiveChat(context); 
		this.mds = mds;
		this.msg = msg;
		this.isActive = isActive;
		hasError = false;
		cm = new ContactManager(context.getContentResolver());
	}

	 @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        
	    }
	
	@Override
	protected String doInBackground(String... sUrl) {
		InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        // The field must be set before prepareToReceive, which reads it through getFilename to
        // build the target path.
        url = sUrl[0];
        path = prepareToReceive();
        // A null path means no target could be built; nothing is downloaded and the task ends with
        // hasError true.
        hasError = path == null;
        if(path != null)
        {
        Log.d("mapTest","Starting Download from " + sUrl[0]);
        try {
        	
            // The token is joined with "&", so the incoming URL is taken to already carry a query
            // string.
            URL url = new URL(sUrl[0] + "&token=" + MainActivity.getToken());
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                hasError = true;
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }
            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();
            // download the file
            input = connection.getInputStream();
            output = new FileOutputStream(path);
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // stop if the task was cancelled
                if (isCancelled()) {
                	// On cancel the input is closed here, and the finally block still closes the
                	// output and disconnects.
                	input.close();
                    hasError = true;
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            hasError = true;
            // The string only reaches onPostExecute, which ignores it; hasError is what stops the
            // later steps.
            return e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
            if (connection != null)
                connection.disconnect();
        }
        }
		return null;
	}

	 @Override
	    protected void onProgressUpdate(Integer... progress) {
	        super.onProgressUpdate(progress);
	        // Progress is broadcast only for doodle files of the chat that was open at
	        // construction, as a fraction: 25 becomes "progress 0.25".
	        if(player.equalsIgnoreCase(activeChat)) {
	        	if(type.startsWith("doodlefile")) {
	        		broadcastMessage("doodle-event", "progress " + progress[0]/100.0);
	                Log.d("transfer", "Progress:" + progress[0]); 
	        	}	
	          }
	    }
	
	 @Override
		protected void onPostExecute(String result) {
		 		Log.d("mapTest","Download Finished");
		 		if(hasError == false) {
				StoreFiles store = new StoreFiles(context);
				if (type.startsWith("doodlefile")) {
					// A doodle for the open chat is announced as "received <type>:<path>";
					// otherwise the path is cached against the sender.
					if (player.equalsIgnoreCase(activeChat))
						// Do proper broadcast
						broadcastMessage("doodle-event", "received " + type + ":"
								+ path);
					else
						// Else put it in cache
						store.storeDoodleFile(type, player, path);
				} else {

					// Defaults to the local receive time in milliseconds and is replaced by the
					// delay stamp when the message was delivered offline.
					String time = ""+System.currentTimeMillis();
					
					DelayInformation inf = null;
					try{
						// A failure here is only logged, and time keeps the local receive time.
						inf = DelayInformation.from(msg);
					}catch(Exception e) {
						Log.d("message_log","No time");
					}
					if (inf != null) {
						Date offlineDate = inf.getStamp();
						time = ""+offlineDate.getTime();
						Log.d("message_log","Offline Time:" + offlineDate);
					}
					int fid = store.storeFile(type, player, path,
							time, isActive);
					// A fid of -1 means the file was not stored, which skips the acknowledgement
					// and the notification but not createThumb.
					if (fid != -1) {

						if (player.equalsIgnoreCase(activeChat)) {
							broadcastMessage("progress-event", "received " + fid);
							try {
								// The acknowledgement body is the packet id, with ":seen" appended
								// only while the chat window is visible.
								if(Final.isChatWindowVisible)
									mds.sendMessage(msg.getFrom(),"packet",msg.getPacketID()+":seen",null,false);
								else
								mds.sendMessage(msg.getFrom(),"packet",""+msg.getPacketID(),null,false);
							} catch (SmackException.NotConnectedException e) {
								
								e.printStackTrace();
							}
						} else {
							Log.d("Type","Msg type: " + type);
							try {
								mds.sendMessage(msg.getFrom(),"packet", msg.getPacketID(),null,false);
							} catch (SmackException.NotConnectedException e) {
								
								e.printStackTrace();
							}
						
							// For example "photo" becomes "Photo"; this text is both added to the
							// history and shown as the notification line.
							String notification_msg = Character.toUpperCase(type.charAt(0)) + type.substring(1);
						// Keeps the shared history at eight entries at most: with eight present
						// the oldest is removed, then the new one is added.
						if(MyNewMessageListener.notifications.size() > 7)
					        MyNewMessageListener.notifications.remove(0);
					        MyNewMessageListener.notifications.add(notification_msg);
							displayNotificationWithHistory(player,notification_msg, 1,type);
						}
					}
					// Runs for every non-doodle download without error, whatever storeFile
					// returned.
					createThumb();
				}
			}
			
	        
	    }
	 
	 /**
		 * creates thumb nails
		 */
	private void createThumb() {
		String untrimmed_file_name = getFilename(url);
		try {
			// Drops the first and last character of the last URL segment, the same trim
			// prepareToReceive uses, so the name matches the saved file.
			String file_name = untrimmed_file_name.substring(1, untrimmed_file_name.length() - 1);
			// Only names ending in ".jpg" get a thumbnail and a gallery refresh.
			if (file_name.endsWith(".jpg")) {
	
				String thumb_dir = Environment.getExternalStorageDirectory()
						+ "/.tapurtupur/files";
	
				Bitmap temp_image = ImageHelper.getImageFromFile(path);
				// The thumbnail goes to the app's files folder under the trimmed name plus
				// "_thumb".
				ImageHelper.resizeAndWriteImageToFile(temp_image,
						ImageHelper.getThumbnailSize(context, temp_image.getWidth(),
								temp_image.getHeight()), thumb_dir, file_name
								+ "_thumb");
	
				// refreshing gallery

				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					// Up to API 18 a media-mounted broadcast for the gallery folder makes the
					// media scanner rescan it; later versions go through
					// ImageHelper.updateGallery.
					context.sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_MOUNTED,
							Uri.parse("file://"
									+ Environment
											.getExternalStorageDirectory()
									+ "/AT3/AT3 Images")));
				} else {
					// Call the new refresh method
					ImageHelper.updateGallery(context, path);
				}
			}
		} catch(NullPointerException ne) {
			// A null bitmap or name ends here as a logged NullPointerException instead of failing
			// onPostExecute on the UI thread.
			Log.d("DownloadFile","createThumb(): Error in exception");
			ne.printStackTrace();
		}

	}
	 
	 /**
		 * prepares to download files to their respective folders
		 */
		private String prepareToReceive() {  
			/* making file_system for the user */
			File f = new File(
					Environment.getExternalStorageDirectory() + "/.tapurtupur/files/");
			// Creates the app's files folder on first use; documents are written there.
			if (!f.isDirectory()) {
				f.mkdirs();
			}
			String untrimmed_file_name = getFilename(url);
			try {
				String file_name = untrimmed_file_name.substring(1, untrimmed_file_name.length() - 1);
				String document_path = Environment.getExternalStorageDirectory()
						+ "/.tapurtupur/files/" + file_name;
				// photos, voice, video, music (any extension) go to the gallery folder, documents to the app's
				if (!type.equals("document")) {
					File gallery_dir = new File(
							Environment.getExternalStorageDirectory() + "/AT3/AT3 Images");
					if (!gallery_dir.isDirectory()) {
						// Every type other than exactly "document" is saved into the gallery
						// folder, created here if needed.
						gallery_dir.mkdirs();
					}
					return Environment.getExternalStorageDirectory()
							+ "/AT3/AT3 Images/" + file_name;
				} else {
					return document_path;
				}
			} catch(NullPointerException ne) {
				Log.d("DownloadFile:","prepareToReceive()");
				ne.printStackTrace();
			}	

			// Reached only after a caught NullPointerException, such as from a null type;
			// doInBackground then treats the download as failed.
			return null;
		}
		
		/**
		 * getting file name from URL
		 * @param url File server url
		 * @return the last path segment, after its last '='
		 */
		private String getFilename(String url) {
			// Takes the last "/" segment, then the last "=" token inside it: "h/files/get?id=7"
			// gives "get?id=7" and then "7"; a URL with no such tokens gives "".
			String file_name = "";
			StringTokenizer st = new StringTokenizer(url, "/");
			while (st.hasMoreTokens()) {
				file_name = st.nextToken();
			}
			StringTokenizer st1 = new StringTokenizer(file_name, "=");
			while (st1.hasMoreTokens()) {
				file_name = st1.nextToken();
			}
			return file_name;
		}
		
		private void broadcastMessage(String event,String message) {
			 Intent intent = new Intent(event);  
		        // add data  
		        intent.putExtra("message", message);  
		        // The intent's action is the event name and the text rides in the "message" extra;
		        // only receivers registered in this process get it.
		        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);  
		}
		
		/**
		 * Displays a notification.
		 *
		 * @param from message sender
		 * @param message message text
		 * @param id 1 to look up the sender's player record
		 */
		protected void displayNotification(CharSequence from, CharSequence message, int id) {
			Player player = null;
			// Only id 1 looks the sender up, using an escaped name; any other id leaves player
			// null and the intent opens Main.
			if (id == 1) {
				player = Entity.query(Player.class).where("player_name = "+DatabaseUtils.sqlEscapeString(from.toString())).execute();
			}
			
			Intent i = new Intent(context, Main.class);
			if (player != null) {
				// Single users open DetailsActivity with player_name and groups open
				// DetailGroupActivity with group_id.
				if (!player.isGroup) {
					i = new Intent(context, DetailsActivity.class);
					i.putExtra("player_name", from);
				}
				else {
					i = new Intent(context, DetailGroupActivity.class);
					i.putExtra("group_id", from);
				}
			}
			// The millisecond request code, truncated to int, gives each notification its own
			// PendingIntent instead of one that reuses earlier extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(context,
					(int) System.currentTimeMillis(), i,
					PendingIntent.FLAG_ONE_SHOT);

			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context);

			Bitmap image = decodeResource(R.drawable.anonymous);
			if (player != null) {
				if (player.isGroup == true) {
					image = decodeResource(R.drawable.chat_group);
					// Groups get the group icon and the title "Group Message", which also skips
					// the contact lookup below.
					from = "Group Message";
				}
				if (player.avatar != null) {
					File avatar = new File(player.avatar);
					// An avatar path overrides the icon chosen above; a missing file leaves the
					// large icon null.
					image = decodeFile(avatar);
				} 
			}
			String contact_name = from.toString();
			
			if(!from.equals("Group Message")) {
				contact_name = cm.getContactName(from.toString());
				// Falls back to the raw sender name when the address book has no name for it.
				if(contact_name.equals(""))
					contact_name = from.toString();
			}
			
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Notification notif = builder.setContentIntent(pendingIntent)
					.setSmallIcon(R.drawable.notification_envelop).setLargeIcon(image)
					.setWhen(System.currentTimeMillis()).setAutoCancel(true)
					.setContentTitle(contact_name)
					.setContentText(MySpannedText.getNotificationText(context,message.toString()))
					.setVibrate(new long[]{100,250,100,500})
					.setSound(uri).build();

			// The fixed id 100 makes each new notification replace the previous one.
			nm.notify(100, notif);
		}


		/**
		 * Displays a notification listing the recent messages.
		 *
		 * 
		 */
		protected void displayNotificationWithHistory(CharSequence from, CharSequence message, int id,String type) {
			// A different sender than last time resets the history to this message alone; the
			// first call, with last_user empty, keeps the list.
			if(!MyNewMessageListener.last_user.equals("")) {
				if(from.equals(MyNewMessageListener.last_user) == false) {
					MyNewMessageListener.notifications.clear();
					MyNewMessageListener.notifications.add(message.toString());
				}
			}
			MyNewMessageListener.last_user = from.toString(); 
			
			Player player = null;
			if (id == 1) {
				player = Entity.query(Player.class).where("player_name = "+DatabaseUtils.sqlEscapeString(from.toString())).execute();
			}
			
			Intent i = new Intent(context, Main.class);
			// Single users stay on Main with player_name and type extras, plus player for
			// "doodle"; groups open DetailGroupActivity.
			if (player != null) {
				if (!player.isGroup) {
					if(type.equals("doodle"))
						i.putExtra("player", from);
					i.putExtra("player_name", from);
					i.putExtra("type",type);
				}
				else {
					i = new Intent(context, DetailGroupActivity.class);
					i.putExtra("group_id", from);
				}
			}
			
			StringBuffer history = new StringBuffer();
			// Joins the history with newlines and no trailing one: ["Photo", "Audio"] gives
			// "Photo\nAudio", shown when the notification is expanded.
			for(int j=0;j<MyNewMessageListener.notifications.size();j++) {
				if(j == MyNewMessageListener.notifications.size()-1)
					history.append(MyNewMessageListener.notifications.get(j));
				else
					history.append(MyNewMessageListener.notifications.get(j) + "\n");
			}
			PendingIntent pendingIntent = PendingIntent.getActivity(context,
					(int) System.currentTimeMillis(), i,
					PendingIntent.FLAG_ONE_SHOT);

			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context);

			Bitmap image = decodeResource(R.drawable.anonymous);
			if (player != null) {
				if (player.isGroup == true) {
					image = decodeResource(R.drawable.chat_group);
					from = "Group Message";
				}
				if (player.avatar != null) {
					File avatar = new File(player.avatar);
					image = decodeFile(avatar);
				} 
			}
			String contact_name = from.toString();
			
			if(!from.equals("Group Message")) {
				contact_name = cm.getContactName(from.toString());
				if(contact_name.equals(""))
					contact_name = from.toString();
			}
			
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Notification notif = builder.setContentIntent(pendingIntent)
					.setSmallIcon(R.drawable.notification_envelop).setLargeIcon(image)
					.setWhen(System.currentTimeMillis()).setAutoCancel(true)
					.setContentTitle(contact_name)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(history.toString()))
					.setContentText(MySpannedText.getNotificationText(context, message.toString()))
					.setVibrate(new long[]{100,250,100,500})
					.setSound(uri).build();

			// Uses the same id 100 as displayNotification, so both replace one shared
			// notification.
			nm.notify(100, notif);
		}

		
		/**
		 * Decodes a drawable, downsampled by a power of two towards 48 pixels
		 * 
		 * @return bitmapOfImage
		 */
		private Bitmap decodeResource(int resId) {
			Bitmap bitmap = null;
			try {
				BitmapFactory.Options o = new BitmapFactory.Options();
				// The first pass reads only the size, without allocating pixels.
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeResource(context.getResources(), resId, o);
				// The new size we want to scale to
				final int REQUIRED_SIZE = 48;
				// Find the correct scale value. It should be the power of 2.
				int width_tmp = o.outWidth, height_tmp = o.outHeight;
				int scale = 1;
				// Halves while both halves stay at least 48: 200x200 gives 100 with scale 2, then
				// 50 with scale 4, then stops because 25 < 48.
				while (true) {
					if (width_tmp / 2 < REQUIRED_SIZE
							|| height_tmp / 2 < REQUIRED_SIZE) {
						break;
					}
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;
				}
				// Decode with inSampleSize
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				bitmap = BitmapFactory.decodeResource(context.getResources(), resId, o2);
			} catch (Exception e) {
			}
			return bitmap;
		}

		/**
		 * Same power-of-two downsampling as decodeResource, read from a file; a missing file
		 * returns null.
		 */
		private Bitmap decodeFile(File file) {
			Bitmap bitmap = null;
			try {
				// Decode image size
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(new FileInputStream(file), null, o);
				// The new size we want to scale to
				final int REQUIRED_SIZE = 48;
				// Find the correct scale value. It should be the power of 2.
				int width_tmp = o.outWidth, height_tmp = o.outHeight;
				int scale = 1;
				while (true) {
					if (width_tmp / 2 < REQUIRED_SIZE
							|| height_tmp / 2 < REQUIRED_SIZE) {
						break;
					}
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;
				}
				// Decode with inSampleSize
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				bitmap = BitmapFactory.decodeStream(new FileInputStream(file), null, o2);
			} catch (FileNotFoundException e) {
			}
			return bitmap;
		}

}
