package com.allebex.imanhua.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * With scroll loading enabled, a footer row at the list's end shows the load state, and a scroll
 * that stops with the last row in view starts loading the next page.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements OnScrollListener {

	private ListView mListView;
	private LoadingLayout mLoadMoreFooterLayout;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context);
		mListView = listView;
		listView.setOnScrollListener(this);
		return listView;
	}

	/**
	 * false shows that there is no more data and stops scroll loading; true undoes that.
	 */
	public void setHasMoreData(boolean hasMoreData) {
		LoadingLayout footerLayout = getFooterLoadingLayout();
		if (null == footerLayout) {
			return;
		}
		if (!hasMoreData) {
			footerLayout.setState(ILoadingLayout.State.NO_MORE_DATA);
		} else if (footerLayout.getState() == ILoadingLayout.State.NO_MORE_DATA) {
			footerLayout.setState(ILoadingLayout.State.RESET);
		}
	}

	@Override
	protected boolean isReadyForPullDown() {
		Adapter adapter = mListView.getAdapter();
		if (null == adapter || adapter.isEmpty()) {
			return true;
		}
		return mListView.getFirstVisiblePosition() == 0
				&& (mListView.getChildCount() == 0 || mListView.getChildAt(0).getTop() >= 0);
	}

	@Override
	protected boolean isReadyForPullUp() {
		Adapter adapter = mListView.getAdapter();
		if (null == adapter || adapter.isEmpty()) {
			return true;
		}
		// The last row (the footer, when scroll loading) or the one before it is in view, and the
		// last visible row ends inside the list.
		int lastVisiblePosition = mListView.getLastVisiblePosition();
		if (lastVisiblePosition >= adapter.getCount() - 2) {
			View lastVisibleChild = mListView.getChildAt(lastVisiblePosition - mListView.getFirstVisiblePosition());
			return null != lastVisibleChild && lastVisibleChild.getBottom() <= mListView.getHeight();
		}
		return false;
	}

	@Override
	protected void startLoading() {
		super.startLoading();

		if (null != mLoadMoreFooterLayout) {
			mLoadMoreFooterLayout.setState(ILoadingLayout.State.REFRESHING);
		}
	}

	@Override
	public void onPullUpRefreshComplete() {
		super.onPullUpRefreshComplete();

		if (null != mLoadMoreFooterLayout) {
			mLoadMoreFooterLayout.setState(ILoadingLayout.State.RESET);
		}
	}

	@Override
	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		super.setScrollLoadEnabled(scrollLoadEnabled);

		if (scrollLoadEnabled) {
			if (null == mLoadMoreFooterLayout) {
				mLoadMoreFooterLayout = new FooterLoadingLayout(getContext());
				mListView.addFooterView(mLoadMoreFooterLayout, null, false);
			}
			mLoadMoreFooterLayout.show(true);
		} else if (null != mLoadMoreFooterLayout) {
			mLoadMoreFooterLayout.show(false);
		}
	}

	@Override
	public LoadingLayout getFooterLoadingLayout() {
		return isScrollLoadEnabled() ? mLoadMoreFooterLayout : super.getFooterLoadingLayout();
	}

	@Override
	protected LoadingLayout createHeaderLoadingLayout(Context context, AttributeSet attrs) {
		return new RotateLoadingLayout(context);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (isScrollLoadEnabled() && mLoadMoreFooterLayout.getState() != ILoadingLayout.State.NO_MORE_DATA
				&& scrollState == OnScrollListener.SCROLL_STATE_IDLE && isReadyForPullUp()) {
			startLoading();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
