/*
 * Uploads the contact numbers that the local database marks as pending to the server's addContacts
 * endpoint on a background thread, then marks each one as uploaded. The constructor starts the
 * thread at once, so run executes as soon as the object is built. run reads the pending set from
 * the shared MainActivity.dbHelper, makeJson packs it with the user's number, and postData sends
 * it as a form field. Contacts are flagged only when postData returns a body, so after a network
 * failure they stay pending for a later upload.
 */
package org.jalronor.registration;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncContactUpload extends Thread implements Runnable {
	Context context;
	String response;
	/**
	 * Sent to the server unchanged as the show_notification form field.
	 */
	String showNotification;


	public AsyncContactUpload(Context context, String showNotification) {
		this.context = context;
		this.showNotification = showNotification;
		// Fields must be assigned before this call, because run may begin at once on the new
		// thread.
		start();
	}
	public void run() {
		Set<String> contacts = MainActivity.dbHelper.getContactsToUpload();
		// An empty set skips the network call entirely.
		if (contacts.size() > 0) {
			// we got some contacts to upload
			try {
				String data = makeJson(contacts);
				response = postData(data);
				// postData returns null only when the request throws, so any reply body counts as
				// success here, even an error reply.
				if(response != null){
					// update MainActivity.dbHelper and pass the uploaded contacts
					Object[] upload_contacts = contacts.toArray();
					for (int i=0;i<upload_contacts.length;i++){
						// The flag value 1 is what moves a contact out of the pending set returned
						// by getContactsToUpload.
						MainActivity.dbHelper.updateContact((String)upload_contacts[i], 1);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private String makeJson(Set<String> contact_numberSet) throws JSONException {
		JSONObject obj = new JSONObject();
		// user phone number
		obj.put("user", MainActivity.getUserNumber());
		// add array of contacts to json
		JSONArray dataArray = new JSONArray();

		Iterator<String> iter = contact_numberSet.iterator();
		while (iter.hasNext()) {
			dataArray.put(iter.next());
		}
		// Set iteration order is not fixed, so the numbers may reach the server in any order.
		obj.put("contacts", dataArray);

		/*
		 * { data: {"user:"xxx", "contacts":["xxx", "xxx", "xxx"]} }
		 */
		return obj.toString();
	}

	private String postData(String data) {

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(context.getResources().getString(R.string.url) + "/addContacts");
		Log.d("at3_registration", context.getResources().getString(R.string.url) + "/addContacts");
		Log.d("at3_registration", "Post JSON:" + data);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("data", data));
			nameValuePairs.add(new BasicNameValuePair("show_notification", showNotification));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);

			String res=EntityUtils.toString(response.getEntity());
			// a big string won't be printed as a whole in logcat, so print it in chunks
			if(res.length()>4000){
				Log.v("at3_registration", "res.length = " + res.length());
				int chunkCount = res.length()/4000;     // integer division
				for (int i=0; i<=chunkCount; i++) {
					int max = 4000 * (i+1);
					if (max >= res.length()) {
						Log.v("at3_registration", "chunk " + i + " of " + chunkCount +":" + res.substring(4000*i));
					} else {
						Log.v("at3_registration", "chunk " + i + " of " + chunkCount + ":" + res.substring(4000*i, max));
					}
				}
				return res;
			}
			Log.v("at3_registration", res);

			return res;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

}
