/*
 * Robolectric tests of UpdateMsgService against the local NippServer bound to the port in
 * strings.xml: the service is created and started with an activityStart extra, the threads it
 * starts are joined, and the posted notifications are read back. The foreground check is driven by
 * faking the task list, and the static helpers are shared with NippActivityTest and NippLauncher.
 */
package com.briroza.nipp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.briroza.nipp.stub.NippServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class UpdateMsgServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final int port = Integer.parseInt(app.getString(R.string.serverPort));
	private NippServer server;

	@Before
	public void setUp() throws Exception {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone1");
		server = newServer(null);
		// A launcher on top means the app is in the background, the state in which the service
		// fetches even without activityStart.
		setTopActivity(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** strings.xml 所指端口和消息列表路径上的替身服务器，文件取自 folder */
	static NippServer newServer(File folder) throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		// The path is / + projectName + / + msgListUrl, the message-list URL the app requests; any
		// other path goes to the server's NTLM file handler.
		return new NippServer(Integer.parseInt(app.getString(R.string.serverPort)), "/" + app.getString(R.string.projectName) + "/" + app.getString(R.string.msgListUrl), folder);
	}

	/** 宿主的最近任务：topActivity 在前台 */
	static void setTopActivity(ComponentName topActivity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = topActivity;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** 执行 action，并等它启动的线程结束 */
	static void runAndJoinThreads(Runnable action) throws InterruptedException {
		// Threads are compared by identity against this snapshot; each thread new after the action
		// is joined for up to 10 s, and one still running after that is left without failure.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		action.run();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread)) {
				thread.join(10000);
			}
		}
	}

	private List<Notification> startService(boolean activityStart) throws InterruptedException {
		Intent intent = new Intent().putExtra("activityStart", activityStart);
		runAndJoinThreads(() -> Robolectric.buildService(UpdateMsgService.class, intent).create().startCommand(0, 1));
		// The list holds every notification still posted in this test, not only this call's, so
		// the counts below are running totals.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void postsPendingMessagesOfThisPhone() throws Exception {
		server.addMessage("phone1", "请审批报销单");
		server.addMessage("phone1", "请审批请假单");
		server.addMessage("phone2", "别的手机的消息");
		server.start();
		List<Notification> notifications = startService(false);
		// Only phone1's two messages are posted; phone2's is filtered out by the deviceID in the
		// query.
		assertEquals(2, notifications.size());
		assertEquals(app.getString(R.string.app_name), notifications.get(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("请审批请假单", notifications.get(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification opens NippActivity.
		assertEquals(NippActivity.class.getName(), shadowOf(notifications.get(1).contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void fetchesOnlyWhenAskedOrInBackgroundAndSurvivesBadReplies() throws Exception {
		// 没有服务器
		assertEquals(0, startService(true).size());
		// 回复不是那种 JSON
		HttpServer garbled = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		garbled.createContext("/", exchange -> {
			byte[] body = "<string xmlns=\"http://tempuri.org/\">{PushList:</string>".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		garbled.start();
		assertEquals(0, startService(true).size());
		// Releases the port before the real server binds it.
		garbled.stop(0);
		// 空列表
		server.start();
		assertEquals(0, startService(true).size());
		// 应用在前台且无人请求：不获取
		server.addMessage("phone1", "请审批报销单");
		// In the foreground a plain start fetches nothing, while an activityStart request still
		// fetches.
		setTopActivity(new ComponentName(app, NippActivity.class));
		assertEquals(0, startService(false).size());
		assertEquals(1, startService(true).size());
		// 没有运行中的任务：不在前台
		server.addMessage("phone1", "请审批请假单");
		// An empty task list counts as background, so a plain start fetches again.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
		assertEquals(2, startService(false).size());

		// 每 spacingtime 毫秒的闹钟，触发时再次启动服务
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The service scheduled a repeating alarm with an interval of spacingtime ms; firing it
		// must start the service again.
		ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(Long.parseLong(app.getString(R.string.spacingtime)), alarm.interval);
		// Clearing earlier requests makes the next started service the alarm's.
		shadowOf(app).clearStartedServices();
		alarms.fireAlarm(alarm);
		assertEquals(UpdateMsgService.class.getName(), app.getPackageManager().resolveService(shadowOf(app).getNextStartedService(), 0).serviceInfo.name);
	}
}
