/*
 * Registers the device for Google Cloud Messaging on a background thread that starts itself from
 * its constructor. The thread runs postGcmId. That method asks GCM for a registration ID using the
 * sender ID string resource and stores it in private preferences named after the package, with the
 * status flag set to false. It then records the current version name through MainActivity.
 * sendRegistrationIdToServer posts the user number from MainActivity and a given ID as form fields
 * to the configured server URL, and returns the response body.
 */
package org.jalronor.tapurtupur;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

public class AsyncGcmRegistration extends Thread implements Runnable {

	/* keys & values for gcm */
	public static final String gcm_id = "gcm_id";
	/**
	 * Preference keys: gcm_id holds the registration ID, and gcm_status is a boolean that
	 * postGcmId sets to false each time a new ID is stored.
	 */
	public static final String gcm_status = "gcm_status";
	Context context;

	private SharedPreferences mPrefs;


	public AsyncGcmRegistration(Context context) {
		this.context = context;
		// Preferences are opened before start() so that run() never sees a null mPrefs; merely
		// constructing an instance begins a new registration.
		mPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		start();
	}

	@Override
	public void run() {
		postGcmId();
	}

	/**
	 * Registers the device with GCM and stores the registration ID and the
	 * current app version.
	 */
	private boolean postGcmId() {

		try {
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			// register is a blocking network call, which is why this runs on the worker thread
			// rather than the caller's.
			String regid = gcm.register(context.getResources().getString(
					R.string.gcm_sender_id));

			// An empty ID is treated as failure: nothing is stored and false is returned.
			if (regid.equals("")) {
				Log.d("at3_registration", "Device registered, registration ID=" + regid);
				return false;
				
			} else {
				// apply writes asynchronously, and the status flag is reset to false with every
				// newly stored ID.
				mPrefs.edit().putString(gcm_id, regid).putBoolean(gcm_status, false).apply();
				try {
					// If the package info cannot be found, the trace is only printed and the
					// method still returns true, since the ID is already saved.
					MainActivity.setLastAppVersion(getCurrentAppVersion());
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();

				}
				return true;
			}
			
		} catch (IOException ex) {
			// Network or service errors from register land here; nothing is stored and false is
			// returned.
			Log.d("at3_registration", "Error :" + ex.getMessage());
			return false;
		}

	}

	/**
	 * Sends the registration ID to the server over HTTP.
	 * 
	 * @return the server response, or null on failure
	 */
	private String sendRegistrationIdToServer(String regid) {
		
		HttpParams httpParameters = new BasicHttpParams();
		// Both values are milliseconds: 10 s to connect and 60 s waiting for data.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 60000);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		// The endpoint is the url string resource followed by "/updateGcmId".
		HttpPost httppost = new HttpPost(context.getResources().getString(
				R.string.url)
				+ "/updateGcmId");
		Log.d("at3_registration",
				context.getResources().getString(R.string.url)
						+ "/updateGcmId");

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			Log.v("at3_registration", MainActivity.getUserNumber());
			// Form fields sent: "number" from MainActivity.getUserNumber() and "gcm_id" set to the
			// passed ID.
			nameValuePairs.add(new BasicNameValuePair("number",
					MainActivity.getUserNumber()));
			nameValuePairs.add(new BasicNameValuePair("gcm_id", regid));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			// The whole body is read as a string; any protocol or IO error falls through to return
			// null.
			String s = EntityUtils.toString(response.getEntity());
			Log.d("at3_registration", "Update GCM ID Response:" + s);
			return s;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * @return Application's version name from the {@code PackageManager}.
	 * @throws PackageManager.NameNotFoundException
	 */
	private String getCurrentAppVersion() throws PackageManager.NameNotFoundException {
		PackageManager manager = context.getPackageManager();
		// Flags 0 request only the basic package info, which is all versionName needs.
		PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
		String version = info.versionName;
		Log.d("at3_registration", "Current App Version: " + version);
		return version;
	}

}
