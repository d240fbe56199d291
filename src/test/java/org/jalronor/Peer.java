/*
 * Creates a second, real chat account for tests and talks to the server as that account. The
 * constructor registers a random number, reads the SMS sent to it, extracts the six-digit code and
 * trades it for a password. login() then opens an unencrypted XMPP connection with those
 * credentials and queues every incoming chat message, which next() takes with a timeout. send()
 * and next() only work after login(), and close() ends the connection.
 */
package org.jalronor;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.json.JSONObject;

import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The other phone: an account made on the back end as the app makes it, driven by Smack. */
public class Peer {
	private static final Random RANDOM = new Random();
	public final String number;
	public final String password;
	public XMPPTCPConnection connection;
	/**
	 * Filled from Smack's listener threads; the blocking queue lets the test thread wait for a
	 * message.
	 */
	public final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<>();

	/** A fresh, valid Bangladeshi mobile number. */
	public static String newNumber() {
		// nextInt gives 0 to 99,999,999 and %08d pads to eight digits, so 42 becomes
		// "+8801700000042" and every number has the same length; two peers can collide, though
		// rarely.
		return String.format("+88017%08d", RANDOM.nextInt(100000000));
	}

	public Peer() throws Exception {
		number = newNumber();
		Servers.post("http://server.example/register", "number", number);
		String sms = Servers.smsTo(number);
		// The greedy leading ".*" makes the group capture the last run of six digits in the SMS;
		// with no six digits the whole SMS text is sent unchanged.
		String reply = Servers.post("http://server.example/verifyUser", "number", number, "code",
				sms.replaceAll(".*(\\d{6}).*", "$1"));
		password = new JSONObject(reply).getString("password");
	}

	public Peer login() throws Exception {
		connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
				.setUsernameAndPassword(number, password).setServiceName("at3").setHost("at3")
				.setResource("peer").build());
		// Registered before connect() and login(), so a chat the other side opens right after
		// login is not missed.
		ChatManager.getInstanceFor(connection).addChatListener(new ChatManagerListener() {
			@Override
			public void chatCreated(org.jivesoftware.smack.chat.Chat chat, boolean createdLocally) {
				chat.addMessageListener((c, m) -> received.add(m));
			}
		});
		connection.connect();
		connection.login();
		return this;
	}

	/** Sends a message as the app does: subject = type, body, "time" property. */
	public void send(String toNumber, String type, String body) throws Exception {
		// The address uses the same "at3" service name that login() sets.
		Message m = new Message(toNumber + "@at3", Message.Type.chat);
		m.setSubject(type);
		m.setBody(body);
		// Epoch milliseconds as a decimal string.
		JivePropertiesManager.addProperty(m, "time", System.currentTimeMillis() + "");
		connection.sendStanza(m);
	}

	public Message next(int seconds) throws InterruptedException {
		// Returns null if nothing arrives within the given seconds.
		return received.poll(seconds, TimeUnit.SECONDS);
	}

	public void close() {
		// Lets tearDown call close() for a peer whose login() never ran.
		if (connection != null)
			connection.disconnect();
	}
}
