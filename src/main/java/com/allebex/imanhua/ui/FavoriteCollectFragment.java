/*
 * Shows the user's collected comics as a list loaded from DatabaseManager, with a menu on each row
 * to open a comic's detail page, delete one collection or delete all of them. onCreateView builds
 * the views, loads the list and sets up the adapter and click listeners. onResume reloads the list
 * from the database each time the page is shown. The adapter reads the collects field directly, so
 * replacing that field and notifying the adapter is enough to refresh the rows. The menu and click
 * handlers keep the list, the stored update flags and the empty-state panel in step.
 */
package com.allebex.imanhua.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allebex.imanhua.R;
import com.allebex.imanhua.models.CollectionItem;
import com.allebex.imanhua.tools.DatabaseManager;
import com.allebex.imanhua.tools.Helper;
import com.allebex.imanhua.tools.ImageManager;
import com.allebex.imanhua.widget.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class FavoriteCollectFragment extends Fragment {
	private View view;
	private Context mContext;
	private ListView mLvCollectRecords;
	private CollectsAdapter mCollectsAdapter;
	/**
	 * Holds the menu most recently built by showItemMenu; the menu's item listener dismisses
	 * through this field, so it must be assigned before the dialog is shown.
	 */
	private CustomDialog dialog;
	private DatabaseManager mDatabaseManager;
	/**
	 * Shared by the fragment and its adapter: getCount, getItem and getView all index into this
	 * list, and the menu handlers remove from it or clear it only after the database call
	 * succeeds.
	 */
	private List<CollectionItem> collects;
	private LinearLayout mRyMyCollectRecords;
	/**
	 * Empty-state panel; it is shown when collects has no items and hidden otherwise.
	 */
	private RelativeLayout mRyMyCollectNoRecords;
	private final String mPageName = "FavoriteCollectFragment";

	/**
	 * onCreateView takes the context again from the activity the fragment is attached to, so one
	 * restored without this call, or after its activity was recreated, has a live one.
	 */
	public static FavoriteCollectFragment newInstance(Context context) {
		FavoriteCollectFragment fragment = new FavoriteCollectFragment();
		fragment.mContext = context;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Replaces the context passed to newInstance with the current activity, so rows are
		// inflated and activities started from a live context.
		mContext = getActivity();
		view = inflater.inflate(R.layout.view_favorite_collects_fragment,
				container, false);

		findViewById(view);

		mDatabaseManager = DatabaseManager.getInstance(mContext);

		// 获取收藏记录
		collects = mDatabaseManager.getCollections();

		// The adapter and both listeners are set up once, even while the list is empty. onResume
		// reloads the list each time the page is shown and toggles the "no collections" panel.
		mCollectsAdapter = new CollectsAdapter();
		mLvCollectRecords.setAdapter(mCollectsAdapter);

		// 收藏列表长按事件
		mLvCollectRecords
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, int position, long arg3) {
						showItemMenu(position);
						return true;
					}
				});

		// 收藏列表项单击事件
		mLvCollectRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View view,
							int position, long arg3) {
						// The update-tip icon belongs to the clicked row, so it is looked up from
						// that row's view.
						ImageView imageView = (ImageView) view
								.findViewById(R.id.fItemUpdateTips);
						// 修改更新标记
						mDatabaseManager.updateCollectionFlag(
								collects.get(position).getCartoonItem()
										.getId(), null, 0);
						// 隐藏更新标记
						Helper.hideView(imageView);
						// 跳转到详情页
						int cid = collects.get(position).getCartoonItem()
								.getId();
						// The detail page receives the comic id under "cid" and a "from" value
						// naming this page.
						Intent intent = new Intent(mContext,
								CartoonDetailActivity.class);
						intent.putExtra("from", "favoriteCollect");
						intent.putExtra("cid", cid);
						startActivity(intent);
					}
				});

		return view;

	}

	/**
	 * Finds the list, its container and the empty-state panel in the inflated layout; this must
	 * run before any of those fields is used.
	 */
	private void findViewById(View view) {
		mRyMyCollectRecords = (LinearLayout) view
				.findViewById(R.id.ly_my_collects);
		mLvCollectRecords = (ListView) view
				.findViewById(R.id.lv_collect_records);
		mRyMyCollectNoRecords = (RelativeLayout) view
				.findViewById(R.id.ry_my_collect_norecords);
	}

	/**
	 * 列表项菜单
	 */
	private void showItemMenu(final int pos) {
		// The id and title are read when the menu opens, and pos is captured with them, so the
		// delete branch removes the row that was at this position when the menu was built.
		final int cid = collects.get(pos).getCartoonItem().getId();
		/* @设置子项监听器 */
		final String[] sub_items = new String[] { "详情目录", "全部清空", "删除" };
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
		builder.setTitle(collects.get(pos).getCartoonItem().getTitle());
		builder.setItems(sub_items, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Each choice first closes the menu through the dialog field assigned further
				// down.
				dialog.dismiss();
				// Choices are matched by their label text, so the labels in sub_items and these
				// comparisons must stay identical.
				if (sub_items[position].equals("详情目录")) {
					// 跳转到详情页
					Intent intent = new Intent(mContext,
							CartoonDetailActivity.class);
					intent.putExtra("from", "favoriteCollect");
					intent.putExtra("cid", cid);
					startActivity(intent);
				}
				if (sub_items[position].equals("全部清空")) {
					// Gathers the id of every row, so three rows with ids 4, 9 and 11 give [4, 9,
					// 11], and deletes them all in a single database call.
					List<Integer> ids = new ArrayList<Integer>();
					for (CollectionItem item : collects) {
						ids.add(item.getCartoonItem().getId());
					}
					if (mDatabaseManager.delectCollectionsByCids(ids)) {
						collects.clear();
						mCollectsAdapter.notifyDataSetChanged();
						Helper.showView(mRyMyCollectNoRecords);
					} else {
						Helper.showShortToast(mContext, "清空记录失败");
					}
				}
				if (sub_items[position].equals("删除")) {
					// Deletes only the chosen comic id; on success the row at pos is removed, and
					// if it was the last row the empty-state panel is shown.
					boolean flag = mDatabaseManager
							.delectCollectionByCid(cid);
					if (flag) {
						collects.remove(pos);
						mCollectsAdapter.notifyDataSetChanged();
						if(collects.size() == 0) {
							Helper.showView(mRyMyCollectNoRecords);
						}
					} else {
						Helper.showShortToast(mContext, "删除失败");
					}
				}
			}
		});
		// The cancel button dismisses the dialog passed to its listener, which shadows the dialog
		// field.
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog = builder.create();
		// Touching outside the dialog also closes it, without acting on any choice.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("onResume", "onResume");
		// The guard skips reloading until onCreateView has built the adapter; after that, every
		// resume reads the collections again, so changes made on other pages appear here.
		if (mCollectsAdapter != null) {
			mDatabaseManager = DatabaseManager.getInstance(mContext);
			// 获取收藏记录
			collects = mDatabaseManager.getCollections();
			mCollectsAdapter.notifyDataSetChanged();
			// “无收藏” 页面只在列表为空时显示
			if (collects.size() > 0) {
				Helper.hideView(mRyMyCollectNoRecords);
			} else {
				Helper.showView(mRyMyCollectNoRecords);
			}
		}
	}

	/**
	 * Binds each CollectionItem in collects to a row of item_favorite_collects and reuses row
	 * views through a ViewHolder stored as the view's tag.
	 */
	private class CollectsAdapter extends BaseAdapter {
		class ViewHolder {
			ImageView icon, updateTips;
			TextView title, update, reading;
			Button menu;
		}

		@Override
		public int getCount() {
			return collects.size();
		}

		@Override
		public Object getItem(int position) {
			return collects.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are list positions, not comic ids.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Inflation and view lookups happen only for new rows; recycled rows reuse the holder
			// kept in their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_favorite_collects, null);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.fItemIcon);
				holder.updateTips = (ImageView) convertView
						.findViewById(R.id.fItemUpdateTips);
				holder.title = (TextView) convertView
						.findViewById(R.id.fItemTitle);
				holder.update = (TextView) convertView
						.findViewById(R.id.fItemUpdate);
				holder.reading = (TextView) convertView
						.findViewById(R.id.fItemReading);
				holder.menu = (Button) convertView
						.findViewById(R.id.fItemMenuBtn);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final CollectionItem mCollect = collects.get(position);

			String title = mCollect.getCartoonItem().getTitle();
			holder.title.setText(title);

			String cname = mCollect.getReadItemTitle();
			// A read title of "Ch 12" shows "看到Ch 12"; a null or empty title shows "未看".
			if (cname != null && !"".equals(cname)) {
				holder.reading.setText("看到" + cname);
			} else {
				holder.reading.setText("未看");
			}

			// The tip icon is shown only when the update flag is 1; it is set in both branches
			// because a recycled row may still show the previous row's state.
			if (mCollect.getUpdateFlag() == 1) {
				Helper.showView(holder.updateTips);
			} else {
				Helper.hideView(holder.updateTips);
			}

			String lastChapter = mCollect.getCartoonItem().getLastchapter();
			String collectUpdate = getResources().getString(
					R.string.collectUpdate);
			// The collectUpdate resource is a format string, and the latest chapter title is
			// filled into it.
			String result = String.format(collectUpdate, lastChapter);
			holder.update.setText(result);
			ImageManager.displayImage("http://img.comics.example/"
					+ mCollect.getCartoonItem().getLitpic(), holder.icon);

			// A final copy of the holder, so the click listener can reach this row's tip icon.
			final ViewHolder holderRef = holder;
			holder.menu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 隐藏更新标记
					Helper.hideView(holderRef.updateTips);
					// 修改更新标记
					mDatabaseManager.updateCollectionFlag(mCollect.getCartoonItem()
							.getId(), null, 0);
					// Clearing the in-memory flag as well keeps the tip hidden if this row is
					// bound again before the next reload.
					mCollect.setUpdateFlag(0);
					showItemMenu(position);
				}

			});
			return convertView;
		}
	}
}
