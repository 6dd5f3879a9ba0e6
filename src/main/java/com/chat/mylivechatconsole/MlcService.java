/*
 * Runs a background Android service that long-polls a chat server over HTTP and turns its replies
 * into status-bar notifications. onStart registers a screen on/off receiver and starts a worker
 * thread that runs run(). While the user is validated and either no activity exists or the screen
 * is off, that thread posts the stored credentials and status to the server. It splits the
 * streamed reply into length-prefixed messages and hands each one to the main thread through
 * _handler. The shared preferences named pref carry settings between the activity and this
 * service, and notification id 1 holds alerts while id 2 holds the ongoing status line.
 */
package com.chat.mylivechatconsole;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MlcService extends Service implements Runnable {

    /**
     * Set by the first service created and cleared only by that same object in onDestroy; onStart
     * stops any other copy, so only one worker thread polls.
     */
    public static MlcService Instance = null;

    /**
     * Appended unencoded as the job parameter of every poll URL, so whatever another class stores
     * here goes to the server on the next request.
     */
    public static String activitymessage = "";

    /**
     * Kept current by the receiver registered in onStart and read from both the worker thread and
     * the main thread to decide background mode and whether notifications are visible.
     */
    public boolean ScreenIsOn = true;

    @Override
    public void onCreate() {
        super.onCreate();

        if (Instance == null) {
            Instance = this;
        }
        // Runs before _handler is assigned, which works only because the ActiveTime key does not
        // make OnSettingChanged post anything.
        SetActiveTime();
        // onCreate runs on the service's main looper, so every runnable posted here, and with it
        // every notification change, runs on the main thread.
        _handler = new Handler(Looper.myLooper());
        android.util.Log.w("MLC", "MlcService onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        android.util.Log.w("MLC", "MlcService onBind");
        return null;
    }

    @Override
    public void onDestroy() {
        if (Instance == this) {
            Instance = null;
        }
        SetActiveTime();
        android.util.Log.w("MLC", "MlcService onDestroy");
        // Clearing bstarted before the interrupt lets the worker return from its interrupted sleep
        // instead of polling again.
        bstarted = false;
        if (t != null) {
            t.interrupt();
        }
        t = null;
        if (mReceiver != null) {
            this.unregisterReceiver(mReceiver);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        android.util.Log.w("MLC", "MlcService onStart");

        if (Instance != this) {
            android.util.Log.w("MLC", "MlcService stopSelf");
            // A second service object that did not become Instance stops itself, so only one
            // poller exists.
            this.stopSelf();
        } else if (t != null) {
            android.util.Log.w("MLC", "MlcService start twice?");
        } else {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    android.util.Log.w("MLC", "onReceive : " + action);

                    if (action.equals(Intent.ACTION_SCREEN_ON))
                        ScreenIsOn = true;

                    if (action.equals(Intent.ACTION_SCREEN_OFF))
                        ScreenIsOn = false;

                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            // Registered only on the path that also starts the thread, and this is the receiver
            // that onDestroy unregisters.
            this.registerReceiver(mReceiver, filter);

            PowerManager mPowerManager = (PowerManager) this
                    .getSystemService(Context.POWER_SERVICE);
            // Seeds the flag, because the screen broadcasts report only later changes.
            ScreenIsOn = mPowerManager.isScreenOn();

            onlinestatus = this.getSharedPreferences("pref", MODE_PRIVATE).getString(
                    "onlinestatus", "READY");

            t = new Thread(this);

            // bstarted must be true before start so that the loop in run() is entered at once.
            bstarted = true;
            t.start();
        }
    }

    public String GetSetting(String key) {
        SharedPreferences pref = this.getSharedPreferences("pref", MODE_PRIVATE);
        return pref.getString(key, null);
    }

    public void SetSetting(String key, String value) {
        SharedPreferences pref = this.getSharedPreferences("pref", MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString(key, value);
        // commit writes synchronously, so the worker thread's next read of the same preferences
        // sees the new value.
        ed.commit();
        // Forwarded to the running service even when this method is called on another instance.
        if (Instance != null) {
            Instance.OnSettingChanged(key, value);
        }
    }

    public void SetActiveTime() {
        Date now = Calendar.getInstance().getTime();
        long nowvalue = now.getTime();
        SetSetting("ActiveTime", Long.toString(nowvalue));
    }

    /**
     * True when the user is validated and either no MainActivity exists or the screen is off; only
     * then does the worker poll the server.
     */
    public boolean ShallUseBackgroundMode() {
        SharedPreferences pref = this.getSharedPreferences("pref", MODE_PRIVATE);
        String validated = pref.getString("validated", null);

        boolean bonline = false;
        if ("yes".equalsIgnoreCase(validated)) {
            if (MainActivity.Instance == null) {
                bonline = true;
            } else {
                if (!this.ScreenIsOn) {
                    bonline = true;
                }
            }
        }

        return bonline;
    }

    /**
     * Like ShallUseBackgroundMode, but also true while MainActivity exists and is not active, so
     * notifications appear once the app is in the background even with the screen on.
     */
    boolean ShallShowNotify() {
        boolean ret = false;

        SharedPreferences pref = this.getSharedPreferences("pref", MODE_PRIVATE);
        String validated = pref.getString("validated", null);
        if ("yes".equalsIgnoreCase(validated)) {
            if (MainActivity.Instance == null) {
                ret = true;
            } else {
                if (MainActivity.Instance.AppIsActive == false)
                    ret = true;
                if (!this.ScreenIsOn)
                    ret = true;
            }
        }
        return ret;
    }

    /**
     * Only onlinestatus changes refresh the status notification; other keys are ignored, such as
     * ActiveTime, which is written on every loop.
     */
    public void OnSettingChanged(String key, String value) {
        if ("onlinestatus".equals(key)) {
            this.onlinestatus = value;
            ShowNotifyData(NotifyData.fromMessage(GetOnlineText()));
        }
    }

    public void OnActivityShow(boolean bvalidated) {
        if (bvalidated) {
            ShowNotifyData(NotifyData.fromMessage(GetOnlineText()));
        }
    }

    public void OnActivityHide(boolean bvalidated) {
        if (bvalidated) {
            ShowNotifyData(NotifyData.fromMessage(GetOnlineText()));
        }
    }

    /**
     * The NETWORKERROR text is matched in ShowNotifyDataInMainThread and becomes the
     * connection-error notifications.
     */
    public void OnActivityNetwork(boolean connected) {
        if (connected) {
            ShowNotifyData(NotifyData.fromMessage(GetOnlineText()));
        } else {
            ShowNotifyData(NotifyData
                    .fromMessage("NETWORKERROR"));
        }
    }

    /**
     * Important notifications are timestamped alerts with default sound and lights under id 1 that
     * clear on tap. The others are the ongoing status line under id 2, stored so ShowOrHideNotify
     * can repost it.
     */
    public void CreateAndShowNotify(String data, String type, boolean bimportant) {
        android.util.Log.d("MLC", "MlcService ShowNotify:" + type + ":" + data);
        if (bimportant && "connection".equals(type)) {
            // recentnetworkerrortime stays zero until the first connection error after a normal
            // message, so that first error starts the window; ShowNotifyDataInMainThread resets it
            // to zero on any non-error message.
            if (recentnetworkerrortime.getTime() == 0) {
                recentnetworkerrortime = new Date();
            }

            // An error reported 30 s after the first one in a run is dropped, while one at 90 s
            // passes, so only a lasting outage raises an alert.
            Date now = new Date();

            // suppress connection errors during the first 85 seconds
            if (now.getTime() - recentnetworkerrortime.getTime() < 85 * 1000) {
                return;
            }
        }

        Notification notification = new Notification();
        notification.icon = R.drawable.ic_launcher;
        if (bimportant)
            notification.flags = Notification.FLAG_AUTO_CANCEL;
        else
            notification.flags = Notification.FLAG_ONGOING_EVENT;

        RemoteViews contentView = new RemoteViews(this.getPackageName(),
                R.layout.notify_view);

		contentView.setTextViewText(R.id.notify_name, "MyLiveChat");
		String showtext = data;
		if (bimportant) {
			// prefix the message with the time as HH:mm:ss
			Date d = new Date();
			// Adding a leading 1 keeps two digits each for hour, minute and second: 9:05:07 gives
			// 1090507, whose substrings 1-3, 3-5 and 5-7 are 09, 05 and 07.
			int dv = 1000000 + d.getHours() * 10000 + d.getMinutes() * 100 + d.getSeconds();
			String datetext = "" + dv;
			showtext = datetext.substring(1, 3) + ":" + datetext.substring(3, 5) + ":" + datetext.substring(5,7) + " " + data;
		}
		contentView.setTextViewText(R.id.notify_msg, showtext);


        if (!bimportant) {
            // RemoteViews calls TextView.setTextSize by name, so 20 is applied as the text size in
            // scaled pixels for the status line only.
            contentView.setFloat(R.id.notify_msg, "setTextSize", 20);
        }

        notification.contentView = contentView;

        if (bimportant) {
            // A repeat of the last alert is dropped when ringonlyonce is true, when it is the
            // network-error text, or while the screen is on; otherwise it rings again.
            if (lastimportantmsg != null && lastimportantmsg.equals(data)) {
                if ("true".equalsIgnoreCase(this.getSharedPreferences("pref", MODE_PRIVATE).getString("ringonlyonce", null))) {
                    return;
                }
                if (string_unableconnect.equals(data))
                    return;

                if (this.ScreenIsOn)
                    return;
            }
        }

        if (bimportant) {
            lastimportantmsg = data;
            notification.defaults = Notification.DEFAULT_ALL;
            notification.tickerText = data;
        } else {
            // Only the status notification is kept for reposting by ShowOrHideNotify.
            onlinenotify = notification;
        }

        Intent intent = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses a MainActivity already at the top of the stack rather than stacking
        // another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, 0);

        notification.contentIntent = pendingIntent;

        // The notification is still built and remembered when hidden, so a later ShowOrHideNotify
        // can show the status line without rebuilding it.
        if (ShallShowNotify()) {
            NotificationManager ntmgr = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Using one fixed id per kind replaces the previous alert or status line instead of
            // adding more.
            ntmgr.notify((bimportant) ? 1 : 2, notification);
        }
    }

    /**
     * Looks up the label stored under the upper-cased status key. For status busy the key is
     * TEXT_CS_MENU_BUSY, and if that key is absent the text TEXT_CS_MENU_busy is shown.
     */
    String GetOnlineText() {
        String key = "TEXT_CS_MENU_" + onlinestatus.toUpperCase(Locale.ENGLISH);
        SharedPreferences pref = this.getSharedPreferences("pref", MODE_PRIVATE);
        return pref.getString(key, "TEXT_CS_MENU_" + onlinestatus);
    }

    /**
     * Called from the worker every 600 ms while polling is off. Hides both notifications when the
     * app is in front with the screen on; otherwise restores the last status line.
     */
    void ShowOrHideNotify() {
        NotificationManager ntmgr = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (!ShallShowNotify()) {
            ntmgr.cancel(1);
            ntmgr.cancel(2);
        } else {
            if (onlinenotify != null) {
                ntmgr.notify(2, onlinenotify);
            }
        }
    }

    Handler _handler;

    void ShowNotifyData(final NotifyData notifymsg) {
        // The worker thread and the activity callbacks both call this, so all notification work is
        // moved onto _handler's thread.
        _handler.post(new Runnable() {
            public void run() {
                ShowNotifyDataInMainThread(notifymsg);
            }
        });
    }

    void ShowNotifyDataInMainThread(NotifyData msgdata) {
        String str = msgdata.Message;

        // Errors produce two notifications: a timestamped alert that the 85-second window may
        // swallow, and a Network Error status line.
        if ("NETWORKERROR".equals(str)
                || msgdata.Type.equals("Exception")) {
            CreateAndShowNotify(string_unableconnect, "connection", true);
            CreateAndShowNotify("Network Error.", null, false);
            return;
        }

        // Any non-error message ends the error run, so the next error starts a new suppression
        // window.
        recentnetworkerrortime = new Date(0);

        boolean bwait = false;
        // WAIT: and VISIT: messages become alerts with fixed text; DONE shows the current status
        // label; anything else is shown as the status line as received.
        if (str.startsWith("WAIT:")) {
            bwait = true;
            str = "One or more visitors is waiting for chat.";
        } else if (str.startsWith("VISIT:")) {
            bwait = true;
            str = "One or more visitors enter your website.";
        } else if (str.equals("DONE")) {
            str = GetOnlineText();
        }
        CreateAndShowNotify(str, null, bwait);
    }

    String strbuffer = "";

    // Responses arrive as "<length>:<payload>" followed by two separator characters.
    void ProcessNextString(String newstr) throws Exception {
        // strbuffer keeps a partial message across reads, and the run loop clears it before each
        // request. With 5:helloXY, pos is 1 and len is 5, so the message needs 1+3+5=9 characters;
        // s is hello and the buffer keeps what follows.
        strbuffer += newstr;
        int pos = strbuffer.indexOf(":");
        if (pos != -1) {
            String psstrlen = strbuffer.substring(0, pos);

            int len = Integer.parseInt(psstrlen);

            // A zero or non-numeric length throws, which ends the current request through the run
            // loop's catch.
            if (len == 0) {
                throw new Exception("parse int error");
            }

            // If the payload and its two separators have not all arrived, the buffer waits for the
            // next chunk.
            if (strbuffer.length() >= pos + 3 + len) {
                String s = strbuffer.substring(pos + 1, pos + 1 + len);
                strbuffer = strbuffer.substring(pos + 3 + len);
                HandleSingleResponse(s);
                // Recursing handles several messages delivered in one chunk.
                if (strbuffer.length() > 0) {
                    ProcessNextString("");
                }
            }
        }
    }

    String lastimportantmsg;
    Notification onlinenotify;

    /**
     * Zero means no connection error is being timed.
     */
    Date recentnetworkerrortime = new Date(0);

    private void HandleSingleResponse(String s) {
        // IGNORE replies are dropped before being recorded; IDEXISTS and REJECTED are recorded in
        // lastserverresponse but never shown.
        if (s.startsWith("IGNORE")) {
            return;
        }

        lastserverresponse = s;
        android.util.Log.d("MLC", "get http str : " + s);

        if (s.startsWith("IDEXISTS")) {
            return;
        }
        if (s.startsWith("REJECTED")) {
            return;
        }

        NotifyData msg = new NotifyData();
        msg.Type = "ServerResponse";
        msg.Message = s;

        ShowNotifyData(msg);

        return;
    }

    String onlinestatus = "ONLINE";
    static String string_unableconnect = "A network error occurred.";

    String lastserverresponse = null;

    @Override
    public void run() {
        // When MainActivity is already up, waits 5 seconds before the first status notification;
        // an interrupt only ends the wait early.
        if (MainActivity.Instance != null) {

            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                android.util.Log.e("MLC", "MlcService thread interrupted.");
            }
        }

        ShowNotifyData(NotifyData.fromMessage(GetOnlineText()));

        // Delay before each loop: 600 ms while polling is off, 2 s after a request ends normally,
        // and 5 s or 15 s after a failure depending on whether the app is active.
        int sleeptimeout = 1000;

        while (bstarted) {
            try {
                Thread.sleep(sleeptimeout);
            } catch (InterruptedException e) {
                android.util.Log.e("MLC", "MlcService thread interrupted.");
                // An interrupt from onDestroy ends the thread; any other interrupt only shortens
                // the sleep.
                if (!bstarted) {
                    return;
                }
            }
            SetActiveTime();
            if (!ShallUseBackgroundMode()) {
                _handler.post(new Runnable() {
                    public void run() {
                        ShowOrHideNotify();
                    }
                });
                sleeptimeout = 600;
                continue;
            }

            // Settings are reread for every request, so changes made elsewhere apply to the next
            // poll.
            SharedPreferences pref = this.getSharedPreferences("pref", MODE_PRIVATE);
            onlinestatus = pref.getString("onlinestatus", null);
            String siteroot = pref.getString("siteroot", null);
            String hccid = pref.getString("hccid", null);
            String username = pref.getString("username", null);
            String password = pref.getString("password", null);
            String lowpowercost = pref.getString("lowpowercost", "false");

            // The context parameter joins four Base64 fields with semicolons: hccid, username, an
            // MD5 of username:password, and the status. The whole parameter is then URL-encoded.
            String urlstr = siteroot + "mobile/mobileajax.ashx?MBG=1&MV=1009&job=" + activitymessage +
                    "&lowpowercost=" + lowpowercost +
                    "&context=" + Uri.encode(ToBase64(hccid, false) + ";" + ToBase64(username, false) + ";" +
                            ToBase64(username + ":" + password, true) + ";" +
                            ToBase64(onlinestatus, false));

            InputStream input_stream = null;
            try {
                android.util.Log.w("MLC", "MlcService http start");
                strbuffer = "";
                URL url = new URL(urlstr);
                HttpURLConnection hc = (HttpURLConnection) url.openConnection();
                hc.setRequestMethod("POST");
                hc.setDoOutput(true);
                hc.setDoInput(true);
                // The response is read as a stream until the server closes it, so one request can
                // deliver many messages over time.
                input_stream = hc.getInputStream();

                byte[] bytes = new byte[65536];
                while (true) {
                    int count = 0;
                    try {
                        // A read error leaves count at 0, which ends the request like a normal
                        // close.
                        count = input_stream.read(bytes);
                    } catch (Exception x) {
                        android.util.Log.e("MLC", "MlcService read error " + x.getMessage() + " " + x.getStackTrace().toString());
                    }
                    if (count == -1) {
                        android.util.Log.w("MLC", "MlcService http stop");
                        break;
                    }
                    if (count <= 0)
                        break;
                    // A chunk may hold part of a message or several messages; ProcessNextString
                    // reassembles them.
                    ProcessNextString(new String(bytes, 0, count));
                }
                sleeptimeout = 2000;
            } catch (Exception x) {
                android.util.Log.e("MLC", "MlcService error " + x.getMessage() + " " + x.getStackTrace().toString());
                // Failures are reported only when polling would still be running in the
                // background.
                if (ShallUseBackgroundMode()) {
                    NotifyData msg = new NotifyData();
                    msg.Type = "Exception";
                    msg.Message = x.getMessage();
                    ShowNotifyData(msg);
                }

                if (MainActivity.Instance != null && MainActivity.Instance.AppIsActive) {
                    sleeptimeout = 5000;
                } else {
                    sleeptimeout = 1000 * 15;
                }
            } finally {
                if (input_stream != null) {
                    try {
                        input_stream.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        android.util.Log.d("MLC", "MlcService thread exit");
    }

    /**
     * Returns null for null input or a failing digest. Otherwise it returns unwrapped Base64 of
     * the platform-default bytes; when md5 is set, it encodes instead the 16-byte MD5 of the text
     * wrapped in [[ and ]], giving 24 characters.
     */
    public static String ToBase64(String s, boolean md5) {
        byte[] data = null;
        try {
            if (s == null) {
                return null;
            }
            if (md5) {
                s = "[[" + s + "]]";
                MessageDigest md = MessageDigest.getInstance("MD5");

                md.update(s.getBytes());
                data = md.digest();
            } else {
                data = s.getBytes();
            }
        } catch (Exception er) {
            return null;
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    Thread t;
    BroadcastReceiver mReceiver;
    /**
     * Cleared by onDestroy to stop the worker loop.
     */
    boolean bstarted = true;
}
