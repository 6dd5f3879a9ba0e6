/*
 * Boots the app under Robolectric before each test, the way a launcher would: the activity named
 * by the manifest starts first, then the service that activity asked for. It keeps handles to the
 * application, the "pref" preferences, both controllers and both objects for the tests. The
 * notification helpers idle the main looper first, so work posted to the main thread is done
 * before a notification is read.
 */
package com.chat.mylivechatconsole;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Starts the app as its host does: the manifest's launcher activity, then the service it asked for. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	Application app;
	SharedPreferences pref;
	ActivityController<MainActivity> activityController;
	MainActivity activity;
	Intent serviceIntent;
	ServiceController<MlcService> serviceController;
	MlcService service;

	@Before
	public void launchApp() throws Exception {
		// Static fields can outlive a test, so they are cleared; otherwise the new activity and
		// service would find an earlier test's objects.
		MainActivity.Instance = null;
		MlcService.Instance = null;
		app = RuntimeEnvironment.getApplication();
		pref = app.getSharedPreferences("pref", Context.MODE_PRIVATE);
		activity = launch();
		// Takes the intent the activity passed to startService during setup, since Robolectric
		// does not start services itself.
		serviceIntent = shadowOf(app).getNextStartedService();
		serviceController = Robolectric.buildService(MlcService.class, serviceIntent).create().startCommand(0, 1);
		service = serviceController.get();
	}

	@SuppressWarnings("unchecked")
	MainActivity launch() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<MainActivity> main = (Class<MainActivity>) Class.forName(launcher.getComponent().getClassName());
		activityController = Robolectric.buildActivity(main, launcher).setup();
		return activityController.get();
	}

	@After
	public void stopApp() {
		// A test may have destroyed this service already, which clears Instance, so only a
		// still-registered service is destroyed here.
		if (MlcService.Instance == service)
			serviceController.destroy();
	}

	void screenOff() {
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	NotificationManager notifications() {
		idle();
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	Notification notification(int id) {
		return shadowOf(notifications()).getNotification(id);
	}

	/** The text of notify_msg as notify_view shows it, or null when nothing is shown under the id. */
	String shown(int id) {
		Notification n = notification(id);
		if (n == null)
			return null;
		// Inflates the notification's RemoteViews to read the text as it would be drawn.
		View view = n.contentView.apply(app, null);
		return ((TextView) view.findViewById(R.id.notify_msg)).getText().toString();
	}
}
