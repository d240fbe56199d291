/*
 * Builds a list of contacts picked from the phone's contact picker and texts each one an
 * invitation. Pressing add launches the picker with request code CONTACT_PICKER_RESULT, and
 * onActivityResult turns the returned phone Uri into a ContactInfo and appends it to the adapter
 * that backs the on-screen list. sendInvite then reads the adapter's list and sends one SMS per
 * entry off the UI thread. Afterwards it closes the screen, or shows a toast if nothing was added.
 */
package org.jalronor.tapurtupur;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.jalronor.adapters.ContactInviteAdapter;
import org.jalronor.common.ViewUpdater;
import org.jalronor.defines.MyLocal;
import org.jalronor.network.ContactInfo;

public class SendInvite  extends Activity
{
	ListView list;
	ContactInviteAdapter adapter;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The locale is applied before the layout is inflated so strings resolve in the chosen
		// language, and requestWindowFeature must come before setContentView or Android throws.
		MyLocal.setLocale(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // REMOVES THE ACTIONBAR
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.title_action_4);
		
		ViewUpdater.updateTextView(this, (ViewGroup)findViewById(R.id.view_profile));
		
		list = (ListView) findViewById(R.id.list);
		// The adapter starts empty, and entries arrive only through onActivityResult.
		adapter = new ContactInviteAdapter(this, R.layout.invite_contact_row, new ArrayList<ContactInfo>());
	    
	    
	    list.setAdapter(adapter);
	}
	
	public void sendInvite(View v)
	{
		
		AsyncTask task = new AsyncTask()
		{
			ProgressDialog pd;
			List<ContactInfo> invitelist = null;
			@Override
			protected void onPreExecute()
			{
		    	pd = new ProgressDialog(SendInvite.this);
		    	pd.setTitle("Sending Messages");
		    	pd.setMessage("Please wait");
		    	// The list is read here on the UI thread, before doInBackground runs.
		    	invitelist = adapter.getList();
			}
			
			@Override
			protected Object doInBackground(Object... arg0)
			{
				
				if(invitelist != null && !invitelist.isEmpty())
				{
					SmsManager smsManager  = SmsManager. getDefault();
					// Each message is invite_message, a space, then applink, sent without sent or
					// delivery intents.
					for(ContactInfo cti : invitelist)
						smsManager.sendTextMessage(cti.getNumber(), null, getResources().getString(R.string.invite_message) + " " + getResources().getString(R.string.applink), null, null);
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result)
			{
				// This is the same emptiness test as in doInBackground, so an empty list leaves
				// the screen open with a hint.
				if(invitelist != null && !invitelist.isEmpty())
					finish();
				else
					Toast.makeText(SendInvite.this, "Add Friends to Invite", Toast.LENGTH_SHORT).show();
			}
			
		};task.execute();
	}
	
	private static final int CONTACT_PICKER_RESULT = 1001;
	public void clickEvent(View v)
	{
		switch(v.getId())
		{
			case R.id.add: doLaunchContactPicker(); break;
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	      if (requestCode == CONTACT_PICKER_RESULT)
	    	  if (resultCode == Activity.RESULT_OK && data != null) 
	    	  {
	    		  
		           Uri pickedPhoneNumber= data.getData();
		           
		           ContactInfo ci = new ContactInfo(this, pickedPhoneNumber);
		           
		           // A contact is kept only when it has a name and a non-empty number.
		           if(ci.getName() != null && !ci.getNumber().equals(""))
		        	   adapter.add(ci);
		           else
		        	   Toast.makeText(this, "No Number Assocaaited with this contact", Toast.LENGTH_SHORT).show();
	    	  }
	      super.onActivityResult(requestCode, resultCode, data);
	 }
	
	public void clickBack(View v)
	{
		this.finish();
	}
	
	public void doLaunchContactPicker() 
	{
	      Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	      // Restricting the type to phone entries makes the returned Uri point at a single phone
	      // number row, which ContactInfo reads.
	      pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE); // Show user only contacts w/ phone numbers
	      startActivityForResult(pickContactIntent, CONTACT_PICKER_RESULT);
	}
	
	

}
