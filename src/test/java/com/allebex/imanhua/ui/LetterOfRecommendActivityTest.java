/*
 * Checks the recommendations screen for comic 3 against the stub server. The test first reads the
 * server's own JSON answer for that comic, then opens LetterOfRecommendActivity with cid 3. It
 * expects one row per entry with matching title and writer, and a tap on a row must start
 * CartoonDetailActivity for that entry's id.
 */
package com.allebex.imanhua.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allebex.imanhua.R;
import com.allebex.imanhua.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Scanner;

/** J10: comic 3's recommendations list the server's answer, and a tap opens that comic's detail. */
@RunWith(RobolectricTestRunner.class)
public class LetterOfRecommendActivityTest {

	@Test
	public void listsTheServersAnswerAndOpensOne() throws Exception {
		TestSupport.startServer();
		TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);
		// The expected rows come straight from the server: the \A delimiter makes Scanner return
		// the whole body as one token, which is parsed as a JSON array.
		JSONArray answer = new JSONArray(new Scanner(new URL("http://data.comics.example/recom/3/").openStream(), "UTF-8")
				.useDelimiter("\\A").next());
		LetterOfRecommendActivity a = Robolectric.buildActivity(LetterOfRecommendActivity.class,
				new Intent().putExtra("cid", 3)).setup().get();
		ListView list = (ListView) a.findViewById(R.id.viewLetterOfRecommendList);
		// Rows arrive after a load run on the main looper, so the test waits up to 10 s; by then
		// the loading layer must be hidden.
		assertTrue(TestSupport.idleUntil(() -> list.getAdapter().getCount() > 0, 10000));
		assertEquals(View.GONE, a.findViewById(R.id.ly_loading).getVisibility());

		ListAdapter adapter = list.getAdapter();
		// More than one entry is required, because the tap below uses index 1.
		assertTrue(answer.length() > 1);
		assertEquals(answer.length(), adapter.getCount());
		for (int i = 0; i < answer.length(); i++) {
			JSONObject comic = answer.getJSONObject(i);
			View row = adapter.getView(i, null, list);
			assertEquals(comic.getString("title"), ((TextView) row.findViewById(R.id.sItemTitle)).getText().toString());
			assertEquals(comic.getString("writer"), ((TextView) row.findViewById(R.id.sItemAuthor)).getText().toString());
		}

		// Tapping entry 1 and comparing its id with answer entry 1 ties the started detail to the
		// row that was tapped.
		adapter.getView(1, null, list).performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(CartoonDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(answer.getJSONObject(1).getInt("id"), detail.getIntExtra("cid", 0));
	}
}
