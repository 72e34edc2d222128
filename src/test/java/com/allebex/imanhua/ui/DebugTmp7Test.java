package com.allebex.imanhua.ui;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.widget.ListView;

import com.allebex.imanhua.BaseActivity;
import com.allebex.imanhua.R;
import com.allebex.imanhua.TestSupport;
import com.allebex.imanhua.widget.ReadRollRefreshView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DebugTmp7Test {
	@Test
	public void dbg() {
		TestSupport.startServer();
		TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);
		Intent intent = new Intent().putExtra("cid", 5).putExtra("readChapter", 1).putExtra("chapterCount", 3);
		LandscapeReaderActivity reader = Robolectric.buildActivity(LandscapeReaderActivity.class, intent).setup().get();
		ReaderSupport.loaded(reader);
		ReadRollRefreshView strip = (ReadRollRefreshView) reader.findViewById(R.id.readRollView);
		int w = BaseActivity.mScreenWidth, h = BaseActivity.mScreenHeight;
		System.out.println("DBG " + w + "x" + h + " list " + strip.getWidth() + "x" + strip.getHeight() + " first " + strip.getFirstVisiblePosition() + " children " + strip.getChildCount() + " head " + strip.getHeadViewHeight() + " count " + strip.getCount());
		for (int i = 0; i < strip.getChildCount(); i++) System.out.println("DBG child " + strip.getChildAt(i).getTop() + " " + strip.getChildAt(i).getHeight());
		ReaderSupport.touch(reader, MotionEvent.ACTION_DOWN, w / 2, 20);
		for (int y = 60; y < h; y += 40) {
			ReaderSupport.touch(reader, MotionEvent.ACTION_MOVE, w / 2, y);
			System.out.println("DBG y " + y + " first " + strip.getFirstVisiblePosition() + " state " + ReflectionHelpers.getField(strip, "mHeadState") + " rec " + ReflectionHelpers.getField(strip, "mIsRecored") + " top0 " + strip.getChildAt(0).getTop());
		}
		ReaderSupport.touch(reader, MotionEvent.ACTION_UP, w / 2, h - 1);
		System.out.println("DBG up state " + ReflectionHelpers.getField(strip, "mHeadState"));
	}
}
