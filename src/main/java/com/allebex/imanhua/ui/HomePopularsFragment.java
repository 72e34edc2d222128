/*
 * Shows a home-screen tab that fetches a banner list and pages of 20 comic items from a search
 * endpoint, and lays the items out in two alternating columns inside a pull-to-refresh scroll
 * view. Becoming visible triggers init, which shows the loading panel and sends the banner request
 * and the first list request; pull-down starts again at page 0 and pull-up asks for the next page.
 * The network callbacks only fill the shared lists in IManhuaData and post a code to mHandler,
 * which builds or extends the views. current_page, isAdd, isWaterFallFirst, result_count and
 * totlePages are shared by the gesture listeners, the response handlers and the layout code, so
 * each request sets them before it is sent.
 */
package com.allebex.imanhua.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.allebex.imanhua.AsyncRequest;
import com.allebex.imanhua.IManhuaData;
import com.allebex.imanhua.R;
import com.allebex.imanhua.models.CartoonItem;
import com.allebex.imanhua.models.SliderItem;
import com.allebex.imanhua.tools.Helper;
import com.allebex.imanhua.tools.ImageManager;
import com.allebex.imanhua.widget.banner.ViewFlow;
import com.allebex.imanhua.widget.pulltorefresh.PullToRefreshBase;
import com.allebex.imanhua.widget.pulltorefresh.PullToRefreshScrollView;
import com.allebex.imanhua.widget.pulltorefresh.XScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomePopularsFragment extends Fragment {
	/**
	 * Page name given to the analytics agent in onResume and onPause, so each start is paired with
	 * an end under the same name.
	 */
	private final String mPageName = "HomePopularsFragment";
	private View view;
	private View childView;
	private Context mContext;
	/**
	 * Sent as the flag parameter of both the banner request and the list request.
	 */
	private static final String FLAG = "h";
	/* 页面控件变量 */
	private LinearLayout mLyNetworkNoconnect;
	private LinearLayout mLyNodata;
	private LinearLayout mLyLoading;
	private Button mNetworkNoconnectReload;
	private Button mNodataReload;

	private FrameLayout mFlBannerLayout;
	/**
	 * Set only in setUserVisibleHint, where it decides whether becoming visible reloads data.
	 */
	private boolean updateFlag = false;

	/* 图片异步加载控制 */
	private DisplayImageOptions options;

	private LinearLayout mLayout;

	/* 页分页加载相关变量 */
	private PullToRefreshScrollView mPullRefreshScrollView;
	private ScrollView mScrollView;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * True while a pull-up page is loading: the response is then appended to the shared list
	 * instead of replacing it, and a failure steps current_page back.
	 */
	private boolean isAdd = false;
	/**
	 * Zero-based page sent with each request; addWaterFallView also multiplies it by 20 to find
	 * where the page starts in the shared list.
	 */
	private int current_page = 0;
	/**
	 * Half the display width in pixels; it stays 0 until initWaterfallView sets it, and it sizes
	 * both the columns and the items.
	 */
	private int item_width = 0;
	/**
	 * Number of items in the latest list response; addWaterFallView lays out exactly this many.
	 */
	private int result_count = 0;
	/**
	 * Page count read from the latest non-empty list response; pull-up stops sending requests once
	 * current_page reaches it.
	 */
	private int totlePages = 0;

	/* 流式布局 */
	private boolean isWaterFallFirst = true;
	/**
	 * The two column layouts; null until the first initWaterfallView, which setUserVisibleHint
	 * reads as nothing shown yet.
	 */
	private ArrayList<LinearLayout> mLinearLayouts;

	/* 线程与状态抽象常量 */
	private static final int LOAD_SLIDER_DATA_SUCCESS = 0;// 页面轮播信息变量
	/**
	 * Codes 0 to 7 are the msg.what values mHandler switches on; the failure and exception codes
	 * of each load share one branch.
	 */
	private static final int LOAD_SLIDER_DATA_EXCEPTION = 1;
	private static final int LOAD_SLIDER_DATA_FAILURE = 2;
	private static final int LOAD_WATERFALL_DATA_SUCCESS = 3;
	private static final int LOAD_WATERFALL_DATA_EXCEPTION = 4;
	private static final int LOAD_WATERFALL_DATA_FAILURE = 5;
	private static final int INIT_WATERFALL_VIEW_SUCCESS = 6;
	private static final int INIT_WATERFALL_VIEW_FAILURE = 7;

	/* 异步加载 */
	private AsyncRequest mAsyncRequest;

	/* View工厂 */
	public static HomePopularsFragment newInstance(Context context) {
		HomePopularsFragment f = new HomePopularsFragment();
		// onCreateView takes the context again from the activity the fragment is attached to, so
		// one restored without this call, or after its activity was recreated, has a live one.
		f.mContext = context;
		return f;
	}

	public HomePopularsFragment() {
		// Images skip the memory cache but are cached on disc, scaled exactly to the target size
		// and decoded as RGB_565, which takes two bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder().resetViewBeforeLoading(false)
				.cacheInMemory(false).cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).handler(new Handler()).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		view = inflater.inflate(R.layout.view_home_popular_fragment, container, false);
		mLyNetworkNoconnect = (LinearLayout) view.findViewById(R.id.ly_network_noconnect);
		mLyNodata = (LinearLayout) view.findViewById(R.id.ly_nodata);
		mLyLoading = (LinearLayout) view.findViewById(R.id.ly_loading);
		mNetworkNoconnectReload = (Button) view.findViewById(R.id.btn_network_noconnect_reload);
		mNodataReload = (Button) view.findViewById(R.id.btn_nodata_reload);
		mFlBannerLayout = (FrameLayout) view.findViewById(R.id.bannerlayout);
		mPullRefreshScrollView = (PullToRefreshScrollView) view
				.findViewById(R.id.pull_refresh_scrollview);
		mPullRefreshScrollView.setPullLoadEnabled(false);
		mScrollView = mPullRefreshScrollView.getRefreshableView();
		// The waterfall content is inflated without a parent and placed in the widget's inner
		// layout; init hides it, and a successful banner or list load shows it again.
		childView = inflater.inflate(R.layout.view_home_waterfall, null);
		mLayout = mPullRefreshScrollView.getmLayout();
		mLayout.addView(childView);
		mPullRefreshScrollView.setScrollLoadEnabled(true);

		return view;
	}

	/**
	 * Each time the fragment becomes visible it gets a new AsyncRequest and the listeners are set
	 * again, and the click listeners replace the earlier ones.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (isVisibleToUser) {
			mAsyncRequest = new AsyncRequest();
			// Data is fetched when the shared list is empty or this view has not shown it yet (a
			// new view, as after a rotation, starts empty). Otherwise the fragment keeps what an
			// earlier load left in IManhuaData.
			if (IManhuaData.mHomePopularList.size() == 0 || mLinearLayouts == null) {
				updateFlag = true;
			} else {
				updateFlag = false;
			}
			if (updateFlag) {
				init();
			}
			setOnListener();
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * 设置监听事件
	 */
	private void setOnListener() {
		// 网络未连接点击刷新
		if (mNetworkNoconnectReload != null) {
			// Both reload buttons run the full init, which reloads the banner as well as page 0 of
			// the list.
			mNetworkNoconnectReload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					init();
				}
			});
		}
		// 没有数据的点击刷新
		if (mNodataReload != null) {
			mNodataReload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					init();
				}
			});
		}
		// 设置下拉刷新，上拉更多事件响应
		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<XScrollView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<XScrollView> refreshView) {
						// A pull-down starts over: it requests page 0, the columns are rebuilt,
						// and the response replaces the shared list.
						current_page = 0;
						isWaterFallFirst = true;
						isAdd = false;
						AsyncLoadWaterfallData();// 异步加载页面数据
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<XScrollView> refreshView) {
						// Below the page count the next page is requested with isAdd set so its
						// items are appended; otherwise only the spinner is stopped and nothing is
						// sent.
						if (current_page < totlePages) {
							current_page++;
							isWaterFallFirst = false;
							isAdd = true;
							AsyncLoadWaterfallData();// 异步加载页面数据
						} else {
							mPullRefreshScrollView.onPullUpRefreshComplete();
						}
					}
				});
	}

	/**
	 * run() is called directly rather than start(), so the body runs on the calling thread and
	 * both requests are sent before init returns.
	 */
	private void init() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				current_page = 0;
				Helper.hideView(mLyNetworkNoconnect);
				Helper.hideView(mLyNodata);
				Helper.hideView(childView);
				Helper.showView(mLyLoading);
				isAdd = false;
				// Without a network only the no-connection panel stays visible, and its button
				// calls init again.
				if (Helper.isNetworkAvailable(mContext)) {
					AsyncLoadSliderData();
					AsyncLoadWaterfallData();// 异步加载页面数据
				} else {
					Helper.hideView(mLyNodata);
					Helper.hideView(childView);
					Helper.hideView(mLyLoading);
					Helper.showView(mLyNetworkNoconnect);
				}
			}
		}).run();
	}

	/**
	 * 异步加载首页轮播图数据
	 */
	private void AsyncLoadSliderData() {
		ImageLoader.getInstance().clearMemoryCache();
		RequestParams params = new RequestParams();
		// type=focus selects the banner list; current_page is 0 here because init resets it before
		// calling this.
		params.put("type", "focus");
		params.put("flag", FLAG);
		params.put("page", String.valueOf(current_page));
		params.put("pagesize", String.valueOf(20));
		params.put("order", "pubdate");
		try {
			mAsyncRequest.get("http://data.comicsite.example/action/searchAction.php", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONArray array) {
					// The banner list is replaced, not appended, on each success; an empty array
					// leaves it empty, and initSliderView then changes nothing.
					IManhuaData.mPopularSliders = new ArrayList<SliderItem>();
					SliderItem mSliderItem;
					try {
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							mSliderItem = new SliderItem();
							mSliderItem.setId(object.getInt("id"));
							mSliderItem.setTitle(object.getString("title"));
							mSliderItem.setFocuspic(object.getString("focuspic"));
							mSliderItem.setFocusdesc(object.getString("focusdesc"));
							IManhuaData.mPopularSliders.add(mSliderItem);
						}
						mHandler.sendEmptyMessage(LOAD_SLIDER_DATA_SUCCESS);
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(LOAD_SLIDER_DATA_EXCEPTION);
					}
				}

				@Override
				public void onFailure(Throwable error) {
					mHandler.sendEmptyMessage(LOAD_SLIDER_DATA_FAILURE);
				}

				@Override
				public void onFinish() {
				}
			});
		} catch (Exception e) {
			// An error thrown while sending the request gets the same code as a parse error, and
			// mHandler takes no action on either.
			e.printStackTrace();
			mHandler.sendEmptyMessage(LOAD_SLIDER_DATA_EXCEPTION);
		}
	}

	private void initSliderView() {
		// The banner is filled only when at least one banner item arrived. The waterfall load also
		// shows the container, so an empty or failed banner load leaves just the banner blank.
		if (IManhuaData.mPopularSliders != null && IManhuaData.mPopularSliders.size() > 0) {
			ViewFlow mViewFlow = (ViewFlow) childView.findViewById(R.id.viewflow);
			TextView mTvSliderTitle = (TextView) childView.findViewById(R.id.tv_book_title);
			TextView mTvSliderDesc = (TextView) childView.findViewById(R.id.tv_book_desc);

			SliderImageAdapter mSliderImageAdapter = new SliderImageAdapter(mContext,
					IManhuaData.mPopularSliders, mTvSliderTitle, mTvSliderDesc);
			mViewFlow.setAdapter(mSliderImageAdapter);
			mViewFlow.setmSideBuffer(IManhuaData.mPopularSliders.size());
			mViewFlow.setTimeSpan(4500);
			mViewFlow.setSelection(3000);
			mViewFlow.startAutoFlowTimer();
			Helper.showView(childView);
		}
	}

	/**
	 * 异步加载首页推荐热门书籍列表数据
	 */
	private void AsyncLoadWaterfallData() {
		// The error panels are hidden before the request, so a retry does not leave one showing
		// over the list.
		Helper.hideView(mLyNodata);
		Helper.hideView(mLyNetworkNoconnect);
		RequestParams params = new RequestParams();
		// type=flag selects the item list, 20 items per page, the same page size addWaterFallView
		// relies on for its offsets.
		params.put("type", "flag");
		params.put("flag", FLAG);
		params.put("page", String.valueOf(current_page));
		params.put("pagesize", String.valueOf(20));
		params.put("order", "pubdate");
		mAsyncRequest.get("http://data.comicsite.example/action/searchAction.php", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray array) {
				// Without isAdd (first load, reload or pull-down) the shared list starts fresh;
				// with it, this page's items follow the earlier pages.
				if (!isAdd) {
					IManhuaData.mHomePopularList = new ArrayList<CartoonItem>();
				}
				CartoonItem bookItem;
				// 空结果时也要更新条目数，避免沿用上一页的数量
				result_count = array.length();
				try {
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						bookItem = new CartoonItem();
						bookItem.setId(object.getInt("id"));
						bookItem.setTitle(object.getString("title"));
						bookItem.setLitpic(object.getString("litpic"));
						bookItem.setWriter(object.getString("writer"));
						bookItem.setLastchapter(object.getString("lastchapter"));
						bookItem.setClick(object.getInt("click"));
						bookItem.setStatus(object.getString("status"));
						IManhuaData.mHomePopularList.add(bookItem);
						// Every object carries totalPage, and the value from the last one read is
						// kept; an empty page leaves the previous count.
						totlePages = object.getInt("totalPage");
						result_count = array.length();
					}
					mHandler.sendEmptyMessage(LOAD_WATERFALL_DATA_SUCCESS);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(LOAD_WATERFALL_DATA_EXCEPTION);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				mHandler.sendEmptyMessage(LOAD_WATERFALL_DATA_FAILURE);
			}

			@Override
			public void onFinish() {
			}
		});
	}

	/**
	 * 加载流式布局
	 */
	private void initWaterfallView() {
		try {
			LinearLayout mWaterfallContainer = (LinearLayout) childView
					.findViewById(R.id.ly_waterfall_container);
			// 移除之前创建的列，避免刷新后内容重复
			if (mLinearLayouts != null) {
				for (LinearLayout oldLayout : mLinearLayouts) {
					mWaterfallContainer.removeView(oldLayout);
				}
			}
			mLinearLayouts = new ArrayList<LinearLayout>();
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			// Example: a display 720 pixels wide gives two columns of 360 pixels each.
			item_width = wm.getDefaultDisplay().getWidth() / 2;
			for (int i = 0; i < 2; i++) {
				LinearLayout layout = new LinearLayout(mContext);
				LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(item_width,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setLayoutParams(itemParam);
				mLinearLayouts.add(layout);
				mWaterfallContainer.addView(layout);
			}
			// This message is queued behind the one being handled, so it runs only after
			// addWaterFallView has filled the columns.
			mHandler.sendEmptyMessage(INIT_WATERFALL_VIEW_SUCCESS);
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(INIT_WATERFALL_VIEW_FAILURE);
		}
	}

	/**
	 * 加载数据到流式布局
	 */
	private void addWaterFallView() {
		// Items alternate between the columns as j goes 0, 1, 0, 1. Example: page 1 with 20
		// results lays out indices 20 to 39, with 20 on the left and 21 on the right; each page
		// starts again in the left column.
		int j = 0;
		for (int i = current_page * 20; i < current_page * 20
				+ result_count; i++) {
			addItemView(IManhuaData.mHomePopularList.get(i), j, i);
			j = (++j) < 2 ? j : 0;
		}
	}

	/**
	 * 加载子元素到流式布局中
	 */
	public void addItemView(final CartoonItem item, int j, final int i) {
		// Each item gets a newly inflated view; the cover box is item_width minus 20 wide and
		// three fifths of that high, so 340 by 204 for a 360-pixel column.
		View convertView = LayoutInflater.from(mContext).inflate(
				R.layout.item_waterfall_cartoon, null);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(item_width,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		convertView.setLayoutParams(layoutParams);
		FrameLayout mFlImage = (FrameLayout) convertView.findViewById(R.id.fl_image);
		final ImageView mImageView = (ImageView) convertView.findViewById(R.id.iv_book_cover);
		TextView mTvBookName = (TextView) convertView.findViewById(R.id.tv_book_name);
		TextView mTvBookVolumn = (TextView) convertView.findViewById(R.id.tv_book_volume);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.width = item_width - 20;
		params.height = (item_width - 20) * 3 / 5;
		mFlImage.setLayoutParams(params);

		// The cover path is appended to the image host; the placeholder drawable is set when
		// loading starts, and the other callbacks do nothing.
		ImageManager.displayImage("http://img.comicsite.example/" + item.getLitpic(), mImageView,
				options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						mImageView.setImageResource(R.drawable.cover1);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
		mTvBookName.setText(item.getTitle());
		mTvBookVolumn.setText(item.getLastchapter());

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the detail screen with the item id under the extra key cid.
				Intent intent = new Intent(mContext, CartoonDetailActivity.class);
				intent.putExtra("cid", item.getId());
				startActivity(intent);
			}
		});
		// j indexes mLinearLayouts, so it must be 0 or 1, and initWaterfallView must have run
		// first.
		mLinearLayouts.get(j).addView(convertView);
	}

	/**
	 * 接收异步加载结果消息
	 */
	Handler mHandler = new Handler() {
		// mHandler is built when the fragment is created, so these cases run on that thread's
		// looper after the network callbacks post their codes; load results touch the views only
		// here.
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_SLIDER_DATA_SUCCESS://UI线程中加载轮播图数据Slider Data
				initSliderView();
				break;

			case LOAD_SLIDER_DATA_EXCEPTION:
			case LOAD_SLIDER_DATA_FAILURE:
				break;

			case LOAD_WATERFALL_DATA_SUCCESS:
				/* 初始化流式布局 */
				if (isWaterFallFirst) {// 首次或手动刷新
					initWaterfallView();
				}
				/* 流式布局加载数据 */
				addWaterFallView();
				Helper.showView(childView);
				mPullRefreshScrollView.onPullDownRefreshComplete();
				mPullRefreshScrollView.onPullUpRefreshComplete();
				/* 更新页面状态 */
				if (current_page < totlePages - 1) {
					mPullRefreshScrollView.setHasMoreData(true);
				} else {
					mPullRefreshScrollView.setHasMoreData(false);
				}
				setLastUpdateTime();
				break;

			case LOAD_WATERFALL_DATA_EXCEPTION:
			case LOAD_WATERFALL_DATA_FAILURE:
			case INIT_WATERFALL_VIEW_FAILURE:
				// Any list or column failure replaces the spinner with the no-data panel, whose
				// button runs init again.
				Helper.hideView(mLyLoading);
				Helper.showView(mLyNodata);
				// The next pull-up asks for the failed page again, and the gesture's spinner stops.
				if (isAdd) {
					current_page--;
				}
				mPullRefreshScrollView.onPullDownRefreshComplete();
				mPullRefreshScrollView.onPullUpRefreshComplete();
				break;
			case INIT_WATERFALL_VIEW_SUCCESS:
				// On success the loading panel is hidden only after the columns are built, which
				// happens on a first load, a reload or a pull-down.
				Helper.hideView(mLyLoading);
				break;
			}
		}
	};

	/**
	 * 更新刷新时间
	 */
	private void setLastUpdateTime() {
		// Runs after each successful list load to put the refresh time in the widget's label.
		String text = formatDateTime(System.currentTimeMillis());
		mPullRefreshScrollView.setLastUpdatedLabel(text);
	}

	/**
	 * 格式化系统时间
	 */
	private String formatDateTime(long time) {
		// A time of 0 gives an empty label; any other value is formatted with the MM-dd HH:mm
		// pattern in the default time zone.
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
	}
}
