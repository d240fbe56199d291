/*
 * Connects to an XMPP server over TCP with TLS required and keeps the app's local database
 * (players, messages, profiles) in step with what the server reports. login reads the credentials
 * from MyAccount and the host and port from shared preferences, then installs ping, reconnection
 * and incoming-chat handling before authenticating. After a successful login it hands off to
 * registerListeners, which wires delivery receipts, roster presence, group rooms, connection
 * events and vCard loading. State is shared through the static mConnection, Xmpp.connection and
 * Xmpp.messageListener, plus the receipt queue msg_ids and its is_status_updating flag. Results
 * reach the UI only as local broadcasts: "connected", "message-event" and "presence".
 */
package org.jalronor.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jalronor.data.Messages;
import org.jalronor.data.Player;
import org.jalronor.data.Profile;
import org.jalronor.defines.Xmpp;
import org.jalronor.model.MyAccount;
import org.jalronor.services.ActivityService;
import org.jalronor.tapurtupur.R;
import org.jalronor.views.ScaledBitmap;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class SmackManager {

    private static final String LOG_TAG = "smack_test";
    /**
     * Preference key for overriding the server host; getIp falls back to R.string.ip when it is
     * absent.
     */
    public static final String ip_key = "ip";
    /**
     * Preference key for overriding the server port; getPort falls back to 5222 when it is absent.
     */
    public static final String port_key = "port";
    /**
     * Replaced on every login call and assigned before connect, so it is non-null even when that
     * login failed; Xmpp.connection is only set after success.
     */
    public static AbstractXMPPConnection mConnection;
    /**
     * True while the main-thread loop in the receipt handler is draining msg_ids; a runnable that
     * finds it set only enqueues its id.
     */
    public static boolean is_status_updating = false;
    /**
     * FIFO of delivery-receipt ids whose Messages rows still need marking; only touched from
     * runnables posted to the main looper.
     */
    public static List<String> msg_ids = new ArrayList<String>();

    /**
     * Blocks the calling thread through connect and login; Smack, IO and XMPP exceptions are
     * logged and swallowed, so on failure nothing is broadcast and registerListeners never runs.
     */
    public static void login(final Context context) {
        // Connect using AbstractXMPPConnection
        MyAccount myAccount = new MyAccount(context);
        // These SASL settings are static and apply to every Smack connection in the process:
        // DIGEST-MD5 is excluded and PLAIN is allowed, so the password is offered as PLAIN over
        // the required TLS.
        SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");
        SASLAuthentication.unBlacklistSASLMechanism("PLAIN");

        // The service name "AT3" is the XMPP domain, while host and port only choose the socket;
        // connecting gives up after 15000 ms, and presence is sent automatically on login.
        XMPPTCPConnectionConfiguration mConfig = XMPPTCPConnectionConfiguration.builder()
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).setSendPresence(true)
                .setUsernameAndPassword(myAccount.getUserName(), myAccount.getPassword())
                .setResource(null).setServiceName("AT3")
                .setConnectTimeout(15000)
                .setHost(getIp(context)).setPort(getPort(context)).build();
        mConnection = new XMPPTCPConnection(mConfig);
        // Each request that waits for a reply, such as the login steps and the vCard loads below,
        // fails after 10 seconds.
        mConnection.setPacketReplyTimeout(10000);

        try {
            mConnection.connect();
            // Pings every 600 seconds (ten minutes); a failed ping is only logged with a timestamp
            // and does not close the connection here.
            PingManager.getInstanceFor(mConnection).setPingInterval(600);
            PingManager.getInstanceFor(mConnection).registerPingFailedListener(new PingFailedListener() {
                @Override
                public void pingFailed() {
                    String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
                    Log.d("connection", "Ping failed at " + timeStamp);
                }
            });
            // A successful automatic reconnect reaches reconnectionSuccessful, but only after
            // registerListeners has attached that listener.
            ReconnectionManager.getInstanceFor(mConnection).enableAutomaticReconnection();
            // Offline messages arrive right after the login presence: listen before login.
            final ChatManager mChatManager = ChatManager.getInstanceFor(SmackManager.mConnection);
            mChatManager.addChatListener(new ChatManagerListener() {
                @Override
                public void chatCreated(Chat chat, boolean createdLocally) {
                    // Chats opened by this side are skipped; every remote chat gets the one shared
                    // listener, created lazily and reused by group rooms too.
                    if (!createdLocally) {
                        Log.d(LOG_TAG, "Incoming Msg=>" + chat.toString());
                        if (Xmpp.messageListener == null)
                            Xmpp.messageListener = new MyNewMessageListener(context);
                        chat.addMessageListener(Xmpp.messageListener);
                    }
                }
            });
            // The chat listener above must already be attached here, since messages can arrive as
            // soon as login completes.
            mConnection.login();
            Xmpp.connection = mConnection;
            registerListeners(context);
            broadcastMessage(context, "my-event", "connected");
        } catch (SmackException e) {
            e.printStackTrace();
            Log.d("exceptions", "In Smack Exception");
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("exceptions", "In IO Exception");
        } catch (XMPPException e) {
            e.printStackTrace();
            Log.d("exceptions", "In Xmpp Exception");
        }
    }

    /** The room of a group; its messages go to the message listener, as chat messages do. */
    public static MultiUserChat getGroupChat(Context context, String group) {
        if (Xmpp.messageListener == null)
            Xmpp.messageListener = new MyNewMessageListener(context);
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(mConnection)
                .getMultiUserChat(group + "@" + context.getResources().getString(R.string.groupip));
        muc.addMessageListener(Xmpp.messageListener);
        return muc;
    }

    /** Joins the room of a group with the own user name as nickname. */
    public static void joinGroup(Context context, String group) {
        // Any failure, including not being connected, is printed and ignored, so callers get no
        // signal that the join failed.
        try {
            getGroupChat(context, group).join(new MyAccount(context).getUserName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logout() {
        // Disconnects only the connection published by a successful login.
        if (Xmpp.connection != null) Xmpp.connection.disconnect();
    }

    /**
     * Runs once after login, in order: receipts, roster snapshot into the database, group joins,
     * connection and roster listeners, then one blocking vCard load per friend.
     */
    private static void registerListeners(final Context context) {
        DeliveryReceiptManager.getInstanceFor(mConnection).addReceiptReceivedListener(new ReceiptReceivedListener() {
            @Override
            public void onReceiptReceived(String fromJid, String toJid, final String receiptId, Stanza receipt) {
                Log.d(LOG_TAG, "Delivery receipt From:" + fromJid + " To:" + toJid + " Id:" + receiptId);
                // on the main thread, once the chat that sent the message there has stored it
                new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
                msg_ids.add(receiptId);
                if (!is_status_updating) {
                    is_status_updating = true;
                    while (!msg_ids.isEmpty()) {
                        // Looks up the message by packetID; a match gets delivered = 2 (receipt
                        // seen, where 1 means sent) and a broadcast carrying the id, while an
                        // unmatched id is dropped with no retry.
                        Messages ms = Entity.query(Messages.class).where(Query.eql("packetID", msg_ids.get(0))).execute();
                        if (ms != null) {
                            ms.delivered = 2;
                            ms.save();
                            broadcastMessage(context, "message-event", msg_ids.get(0));
                        }
                        msg_ids.remove(0);
                        Log.d("mds", "is in message sending loop");
                    }
                    is_status_updating = false;
                }
                }});
            }
        });

        try {
            // Blocks this thread for 500 ms before the roster is read; an interrupt only cuts the
            // pause short.
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        for(RosterEntry entry : Roster.getInstanceFor(mConnection).getEntries()) {
            String type = entry.getType().name();
            // Entries with subscription type "none" are skipped; for "ann@host" the stored name is
            // "ann" and the presence is its type as text, e.g. "available".
            if (!type.equalsIgnoreCase("none")) {
                String _uname = entry.getUser();
                _uname = _uname.substring(0, _uname.indexOf("@"));
                Presence presence = Roster.getInstanceFor(mConnection).getPresence(entry.getUser());
                Log.d("Presence updated:", _uname + " " + presence);
                Player player = Entity.query(Player.class).where(Query.eql("player_name", _uname)).execute();
                if (player == null) player = new Player();
                player.player_name = _uname;
                player.presence = presence.getType() + "";
                player.isGroup = false;
                player.save();
            }
        }

        // Groups come from the local table, not the server: every player stored with isGroup '1'
        // has its room joined.
        for (Player group : Entity.query(Player.class).where("isGroup = '1'").executeMulti())
            joinGroup(context, group.player_name);

        // Only reconnectionSuccessful acts; the other callbacks just log.
        mConnection.addConnectionListener(new ConnectionListener() {
            @Override
            public void connected(XMPPConnection connection) {
                Log.d("connection", "Connected");
            }

            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {
                Log.d("connection", "Authenticated");
            }

            @Override
            public void connectionClosed() {
                Log.d("connection", "Connection Closed");
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                Log.d("connection", "Connection Closed On Error");
            }

            @Override
            public void reconnectionSuccessful() {
                Log.d("connection", "Reconnection Successful");
                sendUnsentTexts(context);
            }

            @Override
            public void reconnectingIn(int seconds) {
                Log.d("connection", "Reconnecting In");
            }

            @Override
            public void reconnectionFailed(Exception e) {
                Log.d("connection", "Reconnection Failed");
            }
        });

        Roster mRoster = Roster.getInstanceFor(mConnection);
        // Roster changes other than presence are only logged.
        mRoster.addRosterListener(new RosterListener() {

            @Override
            public void entriesDeleted(Collection<String> addresses) {
                Log.d(LOG_TAG, "Entries deleted: " + addresses.toString());

            }

            @Override
            public void entriesAdded(Collection<String> addresses) {
                Log.d(LOG_TAG, "Entries added: " + addresses.toString());
            }

            @Override
            public void entriesUpdated(Collection<String> addresses) {
                Log.d(LOG_TAG, "Entries updated: " + addresses.toString());
            }

            @Override
            public void presenceChanged(Presence presence) {
                Log.d(LOG_TAG, "Presence changed: " + presence.getFrom() + "=>" + presence.getType());
                // The part before "@" is the player name; presence for players not already stored
                // is ignored.
                String[] tmp = presence.getFrom().split("@");
                Player player = Entity.query(Player.class).where(Query.eql("player_name", tmp[0])).execute();
                if (player != null) {
                    player.presence = presence.getType() + "";
                    player.save();
                    // The broadcast payload is the type then the name, e.g. "unavailable ann".
                    broadcastMessage(context, "presence", presence.getType() + " " + player.player_name);
                }
            }

        });

        try {
            // Each friend's vCard is a separate blocking request that can wait up to the 10-second
            // reply timeout, so many friends make this loop slow.
            List<Player> friends = Entity.query(Player.class).where("isGroup = '0'").executeMulti();
            for (int f = 0; f < friends.size(); f++) {
                try {
                    VCard vcard = VCardManager.getInstanceFor(SmackManager.mConnection).loadVCard(friends.get(f).player_name
                            + "@" + context.getResources().getString(R.string.ip));
                    try {
                        // A missing or non-numeric field throws and is ignored, leaving the stored
                        // value unchanged.
                        friends.get(f).density = Integer.parseInt(vcard.getField("DENSITY"));
                    } catch (Exception n) {
                    }
                    try {
                        friends.get(f).height = Integer.parseInt(vcard.getField("HEIGHT"));
                    } catch (Exception n) {
                    }
                    try {
                        friends.get(f).width = Integer.parseInt(vcard.getField("WIDTH"));
                    } catch (Exception n) {
                    }
                    try {
                        if (friends.get(f).profile == null)
                            friends.get(f).profile = new Profile();
                        Profile profile = friends.get(f).profile;
                        if (profile != null) {
                            // The profile fields are overwritten with whatever the vCard holds for
                            // each key.
                            profile.name = vcard.getField("NAME");
                            profile.aboutme = vcard.getField("ABOUT");
                            profile.work = vcard.getField("WORK");
                            profile.status = vcard.getField("STATUS");
                            profile.email = vcard.getField("EMAIL");
                            profile.number = vcard.getField("NUMBER");
                            profile.address = vcard.getField("ADDRESS");
                            profile.save();
                        }
                    } catch (Exception n) {
                    }
                    byte[] bytes = vcard.getAvatar();
                    if (bytes != null) {
                        File file = new File(context.getCacheDir() + "/" + friends.get(f).player_name + ".PNG");
                        FileOutputStream fOut = new FileOutputStream(file);
                        // The avatar is decoded and scaled to fit 75 by 75, then written as
                        // "<name>.PNG" in the cache directory; PNG is lossless, so the quality
                        // value 85 has no effect.
                        Bitmap bmp = ScaledBitmap.decodeBitmapFromByteArray(bytes, 75, 75);
                        try {
                            bmp.compress(Bitmap.CompressFormat.PNG, 85, fOut);
                            fOut.flush();
                        } finally {
                            fOut.close();
                        }
                        friends.get(f).avatar = file.getAbsolutePath();
                        // Recycling frees the bitmap's pixels once the file is written and the
                        // path stored.
                        bmp.recycle();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // keep what came in while the vCard loaded (a message, a presence)
                    Player now = Entity.query(Player.class).where(Query.eql("player_name", friends.get(f).player_name)).execute();
                    // Runs even when the vCard failed, so the player is still saved; if the row
                    // vanished meanwhile, nothing is written.
                    if (now != null) {
                        friends.get(f).lastmessage = now.lastmessage;
                        friends.get(f).presence = now.presence;
                        friends.get(f).save();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resends on a background thread so the reconnect callback returns at once; each row ends with
     * delivered = 1 if sendMessage returned and 0 if it threw, and is saved either way.
     */
    private static void sendUnsentTexts(final Context context) {
        //Send Unsent Texts
        new Thread(new Runnable() {
            @Override
            public void run() {
                MessageDeliveryService mds = new MessageDeliveryService(context);
                // the services' lock, so no two senders read the same undelivered rows
                synchronized (ActivityService.class) {
                List<Messages> unsent = Entity.query(Messages.class).where("type = 'text' and delivered = '0'").executeMulti();
                for (Messages m : unsent) {
                    try {
                        // The recipient domain always comes from R.string.ip, even when the
                        // preferences point the connection at another host.
                        mds.sendMessage(m.receiver + "@" + context.getResources().getString(R.string.ip), m.type, m.text, m, true);
                        m.delivered = 1;
                    } catch(Exception e){
                        m.delivered = 0;
                    } finally {
                        m.save();
                    }
                }
                }
            }
        }).start();
    }

    private static void broadcastMessage(Context context, String event, String message){
        // The event string is the intent action and the payload travels as the "message" extra,
        // delivered only within this app.
        Intent intent = new Intent(event);
        intent.putExtra("message", message);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static String getIp(Context context){
        // Preferences are stored in a private file named after the package.
        final SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(ip_key, context.getResources().getString(R.string.ip));
    }

    private static int getPort(Context context){
        final SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        // 5222 is the standard XMPP client port.
        return prefs.getInt(port_key, 5222);
    }

}
