/*
 * Shows a pull-to-refresh list of cartoon entries fetched page by page as JSON, and opens a detail
 * screen for a tapped row. Each time the fragment becomes visible it wires the list, adapter and
 * refresh listener, and starts a full load only if the shared IManhuaData.mHomeOriginalList is
 * empty. AsyncLoadData parses each response into that shared list, replacing it or appending to it
 * according to isAdd, then posts a message that mHandler turns into panel, refresh-state and
 * has-more updates. current_page, totlePages and isAdd are shared by the refresh listener, the
 * request callback and the handler, and must be set before each request is sent.
 */
package com.allebex.imanhua.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.allebex.imanhua.AsyncRequest;
import com.allebex.imanhua.IManhuaData;
import com.allebex.imanhua.R;
import com.allebex.imanhua.models.CartoonItem;
import com.allebex.imanhua.tools.Helper;
import com.allebex.imanhua.tools.ImageManager;
import com.allebex.imanhua.widget.pulltorefresh.PullToRefreshBase;
import com.allebex.imanhua.widget.pulltorefresh.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeOriginalsFragment extends Fragment {

	/**
	 * Message codes read by mHandler's switch; the request callbacks send the three LOAD_DATA
	 * codes.
	 */
	private final static int LOAD_DATA_SUCCESS = 0;
	private final static int LOAD_DATA_EXCEPTION = 1;
	private final static int LOAD_DATA_FAILURE = 2;
	private final static int INIT_VIEW_SUCCESS = 3;
	private final static int INIT_VIEW_FAILURE = 4;
	/**
	 * Passed to MobclickAgent in both onResume and onPause so the start and end events pair up.
	 */
	private final String mPageName = "HomeOriginalsFragment";

	private Context mContext;
	private View view;
	private LinearLayout mLyNetworkNoconnect;
	private LinearLayout mLyNodata;
	private LinearLayout mLyLoading;
	private Button mNetworkNoconnectReload;
	private Button mNodataReload;
	private ListView mListView;
	private PullToRefreshListView mPullToRefreshView;
	private RecentAdapter mAdapter;
	private AsyncRequest mAsyncRequest;
	/**
	 * Formats the last-updated label as month-day hour:minute.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

	// 是否需要刷新标记：如果该页有数据则不刷新，
	private boolean updateFlag = false;
	// 是否需要添加标记：
	private boolean isAdd = false;
	// 当前页码
	private int current_page = 0;
	/**
	 * Page count taken from the last item of the latest response; a response with no items leaves
	 * it unchanged. Pull-up loads compare the next page index against it.
	 */
	private int totlePages = 0;

	/**
	 * The adapter inflates rows with mContext and network checks use it. onCreateView takes it again
	 * from the activity the fragment is attached to, so one restored without this call, or after its
	 * activity was recreated, has a live one.
	 */
	public static HomeOriginalsFragment newInstance(Context context) {
		HomeOriginalsFragment fragment = new HomeOriginalsFragment();
		fragment.mContext = context;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		mContext = getActivity();
		view = inflater.inflate(R.layout.view_home_original_fragment,
			container, false);

		mLyNetworkNoconnect = (LinearLayout)view
			.findViewById(R.id.ly_network_noconnect);
		mLyNodata = (LinearLayout)view.findViewById(R.id.ly_nodata);
		mLyLoading = (LinearLayout)view.findViewById(R.id.ly_loading);
		mNetworkNoconnectReload = (Button)view
			.findViewById(R.id.btn_network_noconnect_reload);
		mNodataReload = (Button)view.findViewById(R.id.btn_nodata_reload);
		mPullToRefreshView = (PullToRefreshListView)view
			.findViewById(R.id.originalListview);
		// 关闭上拉加载更多
		mPullToRefreshView.setPullLoadEnabled(false);
		// 设置上拉自动加载更多
		mPullToRefreshView.setScrollLoadEnabled(true);
		return view;
	}

	/**
	 * Runs the list setup on every turn to visible, so it relies on the views from onCreateView
	 * being present; a new AsyncRequest, adapter and refresh listener replace the earlier ones on
	 * each call.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (isVisibleToUser) {
			mAsyncRequest = new AsyncRequest();
			// A list already filled, for example by an earlier visit, is shown without a new
			// request.
			if (IManhuaData.mHomeOriginalList.size() == 0)
				updateFlag = true;
			else
				updateFlag = false;
			if (updateFlag)
				init();
			setOnListener();

			mListView = mPullToRefreshView.getRefreshableView();
			mListView.setCacheColorHint(Color.TRANSPARENT);
			mListView.setDivider(getResources().getDrawable(
				R.drawable.list_line));
			mListView.setDividerHeight(1);

			mAdapter = new RecentAdapter();
			mListView.setAdapter(mAdapter);
			mPullToRefreshView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(
						PullToRefreshBase<ListView> refreshView) {
						// Pull-down always restarts from page zero and replaces the list.
						current_page = 0;
						isAdd = false;
						AsyncLoadData();
					}

					@Override
					public void onPullUpToRefresh(
						PullToRefreshBase<ListView> refreshView) {
						// Example with totlePages 3: from page 1 the index becomes 2, which is
						// below 3, so page 2 is requested for appending; from page 2 it becomes 3
						// and only the has-more flag is cleared.
						current_page = current_page + 1;
						if (current_page < totlePages) {
							mPullToRefreshView.setHasMoreData(true);
							isAdd = true;
							AsyncLoadData();
						} else {
							mPullToRefreshView.setHasMoreData(false);
						}
					}
				});
			// The label shows the time of setup, before any load has finished.
			setLastUpdateTime();
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * Both reload buttons run the same full reload; the null checks skip buttons whose views were
	 * not found.
	 */
	private void setOnListener() {
		if (null != mNetworkNoconnectReload)
			mNetworkNoconnectReload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					init();
				}
			});

		if (null != mNodataReload)
			mNodataReload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					init();
				}
			});

	}

	/**
	 * With a network, this starts a full reload from page zero behind the loading panel. Without
	 * one, it shows only the no-connection panel and sends no request.
	 */
	private void init() {
		current_page = 0;
		if (Helper.isNetworkAvailable(mContext)) {
			Helper.hideView(mLyNetworkNoconnect);
			Helper.hideView(mLyNodata);
			Helper.showView(mLyLoading);
			isAdd = false;
			AsyncLoadData();
		} else {
			Helper.hideView(mLyNodata);
			Helper.hideView(mLyLoading);
			Helper.showView(mLyNetworkNoconnect);
		}
	}

	private void AsyncLoadData() {
		// current_page goes before a fixed size segment of 20 in the path.
		String url = "http://data.comics.example/hot/" + current_page + "-20/";// 热门漫画目录页面
		mAsyncRequest.get(url, null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonObject) {
				// A full reload swaps in a new list, and the adapter reads the shared list on each
				// call, so it then sees only the new rows. An append adds to the existing list.
				if (!isAdd)
					IManhuaData.mHomeOriginalList = new ArrayList<CartoonItem>();
				try {
					// Every item carries totalPage, so the value from the last item wins. A
					// missing key or wrong type throws and is reported as LOAD_DATA_EXCEPTION, and
					// the items parsed before it stay in the list.
					for (int j = 0; j < jsonObject.length(); j++) {
						JSONObject json = jsonObject.getJSONObject(j);
						CartoonItem bookItem = new CartoonItem();
						bookItem.setId(json.getInt("id"));
						bookItem.setTitle(json.getString("title"));
						bookItem.setLitpic(json.getString("litpic"));
						bookItem.setWriter(json.getString("writer"));
						bookItem.setLastchapter(json.getString("lastchapter"));
						bookItem.setClick(json.getInt("click"));
						bookItem.setStatus(json.getString("status"));
						bookItem.setStar(json.getInt("star"));
						IManhuaData.mHomeOriginalList.add(bookItem);
						totlePages = json.getInt("totalPage");
					}
					mHandler.sendEmptyMessage(LOAD_DATA_SUCCESS);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(LOAD_DATA_EXCEPTION);
				}
				// The list changed in this callback, so the adapter hears of it here, before a scroll
				// can ask for rows now gone, whether or not parsing finished.
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(Throwable throwable) {
				// A network or HTTP failure takes the same handler branch as a parse error.
				mHandler.sendEmptyMessage(LOAD_DATA_FAILURE);
			}

			@Override
			public void onFinish() {
			}

		});
	}

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullToRefreshView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// Zero gives an empty label; setLastUpdateTime always passes the current time, so it does
		// not reach this case.
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}

	/**
	 * Built when the fragment is constructed, on the looper of that thread. It applies each
	 * request's result to the views.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case LOAD_DATA_SUCCESS :
					Helper.hideView(mLyLoading);
					mAdapter.notifyDataSetChanged();
					// isAdd tells which gesture to close: the scroll-load footer for an append,
					// the pull-down header otherwise.
					if (isAdd)
						mPullToRefreshView.onPullUpRefreshComplete();
					else
						mPullToRefreshView.onPullDownRefreshComplete();
					// Pages count from zero, so the last is totlePages - 1. With 3 pages, more
					// data remains only while current_page is 0 or 1.
					if (current_page < totlePages - 1)
						mPullToRefreshView.setHasMoreData(true);
					else
						mPullToRefreshView.setHasMoreData(false);
					setLastUpdateTime();
					break;
				case LOAD_DATA_EXCEPTION :
				case LOAD_DATA_FAILURE :
					Helper.hideView(mLyLoading);
					// The no-data panel appears only when a full reload fails. A failed append
					// keeps the rows already shown, and the next pull-up asks for its page again.
					if (isAdd) {
						current_page = current_page - 1;
						mPullToRefreshView.onPullUpRefreshComplete();
					} else {
						mPullToRefreshView.onPullDownRefreshComplete();
						Helper.showView(mLyNodata);
					}
					break;
				case INIT_VIEW_SUCCESS :

					break;
				case INIT_VIEW_FAILURE :

					break;
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends the analytics page span begun in onResume, under the same name.
		MobclickAgent.onPageEnd(mPageName);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
	}

	/**
	 * Reads rows straight from the shared IManhuaData.mHomeOriginalList, so it must be notified
	 * whenever that list is replaced or grows.
	 */
	class RecentAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return IManhuaData.mHomeOriginalList.size();
		}

		@Override
		public Object getItem(int position) {
			return IManhuaData.mHomeOriginalList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position, so it does not follow an item across reloads.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
			ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated once and their child views cached in a ViewHolder tag;
			// recycled rows reuse that tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_list_recent_cartoon, null);
				holder.sItemIcon = (ImageView)convertView
					.findViewById(R.id.sItemIcon);
				holder.sItemTitle = (TextView)convertView
					.findViewById(R.id.sItemTitle);
				holder.sItemAuthor = (TextView)convertView
					.findViewById(R.id.sItemAuthor);
				holder.sItemRateBar = (RatingBar)convertView
					.findViewById(R.id.sItemRateBar);
				holder.sItemLastUP = (TextView)convertView
					.findViewById(R.id.sItemLastUP);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder)convertView.getTag();

			final CartoonItem item = IManhuaData.mHomeOriginalList
				.get(position);

			final ViewHolder itemHolder = holder;
			// The placeholder is set when loading starts so that a recycled row does not keep the
			// previous row's cover while the new one loads. The other callbacks do nothing.
			ImageManager.displayImage(
				"http://img.comics.example/" + item.getLitpic(),
				holder.sItemIcon, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						itemHolder.sItemIcon
							.setImageResource(R.drawable.cover2);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});

			holder.sItemTitle.setText(item.getTitle());
			holder.sItemAuthor.setText(item.getWriter());
			holder.sItemRateBar.setMax(5);
			// The stored star value is halved to fit a bar whose maximum is 5.
			holder.sItemRateBar.setRating(item.getStar() / 2);
			holder.sItemLastUP.setText("更新到" + item.getLastchapter());

			// The listener is set again on every bind, so a recycled row opens the item it now
			// shows. The detail screen gets that item's id under "cid".
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,
						CartoonDetailActivity.class);
					intent.putExtra("cid", item.getId());
					startActivity(intent);
				}
			});
			return convertView;
		}

		/**
		 * Child views of one row, kept in the row's tag to avoid repeated lookups.
		 */
		class ViewHolder {
			public ImageView sItemIcon;
			public TextView sItemTitle;
			public TextView sItemAuthor;
			public RatingBar sItemRateBar;
			public TextView sItemLastUP;
		}

	} // RecentAdapter
}
