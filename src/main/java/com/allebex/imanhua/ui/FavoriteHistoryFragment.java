/*
 * Shows recently read comics as a list loaded from DatabaseManager, with a menu on each row to
 * open a comic's detail page, delete one read record or delete all of them. onCreateView builds
 * the views, loads the records and sets up the adapter and click listeners. onResume reloads the
 * records each time the page is shown. The adapter reads the readRecords field directly, so
 * replacing that field and notifying the adapter refreshes the rows. Rows reuse the collection row
 * layout, and the menu handlers keep the list and the empty-state panel in step with the database.
 */
package com.allebex.imanhua.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allebex.imanhua.R;
import com.allebex.imanhua.models.ReadRecordItem;
import com.allebex.imanhua.tools.DatabaseManager;
import com.allebex.imanhua.tools.Helper;
import com.allebex.imanhua.tools.ImageManager;
import com.allebex.imanhua.widget.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class FavoriteHistoryFragment extends Fragment {
	private View view;
	private Context mContext;
	private ListView mLvRecentReadRecords;
	private DatabaseManager mDatabaseManager;
	private ReadRecordsAdapter mReadRecordsAdapter;
	/**
	 * Shared by the fragment and its adapter; the menu handlers change it only after the matching
	 * database delete reports success.
	 */
	private List<ReadRecordItem> readRecords;
	/**
	 * Despite its name, this holds the empty-state panel, which is shown when readRecords has no
	 * items.
	 */
	private RelativeLayout mRyMyRecentReadRecords;
	/**
	 * The menu most recently built by showItemMenu; its item listener dismisses through this
	 * field.
	 */
	private CustomDialog dialog;
	private final String mPageName = "FavoriteReadFragment";

	/**
	 * onCreateView takes the context again from the activity the fragment is attached to, so one
	 * restored without this call, or after its activity was recreated, has a live one.
	 */
	public static FavoriteHistoryFragment newInstance(Context context) {
		FavoriteHistoryFragment fragment = new FavoriteHistoryFragment();
		fragment.mContext = context;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Takes the current activity as the context, so rows are inflated and activities started
		// from a live one.
		mContext = getActivity();
		view = inflater.inflate(R.layout.view_favorite_history_fragment,
				container, false);

		findViewById(view);

		mDatabaseManager = DatabaseManager.getInstance(mContext);
		readRecords = mDatabaseManager.getReadRecords();
		// The adapter and listeners are set up once, even while the list is empty. onResume reloads
		// the records each time the page is shown and toggles the "no records" panel.
		mReadRecordsAdapter = new ReadRecordsAdapter();
		mLvRecentReadRecords.setAdapter(mReadRecordsAdapter);

		// 阅读记录List长按点击事件
		mLvRecentReadRecords
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, int position, long arg3) {
						showItemMenu(position);
						return true;
					}
				});

		mLvRecentReadRecords
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0,
							View view, int position, long arg3) {
						// 跳转到详情页
						Intent intent = new Intent(mContext,
								CartoonDetailActivity.class);
						// The detail page receives the comic id under "cid" and a "from" value
						// naming this page.
						intent.putExtra("from", "favoriteHistory");
						intent.putExtra("cid", readRecords.get(position)
								.getCartoonItem().getId());
						startActivity(intent);

					}
				});

		return view;
	}

	/**
	 * Must run before the list or the empty-state panel is used.
	 */
	private void findViewById(View view) {
		mRyMyRecentReadRecords = (RelativeLayout) view
				.findViewById(R.id.ry_my_recent_read_norecords);
		mLvRecentReadRecords = (ListView) view
				.findViewById(R.id.lv_recent_read_records);
	}

	/**
	 * 列表项菜单
	 */
	private void showItemMenu(final int pos) {
		// The id, the title and pos are taken when the menu opens, so the delete branch removes
		// the row that was at this position when the menu was built.
		final int cid = readRecords.get(pos).getCartoonItem().getId();
		/* @设置子项监听器 */
		final String[] sub_items = new String[] { "详情目录", "全部清空", "删除" };
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
		builder.setTitle(readRecords.get(pos).getCartoonItem().getTitle());
		builder.setItems(sub_items, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Each choice first closes the menu through the dialog field assigned below.
				dialog.dismiss();
				// Choices are matched by label text, so these strings must stay identical to the
				// entries in sub_items.
				if (sub_items[position].equals("详情目录")) {
					// 跳转到详情页
					Intent intent = new Intent(mContext,
							CartoonDetailActivity.class);
					intent.putExtra("from", "favoriteHistory");
					intent.putExtra("cid", cid);
					startActivity(intent);
				}
				if (sub_items[position].equals("全部清空")) {
					// Gathers the comic id of every record, so records for ids 2 and 7 give [2,
					// 7], and deletes them in a single database call; the list is cleared only if
					// that call succeeds.
					List<Integer> ids = new ArrayList<Integer>();
					for (ReadRecordItem item : readRecords) {
						ids.add(item.getCartoonItem().getId());
					}
					if (mDatabaseManager.deleteReadRecordsByCids(ids)) {
						readRecords.clear();
						mReadRecordsAdapter.notifyDataSetChanged();
						// The list was just cleared, so this check always passes and the
						// empty-state panel is shown.
						if (readRecords.size() == 0) {
							Helper.showView(mRyMyRecentReadRecords);
						}
					} else {
						Helper.showShortToast(mContext, "清空记录失败");
					}
				}
				if (sub_items[position].equals("删除")) {
					// Deletes only the chosen comic's record; on success its row is removed, and
					// if it was the last row the panel is shown.
					boolean flag = mDatabaseManager
							.delectReadRecordByCid(cid);
					if (flag) {
						readRecords.remove(pos);
						mReadRecordsAdapter.notifyDataSetChanged();
						if (readRecords.size() == 0) {
							Helper.showView(mRyMyRecentReadRecords);
						}
					} else {
						Helper.showShortToast(mContext, "删除失败");
					}
				}
			}
		});
		// The cancel button's listener receives the dialog as a parameter that shadows the field,
		// and dismisses it.
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog = builder.create();
		// Touching outside the dialog also closes it without acting on any choice.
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
		// The guard skips reloading until onCreateView has built the adapter; after that, every
		// resume reads the records again, so reading done on other pages shows up here.
		if (mReadRecordsAdapter != null) {
			mDatabaseManager = DatabaseManager.getInstance(mContext);
			readRecords = mDatabaseManager.getReadRecords();
			mReadRecordsAdapter.notifyDataSetChanged();
			// “无阅读记录” 页面只在列表为空时显示
			if (readRecords.size() > 0) {
				Helper.hideView(mRyMyRecentReadRecords);
			} else {
				Helper.showView(mRyMyRecentReadRecords);
			}
		}
	}

	/**
	 * Binds each ReadRecordItem to a row of the collection row layout and reuses row views through
	 * a ViewHolder stored as the tag.
	 */
	private class ReadRecordsAdapter extends BaseAdapter {
		class ViewHolder {
			ImageView icon, updateTips;
			TextView title, update, reading;
			Button menu;
		}

		@Override
		public int getCount() {
			return readRecords.size();
		}

		@Override
		public Object getItem(int position) {
			return readRecords.get(position);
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
			// Only new rows are inflated and searched for their child views; recycled rows reuse
			// the holder kept in their tag.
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

			ReadRecordItem mReadRecord = readRecords
					.get(position);

			String title = mReadRecord.getCartoonItem().getTitle();
			holder.title.setText(title);

			String cname = mReadRecord.getReadItemTitle();
			// A read title of "Ch 3" shows "看到Ch 3"; a null or empty title shows "未看".
			if (cname != null && !"".equals(cname)) {
				holder.reading.setText("看到" + cname);
			} else {
				holder.reading.setText("未看");
			}

			String lastChapter = mReadRecord.getCartoonItem().getLastchapter();
			String collectUpdate = getResources().getString(
					R.string.collectUpdate);
			// Fills the latest chapter title into the collectUpdate format resource.
			String result = String.format(collectUpdate, lastChapter);
			holder.update.setText(result);
			ImageManager.displayImage("http://img.comics.example/"
					+ mReadRecord.getCartoonItem().getLitpic(), holder.icon);

			// The row's menu button opens the same menu as a long press, for this row's position.
			holder.menu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showItemMenu(position);
				}

			});
			return convertView;
		}
	}
}
