/*
 * Base class for the app's activities. onCreate casts the application to IManhuaApplication, keeps
 * it for subclasses, and records the display size in static fields that every activity shares. It
 * also offers short and long toast helpers and a press-twice-to-exit routine. Subclasses must
 * supply findViewById, init and setListener; this class never calls them, so each subclass decides
 * when they run.
 */
package com.allebex.imanhua;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseActivity extends Activity {

	/**
	 * Static and overwritten in every onCreate, so they hold the size seen by the most recently
	 * created activity.
	 */
	public static int mScreenWidth;
	public static int mScreenHeight;
	
	private static Boolean isExit = false;
	protected IManhuaApplication mApplication;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Throws ClassCastException if the manifest's application class is not IManhuaApplication.
		mApplication = (IManhuaApplication)this.getApplication();
		
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
	    mScreenWidth = metric.widthPixels;
	    mScreenHeight = metric.heightPixels;
	}
	
	protected void showShortToast(int resId){
		Toast.makeText(this, this.getString(resId), Toast.LENGTH_SHORT).show();
	}
	
	protected void showShortToast(String text){
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	
	protected void showLongToast(int resId){
		Toast.makeText(this, this.getString(resId), Toast.LENGTH_LONG).show();
	}
	
	protected void showLongToast(String text){
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
	protected void onDestroy(){
		super.onDestroy();
	}
	
	/**
	 * The first call shows the exit toast and opens a 2000 ms window; a timer thread then resets
	 * the static flag and cancels itself. A second call inside the window stops the image loader,
	 * clears its memory cache, finishes and kills the process.
	 */
	protected void exitBy2click() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, getString(R.string.exit_toast), Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				public void run() {
					isExit = false;
					tExit.cancel();
				}
			}, 2000);
		} else {
			imageLoader.stop();
			imageLoader.clearMemoryCache();
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	}
	
	abstract protected void findViewById();
	abstract protected void init();
	abstract protected void setListener();
}
