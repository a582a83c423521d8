/*
 * Static helpers for attachments: the file name and MIME type come from the text of a link, bytes
 * are copied from a stream into a directory, and the package manager is asked whether some app can
 * view such a file. Paths are built by plain string concatenation, so directory arguments such as
 * SDPATH must end with a separator.
 */
package com.briroza.nipp.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.briroza.nipp.NippActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SD卡文件工具类
 */
public class FileUtils {
	public final static String SDPATH = Environment.getExternalStorageDirectory() + "/"; // SD卡根目录
	public final static String DOMAIN_NAME = "NIPP"; // NTLM 域名
	public final static int TOAST_SHOW_TIME = Toast.LENGTH_LONG;
	private final static String[][] MIME_MAP = { { "doc", "application/msword" },
			{ "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
			{ "xls", "application/vnd.ms-excel" },
			{ "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
			{ "ppt", "application/vnd.ms-powerpoint" },
			{ "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
			{ "pdf", "application/pdf" }, { "rtf", "application/rtf" }, { "txt", "text/plain" } };
	private static FileUtils instance = new FileUtils();

	public static FileUtils getInstance() {
		return instance;
	}

	/**
	 * 取链接最后一个"/"之后的文件名
	 */
	public String getFileName(String link) {
		// With no slash, lastIndexOf gives -1 and the whole link is returned; a link ending in a
		// slash gives an empty name.
		return link.substring(link.lastIndexOf("/") + 1);
	}

	public boolean isFileExist(String path) {
		return new File(path).exists();
	}

	/**
	 * 把输入流写入 dir + name
	 */
	public File write2SDFromInput(String dir, String name, InputStream input, NippActivity.UpdateBarListener listener) throws IOException {
		// The result of mkdirs is ignored; if the directory cannot be made, the FileOutputStream
		// below throws instead.
		new File(dir).mkdirs();
		File file = new File(dir + name);
		OutputStream output = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[4 * 1024];
			int len;
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			output.flush();
		} finally {
			output.close();
		}
		return file;
	}

	public File getFileFromSDByFileLink(String dir, String link) {
		return new File(dir + getFileName(link));
	}

	/**
	 * 按扩展名取 MIME 类型
	 */
	public String getMIMEType(String link) {
		String name = getFileName(link);
		String end = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
		for (String[] mime : MIME_MAP) {
			if (mime[0].equals(end)) {
				return mime[1];
			}
		}
		return "*/*";
	}

	/**
	 * 是否安装了能打开该文件的软件
	 */
	public boolean existSoftwareForTheFile(Context context, String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The file need not exist, since only its URI and type are matched; MATCH_DEFAULT_ONLY
		// counts only activities whose filter carries CATEGORY_DEFAULT.
		intent.setDataAndType(Uri.fromFile(getFileFromSDByFileLink(SDPATH, link)), getMIMEType(link));
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}
}
