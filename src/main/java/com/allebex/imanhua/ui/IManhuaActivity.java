/*
 * Hosts the app's four top-level screens as tabs in a TabHost, switched by four image buttons
 * rather than the host's own indicators. onCreate binds the buttons, registers this activity as
 * their click listener, then builds the tabs. Each click re-highlights the icons and selects the
 * tab by tag, so the tag strings in init and onClick must match. When the network is up it also
 * schedules an hourly broadcast alarm. finish only sends the task to the background, while a
 * second exitBy2click within two seconds tears down the image loader and kills the process.
 */
package com.allebex.imanhua.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.allebex.imanhua.IManhuaApplication;
import com.allebex.imanhua.R;
import com.allebex.imanhua.tools.Helper;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class IManhuaActivity extends TabActivity implements
		View.OnClickListener {

	private static boolean OPTIONS_BACK_BUTTON_KILL_PROCESS = false;

	/**
	 * Static, so it is shared by all instances. The first press in exitBy2click sets it, and the
	 * Timer thread resets it 2000 ms later.
	 */
	private static Boolean isExit = false;
	private TabHost mHost;

	private IManhuaApplication app;

	private ImageView mIvFavoriteTabBtn;
	private ImageView mIvHomeTabBtn;
	private ImageView mIvSearchTabBtn;
	private ImageView mIvSettingTabBtn;

	private Thread updateCurrentTime = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.maintabs);

		app = (IManhuaApplication) getApplication();

		// Must run before setListener and init, because both dereference the button fields, and
		// init's performClick needs the listeners already set.
		findViewById();

		setListener();

		init();
	}

	private void findViewById() {
		mIvFavoriteTabBtn = (ImageView) findViewById(R.id.tab_spec_favorite_btn);
		mIvHomeTabBtn = (ImageView) findViewById(R.id.tab_spec_home_btn);
		mIvSearchTabBtn = (ImageView) findViewById(R.id.tab_spec_search_btn);
		mIvSettingTabBtn = (ImageView) findViewById(R.id.tab_spec_setting_btn);
	}

	private void setListener() {
		mIvFavoriteTabBtn.setOnClickListener(this);
		mIvHomeTabBtn.setOnClickListener(this);
		mIvSearchTabBtn.setOnClickListener(this);
		mIvSettingTabBtn.setOnClickListener(this);
	}

	private void init() {
		// The tags given here are the strings onClick passes to setCurrentTabByTag. Each tab's
		// content is a whole activity started from its Intent.
		mHost = getTabHost();

		mHost.addTab(mHost
				.newTabSpec("Favorite")
				.setIndicator("Favorite")
				.setContent(
						new Intent(IManhuaActivity.this,
								FavoriteActivity.class)));
		mHost.addTab(mHost
				.newTabSpec("Home")
				.setIndicator("Home")
				.setContent(
						new Intent(IManhuaActivity.this, HomeActivity.class)));
		mHost.addTab(mHost
				.newTabSpec("Search")
				.setIndicator("Search")
				.setContent(
						new Intent(IManhuaActivity.this, SearchActivity.class)));
		mHost.addTab(mHost
				.newTabSpec("Setting")
				.setIndicator("Setting")
				.setContent(
						new Intent(IManhuaActivity.this,
								SettingActivity.class)));

		// 如果有网络，则启动时钟服务
		if (Helper.isNetworkAvailable(this)) {
			// 设置定时器任务
			openAlarmTask(1000L, 3600000L);
			// performClick goes through onClick, so the start tab is picked and highlighted by the
			// same path as a user tap: Home when online, Favorite when offline.
			mIvHomeTabBtn.performClick();
		} else {
			mIvFavoriteTabBtn.performClick();
		}
	}

	@Override
	public void onClick(View v) {
		// Each case sets the icons first, then selects the tab with the matching tag. Any other id
		// is ignored.
		switch (v.getId()) {
		case R.id.tab_spec_favorite_btn:
			toggle(R.id.tab_spec_favorite_btn);
			mHost.setCurrentTabByTag("Favorite");
			break;
		case R.id.tab_spec_home_btn:
			toggle(R.id.tab_spec_home_btn);
			mHost.setCurrentTabByTag("Home");
			break;
		case R.id.tab_spec_search_btn:
			toggle(R.id.tab_spec_search_btn);
			mHost.setCurrentTabByTag("Search");
			break;
		case R.id.tab_spec_setting_btn:
			toggle(R.id.tab_spec_setting_btn);
			mHost.setCurrentTabByTag("Setting");
			break;
		default:
			break;
		}
	}

	/**
	 * Highlights exactly one of the four icons and resets the other three to their plain
	 * drawables. An unknown id leaves every icon as it is.
	 */
	private void toggle(int id) {
		switch (id) {
		case R.id.tab_spec_favorite_btn:
			mIvFavoriteTabBtn
					.setImageResource(R.drawable.tabbar_favorite_highlighted);
			mIvHomeTabBtn.setImageResource(R.drawable.tabbar_home);
			mIvSearchTabBtn.setImageResource(R.drawable.tabbar_search);
			mIvSettingTabBtn.setImageResource(R.drawable.tabbar_setting);
			break;
		case R.id.tab_spec_home_btn:
			mIvFavoriteTabBtn.setImageResource(R.drawable.tabbar_favorite);
			mIvHomeTabBtn.setImageResource(R.drawable.tabbar_home_highlighted);
			mIvSearchTabBtn.setImageResource(R.drawable.tabbar_search);
			mIvSettingTabBtn.setImageResource(R.drawable.tabbar_setting);
			break;
		case R.id.tab_spec_search_btn:
			mIvFavoriteTabBtn.setImageResource(R.drawable.tabbar_favorite);
			mIvHomeTabBtn.setImageResource(R.drawable.tabbar_home);
			mIvSearchTabBtn
					.setImageResource(R.drawable.tabbar_search_highlighted);
			mIvSettingTabBtn.setImageResource(R.drawable.tabbar_setting);
			break;
		case R.id.tab_spec_setting_btn:
			mIvFavoriteTabBtn.setImageResource(R.drawable.tabbar_favorite);
			mIvHomeTabBtn.setImageResource(R.drawable.tabbar_home);
			mIvSearchTabBtn.setImageResource(R.drawable.tabbar_search);
			mIvSettingTabBtn
					.setImageResource(R.drawable.tabbar_setting_highlighted);
			break;
		default:

			break;
		}
	}



	/**
	 * firstday is an RTC_WAKEUP wall-clock time in ms, and task is the repeat interval in ms. With
	 * firstday 1000 that time lies far in the past, so the alarm is due at once.
	 */
	private void openAlarmTask(long firstday, long task) {
		AlarmManager mAlarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("openservice");
		PendingIntent mTemPendingIntent;
		// FLAG_NO_CREATE returns null when no matching broadcast PendingIntent exists, so an alarm
		// left from an earlier launch is cancelled before a fresh one is made. Matching is by the
		// "openservice" action and request code 0.
		mTemPendingIntent = PendingIntent.getBroadcast(IManhuaActivity.this, 0,
				intent, PendingIntent.FLAG_NO_CREATE);
		if (mTemPendingIntent != null) {
			mAlarmMgr.cancel(mTemPendingIntent);
		}

		mTemPendingIntent = PendingIntent.getBroadcast(IManhuaActivity.this, 0,
				intent, 0);
		mAlarmMgr.set(AlarmManager.RTC_WAKEUP, firstday, mTemPendingIntent);
		mAlarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, firstday, task,
				mTemPendingIntent);
	}


	@Override
	public void finish() {
		moveTaskToBack(true);
	}

	protected void exitBy2click() {
		// The first press arms the flag and shows the hint. A second press within 2000 ms, before
		// the TimerTask clears the flag, takes the else branch.
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, getString(R.string.exit_toast), Toast.LENGTH_SHORT).show();
			final Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
					tExit.cancel(); // its one task done, the timer's thread ends
				}
			}, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务
		} else {
			// 关闭imageloader
			ImageLoader.getInstance().stop();
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().destroy();
			// finish() here only moves the task back, so the process is then ended explicitly with
			// killProcess and System.exit.
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	}

	
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports resume and pause to the Umeng analytics SDK, so keep this call and the one in
		// onPause together.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
