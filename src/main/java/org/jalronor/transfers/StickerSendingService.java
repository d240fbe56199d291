/*
 * Uploads a local sticker file to the file server as a multipart POST on a background thread, then
 * sends the returned file URL as a sticker chat message. The constructor stores its inputs and
 * starts the task itself. doInBackground does the upload, reports percentages through
 * onProgressUpdate, and records the URL and an error flag in fields. onPostExecute reads those
 * fields to update, deliver and save the message and refresh the discussion list.
 */
package org.jalronor.transfers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.jalronor.adapters.DiscussCursorAdapter;
import org.jalronor.data.MessageDataHelper;
import org.jalronor.data.Messages;
import org.jalronor.data.Player;
import org.jalronor.network.MessageDeliveryService;
import org.jalronor.tapurtupur.MainActivity;
import org.jalronor.tapurtupur.R;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class StickerSendingService extends AsyncTask<HttpResponse, Integer, File>{

	 long totalSize;
	 
	TextView progress_tv;
	 
	Context appCtx;
	/**
	 * file_destination is built in the constructor; uploaded_file_url holds the raw response body
	 * of the upload.
	 */
	String file_path, file_destination, uploaded_file_url;
	Messages msg;
	DiscussCursorAdapter adapter;
	ListView lv;
	Player pl;
	Player _player;
	
	MessageDeliveryService mds;
	MessageDataHelper dataHelper;
	
	/**
	 * Set on the background thread and read in onPostExecute, where a true value skips all message
	 * updates.
	 */
	boolean hasError;
	
	String file_type;
	
	public StickerSendingService(Context c,Messages m,DiscussCursorAdapter d,Player p,Player _p,String file_path_local){
		Log.d("sticker_transfer","Got into sticker sending service");
		 appCtx = c;
		 file_path = file_path_local;
		 msg = m;
		 adapter = d;
		 pl = p;
		 _player = _p;
		 file_type = "sticker";
		 // Combines the receiver with the R.string.ip resource, e.g. receiver "bob" gives
		 // "bob@<ip>/Smack".
		 file_destination = m.receiver + "@" + c.getString(R.string.ip) + "/Smack";
		 
		 mds = new MessageDeliveryService(c);
		 dataHelper = new MessageDataHelper(c);
		
		 // Calling execute here means that creating the object starts the upload, so it must be
		 // created on the UI thread, as AsyncTask requires.
		 this.execute();
	}
	
	@Override
	protected void onPreExecute() {
		
	}

	@Override
	protected File doInBackground(HttpResponse... params) {
		final File file_to_upload = new File(file_path);
		HttpClient httpclient = new DefaultHttpClient();
		 String up_url = "http://at3.server.example/tapurtupur_fileserver/filemanager/upload?token="+MainActivity.getToken();
		HttpPost httppost = new HttpPost(up_url);
		// the token is kept out of the log
		Log.d("mapTest", "http://at3.server.example/tapurtupur_fileserver/filemanager/upload");
		try {
			CustomMultiPartEntity entity = new CustomMultiPartEntity(
					new CustomMultiPartEntity.ProgressListener() {

						@Override
						public void transferred(long num) {
							// Converts bytes sent so far into a whole percent, e.g. 512 of a
							// 2048-byte file gives 25.
							int progress = (int) ((float)num / file_to_upload.length() * 100.0F); 
							publishProgress(progress);
							try {
								// Pauses 50 ms after each progress callback, which slows the
								// upload down so progress updates can be shown.
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					});
			entity.addPart("type", new StringBody(file_type));
			entity.addPart("receiver", new StringBody(file_destination));
			entity.addPart("retriever", new StringBody(msg.receiver));
			
			// The sender part is added only when the message has a player.
			if(msg.player!=null)
			entity.addPart("sender", new StringBody(msg.player));
			
			entity.addPart("userfile", new FileBody(file_to_upload));
			httppost.setEntity(entity);

			HttpResponse response = httpclient.execute(httppost);
			String result = EntityUtils.toString(response.getEntity());
			
			Log.d("mapTest", "Upload Response:");
			printLogcatFull(result);
			
			uploaded_file_url = result;
			
			// Any response body without "http" counts as a failed upload, but the file is still
			// returned.
			if(!result.contains("http"))
				hasError = true;
			
			return file_to_upload;

		} catch (ClientProtocolException e) {
			Log.d("mapTest", "Error");
			hasError = true;
		} catch (IOException e) {
			Log.d("mapTest", "Error");
			hasError = true;
		}
		// Reached only after an exception, and hasError is already set; onPostExecute does not use
		// the returned file.
		return null;
	}
	
	protected void onProgressUpdate(Integer... progress) {
		// Ignores values over 100 and updates the label only when one has been attached.
		if(progress[0]<=100)
			if(!file_type.startsWith("doodlefile"))
				if(progress_tv!=null)
					progress_tv.setText(progress[0]+"%");
	}

	@Override
	protected void onPostExecute(File file) {
		if((msg!=null)&&(!hasError)){
		  try {
			//Discuss/Cafe list updates
			msg.text = uploaded_file_url;
			msg.read = 1;
			msg.delivered = 1;
			msg.time=System.currentTimeMillis()+"";
			msg.type = "sticker";
			
			mds.sendMessage(msg.receiver+"@"+appCtx.getResources().getString(R.string.ip),"sticker",uploaded_file_url,msg,true);
			} catch (Exception e) {
			// A failed send leaves the message marked as not delivered, but it is still saved
			// below.
			msg.delivered = 0;
			System.out.println("Error Delivering block");
			} finally{
			// Runs whether or not the send threw, so the message, the player's last message and
			// the list are always updated once the upload succeeded.
			msg.save();
			_player.lastmessage = msg;
			_player.save();
			// Requests one more row than the adapter now shows, so the new message is included.
			adapter.changeCursor(dataHelper.getAllData(msg.receiver,adapter.getCount()+1));
			}
	   }
	}
	
	private void printLogcatFull(String s)
	   {
	      if(s.length() > 4000)
	      {
	          Log.v("file_transfer", "res.length = " +  s.length());
	          // Splits long text into 4000-character pieces, e.g. 9000 characters gives chunkCount
	          // 2 and chunks 0–3999, 4000–7999 and 8000–8999.
	          int chunkCount = s.length() / 4000;
	          for ( int i = 0; i <= chunkCount; i++ ) 
	          {
	              int max = 4000 * (i + 1);
	              if (max >= s.length()) 
	                  Log.v("file_transfer", "chunk "  + i + " of " + chunkCount + ":"
	                          + s.substring(4000 * i));
	              else 
	                  Log.v("file_transfer", "chunk " + i + " of " + chunkCount + ":" 
	                          + s.substring(4000 * i, max));
	          }
	     } else 
	         Log.v("file_transfer", s);
	   }
}
