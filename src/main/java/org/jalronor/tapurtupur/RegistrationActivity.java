/*
 * Collects a username, email, password and confirmation, checks them, and registers the account by
 * posting a form to the registration page on port 9090 of the host in R.string.ip. onClick builds
 * the URL-encoded body and validates it. A valid form is sent by LoginTask in the background, and
 * the text of the server's reply picks which toast is shown. The screen finishes only after a
 * reply containing "success".
 */
package org.jalronor.tapurtupur;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.jalronor.defines.MyLocal;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class RegistrationActivity extends Activity implements View.OnClickListener{

	Button cancel,submit;
	EditText username,email,password,confirm_password;
	/**
	 * Both are assigned while the form is built, on every submit press, whether or not validation
	 * passes.
	 */
	String _username;
	String _password;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLocal.setLocale(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_layout);
		cancel=(Button)findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		
		username=(EditText)findViewById(R.id.username);
		
		email=(EditText)findViewById(R.id.email);
		
		password=(EditText)findViewById(R.id.password);
		
		confirm_password=(EditText)findViewById(R.id.confirm_password);
		
		
		submit=(Button)findViewById(R.id.submit);
		submit.setOnClickListener(this);
		
	}

	// form values must be escaped so '&', '+' or '#' stay part of the value
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.cancel:
			finish();
			break;
		case R.id.submit:
			// the fields go in the POST body, so the password stays out of the URL and server logs
			String url="http://"+getResources().getString(R.string.ip)+":9090/plugins/registration/sign-up.jsp";
			// The form is built before validation. The name field is the lowercased username, and
			// "Create+Account" is already in encoded form.
			String form="username="+encode(_username=username.getText().toString())
						+"&name="+encode(username.getText().toString().toLowerCase())
						+"&email="+encode(email.getText().toString())
						+"&password="+encode(_password=password.getText().toString())
						+"&passwordConfirm="+encode(confirm_password.getText().toString())
						+"&create=Create+Account";
			// The checks run in order: the two passwords must match, then the password must be
			// non-empty and the username non-empty without spaces. For example, "bob smith" is
			// rejected and "Bob" passes. Since the confirmation equals the password, it cannot be
			// empty either.
			if(password.getText().toString().equals(confirm_password.getText().toString())){
				if(password.getText().toString().equals("")|| username.getText().toString().equals("") || username.getText().toString().contains(" ")){
					Toast.makeText(this, "username invalid", Toast.LENGTH_SHORT).show();
				}else{
					new LoginTask(url,form).execute();
				}
			}else{
				Toast.makeText(RegistrationActivity.this,"password mismatch",Toast.LENGTH_SHORT).show();
			}
			break;
			
			
		}
	}
	/**
	 * Sends the registration form in the background and turns the server's reply into a toast.
	 */
	class LoginTask extends AsyncTask{
		String url=null;
		String form;
		ProgressDialog pd;
		/**
		 * Stays null if the request throws for any reason, including a timeout, and onPostExecute
		 * reports that as "unable to connect".
		 */
		String responseBody=null;
		public LoginTask(String url,String form) {
			this.url=url;
			this.form=form;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			pd.dismiss();
			if(responseBody==null){
				Toast.makeText(RegistrationActivity.this,"unable to connect",Toast.LENGTH_SHORT).show();
			}else if(responseBody.contains("success")){
				Toast.makeText(RegistrationActivity.this,"account successfully created",Toast.LENGTH_SHORT).show();
				finish();
			}else{
				Toast.makeText(RegistrationActivity.this,"user exists",Toast.LENGTH_SHORT).show();
			}
		}
		@Override
		protected void onPreExecute() {
			pd=new ProgressDialog(RegistrationActivity.this);
			pd.setTitle("Registering New Account");
			pd.setMessage("Please Wait!");
			pd.show();
		}
		@Override
		protected Object doInBackground(Object... params) {
			try{
				HttpParams httpParameters = new BasicHttpParams();
			    // The connection has 3000 ms to open and reads time out after 5000 ms. Either
			    // timeout throws and is caught below.
			    int timeoutConnection = 3000;
			    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			    int timeoutSocket = 5000;
			    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			    DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
			    HttpPost httppost = new HttpPost(url);
				StringEntity entity = new StringEntity(form, "UTF-8");
				entity.setContentType("application/x-www-form-urlencoded");
				httppost.setEntity(entity);
				
				// Turns off Expect: 100-continue, so the body is sent straight away instead of
				// waiting for an interim server reply.
				httppost.getParams().setParameter("http.protocol.expect-continue",false);
				HttpResponse response = httpclient.execute(httppost);
				
				responseBody = EntityUtils.toString(response.getEntity());

				Log.d("at3_reg","Response:"+ responseBody);
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
	}
}
