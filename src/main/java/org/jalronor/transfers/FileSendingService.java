/*
 * Uploads a chat message's file as a multipart HTTP POST on a background thread and, on success,
 * sends the server's reply, a file URL, to the receiver as an XMPP chat message. The constructor
 * takes the path and type from the Messages row, finds the per-message progress view and starts
 * the task itself, so callers must not execute it again. Upload progress drives that view;
 * onPostExecute sets delivered to 1 with the new packet id, or 3 on failure, then saves the row
 * and requeries the list.
 */
package org.jalronor.transfers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.jalronor.adapters.DiscussCursorAdapter;
import org.jalronor.data.Messages;
import org.jalronor.defines.Xmpp;
import org.jalronor.tapurtupur.DetailsActivity;
import org.jalronor.tapurtupur.R;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;

/**
 * This class deals with uploading files to the server
 *
 */
public class FileSendingService extends AsyncTask<HttpResponse, Integer,File> {

	ListView lv;
	DiscussCursorAdapter adapter;
	String file_type;
	Messages msg;
	boolean hasError;
	String file_destination;
	String file_path;
	SharedPreferences mPrefs;
	long totalSize;
	String uploaded_file_url;
	TextView progress_tv;

	 @Override
	    protected void onPreExecute() {  
	        
	    }

	@SuppressWarnings("deprecation")
	public FileSendingService(Context context,Messages msg,ListView lv,DiscussCursorAdapter adapter) {
		Log.d("file_transfer","Got into file sending service");
		this.msg = msg;
		// A negative id means the path is held in msg.time and the type in msg.type, not in an
		// attached file record.
		if(msg.id < 0) {
			this.file_path = msg.time;
			this.file_type = msg.type;
		}
		else {
			this.file_path = msg.file.path;
			this.file_type = msg.file.filetype;
		}
		// Builds the receiver's full address from the server name string resource and the "/Smack"
		// resource.
		this.file_destination = msg.receiver + "@" + context.getString(R.string.ip) + "/Smack";
		this.lv = lv;
		this.adapter = adapter;
		hasError = false;
		uploaded_file_url = "";
		mPrefs = context.getSharedPreferences( context.getPackageName(), Context.MODE_PRIVATE);
		// Looked up by the id as a string; it may be null, and every use checks for that.
		progress_tv = DetailsActivity.progress_map.get(""+msg.id);
		execute();
	}
	
	private String getToken(){
       return mPrefs.getString("token","");
	}


	@Override
	protected File doInBackground(HttpResponse... params) {
		
		final File file_to_upload =  new File(file_path);
		HttpClient httpclient = new DefaultHttpClient(); 
		String base_url = "http://files.example/tapurtupur_fileserver/filemanager/upload";//File Server
		String up_url = base_url + "?token=" +
				getToken();
        HttpPost httppost = new HttpPost(up_url);
        Log.d("mapTest",base_url);

        try {
        	CustomMultiPartEntity entity = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {

                @Override
                public void transferred(long num) {
                    // Dividing by a float avoids integer truncation: 512 of 2048 bytes gives 25.
                    int progress = (int) ((num / (float) file_to_upload.length()) * 100);
                    publishProgress(progress);
                    
                    try {
						// Each progress callback pauses the upload thread for 50 ms.
						Thread.sleep(50);
					} catch (InterruptedException e) {
						
						e.printStackTrace();
					}
                }
            });
        	
        	entity.addPart("type",new StringBody(file_type));
            entity.addPart("receiver", new StringBody(file_destination));
            entity.addPart("retriever",new StringBody(msg.receiver));
            if(msg.player != null)
            entity.addPart("sender",new StringBody(msg.player));
    		
            entity.addPart("userfile", new FileBody(file_to_upload));
            httppost.setEntity(entity);

            // short pause before uploading audio
            if(file_type.equals("audio")) {
            	try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }
            
            HttpResponse response = httpclient.execute(httppost); 
            String result = EntityUtils.toString(response.getEntity());

            Log.d("mapTest","Upload Response:");
            printLogcatFull(result);
            uploaded_file_url =  result;
            // A reply without "http" counts as a failure, though it is still kept in
            // uploaded_file_url.
            if(result.contains("http") == false)
        	hasError = true;
            // The file is returned even when hasError is set; onPostExecute checks only the flag.
            return file_to_upload;
        } catch (ClientProtocolException e){
        	Log.d("mapTest","Error");
        	hasError = true;
        } catch (IOException e){
    	Log.d("mapTest","Error");
    	hasError = true;
        }
		return null;
	}

	 @Override
	    protected void onProgressUpdate(Integer... progress) {	  
		 	if(progress[0] <= 100){
		 		// Do not update progress for doodle files
		 		if(file_type.startsWith("doodlefile") == false) {
		 			if(progress_tv != null)
	        		progress_tv.setText(progress[0]+"%");
	        	}
		 	}
	 }

	@Override
	protected void onPostExecute(File result) { 
		if(msg != null) {
		if(hasError == false) {
		String packet_id = sendFile();
			if(packet_id != null) {
			msg.packetID = packet_id;
			msg.delivered = 1;
			}
			else {
				Log.d("packet", "Couldn't send packet");
				msg.delivered = 3;
			}
		}
		else
			msg.delivered = 3;
		// Doodle uploads, or a missing list or adapter, skip saving the row and removing its
		// progress entry.
		if(file_type.startsWith("doodlefile") == false && lv != null && adapter!= null) {
		msg.save();
		if(progress_tv != null)
		progress_tv.setVisibility(View.GONE);
		DetailsActivity.progress_map.remove(""+msg.id);
		adapter.getCursor().requery();
		}
		}
		
	}
	
	private String sendFile() {
		if (file_destination != null && file_destination.trim().length() > 0) {
			try {
				// No message is sent while the upload reply is empty, and null is returned.
				if(!uploaded_file_url.equals("")) {
				
				final Message m = new Message(
						file_destination.trim(),Message.Type.chat);
				m.setSubject(msg.type);
				
						m.setBody(uploaded_file_url);
						
						JivePropertiesManager.addProperty(m,"time", ""+System.currentTimeMillis());
						
						// The id is read before sending so onPostExecute can store it in
						// msg.packetID.
						String packetID = m.getPacketID();
						Xmpp.connection.sendPacket(m);
						return packetID;
				}
			} catch (Exception e) {
				// Any failure, including a missing connection, returns null, which marks the row
				// delivered = 3.
				e.printStackTrace();
			}	
		}
		return null;
	}
	/**
	 * This debugging utility can print a long log line.
	 * @param res The long line to print
	 */
	private void printLogcatFull(String res) {
		if (res.length() > 4000) {
			Log.v("file_transfer", "res.length = "+res.length());
	        // 9000 characters give chunkCount 2 and three chunks: 0–4000, 4000–8000 and the rest
	        // from 8000; exactly 8000 logs an empty last chunk.
	        int chunkCount = res.length() /4000;     // integer division
	        for (int i = 0; i <= chunkCount; i++) {
	            int max = 4000 * (i + 1);
	            if (max >= res.length()) {
	                Log.v("file_transfer", "chunk "+i+" of " + chunkCount+":"+res.substring(i * 4000));
	            } else {
	                Log.v("file_transfer", "chunk "+i+" of " + chunkCount+":"+res.substring(i * 4000, max));
	            }
	        }
	    } else {
	        Log.v("file_transfer", res);
	    }
	}
}
