/*
 * Holds one shared Smack connection and message listener for the whole process.
 */
package org.jalronor.defines;

import org.jalronor.network.MyNewMessageListener;
import org.jivesoftware.smack.AbstractXMPPConnection;

public class Xmpp {

    public static AbstractXMPPConnection connection;
    public static MyNewMessageListener messageListener;
    

    /**
     * Returns true only when a connection is set and authenticated.
     */
    public synchronized static boolean isConnected() {
        if (connection != null) {
           return connection.isAuthenticated();
        }
        return false;
    }
}
