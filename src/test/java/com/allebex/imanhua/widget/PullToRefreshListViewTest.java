package com.allebex.imanhua.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.allebex.imanhua.widget.pulltorefresh.PullToRefreshBase;
import com.allebex.imanhua.widget.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The paging lists' rule: a scroll that stops at the end loads the next page only with scroll loading on and more data. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {

	private PullToRefreshListView view;
	private ListView list;
	private int pullUps;

	/** Scrolls the list to row, lets the scroll stop there, and returns the onPullUpToRefresh calls so far. */
	private int stopAt(int row) {
		list.setSelection(row);
		shadowOf(Looper.getMainLooper()).idle();
		view.onScrollStateChanged(list, OnScrollListener.SCROLL_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return pullUps;
	}

	@Test
	public void scrollToEndLoadsOnlyWithScrollLoadingAndMoreData() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new PullToRefreshListView(activity, null);
		activity.setContentView(view);
		view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				pullUps++;
			}
		});
		list = view.getRefreshableView();
		String[] rows = new String[60];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = "row " + i;
		}
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));

		assertEquals(0, stopAt(59)); // scroll loading is off
		view.setScrollLoadEnabled(true);
		assertEquals(0, stopAt(10)); // not at the end
		assertEquals(1, stopAt(59));
		view.onPullUpRefreshComplete();
		view.setHasMoreData(false);
		assertEquals(1, stopAt(59));
	}
}
