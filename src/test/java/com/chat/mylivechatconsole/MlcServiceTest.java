/*
 * Tests MlcService through the service AppTestBase started, calling its parsing and notification
 * methods directly or feeding it answers from a loopback HTTP server. Notification id 1 carries
 * important alerts and id 2 the ongoing status. Most tests stop the activity and validate the
 * login first, since otherwise the service shows nothing. Assertions read the notifications back
 * through shown() and notification(), which run the main looper before each read.
 */
package com.chat.mylivechatconsole;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

public class MlcServiceTest extends AppTestBase {

	@Test
	public void startListensForTheScreenAndASecondStartIsIgnored() {
		Thread polling = service.t;
		assertTrue(polling.isAlive());
		screenOff();
		assertFalse(service.ScreenIsOn);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertTrue(service.ScreenIsOn);
		// A repeated start command on the running service keeps its polling thread.
		serviceController.startCommand(0, 2);
		assertSame(polling, service.t);
		// A second service built while the first is registered stops itself without starting a
		// thread.
		MlcService other = Robolectric.buildService(MlcService.class, serviceIntent).create().startCommand(0, 1).get();
		assertTrue(shadowOf(other).isStoppedBySelf());
		assertNull(other.t);
	}

	@Test
	public void destroyEndsThePollingThreadAndSavesActiveTime() throws Exception {
		Thread polling = service.t;
		// Removed first, so the non-null value afterwards shows that destroy wrote it.
		pref.edit().remove("ActiveTime").commit();
		serviceController.destroy();
		polling.join(2000);
		assertFalse(polling.isAlive());
		assertNotNull(pref.getString("ActiveTime", null));
		assertNull(MlcService.Instance);
	}

