/*
 * Builds a three-item ViewFlow on a plain activity and checks the shown item as the auto-flow
 * timer turns it on the main looper's clock.
 */
package com.allebex.imanhua.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.allebex.imanhua.widget.banner.ViewFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The banners' rule: a position wraps to the adapter's count, also as the timer turns past the last item. */
@RunWith(RobolectricTestRunner.class)
public class ViewFlowTest {

	@Test
	public void positionWrapsToCountWhileTurning() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ViewFlow flow = new ViewFlow(activity, null);
		activity.setContentView(flow);
		String[] items = { "a", "b", "c" };
		flow.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items));
		flow.setmSideBuffer(items.length);
		flow.setTimeSpan(4500);
		// 3001 mod 3 = 1, so this position shows "b".
		flow.setSelection(3001);
		flow.startAutoFlowTimer();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("b", ((TextView) flow.getSelectedView()).getText().toString());

		// Each 4500 ms, one timeSpan, moves to the next position: 3002 mod 3 = 2 gives "c", then
		// 3003 mod 3 = 0 wraps to "a".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
		assertEquals("c", ((TextView) flow.getSelectedView()).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
		assertEquals("a", ((TextView) flow.getSelectedView()).getText().toString());
	}
}
