/*
 * Lets the user view and change options kept in the shared static
 * IManhuaApplication.imanhuaSetting, and opens the download manager, feedback, cache cleaning and
 * update check. onCreate binds views, then setListener attaches handlers that write each change
 * straight into the shared setting object, then init copies the stored values into the controls.
 * The reading orientation is picked in a bottom popup that is built on first use and kept in
 * popupWindow. The cache size label is recomputed at start, on every resume and after a clean.
 */
package com.allebex.imanhua.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allebex.imanhua.BaseActivity;
import com.allebex.imanhua.IManhuaApplication;
import com.allebex.imanhua.R;
import com.allebex.imanhua.task.CheckUpdate;
import com.allebex.imanhua.tools.FileHelper;
import com.allebex.imanhua.tools.Helper;

public class SettingActivity extends BaseActivity {

	private CheckBox cb_setting_flow_watch;
	private CheckBox cb_setting_flow_download;
	private LinearLayout ly_setting_orientation;
	private CheckBox cb_setting_rb_show_power_and_time;
	private CheckBox cb_setting_allow_zoom;
	private LinearLayout ly_setting_download_manager;
	private LinearLayout ly_setting_clean_cache;
	private LinearLayout ly_setting_feedback;
	private LinearLayout ly_setting_check_update;
	private TextView tv_cache_size;
	private TextView tv_setting_orientation;
	private IManhuaApplication app;
	/**
	 * Supplies the cache folder to both the size label and the clean action.
	 */
	private FileHelper mFileHelper;

