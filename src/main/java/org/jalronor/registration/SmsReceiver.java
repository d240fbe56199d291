/*
 * Pulls a six-digit verification code out of an incoming SMS and posts it to the handler given at
 * construction, as a Message with what 0 and the code string as obj. All PDUs of the broadcast are
 * joined into one body first, so a code in a multi-part message is still found. Only the first
 * match is sent; an SMS without a match posts nothing.
 */
package org.jalronor.registration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registered by RegistrationActivity for SMS_RECEIVED. Takes the 6-digit verification code out of
 * an incoming SMS and hands it to the activity's handler as msg.obj.
 */
public class SmsReceiver extends BroadcastReceiver {
	/**
	 * The lookarounds reject a digit on either side, so "code 123456." matches "123456", while a
	 * seven-digit run such as "1234567" gives no match.
	 */
	private static final Pattern CODE_PATTERN = Pattern.compile("(?<!\\d)(\\d{6})(?!\\d)");
	private Handler handler;

	public SmsReceiver(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null)
			return;
		Object[] pdus = (Object[]) extras.get("pdus");
		if (pdus == null)
			return;
		String format = extras.getString("format");
		// a long SMS arrives in several parts
		StringBuilder body = new StringBuilder();
		for (Object pdu : pdus) {
			SmsMessage sms;
			// From Android M on, a PDU is parsed with the broadcast's "format" extra (3GPP or
			// 3GPP2); earlier versions use the one-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				sms = SmsMessage.createFromPdu((byte[]) pdu, format);
			else
				sms = SmsMessage.createFromPdu((byte[]) pdu);
			if (sms != null && sms.getMessageBody() != null)
				body.append(sms.getMessageBody());
		}
		// The match runs on the joined body, so a code that was split across two message parts is
		// still found.
		Matcher m = CODE_PATTERN.matcher(body);
		if (m.find()) {
			Log.d(RegistrationActivity.log_tag, "Verification code received by SMS");
			handler.obtainMessage(0, m.group(1)).sendToTarget();
		}
	}
}
