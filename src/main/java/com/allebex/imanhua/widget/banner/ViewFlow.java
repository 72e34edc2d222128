package com.allebex.imanhua.widget.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * Shows one adapter view at a time, side by side with mSideBuffer loaded views on each side.
 * Positions run on without end and wrap to the adapter's count, so setSelection(3000) with four
 * items shows item 0. After startAutoFlowTimer() it turns to the next view every timeSpan ms.
 */
public class ViewFlow extends AdapterView<Adapter> {

	private LinkedList<View> mLoadedViews = new LinkedList<View>();
	private int mCurrentBufferIndex;
	private int mCurrentAdapterIndex;
	private int mSideBuffer = 2;
	private Scroller mScroller;
	private Adapter mAdapter;
	private long timeSpan = 3000;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showNext();
			sendEmptyMessageDelayed(0, timeSpan);
		}
	};

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	public interface ViewSwitchListener {

		/**
		 * @param view
		 *            the view now shown
		 * @param position
		 *            its position in the adapter
		 */
		void onSwitched(View view, int position);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		if (mScroller.isFinished()) {
			scrollTo(mCurrentBufferIndex * width, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		setSelection(0);
	}

	@Override
	public View getSelectedView() {
		return mLoadedViews.isEmpty() ? null : mLoadedViews.get(mCurrentBufferIndex);
	}

	@Override
	public void setSelection(int position) {
		mScroller.forceFinished(true);
		LinkedList<View> recycled = mLoadedViews;
		mLoadedViews = new LinkedList<View>();
		removeAllViewsInLayout();
		if (mAdapter == null || mAdapter.getCount() == 0) {
			return;
		}
		mCurrentAdapterIndex = position;
		mCurrentBufferIndex = mSideBuffer;
		for (int i = position - mSideBuffer; i <= position + mSideBuffer; i++) {
			mLoadedViews.addLast(makeAndAddView(i, recycled.poll()));
		}
		requestLayout();
	}

	/**
	 * Turns to the next position: the leftmost view is reused for the new rightmost one, and the
	 * scroll starts from the old current view, which now sits one place further left.
	 */
	private void showNext() {
		if (mLoadedViews.isEmpty()) {
			return;
		}
		mCurrentAdapterIndex++;
		View recycled = mLoadedViews.removeFirst();
		removeViewInLayout(recycled);
		mLoadedViews.addLast(makeAndAddView(mCurrentAdapterIndex + mCurrentBufferIndex, recycled));
		requestLayout();

		int width = getWidth();
		mScroller.forceFinished(true);
		scrollTo((mCurrentBufferIndex - 1) * width, 0);
		mScroller.startScroll((mCurrentBufferIndex - 1) * width, 0, width, 0);
		invalidate();
	}

	private View makeAndAddView(int position, View convertView) {
		int count = mAdapter.getCount();
		View child = mAdapter.getView((position % count + count) % count, convertView, this);
		addViewInLayout(child, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
		return child;
	}

	/**
	 * Views kept loaded on each side of the shown one; takes effect at the next setSelection.
	 */
	public void setmSideBuffer(int sideBuffer) {
		mSideBuffer = sideBuffer;
	}

	public void setTimeSpan(long timeSpan) {
		this.timeSpan = timeSpan;
	}

	public void startAutoFlowTimer() {
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, timeSpan);
	}
}