	/**
	 * Built on the first orientation choice and reused afterward. It is also dismissed in
	 * onDestroy.
	 */
	private PopupWindow popupWindow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_setting_activity);
		app = (IManhuaApplication) getApplication();
		mFileHelper = new FileHelper(this);
		findViewById();
		setListener();
		init();
	}

	@Override
	protected void findViewById() {
		cb_setting_flow_watch = (CheckBox) findViewById(R.id.cb_setting_flow_watch);
		cb_setting_flow_download = (CheckBox) findViewById(R.id.cb_setting_flow_download);
		ly_setting_orientation = (LinearLayout) findViewById(R.id.ly_setting_orientation);
		cb_setting_rb_show_power_and_time = (CheckBox) findViewById(R.id.cb_setting_rb_show_power_and_time);
		cb_setting_allow_zoom = (CheckBox) findViewById(R.id.cb_setting_allow_zoom);
		ly_setting_download_manager = (LinearLayout) findViewById(R.id.ly_setting_download_manager);
		ly_setting_clean_cache = (LinearLayout) findViewById(R.id.ly_setting_clean_cache);
		ly_setting_feedback = (LinearLayout) findViewById(R.id.ly_setting_feedback);
		ly_setting_check_update = (LinearLayout) findViewById(R.id.ly_setting_check_update);
		tv_setting_orientation = (TextView) findViewById(R.id.tv_setting_orientation);
		tv_cache_size = (TextView) findViewById(R.id.tv_cache_size);
	}

	@Override
	protected void setListener() {

		// Each check box writes its new state into the shared setting object at once. This screen
		// has no separate save step.
		cb_setting_flow_watch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					IManhuaApplication.imanhuaSetting.setMobNetworkRead(true);
				} else {
					IManhuaApplication.imanhuaSetting.setMobNetworkRead(false);
				}
			}
		});
		cb_setting_flow_download.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					IManhuaApplication.imanhuaSetting.setMobNetworkDownload(true);
				} else {
					IManhuaApplication.imanhuaSetting.setMobNetworkDownload(false);
				}
			}
		});

		// Screen Orientation
		ly_setting_orientation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopReadModelSelect();
			}
		});

		cb_setting_rb_show_power_and_time.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					IManhuaApplication.imanhuaSetting.setAdvShowPage(true);
				} else {
					IManhuaApplication.imanhuaSetting.setAdvShowPage(false);
				}
			}
		});

		cb_setting_allow_zoom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					IManhuaApplication.imanhuaSetting.setDtToEnlarge(true);
				} else {
					IManhuaApplication.imanhuaSetting.setDtToEnlarge(false);
				}
			}
		});

		ly_setting_download_manager.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SettingActivity.this, DownloadManagerActivity.class);
				startActivity(intent);
			}
		});

		ly_setting_clean_cache.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showShortToast(R.string.clearingCache);
				mFileHelper.cleanCache();
				showShortToast(R.string.clearCacheDone);
				// The size is read again after cleanCache returns, so the label shows what is left
				// in the folder.
				showCacheSize();
			}
		});
		ly_setting_feedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SettingActivity.this, FeedBackActivity.class);
				startActivity(intent);
			}
		});
		ly_setting_check_update.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The update check starts only when a network is available. Otherwise a toast
				// reports that there is no connection.
				if (Helper.isNetworkAvailable(getApplicationContext())) {
					CheckUpdate cu = new CheckUpdate(SettingActivity.this, false);
					cu.checkUpdate();
				} else {
					showShortToast(R.string.network_noconnect);
				}

			}
		});
	}

	/**
	 * Runs after setListener. A setChecked here that changes a box's state also fires its
	 * listener, which writes back the value just read.
	 */
	@Override
	protected void init() {
		cb_setting_flow_watch.setChecked(IManhuaApplication.imanhuaSetting.isMobNetworkRead());
		cb_setting_flow_download.setChecked(IManhuaApplication.imanhuaSetting.isMobNetworkDownload());
		cb_setting_rb_show_power_and_time.setChecked(IManhuaApplication.imanhuaSetting.isAdvShowPage());
		cb_setting_allow_zoom.setChecked(IManhuaApplication.imanhuaSetting.isDtToEnlarge());
		// Any stored value other than "portrait", null included, shows the landscape label.
		tv_setting_orientation.setText("portrait".equals(IManhuaApplication.imanhuaSetting.getSettingRead())
				? R.string.setting_protrait_read : R.string.setting_landscape_read);
		showCacheSize();

	}

	/**
	 * Shows the popup for choosing the reading orientation.
	 */
	private void showPopReadModelSelect() {
		// Each call inflates the popup layout and wires its three entries. Picking an orientation
		// stores "portrait" or "landscape", closes the popup and updates the label.
		RelativeLayout pathView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.view_pop_select_read_model, null);
		TextView path_popu_item_protrait = (TextView) pathView.findViewById(R.id.path_popu_item_protrait);
		TextView path_popu_item_landscape = (TextView) pathView.findViewById(R.id.path_popu_item_landscape);
		TextView path_popu_item_cancel = (TextView) pathView.findViewById(R.id.path_popu_item_cancel);
		path_popu_item_protrait.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IManhuaApplication.imanhuaSetting.setSettingRead("portrait");
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				tv_setting_orientation.setText(R.string.setting_protrait_read);
			}
		});
		path_popu_item_landscape.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IManhuaApplication.imanhuaSetting.setSettingRead("landscape");
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				tv_setting_orientation.setText(R.string.setting_landscape_read);
			}
		});
		path_popu_item_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});

		// The window settings below are applied only when popupWindow is first created.
		if (null == popupWindow) {
			popupWindow = new PopupWindow(this);
			// A background drawable is set so that, with outside touch enabled, a tap outside the
			// popup closes it.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setTouchable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setContentView(pathView);
			// The popup spans the full width and is as tall as its content.
			popupWindow.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setAnimationStyle(R.style.popuStyle);
		}

		// The anchor view only supplies the window to show in; Gravity.BOTTOM places the popup at
		// the bottom of the screen.
		popupWindow.showAtLocation(ly_setting_orientation, Gravity.BOTTOM, 0, 0);
		popupWindow.update();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resuming refreshes the size label, for example after coming back from the download
		// manager.
		showCacheSize();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Back finishes the screen even while the popup shows, as the popup takes no focus.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	private void showCacheSize() {
		// Any exception while measuring leaves the size at zero, which shows as "0.00M".
		float cacheSize = 0;
		try {
			cacheSize = FileHelper.getFolderSize(mFileHelper.getCacheDir());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Two decimals with an "M" suffix, so 1.5 becomes "1.50M". The decimal mark follows the
		// default locale.
		tv_cache_size.setText(String.format("%.2f", cacheSize) + "M");
	}
}
