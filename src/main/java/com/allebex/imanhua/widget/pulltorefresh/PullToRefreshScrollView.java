/*
 * Puts an XScrollView in the pull-to-refresh base with a rotating header, and can add a footer
 * inside the content that loads more at the bottom. XScrollView reports reaching the end through
 * ScrollBottom, which starts loading only when scroll loading is on, more data remains and no load
 * is running. onPullUpRefreshComplete resets the footer so the next bottom reach can load again.
 */
package com.allebex.imanhua.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PullToRefreshScrollView extends
		PullToRefreshBase<XScrollView> implements XScrollView.OnScrollStateChangedListener {

	private LinearLayout mLayout;
	private XScrollView mScrollView;
	private LoadingLayout mLoadMoreFooterLayout;
	private boolean onButtom=true;
	public PullToRefreshScrollView(Context context) {
		this(context, null);
		setPullLoadEnabled(false);
	}

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setPullLoadEnabled(false);
	}
	

	@Override
	protected XScrollView createRefreshableView(Context context,
			AttributeSet attrs) {
		XScrollView scrollView =  new XScrollView(context);
		mScrollView = scrollView;

		// A ScrollView accepts one direct child, so content and the load-more footer go into this
		// vertical layout.
		mLayout = new LinearLayout(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mLayout.setLayoutParams(lp);
		mScrollView.addView(mLayout);


		scrollView.setOnScrollStateChangedListener(this);

		return scrollView;
	}

	public void setHasMoreData(boolean hasMoreData) {
		// Only false has an effect; passing true does not clear an earlier NO_MORE_DATA state.
		if (!hasMoreData) {
			if (null != mLoadMoreFooterLayout) {
				mLoadMoreFooterLayout.setState(ILoadingLayout.State.NO_MORE_DATA);
			}
			LoadingLayout footerLayout = getFooterLoadingLayout();
			if (null != footerLayout) {
				footerLayout.setState(ILoadingLayout.State.NO_MORE_DATA);
			}
		}

	}

	@Override
	protected boolean isReadyForPullDown() {
		// Pull-down is allowed only when the content is scrolled fully to the top.
		return mScrollView.getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullUp() {
		// onButtom starts true and is not reassigned in this class, so this readiness does not
		// depend on scroll position.
		return this.onButtom;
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
		if (isScrollLoadEnabled() == scrollLoadEnabled) {
			// No change, return
			return;
		}

		super.setScrollLoadEnabled(scrollLoadEnabled);

		if (scrollLoadEnabled) {
			// Load Enable
			if (null == mLoadMoreFooterLayout) {
				// The footer is made once and kept; later enable or disable calls only show or
				// hide it.
				mLoadMoreFooterLayout = new FooterLoadingLayout(getContext());

				if (null != mLayout) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT,1);
					mLayout.addView(mLoadMoreFooterLayout, params);
				}
			}
			mLoadMoreFooterLayout.show(true);
		} else {
			// Load Disable
			if (null != mLoadMoreFooterLayout) {
				mLoadMoreFooterLayout.show(false);
			}
		}
	}

	@Override
	public LoadingLayout getFooterLoadingLayout() {
		// With scroll loading on, callers get the footer inside the scrolled content instead of
		// the base class footer.
		return isScrollLoadEnabled() ? mLoadMoreFooterLayout : super
				.getFooterLoadingLayout();
	}

	private boolean hasMoreData() {
		return !(null != mLoadMoreFooterLayout && mLoadMoreFooterLayout
				.getState() == ILoadingLayout.State.NO_MORE_DATA);
	}

	@Override
	protected LoadingLayout createHeaderLoadingLayout(Context context,
			AttributeSet attrs) {
		return new RotateLoadingLayout(context);
	}

	@Override
	public void ScrollTop() {	
	}

	@Override
	public void ScrollBottom() {	
		// The REFRESHING check stops repeated bottom callbacks from starting a second load before
		// completion resets the footer.
		if (!isScrollLoadEnabled() || !hasMoreData()
				|| mLoadMoreFooterLayout.getState() == ILoadingLayout.State.REFRESHING) {
			return;
		}

		startLoading();
	}
	
	
	
	
	public LinearLayout getmLayout() {
		return mLayout;
	}



	public void setmLayout(LinearLayout mLayout) {
		this.mLayout = mLayout;
	}



}
