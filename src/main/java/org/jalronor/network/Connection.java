/*
 * Builds and logs in an XMPP TCP connection from the stored account and from a server address and
 * port kept in shared preferences. After login it registers listeners for chats, delivery
 * receipts, roster subscriptions and connection state. Connection state goes to one
 * OnConnetionClosedListener as true for connected and false for closed or failed. Receipt ids are
 * queued in the static msg_ids list, and a worker thread marks the matching stored messages and
 * broadcasts a local "message-event" intent for each. A constructor call must come before any
 * static getter or setter, because it sets the static context and preferences.
 */
package org.jalronor.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.roscopeco.ormdroid.Entity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jalronor.data.Messages;
import org.jalronor.model.MyAccount;
import org.jalronor.tapurtupur.R;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.offline.OfflineMessageManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;

public class Connection {

    public static final String ip_key = "ip";
    public static final String number_key = "reg_user_number";
    public static final String port_key = "port";
    /**
     * Static and replaced by each constructor call, so the static getters read the context and
     * preferences of the most recently built Connection and cannot be used before one is built.
     */
    static Context context;
    private static SharedPreferences mPrefs;
    /**
     * Guarded by the lock of msg_ids. It is set when a receipt starts an updater thread and
     * cleared by that thread when it finds the list empty.
     */
    public static boolean is_status_updating = false;
    /**
     * Holds pending receipt ids in arrival order. Receipt callbacks append to it, and only the
     * updater thread reads and removes the head.
     */
    public static List<String> msg_ids = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Receives true for connected or reconnected and false for closed, failed or login errors. It
     * must be set before connect, since connect and the connection listeners call it directly.
     */
    OnConnetionClosedListener onConnectionClosedListener;
    String hostname = null;
    String _username = null;
    String _password = null;
    AbstractXMPPConnection connection = null;
    int port;
    String ip;

    public void setOnConnetionClosedListener(OnConnetionClosedListener listener) {
        onConnectionClosedListener = listener;
    }

    public Connection(Context c) {
        context = c;
        hostname = c.getResources().getString(R.string.ip);

        // Load preferences
        mPrefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        // Smack keeps these mechanism lists process-wide, so every later connection skips
        // DIGEST-MD5 and may offer PLAIN. SecurityMode.required below makes the connection fail
        // unless TLS is negotiated.
        SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");
        SASLAuthentication.unBlacklistSASLMechanism("PLAIN");
    }

    /**
     * When the stored credentials are missing, this returns the current field, which is null on a
     * first call. Otherwise it builds a new connection, connects, logs in and registers listeners.
     * On failure the listener gets false and the new, not logged-in object is still returned, so a
     * non-null result does not mean logged in.
     */
    public AbstractXMPPConnection connect() {
        MyAccount account = new MyAccount(context);
        _username = account.getUserName();
        _password = account.getPassword();

        if (_username == null || _password == null) {
            return connection;
        }
        XMPPTCPConnectionConfiguration mConfig;
        try {
            ip = Connection.getIp();
            port = Connection.getPort();
            Log.d("mds", "Trying to login with IP:" + ip + " Port:" + port);
            mConfig = XMPPTCPConnectionConfiguration
                    .builder()
                    .setSecurityMode(
                            ConnectionConfiguration.SecurityMode.required)
                    .setSendPresence(true)
                    .setUsernameAndPassword(_username, _password)
                    .setServiceName("AT3")
                    .setHost(ip)
                    .setPort(port).build();

            // connect must finish before login. Either call can throw into the catches below,
            // which skips registerListeners.
            connection = new XMPPTCPConnection(mConfig);
            connection.connect();
            connection.login();

            // The offline message count is only logged; offline messages are not fetched here. A
            // server without the count (XEP-0013), or no reply, leaves the login standing.
            OfflineMessageManager offlineMessageManager = new OfflineMessageManager(connection);
            try {
                Log.d("offline_message", "Mesage Count:" + offlineMessageManager.getMessageCount());
            } catch (XMPPException | SmackException e) {
                e.printStackTrace();
            }

            registerListeners();

        } catch (XMPPException e) {
            e.printStackTrace();
            onConnectionClosedListener.OnConnectionClosed(false);
        } catch (SmackException e) {
            e.printStackTrace();
            onConnectionClosedListener.OnConnectionClosed(false);
        } catch (IOException e) {
            e.printStackTrace();
            onConnectionClosedListener.OnConnectionClosed(false);
        }

        return connection;
    }

