/*
 * A ProgressBar subclass that adds nothing but the constructor used when inflating from
 * attributes.
 */
package com.briroza.nipp.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 附件下载进度条
 */
public class MyProgress extends ProgressBar {

	public MyProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
