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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MainActivityTest extends AppTestBase {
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
}
