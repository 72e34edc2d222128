/*
 * Checks that the feedback form's send button stays disabled for empty or blank text, that the
 * counter shows the characters left out of 200, and that a sent text reaches the stub server,
 * which is read back over HTTP.
 */
package com.allebex.imanhua.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.allebex.imanhua.R;
import com.allebex.imanhua.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

	@Test
	public void typingCountsDownAnEmptyTextCantBeSentAndSendingStoresIt() throws Exception {
		TestSupport.startServer();
		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		EditText text = (EditText) feedback.findViewById(R.id.feedbackmsg);
		TextView counter = (TextView) feedback.findViewById(R.id.tvTextLimit);
		// The button starts disabled, and three spaces do not enable it, so only non-blank text
		// counts.
		assertFalse(feedback.findViewById(R.id.feedbackbtn).isEnabled());
		text.setText("   ");
		assertFalse(feedback.findViewById(R.id.feedbackbtn).isEnabled());
		// The nano time makes the text unique to this run, so finding it in the server's feed
		// proves this submission was stored.
		String words = "smooth paging " + System.nanoTime();
		text.setText(words);
		// For a 30-character text the counter reads "170/200".
		assertEquals((200 - words.length()) + "/200", counter.getText().toString());
		feedback.findViewById(R.id.feedbackbtn).performClick();
		assertTrue(TestSupport.idleUntil(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()), 15000));
		// Reads back the stub's stored feedback to confirm the sent text arrived.
		try (InputStream in = new URL("http://feedback-api.example/stub/feed/").openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(words));
		}
	}
}
