/*
 * Runs a service that logs in through SmackManager when there is no connection, resends
 * undelivered texts once connected, and then polls the shared connection every 25 seconds. When
 * the connection is gone, it stops and then starts itself again, so each loss leads to a new login
 * attempt. It also schedules its own restart when its task is removed.
 */
package org.jalronor.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.roscopeco.ormdroid.Entity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.jalronor.data.Messages;
import org.jalronor.defines.Xmpp;
import org.jalronor.network.MessageDeliveryService;
import org.jalronor.network.SmackManager;
import org.jalronor.tapurtupur.R;

public class MasterService extends Service {

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Log.d("connection", "Started at "+getTime());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Logs in only when there is no live connection; a failed login falls through to a
				// 25 s wait before the poll below.
				if (!Xmpp.isConnected()) {
					SmackManager.login(getApplicationContext());
				}
                if(Xmpp.isConnected()){
                	sendUnsentTexts();
                }else{
                	try {
						Thread.sleep(25000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                }
				// Keeps this thread busy for as long as the link stays up, logging once per 25 s
				// tick.
				while (Xmpp.isConnected()) {
					Log.d("connection", "Still working at "+getTime());
					try {
						Thread.sleep(25000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// Stopping and then starting again makes onStartCommand run anew, which retries
				// the login.
				stopSelf();
				Log.d("connection", "Stopped at "+getTime());
				startService(new Intent(getApplicationContext(), MasterService.class));
			}
		}).start();
	
		
		return super.onStartCommand(intent, flags, 1);
	}

	private String getTime() {
		// A new formatter is built on each call, using the device's local time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(new Date(System.currentTimeMillis()));// current time
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; any bind attempt throws.
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// The same one-second, one-shot restart as in ActivityService, scheduled when the task is
		// removed.
		Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
		restartServiceIntent.setPackage(getPackageName());
		PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent,
				PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
		super.onTaskRemoved(rootIntent);
	}
	private void sendUnsentTexts() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				MessageDeliveryService mds = new MessageDeliveryService(getApplicationContext());
				// Same rule and lock as ActivityService: a failed send is saved with delivered 0 and
				// retried on the next run.
				synchronized (ActivityService.class) {
				List<Messages> unsent = Entity.query(Messages.class).where("type = 'text' and delivered = '0'").executeMulti();
				for(Messages m:unsent){
					try {
						mds.sendMessage(m.receiver+"@"+getResources().getString(R.string.ip), m.type, m.text, m,true);
						m.delivered = 1;
					} catch (Exception e) {
						m.delivered = 0;
					} finally{
						m.save();
					}
				}
				}
			}
		}).start();
		
	}

}
