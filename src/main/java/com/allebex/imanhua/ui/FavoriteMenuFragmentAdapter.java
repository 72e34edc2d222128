/*
 * Supplies the two pages of the favorites pager: position 0 is the collection list and position 1
 * the reading history, each created with the context given to the constructor.
 */
package com.allebex.imanhua.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class FavoriteMenuFragmentAdapter extends FragmentPagerAdapter {
	// Tab个数 (收藏, 阅读记录)
	public static final int TAB_COUNT = 2;
	private Context mContext;

	public FavoriteMenuFragmentAdapter(FragmentManager fm, Context context) {
		super(fm);
		mContext = context;
	}

	@Override
	public Fragment getItem(int id) {
		// Any id other than 0 or 1 leaves this null.
		Fragment fragment = null;
		switch (id) {
		case 0:
			fragment = FavoriteCollectFragment.newInstance(mContext);
			break;
		case 1:
			fragment = FavoriteHistoryFragment.newInstance(mContext);
			break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return TAB_COUNT;
	}
}
