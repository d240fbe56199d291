/*
 * Helper an Activity uses to start ActivityService and to check whether it is among the device's
 * running services.
 */
package org.jalronor.services;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;

public class MyService {
	Activity activity;
	static String _username = null;
	static String _password = null;
	
	
	public MyService(Activity activity) {
		this.activity = activity;
	}

	public void startMyService() {
		try{
			
		Intent intent = new Intent(activity, ActivityService.class);
		activity.startService(intent);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	public boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service. Full class names are compared, and
		// false is returned when none matches.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (ActivityService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
