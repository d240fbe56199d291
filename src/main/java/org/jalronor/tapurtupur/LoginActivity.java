/*
 * Signs the user in from a username and password form, pre-filled from the stored account when one
 * exists. Login logs out the current account. If both fields are filled, it creates the account
 * with the screen's height, width and density, starts MyService and closes. With an empty field it
 * only shows a toast. A second button opens RegistrationActivity, and Back also closes the running
 * MainActivity.
 */
package org.jalronor.tapurtupur;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import org.jalronor.defines.MyLocal;
import org.jalronor.model.MyAccount;
import org.jalronor.services.MyService;

public class LoginActivity extends Activity {

    EditText username;
    EditText password;
    MyAccount myaccount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLocal.setLocale(this);
        // Must come before setContentView, where the window's features are fixed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);

        myaccount = new MyAccount(this);
        if(myaccount.hasAccount()) {
        	username.setText(myaccount.getUserName());
        	password.setText(myaccount.getPassword());
        }
    }

    public void clickEvent(View v) {
        switch (v.getId()) {
            case R.id.login: {
            	// Runs before the empty-field check, so logout is called even when no new account
            	// follows.
            	myaccount.logout();
                if (!password.getText().toString().equals("") && !username.getText().toString().equals("")) {
                    
                    // Screen height and width in pixels and density in dpi are stored with the new
                    // account.
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    myaccount.create_account(username.getText().toString(), password.getText().toString(), displaymetrics.heightPixels, displaymetrics.widthPixels, displaymetrics.densityDpi);
                    new MyService(this).startMyService();
                    // Closes once the account is stored and its login started.
                    finish();
                } else {
                    Toast.makeText(this, "fill up empty fields", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.create_new_account: {
                Intent i = new Intent(this, RegistrationActivity.class);
                startActivity(i);
                break;
            }
        }
    }

    /**
     * Also finishes MainActivity if an instance exists, so Back does not return to it.
     */
    public void onBackPressed() {
        if (MainActivity.getInstance() != null)
            MainActivity.getInstance().finish();
        super.onBackPressed();
    }
}
