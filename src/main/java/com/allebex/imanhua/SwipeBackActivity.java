package com.allebex.imanhua;

import android.view.MotionEvent;

/**
 * A BaseActivity that a swipe to the right finishes.
 */
public abstract class SwipeBackActivity extends BaseActivity {

	private float mDownX;
	private float mDownY;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - mDownX;
			// a mostly horizontal move over a third of the screen to the right
			if (dx > mScreenWidth / 3 && Math.abs(ev.getY() - mDownY) < dx / 2) {
				finish();
				return true;
			}
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
