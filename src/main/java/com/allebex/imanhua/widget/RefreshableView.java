/*
 * Lets a drag stretch the first child of this LinearLayout downward and springs it back on
 * release. Touch-down records the child's geometry and builds a TouchTool that turns finger travel
 * into a new bottom edge. Moves resize the child within an 80-pixel band. Release starts the
 * Scroller, and computeScroll then lays out the child frame by frame.
 */
package com.allebex.imanhua.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class RefreshableView extends LinearLayout {
	/**
	 * Largest extra height, in pixels, that a pull may add below the child's bottom at touch-down.
	 */
	static final int  MAX_PULL_DISTANCE = 80;
	private Context mContext;
	private View childView;
	/**
	 * left and top hold the child's left and bottom edges at touch-down, and top is the base of
	 * the pull band.
	 */
	int left,top;
	int rootW,rootH;
	int bgViewH;
	float currentX,currentY,startX,startY;
	int iv1W;
	TouchTool tool;
	boolean scrollerType=true;
	private Scroller mScroller;

	private OnRefreshLisener mOnRefreshLisener;
	public RefreshableView(Context context) {
		super(context);
		mContext = context;
		mScroller = new Scroller(mContext);
	}

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mScroller = new Scroller(mContext);
	}

	@Override
	protected void onFinishInflate() {  
	    // Only the first child is tracked, and dispatchTouchEvent needs it to be present.
	    if (getChildCount() > 0) {
	    	childView = getChildAt(0);
	    }
	} 
	
	@Override  
    public boolean dispatchTouchEvent(MotionEvent ev) {  
		int action = ev.getAction();
		boolean flag= false;
		// While the spring-back runs, the event goes to this view's own onTouchEvent and is not
		// dispatched to children, so no new gesture starts mid-animation.
		if(!mScroller.isFinished()){
			flag= super.onTouchEvent(ev);
		}else{
			currentX=ev.getX();
			currentY=ev.getY();
			float offsetY;
			
			switch(action){
			case MotionEvent.ACTION_DOWN:
				left=childView.getLeft();
				top=childView.getBottom();
				rootW=this.getWidth();
				rootH=this.getHeight();
				
				bgViewH=childView.getHeight();
				startX=currentX;
				startY=currentY;
				
				// Maps finger travel at 1/2.5 scale: a 100 px drag gives bottom + 40, so the 80 px
				// limit is reached after a 200 px drag.
				tool=new TouchTool(childView.getLeft(), childView.getBottom(), childView.getLeft(), childView.getBottom()+MAX_PULL_DISTANCE);

				break;
			case MotionEvent.ACTION_MOVE:
				if(scrollerType){
					if(tool!=null){
						offsetY=currentY-startY;
						
						int  sY=tool.getScrollY(offsetY);
						 
						// Stretch the child only within the allowed pull range
						if(sY>=top&&sY<=top+MAX_PULL_DISTANCE){
							// sY becomes the child's height, which equals its bottom only when the
							// child sits at the top; drags outside the band keep the last applied
							// height.
							childView.setLayoutParams(new LayoutParams(childView.getWidth(),sY));
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if(scrollerType){
					// Animates from the current bottom back to bgViewH (the height at touch-down)
					// over 200 ms. onRefresh fires on a release only after the child was pulled
					// below its bottom at touch-down.
					mScroller.startScroll(childView.getLeft(), childView.getBottom(), 0-childView.getLeft(),bgViewH- childView.getBottom(), 200);
					invalidate();
					if (mOnRefreshLisener != null && childView.getBottom() > top) {
						mOnRefreshLisener.onRefresh();
					}
				}
				break;
			}
			flag= super.dispatchTouchEvent(ev);
		}
		
		return flag;
    } 
	
	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			int currX = mScroller.getCurrX();
			int currY = mScroller.getCurrY();
			// Each frame moves the child's bottom edge to the scroller's current y, shrinking it
			// toward bgViewH.
			childView.layout(0, 0, currX + childView.getWidth(), currY);
			invalidate();
			if(scrollerType){
				// Layout params are re-applied while currY exceeds 200, and once more with the
				// final height when the animation ends. Otherwise only layout() moves the child.
				if(currY>200||mScroller.isFinished()){
					childView.setLayoutParams(new LayoutParams(childView.getWidth(),currY));
				}
					
			}
		}
	}
	

	public void setOnRefreshLisener(OnRefreshLisener onRefreshLisener) {
		mOnRefreshLisener = onRefreshLisener;
	}

	public void setScrollerType(boolean scrollerType) {
		this.scrollerType = scrollerType;
	}


	public interface OnRefreshLisener {
		public void onRefresh();
	}
	
	class TouchTool {  
	    
        private int startX;  
        private int startY;  
        private int endX;  
        private int endY;  
  
        public TouchTool(int startX, int startY, int endX, int endY) {  
            this.startX = startX;  
            this.startY = startY;  
            this.endX = endX;  
            this.endY = endY;  
        }  
  
        public int getScrollX(float dx) {  
            return (int) (this.startX + dx/2.5f);
        }  
  
        public int getScrollY(float dy) {  
            return (int) (this.startY + dy/2.5f);
        }  
    }  
	
}
