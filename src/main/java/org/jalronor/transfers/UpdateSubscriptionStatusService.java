/*
 * Runs one subscription request on a background thread and reports the result to the UI. The
 * constructor picks a request code and starts the task. A status request stores the server's
 * integer answer in shared preferences. A subscribe or unsubscribe request sends the server's
 * reply to the caller's Handler as a message code, with a localized error text in the error case.
 * Every request sends the token stored in the same preferences.
 */
package org.jalronor.transfers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UpdateSubscriptionStatusService extends AsyncTask<Object, Object, Object>{

	 long totalSize;
	 
	private final String log_tag = "subscription_status";
	 
	TextView progress_tv;
	 
	Context appCtx;
	String file_path, file_destination, uploaded_file_url;
	Messages msg;
	DiscussCursorAdapter adapter;
	ListView lv;
	Player pl;
	Player _player;
	
	private SharedPreferences mPrefs;
	
	MessageDeliveryService mds;
	MessageDataHelper dataHelper;
	
	boolean hasError;
	/**
	 * server_response is filled only for status requests, and server_response_str only for
	 * subscribe and unsubscribe requests.
	 */
	private int server_response;
	private String server_response_str;
	
	String file_type;
	public Handler myHandler;
	
	/**
	 * Chooses the branch in both doInBackground and onPostExecute, so it must stay the same
	 * between the two.
	 */
	private int request_code;
	 
	/**
	 * Request codes passed to the constructor; any other value makes the task do nothing.
	 */
	public static int REQUEST_SUBSCRIPTION_STATUS = 100;
	public static int REQUEST_SUBSCRIPTION = 200;
	public static int REQUEST_UNSUBSCRIPTION = 300;
	
	/**
	 * Sends a GET that carries the token and returns the body, or null when the request throws.
	 */
	private String postData() {
		HttpClient httpclient = new DefaultHttpClient();
		
		HttpGet httppost = new HttpGet("http://at3.server.example/getsubscriptionstatus?token="+getToken());
		
		// the token is kept out of the log
		Log.d(log_tag, "http://at3.server.example/getsubscriptionstatus");
		try {
			HttpResponse response = httpclient.execute(httppost);
			
			String res = EntityUtils.toString(response.getEntity());
			
			// Logs bodies over 4000 characters in pieces of 4000 and returns the full body
			// unchanged.
			if(res.length() > 4000)
		      {
		          Log.v(log_tag, "res.length = " +  res.length());
		          int chunkCount = res.length() / 4000;
		          for ( int i = 0; i <= chunkCount; i++ ) 
		          {
		              int max = 4000 * (i + 1);
		              if (max >= res.length()) 
		                  Log.v(log_tag, "chunk "  + i + " of " + chunkCount + ":"
		                          + res.substring(4000 * i));
		              else 
		                  Log.v(log_tag, "chunk " + i + " of " + chunkCount + ":" 
		                          + res.substring(4000 * i, max));
		          }
		          return res;
		     } else 
		         Log.v(log_tag, res);
		return res;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private void printLogcatFull(String s)
	   {
	      if(s.length() > 4000)
	      {
	          Log.v("subscription_update", "res.length = " +  s.length());
	          int chunkCount = s.length() / 4000;
	          for ( int i = 0; i <= chunkCount; i++ ) 
	          {
	              int max = 4000 * (i + 1);
	              if (max >= s.length()) 
	                  Log.v("subscription_update", "chunk "  + i + " of " + chunkCount + ":"
	                          + s.substring(4000 * i));
	              else 
	                  Log.v("subscription_update", "chunk " + i + " of " + chunkCount + ":" 
	                          + s.substring(4000 * i, max));
	          }
	     } else 
	         Log.v("file_transfer", s.toString());
	   }
	
	public void setHandler(Handler h){
		myHandler = h;
	}
	
	/**
	 * The task starts as soon as it is constructed, so it must be created on the UI thread, and h
	 * must not be null for subscribe or unsubscribe.
	 */
	public UpdateSubscriptionStatusService(Context c, int req_code, Handler h){
		 Log.d("subscription_update","Got into subscription update");
		 appCtx = c;
		 
		 // Private preferences named after the package, which hold both the "token" read by
		 // getToken and the "subscribed" value written here.
		 mPrefs = appCtx.getSharedPreferences(appCtx.getPackageName(),android.content.Context.MODE_PRIVATE);
		 
		 request_code = req_code;
		 myHandler = h;
		 
		 this.execute();
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		
		if(request_code == REQUEST_SUBSCRIPTION_STATUS){
			//Request for subscription status (Are you subscribed?)
			String res = postData();
			try{
				// A body of "1" is stored as 1; a null or non-numeric body throws and is stored as
				// 0.
				server_response = Integer.parseInt(res);
			}catch(Exception ex){
				server_response = 0;
			}
		}
		else if(request_code == REQUEST_SUBSCRIPTION){
			server_response_str = sendSubscriptionUnSubscriptionRequest(true);
		}
		else if(request_code == REQUEST_UNSUBSCRIPTION){
			server_response_str = sendSubscriptionUnSubscriptionRequest(false);
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Object o){
		if(request_code == REQUEST_SUBSCRIPTION_STATUS)
			setSubscriptionStatus(server_response);
		else if(request_code == REQUEST_SUBSCRIPTION){
			// A network failure returns "", which is not "ok" and so ends in the "Other error"
			// branch.
			if(server_response_str.contentEquals("ok")){
				MainActivity.setSubscriptionStatus(1);
				// Message 10 signals a successful subscription, after the status in MainActivity
				// is set to 1.
				myHandler.sendEmptyMessage(10);
			}
			else{
				
				//invaliduser, registered, blocked, failed, other
				Bundle b = new Bundle();
				// Used for any reply not matched below, including an empty one.
				String res = "Other error";
				if(server_response_str.contentEquals("invaliduser"))
					res = appCtx.getResources().getString(R.string.subscriptionInvalidUser);
				else if(server_response_str.contentEquals("registered"))
					res = appCtx.getResources().getString(R.string.subscriptionRegistered);
				else if(server_response_str.contentEquals("blocked"))
					res = appCtx.getResources().getString(R.string.subscriptionBlockedUser);
				else if(server_response_str.contentEquals("failed"))
					res = appCtx.getResources().getString(R.string.subscriptionChargingFailed);
				
				b.putString("server_response", res);
				Message m = new Message();
				// Message 20 carries the subscription error text under "server_response".
				m.what=20;
				m.setData(b);
				myHandler.sendMessage(m);
			}	
		}
		else if(request_code == REQUEST_UNSUBSCRIPTION){
			if(server_response_str.contentEquals("ok")){
				MainActivity.setSubscriptionStatus(0);
				// Message 30 signals a successful unsubscription, after the status in MainActivity
				// is set to 0.
				myHandler.sendEmptyMessage(30);
			}
			else{
				//invaliduser, failed, other
				Bundle b = new Bundle();
				String res = "Other error";
				if(server_response_str.contentEquals("invaliduser"))
					res = appCtx.getResources().getString(R.string.subscriptionInvalidUser);
				else if(server_response_str.contentEquals("failed"))
					res = appCtx.getResources().getString(R.string.subscriptionChargingFailed);
				
				b.putString("server_response", res);
				Message m = new Message();
				// Message 40 carries the unsubscription error text under the same key.
				m.what=40;
				m.setData(b);
				myHandler.sendMessage(m);
			}	
		}
	}
	
	private String getToken(){
		// Returns an empty string when no token has been stored.
		return mPrefs.getString("token", "");
	}
	
	private void setSubscriptionStatus(int status){
		// apply writes the value in the background without blocking the UI thread.
		mPrefs.edit().putInt("subscribed", status).apply();
	}
	
	private String sendSubscriptionUnSubscriptionRequest(boolean is_subscription){
		HttpClient httpclient = new DefaultHttpClient();
		
		HttpGet httppost;
		
		// the token is kept out of the log
		if(is_subscription){
			//Subscription
			httppost = new HttpGet("http://at3.server.example/mobilesubscribe?token="+getToken());
			Log.d(log_tag, "http://at3.server.example/mobilesubscribe");
		}
		else{
			//Un Subscription
			httppost = new HttpGet("http://at3.server.example/mobileunsubscribe?token="+getToken());
			Log.d(log_tag, "http://at3.server.example/mobileunsubscribe");
		}
		
		try {
			HttpResponse response = httpclient.execute(httppost);
			
			String res = EntityUtils.toString(response.getEntity());
			
			printLogcatFull(res);
			
			return res;
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			// Returns "" rather than null so the contentEquals checks in onPostExecute always get
			// a string.
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

}
