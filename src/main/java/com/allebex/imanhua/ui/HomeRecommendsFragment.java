/*
 * Shows a home recommendations screen: a banner carousel above a two-column waterfall of comic
 * covers, loaded page by page from a search endpoint. A load starts in init when the fragment
 * becomes visible with nothing shown. It sends slider and waterfall requests through AsyncRequest,
 * parses the JSON into the shared IManhuaData lists and posts message codes to mHandler, which
 * builds or extends the views. Pull-down resets to page 0 and replaces the list, while pull-up
 * advances current_page and appends to it. The request callbacks and the handler share
 * current_page, isAdd, isWaterFallFirst, result_count and totlePages, so these must be set before
 * each request.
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
import com.allebex.imanhua.AsyncRequest;
import com.allebex.imanhua.IManhuaData;
import com.allebex.imanhua.R;
import com.allebex.imanhua.models.CartoonItem;
import com.allebex.imanhua.models.SliderItem;
import com.allebex.imanhua.tools.Helper;
import com.allebex.imanhua.tools.ImageManager;
import com.allebex.imanhua.tools.UrlCache;
import com.allebex.imanhua.widget.banner.ViewFlow;
import com.allebex.imanhua.widget.pulltorefresh.PullToRefreshBase;
import com.allebex.imanhua.widget.pulltorefresh.PullToRefreshScrollView;
import com.allebex.imanhua.widget.pulltorefresh.XScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the loading, no-network and no-data panels plus the pull-to-refresh scroll view; every
 * view field stays null until onCreateView runs.
 */
public class HomeRecommendsFragment extends Fragment
{
	private Context mContext;
	/**
	 * Prefix of the key each waterfall page's raw JSON is cached under, for example
	 * "HomeRecommendsFragment_0" for page 0.
	 */
	private final String mPageName = "HomeRecommendsFragment";

	private View view;
	private View childView;
	private LinearLayout mLayout;

	// 头部相关变量
	private LinearLayout mLyNetworkNoconnect;
	private LinearLayout mLyNodata;
	private LinearLayout mLyLoading;
	private Button mNetworkNoconnectReload;
	private Button mNodataReload;

	private FrameLayout mFlBannerLayout;

	// 主视图相关变量
	private PullToRefreshScrollView mPullRefreshScrollView;
	private ScrollView mScrollView;
	/**
	 * The two columns, index 0 and 1, that addItemView appends cards to; null until
	 * initWaterfallView first runs, which setUserVisibleHint reads as "nothing shown yet".
	 */
	private ArrayList<LinearLayout> mLinearLayouts;// 子View集合
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private boolean updateFlag = false; // 是否刷新

	private AsyncRequest mAsyncRequest;// 异步请求实例

	private DisplayImageOptions options;

	// 标记参数变量
	private static final String FLAG = "s";

	// 消息标记变量
	private static final int LOAD_SLIDER_DATA_SUCCESS = 0;
	/**
	 * The handler does nothing for either slider error code; the three waterfall error codes all
	 * share one branch.
	 */
	private static final int LOAD_SLIDER_DATA_EXCEPTION = 1;
	private static final int LOAD_SLIDER_DATA_FAILURE = 2;
	private static final int LOAD_WATERFALL_DATA_SUCCESS = 3;
	private static final int LOAD_WATERFALL_DATA_EXCEPTION = 4;
	private static final int LOAD_WATERFALL_DATA_FAILURE = 5;
	private static final int INIT_WATERFALL_VIEW_SUCCESS = 6;
	private static final int INIT_WATERFALL_VIEW_FAILURE = 7;

	// 信息及变量
	private boolean isAdd = false; // 是否追加
	/**
	 * Zero-based page index sent as "page"; it also marks where that page's items start in the
	 * shared list, at current_page * 20.
	 */
	private int current_page = 0; // 当前页数
	private int item_width = 0; // 瀑布流图片宽度
	/**
	 * Number of items in the latest page response; addWaterFallView adds exactly this many cards.
	 */
	private int result_count = 0; // 返回数量
	/**
	 * Taken from the totalPage field of the response items, so valid pages run from 0 to
	 * totlePages - 1.
	 */
	private int totlePages = 0; // 总页数
	/**
	 * When true, the next successful waterfall load clears and rebuilds the columns before adding
	 * cards.
	 */
	private boolean isWaterFallFirst = true;

