/*
 * Opens the detail page of cartoon 3 with no network and checks the offline panel. It then
 * switches to WiFi and reloads from the stub server. Once the content shows, it checks the labels,
 * the cover bitmap and the description expanding. It also checks the newest-first chapter grid,
 * and the collect button toggling the database row, the toasts and its own label. Last, a swipe to
 * the right must finish the activity.
 */
package com.allebex.imanhua.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.allebex.imanhua.BaseActivity;
import com.allebex.imanhua.R;
import com.allebex.imanhua.TestSupport;
import com.allebex.imanhua.tools.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** J7: the detail page of comic 3 (finished, 5 chapters) shows its info, chapters, collects and reloads. */
@RunWith(RobolectricTestRunner.class)
public class CartoonDetailActivityTest {

	/**
	 * Fails with an exception if the id is missing or not a TextView.
	 */
	private static String text(CartoonDetailActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsInfoChaptersCollectsAndReloads() {
		TestSupport.startServer();
		TestSupport.resetDatabase();
		// The network is off before the activity is built, so the first load shows the
		// no-connection panel.
		TestSupport.setNetwork(null);
		CartoonDetailActivity a = Robolectric.buildActivity(CartoonDetailActivity.class,
				new Intent().putExtra("cid", 3)).setup().get();
		View container = a.findViewById(R.id.detailContainer);
		assertEquals(View.VISIBLE, a.findViewById(R.id.ly_network_noconnect).getVisibility());
		TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);
		// The reload is clicked only after WiFi is set, so it must retry, show the content and
		// hide the panel.
		a.findViewById(R.id.btn_network_noconnect_reload).performClick();
		assertTrue(TestSupport.idleUntil(() -> container.getVisibility() == View.VISIBLE, 10000));
		assertEquals(View.GONE, a.findViewById(R.id.ly_network_noconnect).getVisibility());

		assertEquals("星之物语[完]", text(a, R.id.detailTitle));
		assertEquals("作者：王小明", text(a, R.id.detailAuthor));
		assertEquals("人气：24757", text(a, R.id.detailPopular));
		assertEquals("评分：6", text(a, R.id.cartoonRate)); // votes 3,6,0,3,6
		assertEquals(String.format("更新：%tF", new Date(1366588800000L)), text(a, R.id.detailUpdateTime)); // 2013-04-22 UTC
		assertEquals("共5话", text(a, R.id.detailLabelSerial));
		ImageView cover = (ImageView) a.findViewById(R.id.detailCover);
		assertTrue(TestSupport.idleUntil(() -> cover.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 60, 10000)); // the server's cover
		TextView desc = (TextView) a.findViewById(R.id.detailDesc);
		assertTrue(desc.getText().toString().startsWith("《星之物语》"));
		// The description starts limited to 3 lines, and a click lifts the limit.
		assertEquals(3, desc.getMaxLines());
		desc.performClick();
		assertEquals(Integer.MAX_VALUE, desc.getMaxLines());

		GridView grid = (GridView) a.findViewById(R.id.gy_chapter_buttons_container);
		assertEquals(5, grid.getChildCount());
		// The newest chapter comes first: child 0 reads chapter 5 and child 4 reads chapter 1.
		for (int i = 0; i < 5; i++) {
			assertEquals("第" + (5 - i) + "话", ((TextView) grid.getChildAt(i)).getText().toString());
		}

		DatabaseManager db = DatabaseManager.getInstance(a);
		a.findViewById(R.id.detailCollect).performClick();
		// The stored title lacks the suffix the header shows for a finished cartoon.
		assertEquals("星之物语", db.findCollectionByCid(3).getCartoonItem().getTitle());
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals("取消收藏", text(a, R.id.detailCollect));
		// The second click removes the row and restores the label.
		a.findViewById(R.id.detailCollect).performClick();
		assertNull(db.findCollectionByCid(3));
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
		assertEquals("收藏", text(a, R.id.detailCollect));

		// a swipe to the right closes the page (SwipeBackActivity)
		long now = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
		// The finger moves right by half the screen width and 10 px down within 100 ms, which must
		// be enough to finish the page.
		a.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10 + BaseActivity.mScreenWidth / 2, 310, 0));
		assertTrue(a.isFinishing());
	}
}
