package com.garrator.tolink.Library;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps the open screens so the exit menu can close them all. Held weakly, so a screen that is
 * gone is not kept alive.
 */
public class MyApplication {
	private static MyApplication instance;
	private final Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

	private MyApplication() {
	}

	public static synchronized MyApplication getInstance() {
		if (instance == null)
			instance = new MyApplication();
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	// Finishes every registered screen that is still alive
	public void exit() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (!activity.isFinishing() && !activity.isDestroyed())
				activity.finish();
		}
		activities.clear();
	}
}
