/*
 * Reads or reports premium-feature usage counts against the server and mirrors them in the
 * package-named preferences. The constructor only stores its arguments and loads the feature names
 * from resources, so the caller must call execute. In doInBackground the type string picks the
 * path: "GET" fetches all counts using the user token, and "POST" sends one feature's count with
 * the number and the cached GCM ID. Only a GET result is acted on, in onPostExecute on the main
 * thread. There each listed feature's stored counter is raised to the server value, or the
 * subscription status is passed to MainActivity.
 */
package org.jalronor.registration;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.jalronor.model.MyAccount;
import org.jalronor.tapurtupur.MainActivity;
import org.jalronor.tapurtupur.R;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncPremiumFeatureInfoManager extends AsyncTask<Void, Void, Void> {
	String response;
	ProgressDialog pd;
	Context context;
	String user_number;
	String type;
	String feature_name;
	int feat_val;
	SharedPreferences mPrefs;
	ContactManager cm;
	MyAccount myaccount;
	public static final String gcm_id = "gcm_id";
	public static final String gcm_status = "gcm_status";
	public static final String last_app_version_key = "last_app_version";
	public static final String log_tag = "FeatureInfoManager";
	public final String LOCATION_SHARE = "location_share";
	public final String DOODLE = "doodle";
	/**
	 * Filled from the premium_feature_list resource; in onPostExecute, an entry named "subscribed"
	 * is treated as the subscription flag rather than as a counter.
	 */
	public String[] premium_feature_list;
	
	public AsyncPremiumFeatureInfoManager(Context context, String un, String type, String feature_name, int feature_val){
		mPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		this.context = context;
		user_number = un;
		this.type = type;
		this.feature_name = feature_name;
		this.feat_val = feature_val;
		premium_feature_list = context.getApplicationContext().getResources().getStringArray(R.array.premium_feature_list);
	}
	
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// Any other type leaves response empty, and onPostExecute then does nothing.
		response = "";
		if(type.contentEquals("GET")){
			response = getFeatureCount();
		}else if(type.contentEquals("POST")){
			response = postFeatureCount();
		}
		return null;
	}	
	
	private String getFeatureCount(){
		// The token travels in the query string; the log line below leaves it out.
		String URL = context.getResources().getString(R.string.url) + "/getfeatureusage?token=" + MainActivity.getToken();
		Log.d(log_tag, "getFeatureCount() URL:" + context.getResources().getString(R.string.url) + "/getfeatureusage");

        HttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());
        HttpGet httpPost = new HttpGet(URL);
        InputStream inputStream = null;
        String result = null;
        try {
            HttpResponse response = httpClient.execute(httpPost);           
            HttpEntity entity = response.getEntity();

            inputStream = entity.getContent();
            // json is UTF-8 by default
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null)
            {
                // readLine strips line endings, so a newline is appended to each line and the
                // result ends with one extra newline.
                sb.append(line + "\n");
            }
            result = sb.toString();
			Log.d(log_tag, "getFeatureCount() Response:" + result);
			printLogcatFull(result);

        } catch (Exception e) { 
            // Any failure returns null, which makes onPostExecute skip all updates.
            return null;
        }
        finally {
            // Closing is attempted even after a failure, and errors from close are ignored.
            try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
        }
        return result;

	}
	
	private String postFeatureCount() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 60000);
		HttpClient httpclient = new DefaultHttpClient(params);
		HttpPost httppost = new HttpPost(context.getResources().getString(R.string.url) + "/postfeatureusage");
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("number", user_number));
			nameValuePairs.add(new BasicNameValuePair("gcm_id", getGcmId()));
			nameValuePairs.add(new BasicNameValuePair("feature_name", feature_name));
			// Concatenation turns the int into its decimal text, e.g. 3 becomes "3".
			nameValuePairs.add(new BasicNameValuePair("count", "" + feat_val));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			HttpResponse response = httpclient.execute(httppost);
			String s = EntityUtils.toString(response.getEntity());
			Log.d(log_tag, "postFeatureCount() Response:" + s);
			printLogcatFull(s);
			
			return s;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private String getGcmId(){
		return mPrefs.getString(gcm_id, "");
	}
	
	/**
	 * Writes only for the two known feature names and only when val exceeds the stored count, so
	 * stored counts never go down; e.g. a stored 5 with a server value of 3 keeps 5, and other
	 * names are ignored.
	 */
	private void setFeatureCount(String feature_name, int val){
		if (feature_name.contentEquals(LOCATION_SHARE)){
			if(getLocalLocationUsageCount() < val ){
				mPrefs.edit().putInt(feature_name, val).apply();
			}
		}else if (feature_name.contentEquals(DOODLE)){
			if(getLocalDoodleUsageCount() < val ){
				mPrefs.edit().putInt(feature_name, val).apply();
			}
		}

	}
	
	private int getLocalDoodleUsageCount(){
		return mPrefs.getInt(DOODLE, 0);
	}
	
	private int getLocalLocationUsageCount(){
		return mPrefs.getInt(LOCATION_SHARE, 0);
	}
	
	@Override
	protected void onPostExecute(Void result) 
	{
		super.onPostExecute(result);
		if(response != null){
			if(type.contentEquals("GET")){
				// parse result
				if(response.startsWith("{\"")){
					try {
						JSONObject resultObj = new JSONObject(response); 
						// based on the features list updateable, set the feature counters
						for(int i=0 ;i<premium_feature_list.length;i++){
							if(premium_feature_list[i].contentEquals("subscribed")){
								// getInt throws JSONException if subscribed is missing or not
								// numeric, which ends the loop for the remaining features and goes
								// to the catch below.
								MainActivity.setSubscriptionStatus(resultObj.getInt("subscribed"));
							}else if(resultObj.has(premium_feature_list[i])){
								// service gave a value for this feature which can have a different value
								setFeatureCount(premium_feature_list[i], resultObj.getInt(premium_feature_list[i]));
							}else{
								// service had no value for this feature so it should have zero value
								setFeatureCount(premium_feature_list[i], 0);
							}
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						resetFeatureUsageCount();
					}
				}
			}else if (type.contentEquals("POST")){
			}
		}
	}

	private void resetFeatureUsageCount() {
		// set all features zero
		for(int i=0 ;i<premium_feature_list.length;i++){
			setFeatureCount(premium_feature_list[i], 0);
		}
	}

	/**
	 * 
	 * @param res
	 * This function prints a string to logcat as a big string won't be printed as a whole in a logcat.
	 */
	private void printLogcatFull(String res){
		if(res.length()>4000){
			Log.v("at3_registration", "res.length = " + res.length());
			// Example: a 9000-character string gives chunkCount 2 and chunks 0–4000, 4000–8000,
			// and 8000 to the end.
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
			Log.v("at3_registration", res.toString());
		}
	}
}
