/*
 * Shows a comic chapter in portrait orientation, one picture per page. A worker thread looks for a
 * finished local download of the chapter and falls back to a JSON web request, and either way the
 * chapter's pictures end up in mCollects. A ViewPager shows mCollects with one extra boundary page
 * at each end, and swiping onto a boundary page loads the previous or next chapter and replaces
 * the list. Background work reaches the views only through mHandler messages: load results,
 * loading progress, clock ticks and save results. The page menu, the clock, the battery bar and
 * the hand mode all share readChapter, readPage, cname and title, which onPause saves as the
 * reading record.
 */
package com.allebex.imanhua.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.allebex.imanhua.AsyncRequest;
import com.allebex.imanhua.Constants;
import com.allebex.imanhua.IManhuaApplication;
import com.allebex.imanhua.IManhuaData;
import com.allebex.imanhua.R;
import com.allebex.imanhua.models.DownloadInfoItem;
import com.allebex.imanhua.models.DownloadTaskItem;
import com.allebex.imanhua.models.ReadItem;
import com.allebex.imanhua.tools.DatabaseManager;
import com.allebex.imanhua.tools.Helper;
import com.allebex.imanhua.tools.SystemManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PortraitReaderActivity extends FragmentActivity {

	/**
	 * Overwritten from the display metrics in every onCreate and public static, so other classes
	 * can read the latest values.
	 */
	public static int mScreenHeight;
	public static int mScreenWidth;
	
	// loading
	private RelativeLayout mRyViewLoading;
	private ImageButton mBtnViewLoadingExit;
	private ImageButton mBtnViewLoadingRefresh;
	private ProgressBar mPbloadingPro;
	private TextView mTvLoadingTips;
	AnimationDrawable anim;
	private ImageView loadingGif;
	
	// reading
	private IManhuaApplication app;
	private AsyncRequest mAsyncRequest;
	private DatabaseManager mDatabaseManager;
	
	private ViewPager mReadViewPager;
	
	private ReadFragment mReadFragment;

	/**
	 * Loading bar value, added to by updateProgress only while isFirstLoad is true. A first load
	 * adds 5 × 12 = 60 in getData, 20 when the page list is ready and 20 in the handler, which
	 * makes 100.
	 */
	private int progress;
	//持手模式，左手模式该值为7，右手模式该值为8
    private int hand_model = RIGHT_HAND_MODEL;
    /**
     * Stays true until the user selects any page. While it is true, a successful load builds the
     * pager and a failed one shows the refresh button; afterwards a load only refreshes the pages.
     */
    private boolean isFirstLoad = true;
	
	// 显示公共属性
	private int cid;
	private String cname;
	private String title;
	private int readChapter;
	private int readPage;
	/**
	 * Pager position of the starting page, readPage + 1, because position 0 is the boundary page
	 * before the first picture.
	 */
	private int initPosition = 0;
	
	private int firstPage = 0;
	private int lastPage = 0;
	private boolean isLastChapter = false;
	
	// 章节总数
	private int chapterCount = 0;
	
	// 阅读条目集合
	public List<ReadItem> mCollects = new LinkedList<ReadItem>();
	/**
	 * Set when a swipe starts a chapter load and cleared by the handler on success or failure, so
	 * repeated swipes onto a boundary page start only one load.
	 */
	private boolean dataIsUpdateing = false;
	
	private ReadPageAdapter adapter;
	// 阅读信息展示控件
	private LinearLayout viewReadInfo;
	private ImageView viewPageinfoMenu;
	private TextView viewReadPage;
	private TextView networkStatus;
	private TextView readTime;
	private ProgressBar battery;
	
	// 控制菜单控件
	private RelativeLayout viewReaderMenu;
	private ImageButton readerMenuExit;
	private TextView readerMenuMangaInfo;
    private Button readerMenuRegionTipsBtn;
    private RelativeLayout viewRegionTips;
	private SeekBar pageSeekbar;
	private Button readMenuPic;
	private Button readMenuBookmark;
	private Button readMenuBrightness;
	private Button readMenuRotatePort;
	private Button readMenuSetting;
	private TextView menuPageTips;
	
	private ReadFragment.OnOperateListener onOperateListener;

	/**
	 * what codes for mHandler. DATA_ADD_FIRST and DATA_ADD_LAST travel in arg1 to tell the handler
	 * where reading continues. LEFT_HAND_MODEL and RIGHT_HAND_MODEL are values of hand_model and
	 * are never sent.
	 */
	private static final int LOAD_DATA_SUCCESS = 0;
	private static final int LOAD_DATA_EXCEPTION = 1;
	private static final int LOAD_DATA_FAILURE = 2;
	private static final int UPDATE_FRAGMENT_VIEW = 3;
	private static final int DATA_ADD_FIRST = 4;
	private static final int DATA_ADD_LAST = 5;
	
	private static final int TIME_CHANGER = 6; // 时间改变
	private static final int LEFT_HAND_MODEL = 7;  // 持左手模式
	private static final int RIGHT_HAND_MODEL = 8;  // 持右手模式
	private static final int PROGRESS_CHANGE = 9;
	private static final int SAVE_PICTURE = 10;
	private static final int GET_DATA_FROM_URL = 11;
	private static final int NETWORK_ERR = 12;

	// 广播
	private BroadcastReceiver batteryReceiver;
	private TimeThread timeThread;
	
	
	/**
	 * Missing extras default to 0, the first chapter and page. Views must be found before init,
	 * because init shows the loading view and starts the first load.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.layout_protrait_reader_activity);
		app = (IManhuaApplication) getApplication();
		
		Intent intent = this.getIntent();
		
		cid = intent.getIntExtra("cid", 0);
		readChapter = intent.getIntExtra("readChapter", 0);
		readPage = intent.getIntExtra("readPage", 0);
		chapterCount = intent.getIntExtra("chapterCount", 0);
		
		/* 获取显示屏宽高 */
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		mScreenWidth = metric.widthPixels; // 屏幕宽度（像素）
		mScreenHeight = metric.heightPixels; // 屏幕高度（像素）

		findViewById();
		init();
		setListener();
	}

	
	/**
	 * 初始化控件
	 */
	private void findViewById(){
		mRyViewLoading = (RelativeLayout)findViewById(R.id.viewLoading);
		mBtnViewLoadingExit = (ImageButton)findViewById(R.id.viewLoadingExit);
		mBtnViewLoadingRefresh = (ImageButton)findViewById(R.id.viewLoadingRefresh);
		loadingGif = (ImageView) findViewById(R.id.loadingGif);
		mPbloadingPro = (ProgressBar)findViewById(R.id.loadingPro);
		mTvLoadingTips = (TextView)findViewById(R.id.loadingTips);
		mReadViewPager = (ViewPager)findViewById(R.id.mReadViewPager);
		viewReadInfo = (LinearLayout)findViewById(R.id.readInfo);
		viewPageinfoMenu = (ImageView)findViewById(R.id.viewPageinfoMenu);
		viewReadPage = (TextView)findViewById(R.id.readPage);
		networkStatus = (TextView)findViewById(R.id.networkStatus);
		readTime = (TextView)findViewById(R.id.readTime);
		battery = (ProgressBar)findViewById(R.id.battery);
		viewReaderMenu = (RelativeLayout)findViewById(R.id.viewReaderMenu);
		readerMenuExit = (ImageButton)findViewById(R.id.readerMenuExit);
		readerMenuMangaInfo = (TextView)findViewById(R.id.readerMenuMangaInfo);
		readerMenuRegionTipsBtn = (Button)findViewById(R.id.readerMenuRegionTipsBtn);
		viewRegionTips = (RelativeLayout)findViewById(R.id.viewRegionTips);
		pageSeekbar = (SeekBar)findViewById(R.id.pageSeekbar);
		readMenuPic = (Button)findViewById(R.id.readMenuPic);
		readMenuBookmark = (Button)findViewById(R.id.readMenuBookmark);
		readMenuBrightness = (Button)findViewById(R.id.readMenuBrightness);
		readMenuRotatePort = (Button)findViewById(R.id.readMenuRotatePort);
		readMenuSetting = (Button)findViewById(R.id.readMenuSetting);
		menuPageTips = (TextView)findViewById(R.id.menuPageTips);
	}
	
	/**
	 * 初始化监听器
	 */
	private void setListener(){
		// Restarts the first load of the current chapter from a zero progress bar, after an error
		// has shown this button.
		mBtnViewLoadingRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTvLoadingTips.setText(R.string.FirstLoading1);
				progress = 0;
				getData(cid, readChapter, DATA_ADD_LAST);
			}
		});
		mBtnViewLoadingExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unregisters the battery receiver before finishing, because the receiver is
				// registered on the first successful load.
				if (batteryReceiver != null) {
					unregisterReceiver(batteryReceiver);
				}
				PortraitReaderActivity.this.finish();
			}
		});
		viewPageinfoMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMenu();
			}
		});
	}
	
	/**
	 * Resets the shared IManhuaData.readItems to an empty list, shows the loading view and starts
	 * loading the chapter the intent asked for.
	 */
	private void init(){
		// 初始化本地数据库操作管理
		mDatabaseManager = DatabaseManager.getInstance(this);
		IManhuaData.readItems = new LinkedList<ReadItem>();
		Helper.showView(mRyViewLoading);
		progress = 0;
		mTvLoadingTips.setText(R.string.FirstLoading1);
		// 获取数据
		getData(cid, readChapter, DATA_ADD_LAST);
	}
	
	/**
	 * Fires only once the window has focus. The frame animation is started here and, because of
	 * the null check, at most once.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		loadingGif.setBackgroundResource(R.anim.loading_n);
		if (isFirstLoad && anim == null) {
			// 获得动画对象
			anim = (AnimationDrawable)loadingGif.getBackground();
			anim.start();
		}
	}

	/**
	 * Runs on its own thread. First it adds five steps of 12 progress with 250 ms pauses, about
	 * 1.25 s in all. Then it either posts a finished local chapter as LOAD_DATA_SUCCESS with the
	 * pages in obj, or posts GET_DATA_FROM_URL so the handler starts the web request. The
	 * direction goes with it in arg1.
	 */
	private void getData(final int cid, final int chapter, final int dataAddDirection) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 检测数据是否已经下载到本地，如果下载到本地则取本地，如无则取网络获取
				for (int i = 0; i < 5; i ++) {
					updateProgress(12);
					try {
						Thread.sleep(250);
					} catch (Exception e) {}
				}
				
				// 首先清空图片缓存（此时没有数据流量消耗）
				ImageLoader.getInstance().clearMemoryCache();
				// A local record is used only when its status is DOWNLOAD_STATE_FINISH. Any other status,
				// or no record at all, falls back to the network request on the UI thread.
				DownloadInfoItem info = mDatabaseManager.getDownloadInfo(cid, chapter);
				if (info != null) { // 数据库有数据
					if (info.getStatus() == Constants.DOWNLOAD_STATE_FINISH) {
						// The pager reads mCollects on the UI thread, so the handler puts these pages in.
						List<ReadItem> pages = new ArrayList<ReadItem>();
						ArrayList<DownloadTaskItem> mLists = mDatabaseManager.getDownloadTasks(cid, chapter);
						for (int i = 0; i < mLists.size(); i ++) {
							DownloadTaskItem item = mLists.get(i);
							ReadItem mReadItem = new ReadItem();
							mReadItem.setCid(item.getCid());
							mReadItem.setChapter(item.getChapter());
							// Pages are numbered by their position in the stored task list, from
							// 0.
							mReadItem.setPageNo(i);
							mReadItem.setCname(item.getCname());
							mReadItem.setTitle(item.getTitle());
							mReadItem.setUrl(item.getUrl());
							pages.add(mReadItem);
							// cname and title end up as the values of the last stored task and are
							// written from this worker thread.
							cname = item.getCname();
							title = item.getTitle();
						}
						// Only adds to the shared progress and posts PROGRESS_CHANGE, so the bar
						// itself is changed on the UI thread.
						updateProgress(20);
						Message msg = new Message();
						msg.what = LOAD_DATA_SUCCESS;
						msg.arg1 = dataAddDirection;
						msg.obj = pages;
						mHandler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = GET_DATA_FROM_URL;
						msg.arg1 = dataAddDirection;
						mHandler.sendMessage(msg);
					}
				} else {
					// 数据库没有数据，需要从网络获取
					Message msg = new Message();
					msg.what = GET_DATA_FROM_URL;
					msg.arg1 = dataAddDirection;
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	/**
	 * Called from the handler on the UI thread. With no network it posts LOAD_DATA_FAILURE and
	 * sends no request. The AsyncRequest is created lazily and reused for later chapters. The
	 * request URL is built from cid and chapter.
	 */
	private void getReadItemFromUrl(int cid, final int chapter, final int dataAddDirection) {
		if (Helper.isNetworkAvailable(PortraitReaderActivity.this)) {
			if (mAsyncRequest == null) {
				mAsyncRequest = new AsyncRequest();
			}
			String url = "http://data.comicreader.example/getchapter/" + cid + "-" + chapter + "/";
			try {
				mAsyncRequest.get(url, null, new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
					}
					@Override
					public void onSuccess(JSONArray array) {
						// Clears the list before parsing. If parsing throws partway, the pages
						// added so far stay and LOAD_DATA_EXCEPTION is posted. For example, one
						// object whose body holds 3 chapterpics gives pages 0 to 2 and a pager of
						// 5 positions. Objects without body or chapterpics add no pages.
						mCollects.clear();
						try {
							for (int i = 0; i < array.length(); i++) {
								JSONObject object = array.getJSONObject(i);
								title = object.getString("title");
								if (object.has("body")) {
									JSONObject bodyObject = object.getJSONObject("body");
									cname = bodyObject.getString("chaptername");
									if (bodyObject.has("chapterpics")) {
										JSONArray picsArray = bodyObject.getJSONArray("chapterpics");
										for (int j = 0; j < picsArray.length(); j ++) {
											ReadItem item = new ReadItem();
											// Each page's cid comes from the response's "id"
											// field, not from the cid parameter.
											item.setCid(object.getInt("id"));
											item.setTitle(object.getString("title"));
											item.setChapter(chapter);
											item.setPageNo(j);
											item.setCname(cname);
											item.setUrl(picsArray.getString(j));
											mCollects.add(item);
										}
									}
								}
							}
							updateProgress(20);
							// Sent without obj, so the handler keeps mCollects as it was filled
							// here.
							Message msg = new Message();
							msg.what = LOAD_DATA_SUCCESS;
							msg.arg1 = dataAddDirection;
							mHandler.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(LOAD_DATA_EXCEPTION);
						}
					}

					@Override
					public void onFailure(Throwable error) {
						mHandler.sendEmptyMessage(LOAD_DATA_FAILURE);
					}

					@Override
					public void onFinish() {

					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(LOAD_DATA_EXCEPTION);
			}
		} else {
			mHandler.sendEmptyMessage(LOAD_DATA_FAILURE);
		}
	}
	
	/**
	 * Created in a field initializer of the activity, so it is bound to the main thread's looper
	 * and every case below runs on the UI thread.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_DATA_SUCCESS: // 加载数据成功
				// A chapter read from the database comes in obj.
				if (msg.obj != null) {
					mCollects.clear();
					mCollects.addAll((List<ReadItem>) msg.obj);
				}
				// The first successful load builds the adapter and pager. For example, readPage 4
				// gives initPosition 5, which is the fifth picture. The offscreen limit of 1 keeps
				// only one neighbour on each side alive.
				if (isFirstLoad) {
					// 关闭动画
					if (anim != null && anim.isRunning()) {
						anim.stop();
					}
					initPosition = readPage + 1;
					adapter = new ReadPageAdapter(getSupportFragmentManager());
					mReadViewPager.setAdapter(adapter);
					mReadViewPager.setCurrentItem(initPosition);
					mReadViewPager.setOffscreenPageLimit(1);
					mReadViewPager.setOnPageChangeListener(new OnPageChangeListener() {
						@Override
						public void onPageSelected(int position) {
							isFirstLoad = false;
							// Only reaching a boundary page starts a load. Position 0 goes back
							// while readChapter > 0, and position size + 1 goes forward while
							// readChapter < chapterCount - 1. For example, with chapterCount 10
							// and readChapter 9 no next load starts. readChapter changes before
							// the load finishes, and the error branch below restores it.
							if (position == 0 && readChapter > 0 && !dataIsUpdateing) { // 加载前一章节数据
								dataIsUpdateing = true;
								ImageLoader.getInstance().clearMemoryCache();
								readChapter -= 1;
								getData(cid, readChapter, DATA_ADD_FIRST);
							} else if (position == mCollects.size() + 1 && readChapter < chapterCount - 1 && !dataIsUpdateing) { // 加载后一章节数据
								dataIsUpdateing = true;
								ImageLoader.getInstance().clearMemoryCache();
								readChapter += 1;
								getData(cid, readChapter, DATA_ADD_LAST);
							}
						}
						@Override
						public void onPageScrolled(int arg0, float arg1, int arg2) {
						}
						@Override
						public void onPageScrollStateChanged(int arg0) {
						}
					});

					// The battery receiver, the clock thread and the network label are set up only
					// on the first load. The label stays unchanged when the network is neither
					// WIFI nor 3G.
					getBattery(battery); 
					timeThread = new TimeThread();
					timeThread.start();
					if (Helper.isWifi(PortraitReaderActivity.this)) {
						networkStatus.setText("WIFI");
					} else if (Helper.is3G(PortraitReaderActivity.this)) {
						networkStatus.setText("3G");
					}
					// Adds the last 20, which brings the bar to 100 before the loading view hides.
					updateProgress(20);
					Helper.hideView(mRyViewLoading);
					// The reading info bar appears only when the isAdvShowPage setting is on.
					if (IManhuaApplication.imanhuaSetting.isAdvShowPage()) {
						Helper.showView(viewReadInfo);
					}
				} else {
					int dataAddDirection = msg.arg1;
					// Because getItemPosition returns POSITION_NONE, this rebuilds every live page
					// fragment for the new chapter.
					adapter.notifyDataSetChanged();
					// After the previous chapter loads (DATA_ADD_FIRST), reading continues
					// from its last picture at position size(). After a next chapter loads, it
					// continues from position 1, its first picture. The jump is not animated, so
					// no page is shown in between.
					if (dataAddDirection == DATA_ADD_FIRST) {
						mReadViewPager.setCurrentItem(mCollects.size(), false);
						pageSeekbar.setMax(mCollects.size() - 1);
						pageSeekbar.setProgress(mCollects.size() - 1);
					} else {
						mReadViewPager.setCurrentItem(1, false);
						pageSeekbar.setMax(mCollects.size() - 1);
						pageSeekbar.setProgress(0);
					}
					dataIsUpdateing = false;
				}
				break;
			case LOAD_DATA_EXCEPTION: // 加载异常
			case LOAD_DATA_FAILURE: // 加载失败
			case NETWORK_ERR: // 获取网络异常
				// Before anything is shown, the error text and refresh button appear on the
				// loading view. Later loads fail silently.
				if (isFirstLoad) {
					mTvLoadingTips.setText(R.string.readLoadErr);
					Helper.showView(mBtnViewLoadingRefresh);
				} else {
					// A later chapter load failed: the chapter on screen stays the one read, and the
					// next page turn past its end may load again.
					if (!mCollects.isEmpty()) readChapter = mCollects.get(0).getChapter();
					dataIsUpdateing = false;
				}
				break;
			case TIME_CHANGER: // 显示系统时间
				long sysTime = System.currentTimeMillis();
				// "hh" gives a 12-hour clock, for example 01:05 for 13:05.
				CharSequence sysTimeStr = DateFormat.format("hh:mm", sysTime);
				readTime.setText(sysTimeStr);
				break;
			case PROGRESS_CHANGE: // 显示进度
				mPbloadingPro.setProgress(progress);
				break;
			case SAVE_PICTURE:
				// The text is built by the saving thread and only shown here, on the UI thread.
				String saveResult = (String) msg.obj;
				Toast.makeText(PortraitReaderActivity.this, saveResult, Toast.LENGTH_SHORT).show();
				break;
			case GET_DATA_FROM_URL:
				// The worker thread posts this so the web request starts on the UI thread. It
				// loads readChapter, which the swipe listener has already moved.
				int dataAddDirection = msg.arg1;
				getReadItemFromUrl(cid, readChapter, dataAddDirection);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Holds mCollects.size() + 2 positions, one per picture plus a boundary page at each end. Each
	 * position gets a new ReadFragment, which is filled in instantiateItem.
	 */
	class ReadPageAdapter extends FragmentStatePagerAdapter{
		
		public ReadPageAdapter(FragmentManager fm) {
			super(fm);
			
		}

		@Override
		public Fragment getItem(int position) {
			// mReadFragment only points at the fragment made most recently, which may be an
			// offscreen neighbour and not the page on screen.
			mReadFragment = ReadFragment.newInstance();
			return mReadFragment;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Also runs for neighbour pages, so the labels use the pager's current item and not
			// this position. For example, current item 3 of 20 pictures gives readPage 2 and shows
			// 3/20. On boundary page 0, readPage becomes -1 and the labels keep their old text.
			mReadFragment = (ReadFragment) super.instantiateItem(container, position);
			
			readPage = mReadViewPager.getCurrentItem() - 1;
			if (mReadViewPager.getCurrentItem() > 0) {
				pageSeekbar.setProgress(readPage);
				String text = String.format(getResources().getString(R.string.menuPageTips), readPage + 1, mCollects.size());
				menuPageTips.setText(Html.fromHtml(text));
				viewReadPage.setText(cname + " " + (readPage + 1) + "/" + mCollects.size());
				readerMenuMangaInfo.setText(title + " " + cname + " " + (readPage + 1) + "/" + mCollects.size());
				
				if (readChapter == chapterCount) {
					isLastChapter = true;
				}
			}
			
			// The listener captures this page's own position. In left-hand mode the two turn
			// gestures are swapped, so "previous" moves forward and "next" moves back.
			mReadFragment.setOnOperateListener(new ReadFragment.OnOperateListener() {
				@Override
				public void onPrevChapter() {
					if (hand_model == LEFT_HAND_MODEL) {
						mReadViewPager.setCurrentItem(position + 1);
					} else {
						mReadViewPager.setCurrentItem(position - 1);
					}
				}
				
				@Override
				public void onNextChapter() {
					if (hand_model == LEFT_HAND_MODEL) {
						mReadViewPager.setCurrentItem(position - 1);
					} else {
						mReadViewPager.setCurrentItem(position + 1);
					}
				}
 				
				@Override
				public void onMenu() {
					toggleMenu();
				}
			});
			
			// 设置当前页对应的阅读条目
			int index = position - 1;
			if (index >= 0 && index < mCollects.size()) {
				ReadItem item = mCollects.get(index);
				mReadFragment.setItem(item);
			}
			
			// 如果是前面一页，显示为首页
			if (readChapter == 0 && position == 0) {
				mReadFragment.setFirstChapter(true);
			} else {
				mReadFragment.setFirstChapter(false);
			}
			
			// 如果是后面一页，必须是最后一章并且在最后一页才能进入最后一页
			if (readChapter == chapterCount - 1 && position == mCollects.size() + 1) {
				mReadFragment.setLastPage(true);
			} else {
				mReadFragment.setLastPage(false);
			}
			
			return mReadFragment;
		}

		@Override
		public int getCount() {
			// The 2 extra positions are the boundary pages, so an empty chapter still has 2 pages.
			return mCollects.size() + 2;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		@Override
		public int getItemPosition(Object object) {
			// Makes the pager drop every existing fragment on notifyDataSetChanged, which is
			// needed because the list behind the positions is replaced.
			return PagerAdapter.POSITION_NONE;
		}
	}

		
	/**
	 *   时间更新进程
	 *
	 */
	public class TimeThread extends Thread {
        @Override
        public void run() {
            do {
                try {
                    Message msg = new Message();
                    msg.what = TIME_CHANGER;
                    mHandler.sendMessage(msg);
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return; // onDestroy ends the clock
                }
            } while (true);
        }
    }

	/**
	 * Opening the menu sets every menu listener again and refreshes the labels from readPage and
	 * mCollects. Closing it only hides it.
	 */
	private void toggleMenu() {
		if (viewReaderMenu.getVisibility() == View.VISIBLE) {
			Helper.hideView(viewReaderMenu);
		} else {
			Helper.showView(viewReaderMenu);
			readerMenuExit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PortraitReaderActivity.this.finish();
				}
			});
			readerMenuMangaInfo.setText(title + " " + cname + " " + (readPage + 1) + "/" + mCollects.size());
			// In right-hand mode the button offers the switch to left-hand mode, and the other
			// way round.
			if (hand_model == RIGHT_HAND_MODEL) { // 初始是右手模式，因此这里需要设置成左手模式
				readerMenuRegionTipsBtn.setText(R.string.readMenuRegionButtonText);
			} else {
				readerMenuRegionTipsBtn.setText(R.string.readMenuRegionButtonText2);
			}
			readerMenuRegionTipsBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Helper.hideView(viewReaderMenu);
					toggleRegion(hand_model);
				}
			});
			viewRegionTips.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Helper.hideView(viewRegionTips);
				}
			});
			// Seek value v maps to pager position v + 1. For example, 20 pictures give a maximum
			// of 19, and 19 shows position 20, the last picture. Only user drags move the pager,
			// so progress set in code does not move it.
			pageSeekbar.setMax(mCollects.size() - 1);
			pageSeekbar.setProgress(readPage);
			pageSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int mPro, boolean fromUser) {
					// 用户操作
					if (fromUser) {
						mReadViewPager.setCurrentItem(mPro + 1);
					}
				}
			});
			readMenuPic.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saves the picture for readPage on a new thread. On a boundary page the index
					// falls outside the list, nothing is downloaded and the failure text is
					// posted. A null or empty result also counts as failure.
					new Thread(new Runnable() {
						@Override
						public void run() {
							int index = readPage;
							String saveResult = null;
							// 翻页占位页没有图片
							if (index >= 0 && index < mCollects.size()) {
								saveResult = Helper.downloadImageFromUrl("http://img.comicreader.example/" + mCollects.get(index).getUrl(), null);
							}
							if (saveResult != null && !"".equals(saveResult)) {
								Message msg = new Message();
								msg.what = SAVE_PICTURE;
								msg.obj = "图片已保存在" + saveResult + "下";
								mHandler.sendMessage(msg);
							} else {
								Message msg = new Message();
								msg.what = SAVE_PICTURE;
								msg.obj = "保存图片失败";
								mHandler.sendMessage(msg);
							}
						}
					}).start();
				}
			});
			readMenuBookmark.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Writes the current chapter, page and chapter name and reports the result.
					if (mDatabaseManager.updateReadRecord(cid, readChapter, readPage, cname)) {
						Toast.makeText(PortraitReaderActivity.this, "添加书签成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(PortraitReaderActivity.this, "添加书签失败", Toast.LENGTH_SHORT).show();
					}
				}
			});
			readMenuBrightness.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
		    		// Builds a new dialog each time. Slider value p sets this window's brightness
		    		// to max(p, 10)/100, so 5 gives 0.1 and 60 gives 0.6. The system setting is
		    		// not changed.
		    		View viewBrightnessLayout = LayoutInflater.from(PortraitReaderActivity.this).inflate(R.layout.view_reader_brightness_setting, null);
		    		final SeekBar brightness = (SeekBar)viewBrightnessLayout.findViewById(R.id.brightness);
		            final CheckBox brightnessSys = (CheckBox)viewBrightnessLayout.findViewById(R.id.brightnessSys);
		            final SystemManager systemManager = new SystemManager(PortraitReaderActivity.this);
		        	final WindowManager.LayoutParams lp = getWindow().getAttributes();
		        	
		            brightness.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
						
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}
						
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							float brightness = Float.valueOf((progress <= 10 ? 10 : progress) / 100f);
							lp.screenBrightness = brightness;
							getWindow().setAttributes(lp);
						}
					});
	        
		            brightnessSys.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Only ticking the box acts. It scales the system brightness from
							// 0–255 to 0–100 and applies that to the window; for example, 128
							// becomes 50 and then 0.5. Unticking leaves the current value.
							if (isChecked) {
								WindowManager.LayoutParams lp = getWindow().getAttributes();
								int fbrightness = systemManager.getScreenBrightness();
								int prog = fbrightness * 100 / 255;
								brightness.setProgress(prog);
								lp.screenBrightness = Float.valueOf(prog / 100f);
								getWindow().setAttributes(lp);
							}
						}
					});
		            
		     		AlertDialog dialog = new AlertDialog.Builder(PortraitReaderActivity.this).setView(viewBrightnessLayout).create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
			});
			readMenuRotatePort.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stores landscape as the reading mode, passes the same extras that onCreate
					// reads, and finishes this activity, so onPause saves the position.
					IManhuaApplication.imanhuaSetting.setSettingRead("landscape");
					Intent intent = new Intent();
					intent.setClass(PortraitReaderActivity.this, LandscapeReaderActivity.class);
					// 添加参数
					intent.putExtra("cid", cid);
					intent.putExtra("readChapter", readChapter);
					intent.putExtra("readPage", readPage);
					intent.putExtra("chapterCount", chapterCount);
					startActivity(intent);
					PortraitReaderActivity.this.finish();
				}
			});
			readMenuSetting.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(PortraitReaderActivity.this, SettingActivity.class);
					startActivity(intent);
				}
			});
			String text = String.format(getResources().getString(R.string.menuPageTips), readPage + 1, mCollects.size());
			menuPageTips.setText(Html.fromHtml(text));
		}
	}
	
	/**
	 * Takes the current mode and switches to the other one. It shows the tip layout and a centred
	 * toast for the new mode, then shows the tips overlay, which a tap hides.
	 */
	private void toggleRegion(int handModel) {
		LinearLayout landTips = (LinearLayout)findViewById(R.id.landTips);
		LinearLayout portTips = (LinearLayout)findViewById(R.id.portTips);
		LinearLayout portReverseTips = (LinearLayout)findViewById(R.id.portReverseTips);
		if (handModel == LEFT_HAND_MODEL) {
			hand_model = RIGHT_HAND_MODEL;
			Helper.hideView(landTips);
			Helper.hideView(portReverseTips);
			Helper.showView(portTips);
			String readMenuRegionSetTips2 = getResources().getString(R.string.readMenuRegionSetTips2);
			Spanned styledText = Html.fromHtml(readMenuRegionSetTips2);
			Toast toast = Toast.makeText(getApplicationContext(), styledText, Toast.LENGTH_SHORT);
	        toast.setGravity(Gravity.CENTER, 0, 0);
	        toast.show();
		} else {  
			hand_model = LEFT_HAND_MODEL;
			Helper.hideView(landTips);
			Helper.hideView(portTips);
			Helper.showView(portReverseTips);
			String readMenuRegionSetTips = getResources().getString(R.string.readMenuRegionSetTips);
			Spanned styledText = Html.fromHtml(readMenuRegionSetTips);
			Toast toast = Toast.makeText(getApplicationContext(), styledText, Toast.LENGTH_SHORT);
	        toast.setGravity(Gravity.CENTER, 0, 0);
	        toast.show();
		}
		Helper.showView(viewRegionTips);
	}
	
	/**
	 * Called from worker threads and does nothing after the first load, so chapter loads made
	 * while reading never touch the loading bar.
	 */
	private void updateProgress(int pro) {
		if (isFirstLoad) {
			progress += pro;
			mHandler.sendEmptyMessage(PROGRESS_CHANGE);
		}
	}
	
	/**
	 * Shows the battery level as a percentage: level 45 with scale 50 gives 90. If the scale extra
	 * is missing, it counts as 100. The battery broadcast is sticky, so the bar is filled as soon
	 * as the receiver is registered.
	 */
	private void getBattery(final ProgressBar progressBar) {
	    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	    batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
					int level = intent.getIntExtra("level", 0);  
			        int scale = intent.getIntExtra("scale", 100);  
			        progressBar.setProgress(level * 100 / scale);
			    }
			}
	    };
	    registerReceiver(batteryReceiver, intentFilter);
	}
	
	@Override
	public void onBackPressed() {
		if (viewReaderMenu.getVisibility() == View.VISIBLE) {
			Helper.hideView(viewReaderMenu);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mDatabaseManager.updateReadRecord(cid, readChapter, readPage, cname);
		if (mDatabaseManager.findIsCollectionByCid(cid)) {
			mDatabaseManager.updateCollection(cid, readChapter, readPage, cname);
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (batteryReceiver != null) {
			unregisterReceiver(batteryReceiver);
		}
		if (anim != null && anim.isRunning()) {
			anim.stop();
		}
		if (timeThread != null) {
			timeThread.interrupt();
		}
		ImageLoader.getInstance().stop();
		ImageLoader.getInstance().clearMemoryCache();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
	}
}
