package com.briroza.nipp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NippActivityTest {

	@Test
	public void startLoadsIndexAndAsksForService() {
		NippActivity activity = Robolectric.setupActivity(NippActivity.class);
		WebView webView = activity.findViewById(R.id.wv);
		assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals(0, ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin);
		Intent service = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(UpdateMsgService.class.getName(), activity.getPackageManager().resolveService(service, 0).serviceInfo.name);
	}
}
