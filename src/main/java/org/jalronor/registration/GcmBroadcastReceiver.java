/*
 * Forwards every broadcast it receives to GcmIntentService in this package. It starts the service
 * through startWakefulService, so the device stays awake until that service calls
 * completeWakefulIntent.
 */
package org.jalronor.registration;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM pushes (com.google.android.c2dm.intent.RECEIVE) and hands them to GcmIntentService
 * while holding a wake lock; the service releases it with completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		// The incoming intent is reused with an explicit component, so the service receives the
		// push's extras as they arrived.
		startWakefulService(context, intent.setComponent(comp));
		// A result code only means something for an ordered broadcast, so one is set only in that
		// case.
		if (isOrderedBroadcast())
			setResultCode(Activity.RESULT_OK);
	}
}
