/*
 * Shows bundled HTML pages from the app assets in a WebView and exposes the activity to page
 * script under the name "webview", so scripts can call its public methods such as
 * openAttachmentWebView, getDevice or formDetail. An attachment download runs on a background
 * thread. That thread and the UpdateBarListenerImpl callbacks only post message codes to mHandler,
 * which shows and dismisses the progress dialogs, moves pb and finally passes the saved file to
 * another app through an ACTION_VIEW intent. The static ATTACHMENT_FLAG is shared by
 * openAttachmentWebView1, the WebViewClient page callbacks and the return and back handlers. While
 * it is true, each page load shows a dialog and, when the load finishes, a top margin is added.
 * UpdateMsgService is started on create and again on exit so the pending-message count gets
 * fetched.
 */
package com.briroza.nipp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.briroza.nipp.util.FileUtils;
import com.briroza.nipp.util.HttpDownloader;
import com.briroza.nipp.util.MyProgress;

import java.io.File;

public class NippActivity extends Activity {
	/**
	 * Message codes matched in mHandler.dispatchMessage, so each value must stay distinct. onError
	 * forwards its value argument unchanged as what, so an error reporter must pass one of these
	 * codes, for example ERROR_DOWNLOAD_ATTACHMENT (2), to get the network toast.
	 */
	private final static int ATTACHMENT_DOWNLOAD_END = 0; // 附件下载完成，关闭加载框并调用第三方软件打开
	private final static int ADJUST_LAYOUT_FOR_ATTACHMENT = 1; // 附件页面加载完成，调整布局
	public final static int ERROR_DOWNLOAD_ATTACHMENT = 2; // 附件下载异常
	private final static int SHOW_MY_PROGRESS = 3; // 开始下载附件
	private final static int CLOSE_MPROGRESS_DIALOG_BEFORE_SHOW_PERCENT = 4; // 关闭加载进度框
	private final static int SHOW_DIALOG_BEFORE_DOWNLOAD = 5; // 显示附件加载对话框
	/**
	 * No case in the switch handles this code, so it reaches the default branch, which passes arg1
	 * to pb.setProgress.
	 */
	private final static int SHOW_DOWNLOAD_PERCENT = 6; // 显示附件下载百分比，百分比在 arg1
	/**
	 * Static, so the value is shared by every instance of this activity; onCreate,
	 * onClickReturnIcon and the confirmed back press reset it to false.
	 */
	private static boolean ATTACHMENT_FLAG = false; // 附件页面加载标志位，true：正在通过webview打开附件
	private final static String UPDATE_MSG_SERVICE_ACTION = "com.briroza.nipp.UpdateMsgService";
	private String fileLink;
	private WebView mWebView;
	private ProgressDialog mProgressDialog;
	private ProgressDialog mProgressDialogBeforeShowPercent;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; starting at 0 makes
	 * the first press always prompt.
	 */
	private long exitTime = 0;
	private MyProgress pb = null;
	private int fileSize = 0; // 附件文件大小

