/*
 * Starts MasterService whenever a broadcast reaches this receiver, so the background service runs
 * without the user opening the app.
 */
package org.jalronor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.jalronor.services.MasterService;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, MasterService.class);
		context.startService(service);
	}
}
