/*
 * Hosts a two-page ViewPager of favorites, with the collect page at position MENU_COLLECT and the
 * history page at MENU_HISTORY, under two clickable tab headers. Clicking a header moves the
 * pager, and the page-change listener then recolours the headers through setChecked, so the header
 * colours follow the selected page whether it changed by click or by swipe. MobclickAgent page
 * tracking is switched from activity duration to a named page, started in onResume and ended in
 * onPause under mPageName.
 */
package com.allebex.imanhua.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.allebex.imanhua.R;

public class FavoriteActivity extends FragmentActivity implements View.OnClickListener {
	private final String mPageName = "FavoriteActivity";
	
	/**
	 * Serve both as pager positions and as setChecked arguments, so they have to match the
	 * adapter's page order.
	 */
	public static final int MENU_COLLECT = 0;
	public static final int MENU_HISTORY = 1;
	
	private ViewPager vPager;
	private LinearLayout faviriteCollectLayout;
	private LinearLayout faviriteHistorytLayout;
	private LinearLayout mLyLoginStatus;
	private TextView mTvFaviriteCollect;
	private TextView mTvFavoriteHistory;
	
	private FavoriteMenuFragmentAdapter mMenuAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_favorite_activity);
		// Turns off automatic activity timing because onResume and onPause report this screen as a
		// named page instead.
		MobclickAgent.openActivityDurationTrack(false);
		
		findViewById();
		setListener();
		init();
	}
	
	protected void findViewById() {
		this.faviriteCollectLayout = (LinearLayout)this.findViewById(R.id.faviriteCollectLayout);
		this.faviriteHistorytLayout = (LinearLayout)this.findViewById(R.id.faviriteHistorytLayout);
		
		this.mTvFaviriteCollect = (TextView)this.findViewById(R.id.faviriteCollect);
		this.mTvFavoriteHistory = (TextView)this.findViewById(R.id.faviriteHistory);
		
		this.mLyLoginStatus = (LinearLayout)this.findViewById(R.id.loginStatus);
		this.vPager = (ViewPager)this.findViewById(R.id.vPager);
		this.mMenuAdapter = new FavoriteMenuFragmentAdapter(getSupportFragmentManager(), this);
		this.vPager.setAdapter(mMenuAdapter);
		
		// Colours the first tab at start, since the page-change listener fires only on later page
		// changes.
		this.setChecked(MENU_COLLECT);
	}

	protected void setListener() {
		this.faviriteCollectLayout.setOnClickListener(this);
		this.faviriteHistorytLayout.setOnClickListener(this);
	}

	protected void init() {
		vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageSelected(int position) {
				// Positions other than the two constants leave the header colours unchanged.
				switch (position) {
				case MENU_COLLECT:
					setChecked(MENU_COLLECT);
					break;
				case MENU_HISTORY:
					setChecked(MENU_HISTORY);
					break;
				default:
					break;
				}
				vPager.setCurrentItem(position);
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.faviriteCollectLayout:
			// Only moves the pager; the header colours change when onPageSelected fires.
			vPager.setCurrentItem(MENU_COLLECT);
			break;
		case R.id.faviriteHistorytLayout:
			vPager.setCurrentItem(MENU_HISTORY);
			break;
        }
	}
	
	/**
	 * The selected tab's text turns green and the other turns black; any other value changes
	 * nothing.
	 */
	private void setChecked(int currTab){
		switch (currTab) {
			case MENU_COLLECT:
				this.mTvFaviriteCollect.setTextColor(getResources().getColor(R.color.text_color_green));
				this.mTvFavoriteHistory.setTextColor(getResources().getColor(R.color.text_color_black));
				break;
			case MENU_HISTORY:
				this.mTvFaviriteCollect.setTextColor(getResources().getColor(R.color.text_color_black));
				this.mTvFavoriteHistory.setTextColor(getResources().getColor(R.color.text_color_green));
				break;
			default:
				break;
		}
	}
	
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	};
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	};
}