	@Test
	public void backgroundPollingPostsTheAccountAndShowsTheAnswersThenANetworkError() throws Exception {
		List<String> requests = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free loopback port, which is then written into siteroot.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery());
			// One frame: 13 is the length of "WAIT:visitor1", followed by CRLF.
			byte[] body = "13:WAIT:visitor1\r\n".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		activity.SetSetting("siteroot", "http://localhost:" + server.getAddress().getPort() + "/");
		activity.SetSetting("hccid", "site1");
		activity.SetSetting("username", "agent");
		activity.SetSetting("password", "secret");
		activity.SetSetting("onlinestatus", "ONLINE");
		activity.SetSetting("validated", "yes");
		screenOff();
		waitFor(() -> shown(1) != null);
		// With the server gone the next poll fails, which later shows the network error on id 2.
		server.stop(0);
		assertTrue(shown(1).endsWith(" One or more visitors is waiting for chat."));
		String request = requests.get(0);
		// The job value carries the activity's hashCode, and context is the last parameter,
		// holding four Base64 fields joined by ";".
		String query = "POST /mobile/mobileajax.ashx?MBG=1&MV=1009&job=MA-" + activity.hashCode() + "&lowpowercost=false&context=";
		assertTrue(request, request.startsWith(query));
		String[] context = request.substring(query.length()).split(";");
		Base64.Decoder base64 = Base64.getDecoder();
		assertEquals("site1", new String(base64.decode(context[0])));
		assertEquals("agent", new String(base64.decode(context[1])));
		// The third field is the MD5 of "[[username:password]]", not the password itself.
		assertArrayEquals(MessageDigest.getInstance("MD5").digest("[[agent:secret]]".getBytes()), base64.decode(context[2]));
		assertEquals("ONLINE", new String(base64.decode(context[3])));
		waitFor(() -> "Network Error.".equals(shown(2)));
	}

	/**
	 * Polls up to 150 times at 100 ms, about 15 seconds, then asserts once more so a timeout fails
	 * the test.
	 */
	void waitFor(BooleanSupplier shown) throws InterruptedException {
		for (int i = 0; i < 150 && !shown.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(shown.getAsBoolean());
	}

	@Test
	public void framesAreReadWholeSplitOrSeveralAtOnceAndSomeAreDropped() throws Exception {
		activityController.pause().stop(); // the console is away
		activity.SetSetting("validated", "yes");
		// IGNORE, IDEXISTS and REJECTED show nothing, and the unfinished WAIT frame must wait for
		// the rest of its 13 characters.
		service.ProcessNextString("6:IGNORE\r\n8:IDEXISTS\r\n8:REJECTED\r\n13:WAIT:visi");
		assertNull(notification(1));
		assertNull(notification(2));
		// The rest of the split frame completes WAIT, and DONE sets the READY status.
		service.ProcessNextString("tor1\r\n4:DONE\r\n");
		assertTrue(shown(1).endsWith(" One or more visitors is waiting for chat."));
		assertEquals("TEXT_CS_MENU_READY", shown(2));
		// A frame with no known keyword, "Away 5m", becomes the status text.
		service.ProcessNextString("8:VISIT:v2\r\n7:Away 5m\r\n");
		assertTrue(shown(1).endsWith(" One or more visitors enter your website."));
		assertEquals("Away 5m", shown(2));
		// A frame of length zero makes ProcessNextString throw.
		assertThrows(Exception.class, () -> service.ProcessNextString("0:\r\n"));
	}

	@Test
	public void importantNotificationsHaveTheTimeAndRingAgainOnlyByTheRules() {
		activityController.pause().stop(); // the console is away
		activity.SetSetting("validated", "yes");
		SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
		String before = time.format(new Date());
		service.CreateAndShowNotify("Visitor waiting", null, true);
		String text = shown(1);
		// Either the time before or after the call is accepted, in case the second changes in
		// between.
		assertTrue(text, text.equals(before + " Visitor waiting") || text.equals(time.format(new Date()) + " Visitor waiting"));
		Notification important = notification(1);
		assertEquals(Notification.FLAG_AUTO_CANCEL, important.flags);
		assertEquals(Notification.DEFAULT_ALL, important.defaults);
		assertEquals("Visitor waiting", important.tickerText);
		notifications().cancelAll();
		service.CreateAndShowNotify("Visitor waiting", null, true);
		// With the screen on, the same important message is not posted again.
		assertNull(notification(1)); // screen on
		screenOff();
		service.CreateAndShowNotify("Visitor waiting", null, true);
		assertNotNull(notification(1));
		notifications().cancelAll();
		// With ringonlyonce set, the message is not posted again even with the screen off.
		activity.SetSetting("ringonlyonce", "true");
		service.CreateAndShowNotify("Visitor waiting", null, true);
		assertNull(notification(1));
	}

	@Test
	public void aFailedRequestIsHeldBack85SecondsThenShownOnce() {
		activity.SetSetting("validated", "yes");
		screenOff();
		NotifyData failed = new NotifyData();
		failed.Type = "Exception";
		failed.Message = null; // an exception without a message
		service.ShowNotifyDataInMainThread(failed);
		// A failure first sets only the status; the alert on id 1 waits until the first error is
		// over 85 seconds old.
		assertNull(notification(1));
		assertEquals("Network Error.", shown(2));
		// Moving the first error 86 seconds into the past passes the 85-second limit.
		service.recentnetworkerrortime = new Date(new Date().getTime() - 86000);
		service.ShowNotifyDataInMainThread(failed);
		assertTrue(shown(1).endsWith(" A network error occurred."));
		notifications().cancelAll();
		// The alert is shown once; a later failure does not post it again.
		service.ShowNotifyDataInMainThread(failed);
		assertNull(notification(1));
	}

	@Test
	public void statusNotificationIsOngoingOnlyWhenValidatedAndShownAgainOrCancelled() {
		activityController.pause().stop(); // the console is away
		// Not validated yet, so nothing is posted, but the text is kept for later.
		service.CreateAndShowNotify("Online", null, false);
		assertNull(notification(2));
		activity.SetSetting("validated", "yes");
		// Once validated, the kept "Online" text is posted as an ongoing notification.
		service.ShowOrHideNotify();
		assertEquals("Online", shown(2));
		assertEquals(Notification.FLAG_ONGOING_EVENT, notification(2).flags);
		service.CreateAndShowNotify("Visitor waiting", null, true);
		activity.SetSetting("validated", "no");
		// Losing validation cancels both the alert and the status.
		service.ShowOrHideNotify();
		assertNull(notification(1));
		assertNull(notification(2));
	}
}
