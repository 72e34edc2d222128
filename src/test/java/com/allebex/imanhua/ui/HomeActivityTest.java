/*
 * Tests the four Home tabs against the stub comic server. Two tabs are waterfall pages of covers
 * with a banner, and two are pull-to-refresh lists. setUp empties the static lists in IManhuaData,
 * because a new HomeActivity shows what those lists already hold. Helpers count the covers or list
 * rows, wait on the footer's loading state, and use failNext to make the server fail one request
 * so a test can check the retry. Counts come from the server's 24 comics: pages of 20 (or 15 for
 * recents) and totals of 22 or 24.
 */
package com.allebex.imanhua.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.allebex.imanhua.IManhuaData;
import com.allebex.imanhua.R;
import com.allebex.imanhua.TestSupport;
import com.allebex.imanhua.models.CartoonItem;
import com.allebex.imanhua.models.SliderItem;
import com.allebex.imanhua.widget.banner.ViewFlow;
import com.allebex.imanhua.widget.pulltorefresh.ILoadingLayout;
import com.allebex.imanhua.widget.pulltorefresh.PullToRefreshBase;
import com.allebex.imanhua.widget.pulltorefresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** J3-J6: the Home tab's four pages against the comic server (24 comics: 22 with flag s, 22 with h). */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/**
	 * Assigned anew in each test; fragmentView and assertDetail read whichever activity was built
	 * last.
	 */
	private HomeActivity activity;

	@Before
	public void setUp() {
		TestSupport.startServer();
		TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);
		// These static lists survive between tests, so they are replaced before each one to keep
		// data from an earlier test out of this one.
		IManhuaData.mRecommendSliders = new ArrayList<SliderItem>();
		IManhuaData.mPopularSliders = new ArrayList<SliderItem>();
		IManhuaData.mHomeRecommendList = new ArrayList<CartoonItem>();
		IManhuaData.mHomePopularList = new ArrayList<CartoonItem>();
		IManhuaData.mHomeOriginalList = new ArrayList<CartoonItem>();
		IManhuaData.mHomeRecentList = new ArrayList<CartoonItem>();
	}

	@Test
	public void recommendShowsBannerAndCoversPagesAndOpensDetail() throws Exception {
		activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The first page holds 20 covers, and a title is shown under the banner.
		View page = waterfallPage("HomeRecommendsFragment", 20);
		ViewFlow banner = (ViewFlow) page.findViewById(R.id.viewflow);
		assertTrue(banner.getAdapter().getCount() > 0);
		assertTrue(((TextView) page.findViewById(R.id.tv_book_title)).getText().length() > 0);

		View pull = page.findViewById(R.id.pull_refresh_scrollview);
		// The first drag asks for the next page, which fails: the no-data view appears and the
		// footer returns to RESET. The second drag loads it, giving 20 + 2 = 22 covers.
		failNext("page=1"); // a failed page stops its spinner and is asked for again
		TestSupport.drag(pull, 300, -4000);
		assertTrue(TestSupport.idleTicking(() -> page.findViewById(R.id.ly_nodata).isShown()));
		assertEquals(ILoadingLayout.State.RESET, footer(pull));
		TestSupport.drag(pull, 300, -4000);
		assertTrue(TestSupport.idleTicking(() -> covers(page) == 22));
		assertEquals(22, IManhuaData.mHomeRecommendList.size());

		// A long downward drag followed by a short one refreshes the page, which goes back to its
		// first 20 covers.
		TestSupport.drag(pull, 100, 5000);
		TestSupport.drag(pull, 20, 600);
		assertTrue(TestSupport.idleTicking(() -> covers(page) == 20));

		// The first cover of column 1 is list item 1, so items alternate between the columns.
		column(page, 1).getChildAt(0).performClick();
		assertDetail(IManhuaData.mHomeRecommendList.get(1).getId());
		banner.getSelectedView().performClick();
		List<SliderItem> sliders = IManhuaData.mRecommendSliders;
		// The selected banner view maps to position 3000 modulo the slider count; with 7 sliders
		// that is 3000 % 7 = 4.
		assertDetail(sliders.get(3000 % sliders.size()).getId());
	}

	@Test
	public void popularLoadsFlagHWhenItsTabIsSelected() {
		activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waterfallPage("HomeRecommendsFragment", 20);
		// Popular loads nothing until its tab is selected; right after the tap its loading view is
		// visible.
		assertEquals(0, IManhuaData.mHomePopularList.size());
		activity.findViewById(R.id.tab_home_popular).performClick();
		assertEquals(View.VISIBLE, fragmentView("HomePopularsFragment").findViewById(R.id.ly_loading).getVisibility());
		View page = waterfallPage("HomePopularsFragment", 20);
		for (CartoonItem item : IManhuaData.mHomePopularList)
			assertTrue(item.getId() > 2); // comics 1 and 2 have flag s only
		column(page, 0).getChildAt(0).performClick();
		assertDetail(IManhuaData.mHomePopularList.get(0).getId());
	}

	@Test
	public void popularShowsCoversWithoutBannerAndAsksAgainForAFailedPage() throws Exception {
		activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Waiting for the recommend banner first means the failure set next hits the request with
		// type=focus made by the popular tab.
		assertTrue(TestSupport.idleTicking(() -> IManhuaData.mRecommendSliders.size() > 0));
		failNext("type=focus");
		activity.findViewById(R.id.tab_home_popular).performClick();
		View page = waterfallPage("HomePopularsFragment", 20);
		View pull = page.findViewById(R.id.pull_refresh_scrollview);
		failNext("page=1");
		TestSupport.drag(pull, 300, -4000);
		assertTrue(TestSupport.idleTicking(() -> page.findViewById(R.id.ly_nodata).isShown()));
		assertEquals(ILoadingLayout.State.RESET, footer(pull));
		TestSupport.drag(pull, 300, -4000);
		assertTrue(TestSupport.idleTicking(() -> covers(page) == 22));
	}

	@Test
	public void aNewHomeScreenShowsWhatTheSharedListsHold() {
		activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waterfallPage("HomeRecommendsFragment", 20);
		activity.findViewById(R.id.tab_home_popular).performClick();
		waterfallPage("HomePopularsFragment", 20);
		// The new activity starts with the lists that are already filled, and both tabs must still
		// reach 20 covers.
		activity = Robolectric.buildActivity(HomeActivity.class).setup().get(); // as after a rotation
		waterfallPage("HomeRecommendsFragment", 20);
		activity.findViewById(R.id.tab_home_popular).performClick();
		waterfallPage("HomePopularsFragment", 20);
	}

	@Test
	public void originalsListHotComicsPageByScrollingAndOpenDetail() {
		// Pages of 20 up to all 24 comics.
		ListView list = listPage(R.id.tab_home_original, "HomeOriginalsFragment", R.id.originalListview, 20, 24);
		// The hot list is ordered by click count: comic 6 has the most.
		assertEquals(6, IManhuaData.mHomeOriginalList.get(0).getId());
		tapRow(list, 0);
		assertDetail(6);
	}

	@Test
	public void recentsListFifteenToAPageAndOpenDetail() {
		ListView list = listPage(R.id.tab_home_recent, "HomeRecentsFragment", R.id.recentListview, 15, 24);
		int cid = IManhuaData.mHomeRecentList.get(2).getId();
		tapRow(list, 2);
		assertDetail(cid);
	}

	@Test
	public void recentsAsksAgainForAPageThatFailed() throws Exception {
		activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		activity.findViewById(R.id.tab_home_recent).performClick();
		// Waits for the first page of 15 rows.
		assertTrue(TestSupport.idleTicking(() -> fragmentView("HomeRecentsFragment") != null && count(R.id.recentListview, "HomeRecentsFragment") == 15));
		View pull = fragmentView("HomeRecentsFragment").findViewById(R.id.recentListview);
		ListView list = list(R.id.recentListview, "HomeRecentsFragment");
		failNext("page=1");
		// Scrolling to the end asks for page 1, which fails: the footer shows REFRESHING and then
		// RESET. Scrolling back up and down again retries, and 24 rows load.
		list.smoothScrollToPosition(list.getCount() - 1);
		assertTrue(TestSupport.idleTicking(() -> footer(pull) == ILoadingLayout.State.REFRESHING));
		assertTrue(TestSupport.idleTicking(() -> footer(pull) == ILoadingLayout.State.RESET));
		list.setSelection(0);
		TestSupport.idleTicking(() -> true);
		list.smoothScrollToPosition(list.getCount() - 1);
		assertTrue(TestSupport.idleTicking(() -> count(R.id.recentListview, "HomeRecentsFragment") == 24));
	}

	/** A frame that scrolls the list between a reload's answer and the fragment's own message finds it told of the shorter list. */
	@Test
	public void originalsAndRecentsScrolledRightAfterAReloadAnswer() throws Exception {
		// Runs for both list tabs; each must settle on one page of rows after a reload.
		scrollRightAfterReload(R.id.tab_home_original, "HomeOriginalsFragment", R.id.originalListview, 20, () -> IManhuaData.mHomeOriginalList);
		scrollRightAfterReload(R.id.tab_home_recent, "HomeRecentsFragment", R.id.recentListview, 15, () -> IManhuaData.mHomeRecentList);
	}

	@Test
	public void noNetworkShowsPanelAndReloadTriesAgain() {
		// With no network the page shows its no-connect panel; the reload button hides it and
		// loads normally once Wi-Fi is back.
		TestSupport.setNetwork(null);
		activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		View page = fragmentView("HomeRecommendsFragment");
		View panel = page.findViewById(R.id.ly_network_noconnect);
		assertEquals(View.VISIBLE, panel.getVisibility());
		TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);
		page.findViewById(R.id.btn_network_noconnect_reload).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		waterfallPage("HomeRecommendsFragment", 20);
	}

	/**
	 * Returns null until the fragment with that tag exists, so the polling lambdas can call it
	 * before the tab has loaded.
	 */
	private View fragmentView(String tag) {
		android.support.v4.app.Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
		return f == null ? null : f.getView();
	}

	/** Waits for the fragment's waterfall page to show n covers; returns its view. */
	private View waterfallPage(String tag, int n) {
		// covers returns -1 until the banner is shown, so this waits for the covers and the banner
		// together.
		assertTrue(TestSupport.idleTicking(() -> covers(fragmentView(tag)) == n));
		View page = fragmentView(tag);
		assertEquals(View.GONE, page.findViewById(R.id.ly_loading).getVisibility());
		return page;
	}

	/** Selects the tab, waits for its first page, scrolls the list to its end for the rest. */
	private ListView listPage(int tab, String tag, int listId, int pageSize, int total) {
		// Builds a new activity each time, so each call starts from the first page.
		activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		activity.findViewById(tab).performClick();
		assertTrue(TestSupport.idleTicking(() -> fragmentView(tag) != null && count(listId, tag) == pageSize));
		ListView list = list(listId, tag);
		// Scrolling to the last row makes the list ask for more, and a single request is expected
		// to bring the count to total.
		list.smoothScrollToPosition(list.getCount() - 1);
		assertTrue(TestSupport.idleTicking(() -> count(listId, tag) == total));
		list.setSelection(0);
		TestSupport.idleTicking(() -> true);
		return list;
	}

	private void scrollRightAfterReload(int tab, String tag, int listId, int pageSize, Supplier<List<CartoonItem>> shared) throws Exception {
		// Starts from a full list of 24, so the reload must shorten it to one page.
		ListView list = listPage(tab, tag, listId, pageSize, 24);
		List<CartoonItem> before = shared.get();
		// A downward drag of 600 triggers a reload of the first page.
		TestSupport.drag(fragmentView(tag).findViewById(listId), 100, 600);
		// The loop watches for a new list object in the shared field, which means the reload's
		// answer has landed, and stops there with the fragment's own follow-up message still
		// queued. It gives up after 10 seconds.
		for (long end = System.currentTimeMillis() + 10000; shared.get() == before && System.currentTimeMillis() < end; Thread.sleep(2))
			shadowOf(Looper.getMainLooper()).runOneTask(); // one task at a time, so the answer is caught alone
		assertEquals(pageSize, shared.get().size());
		// Scrolling at this point makes the list bind rows against the shorter shared list, and
		// the count must still settle on pageSize.
		for (int i = 0; i < pageSize; i++)
			list.scrollListBy(list.getHeight() / 2);
		assertTrue(TestSupport.idleTicking(() -> count(listId, tag) == pageSize));
	}

	/** Fails the next request to the comic server that contains text, once. */
	private static void failNext(String text) throws Exception {
		// Opening this stub path makes the server fail its next request whose text contains the
		// given text.
		new URL("http://data.comics.example/stub/fail/" + text).openStream().close();
	}

	/**
	 * The state of the footer's loading layout is how the tests see a load for more start
	 * (REFRESHING) and end (RESET).
	 */
	private static ILoadingLayout.State footer(View pull) {
		return ((PullToRefreshBase<?>) pull).getFooterLoadingLayout().getState();
	}

	private ListView list(int listId, String tag) {
		return ((PullToRefreshListView) fragmentView(tag).findViewById(listId)).getRefreshableView();
	}

	/**
	 * Counts data rows only: 0 before an adapter is set, and footer views are not counted.
	 */
	private int count(int listId, String tag) {
		ListView list = list(listId, tag);
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private void tapRow(ListView list, int position) {
		// Child views are indexed from the first visible position, so position is made relative to
		// it.
		list.getChildAt(position - list.getFirstVisiblePosition()).performClick();
	}

	private static ViewGroup column(View page, int j) {
		return (ViewGroup) ((ViewGroup) page.findViewById(R.id.ly_waterfall_container)).getChildAt(j);
	}

	/**
	 * Returns -1 when there is no page yet or its banner is hidden; otherwise it returns the
	 * covers summed over every waterfall column.
	 */
	private static int covers(View page) {
		if (page == null)
			return -1;
		ViewGroup box = (ViewGroup) page.findViewById(R.id.ly_waterfall_container);
		int n = 0;
		for (int i = 0; i < box.getChildCount(); i++)
			n += ((ViewGroup) box.getChildAt(i)).getChildCount();
		return page.findViewById(R.id.viewflow).isShown() ? n : -1;
	}

	/**
	 * Checks that the next started activity is the comic detail for cid.
	 */
	private void assertDetail(int cid) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(CartoonDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(cid, intent.getIntExtra("cid", 0));
	}
}