	public HomeRecommendsFragment()
	{
		// Covers are cached on disc, scaled exactly to their view and decoded as RGB_565, which
		// stores two bytes per pixel instead of the four of ARGB_8888.
		options = new DisplayImageOptions.Builder().cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The attached activity's context replaces any context that newInstance set.
		mContext = getActivity();
		view = inflater.inflate(R.layout.view_home_recommend_fragment, container, false);

		mLyNetworkNoconnect = (LinearLayout) view.findViewById(R.id.ly_network_noconnect);
		mLyNodata = (LinearLayout) view.findViewById(R.id.ly_nodata);
		mLyLoading = (LinearLayout) view.findViewById(R.id.ly_loading);
		mNetworkNoconnectReload = (Button) view.findViewById(R.id.btn_network_noconnect_reload);
		mNodataReload = (Button) view.findViewById(R.id.btn_nodata_reload);

		// 获取布局自组件
		mFlBannerLayout = (FrameLayout) view.findViewById(R.id.bannerlayout);

		mPullRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_scrollview);
		mPullRefreshScrollView.setPullLoadEnabled(false);
		mScrollView = mPullRefreshScrollView.getRefreshableView();
		childView = inflater.inflate(R.layout.view_home_waterfall, null);
		mLayout = mPullRefreshScrollView.getmLayout();
		// The waterfall content lives inside the refresh view's inner layout and stays hidden
		// until the first page of covers arrives (or initSliderView shows it for the banner).
		mLayout.addView(childView);
		Helper.hideView(childView);
		mPullRefreshScrollView.setScrollLoadEnabled(true);