	// 定义Handler引用，功能是用于接收子线程传来的信息
	private Handler mHandler = new Handler() {
		// The handler is built with the default constructor while the activity is constructed, so
		// it uses the main looper and every branch below runs on the UI thread. Messages from one
		// handler arrive in send order, so SHOW_DIALOG_BEFORE_DOWNLOAD, posted first by
		// openAttachmentWebView, creates mProgressDialogBeforeShowPercent before any close code
		// dismisses it.
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case ATTACHMENT_DOWNLOAD_END:// 关闭加载进度框，选择其它软件打开附件
				mProgressDialogBeforeShowPercent.dismiss();
				choseThirdPartySoftwareToOpenAttachment();
				break;
			case ADJUST_LAYOUT_FOR_ATTACHMENT:
				// 附件打开调整布局
				AdjustLayoutForAttachment();
				break;
			case SHOW_MY_PROGRESS:
				break;
			case CLOSE_MPROGRESS_DIALOG_BEFORE_SHOW_PERCENT:
				mProgressDialogBeforeShowPercent.dismiss();
				break;
			case SHOW_DIALOG_BEFORE_DOWNLOAD:
				// The last argument makes the dialog cancelable by the user; cancelling it does
				// not stop the download thread.
				mProgressDialogBeforeShowPercent = ProgressDialog.show(NippActivity.this, "", "正在加载附件...", true, true);
				break;
			case ERROR_DOWNLOAD_ATTACHMENT:// 附件下载异常
				Toast mToast = Toast.makeText(NippActivity.this, "网络连接异常。", FileUtils.TOAST_SHOW_TIME);
				mToast.setGravity(Gravity.CENTER, 0, 0);
				mToast.show();
				break;
			default:
				// 默认状态。用于显示附件下载百分比
				pb.setProgress(msg.arg1);
				break;
			}
		}
	};

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		ATTACHMENT_FLAG = false;
		pb = (MyProgress) findViewById(R.id.progressid);
		pb.setVisibility(View.GONE);

		mWebView = (WebView) findViewById(R.id.wv);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setHorizontalScrollBarEnabled(false);// 隐藏水平滚动条嗯。
		mWebView.setHorizontalScrollbarOverlay(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.getSettings().setDatabaseEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		// getDir creates or returns a private "database" directory under the app data, which the
		// WebView then uses as the storage path for page databases.
		String dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		mWebView.getSettings().setDatabasePath(dir);

		// 防止本地跳内置浏览器；外部页面不得调用 webview 接口，用浏览器打开
		mWebView.addJavascriptInterface(this, "webview");
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Asset URLs load in this WebView. Any other non-null URL that does not contain
				// "tel:" is sent to an external app through openBrowserFromUrl, while URLs
				// containing "tel:" are dropped. Because the method always returns true, the
				// WebView never navigates on its own.
				if (url != null && url.startsWith("file:///android_asset/")) {
					view.loadUrl(url);
				} else if (url != null && url.indexOf("tel:") < 0) {
					openBrowserFromUrl(url);
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				System.out.println("=======================errorCode:" + errorCode);
				System.out.println("=======================description:" + description);
				System.out.println("=======================failingUrl:" + failingUrl);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (ATTACHMENT_FLAG) {
					mProgressDialog = ProgressDialog.show(NippActivity.this, "", "正在加载附件...", true, true);
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The dialog is dismissed here, and the layout change is posted rather than called
				// so it runs after this callback returns.
				if (ATTACHMENT_FLAG) {// 附件跳转中。直走调整layout
					mProgressDialog.dismiss();
					Message msg = new Message();
					msg.what = ADJUST_LAYOUT_FOR_ATTACHMENT;
					mHandler.sendMessage(msg);
				}
				super.onPageFinished(view, url);
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.loadUrl("file:///android_asset/www/index.html");
		// Starts with a zero top margin, matching the non-attachment state set above.
		restoreLayout();

		// 判断是否运行中，然后更新未处理的消息数量
		updateUndoMsgServerNot();
	}

	/**
	 * 更新未处理的消息数量
	 */
	public void updateUndoMsgServerNot() {
		// Starts the service without the activityStart extra, so UpdateMsgService.onStart fetches
		// only if the app is not in the foreground. setPackage restricts the action intent to this
		// app.
		Intent intent = new Intent();
		intent.setAction(UPDATE_MSG_SERVICE_ACTION);
		intent.setPackage(getPackageName());
		startService(intent);
	}

	/**
	 * 更新未处理的消息数量
	 */
	public void updateUndoMsgServer() {
		Intent intent = new Intent();
		intent.setAction(UPDATE_MSG_SERVICE_ACTION);
		intent.setPackage(getPackageName());
		// This extra makes UpdateMsgService.onStart fetch even while the app is in the foreground.
		intent.putExtra("activityStart", true);
		startService(intent);
	}

	/**
	 * 获取设别id
	 */
	public String getDevice() {
		// As a side effect, every notification this app posted is cleared. The returned ANDROID_ID
		// is the same value UpdateMsgService sends as deviceID.
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
		return Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}

	/**
	 * 第一部分：附件下载（1）下载附件至SD卡，确定附件是否需要下载（2）附件下载方法（3）附件下载后调起第三方工具处理 第二部分：附件相关布局
	 * 第三部分：第一部分和第二部分中出现的工具方法（1）网络是否可用（2）布局相关的宽和高float map getDisplayMetrics
	 * 
	 */

	/**
	 * 第一部分：附件下载 附件下载方法，下载完成后通知主线程打开附件
	 * 
	 * @param username
	 *            用户名
	 * @param password
	 *            密码
	 */
	private void toDownloadAttachment(final String username, final String password) {
		// SHOW_MY_PROGRESS is handled as a no-op. The worker thread then downloads into SDPATH
		// plus the sdNipp folder and judges success only by whether the target file exists
		// afterwards: if it exists, ATTACHMENT_DOWNLOAD_END opens it; otherwise only the dialog is
		// closed. Marking the thread as a daemon keeps it from holding the process open.
		Message message = mHandler.obtainMessage();
		message.what = SHOW_MY_PROGRESS;
		mHandler.sendMessage(message);

		Thread st = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				String dir = FileUtils.SDPATH + getString(R.string.sdNipp);
				HttpDownloader.downFile(fileLink, dir, username, password, new UpdateBarListenerImpl());
				Message message = mHandler.obtainMessage();
				// 下载失败时文件已删除：只关闭加载框
				boolean downloaded = FileUtils.getInstance().getFileFromSDByFileLink(dir, fileLink).exists();
				message.what = downloaded ? ATTACHMENT_DOWNLOAD_END : CLOSE_MPROGRESS_DIALOG_BEFORE_SHOW_PERCENT;
				mHandler.sendMessage(message);
			}
		};
		st.setDaemon(true);
		st.start();
	}

	/**
	 * 进度条接口实现类，用于反馈下载百分比
	 */
	public class UpdateBarListenerImpl implements UpdateBarListener {
		/**
		 * Runs on the download thread. Progress and errors are turned into messages so that views
		 * are touched only by mHandler; the status argument is ignored in both methods.
		 */
		@Override
		public void onUpdate(int value, int status) {
			Message message = mHandler.obtainMessage();
			message.what = SHOW_DOWNLOAD_PERCENT;
			message.arg1 = value;
			mHandler.sendMessage(message);
		}

		@Override
		public void onError(int value, int status) {
			Message message = mHandler.obtainMessage();
			message.what = value;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * 附件下载成功，调起第三方应用打开查看 fileLink 比如：test.doc
	 */
	public void choseThirdPartySoftwareToOpenAttachment() {

		// Rebuilds the same path the download wrote to and asks for a viewer by the MIME type
		// derived from fileLink (for example "test.doc"). If no app accepts the intent, a toast is
		// shown instead.
		File file = FileUtils.getInstance().getFileFromSDByFileLink(FileUtils.SDPATH + getString(R.string.sdNipp), fileLink);
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		try {
			String type = FileUtils.getInstance().getMIMEType(fileLink);
			intent.setDataAndType(Uri.fromFile(file), type);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "您好，请先下载该附件相关的办公软件。", FileUtils.TOAST_SHOW_TIME).show();
		}
	}

	/**
	 * 调用webview加载附件的总控制方法 fileLink比如：test.doc user 用户名 password 密码 fileSizeFromServer
	 * 附件大小，单位b
	 */
	public void openAttachmentWebView(String fileLink, String user, String password, String fileSizeFromServer) {

		// The loading dialog is posted first, so every branch below must either post
		// CLOSE_MPROGRESS_DIALOG_BEFORE_SHOW_PERCENT or start the download, which closes it later.
		// The checks run in order: an app exists for the file type, external storage is mounted,
		// the network is available, and the size is nonzero.
		Message message = mHandler.obtainMessage();
		message.what = SHOW_DIALOG_BEFORE_DOWNLOAD;
		mHandler.sendMessage(message);

		int tempFileSize = 0;
		// A null or empty size leaves 0, and later gives the damaged-attachment toast. A
		// non-numeric value such as "12kb" throws NumberFormatException before fileLink is saved.
		// For example, "20480" downloads, while "0" stops.
		if (!TextUtils.isEmpty(fileSizeFromServer)) {
			tempFileSize = Integer.parseInt(fileSizeFromServer);
		}

		// test.doc
		this.fileLink = fileLink;
		if (FileUtils.getInstance().existSoftwareForTheFile(this, this.fileLink)) {// 第一步确定是否有对应的第三方软件

			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// 查看SD卡是否存在
				Message msg = mHandler.obtainMessage();
				msg.what = CLOSE_MPROGRESS_DIALOG_BEFORE_SHOW_PERCENT;
				mHandler.sendMessage(msg);

				// 附件无法下载，请确认SD卡是否已插好
				Toast.makeText(this, "您好，没有找到SD卡,附件无法下载，请确认SD卡是否已插好。", FileUtils.TOAST_SHOW_TIME).show();

			} else {// 第二步确定网络是否可用
				if (!HttpDownloader.isNetAvailable(this)) {
					Message msg = mHandler.obtainMessage();
					msg.what = CLOSE_MPROGRESS_DIALOG_BEFORE_SHOW_PERCENT;
					mHandler.sendMessage(msg);

					Toast.makeText(this, "当前网络不可用，请检查。", FileUtils.TOAST_SHOW_TIME).show();

				} else {

					fileSize = tempFileSize;

					if (fileSize == 0) {
						Message msg = mHandler.obtainMessage();
						msg.what = CLOSE_MPROGRESS_DIALOG_BEFORE_SHOW_PERCENT;
						mHandler.sendMessage(msg);

						Toast.makeText(this, "当前附件损坏或连接超时，请联系管理员。", FileUtils.TOAST_SHOW_TIME).show();

					} else {
						toDownloadAttachment(user, password);
					}
				}

			}

		} else {
			Message msg = mHandler.obtainMessage();
			msg.what = CLOSE_MPROGRESS_DIALOG_BEFORE_SHOW_PERCENT;
			mHandler.sendMessage(msg);

			Toast.makeText(this, "您好，请先下载该附件相关的办公软件，WPS， Polaris Office 等等。", FileUtils.TOAST_SHOW_TIME).show();
		}
	}

	/**
	 * 第二部分：附件相关布局 调用webview打开附件链接，网页加载时显示进度框
	 * 
	 * @param url
	 */
	public void openAttachmentWebView1(String url) {
		// The flag must be set before loadUrl so that onPageStarted, which reads it, shows the
		// dialog for this load.
		ATTACHMENT_FLAG = true;
		mWebView.loadUrl(url);
	}

	/**
	 * 附件返回方法
	 * 
	 * @param returnIcon
	 */
	public void onClickReturnIcon(View returnIcon) {
		// The (View) signature fits an android:onClick handler. The flag is cleared before loading
		// so approveDetail.html shows no dialog, and the margin is reset afterwards.
		ATTACHMENT_FLAG = false;
		mWebView.loadUrl("file:///android_asset/www/approveDetail.html");
		restoreLayout();
	}

	/**
	 * webview加载完附件后调整layout高度
	 */
	public void AdjustLayoutForAttachment() {
		RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
		float scale = getResources().getDisplayMetrics().density;
		// Converts 44 dp to pixels, rounding half up. At density 2.0 this gives 88.5, stored as
		// 88; at 1.5 it gives 66.5, stored as 66.
		mLayoutParams.topMargin = (int) (44 * scale + 0.5f);
		mWebView.setLayoutParams(mLayoutParams);
	}

	/**
	 * 还原Lay高度
	 */
	public void restoreLayout() {
		RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
		mLayoutParams.topMargin = 0;
		mWebView.setLayoutParams(mLayoutParams);
	}

	/**
	 * 第三部分：工具方法 （1）隐藏键盘
	 */
	public boolean hidenKeyboard() {
		// Uses the window token of the focused view; with nothing focused the keyboard is left as
		// is. The method always returns true.
		InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (this.getCurrentFocus() != null) {
			inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return true;
	}

	/**
	 * 用内置浏览器打开下载APK
	 */
	public void openBrowser() {
		openBrowserFromUrl("https://downloads.example/download/bpm/bpm.htm");
	}

	/**
	 * 用浏览器打开表单详情
	 * 
	 * @param url
	 */
	public void formDetail(String url) {
		openBrowserFromUrl(url);
	}

	/**
	 * 用内置浏览器打开
	 * 
	 * @param url
	 */
	public void openBrowserFromUrl(String url) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	/**
	 * 监听后退键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Every back press first calls the page's hideKeyboard() through a javascript: URL, and
		// any exception from this is ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			try {
				mWebView.loadUrl("javascript:hideKeyboard()");
			} catch (Exception e) {
			}
		}

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Two presses within 2000 ms exit. Presses at 10000 and 11500 ms finish the activity,
			// while presses at 10000 and 12500 ms show the toast again. Back is always consumed
			// here, so WebView history is never walked back.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				ATTACHMENT_FLAG = false;
				// The service is started with activityStart=true so messages are fetched even
				// though the activity is still in the foreground at this moment.
				updateUndoMsgServer();
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Callback contract handed to HttpDownloader.downFile: onUpdate carries a progress value, and
	 * onError carries a handler message code.
	 */
	public interface UpdateBarListener {
		public void onUpdate(int value, int status);

		public void onError(int value, int status);

	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (mWebView != null) {
				// Pages whose URL contains one of these names are reloaded on return so their data
				// is refreshed. A null URL makes indexOf throw, and the empty catch then skips the
				// reload.
				String url = mWebView.getUrl();
				if (url.indexOf("frontPage.html") != -1 || url.indexOf("main.html") != -1 || url.indexOf("meeting/meeting.html") != -1 || url.indexOf("prealarm/alarmmain.html") != -1) {
					mWebView.reload();
				}
			}
		} catch (Exception e) {
		}
	}

}
