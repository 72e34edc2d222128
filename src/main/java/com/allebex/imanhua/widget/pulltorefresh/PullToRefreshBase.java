/*
 * onInterceptTouchEvent claims a drag once it passes the touch slop in a direction that pulls out
 * the header or footer. onTouchEvent then scrolls this layout by the drag divided by OFFSET_RADIO
 * and sets the header or footer state from the scroll distance. On release, startRefreshing or
 * startLoading marks the state REFRESHING and posts the listener call, and smoothScrollTo animates
 * through mScroller and computeScroll. mPullDownState and mPullUpState stay REFRESHING until the
 * caller calls onPullDownRefreshComplete or onPullUpRefreshComplete. The constructor calls the
 * subclass hooks for the inner view and the header before the subclass constructor body runs.
 */
package com.allebex.imanhua.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.allebex.imanhua.widget.pulltorefresh.ILoadingLayout.State;

/**
 * A vertical layout of header, refreshable view and footer. Negative top and bottom padding hide
 * the header and footer; pulling scrolls this layout so that one of them shows. Releasing the
 * header once it is fully shown calls onPullDownToRefresh; the footer does the same for
 * onPullUpToRefresh when pull loading is enabled.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {

		void onPullDownToRefresh(final PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(final PullToRefreshBase<V> refreshView);
	}

	/**
	 * Used both as the length of the settle animation in ms and as the delay before a listener
	 * call.
	 */
	private static final int SCROLL_DURATION = 150;
	// The layout moves by the finger's distance divided by this.
	private static final float OFFSET_RADIO = 2.5f;

	private OnRefreshListener<T> mRefreshListener;
	private LoadingLayout mHeaderLayout;
	private LoadingLayout mFooterLayout;
	/**
	 * Content heights read in onSizeChanged; they stay zero until the first size is known.
	 */
	private int mHeaderHeight;
	private int mFooterHeight;
	private boolean mPullLoadEnabled = false;
	private boolean mScrollLoadEnabled = false;
	/**
	 * True while the current gesture belongs to this layout rather than to the inner view.
	 */
	private boolean mIsHandledTouchEvent = false;
	/**
	 * Y of the last handled event; each move's delta is taken from it.
	 */
	private float mLastMotionY = -1;
	private int mTouchSlop;
	private State mPullDownState = State.NONE;
	private State mPullUpState = State.NONE;
	private T mRefreshableView;
	private Scroller mScroller;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScroller = new Scroller(context);

		mHeaderLayout = createHeaderLoadingLayout(context, attrs);
		mFooterLayout = new FooterLoadingLayout(context);
		// Created here, so callers can use the inner view right after inflation.
		mRefreshableView = createRefreshableView(context, attrs);

		// The order sets the child indexes: header 0, inner view 1 filling the rest by weight 1,
		// footer 2.
		addView(mHeaderLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(mRefreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(mFooterLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract LoadingLayout createHeaderLoadingLayout(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mHeaderHeight = mHeaderLayout.getContentSize();
		mFooterHeight = mFooterLayout.getContentSize();
		// The negative paddings place the header above and the footer below the visible area.
		// scrollY 0 is the resting position, a negative value shows the header and a positive one
		// the footer.
		setPadding(getPaddingLeft(), -mHeaderHeight, getPaddingRight(), -mFooterHeight);
		// Posted so the new padding is laid out in a pass after this one.
		post(new Runnable() {
			@Override
			public void run() {
				requestLayout();
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Up and cancel end the gesture and are passed on, so the inner view still receives them.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			mIsHandledTouchEvent = false;
			return false;
		}
		// Once claimed, every later event of the gesture goes straight to onTouchEvent.
		if (action != MotionEvent.ACTION_DOWN && mIsHandledTouchEvent) {
			return true;
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = event.getY();
			mIsHandledTouchEvent = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = event.getY() - mLastMotionY;
			if (Math.abs(deltaY) > mTouchSlop) {
				mLastMotionY = event.getY();
				// Taken while a header or footer shows, or when the drag starts pulling one out
				if (isReadyForPullDown()) {
					// Example: at the list top with a slop of 16, a 20 px downward drag is
					// claimed. An upward drag is claimed only while the header is still partly
					// shown, so scrollY is not 0.
					mIsHandledTouchEvent = getScrollY() != 0 || deltaY > 0.5f;
				} else if (mPullLoadEnabled && isReadyForPullUp()) {
					mIsHandledTouchEvent = getScrollY() != 0 || deltaY < -0.5f;
				}
			}
			break;
		}
		return mIsHandledTouchEvent;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = event.getY();
			mIsHandledTouchEvent = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = event.getY() - mLastMotionY;
			mLastMotionY = event.getY();
			if (isReadyForPullDown()) {
				// Returning true keeps the gesture here; when neither edge is ready the flag
				// clears and the next events go back to the inner view.
				pullHeaderLayout(deltaY / OFFSET_RADIO);
				return true;
			} else if (mPullLoadEnabled && isReadyForPullUp()) {
				pullFooterLayout(deltaY / OFFSET_RADIO);
				return true;
			}
			mIsHandledTouchEvent = false;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (mIsHandledTouchEvent) {
				mIsHandledTouchEvent = false;
				if (isReadyForPullDown()) {
					if (mPullDownState == State.RELEASE_TO_REFRESH) {
						// startRefreshing runs first, so resetHeaderLayout sees REFRESHING and
						// settles on the fully shown header instead of hiding it.
						startRefreshing();
					}
					resetHeaderLayout();
				} else if (isReadyForPullUp()) {
					if (mPullLoadEnabled && mPullUpState == State.RELEASE_TO_REFRESH) {
						startLoading();
					}
					resetFooterLayout();
				}
				return true;
			}
			break;
		}
		return false;
	}

	private void pullHeaderLayout(float delta) {
		// Pushing up past rest snaps to 0 instead of showing the footer. Example: at scrollY -10 a
		// delta of -12 would give 2, so the layout stops at 0.
		if (delta < 0 && getScrollY() - delta >= 0) {
			scrollTo(0, 0);
			return;
		}
		scrollBy(0, -(int) delta);
		if (!isPullRefreshing()) {
			// Example: with a 60 px header, scrolling to -75 gives RELEASE_TO_REFRESH, while -60
			// stays PULL_TO_REFRESH because the test is strictly greater.
			mPullDownState = -getScrollY() > mHeaderHeight ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
			mHeaderLayout.setState(mPullDownState);
		}
	}

	private void pullFooterLayout(float delta) {
		// The mirror of the header case: pulling down past rest snaps to 0 instead of showing the
		// header.
		if (delta > 0 && getScrollY() - delta <= 0) {
			scrollTo(0, 0);
			return;
		}
		scrollBy(0, -(int) delta);
		if (!isPullLoading()) {
			mPullUpState = getScrollY() > mFooterHeight ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
			mFooterLayout.setState(mPullUpState);
		}
	}

	private void resetHeaderLayout() {
		// During a refresh the header stays fully shown at -mHeaderHeight; otherwise it scrolls
		// back to rest.
		smoothScrollTo(isPullRefreshing() ? -mHeaderHeight : 0);
	}

	private void resetFooterLayout() {
		smoothScrollTo(isPullLoading() ? mFooterHeight : 0);
	}

	private void smoothScrollTo(int y) {
		mScroller.forceFinished(true);
		// Starts from the current scroll so an animation that was cut short carries on smoothly to
		// the new target.
		mScroller.startScroll(0, getScrollY(), 0, y - getScrollY(), SCROLL_DURATION);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// Each frame moves to the scroller's position and asks for another frame until the
			// animation ends.
			scrollTo(0, mScroller.getCurrY());
			postInvalidate();
		}
	}

	private boolean isPullRefreshing() {
		return mPullDownState == State.REFRESHING;
	}

	private boolean isPullLoading() {
		return mPullUpState == State.REFRESHING;
	}

	private void startRefreshing() {
		// A second release during a refresh does not call the listener again.
		if (isPullRefreshing()) {
			return;
		}
		mPullDownState = State.REFRESHING;
		mHeaderLayout.setState(State.REFRESHING);
		if (null != mRefreshListener) {
			// Called after the header has scrolled into place
			postDelayed(new Runnable() {
				@Override
				public void run() {
					mRefreshListener.onPullDownToRefresh(PullToRefreshBase.this);
				}
			}, SCROLL_DURATION);
		}
	}

	/**
	 * Starts a load of more data; the listener's onPullUpToRefresh runs shortly after, on the UI
	 * thread, so a subclass can still show the loading state first.
	 */
	protected void startLoading() {
		if (isPullLoading()) {
			return;
		}
		mPullUpState = State.REFRESHING;
		mFooterLayout.setState(State.REFRESHING);
		if (null != mRefreshListener) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					mRefreshListener.onPullUpToRefresh(PullToRefreshBase.this);
				}
			}, SCROLL_DURATION);
		}
	}

	public void onPullDownRefreshComplete() {
		// Acts only on a running refresh; the header gets RESET before it scrolls out of view.
		if (isPullRefreshing()) {
			mPullDownState = State.RESET;
			mHeaderLayout.setState(State.RESET);
			resetHeaderLayout();
		}
	}

	public void onPullUpRefreshComplete() {
		if (isPullLoading()) {
			mPullUpState = State.RESET;
			mFooterLayout.setState(State.RESET);
			resetFooterLayout();
		}
	}

	public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
		mRefreshListener = refreshListener;
	}

	public T getRefreshableView() {
		return mRefreshableView;
	}

	/**
	 * Without this, pulls at the bottom are neither claimed nor scrolled, and a release never
	 * calls startLoading.
	 */
	public void setPullLoadEnabled(boolean pullLoadEnabled) {
		mPullLoadEnabled = pullLoadEnabled;
	}

	/**
	 * Here this only stores the flag, which subclasses read.
	 */
	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		mScrollLoadEnabled = scrollLoadEnabled;
	}

	public boolean isScrollLoadEnabled() {
		return mScrollLoadEnabled;
	}

	public LoadingLayout getFooterLoadingLayout() {
		return mFooterLayout;
	}

	public void setLastUpdatedLabel(CharSequence label) {
		mHeaderLayout.setLastUpdatedLabel(label);
	}
}
