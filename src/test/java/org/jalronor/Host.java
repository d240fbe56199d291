package org.jalronor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the Android host under Robolectric: runs the main looper, creates the activities and
 * services the app starts, keeps the activity stack (pause below, resume on finish).
 */
public class Host {
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	public Activity launch(Intent intent) {
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null && !below.get().isFinishing())
			below.pause();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(classOf(intent, Activity.class), intent).setup();
		if (below != null && !below.get().isFinishing())
			below.stop();
		stack.add(c);
		return c.get();
	}

	/** Runs the host for the given real time, handing on what the app starts. */
	public Activity run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			step();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		} while (System.currentTimeMillis() < end);
		step();
		return shown();
	}

	public void step() {
		ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
		for (int round = 0; round < 20; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = false;
			Intent i;
			while ((i = app.getNextStartedService()) != null) {
				busy = true;
				String name = i.getComponent().getClassName();
				ServiceController<? extends Service> s = services.get(name);
				if (s == null) {
					s = Robolectric.buildService(classOf(i, Service.class), i).create();
					services.put(name, s);
				}
				s.withIntent(i).startCommand(0, ++startId);
			}
			while ((i = app.getNextStartedActivity()) != null) {
				busy = true;
				launch(i);
			}
			while (!stack.isEmpty() && stack.get(stack.size() - 1).get().isFinishing()) {
				busy = true;
				stack.remove(stack.size() - 1).pause().stop().destroy();
				if (!stack.isEmpty())
					stack.get(stack.size() - 1).restart().resume();
			}
			if (!busy)
				return;
		}
	}

	public Activity shown() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	public void stopServices() {
		for (ServiceController<? extends Service> s : services.values())
			s.destroy();
		services.clear();
	}

	@SuppressWarnings("unchecked")
	private static <T> Class<? extends T> classOf(Intent intent, Class<T> base) {
		try {
			return (Class<? extends T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
