/*
 * Robolectric tests of NippActivity: each starts a fresh activity, then drives its public methods,
 * key events and WebView client and checks the loaded URL, toasts, dialogs, layout margin and the
 * intents it sends. Started services are queued by the shadow application, so tests first pop the
 * one asked for at start-up before checking a later one. The download test uses the local
 * NippServer and waits for the worker thread, then idles the main looper so posted UI work runs.
 */
package com.briroza.nipp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.briroza.nipp.stub.NippServer;
import com.briroza.nipp.util.FileUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NippActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ActivityController<NippActivity> controller;
	private NippActivity activity;
	private WebView webView;

	@Before
	public void setUp() {
		// setup() runs create, start, resume and visible, so the start-up page load and service
		// request have already happened when each test begins.
		controller = Robolectric.buildActivity(NippActivity.class).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.wv);
	}

	private int topMargin() {
		return ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin;
	}

	/**
	 * Pops the next queued service intent, so each call consumes one, and fails unless it resolves
	 * to UpdateMsgService.
	 */
	private Intent nextStartedService() {
		Intent service = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(UpdateMsgService.class.getName(), activity.getPackageManager().resolveService(service, 0).serviceInfo.name);
		return service;
	}

	/** 手机上装有能打开 doc 的应用 */
	private void installViewer() throws Exception {
		ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewerActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		// The category and MIME type match what FileUtils.existSoftwareForTheFile queries with
		// MATCH_DEFAULT_ONLY; without the default category the viewer would not be found.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("application/msword");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	private void networkUp() {
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void startLoadsIndexAndAsksForService() {
		assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals(0, topMargin());
		assertFalse(nextStartedService().hasExtra("activityStart"));
	}

	@Test
	public void downloadsAttachmentWithNtlmAndOpensIt() throws Exception {
		byte[] content = "附件内容".getBytes("UTF-8");
		// The temp folder is the server's root, so the request path /test.doc maps to this file.
		Files.write(folder.newFile("test.doc").toPath(), content);
		NippServer server = UpdateMsgServiceTest.newServer(folder.getRoot());
		// The server matches users by the domain in the Type 3 message, so this must be the domain
		// the app logs in with.
		server.addUser(FileUtils.DOMAIN_NAME, "zhang", "secret");
		server.start();
		try {
			installViewer();
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			networkUp();
			String link = activity.getString(R.string.serverDomain) + ":" + activity.getString(R.string.serverPort) + "/test.doc";

			// The download runs on a new thread; the runner joins it, and idling the main looper
			// then runs the UI work it posted, such as closing the dialog and opening the viewer.
			UpdateMsgServiceTest.runAndJoinThreads(() -> activity.openAttachmentWebView(link, "zhang", "secret", "12"));
			shadowOf(Looper.getMainLooper()).idle();
			// The download lands under SDPATH plus the sdNipp string, named after the last part of
			// the link.
			File file = new File(FileUtils.SDPATH + activity.getString(R.string.sdNipp) + "test.doc");
			assertArrayEquals(content, Files.readAllBytes(file.toPath()));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			Intent view = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(Uri.fromFile(file), view.getData());
			assertEquals("application/msword", view.getType());

			// With a wrong password the NTLM check fails, the app reports a network error, no file
			// is left behind and no viewer starts.
			UpdateMsgServiceTest.runAndJoinThreads(() -> activity.openAttachmentWebView(link, "zhang", "wrong", "12"));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("网络连接异常。", ShadowToast.getTextOfLatestToast());
			assertFalse(file.exists());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertNull(shadowOf(activity).getNextStartedActivity());
		} finally {
			server.stop();
		}
	}

	@Test
	public void attachmentRefusalsShowTheirToast() throws Exception {
		// Each refusal comes from a check made before any request, so no server is needed; the
		// checks run in the order viewer app, SD card, network, attachment size, and each step
		// below satisfies one more to reach the next.
		String link = "http://localhost:8089/test.doc";
		activity.openAttachmentWebView(link, "zhang", "secret", "12");
		assertEquals("您好，请先下载该附件相关的办公软件，WPS， Polaris Office 等等。", ShadowToast.getTextOfLatestToast());
		installViewer();
		activity.openAttachmentWebView(link, "zhang", "secret", "12");
		assertEquals("您好，没有找到SD卡,附件无法下载，请确认SD卡是否已插好。", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		activity.openAttachmentWebView(link, "zhang", "secret", "12");
		assertEquals("当前网络不可用，请检查。", ShadowToast.getTextOfLatestToast());
		networkUp();
		for (String size : new String[] { "", "0" }) {
			// Reset so the assertion cannot pass on the toast left by the previous size.
			ShadowToast.reset();
			activity.openAttachmentWebView(link, "zhang", "secret", size);
			assertEquals("当前附件损坏或连接超时，请联系管理员。", ShadowToast.getTextOfLatestToast());
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void getDeviceAndUpdateUndoMsgServer() {
		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(1, new Notification());
		// getDevice returns the ANDROID_ID, and after the call the notification posted just above
		// is gone.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "phone1");
		assertEquals("phone1", activity.getDevice());
		assertEquals(0, shadowOf(notificationManager).size());

		// Drains the start-up request so the next one popped comes from updateUndoMsgServer.
		nextStartedService();
		activity.updateUndoMsgServer();
		assertTrue(nextStartedService().getBooleanExtra("activityStart", false));
	}

	@Test
	public void attachmentPageShowsHeaderUntilReturn() {
		String url = "http://localhost:8089/test.doc";
		activity.openAttachmentWebView1(url);
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, url, null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		client.onPageFinished(webView, url);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The header offset is 44 dp rounded to pixels: at density 1 it is 44, at density 1.5 it
		// is (int) 66.5, which is 66.
		assertEquals((int) (44 * activity.getResources().getDisplayMetrics().density + 0.5f), topMargin());

		((ViewGroup) activity.findViewById(R.id.tab1)).getChildAt(0).performClick();
		assertEquals("file:///android_asset/www/approveDetail.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals(0, topMargin());
	}

	@Test
	public void openBrowserAndFormDetailView() {
		activity.formDetail("http://localhost:8089/form.aspx?id=1");
		assertEquals(Uri.parse("http://localhost:8089/form.aspx?id=1"), shadowOf(activity).getNextStartedActivity().getData());
		activity.openBrowser();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://downloads.example/download/bpm/bpm.htm", intent.getDataString());
	}

	@Test
	public void hidenKeyboardHidesSoftInput() {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		shadowOf(activity).setCurrentFocus(webView);
		inputMethodManager.showSoftInput(webView, 0);
		// hidenKeyboard reports true after hiding the soft input shown for the focused WebView.
		assertTrue(activity.hidenKeyboard());
		assertFalse(shadowOf(inputMethodManager).isSoftInputVisible());
	}

	@Test
	public void backKeyTwiceExits() {
		nextStartedService();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only warns and tells the page to hide its keyboard; the second,
		// sent right after, finishes the activity and asks the service to fetch with activityStart
		// set.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertEquals("javascript:hideKeyboard()", shadowOf(webView).getLastLoadedUrl());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
		assertTrue(nextStartedService().getBooleanExtra("activityStart", false));
	}

	@Test
	public void onResumeReloadsOnlyMainPages() {
		// Five pages are loaded with a pause and resume after each, yet only four reloads happen:
		// approveDetail.html is the one not reloaded.
		String[] pages = { "frontPage.html", "main.html", "meeting/meeting.html", "prealarm/alarmmain.html", "approveDetail.html" };
		for (String page : pages) {
			webView.loadUrl("file:///android_asset/www/" + page);
			controller.pause().resume();
		}
		assertEquals(4, shadowOf(webView).getReloadInvocations());
	}

	@Test
	public void localLinksStayInWebViewOthersOpenInBrowserButTel() {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Asset pages load into the same WebView; http links go to an external activity and leave
		// the WebView alone; tel: links are consumed with neither a load nor an activity.
		assertTrue(client.shouldOverrideUrlLoading(webView, "file:///android_asset/www/approveDetail.html"));
		assertEquals("file:///android_asset/www/approveDetail.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost:8089/list.html"));
		assertEquals("file:///android_asset/www/approveDetail.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals(Uri.parse("http://localhost:8089/list.html"), shadowOf(activity).getNextStartedActivity().getData());
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
		assertEquals("file:///android_asset/www/approveDetail.html", shadowOf(webView).getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
