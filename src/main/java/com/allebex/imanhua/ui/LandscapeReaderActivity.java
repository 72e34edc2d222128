/*
 * Shows a comic as a vertically scrolling list of page images and loads one chapter at a time,
 * adding it before or after the pages already shown. Each load runs on a worker thread. If the
 * database holds a finished download for the chapter, the pages come from the stored tasks;
 * otherwise GET_DATA_FROM_URL is posted so mHandler fetches the chapter's JSON. Both paths fill
 * mCollects and end in addChapterPages, which extends mReadItems and sends LOAD_DATA_SUCCESS; the
 * handler then sets up the list on the first load, or finishes the pull refresh or load-more on
 * later ones. The adapter's getView writes the bound row's chapter, page and URL into activity
 * fields, which the menu, bookmark and onPause save read.
 */
package com.allebex.imanhua.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.allebex.imanhua.AsyncRequest;
import com.allebex.imanhua.BaseActivity;
import com.allebex.imanhua.Constants;
import com.allebex.imanhua.IManhuaApplication;
import com.allebex.imanhua.IManhuaData;
import com.allebex.imanhua.R;
import com.allebex.imanhua.models.DownloadInfoItem;
import com.allebex.imanhua.models.DownloadTaskItem;
import com.allebex.imanhua.models.ReadItem;
import com.allebex.imanhua.tools.DatabaseManager;
import com.allebex.imanhua.tools.FileHelper;
import com.allebex.imanhua.tools.Helper;
import com.allebex.imanhua.tools.ImageManager;
import com.allebex.imanhua.tools.SystemManager;
import com.allebex.imanhua.tools.Tools;
import com.allebex.imanhua.widget.ReadRollRefreshView;
import com.allebex.imanhua.widget.ReadRollRefreshView.OnLoadMoreListener;
import com.allebex.imanhua.widget.ReadRollRefreshView.OnRefreshListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 横版阅读
 */
@SuppressLint("NewApi")
public class LandscapeReaderActivity extends BaseActivity {
	
	private IManhuaApplication app;

	private ReadRollRefreshView mReadRollRefreshView;
	private ReadSliderAdapter mAdapter;
	private AsyncRequest mAsyncRequest;
	private DatabaseManager mDatabaseManager;

	/**
	 * Pages of the chapter loaded last only; replaced by each load and read by the handler for the
	 * seek bar maximum and the scroll offset after a refresh.
	 */
	private ArrayList<ReadItem> mCollects;
	private RelativeLayout viewLoading;
	private ImageButton viewLoadingExit;
	private ImageButton viewLoadingRefresh;
	private ImageView loadingGif;
	private ProgressBar loadingPro;
	private TextView loadingTips;

	private LinearLayout viewReadInfo;
	private ImageView viewPageinfoMenu;
	private TextView viewReadPage;
	private TextView readTime;
	private ProgressBar battery;
	private TextView networkStatus;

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

	private int cid;
	private String cname;
	/**
	 * Starts from the intent, is moved by one before a refresh or load-more, and is overwritten by
	 * getView with the chapter of the row bound last.
	 */
	private int readChapter;
	private int readPage;
	private String title;
	private String currentUrl;


	/**
	 * Direction of the latest load after the first, so success and error handling know whether to
	 * complete the refresh or the load-more indicator.
	 */
	private int status = WHAT_DID_MORE;
	/**
	 * Message codes for mHandler; DATA_ADD_FIRST and DATA_ADD_LAST are load directions carried
	 * through getData and msg.arg1.
	 */
	private static final int DATA_ADD_FIRST = 3;
	private static final int DATA_ADD_LAST = 4;
	private static final int TIME_CHANGER = 5;
	private static final int UPDATE_PROGRESS = 6;
	private static final int LOAD_DATA_SUCCESS = 0;
	private static final int LOAD_DATA_EXCEPTION = 1;
	private static final int LOAD_DATA_FAILURE = 2;
	private static final int NETWORK_ERR = 7;
	private static final int GET_DATA_FROM_URL = 8;
	private static final int WHAT_DID_REFRESH = 10;
	private static final int WHAT_DID_MORE = 11;
	private static final int SAVE_PICTURE = 12;

