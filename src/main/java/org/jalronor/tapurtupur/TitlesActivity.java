/*
 * Lists the locally stored contacts from ContactsDataHelper through ContactsCursorAdapter, and a
 * tap opens a chat in DetailsActivity. On creation, the MyRoster task syncs the local Player table
 * with the XMPP roster and then reloads the adapter. Two local broadcast receivers are live only
 * between onResume and onPause: one toggles the offline banner, the other reloads the list on
 * presence changes. A long press builds a context menu for one row and stores that row's
 * player_name, which the selected action and confirmDelete later read. Deletion removes the roster
 * entry on a worker thread, then the local rows, and posts the list reload back through handler.
 */
package org.jalronor.tapurtupur;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.ORMDroidApplication;
import com.roscopeco.ormdroid.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalronor.adapters.ContactsCursorAdapter;
import org.jalronor.data.ContactsDataHelper;
import org.jalronor.data.Player;
import org.jalronor.defines.MyLocal;
import org.jalronor.defines.Xmpp;
import org.jalronor.model.MyAccount;
import org.jalronor.registration.ContactManager;
import org.jalronor.registration.DBHelper;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;

public class TitlesActivity extends Activity {

    private ContactsCursorAdapter cursoradapter;
    private ListView list;
    private ContactsDataHelper databaseHelper;
    private ContactManager cm;
    // titles of the context menu items
    private String menu_item_1;
    private String menu_item_2;
    private String menu_item_3;
    private String menu_item_4;
    private TextView offline;
    /**
     * Copied from the launching intent's "trigger" extra and passed on to DetailsActivity on a row
     * tap; it is null when the intent has no such extra.
     */
    private String source_trigger;
    /**
     * Marks the tapped row's player as the active chat and opens DetailsActivity for it, then
     * finishes this activity so Back does not return to the list.
     */
    public AdapterView.OnItemClickListener onitem_click_listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            String p = cursoradapter.getPlayerAtPosition(position);
            MyAccount.setActiveChat(p, TitlesActivity.this);
            Intent intent = new Intent(TitlesActivity.this, DetailsActivity.class);
            intent.putExtra("player_name", p);
            intent.putExtra("trigger", source_trigger);
            startActivity(intent);
            finish();
        }
    };
    /**
     * Created with the activity on the main thread, so runnables posted from the delete worker
     * thread run where the adapter may be touched.
     */
    Handler handler = new Handler();
    /**
     * Set by onCreateContextMenu from the long-pressed row; onContextItemSelected and
     * confirmDelete act on whatever it holds, so they must follow a menu built for that row.
     */
    private String player_name = "";
    /**
     * -1 means no menu item was chosen; onContextItemSelected sets 100 so onContextMenuClosed
     * skips its reload, and only onCreateContextMenu resets it to -1.
     */
    int menu_index = -1;

    public void clickBack(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLocal.setLocale(this);
        super.onCreate(savedInstanceState);
        // Must run before any Entity.query, which MyRoster and the delete path both use.
        ORMDroidApplication.initialize(this);
        cm = new ContactManager(getContentResolver());
        setContentView(R.layout.title_action_1);
        TextView tv_invite = (TextView) findViewById(R.id.invite);
        // The invite view is made visible only on devices with telephony; otherwise it keeps the
        // visibility set in the layout.
        if (supportsSIM()) {
            tv_invite.setVisibility(View.VISIBLE);
        }

        list = (ListView) findViewById(R.id.list);
        registerForContextMenu(list);
        list.setOnItemClickListener(onitem_click_listener);
        databaseHelper = new ContactsDataHelper(TitlesActivity.this);
        // This cursor is opened only to log the row count and is closed at once; the adapter gets
        // its own fresh cursor.
        Cursor all = databaseHelper.getAllData();
        Log.v("TitlesActivity", all.getCount() + "");
        all.close();
        cursoradapter = new ContactsCursorAdapter(
                TitlesActivity.this, databaseHelper.getAllData());

        list.setAdapter(cursoradapter);
        source_trigger = "";
        if (getIntent() != null) {
            source_trigger = getIntent().getStringExtra("trigger");
        }
        new MyRoster().execute();
        offline = (TextView) findViewById(R.id.offlineuser);
    }


    private boolean supportsSIM() {
        return (this.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TELEPHONY));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here mirrors onResume, so connection and presence broadcasts sent while
        // paused are not seen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPresenceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    protected void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("my-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mPresenceReceiver,
                new IntentFilter("presence"));
        // The banner is set from the current state because any broadcast sent while paused was
        // missed.
        if (Xmpp.isConnected()) {
            offline.setVisibility(View.GONE);
        } else {
            offline.setVisibility(View.VISIBLE);
        }
    }

    // onClick event for navigation button
    public void clickEvent(View v) {
        // Both navigation targets need a live connection; when offline only a toast appears.
        if (!Xmpp.isConnected()) {
            Toast.makeText(this,
                    "You are Offline!", Toast.LENGTH_SHORT).show();
        } else {
            switch (v.getId()) {
                case R.id.group:
                    Intent intent = new Intent(this, CreateGroupActivity.class);
                    startActivity(intent);
                    break;
                case R.id.search:
                    startActivity(new Intent(this, SearchActivity.class));
                    break;
                default:
                    break;
            }
        }
    }



    // section for menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Titles are reloaded each time the menu is built, and onContextItemSelected matches items
        // against these exact strings.
        menu_item_1 = getResources().getString(R.string.View_Contact);
        menu_item_2 = getResources().getString(R.string.Free_Message);
        menu_item_3 = getResources().getString(R.string.Delete);
        menu_item_4 = getResources().getString(R.string.Save_Contact);
        if (v.getId() == R.id.list) {
            // Reset so that, unless an item is picked, closing this menu reloads the list.
            menu_index = -1;
            ListView lv = (ListView) v;
            ListView.AdapterContextMenuInfo acmi = (ListView.AdapterContextMenuInfo) menuInfo;
            // The adapter item is used as a Cursor already placed on the pressed row, which
            // supplies its player_name column.
            Cursor cursor = (Cursor) lv.getItemAtPosition(acmi.position);
            player_name = cursor.getString(cursor.getColumnIndex("player_name"));
            // The header prefers the device contact name; when the lookup returns "", the raw
            // player_name is shown instead.
            String temp_contact_name = cm.getContactName(player_name);
            if(temp_contact_name.equals(""))
                temp_contact_name = player_name;
            menu.setHeaderTitle(temp_contact_name);
            menu.add(menu_item_1);
            menu.add(menu_item_2);
            menu.add(menu_item_3);
            // "Save contact" is offered only when no device contact name is found for this
            // player_name.
            if (!isContactSaved(player_name)) {
                menu.add(menu_item_4);
            }
        }
    }

    public void onContextMenuClosed(Menu menu) {
        // The list is reloaded only when the menu closed without a selection; picked actions
        // handle their own reload or leave the activity.
        if (menu_index == -1) {
            cursoradapter.clearDataMap();
            cursoradapter.changeCursor(databaseHelper.getAllData());
        }
        super.onContextMenuClosed(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Set before matching so the close callback that follows does not also reload; items are
        // matched by title text, so the first equal title wins.
        menu_index = 100;
        if (item.toString().equals(menu_item_1)) {
            Intent i = new Intent(
                    TitlesActivity.this, ProfileActivity.class);
            // ProfileActivity receives the player under the "uname" extra and this list is
            // finished.
            i.putExtra("uname", player_name);
            startActivity(i);
            finish();
        } else if (item.toString().equals(menu_item_2)) {
            MyAccount.setActiveChat(player_name, TitlesActivity.this);
            Intent intent = new Intent(TitlesActivity.this, DetailsActivity.class);
            intent.putExtra("player_name", player_name);
            startActivity(intent);
            finish();
        } else if (item.toString().equals(menu_item_3)) {
            // Deletion waits for the confirm dialog and uses player_name from the last menu built.
            confirmDelete();
        } else if (item.toString().equals(menu_item_4)) {
            // The player name is used as a phone number. EXTRA_FORCE_CREATE opens the new-contact form
            // without a prompt when no contact matches.
            Intent intent = new Intent(
                    ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:" + player_name));
            intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
            startActivity(intent);
        }
        return true;
    }


    public void sendInvite(View v){
        Intent intent = new Intent(TitlesActivity.this, SendInvite.class);
        startActivity(intent);
    }


    /**
     * Builds a non-cancelable dialog, so the user must pick an action. Continue starts the delete
     * on a background thread when Xmpp.connection is set and shows a toast otherwise; Back reloads
     * the list.
     */
    public void confirmDelete() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TitlesActivity.this);
        // set title
        alertDialogBuilder.setTitle(getResources().getString(R.string.Warning) + "!");
        // set message
        alertDialogBuilder
                .setMessage(String.format(getResources().getString(R.string.delete_contact_message), player_name))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.Continue),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Only the presence of a connection object is checked; connection
                                // and login failures are caught inside the thread.
                                if (Xmpp.connection != null) {

                                    // Roster removal waits on the server, so it runs off the main
                                    // thread while the dialog closes at once.
                                    new Thread(new Runnable() {
                                        public void run() {

                                            try {
                                                Roster roster = Roster.getInstanceFor(Xmpp.connection);
                                                // The roster address is the player name, "@", then
                                                // the R.string.ip value; for player "bob" it is
                                                // "bob@" followed by that string.
                                                RosterEntry entry = roster.getEntry(player_name + "@" + getResources().getString(R.string.ip));
                                                // Without a roster entry nothing local is deleted
                                                // either.
                                                if (entry != null) {
                                                    roster.removeEntry(entry);
                                                    Player p = Entity.query(Player.class).where(Query.eql("player_name", player_name)).execute();
                                                    if (p != null) {
                                                        p.delete();
                                                        // Reloads from the database: the roster may still
                                                        // hold the entry until its removal push arrives.
                                                        handler.post(new Runnable() {
                                                            public void run() {
                                                                cursoradapter.clearDataMap();
                                                                cursoradapter.changeCursor(databaseHelper.getAllData());
                                                            }
                                                        });
                                                    }
                                                    // The DBHelper contact is deleted whenever the
                                                    // roster entry was removed, even if no Player row
                                                    // matched.
                                                    new DBHelper(TitlesActivity.this).deleteContact(player_name);
                                                }
                                            } catch (SmackException.NotLoggedInException e) {
                                                e.printStackTrace();
                                            } catch (XMPPException.XMPPErrorException e) {
                                                e.printStackTrace();
                                            } catch (SmackException.NotConnectedException e) {
                                                e.printStackTrace();
                                            } catch (SmackException.NoResponseException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    }).start();

                                } else {
                                    Toast.makeText(TitlesActivity.this, "Unable to delete, Please try again later", Toast.LENGTH_LONG).show();
                                }
                                // Runs right after the thread starts, not after the deletion ends.
                                dialog.cancel();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.back),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // A reload is needed here because selecting Delete set menu_index,
                                // so closing the menu skipped it.
                                cursoradapter.clearDataMap();
                                cursoradapter.changeCursor(databaseHelper.getAllData());
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Returns true exactly when the contact lookup gives a non-empty name for this number.
     */
    private boolean isContactSaved(String contact_number) {
        String name = cm.getContactName(contact_number);
        if(name.equals("")){
            return false;
        }
        return true;
    }

    // broadcast receiver that toggles the offline indicator on connection state changes
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String message = intent.getStringExtra("message");
            // "disconnected" and "connected" match case-insensitively, "terminating" only exactly;
            // any other message leaves the banner unchanged.
            if (message.equalsIgnoreCase("disconnected") || message.equals("terminating")) {
                offline.setVisibility(View.VISIBLE);
            }else if(message.equalsIgnoreCase("connected")) {
                offline.setVisibility(View.GONE);
            }
        }
    };

    // broadcast receiver to reload the contact list on a presence change
    private BroadcastReceiver mPresenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String message = intent.getStringExtra("message");

            // Both branches run the same reload, so every presence broadcast refreshes the whole
            // list.
            cursoradapter.clearDataMap();
            if (message.equals("available")) {
                cursoradapter.changeCursor(databaseHelper.getAllData());
            } else {
                cursoradapter.changeCursor(databaseHelper.getAllData());
            }
        }
    };

    /**
     * Runs the roster sync on a background thread and reloads the adapter on the main thread once
     * it is done.
     */
    class MyRoster extends AsyncTask {
        private Roster roster;
        private List<Player> players = new ArrayList<Player>();

        protected Object doInBackground(Object... params) {
            // Non-group players are loaded first; when offline, nothing else is done and the list
            // is just reloaded.
            players = Entity.query(Player.class).where(Query.eql("isGroup", false)).executeMulti();
            if (Xmpp.isConnected()) {
                AbstractXMPPConnection connection = Xmpp.connection;
                try {
                    roster = Roster.getInstanceFor(connection);
                    Collection<RosterEntry> entries = roster.getEntries();
                    // Each local player starts as false and turns true once seen in the roster.
                    // With local a and b and a roster holding a as "to" and b as "none", b stays
                    // false and is deleted.
                    HashMap<String, Boolean> map = new HashMap<>();
                    for(Player p : players) {
                        map.put(p.player_name, false);
                    }
                    for (RosterEntry entry : entries) {
                        // A failing entry is skipped on its own; the inner catch keeps one bad
                        // entry from ending the whole sync.
                        try {
                            // Entries whose subscription type is "none" are skipped, so matching
                            // local players count as absent and get deleted.
                            if (!entry.getType().name().equalsIgnoreCase("none")) {
                                String _uname = entry.getUser();
                                // Keeps the part before "@", so "bob@host" gives "bob"; a user
                                // with no "@" throws here and that entry is skipped.
                                _uname = _uname.substring(0, _uname.indexOf("@"));
                                Presence presence = roster.getPresence(entry.getUser());

                                Log.d("Presence changed:",
                                        _uname + " " + presence.getType());

                                Player player = Entity
                                        .query(Player.class)
                                        .where(Query.eql("player_name",
                                                _uname)).execute();
                                // A roster user with no local row gets a new Player, so the sync
                                // adds contacts as well as updating them.
                                if (player == null) {
                                    player = new Player();
                                }

                                player.player_name = _uname;
                                // Stores the presence type's string form, such as "available" or
                                // "unavailable", for the adapter to read.
                                player.presence = presence.getType() + "";
                                player.isGroup = false;
                                player.save();
                                map.put(_uname, true);
                            }
                        } catch (Exception e) {
                        }
                    }
                    // remove local players that are no longer in the roster
                    for (Map.Entry<String, Boolean> entry : map.entrySet())
                    {
                        String key = entry.getKey();
                        boolean val = entry.getValue();
                        if(!val) {
                            // Only entries still false, meaning absent from the roster or
                            // subscription "none", are looked up and deleted.
                            Player p = Entity.query(Player.class).where(Query.eql("player_name", key)).execute();
                            if (p != null) {
                                p.delete();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            return null;

        }

        @Override
        protected void onPostExecute(Object result) {

            // Runs on the main thread whether or not the sync ran, so the list always shows the
            // database as it now stands.
            cursoradapter.clearDataMap();
            cursoradapter.changeCursor(databaseHelper.getAllData());

            super.onPostExecute(result);
        }
    }
}
