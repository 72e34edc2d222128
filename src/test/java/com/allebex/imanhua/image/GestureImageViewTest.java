/*
 * Drives a GestureImageView with synthetic multi-touch events sent through a parent FrameLayout,
 * then reads its scale and offsetX fields. A two-finger spread must raise scale. A one-finger drag
 * to the left must lower offsetX, and a quick move to the right must keep raising offsetX after
 * the finger lifts. An OnTouchListener that returns false records the last action it sees, showing
 * that the view's own handling still passes events to the listener.
 */
package com.allebex.imanhua.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.allebex.imanhua.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import java.time.Duration;

/** J12: a spread zooms, a drag moves the zoomed page, a fling goes on; the page's own listener still sees the taps. */
@RunWith(RobolectricTestRunner.class)
public class GestureImageViewTest {

	/**
	 * Set in the test before the first send, which dispatches every event through it.
	 */
	private FrameLayout parent;

	/** Sends one event with the given pointers (x, y pairs) through the parent, like a real touch. */
	private void send(int action, float... xy) {
		MotionEvent e = TestSupport.touchEvent(action, xy);
		parent.dispatchTouchEvent(e);
		e.recycle();
		// Moving the looper clock 10 ms after each event lets posted callbacks run and gives
		// time-based gesture handling a gap between events.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	@Test
	public void zoomMoveFlingAndTapsReachTheListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		parent = new FrameLayout(activity);
		GestureImageView view = new GestureImageView(activity, null);
		parent.addView(view);
		activity.setContentView(parent);
		shadowOf(Looper.getMainLooper()).idle();
		final int[] last = { -1 };
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				last[0] = event.getActionMasked();
				return false;
			}
		});

		send(MotionEvent.ACTION_DOWN, 60, 200);
		// The second finger goes down at pointer index 1, shifted into the action bits; the two
		// fingers start 200 px apart, at 60 and 260.
		send(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 260, 200);
		send(MotionEvent.ACTION_MOVE, 35, 200, 285, 200);
		// The span is now 300 px, 1.5 times the starting 200, so scale should clearly pass 1.1.
		send(MotionEvent.ACTION_MOVE, 10, 200, 310, 200);
		send(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 200, 310, 200);
		send(MotionEvent.ACTION_UP, 10, 200);
		assertTrue("spread zooms: " + view.scale, view.scale > 1.1f);

		float x = view.offsetX;
		// A drag from x 200 to 160 moves 40 px to the left on the zoomed page.
		send(MotionEvent.ACTION_DOWN, 200, 300);
		send(MotionEvent.ACTION_MOVE, 170, 300);
		send(MotionEvent.ACTION_MOVE, 160, 300);
		send(MotionEvent.ACTION_UP, 160, 300);
		assertTrue("drag moves: " + x + " -> " + view.offsetX, view.offsetX < x);
		assertEquals(MotionEvent.ACTION_UP, last[0]);

		// A fast move, 30 px right and 20 px up over two events, then a lift; the view should keep
		// moving on its own.
		send(MotionEvent.ACTION_DOWN, 100, 300);
		send(MotionEvent.ACTION_MOVE, 115, 290);
		send(MotionEvent.ACTION_MOVE, 130, 280);
		send(MotionEvent.ACTION_UP, 130, 280);
		x = view.offsetX;
		// Half a second of looper time lets the fling's posted steps move offsetX further.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue("fling goes on: " + x + " -> " + view.offsetX, view.offsetX > x);
	}
}
