/*
 * Saves incoming and outgoing chat traffic through ORMDroid and tells open screens about it with
 * local broadcasts. store() sorts an incoming Smack Message by its subject. Doodle subjects are
 * broadcast, saved to DoodleTable, or both, depending on isActive and Final.hasFocus. A "packet"
 * subject marks an earlier message as delivered, and "group" creates a group Player and joins the
 * room. Any other subject becomes a Messages row with a contact, location or text payload.
 * storeSent does the same for outgoing messages, except that a doodle is either broadcast or
 * saved, never stored as a Messages row. The _player field is set inside the synchronized store
 * method and cleared at the end of its message-saving path.
 */
package org.jalronor.model;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.util.Date;

import org.jalronor.data.AttachContactsTable;
import org.jalronor.data.AttachLocationTable;
import org.jalronor.data.DoodleTable;
import org.jalronor.data.Messages;
import org.jalronor.data.Occupants;
import org.jalronor.data.Player;
import org.jalronor.defines.Final;
import org.jalronor.network.MessageDeliveryService;
import org.jalronor.network.SmackManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;

/**
 * This class stores all received or sent messages.
 */
public class StoreMessages {
    /// holds the instance of the parent context
    Context context;
    /// holds the instance of mds
    MessageDeliveryService mds;
    /// holds the instance of myaccount
    MyAccount myaccount;
    /// holds the current player instance
    Player _player;

    /**
     *Constructor which sets up the message delivery service and internal storage instance
     * @param context
     */
    public StoreMessages(Context context) {
        this.context = context;
        mds = new MessageDeliveryService(context);
        // MyAccount's constructor also initializes ORMDroid, so the queries below can run.
        myaccount = new MyAccount(context);
    }

    /**
     * Returns an empty string when the index is out of range; for example "12.5__40.1" splits into
     * two parts, so partAt(tmp, 2) gives "".
     */
    private static String partAt(String[] parts, int index) {
        return (index < parts.length) ? parts[index] : "";
    }

