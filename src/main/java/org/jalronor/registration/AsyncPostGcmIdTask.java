/*
 * Obtains a GCM registration ID for the device and reports it, together with the user's number, to
 * the server's updateGcmId endpoint. The constructor builds its helpers and calls execute itself,
 * so creating the object starts the work, and doInBackground runs postGcmId off the main thread.
 * The ID and a posted flag are cached in the package-named preferences. Because of this,
 * registration with GCM happens only while no ID is stored, and the server post is repeated on
 * each run until one succeeds. After a successful post, the current versionName is recorded
 * through MainActivity.
 */
package org.jalronor.registration;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jalronor.model.MyAccount;
import org.jalronor.tapurtupur.MainActivity;
import org.jalronor.tapurtupur.R;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class AsyncPostGcmIdTask extends AsyncTask<Void, Void, Void> {
	String response;
	ProgressDialog pd;
	Context context;
	String user_number;
	SharedPreferences mPrefs;
	ContactManager cm;
	MyAccount myaccount;
	/**
	 * The premium feature manager reads the same gcm_id key to include the ID in its own requests.
	 */
	public static final String gcm_id = "gcm_id";
	public static final String gcm_status = "gcm_status";
	public static final String last_app_version_key = "last_app_version";
	
	public AsyncPostGcmIdTask(Context context, String un){
		pd = new ProgressDialog(context);
		pd.setCancelable(false);
		this.context = context;
		user_number = un;
		mPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		cm = new ContactManager(context.getContentResolver());
		myaccount = new MyAccount(context);
		// Comes last in the constructor because doInBackground reads the fields set above.
		execute();
	}
	
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// gcm registeration
		if(postGcmId())response = "ok"; else response = null;
		return null;
	}
	
	private String getGcmId(){
		return mPrefs.getString(gcm_id, "");
	}
	
	private void setGcmId(String val){
		mPrefs.edit().putString(gcm_id, val).apply();
	}
	
	private boolean getGcmStatus(){
		return mPrefs.getBoolean(gcm_status, false);
	}

	private void setGcmStatus(boolean val){
		mPrefs.edit().putBoolean(gcm_status, val).apply();
	}
	
	private boolean postGcmId(){
		GoogleCloudMessaging gcm;
		String regid;
		
		try {
			// The empty string is the default for a missing key and means the device has never
			// registered.
			if (getGcmId().equals("")) {
				gcm = GoogleCloudMessaging.getInstance(context);
				// register performs blocking network I/O, which is why this runs in
				// doInBackground; its failures arrive as the IOException caught below.
				regid = gcm.register(context.getResources().getString(R.string.gcm_sender_id));
				setGcmId(regid);
				Log.d("at3_registration", "Device registered, registration ID=" + regid);
			}else{
				regid = getGcmId();
			}
			// post gcm id to the server if it is not posted before
			if(!getGcmStatus()){
				if (sendRegistrationIdToServer(regid)!=null){
					setGcmStatus(true);
					Log.d("at3_registration" , "GCM Id was successfully posted to the server");
					// set the current version 
					try {
						// A NameNotFoundException here only skips recording the version, because
						// the posted flag is already set.
						MainActivity.setLastAppVersion(getCurrentAppVersion());
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
			// True whenever an ID is stored, regardless of whether the server post succeeded.
			if (!getGcmId().equals("")) return true; else return false;
		} catch (IOException ex) {
			Log.d("at3_registration", "Error :" + ex.getMessage());
		}
		return false;
	}

	private String sendRegistrationIdToServer(String regid) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		// Allows up to 60 s of silence while reading the reply.
		HttpConnectionParams.setSoTimeout(params, 60000);
		HttpClient httpclient = new DefaultHttpClient(params);
		HttpPost httppost = new HttpPost(context.getResources().getString(R.string.url) + "/updateGcmId");
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("number", user_number));
			nameValuePairs.add(new BasicNameValuePair("gcm_id", regid));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			String s = EntityUtils.toString(response.getEntity());
			Log.d("at3_registration", "Update GCM ID Response:" + s);
			printLogcatFull(s);
			return s;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) 
	{
		super.onPostExecute(result);
		if(response != null && response.equals("ok")){
		}
	}
	
	/**
	 * Posts the user number and the code typed into RegistrationActivity's et_code field to
	 * verifyUser, and returns the raw body, or null when the request throws.
	 */
	private String postCode(){
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 60000);
		HttpClient httpclient = new DefaultHttpClient(params);
		HttpPost httppost = new HttpPost(context.getResources().getString(R.string.url) + "/verifyUser");
		Log.d("at3_registration", context.getResources().getString(R.string.url) + "/verifyUser");
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("number", user_number));
			nameValuePairs.add(new BasicNameValuePair("code", RegistrationActivity.et_code.getText().toString()));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			HttpResponse response = httpclient.execute(httppost);
			String s = EntityUtils.toString(response.getEntity());
			Log.d("at3_registration", "Response:" + s);
			return s;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private String getCurrentAppVersion() throws PackageManager.NameNotFoundException{
		PackageManager manager = context.getPackageManager();
		PackageInfo info = manager.getPackageInfo(
			    context.getPackageName(), 0);
		String version = info.versionName;
		Log.d("at3_registration", "Current App Version: " + version);
		return version;
	}
	
	private void setLastAppVersion(String val){
		mPrefs.edit().putString("", val).apply();
	}
	
	/**
	 * 
	 * @param res
	 * This function prints a string to logcat as a big string won't be printed as a whole in a logcat.
	 */
	private void printLogcatFull(String res){
		if(res.length()>4000){
			Log.v("at3_registration", "res.length = " + res.length());
			// Example: 9000 characters gives chunkCount 2 and three chunks: 0–4000, 4000–8000, and
			// 8000 to the end.
			int chunkCount = res.length()/4000;     // integer division
			for (int i=0; i<=chunkCount; i++) {
				int max = 4000 * (i+1);
				if (max >= res.length()) {
					Log.v("at3_registration", "chunk " + i + " of " + chunkCount +":" + res.substring(4000*i));
				} else {
					Log.v("at3_registration", "chunk " + i + " of " + chunkCount + ":" + res.substring(4000*i, max));
				}
			}
		}else{
			Log.v("at3_registration", res);
		}
	}
}
