/*
 * Asks the server for this device's pending messages and posts each one as an ongoing notification
 * that reopens NippActivity. onCreate schedules a repeating wake-up alarm that restarts the
 * service every spacingtime milliseconds. onStart decides whether to fetch, and the fetch runs on
 * a new thread. After posting, updateNotice stops the service until the next alarm or activity
 * start recreates it. The device is identified by ANDROID_ID, the value NippActivity.getDevice
 * also returns.
 */
package com.briroza.nipp;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.security.KeyStore;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定时获取未处理消息条数
 */
public class UpdateMsgService extends Service {
	private final static String UPDATE_MSG_SERVICE_ACTION = "com.briroza.nipp.UpdateMsgService";
	/**
	 * Read only by the loopGetUndotask timer, which stops once runtime exceeds 5 or number is
	 * non-empty.
	 */
	private int runtime = 1;
	private String number = "";
	private TimerTask task;
	/**
	 * The 24-hour default (86,400,000 ms) is replaced in onCreate by R.string.spacingtime, which
	 * must parse as a long or onCreate throws.
	 */
	long spacingtime = 24 * 60 * 60 * 1000;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs again every time the service is recreated after stopSelf. Each run
		// reschedules the alarm, pushing its first trigger a further spacingtime from now.
		spacingtime = Long.parseLong(getResources().getString(R.string.spacingtime));
		alarmstartService(spacingtime);
	}

	/**
	 * 应用不在前台或由Activity启动时，获取未处理消息
	 */
	public void onStart(Intent intent, int startId) {
		// Fetches when the app is not in the foreground, or when it was started with
		// activityStart=true. A null intent counts as having no extra. For example,
		// NippActivity.onCreate (foreground, no extra) does not fetch, but an alarm while the app
		// is in the background does.
		boolean status = !isRunningForeground(this);
		if (!status) {
			status = intent != null && intent.getBooleanExtra("activityStart", false);
		}
		if (status) {
			final String device = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			final String url = getResources().getString(R.string.serverDomain) + ":" + getResources().getString(R.string.serverPort) + "/" + getResources().getString(R.string.projectName) + "/" + getResources().getString(R.string.msgListUrl) + "?deviceID=" + device;
			new Thread() {
				public void run() {
					getUpdateUndoMsgNum(url);
				};
			}.start();
		}
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public void alarmstartService(long spacingtime) {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// 循环定时，启动当前service
		Intent intent = new Intent(UPDATE_MSG_SERVICE_ACTION);
		intent.setPackage(getPackageName());
		// Same action, package and request code 0 each time; FLAG_CANCEL_CURRENT replaces the
		// earlier PendingIntent, and setRepeating replaces any alarm held by an equal one.
		PendingIntent pi = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// 首次触发时间
		long startTimes = System.currentTimeMillis() + spacingtime;
		am.setRepeating(AlarmManager.RTC_WAKEUP, startTimes, spacingtime, pi);
	}

	/**
	 * 获取返回到手机中的未处理消息数量
	 */
	public void getUpdateUndoMsgNum(String url) {
		HttpGet request = new HttpGet(url);
		try {
			HttpResponse response = getHttpClient().execute(request);
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				HttpEntity resEntity = response.getEntity();
				String str = EntityUtils.toString(resEntity);
				// Strips an XML wrapper around the JSON by taking the text between the first `/">`
				// and the last `</`, so `<string x="a/">{"PushList":[]}</string>` becomes
				// `{"PushList":[]}`. Without both markers the body is used unchanged.
				int start = str.indexOf("/\">"), end = str.lastIndexOf("</");
				if (start >= 0 && end > start) {// 去掉 XML 外壳
					str = str.substring(start + 3, end);
				}
				JSONArray json = null;
				if (resEntity != null) {
					try {
						json = new JSONObject(str).getJSONArray("PushList");
					} catch (JSONException e) {
						Log.i("Exception", e.getMessage());
					}
					// After a JSON error json stays null, so sendNotification returns at once but
					// the service still stops. A non-200 status or an exception skips this, and
					// the service is not stopped.
					updateNotice(json);
				}
			}
		} catch (HttpHostConnectException e) {
			Log.i("Exception", e.getMessage());
		} catch (ClientProtocolException e) {
			Log.i("Exception", e.getMessage());
		} catch (IOException e) {
			Log.i("Exception", e.getMessage());
		}
	}

	/**
	 * 获取HttpCient对象
	 */
	public HttpClient getHttpClient() {
		// Builds a new client on every call. Both schemes are registered on the configured
		// serverPort, so https also uses that port. The timeouts of 6,000,000 ms amount to 100
		// minutes. Any failure while building falls back to a plain DefaultHttpClient.
		HttpClient client;
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// load(null, null) initialises an empty key store, which is then passed to
			// SSLSocketFactoryEx.
			trustStore.load(null, null);
			SSLSocketFactory sf = new SSLSocketFactoryEx(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			HttpConnectionParams.setConnectionTimeout(params, 6000000);
			HttpConnectionParams.setSoTimeout(params, 6000000);

			SchemeRegistry registry = new SchemeRegistry();
			int port = Integer.parseInt(getResources().getString(R.string.serverPort));
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), port));
			registry.register(new Scheme("https", sf, port));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			client = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			client = new DefaultHttpClient();
		}
		return client;
	}

	/**
	 * 循环执行获取待办
	 */
	private void loopGetUndotask() {
		// The first run comes after 5 minutes, then every 5 minutes. runtime reaches 2 to 5 on
		// runs one to four, each of which restarts the service. On the fifth run, at 25 minutes,
		// runtime becomes 6, so the task cancels itself and stops the service.
		Timer timer = new Timer();
		task = new TimerTask() {
			public void run() {
				runtime = runtime + 1;
				if (runtime > 5 || !"".equals(number)) {
					cancel();
					stopSelf();
				} else {
					Intent intent = new Intent();
					intent.setAction(UPDATE_MSG_SERVICE_ACTION);
					startService(intent);
				}
			};
		};
		// 延迟5分钟执行
		timer.schedule(task, 5 * 60 * 1000, 5 * 60 * 1000);
	}

	/**
	 * 普通消息数量的更新
	 */
	public void updateNotice(JSONArray json) {
		// Always stops the service after posting, even when nothing was posted.
		sendNotification(json);
		stopSelf();
	}

	/**
	 * 更新通知栏的数量
	 */
	public void sendNotification(JSONArray json) {
		// Null or empty lists post nothing.
		if (null == json) {
			return;
		}
		int len = json.length();
		if (0 == len) {
			return;
		}
		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = null;
		long when = System.currentTimeMillis();
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// One Notification object is reused for every item; notify reads its fields at each call,
		// so each id carries its own message. Item i uses id i, so it replaces the notification
		// with that id from an earlier fetch. If a later fetch returns fewer items, the higher ids
		// stay until cancelled, for example by NippActivity.getDevice.
		Notification notification = new Notification(icon, tickerText, when);
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		// 指定activity
		Intent notificationIntent = new Intent(this, NippActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(this, R.string.app_name, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		for (int i = 0; i < len; i++) {
			try {
				notification.setLatestEventInfo(this, getResources().getString(R.string.app_name), json.getJSONObject(i).getString("Message"), contentIntent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mNotificationManager.notify(i, notification);
		}
	}

	/**
	 * 判断当前应用是前台还是后台
	 */
	private boolean isRunningForeground(Context context) {
		// Inspects only the top activity of the most recent task, and returns true only when that
		// activity belongs to this app's package.
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks.isEmpty()) {// 没有运行中的任务：不在前台
			return false;
		}
		ComponentName cn = tasks.get(0).topActivity;
		String currentPackageName = cn.getPackageName();
		if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(getPackageName())) {
			return true;
		}
		return false;
	}

}
