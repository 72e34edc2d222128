/*
 * Move events start recording once the first row is visible, and the header's top padding then
 * follows a third of the finger's travel. setHeadState keeps the padding and the tip texts in step
 * with mHeadState. After onRefresh the caller must call onRefreshComplete, because a REFRESHING
 * header ignores pulls. After onLoadMore the caller must call onLoadMoreComplete, because loadMore
 * returns early while mIsLoadingMore is set. setHasMoreHeaderData(false) blocks refresh, and
 * setHasMoreEndData(false) blocks load-more.
 */
package com.allebex.imanhua.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.TextView;

import com.allebex.imanhua.R;

/**
 * A ListView with a header row at position 0, hidden by a negative top padding, and a footer row.
 * Pulling down at the top shows the header; releasing once it is fully shown calls onRefresh. A
 * scroll that stops at the footer (with auto load on) or a tap on the footer calls onLoadMore.
 */
public class ReadRollRefreshView extends ListView implements OnScrollListener {

	// The header moves by the finger's distance divided by this.
	private static final int RATIO = 3;

	/**
	 * DONE hides the header, PULL_TO_REFRESH and RELEASE_TO_REFRESH show it as far as the finger
	 * pulled, and REFRESHING pins it fully shown until onRefreshComplete.
	 */
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	private View mHeadView;
	private TextView mHeadTipsTextView;
	/**
	 * The header's natural height is measured once in the constructor; the hidden top padding is
	 * its negative.
	 */
	private int mHeadViewHeight;
	private TextView mFootView;

	private int mHeadState;
	/**
	 * Says whether mStartY has been taken in this gesture; it is cleared on down, up and cancel.
	 */
	private boolean mIsRecored;
	private int mStartY;
	private boolean mIsLoadingMore;
	private boolean mIsAutoLoadMore;
	private boolean mHasMoreHeaderData = true;
	private boolean mHasMoreEndData = true;

	private OnRefreshListener mRefreshListener;
	private OnLoadMoreListener mLoadMoreListener;

	public ReadRollRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		mHeadView = inflater.inflate(R.layout.view_read_roll_of_pager_header, this, false);
		mHeadTipsTextView = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
		// The header is measured unconstrained before it is attached, so its height is known for
		// the first negative padding.
		mHeadView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeadViewHeight = mHeadView.getMeasuredHeight();
		mHeadView.setPadding(0, -mHeadViewHeight, 0, 0);
		addHeaderView(mHeadView, null, false);

		mFootView = (TextView) inflater.inflate(R.layout.view_read_roll_of_pager_footer, this, false);
		mFootView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		addFooterView(mFootView, null, false);

		setOnScrollListener(this);
		// Sets the starting tip texts from the default state and flags.
		updateTips();
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public interface OnLoadMoreListener {
		public void onLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mIsRecored = false;
			break;
		case MotionEvent.ACTION_MOVE:
			int y = (int) ev.getY();
			// The pull is measured from where the finger was when the top came into view.
			if (!mIsRecored && getFirstVisiblePosition() == 0) {
				mIsRecored = true;
				mStartY = y;
			}
			if (mIsRecored && mHeadState != REFRESHING) {
				// Example: a finger 180 px below mStartY gives a pull of 60, and with a 90 px
				// header the padding becomes -30 and the state PULL_TO_REFRESH. At 270 px the pull
				// is 90 and the state becomes RELEASE_TO_REFRESH.
				int pull = (y - mStartY) / RATIO;
				if (pull > 0) {
					mHeadView.setPadding(0, pull - mHeadViewHeight, 0, 0);
					setHeadState(pull >= mHeadViewHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
				} else if (mHeadState != DONE) {
					setHeadState(DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Without more header data, a full pull ends in DONE and does not refresh.
			if (mHeadState == RELEASE_TO_REFRESH && mHasMoreHeaderData) {
				setHeadState(REFRESHING);
				if (null != mRefreshListener) {
					mRefreshListener.onRefresh();
				}
			} else if (mHeadState != REFRESHING) {
				setHeadState(DONE);
			}
			mIsRecored = false;
			break;
		}
		// The list still gets every event, so it keeps scrolling while the header is pulled.
		return super.onTouchEvent(ev);
	}

	private void setHeadState(int state) {
		mHeadState = state;
		if (state == DONE) {
			mHeadView.setPadding(0, -mHeadViewHeight, 0, 0);
		} else if (state == REFRESHING) {
			mHeadView.setPadding(0, 0, 0, 0);
		}
		updateTips();
	}

	private void updateTips() {
		if (!mHasMoreHeaderData) {
			mHeadTipsTextView.setText(R.string.pull_to_refresh_no_more_data);
		} else if (mHeadState == RELEASE_TO_REFRESH) {
			mHeadTipsTextView.setText(R.string.pull_to_refresh_header_hint_ready);
		} else if (mHeadState == REFRESHING) {
			mHeadTipsTextView.setText(R.string.pull_to_refresh_header_hint_loading);
		} else {
			mHeadTipsTextView.setText(R.string.pull_to_refresh_header_hint_normal);
		}

		if (!mHasMoreEndData) {
			mFootView.setText(R.string.pull_to_refresh_no_more_data);
		} else if (mIsLoadingMore) {
			mFootView.setText(R.string.pull_to_refresh_header_hint_loading);
		} else if (mIsAutoLoadMore) {
			mFootView.setText(R.string.pull_to_refresh_header_hint_normal2);
		} else {
			mFootView.setText(R.string.click_load_more);
		}
	}

	private void loadMore() {
		// The flag is set before the listener runs, so a tap or scroll during the load returns
		// here.
		if (mIsLoadingMore || !mHasMoreEndData || null == mLoadMoreListener) {
			return;
		}
		mIsLoadingMore = true;
		updateTips();
		mLoadMoreListener.onLoadMore();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and footer, so this fires only when scrolling stops with
		// the footer in view.
		if (mIsAutoLoadMore && scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			loadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Hides the header and restores the normal tip, so the next pull can refresh.
	 */
	public void onRefreshComplete() {
		setHeadState(DONE);
	}

	/**
	 * Clears the loading flag so loadMore runs again, and restores the footer text.
	 */
	public void onLoadMoreComplete() {
		mIsLoadingMore = false;
		updateTips();
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		mRefreshListener = refreshListener;
	}

	public void setOnLoadListener(OnLoadMoreListener loadMoreListener) {
		mLoadMoreListener = loadMoreListener;
	}

	public boolean isAutoLoadMore() {
		return mIsAutoLoadMore;
	}

	public void setAutoLoadMore(boolean autoLoadMore) {
		mIsAutoLoadMore = autoLoadMore;
		updateTips();
	}

	public void setHasMoreHeaderData(boolean hasMoreHeaderData) {
		mHasMoreHeaderData = hasMoreHeaderData;
		updateTips();
	}

	public void setHasMoreEndData(boolean hasMoreEndData) {
		mHasMoreEndData = hasMoreEndData;
		updateTips();
	}

	public int getHeadViewHeight() {
		return mHeadViewHeight;
	}
}
