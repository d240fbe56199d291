package org.jalronor.model;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import org.jalronor.data.AttachFilesTable;
import org.jalronor.data.DoodleFiles;
import org.jalronor.data.DoodleTable;
import org.jalronor.data.Messages;
import org.jalronor.data.Player;

/**
 * This class provides different methods to store sent files
 * and store received files
 *
 */
public class StoreFiles {

    /** holds the instance of the parent context */
    Context context;
    /// holds the instance of the user account
    MyAccount myaccount;

    /**
     * Constructor
     * sets up the current instance context
     * @param context
     */
    public StoreFiles(Context context) {
        this.context = context;
        myaccount = new MyAccount(context);
    }

    /**
     * This method stores any doodle related information received or sent.
     * @param type : The message type
     * @param player : The receipt of message
     * @param path : the path to the persisted file
     */
    public int storeDoodleFile(
            String type, 
            String player, 
            String path) {
        // The type holds space-separated tokens "doodlefile image left top canvasid width height",
        // for example "doodlefile image 10 20 3 100 50". Indices up to t[6] are read, so seven
        // tokens are needed.
        String[] t = type.split(" ");
        int id = -1;
        if(t[0].equals("doodlefile") && t[1].equals("image")) {
            
            DoodleTable dtable = new DoodleTable();
            dtable.files = new DoodleFiles();
            dtable.type = "doodlefile";
            dtable.player = player;
            try {
                // A non-numeric canvas id leaves canvas_id at its default, while the raw token is
                // still stored in dfiles.canvasid.
                dtable.canvas_id = Integer.parseInt(t[4]);
            } catch (Exception e) {
            }
            dtable.save();
            DoodleFiles dfiles = dtable.files;
            dfiles.type = "image";
            dfiles.left  = t[2];
            dfiles.top = t[3];
            dfiles.canvasid = t[4];
            dfiles.width = t[5];
            dfiles.height = t[6];
            dfiles.path = path;
            dfiles.player = player;
            dfiles.save();
            // Returns the DoodleFiles id, not the DoodleTable id. Returns -1 when the type is not
            // a doodlefile image.
            id = dfiles.id;
        }
        return id;
    }
    
    /**
     * This method stores the information for a sent file
     *
     * @param type : The message type
     * @param player : The receipt of message
     * @param path : the path to the persisted file
     */
    public Messages storeSentFile(String type, String player, String path) {

    	System.out.println("Success");
    	String user = myaccount.getUserName();
    	
    	//  with 2 static values 1 for coming message 0 for outgoing
    	Messages m = new Messages();
    	m.receiver 	= player;
    	m.sender 	= user;
    	m.player  	= user;
    	m.type 		= type;
    	m.delivered = 0;
    	m.read 	 	= 1;
    	
		// Attachment failures are swallowed so the message row is still saved.
		try {
			m.file    = new AttachFilesTable();
			m.file.filetype  = type;
			m.file.path      = path;
			m.file.save();
		} catch (Exception e) {}
    	
		
    	// Time is kept as epoch milliseconds in string form, the same format store uses.
    	m.time 	 	= ""+System.currentTimeMillis();
		m.save();
		return m;
    }

    /**
     * This method stores the information for a received file
     *
     * @param type : The message type
     * @param player : The receipt of message
     * @param path : the path to the persisted received file
     */
    public int storeFile(String type, String player, String path,String timestamp, boolean isActive) {

        System.out.println("Success");

        // The last values 1 for coming message 0 for outgoing
        Messages m = new Messages();
        m.receiver 	= myaccount.getUserName();
        m.sender 	= player;
        m.player 	= player;
        m.type 		= type;

        m.delivered = 1;
        try {
			m.file    = new AttachFilesTable();
			m.file.filetype  = type;
			m.file.path      = path;
			m.file.save();
		} catch (Exception e) {}
        
        // The last values 1 for read
        m.read 	 	= 1;
        // Received files keep the caller's timestamp rather than the local clock.
        m.time		= timestamp;
        Player _player = Entity.query(Player.class).where(Query.eql("player_name", player)).execute();

        // If the player has no row, no lastmessage is updated, but the message is still saved.
        if(_player != null) {
            _player.lastmessage = m;
            _player.save();
        }

        m.save();

        if(isActive){
            // Listeners receive the message id as a string, only while the chat is active.
            broadcastMessage("message-event", m.id+"");
        }

        return m.id;
    }
    private void broadcastMessage(String event,String message) {
        Intent intent = new Intent(event);
        // add data
        intent.putExtra("message", message);
        // A local broadcast is delivered only within this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
