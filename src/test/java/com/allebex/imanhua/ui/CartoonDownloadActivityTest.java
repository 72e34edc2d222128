/*
 * Follows a download of cartoon 1, three chapters of four pages each, from the detail page over
 * mobile data. In the picker, grid clicks and the select-all button change the count text and the
 * confirm color. Confirming on mobile data shows a dialog, and its left button finishes the picker
 * and starts DownloadService. runService runs that service until its thread ends. Every info and
 * task row must then be at status 4, every page file must be non-empty and a notification must be
 * posted. A second picker then refuses the finished chapters.
 */
package com.allebex.imanhua.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.GridView;
import android.widget.TextView;

import com.allebex.imanhua.R;
import com.allebex.imanhua.TestSupport;
import com.allebex.imanhua.models.DownloadInfoItem;
import com.allebex.imanhua.models.DownloadTaskItem;
import com.allebex.imanhua.service.DownloadService;
import com.allebex.imanhua.tools.DatabaseManager;
import com.allebex.imanhua.tools.FileHelper;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CartoonDownloadActivityTest {

	/** Runs the service the screens started until its download thread ends. */
	static void runService(Intent start) {
		// The status field is static and shared across tests in this JVM, so it is set before the
		// service is built.
		DownloadService.status = 6;
		// Calling create and then startCommand delivers the start intent as a real start would.
		Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
		// The static thread is read after startCommand, so the thread awaited is the one this
		// start created.
		DownloadService.DownloadThread thread = DownloadService.mDownloadThread;
		assertTrue(TestSupport.idleUntil(() -> !thread.isAlive(), 30000));
		// The condition is always false, so this just pumps the looper for 100 ms, letting
		// callbacks posted as the thread ended run.
		TestSupport.idleUntil(() -> false, 100);
	}

	@Test
	public void pickChaptersConfirmTheMobileWarningAndDownloadEveryPage() {
		TestSupport.startServer();
		TestSupport.resetDatabase();
		TestSupport.setNetwork(ConnectivityManager.TYPE_MOBILE);
		Application app = RuntimeEnvironment.getApplication();
		CartoonDetailActivity detail = Robolectric.buildActivity(CartoonDetailActivity.class,
				new Intent().putExtra("cid", 1)).setup().get();
		// The download button gets its listener only after the detail has loaded, so the test
		// waits for it before clicking.
		assertTrue(TestSupport.idleUntil(() -> detail.findViewById(R.id.btnDownload).hasOnClickListeners(), 10000));
		detail.findViewById(R.id.btnDownload).performClick();
		CartoonDownloadActivity picker = Robolectric.buildActivity(CartoonDownloadActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		GridView grid = picker.findViewById(R.id.gy_chapter_buttons_container);
		TextView tips = picker.findViewById(R.id.tvDownloadTips);
		// The result is ignored; the assertions below need the three chapter buttons to be
		// present.
		TestSupport.idleUntil(() -> grid.getChildCount() == 3, 2000);
		grid.getChildAt(0).performClick();
		assertEquals("1项", tips.getText().toString());
		TextView confirm = picker.findViewById(R.id.btnComfirmDownload);
		assertEquals(0xFF2E7D32, confirm.getCurrentTextColor()); // green once a chapter is chosen
		grid.getChildAt(0).performClick();
		// Clicking the same chapter again deselects it, and the tips go back to the default text.
		assertEquals(picker.getString(R.string.cartoonDownloadTips), tips.getText().toString());
		picker.findViewById(R.id.btnSelectStatus).performClick();
		assertEquals("3项", tips.getText().toString());
		assertEquals(0xFF2E7D32, confirm.getCurrentTextColor());

		// On mobile data without the setting, confirming asks first.
		picker.findViewById(R.id.btnComfirmDownload).performClick();
		// Nothing is started until the warning dialog is answered.
		assertNull(shadowOf(app).peekNextStartedService());
		ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();
		assertTrue(picker.isFinishing());
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(1, start.getIntExtra("cid", 0));
		runService(start);

		List<DownloadInfoItem> infos = DatabaseManager.getInstance(app).getDownloadInfos(1);
		assertEquals(3, infos.size());
		for (DownloadInfoItem info : infos) {
			assertEquals(4, info.getStatus());
			// pos 4 matches the four pages each chapter has, which the page loop below counts.
			assertEquals(4, info.getPos());
			for (DownloadTaskItem task : DatabaseManager.getInstance(app).getDownloadTasks(1, info.getChapter()))
				assertEquals(4, task.getStatus());
			for (int page = 0; page < 4; page++)
				assertTrue(new File(FileHelper.getDownloadDir(), "1/" + info.getChapter() + "/" + page + ".png").length() > 0);
		}
		assertEquals(4, DownloadService.status);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The finished download is reported under notification id 0.
		Notification note = shadowOf(nm).getNotification(0);
		assertEquals("下载完成", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The detail page heard the finished chapters: the picker no longer lets them be picked.
		detail.findViewById(R.id.btnDownload).performClick();
		CartoonDownloadActivity again = Robolectric.buildActivity(CartoonDownloadActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		GridView grid2 = again.findViewById(R.id.gy_chapter_buttons_container);
		TestSupport.idleUntil(() -> grid2.getChildCount() == 3, 2000);
		grid2.getChildAt(0).performClick();
		// A finished chapter's button is not clickable, so the click leaves the tips at their
		// default text.
		assertFalse(grid2.getChildAt(0).isClickable());
		assertEquals(again.getString(R.string.cartoonDownloadTips),
				((TextView) again.findViewById(R.id.tvDownloadTips)).getText().toString());
	}
}
