/*
 * A ScrollView that tells a listener when its viewport reaches the end of the content, checked on
 * each over-scroll callback.
 */
package com.allebex.imanhua.widget.pulltorefresh;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class XScrollView extends ScrollView {

	protected Context ctx = null;
	protected OnScrollStateChangedListener sc = null;

	public XScrollView(Context context) {
		super(context);
		ctx = context;
	}

	public XScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
	}

	public void setOnScrollStateChangedListener(OnScrollStateChangedListener _sc) {
		sc = _sc;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		
		// Reached the bottom of the content
		if ((getScrollY() + getHeight()) == computeVerticalScrollRange() && sc != null) {
			sc.ScrollBottom();
		}
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}
	

	public interface OnScrollStateChangedListener {

		public void ScrollBottom();

		public void ScrollTop();
	}

}
