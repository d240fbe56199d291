/*
 * Searches for contacts by a typed key and lists the results. Tapping a result offers to add that
 * user to the XMPP roster and the local Player table. The search itself is done by a
 * SearchContacts dialog, whose result callback is passed to the UI thread through the activity's
 * Handler before the list is replaced. A user whose number is already a Player row is refused
 * before any dialog appears.
 */
package org.jalronor.tapurtupur;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.util.ArrayList;

import org.jalronor.adapters.SearchResultAdapter;
import org.jalronor.common.ViewUpdater;
import org.jalronor.data.Player;
import org.jalronor.data.Results;
import org.jalronor.defines.MyLocal;
import org.jalronor.defines.Xmpp;
import org.jalronor.dialogs.SearchContacts;
import org.jivesoftware.smack.roster.Roster;

public class SearchActivity extends Activity{

	/**
	 * A no-argument Handler binds to the looper of the thread that creates it. Activity fields are
	 * set up on the main thread, so posted runnables can touch the list views.
	 */
	Handler handler=new Handler() ;
	
	private EditText key;
	
	private ListView results;
	
	SearchResultAdapter search_adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLocal.setLocale(this);
		// This must come before setContentView, or Android throws AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.title_action_2);
		
		ViewUpdater.updateTextView(this, (ViewGroup) findViewById(R.id.view_profile));

		results = (ListView)findViewById(R.id.results_list);
		key = (EditText)findViewById(R.id.search_key);
		// the keyboard action starts the search
		key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard action reuses the search button's click path. Returning false also
				// lets the system run its default handling of the action.
				findViewById(R.id.contacts_search).performClick();
				return false;
			}
		});
		
	}
	
	/**
	 * Installs an empty adapter with the same row layout the search results use.
	 */
	public void initAdapterSearch(){
		try{
			search_adapter = new SearchResultAdapter(SearchActivity.this, R.layout.search_row, new ArrayList<Results>());
			results.setAdapter(search_adapter);
		}catch(Exception e){
		
		}
	}
	
	public void clickEvent(View v){
		switch (v.getId()) {
		
		
		case R.id.back:
			finish();
			break;
			
			case R.id.contacts_search:
				// An empty key only shows a toast, and no dialog is opened.
				if(key.getText().length() > 0){
					final SearchContacts search = new SearchContacts(SearchActivity.this, key.getText().toString());
					search.setOnSearchResultListener(new SearchContacts.SearchResults() {
						
						@Override
						public void getSearchResults(final ArrayList<Results> results) {
							if(results != null && !results.isEmpty()){
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										// Each search with results gets a new adapter, which
										// replaces the previous list. The item listener is
										// attached only after the first search that finds
										// something.
										search_adapter = new SearchResultAdapter(SearchActivity.this, R.layout.search_row, results);
										SearchActivity.this.results.setAdapter(search_adapter);
										SearchActivity.this.results.setOnItemClickListener(new AdapterView.OnItemClickListener() {

											@Override
											public void onItemClick(
													AdapterView<?> arg0,
													View arg1, int position,
													long arg3) {
												// The position indexes the same list that was handed
												// to the adapter, so it points to the tapped row.
												addUser(results.get(position).name,results.get(position).jid);
											}
										});
									}
								});
							} else {
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText(SearchActivity.this, "could not find user", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					});
					search.show();
				
				} else {
					Toast.makeText(this, "search field empty", Toast.LENGTH_SHORT).show();
				}
			break;
		default:
			break;
		}
		
		
	}
	
	
	
	public void addUser(final String name,final String jid){
		// the contact is kept under its number; the name is only shown
		final String number = jid.split("@")[0];
		// The duplicate check looks only at local Player rows, not at the server roster.
		Player p=Entity.query(Player.class).where(Query.eql("player_name",number)).execute();
		if(p!=null){
			Toast.makeText(SearchActivity.this, getResources().getString(R.string.user_exists), Toast.LENGTH_SHORT).show();
		}else{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(getResources().getString(R.string.Add_to_Contact));
			alertDialogBuilder.setMessage("Add "+name+" to contact?").setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick (DialogInterface dialog, int id){
						// The roster call runs first, and the Player row is saved only if
						// createEntry does not throw. A failure there is only printed.
						dialog.cancel();
						// Roster calls block, so the contact is added on a separate thread.
						new Thread(new Runnable() {
							public void run() {
								try {
									Roster.getInstanceFor(Xmpp.connection).createEntry(jid, name, null);
									Player p = new Player();
									p.player_name = number;
									p.isGroup = false;
									p.save();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
						// The activity closes right away, without waiting for the thread, which
						// keeps running on its own.
						findViewById(R.id.back).callOnClick();
					}
				}).setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
					@Override
					public void onClick (DialogInterface dialog, int id){
						dialog.cancel();}
					});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}
	
}
