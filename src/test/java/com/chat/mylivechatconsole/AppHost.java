/*
 * Runs the launched app until stopped by the clock, applying pref.* system properties as settings
 * and printing the page URL and every new notification on ids 1 and 2.
 */
package com.chat.mylivechatconsole;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Runs the app in Robolectric as its host for -Dseconds, printing what it shows. Not part of the test run:
 * mvn -q test -Dtest=AppHost -Dseconds=60 -Dscreen=off -Dpref.NAME=VALUE ...
 */
public class AppHost extends AppTestBase {

	@Test
	public void run() throws Exception {
		System.out.println("page: " + shadowOf(activity.appView).getLastLoadedUrl());
		for (String name : new TreeSet<>(System.getProperties().stringPropertyNames()))
			if (name.startsWith("pref."))
				activity.SetSetting(name.substring(5), System.getProperty(name));
		if ("off".equals(System.getProperty("screen")))
			screenOff();
		Map<Integer, Notification> printed = new HashMap<>();
		// Counts 100 ms ticks, so the default of 60 seconds gives 600 ticks.
		long end = Long.getLong("seconds", 60) * 10;
		for (long tick = 0; tick < end; tick++) {
			for (int id = 1; id <= 2; id++) {
				Notification n = notification(id);
				// put returns the previous object, so a notification is printed only when a
				// different object is posted under its id.
				if (n != null && printed.put(id, n) != n)
					System.out.println("notification " + id + ": " + shown(id));
			}
			Thread.sleep(100);
		}
	}
}
