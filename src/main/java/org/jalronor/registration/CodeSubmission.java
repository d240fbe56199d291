/*
 * Verifies the SMS code and completes sign-up. The constructor takes the code from
 * RegistrationActivity's static field and starts the task. onPostExecute parses the answer and
 * stores the credentials. It then creates the account and starts the contact upload. Finally it
 * leaves registration either by finishing RegistrationActivity or by bringing MainActivity to the
 * front. The dialog exists only when the context is RegistrationActivity, so every use of pd
 * checks for null.
 */
package org.jalronor.registration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jalronor.defines.Final;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the number and the code typed in RegistrationActivity.et_code to <url>/verifyUser. The
 * server answers {"password":..,"token":..} for the right code and "invalid" otherwise. On success
 * the password and token go to the package preferences, the account is created and the
 * registration screen closes, so MainActivity.onResume starts the login. The constructor executes
 * the task itself; with no code field (no registration screen created yet) nothing is posted.
 */
public class CodeSubmission extends AsyncTask<Void, Void, String> {
	Context context;
	String user_number;
	String code;
	ProgressDialog pd;

	public CodeSubmission(Context context, String number) {
		this.context = context;
		user_number = number;
		// Returning before execute means no request, no dialog and no toast.
		if (RegistrationActivity.et_code == null)
			return;
		// trim drops spaces typed around the code.
		code = RegistrationActivity.et_code.getText().toString().trim();
		// A ProgressDialog needs an activity window, so other contexts run without one.
		if (context instanceof RegistrationActivity) {
			pd = new ProgressDialog(context);
			pd.setCancelable(false);
			pd.setMessage("Please Wait");
		}
		execute();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (pd != null)
			pd.show();
	}

	@Override
	protected String doInBackground(Void... params) {
		HttpParams http_params = new BasicHttpParams();
		// The same limits as the registration call: 10 s to connect, 60 s between data.
		HttpConnectionParams.setConnectionTimeout(http_params, 10000);
		HttpConnectionParams.setSoTimeout(http_params, 60000);
		HttpClient httpclient = new DefaultHttpClient(http_params);
		HttpPost httppost = new HttpPost(context.getResources().getString(R.string.url) + "/verifyUser");
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("number", user_number));
			nameValuePairs.add(new BasicNameValuePair("code", code));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			String s = EntityUtils.toString(response.getEntity());
			Log.d(RegistrationActivity.log_tag, "Verify Response:" + s);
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
		if (pd != null && pd.isShowing())
			pd.dismiss();
		// A null result is a network failure and gets its own message, distinct from a wrong code.
		if (result == null) {
			Toast.makeText(context.getApplicationContext(), "Unable to reach the server, please try again", Toast.LENGTH_LONG).show();
			return;
		}
		String password, token;
		try {
			// getString throws when a key is absent, so "invalid" fails here, and so does
			// {"password":"x"} with no token; both count as a wrong code.
			JSONObject json = new JSONObject(result);
			password = json.getString("password");
			token = json.getString("token");
		} catch (JSONException e) {
			// "invalid" (or anything that is not the expected JSON) means a wrong code
			Toast.makeText(context.getApplicationContext(), "Wrong verification code", Toast.LENGTH_LONG).show();
			return;
		}
		SharedPreferences mPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// apply updates the in-memory preferences at once and writes to disk later, so later reads
		// in this process already see both values.
		mPrefs.edit().putString("password", password).putString("token", token).apply();
		// the XMPP account is the number itself
		new MyAccount(context).create_account(user_number, password, Final.mHeight, Final.mWidth, Final.mDensity);
		// the phone book goes up with the registered number
		new AsyncContactUpload(context, "0");

		if (context instanceof RegistrationActivity) {
			// MainActivity lies underneath; its onResume starts MasterService
			((Activity) context).finish();
		} else {
			// MainActivity has opened the registration screen on top of itself: clear it
			Intent i = new Intent(context, MainActivity.class);
			// CLEAR_TOP removes the activities above MainActivity; SINGLE_TOP hands the intent to
			// the existing instance instead of creating a new one.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Starting an activity from a non-activity context requires NEW_TASK, or startActivity
			// throws.
			if (!(context instanceof Activity))
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}
}