    /**
     * Called once per successful connect, each time on a newly built connection, so listener sets
     * never stack on one connection object.
     */
    private void registerListeners() {
        ChatManager chatmanager = ChatManager.getInstanceFor(connection);
        chatmanager.addChatListener(new ChatManagerListener() {

            @Override
            public void chatCreated(Chat chat, boolean createdLocally) {
                Log.d("mapTest", "Got: " + chat.toString());
                // Only chats opened by the remote side get a message listener, and that listener
                // only logs.
                if (!createdLocally) {
                    chat.addMessageListener(new ChatMessageListener() {
                        @Override
                        public void processMessage(Chat chat, Message message) {
                            Log.d("mapTest", "Got: " + message.toString());
                        }
                    });
                }
            }
        });

        DeliveryReceiptManager receiptManager = DeliveryReceiptManager.getInstanceFor(connection);
        receiptManager
                .addReceiptReceivedListener(new ReceiptReceivedListener() {
                    @Override
                    public void onReceiptReceived(String fromJid, String toJid,
                                                  String receiptId, Stanza pr) {

                        // Receipt ids queue here and are drained in arrival order by one updater
                        // thread; a new thread starts only while none is marked running. Both
                        // sides hold the list's lock to test and set the mark.
                        synchronized (msg_ids) {
                            msg_ids.add(receiptId);
                            if(!is_status_updating) {
                                is_status_updating = true;
                                new AsyncMsgStatusUpdater();
                            }
                        }

                        Log.d("mds", fromJid+", "+toJid+", "+receiptId);
                    }
                });

        Roster roster = Roster.getInstanceFor(connection);
        // Every incoming subscription request is accepted without asking the user.
        roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);

        // Added after login, so the first connect and authenticate events have already passed;
        // these callbacks report later closes and reconnects.
        connection.addConnectionListener(new ConnectionListener() {

            @Override
            public void connected(XMPPConnection connection) {
                Log.d("connection", "connected");
                onConnectionClosedListener.OnConnectionClosed(true);
            }

            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {
                Log.d("connection", "authenticated");
            }

            @Override
            public void connectionClosed() {
                Log.d("connection", "connection closed");
                onConnectionClosedListener.OnConnectionClosed(false);
            }

            @Override
            public void connectionClosedOnError(Exception arg0) {
                Log.d("connection", "connection closed on error");
                onConnectionClosedListener.OnConnectionClosed(false);
            }

            @Override
            public void reconnectionSuccessful() {
                Log.d("connection", "Reconnection successful");
                onConnectionClosedListener.OnConnectionClosed(true);
            }

            @Override
            public void reconnectingIn(int arg0) {
                Log.d("connection", "Reconnecting");
            }

            @Override
            public void reconnectionFailed(Exception arg0) {
                Log.d("connection", "Reconnection failed");
                onConnectionClosedListener.OnConnectionClosed(false);
            }

        });

    }

    public interface OnConnetionClosedListener {
        void OnConnectionClosed(boolean connected);
    }

    /**
     * apply writes in the background. The new value takes effect from the next connect, not on a
     * live connection.
     */
    public static void setPort(int p) {
        mPrefs.edit().putInt(port_key,p).apply();
    }

    public static int getPort() {
        // 5222 is returned when no port has been stored.
        return mPrefs.getInt(port_key, 5222);
    }

    public static String getIp() {
        // Falls back to the same resource the constructor reads into hostname.
        return mPrefs.getString(ip_key, context.getResources().getString(R.string.ip));
    }

    public static void setIp(String i) {
        mPrefs.edit().putString(ip_key, i).apply();

    }

    public static String getUserNumber(){
        return mPrefs.getString(number_key,"");
    }

    /**
     * Reaches only receivers registered with LocalBroadcastManager in this process; the body
     * travels in the "message" extra.
     */
    private void broadcastMessage(String str, String body) {
        Intent intent = new Intent(str);
        // You can also include some extra data.
        intent.putExtra("message", body);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Starts itself from its constructor, so creating one is enough to run it.
     */
    private class AsyncMsgStatusUpdater extends Thread implements Runnable{

        public AsyncMsgStatusUpdater(){
            start();
        }

        @Override
        public void run() {
            while(true){
                // The mark drops together with the last id, so an id added after it starts a new
                // thread.
                synchronized (msg_ids) {
                    if(msg_ids.isEmpty()) {
                        is_status_updating = false;
                        break;
                    }
                }
                // The head is read outside the lock, which holds up because only this thread
                // removes ids, so appends cannot change the head. For receipts "a" then "b", the
                // row for a is updated, then the row for b, then the empty check ends the loop.
                Messages msg = Entity.query(Messages.class).where("packetID = "+DatabaseUtils.sqlEscapeString(msg_ids.get(0))).execute();
                // A receipt with no matching stored message is still removed below, with no save
                // and no broadcast.
                if(msg!=null){
                    // Sets delivered to 2, then broadcasts "message-event" with the receipt id as
                    // its body.
                    msg.delivered = 2;
                    msg.save();
                    broadcastMessage("message-event",msg_ids.get(0));
                }
                msg_ids.remove(0);
                Log.d("mds","is in message sending loop");
            }
        }
    }
}
