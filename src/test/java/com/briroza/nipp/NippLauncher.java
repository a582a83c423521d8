/*
 * Runs the app in Robolectric as a launcher tap would, with a local NippServer holding two
 * messages for the device, and prints what happens. The activity is marked as the top task, so the
 * service it asks for at start-up fetches nothing; after two back presses it asks again with
 * activityStart set, and that request posts the stored messages. Each batch of queued service
 * requests is started and printed by startRequestedServices.
 */
package com.briroza.nipp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.briroza.nipp.stub.NippServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 启动器，不是测试：README 的启动命令运行它（mvn -B -q test -Dtest=NippLauncher）。
 * 在 Robolectric 宿主中像桌面图标那样启动 NippActivity，由宿主启动它请求的服务，并打印结果；
 * 本机的替身服务器（stubs/）为这台手机保存两条待处理消息。
 */
@RunWith(RobolectricTestRunner.class)
public class NippLauncher {

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String device = "nipp-phone";
		// The service looks messages up by this ANDROID_ID, so it must equal the device name given
		// to addMessage.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
		// No folder: only the message list is served in this run.
		NippServer server = UpdateMsgServiceTest.newServer(null);
		server.addMessage(device, "您有一张报销单待审批");
		server.addMessage(device, "您有一张请假单待审批");
		server.start();
		try {
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			NippActivity activity = Robolectric.buildActivity(NippActivity.class, launch).setup().get();
			UpdateMsgServiceTest.setTopActivity(new ComponentName(app, NippActivity.class));
			System.out.println("NippActivity 已启动，页面：" + shadowOf((WebView) activity.findViewById(R.id.wv)).getLastLoadedUrl());
			startRequestedServices(app);

			// 用户按两次返回键退出，活动请服务获取消息
			KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			System.out.println("按两次返回键，活动已关闭：" + activity.isFinishing());
			startRequestedServices(app);
		} finally {
			server.stop();
		}
	}

	/** 宿主启动活动请求的服务，并打印通知栏 */
	private static void startRequestedServices(Application app) throws InterruptedException {
		Intent service;
		// Drains every queued request; each is built, created and started in turn.
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			Intent intent = service;
			// Joins the fetch thread the service starts so the notification list read next is
			// complete.
			UpdateMsgServiceTest.runAndJoinThreads(() -> Robolectric.buildService(UpdateMsgService.class, intent).create().startCommand(0, 1));
			List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
			System.out.println("UpdateMsgService 已启动（activityStart=" + intent.getBooleanExtra("activityStart", false) + "），通知：" + notifications.size() + " 条");
			if (!notifications.isEmpty()) {
				// Prints the text of the most recently posted notification.
				System.out.println("  最后一条：" + notifications.get(notifications.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}
	}
}
