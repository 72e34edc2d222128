/*
 * Robolectric tests of the search screen against the stub server's 24 comics. Tapping a category
 * in the grid opens a results page of type topcate. Typing offers title suggestions in a
 * drop-down. A keyword search opens a results page of type search that loads more rows, refreshes
 * and opens a detail. setUp starts the server and Wi-Fi and builds a fresh SearchActivity for each
 * test. nextStarted checks which activity was started, and results builds that
 * SearchResultActivity and waits for its rows, which rows counts without the list's footer.
 */
package com.allebex.imanhua.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allebex.imanhua.R;
import com.allebex.imanhua.TestSupport;
import com.allebex.imanhua.models.CartoonItem;
import com.allebex.imanhua.widget.pulltorefresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** J20-J22: categories, suggestions and keyword search against the comic server (24 comics, all titled "X之Y"). */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	private SearchActivity activity;

	@Before
	public void setUp() {
		TestSupport.startServer();
		TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);
		activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
	}

	@Test
	public void categoryGridOpensItsResults() {
		GridView grid = (GridView) activity.findViewById(R.id.cate);
		// The grid is filled from the server, so the test ticks the looper until all 9 cells
		// exist.
		assertTrue(TestSupport.idleTicking(() -> grid.getChildCount() == 9));
		assertEquals(View.GONE, activity.findViewById(R.id.ly_loading).getVisibility());
		View cell = grid.getChildAt(2);
		assertEquals("热血", ((TextView) cell.findViewById(R.id.cateTitle)).getText().toString());
		cell.performClick();
		Intent intent = nextStarted(SearchResultActivity.class);
		assertEquals("topcate", intent.getStringExtra("type"));
		assertEquals("rexue", intent.getStringExtra("key"));

		// This category has 6 comics, each with a title ending in 旅人.
		ListView list = results(intent, 6).getRefreshableView();
		for (int i = 0; i < 6; i++)
			assertTrue(((CartoonItem) list.getAdapter().getItem(i)).getTitle().endsWith("旅人"));
	}

	@Test
	public void typingShowsTitleSuggestions() {
		// As on a device, the window is shown and has focus: the suggestions drop down only then.
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		activity.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
		AutoCompleteTextView input = (AutoCompleteTextView) activity.findViewById(R.id.searchInput);
		input.requestFocus();
		input.setText("之"); // typed on at once: the answer for "之" (every comic) must not mix in
		input.setText("星");
		// Plain idling here: with the window drawn, idleFor kept drawing frames without end.
		assertTrue(TestSupport.idleUntil(() -> input.getAdapter() != null && input.getAdapter().getCount() == 4, 10000));
		// A false return after one more second means the count stayed at 4; a late answer for 之,
		// which matches every comic, would change it.
		assertFalse(TestSupport.idleUntil(() -> input.getAdapter().getCount() != 4, 1000));
		ListAdapter suggestions = input.getAdapter();
		for (int i = 0; i < 4; i++)
			assertTrue(suggestions.getItem(i).toString().startsWith("星之"));
		assertTrue(input.isPopupShowing());
	}

	@Test
	public void keywordSearchPagesRefreshesAndOpensDetail() {
		AutoCompleteTextView input = (AutoCompleteTextView) activity.findViewById(R.id.searchInput);
		// A keyword of blanks counts as empty: the empty-search toast appears and nothing is
		// started.
		input.setText("  ");
		activity.findViewById(R.id.searchBtn).performClick();
		assertEquals(activity.getString(R.string.SearchEmptyTips), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		input.setText("之");
		// The keyboard's search action starts a search just as the button does.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent intent = nextStarted(SearchResultActivity.class);
		assertEquals("search", intent.getStringExtra("type"));
		assertEquals("之", intent.getStringExtra("key"));
		// A second click with the same text starts another results page with the same key.
		activity.findViewById(R.id.searchBtn).performClick();
		assertEquals("之", nextStarted(SearchResultActivity.class).getStringExtra("key"));

		// The first page holds 20 of the 24 matches; scrolling to the last row loads the other 4.
		PullToRefreshListView pull = results(intent, 20);
		ListView list = pull.getRefreshableView();
		list.smoothScrollToPosition(list.getCount() - 1);
		assertTrue(TestSupport.idleTicking(() -> rows(list) == 24));
		list.smoothScrollBy(0, 0); // stops the scroll
		list.setSelection(0);
		assertTrue(TestSupport.idleTicking(() -> list.getFirstVisiblePosition() == 0));
		TestSupport.drag(pull, 100, 1500); // pull down: the first page again
		// After the pull, the list is back to the first 20 rows only.
		assertTrue(TestSupport.idleTicking(() -> rows(list) == 20));

		CartoonItem item = (CartoonItem) list.getAdapter().getItem(1);
		// Child views are numbered from the first visible row, so row 1 is child 1 minus
		// getFirstVisiblePosition.
		list.getChildAt(1 - list.getFirstVisiblePosition()).performClick();
		// The row's context is the SearchResultActivity holding it, which is where the detail
		// start is recorded.
		Intent detail = shadowOf((SearchResultActivity) list.getContext()).getNextStartedActivity();
		assertEquals(CartoonDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(item.getId(), detail.getIntExtra("cid", 0));

		// a slash stays in the keyword: the server answers that no title holds it
		input.setText("星/骑士");
		activity.findViewById(R.id.searchBtn).performClick();
		SearchResultActivity none = Robolectric.buildActivity(SearchResultActivity.class, nextStarted(SearchResultActivity.class)).setup().get();
		assertTrue(TestSupport.idleTicking(() -> none.findViewById(R.id.ly_loading).getVisibility() == View.GONE));
		assertEquals(View.GONE, none.findViewById(R.id.ly_nodata).getVisibility());
	}

	private Intent nextStarted(Class<?> cls) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Starts the results page and waits for n rows. */
	private static PullToRefreshListView results(Intent intent, int n) {
		SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
		PullToRefreshListView pull = (PullToRefreshListView) result.findViewById(R.id.viewSearchView);
		// Ticks until there are exactly n rows; by then the loading layer must already be gone.
		assertTrue(TestSupport.idleTicking(() -> rows(pull.getRefreshableView()) == n));
		assertEquals(View.GONE, result.findViewById(R.id.ly_loading).getVisibility());
		return pull;
	}

	/**
	 * The adapter count less the footers, so the load-more footer is not counted as a comic.
	 */
	private static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}
}