		// The first load is started here because the panels and the scroll view now exist.
		setUserVisibleHint(true);
		return view;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		if (isVisibleToUser)
		{
			// Each time the fragment becomes visible it gets a new request instance, which the
			// later loads use.
			mAsyncRequest = new AsyncRequest(); // 初始化异步请求实例
			// A load runs while the shared recommendation list is empty or this view has not
			// shown it yet (a new view, as after a rotation, starts empty). Once it has, becoming
			// visible again only re-attaches the listeners.
			if(IManhuaData.mHomeRecommendList.size()==0 || mLinearLayouts == null)
			{
				updateFlag = true;
			}
			else
			{
				updateFlag = false;
			}
			if(updateFlag)
			{
				init();
			}
			
    		// Runs on every visible transition, so each call replaces the listeners set before.
    		setOnListener();
		}
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	/**
	 * Wires both reload buttons to init; pull-down reloads page 0 and replaces the list, while
	 * pull-up fetches the next page and appends it.
	 */
	private void setOnListener()
	{
		if (mNetworkNoconnectReload != null)
		{
			mNetworkNoconnectReload.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					init();
				}
			});
		}
		if (mNodataReload != null)
		{
			mNodataReload.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					init();
				}
			});
		}
		mPullRefreshScrollView
				.setOnRefreshListener(new com.allebex.imanhua.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener<XScrollView>()
				{
					@Override
					public void onPullDownToRefresh(PullToRefreshBase<XScrollView> refreshView)
					{
						// 下拉刷新数据,清空数据原有数据
						current_page = 0;
						// Setting this makes the handler rebuild the columns, so old cards are
						// cleared before the page 0 items are added.
						isWaterFallFirst = true;// 初始化流布局
						isAdd = false;// 不追加数据
						AsyncLoadWaterfallData();
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase<XScrollView> refreshView)
					{
						// 上拉加载更多,追加数据
						if (current_page < (totlePages - 1))// 是否还有更多数据
						{
							current_page = current_page + 1;
							isWaterFallFirst = false; // 追加瀑布流不需要初始化
							isAdd = true;// 追加数据
							AsyncLoadWaterfallData();
						}
						else
						{
							// 没有更多数据了
							mPullRefreshScrollView.onPullUpRefreshComplete();
						}
					}
				});
	}
	
	/**
	 * Resets to page 0 and shows the loading panel, then either starts both requests or, with no
	 * network, shows the no-network panel whose button calls init again.
	 */
	private void init()
	{
        new Thread(new Runnable() {	
			@Override
			public void run() 
			{
		        current_page = 0;
				Helper.hideView(mLyNetworkNoconnect);
				Helper.hideView(mLyNodata);
				Helper.hideView(childView);
				Helper.showView(mLyLoading);
				isAdd = false;// 不追加数据
				if(Helper.isNetworkAvailable(mContext))
				{
					// The two requests are independent, so either one may finish first.
					AsyncLoadSliderData();
					AsyncLoadWaterfallData();
				}
				else
				{
					Helper.hideView(mLyNodata);
					Helper.hideView(childView);
					Helper.hideView(mLyLoading);
					Helper.showView(mLyNetworkNoconnect);
				}
				
			}
		}).run();
		
	}

	// 异步加载滑动图片数据
	private void AsyncLoadSliderData()
	{
		ImageLoader.getInstance().clearMemoryCache();
		RequestParams params = new RequestParams();
		// The two requests differ only in "type"; both send the current page and a page size of
		// 20.
		params.put("type", "focus");
		params.put("flag", FLAG);
		params.put("page", String.valueOf(current_page));
		params.put("pagesize", String.valueOf(20));
		params.put("order", "pubdate");

		try
		{
			mAsyncRequest.get("http://data.comicsource.example/action/searchAction.php", params, new JsonHttpResponseHandler()
			{
				@Override
				public void onSuccess(JSONArray array)
				{
					// The banner list is replaced rather than appended to; if any field is
					// missing, the catch swallows the error and no message is sent, so the banner
					// stays as it was.
					IManhuaData.mRecommendSliders = new ArrayList<SliderItem>();
					try
					{
						for (int i = 0; i < array.length(); i++)
						{
							JSONObject object = array.getJSONObject(i);
							SliderItem mSliderItem = new SliderItem();
							mSliderItem.setId(object.getInt("id"));
						    mSliderItem.setTitle(object.getString("title"));
							mSliderItem.setFocuspic(object.getString("focuspic"));
							mSliderItem.setFocusdesc(object.getString("focusdesc"));
							IManhuaData.mRecommendSliders.add(mSliderItem);
						}
						mHandler.sendEmptyMessage(LOAD_SLIDER_DATA_SUCCESS);
					}
					catch (Exception e)
					{
						// 获取失败
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFailure(Throwable arg0)
				{
				}

				@Override
				public void onFinish()
				{
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
			mHandler.sendEmptyMessage(LOAD_SLIDER_DATA_EXCEPTION);
		}
	}

	// 初始化连播轮放视图
	private void initSliderView()
	{
		// Does nothing when there are no banner items; otherwise it binds the adapter, sets the
		// side buffer to the item count and starts the auto-flow timer.
		if (IManhuaData.mRecommendSliders != null && IManhuaData.mRecommendSliders.size() > 0)
		{
			ViewFlow mViewFlow = (ViewFlow) childView.findViewById(R.id.viewflow);
			TextView mTvSliderTitle = (TextView)childView.findViewById(R.id.tv_book_title);
			TextView mTvSliderDesc = (TextView)childView.findViewById(R.id.tv_book_desc);
			SliderImageAdapter mSliderImageAdapter = new SliderImageAdapter(mContext, IManhuaData.mRecommendSliders,mTvSliderTitle, mTvSliderDesc);
			mViewFlow.setAdapter(mSliderImageAdapter);
			mViewFlow.setmSideBuffer(IManhuaData.mRecommendSliders.size());
			mViewFlow.setTimeSpan(4500);
			mViewFlow.setSelection(3000);
			mViewFlow.startAutoFlowTimer();
			// Showing childView here also reveals the waterfall area, even before any covers have
			// arrived.
			Helper.showView(childView);
		}
	}

	// 异步加载Waterfall数据
	private void AsyncLoadWaterfallData()
	{
		// Any error panel from an earlier attempt is hidden before the new request.
		Helper.hideView(mLyNodata);
		Helper.hideView(mLyNetworkNoconnect);
		RequestParams params = new RequestParams();
		params.put("type", "flag");
		params.put("flag", FLAG);
		params.put("page", String.valueOf(current_page));
		params.put("pagesize", String.valueOf(20));
		params.put("order", "pubdate");

		mAsyncRequest.get("http://data.comicsource.example/action/searchAction.php", params, new JsonHttpResponseHandler()
		{
			public void onSuccess(JSONArray array)
			{
				// The raw JSON is cached under a per-page key before parsing, so it is saved even
				// if parsing fails later.
				UrlCache.setUrlCache(array.toString(), mPageName+"_"+ String.valueOf(current_page));// 保存请求json结果缓存
				if (!isAdd)// 是否追加数据
				{
					// On a fresh load a new list replaces the shared one, so page 0 items start at
					// index 0.
					IManhuaData.mHomeRecommendList = new ArrayList<CartoonItem>();
				}
				// Set before parsing; if parsing throws midway, the items already added stay in
				// the list and the exception message is sent.
				result_count = array.length(); // 当前页返回的执行行数
				try
				{
					for (int i = 0; i < array.length(); i++)
					{
						JSONObject object = array.getJSONObject(i);
						CartoonItem bookItem = new CartoonItem();
						bookItem.setId(object.getInt("id"));
						bookItem.setTitle(object.getString("title"));
						bookItem.setLitpic(object.getString("litpic"));
						bookItem.setWriter(object.getString("writer"));
						bookItem.setLastchapter(object.getString("lastchapter"));
						bookItem.setClick(object.getInt("click"));
						bookItem.setStatus(object.getString("status"));
						IManhuaData.mHomeRecommendList.add(bookItem);
						// Every item carries totalPage and the last one wins; an empty array
						// leaves totlePages from the previous response and still sends success
						// with zero items.
						totlePages = object.getInt("totalPage");
					}
					mHandler.sendEmptyMessage(LOAD_WATERFALL_DATA_SUCCESS);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					mHandler.sendEmptyMessage(LOAD_WATERFALL_DATA_EXCEPTION);
				}
			}
			public void onFailure(Throwable arg0)
			{
				mHandler.sendEmptyMessage(LOAD_WATERFALL_DATA_FAILURE);
			}
			public void onFinish()
			{
				
			}
		});
	}
	
	/**
	 * Removes the old columns and creates two vertical ones, each half the display width; a 1080
	 * px wide display gives item_width = 540.
	 */
	private void initWaterfallView()
	{
			try
			{
				LinearLayout mWaterfallContainer = (LinearLayout) childView.findViewById(R.id.ly_waterfall_container);
				// 清除旧的列，避免刷新后内容重复
				mWaterfallContainer.removeAllViews();
				mLinearLayouts = new ArrayList<LinearLayout>();
				WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
				item_width = wm.getDefaultDisplay().getWidth() / 2;

				for (int i = 0; i < 2; i++)
				{
					LinearLayout layout = new LinearLayout(mContext);
					LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(item_width,LinearLayout.LayoutParams.WRAP_CONTENT);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setLayoutParams(itemParam);
					mLinearLayouts.add(layout);
					mWaterfallContainer.addView(layout);
				}
				// The message is queued, so the loading panel hides only after the current success
				// handling has added its cards.
				mHandler.sendEmptyMessage(INIT_WATERFALL_VIEW_SUCCESS);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mHandler.sendEmptyMessage(INIT_WATERFALL_VIEW_FAILURE);
			}
		
	}

	// 添加waterFall到View
	private void addWaterFallView()
	{
		int j = 0;
		// Reads the page's slice of the shared list: with current_page = 1 and result_count = 20
		// that is indices 20 to 39, and j runs 0, 1, 0, 1 so cards alternate left and right. Every
		// earlier page is assumed to have held exactly 20 items.
		for (int i = current_page * 20; i < (current_page * 20) + result_count; i++)
		{
			addItemView(IManhuaData.mHomeRecommendList.get(i), j, i);
			j++;
			if (j >= 2)
			{
				j = 0;
			}
		}
	}

	// 添加节点view
	public void addItemView(final CartoonItem item, int j, int i)
	{
		View convertView = LayoutInflater.from(mContext).inflate(R.layout.item_waterfall_cartoon,null);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(item_width, LinearLayout.LayoutParams.WRAP_CONTENT);
		convertView.setLayoutParams(layoutParams);// 统一设置宽度，高度wrap_content
		FrameLayout mFlImage = (FrameLayout) convertView.findViewById(R.id.fl_image);// 获取FrameLayout
		final ImageView mImageView = (ImageView) convertView.findViewById(R.id.iv_book_cover);// 获取ImageView
		TextView mTvBookName = (TextView) convertView.findViewById(R.id.tv_book_name);// 获取书名
		TextView mTvBookVolumn = (TextView) convertView.findViewById(R.id.tv_book_volume);// 获取卷数

		android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The frame is inset by 20 px with a 5:3 width-to-height ratio: item_width = 540 gives 520
		// by 312.
		params.width = item_width - 20;
		params.height = (item_width - 20) * 3 / 5;

		mFlImage.setLayoutParams(params);

		// The cover URL is the image host followed by the item's litpic path.
		ImageManager.displayImage("http://img.comicsource.example/" + item.getLitpic(),mImageView, options, new SimpleImageLoadingListener()
		{
			@Override
			public void onLoadingStarted(String imageUri, View view)// 设置正在下载背景
			{
				// A local placeholder cover is shown while the real image downloads.
				mImageView.setImageResource(R.drawable.cover1);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,FailReason failReason)
			{

			}

			@Override
			public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage)
			{
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view)
			{

			}
		});
		mTvBookName.setText(item.getTitle());
		mTvBookVolumn.setText(item.getLastchapter());

		convertView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(mContext, CartoonDetailActivity.class);
	            intent.putExtra("cid", item.getId());
	            startActivity(intent);
			}
		});

		mLinearLayouts.get(j).addView(convertView);
	}

	// 消息处理集中地
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case LOAD_SLIDER_DATA_SUCCESS:
				initSliderView();// 初始化连播轮放视图；
				break;// 获取滑动图片数据成功
			case LOAD_SLIDER_DATA_EXCEPTION:
				break;// 获取滑动图片数据异常
			case LOAD_SLIDER_DATA_FAILURE:
				break;// 获取滑动图片数据失败
			case LOAD_WATERFALL_DATA_SUCCESS:
				// Only loads of page 0, from init or pull-down, rebuild the columns; appended
				// pages add to the existing ones.
				if (isWaterFallFirst)// 判断是否初始化瀑布流
				{
					initWaterfallView();// 初始化瀑布流
                }
				addWaterFallView();// 添加瀑布流View节点
				Helper.showView(childView);
				// Both completion calls are made so whichever gesture started the load stops its
				// spinner.
				mPullRefreshScrollView.onPullDownRefreshComplete();
                mPullRefreshScrollView.onPullUpRefreshComplete();
                // 设置是否加载完毕的标志
    			if (current_page < (totlePages - 1))
    			{
    				mPullRefreshScrollView.setHasMoreData(true);
    			}
    			else
    			{
    				mPullRefreshScrollView.setHasMoreData(false);
    			}
    			setLastUpdateTime();
				break;// 获取瀑布流数据成功
			case LOAD_WATERFALL_DATA_EXCEPTION:
			case LOAD_WATERFALL_DATA_FAILURE:
			case INIT_WATERFALL_VIEW_FAILURE:
				// Any failed waterfall step shows the no-data panel, whose button reruns init from
				// page 0.
				Helper.hideView(mLyLoading);
				Helper.showView(mLyNodata);
				// The next pull-up asks for the failed page again, and the gesture's spinner stops.
				if (isAdd)
				{
					current_page--;
				}
				mPullRefreshScrollView.onPullDownRefreshComplete();
				mPullRefreshScrollView.onPullUpRefreshComplete();
				break;
			case INIT_WATERFALL_VIEW_SUCCESS:
				Helper.hideView(mLyLoading);
				break;
			}
		}
	};
	
	 private void setLastUpdateTime()
	 {
         String text = formatDateTime(System.currentTimeMillis());
         mPullRefreshScrollView.setLastUpdatedLabel(text);
	 }

     /**
      * Returns an empty string for 0; otherwise formats the time with the "MM-dd HH:mm" pattern
      * for the pull-to-refresh label.
      */
     private String formatDateTime(long time)
     {
         if (0 == time)
         {
             return "";
         }
         return mDateFormat.format(new Date(time));
     }
	
	/**
	 * Builds a fragment with its context set before any view exists.
	 */
	public static HomeRecommendsFragment newInstance(Context context)
	{
		HomeRecommendsFragment homeRecommendsFragment = new HomeRecommendsFragment();
		// onCreateView takes the context again from the activity the fragment is attached to, so
		// one restored without this call, or after its activity was recreated, has a live one.
		homeRecommendsFragment.mContext = context;
		return homeRecommendsFragment;
	}

	/**
	 * These lifecycle overrides only call the superclass.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
}
