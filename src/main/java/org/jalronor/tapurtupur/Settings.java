/*
 * Hosts the app's preference screen and reacts to language and keyboard changes, to clicks on the
 * about, manual and subscribe entries, and to the result of a subscription request. A language
 * change restarts the activity so that MyLocal applies the new locale. On devices older than Jelly
 * Bean, a Bangla choice is instead reverted with an alert, and the keyboard choice gets the same
 * guard. Toggling the subscribe switch first asks for confirmation. It then shows a blocking
 * progress dialog and starts UpdateSubscriptionStatusService, whose outcome comes back as a
 * message to myHandler, which dismisses the dialog and sets the switch to match.
 */
package org.jalronor.tapurtupur;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import org.jalronor.common.Tags;
import org.jalronor.defines.MyLocal;
import org.jalronor.transfers.UpdateSubscriptionStatusService;

public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
	/**
	 * This is set to true when an unsupported Bangla language choice is reverted to English.
	 */
	boolean changed;
	SwitchPreference subscribe_switch;
	private ProgressDialog pd_status;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    MyLocal.setLocale(Settings.this);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		setContentView(R.layout.settings_layout);
		
		 // One non-cancelable dialog is reused for both subscribe and unsubscribe requests and is
		 // dismissed by myHandler.
		 pd_status = new ProgressDialog(this);
	     pd_status.setCancelable(false);
        
		// The listener is registered here and removed in onDestroy, so this activity hears every
		// preference change for as long as it exists.
		getPreferenceScreen().getSharedPreferences()
        .registerOnSharedPreferenceChangeListener(this);
		
		Preference about_dialog_sys_ver = findPreference("about");		
		about_dialog_sys_ver.setOnPreferenceClickListener(this);
		
		Preference viewManual = findPreference("prefViewManual");		
		viewManual.setOnPreferenceClickListener(this);
		
		subscribe_switch = (SwitchPreference) findPreference("prefSubscribe");		
		subscribe_switch.setOnPreferenceClickListener(this);
		
		// The switch starts from the status MainActivity reports, where 1 means subscribed,
		// overriding whatever value the preference had stored.
		if(MainActivity.getSubscribedStatus() == 1)
		    subscribe_switch.setChecked(true);
		else
		    subscribe_switch.setChecked(false);
		    
		Log.d("mapTest",MyLocal.lang);
		
	}
	
	
	@Override
	protected void onDestroy() {
		// a screen finished for a language change must not react to later changes
		getPreferenceScreen().getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

/**
 * The system back button and clickBack both open Main after leaving, so either way out of settings
 * lands on Main.
 */
public void onBackPressed(){
		super.onBackPressed();
		Intent intent=new Intent(this,Main.class);
		startActivity(intent);
	}
	
	public void clickBack(View v) {	
		finish();
		Intent intent=new Intent(this,Main.class);
		startActivity(intent);
		
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
		        Log.d("mapTest",key);
			
			    // For prefChangeLanguage on an API below Jelly Bean, the value "bangla" is forced
			    // back to "english" and an alert is shown. Any other case finishes the activity
			    // and relaunches it from its own intent.
			    if (key.equals("prefChangeLanguage"))
			    {
					ListPreference lp = (ListPreference) getPreferenceScreen()
							.findPreference("prefChangeLanguage");			
					
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN
							&& lp.getValue().equals("bangla")) 
					{
		               // The listener is detached while the value is reset. Otherwise
		               // setValue("english") would re-enter this method, fall into the else branch
		               // and restart the screen before the alert could be seen.
		               getPreferenceScreen().getSharedPreferences()
		                        .unregisterOnSharedPreferenceChangeListener(this);
						lp.setValue("english");
						getPreferenceScreen().getSharedPreferences()
                        .registerOnSharedPreferenceChangeListener(this);
						changed = true;
						
						AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
						builder1.setMessage("Sorry you device doesn't support bangla");
						builder1.setCancelable(true);
						builder1.setPositiveButton("Ok",
							    new DialogInterface.OnClickListener() {
							        public void onClick(DialogInterface dialog, int id) {
							            dialog.cancel();
							        }
							    });
					
						AlertDialog alert11 = builder1.create();
						
						alert11.show();
						
						
						
								
							

					} 
					else 
					{
						// Relaunching with the same intent recreates the screen, so onCreate runs
						// MyLocal.setLocale again with the new language.
						finish();
						startActivity(new Intent(getIntent()));
					}
					}

					else if (key.equals("prefChangeKeyboard")) 
				    {
					ListPreference lp = (ListPreference) getPreferenceScreen()
							.findPreference("prefChangeKeyboard");
					
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN
							&& lp.getValue().equals("phonetic_bangla")) 
					{
						
							// Here the listener stays attached. The re-entry sees "default",
							// matches neither guard, and returns without doing anything.
							lp.setValue("default");
							
							AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
							builder1.setMessage("Sorry you device doesn't support bangla");
							builder1.setCancelable(true);
							builder1.setPositiveButton("Ok",
								    new DialogInterface.OnClickListener() {
								        public void onClick(DialogInterface dialog, int id) {
								            dialog.cancel();
								        }
								    });
						
							AlertDialog alert11 = builder1.create();
							
							alert11.show();
							
							
							
							
						
						

					}
					}
					
					
				


		
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Every branch returns false, so the click is reported as not consumed.
		if (preference.getKey().equals("about")) 
            startActivity(new Intent(getApplicationContext(), About.class));
		else if(preference.getKey().equals("prefViewManual"))
		{		    
		    startActivity(new Intent(this, TourActivity.class).putExtra(Tags.KEY_MANUAL, Tags.REQUEST_USER_MANUAL));		    
		}
		else if(preference.getKey().equals("prefSubscribe"))
		{
		    // By the time this listener runs, the switch has already toggled, which is why a No
		    // answer in the dialog flips it back.
		    showConfirmationDialog();		    
		}
        return false;
	}

	/**
	 * Handles messages from UpdateSubscriptionStatusService, where what 10 and 30 are subscribe
	 * and unsubscribe successes and 20 and 40 are the matching failures, whose text comes from the
	 * server_response extra. Each of these dismisses the progress dialog and sets the switch to
	 * the resulting state. Any other code returns false, leaving the message unhandled.
	 */
	public Handler myHandler = new Handler(new Handler.Callback() { 
        @Override 
        public boolean handleMessage(Message msg) { 
            boolean retVal = true; 
            if (msg.what == 10)
            {                
                // subscribed successfully
                if(pd_status.isShowing())
                	pd_status.dismiss();
                Toast.makeText(getApplicationContext(), "You have been successfully subscribed for AT3 Premium Features.", Toast.LENGTH_LONG).show();                
                // Setting the switch explicitly keeps it in line with the server result, whatever
                // state the click left it in.
                subscribe_switch.setChecked(true);
            }
            else if(msg.what == 20)
            {
                // failed subscription. Take appropriate action      
                if(pd_status.isShowing())
                    pd_status.dismiss();
                Toast.makeText(getApplicationContext(), msg.getData().getString("server_response"), Toast.LENGTH_LONG).show();                            
                subscribe_switch.setChecked(false);
            }
            else if(msg.what == 30)
            {
                // successfully unsubscribed. Take appropriate action  
                if(pd_status.isShowing())
                    pd_status.dismiss();
                Toast.makeText(getApplicationContext(), "You have been successfully unsubscribed from AT3 Premium features.", Toast.LENGTH_LONG).show();                
                subscribe_switch.setChecked(false);
            }
            else if(msg.what == 40)
            {
                // failed to unsubscribe. Take appropriate action 
                if(pd_status.isShowing())
                    pd_status.dismiss();
                Toast.makeText(getApplicationContext(), msg.getData().getString("server_response"), Toast.LENGTH_LONG).show();
                subscribe_switch.setChecked(true);
                
            }
            else 
            { 
                retVal = false; 
            } 
            return retVal; 
        } 
    }); 
    
    private boolean handleSubscriptionRequests()
    {
        // The direction follows MainActivity's status, not the switch. Status 1 sends an
        // unsubscription request, and any other value sends a subscription request.
        if(MainActivity.getSubscribedStatus() == 1)
        {
            pd_status.setMessage("Sending unsubscription request...");
            pd_status.setCancelable(false);                    
            pd_status.show();
            
            // result is reported back through myHandler
        	new UpdateSubscriptionStatusService(this.getApplicationContext(), UpdateSubscriptionStatusService.REQUEST_UNSUBSCRIPTION, myHandler);
        }
        
        else
        {
            pd_status.setMessage("Sending subscription request...");
            pd_status.setCancelable(false);                    
            pd_status.show();
            
            // result is reported back through myHandler
            new UpdateSubscriptionStatusService(this.getApplicationContext(), UpdateSubscriptionStatusService.REQUEST_SUBSCRIPTION, myHandler);                                
                
        }
        return true;            
        
    }
    
    private void showConfirmationDialog()
    {
        AlertDialog.Builder usage_expired_msg = new AlertDialog.Builder(this);
        
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    dialog.dismiss();                    
                    handleSubscriptionRequests();   
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    // Inverting the current state undoes the toggle made by the click, so a switch
                    // that went from off to on returns to off.
                    subscribe_switch.setChecked(!subscribe_switch.isChecked());
                    break;
                }
            }
        };
        
        // A non-cancelable dialog forces a Yes or No answer, so the toggle is either sent to the
        // service or reverted.
        usage_expired_msg.setCancelable(false);
        usage_expired_msg.setMessage(this.getResources().getString(R.string.confirmSubscription))
        .setPositiveButton(this.getResources().getString(R.string.confirmOK), dialogClickListener)
        .setNegativeButton(this.getResources().getString(R.string.confirmNo), dialogClickListener)
        .show();    
    }


}
