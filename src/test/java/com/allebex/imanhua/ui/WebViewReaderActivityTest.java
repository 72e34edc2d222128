/*
 * Starts from Wi-Fi, the local comic server and a reset database, then follows the Read button of
 * comic 12 into WebViewReaderActivity and checks the URL it loads. It repeats the click offline
 * from the reading history.
 */
package com.allebex.imanhua.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import com.allebex.imanhua.R;
import com.allebex.imanhua.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J14: a type-1 comic is read in the web reader, which loads the chapter's url. */
@RunWith(RobolectricTestRunner.class)
public class WebViewReaderActivityTest {

	@Test
	public void typeOneComicOpensItsChapterPage() {
		TestSupport.startServer();
		TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);
		TestSupport.resetDatabase();
		CartoonDetailActivity detail = ReaderSupport.detail(12); // type 1, 2 chapters

		detail.findViewById(R.id.detailRead).performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(WebViewReaderActivity.class.getName(), intent.getComponent().getClassName());

		WebViewReaderActivity reader = Robolectric.buildActivity(WebViewReaderActivity.class, intent).setup().get();
		WebView web = (WebView) reader.findViewById(R.id.webview);
		assertEquals("http://data.manga.example/web/12/0.html", shadowOf(web).getLastLoadedUrl());

		// offline, from the reading history, the page has no chapter list: Continue still opens the web reader
		TestSupport.setNetwork(null);
		CartoonDetailActivity offline = Robolectric.buildActivity(CartoonDetailActivity.class,
				new Intent().putExtra("cid", 12).putExtra("from", "favoriteHistory")).setup().get();
		// Idling the main looper lets the offline detail screen finish loading before Read is
		// clicked.
		shadowOf(Looper.getMainLooper()).idle();
		offline.findViewById(R.id.detailRead).performClick();
		assertEquals(WebViewReaderActivity.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
	}
}
