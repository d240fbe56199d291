/*
 * Fetches server connection settings from the getConfig endpoint on a background thread and stores
 * the returned ip and port in the app's private preferences file, which is named after the
 * package. The constructor starts the thread, so run begins immediately: getConfig posts an empty
 * request and returns the body, which run parses as JSON. A network error leaves the stored values
 * untouched. The ip is saved before port is read, so a body with ip but no valid port updates only
 * ip.
 */
package org.jalronor.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;

import org.jalronor.tapurtupur.R;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncLoadConfig extends Thread implements Runnable {
	Context context;
	String config_response;
	
	private final String port_key = "port";
	private final String ip_key = "ip";
	private SharedPreferences mPrefs;
		
	public AsyncLoadConfig(Context context) {
		this.context = context;
		// Same file name as the other registration classes use, so they all share these preference
		// keys.
		mPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		start();
	}
	
	public void run() {
		config_response = getConfig();
		if (config_response != null){
			// set ip and port
			try {
				JSONObject configs = new JSONObject(config_response);
				setIp(configs.getString("ip"));
				setPort(configs.getInt("port"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	private String getConfig() {
		HttpParams params = new BasicHttpParams();
		// Waits up to 10 s to connect and 20 s between incoming data before throwing an
		// IOException, which is caught below.
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 20000);
		HttpClient httpclient = new DefaultHttpClient(params);
		HttpPost httppost = new HttpPost(context.getResources().getString(R.string.url) + "/getConfig");
		Log.d("at3_registration", context.getResources().getString(R.string.url) + "/getConfig");
		try {
			HttpResponse response = httpclient.execute(httppost);
			return EntityUtils.toString(response.getEntity());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private void setPort(int port) {
		mPrefs.edit().putInt(port_key, port).apply();
	}

	private void setIp(String ip) {
		mPrefs.edit().putString(ip_key, ip).apply();
	}
}
