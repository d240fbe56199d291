/*
 * register makes a random id on the device and keeps it, where the real register asks Google's
 * servers and can fail with IOException.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging (not served by any registry), written
 * from this project's calls. register() gives a random id made once and kept in the app's
 * preferences; pushes arrive as the com.google.android.c2dm.intent.RECEIVE broadcast.
 */
public class GoogleCloudMessaging {

	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** The same id on every call for the same sender, until the app's data is cleared. */
	public String register(String... senderIds) throws IOException {
		SharedPreferences prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
		String key = "registration_id_" + TextUtils.join(",", senderIds);
		String id = prefs.getString(key, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(key, id).commit();
		}
		return id;
	}

	/**
	 * "gcm" for a pushed message, or the intent's "message_type" extra when it names another kind;
	 * null for an intent that is not a push.
	 */
	public String getMessageType(Intent intent) {
		if (!RECEIVE.equals(intent.getAction()))
			return null;
		String type = intent.getStringExtra("message_type");
		return type == null ? "gcm" : type;
	}
}
