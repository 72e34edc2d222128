/*
 * A FrameLayout with one context constructor that declares drag and zoom mode codes, a 0.06 scale
 * step, and fields for touch spans, bounds and a translate animation.
 */
package com.allebex.imanhua.widget;

import android.content.Context;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

public class ZoomView  extends FrameLayout{

	private int screenW,screenH;

	private int startY,stopY,startX,stopX;

	private TranslateAnimation trans;
	private float scale=0.06f;
	private float beforeLenght;
	private float afterLenght;
	/**
	 * Touch mode codes; mode starts at NONE.
	 */
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int NONE = 0;
	private int mode = NONE;
	static final int OPENSCALE=1;
	static final int OPENTRANS=2;
	static final int  BIGGER=3;
	static final int SMALLER=4;
	
	
	public ZoomView(Context context) {
		super(context);
	}
	
}
