package com.allebex.imanhua.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.allebex.imanhua.BaseActivity;
import com.allebex.imanhua.R;
import com.allebex.imanhua.TestSupport;
import com.allebex.imanhua.models.CartoonChapterItem;
import com.allebex.imanhua.models.ReadItem;
import com.allebex.imanhua.service.DownloadService;
import com.allebex.imanhua.tools.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** J13: one strip of pages; a pull at the top prepends the previous chapter, the end appends the next; the menu. */
@RunWith(RobolectricTestRunner.class)
public class LandscapeReaderActivityTest {

	@Test
	public void stripGrowsBothWaysAndMenuWorks() throws InterruptedException {
		TestSupport.startServer();
		TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);
		TestSupport.resetDatabase();
		CartoonChapterItem first = new CartoonChapterItem();
		first.setTitle("第1话");
		DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).insertDownloadInfo(5, "comic5", "cover/5.png", 3, first);
		CartoonDownloadActivityTest.runService(new Intent(RuntimeEnvironment.getApplication(), DownloadService.class).putExtra("cid", 5).putExtra("chapter", -1));
		Intent intent = new Intent().putExtra("cid", 5).putExtra("readChapter", 1).putExtra("chapterCount", 3); // 5 pages each
		ActivityController<LandscapeReaderActivity> c = Robolectric.buildActivity(LandscapeReaderActivity.class, intent).setup();
		LandscapeReaderActivity reader = c.get();
		ReaderSupport.loaded(reader);
		ListView strip = (ListView) reader.findViewById(R.id.readRollView);
		int w = BaseActivity.mScreenWidth, h = BaseActivity.mScreenHeight;
		assertEquals(5 + 2, strip.getCount()); // pages, pull header and load-more footer

		ReaderSupport.touch(reader, MotionEvent.ACTION_DOWN, w / 2, 20);
		for (int y = 60; y < h; y += 40) {
			ReaderSupport.touch(reader, MotionEvent.ACTION_MOVE, w / 2, y);
		}
		ReaderSupport.touch(reader, MotionEvent.ACTION_UP, w / 2, h - 1);
		Thread.sleep(4000); // chapter 0 is downloaded: read on another thread, it joins the list on the UI thread
		assertEquals(5 + 2, strip.getAdapter().getCount());
		assertTrue(TestSupport.idleUntil(() -> strip.getCount() == 10 + 2, 30000));

		// the menu opens and closes with the centre tap; its slider must not move the strip by itself
		ReaderSupport.tap(reader, w / 2, h / 2);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.viewReaderMenu).getVisibility());
		reader.findViewById(R.id.readMenuPic).performClick();
		assertTrue(TestSupport.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("图片"), 30000));
		String saved = ShadowToast.getTextOfLatestToast();
		assertTrue(saved, saved.startsWith("图片已保存在") && new File(saved.substring(6, saved.length() - 1)).length() > 0);
		ReaderSupport.tap(reader, w / 2, h / 2);
		assertEquals(View.GONE, reader.findViewById(R.id.viewReaderMenu).getVisibility());

		// taps low on the screen scroll on screen by screen; at the end the next chapter is appended
		for (int i = 0; i < 40 && strip.getCount() < 15 + 2; i++) {
			ReaderSupport.tap(reader, w / 6, h * 5 / 6);
		}
		assertTrue(TestSupport.idleUntil(() -> strip.getCount() == 15 + 2, 30000));

		// the slider runs over the pages of the chapter being read, 第3话
		ReaderSupport.tap(reader, w / 2, h / 2);
		SeekBar slider = reader.findViewById(R.id.pageSeekbar);
		assertEquals(4, slider.getMax());
		slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		for (int i = 0; i < 5; i++) {
			slider.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		}
		ReaderSupport.frame(reader);
		ReadItem top = (ReadItem) strip.getItemAtPosition(strip.getFirstVisiblePosition());
		assertEquals(2, top.getChapter());
		assertEquals(0, top.getPageNo());
		reader.findViewById(R.id.readMenuRotatePort).performClick();
		Intent next = shadowOf(reader).getNextStartedActivity();
		assertEquals(PortraitReaderActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("readChapter", -1));
		c.pause().stop().destroy();
		assertTrue(TestSupport.idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t ->
				t instanceof LandscapeReaderActivity.TimeThread && ReflectionHelpers.getField(t, "this$0") == reader), 3000)); // the clock ends with the reader
	}
}
