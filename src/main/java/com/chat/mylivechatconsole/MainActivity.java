/*
 * Hosts one WebView that loads a bundled HTML page and registers this activity as a JavaScript
 * interface under two names, so the page can read and write settings, send commands and request
 * notifications. The static Instance lets a newly created activity take over the previous
 * instance's WebView instead of building and reloading a new one. Visibility from onStart/onStop
 * and connection state reported by the page go to MlcService when it exists, and onCreate starts
 * that service if it is absent. Page alert and confirm calls become native dialogs, and file
 * chooser requests travel through startActivityForResult and the static mUploadMessage.
 */
package com.chat.mylivechatconsole;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Calendar;
import java.util.Date;

public class MainActivity extends Activity {
	/**
	 * Set only on the full-setup path of onCreate; dialogs and the file chooser use it rather than
	 * the instance that created the WebChromeClient.
	 */
	public static MainActivity Instance;
	/**
	 * True between onStart and onStop; MlcCommand uses it to answer "isshow" and, when the service
	 * is absent, "ishide".
	 */
	public boolean AppIsActive;

	WebView appView;
	/**
	 * Changed only by the "network" command: READY sets it, ERROR clears it, and any other value
	 * leaves it unchanged.
	 */
	boolean _connected = false;

	/**
	 * Bound to the looper of the thread running onCreate, so the runnables posted from interface
	 * calls run on that thread.
	 */
	Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler(Looper.myLooper());
		Log.w("MLC", "MainActivity onCreate");
		// appView is non-null only when onCreate runs again on the same object; then only the
		// interfaces are re-attached.
		if (appView != null) {
			SetExt();

		} else {
			MainActivity previous = Instance;
			Instance = this;

			if (Dialog != null) {
				Dialog.cancel();
				Dialog = null;
			}
			setContentView(R.layout.main);
			appView = (WebView) findViewById(R.id.appView);

			// Both parents are emptied first because a view can have only one parent; the WebView
			// from the new layout is dropped.
			if (previous != null && previous != this) {
				// reuse the web view of the previous instance
				ViewGroup pll = (ViewGroup) previous.appView.getParent();
				ViewGroup tll = (ViewGroup) appView.getParent();
				pll.removeAllViews();
				tll.removeAllViews();
				tll.addView(previous.appView);
				appView = previous.appView;
				Log.d("APP", "resetted");
				SetExt();
			} else {
				// The flag is reset, then set when the stored ActiveTime is more than 120000 ms
				// old; for example, a stored 1000000 and a current 1150000 differ by 150000, so it
				// becomes "true". A non-numeric value makes parseLong throw.
				SetSetting("NotifyProtectedApp", "false");
				String strlong = GetSetting("ActiveTime");
				if (strlong != null && strlong.length() > 0) {
					Date date = Calendar.getInstance().getTime();
					long time = date.getTime();
					long prev = Long.parseLong(strlong);
					if (time - prev > 120000)
						SetSetting("NotifyProtectedApp", "true");

				}
				InitAppView();
				SetExt();
				Reload();
			}

			// The hash code tags the start message with the activity that started the service.
			if (MlcService.Instance == null) {
				MlcService.activitymessage = "MA-" + hashCode();
				Intent intent = new Intent(getApplicationContext(),
						MlcService.class);
				startService(intent);
			}

		}

	}

	/**
	 * Removing before adding re-points a reused WebView's interfaces from the previous activity to
	 * this one.
	 */
	private void SetExt() {
		Log.w("MLC", "set interface to this");
		appView.removeJavascriptInterface("appext");
		appView.removeJavascriptInterface("mlcext");
		appView.addJavascriptInterface(this, "appext");
		appView.addJavascriptInterface(this, "mlcext");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;

		// Back and Menu are passed to page functions and super is not called for them, so the page
		// decides their effect; res stays false.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			appView.loadUrl("javascript:handlebackbutton()");
		else  if (keyCode == KeyEvent.KEYCODE_MENU)
			appView.loadUrl("javascript:handlemenubutton()");
		 else
			res = super.onKeyDown(keyCode, event);
		return res;
	}
	

	@SuppressLint("SetJavaScriptEnabled")
	void InitAppView() {
		// Runs only for a fresh WebView; a reused one keeps its settings and loaded page.
		appView.clearCache(true);
		WebSettings ws = appView.getSettings();
		ws.enableSmoothTransition();
		ws.setJavaScriptEnabled(true);
		ws.setAllowContentAccess(true);
		ws.setAllowFileAccess(true);
		ws.setAppCacheEnabled(true);
		
		ws.setDomStorageEnabled(true);

		ws.setPluginState(WebSettings.PluginState.ON);
		ws.setDatabasePath(this.getDir("storage", MODE_PRIVATE).getPath());
		// setMediaPlaybackRequiresUserGesture exists only from API 17, the level just above
		// JELLY_BEAN.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN)
			ws.setMediaPlaybackRequiresUserGesture(false);

		// Returning true consumes every long press, so the WebView's default long-press handling
		// never runs.
		appView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		appView.setWebChromeClient(new WCC(appView));
	}
	
	class WCC extends WebChromeClient {
		WebView appView;

		public WCC(WebView wv) {
			appView = wv;
		}

		@Override
		public boolean onJsAlert(WebView webview, String url, String message,
				final JsResult jr) {
			// The page waits until jr is resolved; with setCancelable(false) and every key
			// consumed, only the OK button resolves it.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					MainActivity.Instance);
			builder.setTitle("mylivechat");
			builder.setMessage(message);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							jr.confirm();
						}
					});
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					Log.v("onJsConfirm", "keyCode==" + keyCode + "event="
							+ event);
					return true;
				}
			});
			builder.setCancelable(false);
			builder.create();
			builder.show();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					MainActivity.Instance);
			builder.setTitle("mylivechat");
			builder.setMessage(message);
			builder.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					});
			builder.setNeutralButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					});
			// Yes confirms and Cancel cancels; this listener resolves as cancel if the dialog is
			// dismissed without a button.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					result.cancel();
				}
			});

			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					Log.v("onJsConfirm", "keyCode==" + keyCode + "event="
							+ event);
					return true;
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		}

		// Hidden WebChromeClient callback, not in the public API, so no @Override

		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType, String capture) {
			// The callback is kept in a static field so onActivityResult can deliver the chosen
			// Uri; acceptType is used as the MIME type and capture is ignored.
			Log.e("MLC", "openFileChooser");
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType(acceptType);
			MainActivity.Instance.startActivityForResult(
					Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
		}

		/**
		 * The one-argument form defaults the type to images.
		 */
		protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser(uploadMsg, "image/*", "");
		}

	}
	
	/**
	 * Request code that onActivityResult matches to tell chooser results apart.
	 */
	public final static int FILECHOOSER_RESULTCODE=17;
	
	void Reload() {
		// The placeholder shows until the asset page replaces it.
		appView.loadData("Loading...", "text/html", "ascii");
		appView.loadUrl("file:///android_asset/www/index.html");
	}

	@Override
	public void onDestroy() {
		Log.w("MLC", "MainActivity onDestroy");
		super.onDestroy();
	}

	@Override
	public void onStart() {
		Log.w("MLC", "MainActivity ==onStart==");
		super.onStart();

		AppIsActive = true;
		// The service is told about visibility together with the current connection flag.
		if (MlcService.Instance != null)
			MlcService.Instance.OnActivityShow(_connected);
	}

	@Override
	public void onStop() {
		AppIsActive = false;
		Log.w("MLC", "MainActivity onStop");
		super.onStop();
		if (MlcService.Instance != null)
			MlcService.Instance.OnActivityHide(_connected);
	}

	/**
	 * Cancelled and cleared on full setup in onCreate; nothing in this class assigns it.
	 */
	public static AlertDialog Dialog;

	// **********ACTIONS DE NOTIFICATION
	public void ShowNotify(final String message, final String type, final boolean isimportant) {
		// Posting moves the service call from the caller's thread onto the handler's thread.
		handler.post(new Runnable() {
			public void run() {
				if (MlcService.Instance != null)
					MlcService.Instance.CreateAndShowNotify(message, type, isimportant);
			}
		});
	}

	// ************ JAVASCRIPT INTERFACE MANAGEMENT ********

	public String GetSetting(String name) {
		SharedPreferences sp = getSharedPreferences("pref", MODE_PRIVATE);
		// Returns null when the name was never stored.
		return sp.getString(name, null);
	}
	public void SetSetting(String name, String value) {
		SharedPreferences sp = getSharedPreferences("pref", MODE_PRIVATE);
		SharedPreferences.Editor t = sp.edit();
		t.putString(name, value);
		// commit writes synchronously, so the service is notified only after the value is saved.
		t.commit();
		if (MlcService.Instance != null)
			MlcService.Instance.OnSettingChanged(name, value);
	}

	public String MlcCommand(String cmd, String value) {
		String s = null;
		if ("debug".equalsIgnoreCase(cmd)) {
			Log.d("MLC", "MlcCommand debug : " + value);
		}

		// Answers "yes" only while the activity is started and the screen is on, or while started
		// with no service to ask.
		if ("isshow".equalsIgnoreCase(cmd)) {
			if (!AppIsActive)
				s = "no";
			else if (MlcService.Instance == null)
				s = "yes";
			else if (MlcService.Instance.ScreenIsOn)
				s = "yes";
			else
				s = "no";
		} else if ("ishide".equalsIgnoreCase(cmd)) {
			if (MlcService.Instance != null)
				s = MlcService.Instance.ShallUseBackgroundMode() ? "yes" : "no";
			else {
				Log.w("MLC", "MlcService not started???");
				s = AppIsActive ? "no" : "yes";
			}
		} else {

			// Commands below return null and are checked one by one, so an unknown command does
			// nothing.
			if ("exit".equalsIgnoreCase(cmd))
				System.exit(0);
			if ("hide".equalsIgnoreCase(cmd))
				MainActivity.Instance.finish();

			

			// Reload is posted because WebView calls belong on the handler's thread.
			if ("reload".equalsIgnoreCase(cmd))
				handler.post(new Runnable() {
					public void run() {
						Reload();
					}
				});

			if ("notify".equalsIgnoreCase(cmd))
				ShowNotify(value, null, false);

			if ("notify:important".equalsIgnoreCase(cmd))
				ShowNotify(value, null, true);

			if ("notify:connection".equalsIgnoreCase(cmd))
				ShowNotify(value, "connection", true);

			if ("network".equalsIgnoreCase(cmd)) {
				if ("READY".equalsIgnoreCase(value))
					_connected = true;
				if ("ERROR".equalsIgnoreCase(value))
					_connected = false;
				if (MlcService.Instance != null)
					MlcService.Instance.OnActivityNetwork(_connected);
			}
			// startActivity throws if no installed activity can view the Uri.
			if ("loadapk".equalsIgnoreCase(cmd)) {
				Uri uri = Uri.parse(value);
				Intent viewIntent = new Intent(Intent.ACTION_VIEW,
						uri);
			
				startActivity(viewIntent);
			}
		}
		return s;
	}

	public boolean IsConnected() {
		return _connected;
	}

	public static ValueCallback<Uri> mUploadMessage;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.e("MLC", "onActivityResult:" + requestCode + ":" + resultCode + ":"
				+ intent);
		if (requestCode == FILECHOOSER_RESULTCODE) {
			Uri result = null;
			// Result stays null when the chooser was cancelled or returned no intent.
			if (null != intent && resultCode == RESULT_OK)
				result = intent.getData();

			Log.e("MLC", "File:"
					+ (result == null ? "(" + intent + ":" + resultCode + ")" : result.toString()));


			// Null is still delivered so the page's pending upload finishes; clearing prevents a
			// later result from reusing the callback.
			if (mUploadMessage != null)
				mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;

		}
	}

}