    private void broadcastMessage(String event,String message) {
        // The event name becomes the intent action, and the payload goes in the "message" extra;
        // LocalBroadcastManager delivers it only inside this app process.
        Intent intent = new Intent(event);
        // add data
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * This method stores doodle information for a single user
     *
     * @param txt : Doodle information
     * @param player
     * @param typ : Doodle type
     */
    public void doodle_save(String txt, String player, String typ) {
        DoodleTable dtable = new DoodleTable();
        // The stored type is always "doodle_event"; the typ parameter is not used.
        dtable.type = "doodle_event";
        dtable.event = txt;
        dtable.player = player;
        dtable.save();
    }

    /**
     * This method stores doodle information from groups
     *
     * @param txt :Doodle information
     * @param player
     * @param typ :Doodle type
     */
    public void group_doodle_save(String txt, String player, String typ) {
        DoodleTable dtable = new DoodleTable();
        // Unlike doodle_save, this keeps the incoming subject as the stored type.
        dtable.type = typ;
        dtable.player = player;
        dtable.event = txt;
        dtable.save();
    }

    /**
     * Stores doodles if a receipents is in doodle mode.
     * Stores received message information into the data base.
     * Maps received files to their appropriate player or group
     * Handles receiving and managing doodle data
     * or instructions
     */
    public synchronized boolean store(String player, Message msg, boolean isActive) {
        String txt = msg.getBody();
        String typ = msg.getSubject();

        // A message with no subject is ignored and reported as not stored.
        if(typ == null)
            return false;
        
        // Getting related _player
        _player = Entity.query(Player.class).where(Query.eql("player_name", player)).execute();

        // This player doesn't have any registered _player information
        if(_player == null)
            return false;
        // Storing doodle if player is in doodle mode
        if (typ.contains("doodle")) {
            //  Eğer biri doodle chat'in açık oldugu sırada doodle gönderdiyse
            if (isActive && !Final.hasFocus) {
                // Reached when the chat is active but Final.hasFocus is false, so the doodle is
                // both broadcast and saved. For groups the subject is joined to the body, for
                // example typ "doodle" and txt "x" give "doodle</>x".
                if(_player.isGroup) {
                    broadcastMessage("doodle-event",typ+"</>"+txt);
                    group_doodle_save(txt, player, typ);
                } else {
                    broadcastMessage("doodle-event", txt);
                    doodle_save(txt, player, typ);
                }
            } else if(isActive) {
                // Active chat with focus: the doodle is only broadcast and nothing is saved.
                if (_player.isGroup) {
                    broadcastMessage("doodle-event", typ + "</>" + txt);
                } else {
                    broadcastMessage("doodle-event", txt);
                }
            }else {
                // Inactive chat: the doodle is only saved, for reading later.
                if(_player.isGroup) {
                    group_doodle_save(txt, player, typ);
                } else {
                    doodle_save(txt, player, typ);
                }
            }
            // All doodle branches report the message as handled.
            return true;
        } else if(typ.equals("packet") ) {

            // This is a packet information, so update the message status from sent to delivered
            // Find the related message
            String pack  = txt;
            try {
                // A read receipt carries its ID before the first colon, so "abc123:seen" is looked
                // up as "abc123".
                if(pack.contains(":seen")) {
                    pack = pack.substring(0, pack.indexOf(':'));
                }

                // Matches the packetID that the normal store path saves below.
                Messages ms     = Entity.query(Messages.class).where(Query.eql("packetID", pack)).execute();
                Log.d("mds","Got packet");
                if(ms != null) {
                    // Both store paths write delivered as 1, so 2 marks a message confirmed by the
                    // receipt.
                    ms.delivered = 2;
                    ms.save();

                    Log.d("mds","Got inside");
                    // The broadcast sends the raw body, including any ":seen" suffix, not the
                    // stripped ID.
                    if(isActive)   broadcastMessage("message-event", txt);

                } else {
                    Log.d("mds","Pack:"+pack);
                }
            } catch(Exception e) {
                Log.d("mds",e.getMessage());
            }
            // Receipts always return false, even when a message was updated.
            return false;
        }

        // Group creation detected
        if(typ.equalsIgnoreCase("group")) {
            // For a group announcement the body is the room name; the Player row is saved before
            // joining so later group messages find it.
            Player newplayer 		    = new Player();
            newplayer.player_name   	= txt;
            newplayer.isGroup       	= true;
            newplayer.save();
            SmackManager.joinGroup(context, txt);
            return true;
        } else	if(typ == null)   		return false;

        String player_of_group  = null;

        if(_player.isGroup) {
            // update list of occupants
            try {
                // Group subjects have the form "member:type"; for example "bob:text" gives
                // player_of_group "bob" and typ "text". With no colon, split_from[1] throws after
                // player_of_group has already taken the whole subject, typ stays unchanged, and no
                // occupant is recorded.
                String[] split_from = typ.split(":");
                player_of_group = split_from[0];
                typ             = split_from[1];

                // A room and member pair is inserted only once, so repeated messages from the same
                // member add no duplicates.
                Occupants occupants     = Entity.query(Occupants.class).where(Query.and(
                        Query.eql("room", _player.player_name),
                        Query.eql("player", player_of_group))).execute();
                if(occupants == null) {
                    Occupants occupants1 = new Occupants();
                    occupants1.room      = _player.player_name;
                    occupants1.player    = player_of_group;
                    occupants1.save();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        Messages m = new Messages();
        m.receiver 		=  myaccount.getUserName();
        m.sender   		=  player;

        if(isActive) {
            // A message that arrives while its chat is active counts as read at once.
            m.read =1;
        } else
        {
            m.read  =  0;
        }
        m.delivered   	=  1;
        m.time		    =  System.currentTimeMillis()+"";

        DelayInformation inf = null;

        try {
            // An offline message carries a delay stamp. Its stamp replaces the local receipt time
            // below.
            inf = DelayInformation.from(msg);
        } catch(Exception e) {
            Log.d("message_log","No time");
        }


        if(inf != null) {
            Date offlineDate = inf.getStamp();
            // The delay stamp is kept as epoch milliseconds in string form, the same format as the
            // local time set above.
            m.time = offlineDate.getTime()+"";
            Log.d("message_log","Offline Time:"+offlineDate);
        }

        // Kept so a later "packet" receipt can find this row.
        m.packetID 		=  msg.getPacketID();
        m.type     	    =  typ;

        // For group messages the member goes in player and the room stays in sender; for direct
        // messages both hold the peer.
        m.player 		=  ((player_of_group != null) ? player_of_group : player);
        if(typ.equalsIgnoreCase("contact")) {
            String name = "";
            String number = "";
            String email = "";

            // Parsing the contact attributes NAME-_-NUMBER-_-EMAIL
            try {
                // The body is "NAME-_-NUMBER-_-EMAIL"; for example "Ann-_-555" gives name "Ann",
                // number "555", and email left as "", because the out-of-range index is caught.
                String tmp[] = txt.split("-_-");

                try {
                    name  = tmp[0];
                } catch(Exception e) {

                }

                try {
                    number = tmp[1];

                } catch(Exception e) {
                }

                try {
                    email   = tmp[2];

                } catch(Exception e) {
                }
            } catch(Exception e) {
            }

            m.contacts			= new AttachContactsTable();
            m.contacts.NAME		= name;
            m.contacts.EMAIL	= email;
            m.contacts.NUMBER	= number;
            m.contacts.save();

            _player.lastmessage       = m;
            _player.save();

        } else if(typ.equalsIgnoreCase("loc")) {
            // The body is "latitude__longitude__address"; missing parts become "" through partAt.
            String[] tmp = (txt == null) ? new String[0] : txt.trim().split("__");
            m.location           = new AttachLocationTable();
            m.location.latitude  = partAt(tmp, 0);
            m.location.longitude = partAt(tmp, 1);
            m.location.address   = partAt(tmp, 2);
            m.location.save();
            _player.lastmessage       = m;
            _player.save();
        } else if(typ.equalsIgnoreCase("text") || typ.equalsIgnoreCase("sticker")) {
            // Text and sticker share the same text field. Any other subject saves a row with no
            // payload and leaves the player's lastmessage unchanged.
            m.text = txt;
            _player.lastmessage       = m;
            _player.save();
        }

        m.save();
        // Clears the per-call player so it is not carried into the next store call on this path.
        _player = null;

        // Open screens receive the new row ID and can load it from the database.
        if(isActive)
            broadcastMessage("message-event", m.id+"");

        return true;
    }

    /**
     *  Persist messages sent by the me
     * @param player
     * @param typ
     * @param txt
     * @param isActive
     * @return
     */
    public int storeSent(String player, String typ, String txt, boolean isActive){

        // Returns -1 both for a missing subject and for doodles, since neither creates a Messages
        // row.
        if(typ == null) {
            return -1;
        } else if(typ.equalsIgnoreCase("doodle")) {
                // An active chat only broadcasts the doodle; an inactive one only saves it.
                if(isActive) {
                    broadcastMessage("doodle-event",txt);
                } else {
                    String[] t = txt.split(" ");
                    DoodleTable dtable = new DoodleTable();
                    dtable.type = "doodle";
                    dtable.event = txt;
                    dtable.player = player;
                    try {
                        // The canvas ID is the fourth space-separated token, for example 7 in "a b
                        // c 7". A parse failure or a short body leaves the default.
                        dtable.canvas_id = Integer.parseInt(t[3]);
                    } catch (Exception e) {
                    }
                    dtable.save();
                }
            return -1;
        } else {
	        String myuser = myaccount.getUserName();
	        
	        
	        Messages m = new Messages();
	        m.receiver      =  player;
	        m.sender        =  myuser;
	        // Sent rows hold the own username in player, while receiver holds the peer, the
	        // reverse of received rows.
	        m.player        =  myuser;
	        m.read          =  0;
	        //by default messages will not be delivered
	        //until it is confirmed by the server
	        m.delivered   =  1;	        
	        // Local send time in epoch milliseconds as a string, the same format store uses.
	        m.time = System.currentTimeMillis()+"";
	        m.type 					=  typ;
	        
	        if(typ.equalsIgnoreCase("contact")) {
	            String name = "";
	            String number = "";
	            String email = "";
	            
	            
	            // Parsing the contact attributes NAME-_-NUMBER-_-EMAIL
	            try {
	                String tmp[] = txt.split("-_-");
	                
	                try {
	                    name  = tmp[0];
	                } catch(Exception e) {
	                    
	                }
	                
	                try {
	                    number = tmp[1];
	                    
	                } catch(Exception e) {
	                }
	                
	                try {
	                    email   = tmp[2];
	                    
	                } catch(Exception e) {
	                }
	            } catch(Exception e) {
	            }
	            
	            m.contacts				= new AttachContactsTable();
	            m.contacts.NAME			= name;
	            m.contacts.EMAIL		= email;
	            m.contacts.NUMBER		= number;
	            m.contacts.save();
	        } else if(typ.equalsIgnoreCase("loc")) {
	            // Indexed directly, so the body is expected to hold all three parts
	            // "latitude__longitude__address".
	            String[] tmp         = txt.trim().split("__");
	            m.location           = new AttachLocationTable();
	            m.location.latitude  = tmp[0];
	            m.location.longitude = tmp[1];
	            m.location.address   = tmp[2];
	            m.location.save();
	        } else if(typ.equalsIgnoreCase("text") || typ.equalsIgnoreCase("sticker")) {
	            m.text = txt;
	        }
	        m.save();
	        
	
	        // Open screens receive the new row ID so they can show the sent message.
	        if(isActive)
	            broadcastMessage("message-event", m.id+"");
	
	        // The caller gets the saved row's ID.
	        return m.id;
        }
    }
}
