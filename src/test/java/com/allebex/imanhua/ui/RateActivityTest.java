/*
 * Checks the rating screen reached from comic 5's detail page. The score label and the bar chart
 * must match the stub server's vote counts, and a 4-star rating sent with the rate button must
 * raise the 4-star bar by one. chart captures what the chart draws by drawing it onto a Canvas
 * whose drawText records each string instead of painting it.
 */
package com.allebex.imanhua.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.allebex.imanhua.R;
import com.allebex.imanhua.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J9: Rate on comic 5's detail page shows its score and chart; a 4-star rating is sent and counted. */
@RunWith(RobolectricTestRunner.class)
public class RateActivityTest {

	/** The texts the chart draws: each bar's count, then its name. */
	private static List<String> chart(RateActivity r) {
		final List<String> texts = new ArrayList<String>();
		// Only drawText is overridden, so all other drawing goes to the 300×200 bitmap and is
		// ignored; the list keeps the order in which the texts are drawn.
		r.findViewById(R.id.bargraph).draw(new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	@Test
	public void showsScoreAndChartAndSendsARating() {
		TestSupport.startServer();
		TestSupport.resetDatabase();
		TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);
		CartoonDetailActivity detail = Robolectric.buildActivity(CartoonDetailActivity.class,
				new Intent().putExtra("cid", 5)).setup().get();
		// The Rate entry is used only after the detail has filled in, so the test waits for the
		// container to show.
		assertTrue(TestSupport.idleUntil(() -> detail.findViewById(R.id.detailContainer).getVisibility() == View.VISIBLE, 10000));
		detail.findViewById(R.id.detail_rateLayout).performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(RateActivity.class.getName(), intent.getComponent().getClassName());

		RateActivity rate = Robolectric.buildActivity(RateActivity.class, intent).setup().get();
		// votes 8, 7, 6, 5, 4 for 1 to 5 stars: mean 5.3 of 10
		assertEquals("评分：5分", ((TextView) rate.findViewById(R.id.rate_score)).getText().toString());
		assertEquals(Arrays.asList("8", "1星", "7", "2星", "6", "3星", "5", "4星", "4", "5星"), chart(rate));

		RatingBar stars = (RatingBar) rate.findViewById(R.id.rate_bar);
		// Four right-key presses set the rating bar to 4 stars.
		for (int i = 0; i < 4; i++) {
			stars.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		}
		rate.findViewById(R.id.rateBtn).performClick();
		// The toast 评分成功 marks the server's answer; the chart must then show the 4-star count up
		// from 5 to 6 and the other bars unchanged.
		assertTrue(TestSupport.idleUntil(() -> "评分成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(Arrays.asList("8", "1星", "7", "2星", "6", "3星", "6", "4星", "4", "5星"), chart(rate));
	}
}
