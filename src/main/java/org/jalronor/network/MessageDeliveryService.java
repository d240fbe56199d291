/*
 * Sends one chat message over the shared XMPP connection with the given subject and body, a "time"
 * property holding the send time in milliseconds, and optionally a delivery-receipt request. When
 * a Messages record is passed, its packetID is set to the sent packet's ID and saved.
 */
package org.jalronor.network;

import android.content.Context;
import android.util.Log;

import org.jalronor.data.Messages;
import org.jalronor.defines.Xmpp;
import org.jalronor.model.MyAccount;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

public class MessageDeliveryService{
	
	private MyAccount myaccount;
	private Context context;
	
	public MessageDeliveryService(Context context) {
		this.context=context;
		myaccount=new MyAccount(context);
	}
	

	public void sendMessage(String to, String subject,String message,Messages msgs,boolean requestDeliveryReceipt) throws SmackException.NotConnectedException{
		
		// A null or blank recipient sends nothing and raises no error.
		if(to !=null && to.trim().length()>0){
		
		try {

			//Turn on the chat listener.
			if(Xmpp.messageListener==null)
				Xmpp.messageListener=new MyNewMessageListener(context);
			
			Chat chat = ChatManager.getInstanceFor(Xmpp.connection).createChat(to,
					Xmpp.messageListener);
			
			Message m=new Message(to, Message.Type.chat);

			m.setSubject(subject);
			m.setBody(message);
			
			JivePropertiesManager.addProperty(m, "time", System.currentTimeMillis()+"");
			
			if(requestDeliveryReceipt)
			m.addExtension(new DeliveryReceiptRequest());

			// The ID is read before sending so the saved record holds the same ID as the packet on
			// the wire.
			String tempPID=m.getPacketID();
			
			Log.d("mds","PID1:"+tempPID);
			
		    chat.sendMessage(m);
		    
			if(msgs!=null){
				
				msgs.packetID=tempPID;
				msgs.save();
				
				Log.d("mds","Sent:"+message+" PID:"+msgs.packetID);
			
			}
			} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
					throw new SmackException.NotConnectedException();
				}
		}
	}
}
