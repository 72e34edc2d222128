package com.allebex.imanhua.widget.pulltorefresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds one inflated layout and shows the loading state in it. Subclasses say how each state
 * looks.
 */
public abstract class LoadingLayout extends FrameLayout implements ILoadingLayout {

	private View mContainer;
	private State mCurState = State.NONE;

	public LoadingLayout(Context context, int layoutId) {
		super(context);
		mContainer = LayoutInflater.from(context).inflate(layoutId, this, false);
		addView(mContainer);
	}

	/**
	 * A hidden layout takes no height, so a hidden list footer leaves no gap.
	 */
	public void show(boolean show) {
		mContainer.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Only the header shows the time of the last update.
	 */
	public void setLastUpdatedLabel(CharSequence label) {
	}

	@Override
	public State getState() {
		return mCurState;
	}

	@Override
	public void setState(State state) {
		if (mCurState != state) {
			State oldState = mCurState;
			mCurState = state;
			onStateChanged(state, oldState);
		}
	}

	protected abstract void onStateChanged(State curState, State oldState);

	@Override
	public void onPull(float scale) {
	}

	@Override
	public int getContentSize() {
		return mContainer.getMeasuredHeight();
	}
}
