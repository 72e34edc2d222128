/*
 * Shows a paged list of comics fetched as JSON, either a hot or new ranking or a keyword search,
 * chosen by the "key", "type" and "title" intent extras. onCreate binds views, attaches listeners
 * and calls init, which resets paging, shows the loading or no-network panel and starts search.
 * search requests one page, and its callback fills mItems and posts a result code to mHandler.
 * mHandler then refreshes the adapter, ends the pull-to-refresh state and shows the no-data panel
 * on error. A pull down reloads page zero and replaces the list, while a scroll to the end
 * requests the next page and appends it, with isAdd telling the callback which to do.
 */
package com.allebex.imanhua.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.umeng.analytics.MobclickAgent;
import com.allebex.imanhua.AsyncRequest;
import com.allebex.imanhua.BaseActivity;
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

public class SearchResultActivity extends BaseActivity {

	private LinearLayout mLyBack;
	private LinearLayout mLyNetworkNoconnect;
	private LinearLayout mLyNodata;
	private LinearLayout mLyLoading;
	private Button mNetworkNoconnectReload;
	private Button mNodataReload;
	private PullToRefreshListView viewSearchView;
	private ListView viewSearchResultList;
	private SearchResultAdapter mAdapter;
	/**
	 * Pattern for the pull-to-refresh last-updated label, month-day then hours and minutes.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

	/**
	 * Result codes posted from the request callback to mHandler.
	 */
	private static final int LOAD_DATA_SUCCESS = 0x00;
	private static final int LOAD_DATA_EXCEPTION = 0x01;
	private static final int LOAD_DATA_FAILURE = 0x02;

