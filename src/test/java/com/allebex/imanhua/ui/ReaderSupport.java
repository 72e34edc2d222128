package com.allebex.imanhua.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.allebex.imanhua.R;
import com.allebex.imanhua.TestSupport;

import org.robolectric.Robolectric;

import java.time.Duration;

/** Shared by the reader tests: the detail page they start from, and touches on an activity's window. */
final class ReaderSupport {


	private ReaderSupport() {
	}

	/** Opens comic cid's detail page and waits until it is filled from the comic server. */
	static CartoonDetailActivity detail(int cid) {
		Intent intent = new Intent().putExtra("cid", cid);
		CartoonDetailActivity detail = Robolectric.buildActivity(CartoonDetailActivity.class, intent).setup().get();
		assertTrue(TestSupport.idleUntil(() -> detail.findViewById(R.id.detailContainer).getVisibility() == View.VISIBLE, 30000));
		return detail;
	}

	/** The chapter button at position in the detail page's grid (newest chapter first). */
	static View chapterButton(CartoonDetailActivity detail, int position) {
		GridView grid = (GridView) detail.findViewById(R.id.gy_chapter_buttons_container);
		return grid.getAdapter().getView(position, null, grid).findViewById(R.id.btn_chapter);
	}

	/** Waits until the reader's loading layer is gone. */
	static void loaded(Activity reader) {
		assertTrue(TestSupport.idleUntil(() -> reader.findViewById(R.id.viewLoading).getVisibility() == View.GONE, 30000));
		frame(reader);
	}

	/** Lets a second pass, then draws the window as the screen would: a pager scroll (Scroller) moves on. */
	static void frame(Activity a) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		View decor = a.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		decor.draw(canvas);
		decor.draw(canvas);
	}

	/** A single tap at (x, y), then time for the tap to be confirmed and a page scroll to end. */
	static void tap(Activity a, float x, float y) {
		touch(a, MotionEvent.ACTION_DOWN, x, y);
		touch(a, MotionEvent.ACTION_UP, x, y);
		frame(a);
	}

	/** Sends one event with the given pointers (x, y pairs) to the window, as a finger would. */
	static void touch(Activity a, int action, float... xy) {
		MotionEvent e = TestSupport.touchEvent(action, xy);
		a.getWindow().getDecorView().dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}
}
