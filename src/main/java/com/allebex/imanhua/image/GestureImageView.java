package com.allebex.imanhua.image;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Draws the page scaled by scale and shifted by offsetX/offsetY (screen = scale * page + offset).
 * Two fingers zoom between 1 and MAX_SCALE around their midpoint, one finger moves a zoomed page,
 * and a fling goes on through FlingAnimation. The page always covers the view. Every touch-down is
 * taken, so an OnTouchListener set on this view sees the whole gesture.
 */
public class GestureImageView extends ImageView {

	private static final float MAX_SCALE = 5f;

	float scale = 1f;
	float offsetX, offsetY;

	private Animation animation;
	private long lastTime;

	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	private Runnable stepper = new Runnable() {
		@Override
		public void run() {
			long now = SystemClock.uptimeMillis();
			if (animation != null && animation.update(GestureImageView.this, now - lastTime)) {
				lastTime = now;
				postDelayed(this, 16);
			} else {
				animation = null;
			}
		}
	};

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
						float ratio = newScale / scale;
						scale = newScale;
						offsetX = detector.getFocusX() - (detector.getFocusX() - offsetX) * ratio;
						offsetY = detector.getFocusY() - (detector.getFocusY() - offsetY) * ratio;
						move(0, 0);
						return true;
					}
				});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (e2.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
					move(-distanceX, -distanceY);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (scale > 1f) {
					FlingAnimation fling = new FlingAnimation();
					fling.setVelocityX(velocityX);
					fling.setVelocityY(velocityY);
					fling.setListener(new FlingAnimationListener() {
						@Override
						public void onMove(float dx, float dy) {
							move(dx, dy);
						}

						@Override
						public void onComplete() {
						}
					});
					animate(fling);
				}
				return true;
			}
		});
	}

	private void animate(Animation anim) {
		animation = anim;
		lastTime = SystemClock.uptimeMillis();
		removeCallbacks(stepper);
		postDelayed(stepper, 16);
	}

	private void move(float dx, float dy) {
		offsetX = Math.min(0, Math.max(getWidth() * (1 - scale), offsetX + dx));
		offsetY = Math.min(0, Math.max(getHeight() * (1 - scale), offsetY + dy));
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			animation = null;
		}
		// A zoomed page or a pinch keeps the pager from taking the drag.
		if (scale > 1f || event.getPointerCount() > 1) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.translate(offsetX, offsetY);
		canvas.scale(scale, scale);
		super.onDraw(canvas);
		canvas.restore();
	}
}