	private AsyncRequest mAsyncRequest;
	/**
	 * Holds every loaded row. The adapter reads this field on each call, so when the callback
	 * swaps in a new list object, the adapter sees the new rows.
	 */
	private ArrayList<CartoonItem> mItems = new ArrayList<CartoonItem>();
	private boolean isFristLoad = true;
	/**
	 * Zero-based index of the page last requested. totlePages is the page count from the server,
	 * taken from the last parsed item.
	 */
	private int current_page = 0;
	private int totlePages = 0;
	/**
	 * True while the running request is a scroll load whose rows are appended. False for a fresh
	 * load, whose rows replace the list.
	 */
	private boolean isAdd = false;
	private String key;
	private String type;
	private String title;
	private TextView viewSearchTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_search_result_activity);
		Intent intent = getIntent();
		key = intent.getStringExtra("key");
		type = intent.getStringExtra("type");
		title = intent.getStringExtra("title");
		
		findViewById();
		setListener();
		init();
	}

	@Override
	protected void findViewById() {
		mLyBack = (LinearLayout) findViewById(R.id.ly_back);
		viewSearchTitle = (TextView) findViewById(R.id.viewSearchTitle);
		mLyNetworkNoconnect = (LinearLayout) findViewById(R.id.ly_network_noconnect);
		mLyNodata = (LinearLayout) findViewById(R.id.ly_nodata);
		mLyLoading = (LinearLayout) findViewById(R.id.ly_loading);
		mNetworkNoconnectReload = (Button) findViewById(R.id.btn_network_noconnect_reload);
		mNodataReload = (Button) findViewById(R.id.btn_nodata_reload);
		viewSearchView = (PullToRefreshListView) findViewById(R.id.viewSearchView);

		// Only scroll-to-end loading is turned on, so a pull up gesture does not load more.
		viewSearchView.setPullLoadEnabled(false);
		viewSearchView.setScrollLoadEnabled(true);
	}

	@Override
	protected void setListener() {
		mLyBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		if (null != mNetworkNoconnectReload) {
			mNetworkNoconnectReload.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					init();
				}
			});
		}

		if (null != mNodataReload) {
			mNodataReload.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					init();
				}
			});
		}

	}

	/**
	 * Both reload buttons also call this, so each call rebuilds the request object, adapter and
	 * refresh listener and restarts from page zero.
	 */
	@Override
	protected void init() {
		mAsyncRequest = new AsyncRequest();

		// The heading shows the keyword, or the title extra when no keyword was passed, as for the
		// hot and new lists.
		if (null == key || "".equals(key)) {
			viewSearchTitle.setText("搜索: " + title);
		} else {
			viewSearchTitle.setText("搜索: " + key);
		}

		current_page = 0;
		isAdd = false;

		if (Helper.isNetworkAvailable(this)) {
			Helper.hideView(mLyNetworkNoconnect);
			Helper.hideView(mLyNodata);
			// All three panels are hidden first, so only the loading panel is visible while the
			// first page loads.
			Helper.hideView(mLyLoading);
			Helper.showView(mLyLoading);
			search();

		} else {
			// Without a network no request is made. The no-network panel's reload button calls
			// init again.
			Helper.hideView(mLyNodata);
			Helper.hideView(mLyLoading);
			Helper.showView(mLyNetworkNoconnect);
		}

		mAdapter = new SearchResultAdapter(this);
		viewSearchResultList = viewSearchView.getRefreshableView();
		viewSearchResultList.setCacheColorHint(Color.TRANSPARENT);
		viewSearchResultList.setDivider(getResources().getDrawable(R.drawable.list_line));
		viewSearchResultList.setDividerHeight(1);
		viewSearchResultList.setAdapter(mAdapter);

		viewSearchView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull down starts over at page zero with isAdd false, so the callback replaces
				// the list.
				current_page = 0;
				isAdd = false;
				search();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pages are zero-based. With totlePages 3, scroll loads ask for pages 1 and 2, and
				// the next scroll finds 3 not below 3 and sends nothing.
				current_page++;
				if (current_page < totlePages) {
					viewSearchView.setHasMoreData(true);
					isAdd = true;
					search();
				}
			}
		});

		// The label is set once per init, to the time init ran.
		setLastUpdateTime();
	}

	// Search Method
	private void search() {
		// Hides any no-data panel left by an earlier failure before the new request.
		Helper.hideView(mLyNodata);
		String url = null;
		// Hot and new lists use the path type/page-20/, and any other type is a keyword search at
		// type/key-page-20-pubdate/. For example, type "search", key "abc" and page 1 give
		// .../search/abc-1-20-pubdate/.
		if("hot".equals(type)||"new".equals(type)){
			url = "http://data.comic.example/" + type + "/" + current_page + "-20/";
		}else {
			// The keyword is encoded, so a space or a slash in it stays part of the keyword.
			url = "http://data.comic.example/" + type + "/" + Uri.encode(key) + "-" + current_page + "-20-pubdate/";
		}		
		Log.e("url", url);
		try {
			mAsyncRequest.get(url, null, new JsonHttpResponseHandler() {
				public void onSuccess(JSONArray json) {
					// A fresh load starts a new list only once the response arrives, so the old
					// rows stay on screen while the request runs.
					if (!isAdd) {
						mItems = new ArrayList<CartoonItem>();
					}

					try {
						CartoonItem bookItem = null;
						// An empty array still posts success. On a fresh load that leaves an empty
						// list, and totlePages keeps its earlier value.
						for (int i = 0; i < json.length(); i++) {
							// A missing or mistyped field makes getInt or getString throw, which
							// ends the loop and posts the exception code.
							JSONObject obj = json.getJSONObject(i);
							bookItem = new CartoonItem();
							bookItem.setId(obj.getInt("id"));
							bookItem.setTitle(obj.getString("title"));
							bookItem.setLitpic(obj.getString("litpic"));
							bookItem.setWriter(obj.getString("writer"));
							bookItem.setLastchapter(obj.getString("lastchapter"));
							bookItem.setClick(obj.getInt("click"));
							bookItem.setStatus(obj.getString("status"));
							bookItem.setStar(obj.getInt("star"));
							mItems.add(bookItem);
							totlePages = obj.getInt("totalPage");
						}
						mHandler.sendEmptyMessage(LOAD_DATA_SUCCESS);
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(LOAD_DATA_EXCEPTION);
					}
				}

				public void onFailure(Throwable e) {
					// A failed scroll load leaves its page to be asked for again on the next scroll.
					if (isAdd) {
						current_page--;
					}
					mHandler.sendEmptyMessage(LOAD_DATA_FAILURE);
				}

				public void onFinish() {

				}
			});
		} catch (Exception e) {
			// Covers an error raised while building or sending the request, before any callback
			// runs.
			e.printStackTrace();
			mHandler.sendEmptyMessage(LOAD_DATA_EXCEPTION);
		}
	}

	// Handler Method
	Handler mHandler = new Handler() {
		// mHandler is built with the activity on the main thread, so this runs there and may
		// update views.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_DATA_SUCCESS:
				mAdapter.notifyDataSetChanged();
				// Ends whichever refresh gesture started the request, told apart by isAdd.
				if (isAdd) {
					viewSearchView.onPullUpRefreshComplete();
				} else {
					viewSearchView.onPullDownRefreshComplete();
				}
				// More data remains while the page just loaded is not the last. With totlePages 3,
				// page 1 shows more and page 2 does not.
				if (current_page < totlePages - 1) {
					viewSearchView.setHasMoreData(true);
				} else {
					viewSearchView.setHasMoreData(false);
				}
				Helper.hideView(mLyLoading);
				break;
			case LOAD_DATA_FAILURE:
			case LOAD_DATA_EXCEPTION:
				// Items parsed before an exception are already in the list.
				mAdapter.notifyDataSetChanged();
				if (isAdd) {
					viewSearchView.onPullUpRefreshComplete();
				} else {
					viewSearchView.onPullDownRefreshComplete();
				}
				Helper.hideView(mLyLoading);
				// Any failure or parse error shows the no-data panel, whose button calls init to
				// start over from page zero.
				Helper.showView(mLyNodata);
				break;
			default:
				break;
			}
		}
	};

	// SearchResultAdapter
	class SearchResultAdapter extends BaseAdapter {

		private Context mContext;

		public SearchResultAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder is cached in the row's tag, so the child lookups run only when a row
			// view is first inflated.
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_recent_cartoon, null);
				holder.sItemIcon = (ImageView) convertView.findViewById(R.id.sItemIcon);
				holder.sItemTitle = (TextView) convertView.findViewById(R.id.sItemTitle);
				holder.sItemAuthor = (TextView) convertView.findViewById(R.id.sItemAuthor);
				holder.sItemRateBar = (RatingBar) convertView.findViewById(R.id.sItemRateBar);
				holder.sItemLastUP = (TextView) convertView.findViewById(R.id.sItemLastUP);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final CartoonItem item = mItems.get(position);
			// The item's cover path is appended to a fixed image host.
			ImageManager.displayImage("http://img.comic.example/" + item.getLitpic(), holder.sItemIcon); 
			holder.sItemTitle.setText(item.getTitle());
			holder.sItemAuthor.setText(item.getWriter());
			holder.sItemRateBar.setMax(5);
			// The star value is halved for the five-step bar, so a star of 8 shows as 4.
			holder.sItemRateBar.setRating(item.getStar() / 2);
			holder.sItemLastUP.setText("更新到" + item.getLastchapter());
			// A new listener is set on every bind, so a recycled row opens the item it now shows,
			// passing that item's id as "cid".
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SearchResultActivity.this, CartoonDetailActivity.class);
					intent.putExtra("cid", item.getId());
					startActivity(intent);
				}
			});

			return convertView;
		}

		class ViewHolder {
			ImageView sItemIcon;
			TextView sItemTitle;
			TextView sItemAuthor;
			RatingBar sItemRateBar;
			TextView sItemLastUP;
		}

	}

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		viewSearchView.setLastUpdatedLabel(text);
	}

	/**
	 * A time of zero gives an empty string. Any other time is formatted with the pattern above.
	 */
	private String formatDateTime(long time) {
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking is paired, started here and paused in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
