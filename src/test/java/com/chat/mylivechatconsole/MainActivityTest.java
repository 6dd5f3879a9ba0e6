/*
 * Exercises MainActivity through the objects AppTestBase launched. The tests cover how it loads
 * its page and binds itself as the page's JavaScript interfaces, and how a second launch takes
 * over the same WebView. They also check JS dialogs, file choosing, key handling and each
 * MlcCommand verb. Many tests stop the activity first ("the console is away") and set validated to
 * yes, because under those conditions the service's notifications become visible and can be read
 * back with shown().
 */
package com.chat.mylivechatconsole;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MainActivityTest extends AppTestBase {
	/**
	 * The asset page the activity loads, also passed as the page URL in the dialog callbacks.
	 */
	static final String PAGE = "file:///android_asset/www/index.html";

	@Test
	public void launchShowsThePageWithItsInterfacesAndStartsTheService() {
		WebView view = activity.findViewById(R.id.appView);
		ShadowWebView web = shadowOf(view);
		assertEquals(PAGE, web.getLastLoadedUrl());
		assertSame(activity, web.getJavascriptInterface("mlcext"));
		assertSame(activity, web.getJavascriptInterface("appext"));
		assertTrue(view.getSettings().getJavaScriptEnabled());
		assertTrue(view.getSettings().getDomStorageEnabled());
		assertEquals(MlcService.class.getName(), serviceIntent.getComponent().getClassName());
		assertSame(service, MlcService.Instance);
	}

	@Test
	public void notifyProtectedAppOnlyWhenActiveTimeIsOverTwoMinutesOld() throws Exception {
		MainActivity.Instance = null; // the service saved ActiveTime just now
		assertEquals("false", launch().GetSetting("NotifyProtectedApp"));
		// 121000 ms is two minutes and one second, just past the two-minute limit the test name
		// gives.
		pref.edit().putString("ActiveTime", Long.toString(new Date().getTime() - 121000)).commit();
		MainActivity.Instance = null;
		assertEquals("true", launch().GetSetting("NotifyProtectedApp"));
	}

	@Test
	public void recreatedActivityTakesOverTheWebView() throws Exception {
		WebView view = activity.appView;
		// Instance still holds the first activity here, so this launch reuses its WebView instead
		// of creating one.
		MainActivity second = launch();
		assertSame(view, second.findViewById(R.id.appView));
		assertSame(second, shadowOf(view).getJavascriptInterface("mlcext"));
		assertSame(second, shadowOf(view).getJavascriptInterface("appext"));
		((MainActivity.WCC) shadowOf(view).getWebChromeClient()).openFileChooser(uri -> {}, "image/*", "");
		// The chooser was opened through the old activity's client, but the flag is set on the
		// second activity, so the result is delivered there.
		assertTrue(ReflectionHelpers.<Boolean>getField(second, "mStartedActivity")); // the result comes back to the new one
	}

	@Test
	public void backAndMenuKeysCallThePageFunctions() throws Exception {
		ShadowWebView web = shadowOf(activity.appView);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("javascript:handlebackbutton()", web.getLastLoadedUrl());
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals("javascript:handlemenubutton()", web.getLastLoadedUrl());
		// Any other key leaves the last loaded URL as it was.
		activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertEquals("javascript:handlemenubutton()", web.getLastLoadedUrl());
		// Checks that the page really defines the functions the keys call.
		String page = new String(app.getAssets().open("www/index.html").readAllBytes());
		assertTrue(page.contains("function handlebackbutton()"));
		assertTrue(page.contains("function handlemenubutton()"));
	}

	@Test
	public void alertConfirmsAndConfirmConfirmsOrCancels() {
		WebView view = activity.appView;
		WebChromeClient client = shadowOf(view).getWebChromeClient();
		List<JsResult> confirmed = new ArrayList<>();
		// Each JsResult reports completion into confirmed, so the list shows which results were
		// confirmed and in what order.
		JsResult alert = new JsResult(confirmed::add);
		assertTrue(client.onJsAlert(view, PAGE, "Saved", alert));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("mylivechat", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		JsResult yes = new JsResult(confirmed::add);
		client.onJsConfirm(view, PAGE, "Sure?", yes);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		JsResult no = new JsResult(confirmed::add);
		client.onJsConfirm(view, PAGE, "Sure?", no);
		// The neutral button is the cancel choice of a confirm: it, like cancelling the dialog,
		// must not reach confirmed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		JsResult dismissed = new JsResult(confirmed::add);
		client.onJsConfirm(view, PAGE, "Sure?", dismissed);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		// Runs the dialog's pending cancel callback before the results are checked.
		idle();
		assertEquals(Arrays.asList(alert, yes), confirmed);
		assertTrue(shadowOf(no).wasCancelled());
		assertTrue(shadowOf(dismissed).wasCancelled());
	}

	@Test
	public void fileChooserHandsThePickedFileOrNullToThePage() {
		MainActivity.WCC client = (MainActivity.WCC) shadowOf(activity.appView).getWebChromeClient();
		List<Uri> received = new ArrayList<>();
		client.openFileChooser(received::add, "image/*", "");
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MainActivity.FILECHOOSER_RESULTCODE, chooser.requestCode);
		// The started intent is a chooser wrapping the ACTION_GET_CONTENT request in EXTRA_INTENT.
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri file = Uri.parse("content://media/1");
		activity.onActivityResult(MainActivity.FILECHOOSER_RESULTCODE, Activity.RESULT_OK, new Intent().setData(file));
		client.openFileChooser(received::add, "image/*", "");
		// A cancelled pick still answers the open chooser, with null.
		activity.onActivityResult(MainActivity.FILECHOOSER_RESULTCODE, Activity.RESULT_CANCELED, null);
		activity.onActivityResult(MainActivity.FILECHOOSER_RESULTCODE, Activity.RESULT_OK, new Intent().setData(file)); // no chooser open, as in a new process
		// The third result is dropped because no chooser was waiting, so only file and null
		// arrive.
		assertEquals(Arrays.asList(file, null), received);
	}

	@Test
	public void aNewOnlineStatusShowsItsText() {
		activityController.pause().stop(); // the console is away
		activity.SetSetting("validated", "yes");
		activity.SetSetting("TEXT_CS_MENU_BUSY", "Busy");
		activity.SetSetting("onlinestatus", "busy");
		assertEquals("busy", activity.GetSetting("onlinestatus"));
		// The status text is looked up in the settings under TEXT_CS_MENU_ plus the status in
		// upper case, here "busy" giving "Busy".
		assertEquals("Busy", shown(2));
	}

	@Test
	public void isshowAndIshideFollowActivityScreenAndBackgroundState() {
		assertEquals("yes", activity.MlcCommand("isshow", ""));
		assertEquals("no", activity.MlcCommand("ishide", ""));
		activity.SetSetting("validated", "yes");
		// Turning the screen off counts as hidden only once the login is validated.
		screenOff();
		assertEquals("no", activity.MlcCommand("isshow", ""));
		assertEquals("yes", activity.MlcCommand("ishide", ""));
		serviceController.destroy();
		// With the service gone the screen state no longer counts, so the visible activity is
		// shown again.
		assertEquals("yes", activity.MlcCommand("isshow", ""));
		assertEquals("no", activity.MlcCommand("ishide", ""));
		activityController.pause().stop();
		assertEquals("no", activity.MlcCommand("isshow", ""));
		assertEquals("yes", activity.MlcCommand("ishide", ""));
	}

	@Test
	public void networkCommandSetsTheConnectedFlagAndTheServiceShowsIt() {
		activityController.pause().stop(); // the console is away
		activity.SetSetting("validated", "yes");
		activity.MlcCommand("network", "READY");
		assertTrue(activity.IsConnected());
		// No TEXT_CS_MENU_READY setting exists, so the key itself is shown as the status text.
		assertEquals("TEXT_CS_MENU_READY", shown(2));
		activity.MlcCommand("network", "ERROR");
		assertFalse(activity.IsConnected());
		assertEquals("Network Error.", shown(2));
		serviceController.destroy(); // commands while the service is not running
		activity.MlcCommand("network", "READY");
		activity.MlcCommand("notify", "Chat ended");
		// With no service running these commands must neither throw nor stop the connected flag
		// from updating.
		idle();
		assertTrue(activity.IsConnected());
	}

	@Test
	public void reloadLoadapkDebugAndHideCommands() throws Exception {
		activity.appView.loadUrl("about:blank");
		Thread bridge = new Thread(() -> activity.MlcCommand("reload", ""));
		bridge.start();
		bridge.join();
		// A reload from another thread is posted to the main looper, so nothing loads until idle()
		// runs it.
		assertEquals("about:blank", shadowOf(activity.appView).getLastLoadedUrl()); // not from the page's bridge thread
		idle();
		assertEquals(PAGE, shadowOf(activity.appView).getLastLoadedUrl());
		activity.MlcCommand("loadapk", "file:///sdcard/update.apk");
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("file:///sdcard/update.apk", open.getDataString());
		activity.MlcCommand("debug", "page ready");
		// The debug text is logged under the tag MLC with a prefix before ": page ready".
		assertTrue(ShadowLog.getLogsForTag("MLC").stream().anyMatch(l -> l.msg.endsWith(": page ready")));
		activity.MlcCommand("hide", "");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void notifyCommandsShowThroughTheService() {
		activityController.pause().stop(); // the console is away
		activity.SetSetting("validated", "yes");
		activity.MlcCommand("notify", "Chat ended");
		assertEquals("Chat ended", shown(2));
		activity.MlcCommand("notify:important", "New message");
		// Important notifications go to id 1 with a time before the text, so only the end is
		// compared.
		assertTrue(shown(1).endsWith(" New message"));
		activity.MlcCommand("notify:connection", "Connection lost"); // held back at first
		assertTrue(shown(1).endsWith(" New message"));
	}

	@Test
	public void startAndStopRefreshTheStatusOnlyWhenConnected() {
		screenOff();
		activity.SetSetting("validated", "yes");
		activity.MlcCommand("network", "READY");
		// Each cancelAll clears the shade, so a notification seen afterwards proves the next
		// lifecycle step posted it again.
		notifications().cancelAll();
		activityController.pause().stop();
		assertFalse(activity.AppIsActive);
		assertEquals("TEXT_CS_MENU_READY", shown(2));
		notifications().cancelAll();
		activityController.start();
		assertTrue(activity.AppIsActive);
		assertEquals("TEXT_CS_MENU_READY", shown(2));
		activity.MlcCommand("network", "ERROR");
		notifications().cancelAll();
		activityController.stop();
		// After ERROR the activity is no longer connected, so stopping it posts no status.
		assertNull(notification(2));
	}
}