	AnimationDrawable anim;
	private BroadcastReceiver batteryReceiver;
	private TimeThread timeThread;
	/**
	 * Every page on screen across all loaded chapters, in reading order; the adapter reads it
	 * directly, so it is changed only on the UI thread.
	 */
	private LinkedList<ReadItem> mReadItems = new LinkedList<ReadItem>();
	/**
	 * True until the first refresh or load-more; gates progress updates, the one-time setup on
	 * success, and whether errors show on the loading layer or as a toast.
	 */
	private boolean isFirstLoad = true;
	private int lastHeight = 0;
	/**
	 * Loading bar value. On the first load getData adds 12 five times (60), addChapterPages adds
	 * 20 and LOAD_DATA_SUCCESS adds 20, reaching 100.
	 */
	private int progress = 0;

	/**
	 * Total chapters from the intent; chapter chapterCount - 1 is treated as the last one.
	 */
	private int chapterCount = 0;

	DisplayImageOptions options;

	/**
	 * The touch-down point kept here and in start is compared with end on touch-up to tell a tap
	 * from a drag.
	 */
	float currentX, currentY;

	PointF start = new PointF();
	PointF end = new PointF();
	
	/**
	 * Chapter index to page count, filled once per chapter on its first load; readers of it fall
	 * back to 0 when a chapter has no entry.
	 */
	private HashMap<Integer, Integer> chapterCountMap = new HashMap<Integer, Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_landscape_reader_activity);
		app = (IManhuaApplication)getApplication();
		
		Intent intent = getIntent();
		cid = intent.getIntExtra("cid", 0);
		readChapter = intent.getIntExtra("readChapter", 0);
		readPage = intent.getIntExtra("readPage", 0);
		chapterCount = intent.getIntExtra("chapterCount", 0);
		
		// RGB_565 uses two bytes per pixel instead of four, halving the memory of each decoded
		// page.
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		
		// Resets the shared static list to empty each time the reader opens.
		IManhuaData.readItems = new LinkedList<ReadItem>();

		mDatabaseManager = DatabaseManager.getInstance(this);

		findViewById();
		init();
		setListener();
	}

	@Override
	protected void findViewById() {

		mReadRollRefreshView = (ReadRollRefreshView) findViewById(R.id.readRollView);

		// 加载层
		viewLoading = (RelativeLayout) findViewById(R.id.viewLoading);
		viewLoadingExit = (ImageButton) findViewById(R.id.viewLoadingExit);
		viewLoadingRefresh = (ImageButton) findViewById(R.id.viewLoadingRefresh);
		loadingGif = (ImageView) findViewById(R.id.loadingGif);
		loadingPro = (ProgressBar) findViewById(R.id.loadingPro);
		loadingTips = (TextView) findViewById(R.id.loadingTips);

		// 阅读信息
		viewReadInfo = (LinearLayout) findViewById(R.id.readInfo);
		viewPageinfoMenu = (ImageView) findViewById(R.id.viewPageinfoMenu);
		viewReadPage = (TextView) findViewById(R.id.readPage);
		networkStatus = (TextView) findViewById(R.id.networkStatus);
		readTime = (TextView) findViewById(R.id.readTime);
		battery = (ProgressBar) findViewById(R.id.battery);


		// 阅读菜单
		viewReaderMenu = (RelativeLayout) findViewById(R.id.viewReaderMenu);
		readerMenuExit = (ImageButton) findViewById(R.id.readerMenuExit);
		readerMenuMangaInfo = (TextView) findViewById(R.id.readerMenuMangaInfo);
		readerMenuRegionTipsBtn = (Button) findViewById(R.id.readerMenuRegionTipsBtn);
		viewRegionTips = (RelativeLayout) findViewById(R.id.viewRegionTips);
		pageSeekbar = (SeekBar) findViewById(R.id.pageSeekbar);
		readMenuPic = (Button) findViewById(R.id.readMenuPic);
		readMenuBookmark = (Button) findViewById(R.id.readMenuBookmark);
		readMenuBrightness = (Button) findViewById(R.id.readMenuBrightness);
		readMenuRotatePort = (Button) findViewById(R.id.readMenuRotatePort);
		readMenuSetting = (Button)findViewById(R.id.readMenuSetting);


	}

	@Override
	protected void setListener() {

		// The null check matters because the battery receiver is registered only after the first
		// chapter has loaded.
		viewLoadingExit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 停止电池电量监听广播
				if (batteryReceiver != null) {
					unregisterReceiver(batteryReceiver);
				}
				LandscapeReaderActivity.this.finish();
			}
		});

		// Retry after a failed first load; init resets progress so the bar starts again from 0.
		viewLoadingRefresh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				init();
			}
		});

	}

	@Override
	protected void init() {
		Helper.showView(viewLoading);
		loadingTips.setText(R.string.FirstLoading1);
		progress = 0;

		getData(cid, readChapter, DATA_ADD_LAST);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		loadingGif.setBackgroundResource(R.anim.loading_n);
		if (isFirstLoad && anim == null) {
			anim = (AnimationDrawable) loadingGif.getBackground();
			anim.start();
		}
	}

	/**
	 * Runs on a new thread and sleeps in steps of 250 ms, so the bar gains 60 over about 1.25 s
	 * before any data is read.
	 */
	private void getData(final int id, final int chapter,
			final int dataAddDirection) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				// 模拟网络延时
				for (int i = 0; i < 5; i++) {
					updateProgress(12);
					try {
						Thread.sleep(250);
					} catch (Exception e) {
					}
				}

				// Emptied before every chapter load so decoded pages of earlier chapters do not
				// pile up in memory.
				ImageLoader.getInstance().clearMemoryCache();

				// 判断本地有没有下载记录
				DownloadInfoItem info = mDatabaseManager.getDownloadInfo(id,
						chapter);
				// A record that is not finished, or no record at all, goes to the network path
				// through mHandler, which runs the request on the UI thread.
				if (info != null) {
					// 本地已下载完成 读图片
					if (info.getStatus() == Constants.DOWNLOAD_STATE_FINISH) {
						ArrayList<DownloadTaskItem> mLists = mDatabaseManager
								.getDownloadTasks(id, chapter);
						mCollects = new ArrayList<ReadItem>();
						for (int i = 0; i < mLists.size(); i++) {
							DownloadTaskItem item = mLists.get(i);

							// Page numbers are positions in the task list, so its order sets page
							// order. No width or height is set here, so getView gives these rows a
							// height equal to the screen width.
							ReadItem mReadItem = new ReadItem();
							mReadItem.setCid(id);
							mReadItem.setChapter(chapter);
							mReadItem.setPageNo(i);
							mReadItem.setCname(info.getCname());
							mReadItem.setTitle(info.getTitle());
							mReadItem.setUrl(item.getUrl());
							mCollects.add(mReadItem);

							// Title and chapter name end up as the last task's values; with no
							// tasks the earlier values stay.
							cname = item.getCname();
							title = item.getTitle();
						}

						// The list reads mReadItems on the UI thread, so the pages are added there.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								addChapterPages(chapter, dataAddDirection);
							}
						});
					} else {
						Message msg = new Message();
						msg.what = GET_DATA_FROM_URL;
						// arg1 carries the load direction and arg2 the chapter into the handler.
						msg.arg1 = dataAddDirection;
						msg.arg2 = chapter;
						mHandler.sendMessage(msg);
					}

				} else {
					Message msg = new Message();
					msg.what = GET_DATA_FROM_URL;
					msg.arg1 = dataAddDirection;
					msg.arg2 = chapter;
					mHandler.sendMessage(msg);
				}

			}
		}).start();
	}

	/**
	 * Puts the chapter just loaded into mCollects into the list, before or after what is there, and
	 * reports the load. It runs on the UI thread, which the list reads mReadItems on.
	 */
	private void addChapterPages(int chapter, int dataAddDirection) {
		if (dataAddDirection == DATA_ADD_FIRST) {
			Collections.reverse(mCollects);
			for (ReadItem it : mCollects) {
				mReadItems.addFirst(it);
			}
		} else {
			for (ReadItem it : mCollects) {
				mReadItems.addLast(it);
			}
		}

		// 第一次加载chapterCountMap 记录每章节的总页数(初始化书签对应的章节页数)
		if (!chapterCountMap.containsKey(chapter)) {
			chapterCountMap.put(chapter, mCollects.size());
		}

		updateProgress(20);
		mHandler.sendEmptyMessage(LOAD_DATA_SUCCESS);
	}

	/**
	 * Called from mHandler on the UI thread; the request object is created once and reused. With
	 * no network it reports LOAD_DATA_FAILURE, the same path as a failed request.
	 */
	private void getReadItemFromUrl(int id, final int chapter,
			final int dataAddDirection) {
		if (Helper.isNetworkAvailable(this)) {
			if (mAsyncRequest == null) {
				mAsyncRequest = new AsyncRequest();
			}

			// The request path joins the comic id and the chapter with a dash.
			String url = "http://data.comicsite.example/getchapter2/" + id + "-"
					+ chapter + "/";
			
			try {
				mAsyncRequest.get(url, null, new JsonHttpResponseHandler() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(JSONArray array) {
						try {
							mCollects = new ArrayList<ReadItem>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject object = array.getJSONObject(i);
								title = object.getString("title");
								if (object.has("body")) {
									JSONObject bodyObject = object
											.getJSONObject("body");
									cname = bodyObject.getString("chaptername");
									if (bodyObject.has("chapterpics")) {
										JSONArray picsArray = bodyObject
												.getJSONArray("chapterpics");
										for (int j = 0; j < picsArray.length(); j++) {
											ReadItem item = new ReadItem();
											// The page's comic id comes from the response, not
											// from the id requested.
											item.setCid(object.getInt("id"));
											item.setTitle(object
													.getString("title"));
											item.setChapter(chapter);
											item.setPageNo(j);
											item.setCname(cname);
											item.setUrl(picsArray
													.getJSONObject(j).getString(
															"url"));
											item.setWidth(picsArray
													.getJSONObject(j).getInt(
															"width"));
											item.setHeight(picsArray
													.getJSONObject(j).getInt(
															"height"));
											mCollects.add(item);
										}
									}
								}
							}

							// Same ending as the local path; an exception inside it is also
							// reported as LOAD_DATA_EXCEPTION.
							addChapterPages(chapter, dataAddDirection);
						} catch (Exception e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(LOAD_DATA_EXCEPTION);
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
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
	 * Created as a field on the main thread, so messages from the worker threads are handled on
	 * the UI thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			// 时间效果
			case TIME_CHANGER:
				long sysTime = System.currentTimeMillis();
				// hh is the 12-hour clock, so 14:05 shows as 02:05.
				CharSequence sysTimeStr = DateFormat.format("hh:mm", sysTime);
				readTime.setText(sysTimeStr);		
				break;

			// 加载数据成功
			case LOAD_DATA_SUCCESS:
				// Later loads run only after a listener has set isFirstLoad to false, so this
				// setup happens once.
				if (isFirstLoad) {
					if (anim != null && anim.isRunning()) {
						anim.stop();
					}

					updateProgress(20);
					Helper.hideView(viewLoading);

					if (!mReadRollRefreshView.isAutoLoadMore()) {
						mReadRollRefreshView.setAutoLoadMore(true);
					}

					mAdapter = new ReadSliderAdapter(LandscapeReaderActivity.this);
					mReadRollRefreshView.setAdapter(mAdapter);
					// Offset by one, as in the seek bar handler, to skip the header row.
					mReadRollRefreshView.setSelection(readPage + 1);

					// 是第一章 上拉加载数据不可用
					if (readChapter == 0) {
						mReadRollRefreshView.setHasMoreHeaderData(false);
					} else {
						mReadRollRefreshView.setHasMoreHeaderData(true);
					}

					// 是最后章节 下拉加载数据不可用
					if (readChapter == (chapterCount - 1)) {
						mReadRollRefreshView.setHasMoreEndData(false);
					} else {
						mReadRollRefreshView.setHasMoreEndData(true);
					}

					mReadRollRefreshView
							.setOnRefreshListener(new OnRefreshListener() {

								@Override
								public void onRefresh() {
									isFirstLoad = false;
									status = WHAT_DID_REFRESH;

									if (readChapter > 0) {
										// readChapter moves before the load so the success
										// handling checks the new chapter against the bounds.
										--readChapter;
										getData(cid, readChapter,
												DATA_ADD_FIRST);
									} else {
										try {
											Thread.sleep(2000);
										} catch (Exception e) {

										}
										mReadRollRefreshView.onRefreshComplete();
									}
								}
							});

					mReadRollRefreshView
							.setOnLoadListener(new OnLoadMoreListener() {

								@Override
								public void onLoadMore() {
									// Mirror of onRefresh: the next chapter is appended, and at
									// the last chapter it sleeps two seconds and completes.
									isFirstLoad = false;
									status = WHAT_DID_MORE;

									if (readChapter < (chapterCount - 1)) {
										++readChapter;
										getData(cid, readChapter,
												DATA_ADD_LAST);
									} else {
										try {
											Thread.sleep(2000);
										} catch (Exception e) {

										}
										mReadRollRefreshView.onLoadMoreComplete();
									}
								}
							});
					
					// A single-finger tap that moved under 10 is sorted by region. With a 1920 by
					// 1080 screen, y < 360 scrolls up one screen height in 600 ms; y > 360 with
					// 640 < x < 1280 toggles the menu; anything else, including y exactly 360,
					// scrolls down. Returning false leaves normal scrolling to the list.
					mReadRollRefreshView.setOnTouchListener(new OnTouchListener(){

						@Override
						public boolean onTouch(View v, MotionEvent event) {				
							if (event.getPointerCount()==1) {
		
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									currentX = event.getX();
									currentY = event.getY();
									start.x = currentX;
									start.y = currentY;
								}

								if (event.getAction() == MotionEvent.ACTION_UP) {
									end.x = event.getX();
									end.y = event.getY();
									if (Tools.distance(start, end) < 10) {
										if (start.y < mScreenHeight/3) {
								        	// 向上翻一屏的滚动距离
								        	mReadRollRefreshView.smoothScrollBy(-mScreenHeight, 600);
								        	mReadRollRefreshView.postInvalidate();
										} else if (start.y > mScreenHeight/3 && (start.x > mScreenWidth/3 && start.x < mScreenWidth*2/3)) {
											toggleMenu();
										} else {
								        	// 向下翻一屏的滚动距离
								        	mReadRollRefreshView.smoothScrollBy(mScreenHeight, 600);
								        	mReadRollRefreshView.postInvalidate();
										}
									}
								}
								
							}
							return false;
						}
						
					});

					// Battery, clock and network labels are started once, after the first chapter
					// shows.
					getBattery(battery);
					timeThread = new TimeThread();
					timeThread.start();
					// On neither Wi-Fi nor 3G the label keeps its layout text.
					if (Helper.isWifi(LandscapeReaderActivity.this)) {
						networkStatus.setText("WIFI");
					} else if (Helper.is3G(LandscapeReaderActivity.this)) {
						networkStatus.setText("3G");
					}
					if (IManhuaApplication.imanhuaSetting.isAdvShowPage()) {
						Helper.showView(viewReadInfo);
					}

				}

				// After a refresh the new chapter sits in rows 1 to n, so selecting n and
				// scrolling by the header height plus the scaled height of mCollects.get(0) (the
				// chapter's last page, after the reversal) brings the old first page into view.
				// Example: screen width 1920 and a page of 800 by 1200 give a scale of 2.4 and
				// 2880 pixels. Downloaded pages have width and height 0: the scale is infinite, 0
				// times infinity is NaN, which casts to 0, so only the header height is scrolled.
				if (status == WHAT_DID_REFRESH) {

					if (readChapter == 0) {
						mReadRollRefreshView.setHasMoreHeaderData(false);
					} else {
						mReadRollRefreshView.setHasMoreHeaderData(true);
					}

					mAdapter.notifyDataSetChanged();
					mReadRollRefreshView.onRefreshComplete();
					mReadRollRefreshView.setSelection(mCollects.size());
					
					int picWidth = mCollects.get(0).getWidth();
					int picHeight = mCollects.get(0).getHeight();
					float scaleWidth = (float) mScreenWidth / picWidth;
					int picScaleHeight = (int) (picHeight * scaleWidth);
					
					mReadRollRefreshView.smoothScrollBy(mReadRollRefreshView.getHeadViewHeight() + picScaleHeight, 100);
				} else if (status == WHAT_DID_MORE) {

					if (readChapter == (chapterCount - 1)) {
						mReadRollRefreshView.setHasMoreEndData(false);
					} else {
						mReadRollRefreshView.setHasMoreEndData(true);
					}

					mAdapter.notifyDataSetChanged();
					mReadRollRefreshView.onLoadMoreComplete();

				}
				
				// Reset to the chapter's page count minus one when the menu opens.
				pageSeekbar.setMax(mCollects.size());

				break;

			// The three error codes share handling: on the first load the message goes on the
			// loading layer with the retry button; later the open indicator is closed and a toast
			// shown.
			case LOAD_DATA_EXCEPTION:
			case LOAD_DATA_FAILURE:
			case NETWORK_ERR:
				if (isFirstLoad) {
					loadingTips.setText(R.string.readLoadErr);
					Helper.showView(viewLoadingRefresh);
				} else {
					if (status == WHAT_DID_REFRESH) {
						mReadRollRefreshView.onRefreshComplete();
					} else if (status == WHAT_DID_MORE) {
						mReadRollRefreshView.onLoadMoreComplete();
					}

					showShortToast(R.string.readLoadErr);
				}
				break;
				
			// Reads the shared progress field rather than a message argument, so each queued
			// update shows the latest total.
			case UPDATE_PROGRESS:
				loadingPro.setProgress(progress);
				break;
				
			case GET_DATA_FROM_URL:
				int dataAddDirection = msg.arg1;
				int chapter = msg.arg2;
				getReadItemFromUrl(cid, chapter, dataAddDirection);
				break;
				
			// The message text arrives in msg.obj from the save thread.
			case SAVE_PICTURE:
				String saveResult = (String) msg.obj;
				Toast.makeText(LandscapeReaderActivity.this, saveResult, Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};

	/**
	 * This posts TIME_CHANGER once a second until onDestroy interrupts it.
	 */
	public class TimeThread extends Thread {
		@Override
		public void run() {
			// Sends before sleeping, so the clock fills in as soon as the thread starts; an
			// interrupt ends the loop at the next sleep.
			do {
				try {
					Message msg = new Message();
					msg.what = TIME_CHANGER;
					mHandler.sendMessage(msg);
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
			} while (true);
		}
	}

	// 大图list适配器
	public class ReadSliderAdapter extends BaseAdapter {
		/**
		 * Views of one row; reloaded limits a failed network image to one retry. Each getView
		 * makes a new holder.
		 */
		class ViewHolder {
			ImageView img;
			LinearLayout progLayout;
			TextView pageNo;
			TextView msg;
			boolean reloaded;
		}

		private boolean first = true;

		/**
		 * Shared by all rows: each getView overwrites it, and the load-complete callbacks read
		 * whatever value it holds when they run.
		 */
		private int bitmapHeight;
		private int bitmapWidth;
		private int firstPosition = 0;
		private View temp;

		private Context mContext;
		private LayoutInflater mInflater;

		public ReadSliderAdapter(Context context) {
			this.mContext = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mReadItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mReadItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ReadItem item = mReadItems.get(position);
			ViewHolder holder = new ViewHolder();

			View view = mInflater.inflate(R.layout.view_readimg_in_slider,
					null);
			holder.img = (ImageView) view.findViewById(R.id.img);
			holder.progLayout = (LinearLayout) view.findViewById(R.id.progLayout);
			holder.pageNo = (TextView) view.findViewById(R.id.pageNo);
			holder.msg = (TextView) view.findViewById(R.id.msg);

			final int picWidth = item.getWidth();
			final int picHeight = item.getHeight();

			if (picHeight > 0) {
				float scaleWidth = (float) mScreenWidth / picWidth;
				bitmapHeight = (int) (picHeight * scaleWidth);
			} else {
				bitmapHeight = mScreenWidth;
			}

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					mScreenWidth, bitmapHeight);
			RelativeLayout.LayoutParams bimapParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, bitmapHeight);
			holder.progLayout.setLayoutParams(params);
			
			view.setTag(holder);

			// 记录阅读页数
			readPage = item.getPageNo();
			readChapter = item.getChapter();
			currentUrl = item.getUrl();

			Log.e("readPage", "" + readPage);
			// Example: page index 4 of a 20-page chapter shows as 5/20, or 5/0 if the chapter has
			// no count yet.
			viewReadPage.setText(item.getCname() + " " + (item.getPageNo() + 1)
					+ "/"
					+ (chapterCountMap.containsKey(readChapter) ? chapterCountMap.get(readChapter) : 0));
			readerMenuMangaInfo.setText(title
					+ " "
					+ cname
					+ " "
					+ (item.getPageNo() + 1)
					+ "/"
					+ (chapterCountMap.containsKey(readChapter) ? chapterCountMap.get(readChapter) : 0));
			pageSeekbar.setProgress(readPage);

			String url = "http://img.comicsite.example/" + item.getUrl();
			String fileName = null;
			if (url!= null && !"".equals(url)) {
				// The file name is the part after the last slash and must match the name in the
				// download folder.
				fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
			}
			
			// 判断是否有下载图片
			File cidRootPath = new File(FileHelper.getDownloadDir(), String.valueOf(item.getCid()));
			if (cidRootPath.exists()) {
				File chapterRootPath = new File(cidRootPath, String.valueOf(item.getChapter()));
				if (chapterRootPath.exists()) {
					File file = new File(chapterRootPath, fileName);
					if (file.exists()) {
						// 本地已下载 读取本地图片
						String fileUri = "file://"+file.getAbsolutePath();
						readPictureFromLocation(holder, fileUri, item);
					} else {
						// 读取网络图片
						readPictureFromUrl(holder, url, item);
					}
				} else {
					// 读取网络图片
					readPictureFromUrl(holder, url, item);
				}
			} else {
				// 读取网络图片
				readPictureFromUrl(holder, url, item);
			}

			return view;
		}

		/**
		 * Loads a downloaded page through a file URI; unlike the network path, a failure is not
		 * retried.
		 */
		private void readPictureFromLocation(final ViewHolder holder, String fileUri, final ReadItem item) {
			
			ImageManager.displayImage( fileUri, holder.img, options, new SimpleImageLoadingListener() {
			    @Override
			    public void onLoadingStarted(String imageUri, View view) {
			    	// The page number is visible while the image loads, until completion hides the
			    	// progress layout.
			    	holder.pageNo.setText(String.valueOf(item.getPageNo() + 1));
			    }
			    @Override
			    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			    	// 清空缓存
					ImageLoader.getInstance().cancelDisplayTask(holder.img);
					// A failed local image is not requested again here. Only this row's task is
					// stopped and the cache cleared.
					ImageLoader.getInstance().clearMemoryCache();					
					Toast.makeText(LandscapeReaderActivity.this, "加载图片失败，正在重新加载中...", Toast.LENGTH_SHORT).show();
			    }
			    @Override
			    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		        	// Swaps the placeholder for the image at full width and the shared
		        	// bitmapHeight.
		        	holder.progLayout.setVisibility(View.GONE);
					RelativeLayout.LayoutParams bimapParams = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, bitmapHeight);
					holder.img.setLayoutParams(bimapParams);
			    }
			    @Override
			    public void onLoadingCancelled(String imageUri, View view) {
			    }
			});
		}
		
		private void readPictureFromUrl(final ViewHolder holder, final String url, final ReadItem item) {
			ImageManager.displayImage( url, holder.img, options, new SimpleImageLoadingListener() {
			    @Override
			    public void onLoadingStarted(String imageUri, View view) {
			    	holder.pageNo.setText(String.valueOf(item.getPageNo() + 1));
			    }
			    @Override
			    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			    	// One retry per row: the flag is set before the second request, so a second
			    	// failure returns here.
			    	if (holder.reloaded) {
			    		return;
			    	}
			    	holder.reloaded = true;
			    	ImageLoader.getInstance().cancelDisplayTask(holder.img);
					ImageLoader.getInstance().clearMemoryCache();		
					// On the first failure, this row's task is stopped, the memory cache is emptied
					// and the same URL is requested once more. A row that fails again is left as it is.
					readPictureFromUrl(holder, url, item);
			    }
			    @Override
			    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		        	holder.progLayout.setVisibility(View.GONE);
					RelativeLayout.LayoutParams bimapParams = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, bitmapHeight);
					holder.img.setLayoutParams(bimapParams);
			    }
			    @Override
			    public void onLoadingCancelled(String imageUri, View view) {
			    }
			});
		}
	}

	/**
	 * Closes the menu if open; otherwise opens it and binds every menu listener again, using the
	 * current chapter and page.
	 */
	private void toggleMenu() {
		if (viewReaderMenu.getVisibility() == View.VISIBLE) {
			Helper.hideView(viewReaderMenu);
		} else {
			Helper.showView(viewReaderMenu);
			
			readerMenuExit.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					LandscapeReaderActivity.this.finish();
				}
				
			});
			
			readerMenuMangaInfo.setText(title
					+ " "
					+ cname
					+ " "
					+ (readPage + 1)
					+ "/"
					+ (chapterCountMap.containsKey(readChapter) ? chapterCountMap.get(readChapter) : 0));
			
			readerMenuRegionTipsBtn.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					Helper.hideView(viewReaderMenu);
					toggleRegion();
				}
			});
			
			viewPageinfoMenu.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					toggleMenu();
				}
			});
			
			viewRegionTips.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					Helper.hideView(viewRegionTips);
				}
				
			});

			// The seek bar runs over the pages of the chapter being read. Moving it selects that
			// page's row, after the header.
			final int sliderChapter = readChapter;
			// Needs a count for readChapter in chapterCountMap, which exists once that chapter has
			// loaded. A 20-page chapter gives the range 0 to 19.
			pageSeekbar.setMax(chapterCountMap.get(sliderChapter) - 1);
			pageSeekbar.setProgress(readPage);
			pageSeekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) { }

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { }

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser) {
						// Linear search by chapter and page. Example: with a 15-page chapter
						// before it, page 3 of sliderChapter is at index 18 and row 19.
						for (int i = 0; i < mReadItems.size(); i++) {
							if (mReadItems.get(i).getChapter() == sliderChapter && mReadItems.get(i).getPageNo() == progress) {
								mReadRollRefreshView.setSelection(i + 1);
								break;
							}
						}
					}
				}
			});
			
			readMenuPic.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					// Saved on a worker thread from the URL of the row bound last; an empty or
					// null result counts as failure, and the toast goes through mHandler.
					new Thread(new Runnable(){

						@Override
						public void run() {
							String saveResult = Helper.downloadImageFromUrl("http://img.comicsite.example/" + currentUrl, null);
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
			
			readMenuBookmark.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					// Saves the current chapter, page and name; the returned boolean picks the
					// toast.
					if (mDatabaseManager.updateReadRecord(cid, readChapter, readPage, cname)) {
						showLongToast("添加书签成功");
					} else {
						showLongToast("添加书签失败");
					}
				}
			});
			
			readMenuBrightness.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					// A new dialog and layout each time the button is pressed.
					View viewBrightnessLayout = LayoutInflater.from(LandscapeReaderActivity.this).inflate(R.layout.view_reader_brightness_setting, null);
					final SeekBar brightness = (SeekBar)viewBrightnessLayout.findViewById(R.id.brightness);
					final CheckBox brightnessSys = (CheckBox)viewBrightnessLayout.findViewById(R.id.brightnessSys);
					
					final SystemManager systemManager = new SystemManager(LandscapeReaderActivity.this);
					final LayoutParams lp = getWindow().getAttributes();
					
					brightness.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {	}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Values below 10 are held at 10, so brightness never drops under 0.1:
							// 5 gives 0.10, 55 gives 0.55.
							int bright = progress;
							if (progress <= 10) {
								bright = 10;
							}
							float brightness = Float.valueOf(bright / 100f);
							lp.screenBrightness = brightness;
							getWindow().setAttributes(lp);
						}
					});
					
					brightnessSys.setOnCheckedChangeListener(new OnCheckedChangeListener(){

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Unchecking leaves the current window brightness as it is.
							if (isChecked) {
								// 获取系统亮度
								LayoutParams lp = getWindow().getAttributes();
								int systemBrightness = systemManager.getScreenBrightness();
								// System brightness runs 0 to 255 and is mapped to 0 to 100 with
								// integer division: 128 gives 50.
								int systemProgress = systemBrightness * 100 / 255;
								brightness.setProgress(systemProgress);
								
								float brightness = Float.valueOf(systemProgress / 100f);
								lp.screenBrightness = brightness;
								getWindow().setAttributes(lp);
							}
						}
						
					});
					
					AlertDialog dialog = new AlertDialog.Builder(LandscapeReaderActivity.this)
							.setView(viewBrightnessLayout)
							.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
			});
			
			readMenuRotatePort.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					
					// set app config setting_read
					IManhuaApplication.imanhuaSetting.setSettingRead("portrait");
					
					// Passes the same four extras onCreate reads, so the portrait reader opens at
					// the same chapter and page; finishing keeps Back from returning here.
					Intent intent = new Intent();
					intent.setClass(LandscapeReaderActivity.this, PortraitReaderActivity.class);
					intent.putExtra("cid", cid);
					intent.putExtra("readChapter", readChapter);
					intent.putExtra("readPage", readPage);
					intent.putExtra("chapterCount", chapterCount);
					startActivity(intent);
					
					LandscapeReaderActivity.this.finish();
				}
				
			});
			
			readMenuSetting.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(LandscapeReaderActivity.this, SettingActivity.class);
					startActivity(intent);
				}
				
			});
		}
	}
	
	/**
	 * Hides the two portrait tip groups and shows the overlay, leaving the landscape tips as the
	 * layout has them.
	 */
	private void toggleRegion() {
		LinearLayout landTip = (LinearLayout)findViewById(R.id.landTips);
		LinearLayout portTip = (LinearLayout)findViewById(R.id.portTips);
		LinearLayout portReverseTip = (LinearLayout)findViewById(R.id.portReverseTips);
		
		Helper.hideView(portTip);
		Helper.hideView(portReverseTip);
		Helper.showView(viewRegionTips);
	}

	/**
	 * Battery changes are broadcast sticky, so the current level arrives on registration. Example:
	 * level 45 on scale 50 shows 90; the default scale of 100 avoids dividing by zero when the
	 * extra is missing.
	 */
	private void getBattery(final ProgressBar progressBar) {
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);

		batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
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
		
		// update read record
		mDatabaseManager.updateReadRecord(cid, readChapter, readPage, cname);
		
		// update collections
		if (mDatabaseManager.findIsCollectionByCid(cid)) {
			mDatabaseManager.updateCollection(cid, readChapter, readPage, cname);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (batteryReceiver!=null) {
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
	public void onResume() {
		super.onResume();
	}

	/**
	 * Called from worker and UI threads; after the first load it does nothing, so later loads
	 * leave the bar alone.
	 */
	private void updateProgress(int pro) {
		if (isFirstLoad) {
			progress += pro;
			mHandler.sendEmptyMessage(UPDATE_PROGRESS);
		}
	}
	
}
