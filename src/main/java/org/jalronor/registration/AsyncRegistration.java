/*
 * Sends the number to the server on a background thread, then switches RegistrationActivity's
 * layouts on the main thread. The whole request runs in order: onPreExecute shows the dialog,
 * doInBackground returns the body text or null, and onPostExecute dismisses the dialog and acts on
 * the answer. The answer handling uses RegistrationActivity's static layouts and helpers, so those
 * must exist when the reply arrives.
 */
package org.jalronor.registration;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

/**
 * Posts the E.164 number to <url>/register, which sends the verification code by SMS. On "ok" the
 * number is stored and the screen switches to code entry. The constructor executes the task itself.
 */
public class AsyncRegistration extends AsyncTask<Void, Void, String> {
	RegistrationActivity activity;
	String user_number;
	ProgressDialog pd;

	public AsyncRegistration(RegistrationActivity activity, String number) {
		this.activity = activity;
		user_number = number;
		// Not cancelable, so the user cannot act on the screen while the request is pending.
		pd = new ProgressDialog(activity);
		pd.setCancelable(false);
		pd.setMessage("Please Wait");
		// AsyncTask.execute must run on the main thread and only once per object, so each
		// registration needs a new AsyncRegistration built on that thread.
		execute();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd.show();
	}

	@Override
	protected String doInBackground(Void... params) {
		HttpParams http_params = new BasicHttpParams();
		// 10 s to connect and 60 s between data; a timeout throws an IOException and ends in null.
		HttpConnectionParams.setConnectionTimeout(http_params, 10000);
		HttpConnectionParams.setSoTimeout(http_params, 60000);
		HttpClient httpclient = new DefaultHttpClient(http_params);
		HttpPost httppost = new HttpPost(activity.getResources().getString(R.string.url) + "/register");
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("number", user_number));
			// Form encoding sends the leading "+" of an E.164 number as %2B.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			// The body is read whatever the HTTP status; only the text "ok" counts as success.
			String s = EntityUtils.toString(response.getEntity());
			Log.d(RegistrationActivity.log_tag, "Register Response:" + s);
			return s;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// null means the server could not be reached
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (pd.isShowing())
			pd.dismiss();
		// trim lets an answer such as "ok\n" pass; null and every other text lead to the toast.
		if (result != null && result.trim().equals("ok")) {
			// the code is on its way: remember the number and ask for the code
			RegistrationActivity.setUserNumber(user_number);
			// the country lists are let go only now: after a failure the user may pick a country again
			RegistrationActivity.clearVariables();
			// These static layout fields are switched without touching the activity object held
			// here.
			RegistrationActivity.layout_registration.setVisibility(View.GONE);
			RegistrationActivity.layout_code_submission.setVisibility(View.VISIBLE);
		} else {
			Toast.makeText(activity.getApplicationContext(), "Registration failed, please try again", Toast.LENGTH_LONG).show();
		}
	}
}
