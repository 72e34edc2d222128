/*
 * Shows one comic's details and chapter grid for the "cid" intent extra, and opens the reader,
 * download, rate and recommendation screens from it. init reads the stored collection, read record
 * and download infos, then either fetches the comic over HTTP or, offline, reuses the comic stored
 * with a collection or read record when the "from" extra names that source. Both paths post
 * LOAD_DATA_SUCCESS to mHandler, which calls initView to bind every view and listener; errors post
 * a message that shows the no-data panel instead. Reading clicks insert or update the read record,
 * onResume reloads it, and a broadcast receiver registered for the screen's lifetime updates
 * chapter download status. The chapter adapter reads cartoonChapterItemList and readRecord
 * straight from the activity, so changes to either show after notifyDataSetChanged.
 */
package com.allebex.imanhua.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.allebex.imanhua.AsyncRequest;
import com.allebex.imanhua.Constants;
import com.allebex.imanhua.IManhuaApplication;
import com.allebex.imanhua.R;
import com.allebex.imanhua.SwipeBackActivity;
import com.allebex.imanhua.models.CartoonChapterItem;
import com.allebex.imanhua.models.CartoonItem;
import com.allebex.imanhua.models.CollectionItem;
import com.allebex.imanhua.models.DownloadInfoItem;
import com.allebex.imanhua.models.ReadRecordItem;
import com.allebex.imanhua.tools.DatabaseManager;
import com.allebex.imanhua.tools.Helper;
import com.allebex.imanhua.tools.ImageManager;
import com.allebex.imanhua.widget.ItemGridView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onCreate calls the overridden findViewById, init and setListener hooks in that order.
 */
public class CartoonDetailActivity extends SwipeBackActivity {
	/**
	 * Message codes for mHandler. Success binds the views, while exception and failure both show
	 * the no-data panel.
	 */
	private static final int LOAD_DATA_SUCCESS = 0;
	private static final int LOAD_DATA_EXCEPTION = 1;
	private static final int LOAD_DATA_FAILURE = 2;

	private static final int SWIPE_MIN_DISTANCE = 120;

	private LinearLayout mLyNetworkNoconnect;
	private LinearLayout mLyBack;
	private RelativeLayout detailContainer;
	private LinearLayout mLyNodata;
	private LinearLayout mLyLoading;
	private Button mNetworkNoconnectReload;
	private Button mNodataReload;

	private ScrollView mScrollView;
	private ImageView mIvDetailCover;
	private TextView mTvDetailTitle;
	private TextView mTvDetailAuthor;
	private TextView mTvDetailPopular;
	private Button mBtnCollection;
	private Button mBtnDetailRead;
	private TextView mTvDetailDesc;
	private ImageView mIvDetailDescSwitcher;
	private LinearLayout mDetailRecommendLayout;
	private Button mBtnDownload;
	private LinearLayout mDetailRateLayout;
	private TextView mTvCartoonRate;
	private TextView mTvCartoonComment;
	private TextView mTvLabelSerial;
	private TextView mTvLastUpdateTime;
	private ItemGridView mGyChapterButtonsContainer;

	private ChapterButtonAdapter adapter;

	private AsyncRequest mAsyncRequest;

	private DatabaseManager mDatabaseManager;
	private CartoonItem mCartoonItem;
	private CollectionItem collection;
	/**
	 * Index of the chapter button clicked last, or 0 until one is clicked. It becomes the chapter
	 * of a new collection entry.
	 */
	private int readChapter;
	/**
	 * Null until this comic has a stored read record. It is reloaded in onResume, and the adapter
	 * uses it to highlight the recorded chapter.
	 */
	private ReadRecordItem readRecord;

	/**
	 * Comic id from the intent. It keys every database lookup and the request URL.
	 */
	private int cid;
	/**
	 * Stays null without the extra. Only "favoriteCollect" and "favoriteHistory" allow the offline
	 * fallback in init.
	 */
	private String from;
	private DownloadReceiver receiver;

	/**
	 * Both description listeners share this flag, so tapping either one flips the same state.
	 */
	private boolean tvDescriptionIsExpand = false;
	private static final int CONTENT_DESC_MAX_LINE = 3;
	/**
	 * The chapter list item matching the read record, set by showReadRecord. It supplies the title
	 * stored with records and collections and the chapter passed to the reader.
	 */
	private CartoonChapterItem readChapterItem;
	/**
	 * Starts empty and is replaced on each parse, so offline loads show zero chapters. The
	 * adapter, the receiver and the read button all read it.
	 */
	private ArrayList<CartoonChapterItem> cartoonChapterItemList = new ArrayList<CartoonChapterItem>();
	/**
	 * Stored download states for this comic, matched against parsed chapters by chapter index.
	 */
	private ArrayList<DownloadInfoItem> mDownloadInfoItems;
	private IManhuaApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_detail_activity);

		app = (IManhuaApplication) getApplication();

		Intent intent = getIntent();
		// A missing extra gives cid 0.
		cid = intent.getIntExtra("cid", 0);
		if (intent.hasExtra("from")) {
			from = intent.getStringExtra("from");
		}

		// Registered here and unregistered in onDestroy, so status broadcasts are applied for the
		// whole life of the screen, including while loading.
		receiver = new DownloadReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.DOWNLOAD_RECEIVER");
		registerReceiver(receiver, filter);
		// Views must be looked up before init shows or hides panels and before setListener
		// attaches listeners to them.
		findViewById();

		init();

		setListener();
	}

	@Override
	protected void findViewById() {
		detailContainer = (RelativeLayout) findViewById(R.id.detailContainer);
		mLyNetworkNoconnect = (LinearLayout) findViewById(R.id.ly_network_noconnect);
		mLyNodata = (LinearLayout) findViewById(R.id.ly_nodata);
		mLyLoading = (LinearLayout) findViewById(R.id.ly_loading);
		mNetworkNoconnectReload = (Button) findViewById(R.id.btn_network_noconnect_reload);
		mNodataReload = (Button) findViewById(R.id.btn_nodata_reload);

		mScrollView = (ScrollView) findViewById(R.id.scrollView);
		mLyBack = (LinearLayout) findViewById(R.id.ly_back);
		mBtnDownload = (Button) findViewById(R.id.btnDownload);
		mIvDetailCover = (ImageView) findViewById(R.id.detailCover);
		// Giving the cover focus inside the scroll view keeps the top of the page in view.
		mScrollView.requestChildFocus(mIvDetailCover, null);
		mTvDetailTitle = (TextView) findViewById(R.id.detailTitle);
		mTvDetailAuthor = (TextView) findViewById(R.id.detailAuthor);
		mTvDetailPopular = (TextView) findViewById(R.id.detailPopular);
		mBtnCollection = (Button) findViewById(R.id.detailCollect);
		mBtnDetailRead = (Button) findViewById(R.id.detailRead);
		mTvDetailDesc = (TextView) findViewById(R.id.detailDesc);
		mIvDetailDescSwitcher = (ImageView) findViewById(R.id.detailDescSwitcher);
		mDetailRecommendLayout = (LinearLayout) findViewById(R.id.detail_recommendLayout);
		mDetailRateLayout = (LinearLayout) findViewById(R.id.detail_rateLayout);
		mTvCartoonRate = (TextView) findViewById(R.id.cartoonRate);
		mTvLabelSerial = (TextView) findViewById(R.id.detailLabelSerial);
		mTvLastUpdateTime = (TextView) findViewById(R.id.detailUpdateTime);
		mGyChapterButtonsContainer = (ItemGridView) findViewById(R.id.gy_chapter_buttons_container);

	}

	@Override
	protected void setListener() {
		mLyBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Forwards the loaded comic's id, overall rating and per-star counts to the rate screen.
		// mCartoonItem is read when the click happens.
		mDetailRateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), RateActivity.class);

				intent.putExtra("cid", mCartoonItem.getId());
				intent.putExtra("star", mCartoonItem.getStar());
				intent.putExtra("star1", mCartoonItem.getStar1());
				intent.putExtra("star2", mCartoonItem.getStar2());
				intent.putExtra("star3", mCartoonItem.getStar3());
				intent.putExtra("star4", mCartoonItem.getStar4());
				intent.putExtra("star5", mCartoonItem.getStar5());

				startActivity(intent);
			}
		});
		// Reload reruns init in full. It re-reads the database records and, when online, requests
		// the comic again.
		View.OnClickListener reloadListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				init();
			}
		};
		mNetworkNoconnectReload.setOnClickListener(reloadListener);
		mNodataReload.setOnClickListener(reloadListener);
		mDetailRecommendLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(CartoonDetailActivity.this, LetterOfRecommendActivity.class);
				intent.putExtra("cid", mCartoonItem.getId());

				startActivity(intent);
			}
		});

	}

	@Override
	protected void init() {

		// 初始化组件
		mAsyncRequest = new AsyncRequest();
		// The database is re-queried on every init, so a reload picks up collection and record
		// changes made elsewhere.
		mDatabaseManager = DatabaseManager.getInstance(this);

		// Null when the comic is not collected. initView uses this to pick the collect button's
		// label and colour.
		collection = mDatabaseManager.findCollectionByCid(cid);
		readRecord = mDatabaseManager.findReadRecordsByCid(cid);

		mDownloadInfoItems = mDatabaseManager.getDownloadInfos(cid);

		// Online, every panel except loading is hidden. mHandler later hides the loading panel and
		// shows either the content or the no-data panel.
		if (Helper.isNetworkAvailable(this)) {
			Helper.hideView(mLyNetworkNoconnect);
			Helper.hideView(mLyNodata);
			Helper.hideView(detailContainer);
			Helper.showView(mLyLoading);
			getCartoonInfo();
		} else {
			Helper.hideView(mLyNetworkNoconnect);
			Helper.hideView(mLyNodata);
			Helper.hideView(mLyLoading);
			Helper.hideView(detailContainer);
			// Offline, the comic comes from the stored collection or read record, chosen by the
			// caller's "from" extra. The message goes through mHandler so initView runs by the
			// same path as an online load.
			if ("favoriteCollect".equals(from)) {
				mCartoonItem = collection.getCartoonItem();
				mHandler.sendEmptyMessage(LOAD_DATA_SUCCESS);
			} else if ("favoriteHistory".equals(from)) {
				mCartoonItem = readRecord.getCartoonItem();
				mHandler.sendEmptyMessage(LOAD_DATA_SUCCESS);
			} else {
				// Any other caller offline only sees the no-connection panel, and initView is
				// never reached.
				Helper.showView(mLyNetworkNoconnect);
			}
		}
	}

	private void getCartoonInfo() {
		String url = "http://data.comics-site.example//getconten/" + cid + "/";
		try {
			// The callbacks below only set fields and post messages. All view work happens in
			// mHandler.
			mAsyncRequest.get(url, null, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(JSONArray bodyArray) {
					// Each array element overwrites this single item and posts its own success
					// message, so the last element's data is what initView finally shows.
					mCartoonItem = new CartoonItem();
					try {
						for (int i = 0; i < bodyArray.length(); i++) {
							JSONObject cartoonObject = bodyArray.getJSONObject(i);

							// This local cid, taken from the response, shadows the field. It is
							// stamped on every chapter so the download receiver can match by
							// comic.
							int cid = cartoonObject.getInt("id");
							mCartoonItem.setId(cid); 
							mCartoonItem.setLitpic(cartoonObject.getString("litpic"));
							mCartoonItem.setClick(cartoonObject.getInt("click"));
							// pubdate arrives in seconds and Date needs milliseconds. For example,
							// 1500 becomes 1,500,000.
							mCartoonItem.setPubdate(new Date(cartoonObject.getLong("pubdate") * 1000));
							mCartoonItem.setTitle(cartoonObject.getString("title"));
							mCartoonItem.setWriter(cartoonObject.getString("writer"));
							// description, body and chapter url are optional. Every field read
							// with a plain getString or getInt is required, and a missing one
							// throws into the catch below.
							if (cartoonObject.has("description")) {
								mCartoonItem.setDescription(cartoonObject.getString("description"));
							}
							// A fresh list per element, so chapters from an earlier element are
							// not carried over.
							cartoonChapterItemList = new ArrayList<CartoonChapterItem>();
							if (cartoonObject.has("body")) {
								JSONArray chapterArray = cartoonObject.getJSONArray("body");
								for (int j = 0; j < chapterArray.length(); j++) {
									JSONObject chapterObject = chapterArray.getJSONObject(j);
									CartoonChapterItem mCartoonChapterItem = new CartoonChapterItem();
									mCartoonChapterItem.setCid(cid);
									mCartoonChapterItem.setIndex(chapterObject.getInt("index"));
									mCartoonChapterItem.setTitle(chapterObject.getString("title"));
									if (chapterObject.has("url")) {
										mCartoonChapterItem.setUrl(chapterObject.getString("url"));
									}

									//匹配已下载的章节状态
									for (DownloadInfoItem temp : mDownloadInfoItems) {
										// A chapter takes the status of the first download info
										// with the same chapter index. Chapters with no download
										// info keep the item's default status.
										if (mCartoonChapterItem.getIndex() == temp.getChapter()) {
											mCartoonChapterItem.setStatus(temp.getStatus());
											break;
										}
									}

									cartoonChapterItemList.add(mCartoonChapterItem);
								}
								//调整集数排序
								Collections.reverse(cartoonChapterItemList);
							}
							mCartoonItem.setCartoonChapterItemList(cartoonChapterItemList);
							// getString and getInt throw JSONException when the key is missing,
							// which lands in the catch and shows the no-data panel.
							mCartoonItem.setStatus(cartoonObject.getString("status"));
							mCartoonItem.setArea(cartoonObject.getString("area"));
							mCartoonItem.setLastchapter(cartoonObject.getString("lastchapter"));
							mCartoonItem.setTopcate(cartoonObject.getString("topcate"));
							mCartoonItem.setStar1(cartoonObject.getInt("star1"));
							mCartoonItem.setStar2(cartoonObject.getInt("star2"));
							mCartoonItem.setStar3(cartoonObject.getInt("star3"));
							mCartoonItem.setStar4(cartoonObject.getInt("star4"));
							mCartoonItem.setStar5(cartoonObject.getInt("star5"));
							mCartoonItem.setStar(cartoonObject.getInt("star"));
							mCartoonItem.setType(cartoonObject.getInt("type"));
							mHandler.sendEmptyMessage(LOAD_DATA_SUCCESS);

						}
					} catch (Exception e) {

						e.printStackTrace();
						// The no-data panel is shown even if an earlier element already posted
						// success.
						mHandler.sendEmptyMessage(LOAD_DATA_EXCEPTION);
					}

				}

				@Override
				public void onFailure(Throwable e) {
					// A transport or HTTP error shows the no-data panel, and the reload button on
					// it reruns init.
					mHandler.sendEmptyMessage(LOAD_DATA_FAILURE);
				}

				@Override
				public void onFinish() {
				}
			});
		} catch (Exception e) {
			// Covers exceptions raised while starting the request, before any callback runs.
			e.printStackTrace();
			mHandler.sendEmptyMessage(LOAD_DATA_EXCEPTION);
		}
	}

	/**
	 * Runs on mHandler after a success message and sets every listener again on each call, so a
	 * reload replaces the previous listeners. A null comic only hides the download button.
	 */
	private void initView() {
		if (mCartoonItem != null) {

			Helper.showView(mBtnDownload);
			// Comics of type 1 are opened in the web reader by chapter URL and get no download
			// button.
			if (mCartoonItem.getType() == 1) {
				Helper.hideView(mBtnDownload);
			} else {
				Helper.showView(mBtnDownload);
			}

			String title = mCartoonItem.getTitle();
			String status = mCartoonItem.getStatus();
			// A status equal to this fixed value gets a bracketed marker, drawn in red by a span,
			// appended after the title.
			if ("\u5df2\u5b8c\u7ed3".equals(status)) {
				String over = "[\u5b8c]";
				SpannableString ss = new SpannableString(over);
				ss.setSpan(new ForegroundColorSpan(Color.RED), 0, over.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				mTvDetailTitle.setText(title);
				mTvDetailTitle.append(ss);
			} else {
				mTvDetailTitle.setText(title);
			}
			// The cover address is the image host joined with litpic. The placeholder is set when
			// loading starts, and the other callbacks do nothing.
			ImageManager.displayImage("http://img.comics-site.example/" + mCartoonItem.getLitpic(), mIvDetailCover,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// 设置默认图像
							mIvDetailCover.setImageResource(R.drawable.cover2);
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

			// The author and popularity labels come from resource format strings, with the writer
			// and the click count filled in.
			String format = this.getResources().getString(R.string.detailAuthor);
			String result = String.format(format, mCartoonItem.getWriter());
			mTvDetailAuthor.setText(result);

			format = this.getResources().getString(R.string.detailPopular);
			result = String.format(format, mCartoonItem.getClick());
			mTvDetailPopular.setText(result);

			if (collection != null) {
				mBtnCollection.setText(R.string.detailRemoveFav);
				mBtnCollection.setBackgroundResource(R.drawable.drawable_common_btn_grey);
			} else {
				mBtnCollection.setText(R.string.detailFav);
			}

			// This must run before the listeners below are used, because the read button and a new
			// collection both take the title from readChapterItem.
			showReadRecord();

			mBtnCollection.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (collection != null) { // 已收藏则取消收藏

						// The collection is cleared and the button reset only when the delete
						// succeeds. Otherwise an error toast appears and the state stays.
						if (mDatabaseManager.delectCollectionByCid(cid)) {
							mBtnCollection.setText(R.string.detailFav);
							mBtnCollection.setBackgroundResource(R.drawable.drawable_common_btn_white);
							collection = null;
							Toast.makeText(CartoonDetailActivity.this, R.string.detailUnFavTips, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(CartoonDetailActivity.this, R.string.detailUnFavErrTips, Toast.LENGTH_SHORT).show();
						}
					} else {
						// 将选择的收藏信息存储到sqlite中
						collection = new CollectionItem();
						// A copy of the comic's display fields without its chapter list. The
						// read-record blocks below build the same copy.
						CartoonItem cItem = new CartoonItem();
						cItem.setId(cid);

						collection.setChapter(readChapter);
						collection.setPage(0);
						collection.setReadItemTitle(readChapterItem != null ? readChapterItem.getTitle() : "");

						cItem.setTitle(mCartoonItem.getTitle());
						cItem.setLitpic(mCartoonItem.getLitpic());
						cItem.setStatus(mCartoonItem.getStatus());

						cItem.setWriter(mCartoonItem.getWriter());
						cItem.setArea(mCartoonItem.getArea());
						cItem.setClick(mCartoonItem.getClick());
						cItem.setDescription(mCartoonItem.getDescription());
						cItem.setLastchapter(mCartoonItem.getLastchapter());
						cItem.setLitpic2(mCartoonItem.getLitpic2());
						cItem.setPubdate(mCartoonItem.getPubdate());
						cItem.setStar(mCartoonItem.getStar());

						cItem.setStar1(mCartoonItem.getStar1());
						cItem.setStar2(mCartoonItem.getStar2());
						cItem.setStar3(mCartoonItem.getStar3());
						cItem.setStar4(mCartoonItem.getStar4());
						cItem.setStar5(mCartoonItem.getStar5());
						cItem.setStar(mCartoonItem.getStar());
						cItem.setType(mCartoonItem.getType());

						collection.setCartoonItem(cItem);
						// The button switches to its remove state only when the insert succeeds.
						if (mDatabaseManager.insertCollection(collection)) {
							mBtnCollection.setText(R.string.detailRemoveFav);
							mBtnCollection.setBackgroundResource(R.drawable.drawable_common_btn_grey);
							Toast.makeText(CartoonDetailActivity.this, R.string.detailFavTips, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(CartoonDetailActivity.this, R.string.detailFavErrTips, Toast.LENGTH_SHORT).show();
						}
					}
				}
			});

			// 继续阅读
			mBtnDetailRead.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The first read of a comic stores a record at chapter 0, page 0.
					if (readRecord == null) {
						// 将阅读信息存储到sqlite中
						readRecord = new ReadRecordItem();
						CartoonItem cItem = new CartoonItem();
						cItem.setId(cid);

						readRecord.setChapter(0);
						readRecord.setPage(0);
						readRecord.setReadItemTitle(readChapterItem != null ? readChapterItem.getTitle() : "");

						cItem.setTitle(mCartoonItem.getTitle());
						cItem.setLitpic(mCartoonItem.getLitpic());
						cItem.setStatus(mCartoonItem.getStatus());

						cItem.setWriter(mCartoonItem.getWriter());
						cItem.setArea(mCartoonItem.getArea());
						cItem.setClick(mCartoonItem.getClick());
						cItem.setDescription(mCartoonItem.getDescription());
						cItem.setLastchapter(mCartoonItem.getLastchapter());
						cItem.setLitpic2(mCartoonItem.getLitpic2());
						cItem.setPubdate(mCartoonItem.getPubdate());
						cItem.setStar(mCartoonItem.getStar());

						cItem.setStar1(mCartoonItem.getStar1());
						cItem.setStar2(mCartoonItem.getStar2());
						cItem.setStar3(mCartoonItem.getStar3());
						cItem.setStar4(mCartoonItem.getStar4());
						cItem.setStar5(mCartoonItem.getStar5());
						cItem.setType(mCartoonItem.getType());

						readRecord.setCartoonItem(cItem);

						mDatabaseManager.insertReadRecord(readRecord);
					} else {

						// The recorded chapter and page stay, as the reader opens there; the
						// update only renews the record's time.
						mDatabaseManager.updateReadRecord(cid, readRecord.getChapter(), readRecord.getPage(), readChapterItem != null ? readChapterItem.getTitle() : "");
					}
					// The reader setting picks between the portrait and landscape readers for
					// comics that are not web-based.
					String settingRead = IManhuaApplication.imanhuaSetting.getSettingRead();

					Intent intent = new Intent();
					intent.putExtra("cid", cid);
					// readChapterItem is resolved by showReadRecord, in initView and onResume. If
					// the record's chapter matched no list item, the reader opens chapter 0.
					intent.putExtra("readChapter", readChapterItem != null ? readChapterItem.getIndex() : 0);
					// Page 0 is sent when there is no record.
					intent.putExtra("readPage", readRecord != null ? readRecord.getPage() : 0);
					intent.putExtra("chapterCount", cartoonChapterItemList.size());

					if (mCartoonItem.getType() == 1) {
						// The stored chapter is found by its index, as the list was reversed after
						// parsing. With no such chapter (offline the list is empty) no url is given.
						String url = null;
						for (CartoonChapterItem i : cartoonChapterItemList) {
							if (i.getIndex() == readRecord.getChapter()) {
								url = i.getUrl();
							}
						}
						intent.putExtra("url", url);
						intent.setClass(CartoonDetailActivity.this, WebViewReaderActivity.class);
					} else if (settingRead != null && "portrait".equals(settingRead)) {
						intent.setClass(CartoonDetailActivity.this, PortraitReaderActivity.class);
					} else {
						intent.setClass(CartoonDetailActivity.this, LandscapeReaderActivity.class);
					}
					startActivity(intent);
				}
			});

			// The description starts collapsed to three lines, matching the initial false flag.
			mTvDetailDesc.setMaxLines(CONTENT_DESC_MAX_LINE);
			mTvDetailDesc.setText(mCartoonItem.getDescription());
			// This listener also calls requestLayout after changing the line limit, while the
			// switcher's listener below only sets the limit and the icon.
			mTvDetailDesc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (tvDescriptionIsExpand) {
						// 折叠
						mTvDetailDesc.setMaxLines(CONTENT_DESC_MAX_LINE);
						mTvDetailDesc.requestLayout();
						mIvDetailDescSwitcher.setImageResource(R.drawable.icon_arrow_down);
						tvDescriptionIsExpand = false;
					} else {
						// 展开
						mTvDetailDesc.setMaxLines(Integer.MAX_VALUE);
						mTvDetailDesc.requestLayout();
						mIvDetailDescSwitcher.setImageResource(R.drawable.icon_arrow_up);
						tvDescriptionIsExpand = true;
					}
				}
			});

			mIvDetailDescSwitcher.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (tvDescriptionIsExpand) {
						// 折叠
						mTvDetailDesc.setMaxLines(CONTENT_DESC_MAX_LINE);
						mIvDetailDescSwitcher.setImageResource(R.drawable.icon_arrow_down);
						tvDescriptionIsExpand = false;
					} else {
						// 展开
						mTvDetailDesc.setMaxLines(Integer.MAX_VALUE);
						mIvDetailDescSwitcher.setImageResource(R.drawable.icon_arrow_up);
						tvDescriptionIsExpand = true;
					}
				}
			});

			// The rating label shows the overall star value, the update label shows pubdate as
			// year-month-day, and the serial label shows the chapter count.
			String sFormat = this.getResources().getString(R.string.mangaRateCountShort);
			String sFinalTip = String.format(sFormat, mCartoonItem.getStar());
			mTvCartoonRate.setText(sFinalTip);

			sFormat = this.getResources().getString(R.string.lastUpdateTime);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			sFinalTip = String.format(sFormat, dateFormat.format(mCartoonItem.getPubdate()));
			mTvLastUpdateTime.setText(sFinalTip);

			sFormat = this.getResources().getString(R.string.label_serial);
			// After an online parse this list is the same one held in cartoonChapterItemList.
			sFinalTip = String.format(sFormat, mCartoonItem.getCartoonChapterItemList().size());
			mTvLabelSerial.setText(sFinalTip);

			// The adapter exists only after a successful load. onResume and the receiver check for
			// null and refresh it only from then on.
			adapter = new ChapterButtonAdapter(this);
			mGyChapterButtonsContainer.setAdapter(adapter);

			mBtnDownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The download screen receives the comic's id, title, cover and the full
					// chapter list, passed as a parcelable list.
					Intent intent = new Intent(CartoonDetailActivity.this, CartoonDownloadActivity.class);
					Bundle mBundle = new Bundle();
					mBundle.putInt("cid", mCartoonItem.getId());
					mBundle.putString("title", mCartoonItem.getTitle());
					mBundle.putString("litpic", mCartoonItem.getLitpic());
					mBundle.putParcelableArrayList("cartoonChapterItemList", mCartoonItem.getCartoonChapterItemList());
					intent.putExtras(mBundle);

					startActivity(intent);
				}
			});

			// The content panel is shown only after every view is bound.
			Helper.showView(detailContainer);
		} else {
			Helper.hideView(mBtnDownload);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(receiver);
	}

	/**
	 * Finds the list item whose index equals the recorded chapter and names it on the read
	 * button. If none matches, readChapterItem is null and the button shows an empty title.
	 */
	private void showReadRecord() {
		// Cleared first so a match from an earlier list or record cannot survive a failed search.
		readChapterItem = null;
		if (readRecord != null) {
			for (CartoonChapterItem i : cartoonChapterItemList) {
				if (i.getIndex() == readRecord.getChapter()) {
					readChapterItem = i;
					break;
				}
			}
			String format = this.getResources().getString(R.string.detailReadContinue);
			String result = String.format(format, readChapterItem != null ? readChapterItem.getTitle() : "");
			mBtnDetailRead.setText(result);
		} else {
			mBtnDetailRead.setText(R.string.detailRead);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reload the record so that progress made in a reader screen is highlighted on return and
		// the read button continues from it. The adapter then redraws with it.
		readRecord = mDatabaseManager.findReadRecordsByCid(cid);

		// Before the first successful load there is no adapter or bound button to refresh. The
		// record is still reloaded so initView uses the fresh one.
		if (adapter != null) {
			showReadRecord();
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Reads the activity's list and read record on every call, so it shows replaced or updated
	 * data after notifyDataSetChanged.
	 */
	private class ChapterButtonAdapter extends BaseAdapter {

		private Context mContext;

		public ChapterButtonAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {

			return cartoonChapterItemList.size();
		}

		@Override
		public Object getItem(int position) {
			return cartoonChapterItemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are list positions, so they do not stay stable when the list is reversed or
			// replaced.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled views carry the previous chapter's styling, which is why each branch below
			// sets both the background and the text colour.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_cartoon_chapter, null);
				holder.buttonChapter = (Button) convertView.findViewById(R.id.btn_chapter);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final CartoonChapterItem mCartoonChapterItem = cartoonChapterItemList.get(position);

			final int chapterIndex = mCartoonChapterItem.getIndex();
			// Chapter already downloaded
			if (mCartoonChapterItem.getStatus() == Constants.DOWNLOAD_STATE_FINISH) {
				holder.buttonChapter.setBackgroundResource(R.drawable.common_btn_green_dark);
				holder.buttonChapter.setTextColor(mContext.getResources().getColor(R.color.emphasizeBtnText));
			} else {
				holder.buttonChapter.setBackgroundResource(R.drawable.common_btn);
				holder.buttonChapter.setTextColor(mContext.getResources().getColor(R.drawable.common_btn_text_color));
			}

			// When a read record exists this styling runs second. The chapter matching the record
			// is highlighted, and the others keep the downloaded styling above.
			if (readRecord != null) {

				final int readChapter = readRecord.getChapter();
				if (chapterIndex == readChapter) {

					holder.buttonChapter.setBackgroundResource(R.drawable.common_btn_green);
					holder.buttonChapter.setTextColor(mContext.getResources().getColor(R.color.emphasizeBtnText));
				} else if (mCartoonChapterItem.getStatus() != Constants.DOWNLOAD_STATE_FINISH) {
					holder.buttonChapter.setBackgroundResource(R.drawable.common_btn);
					holder.buttonChapter.setTextColor(mContext.getResources().getColor(R.drawable.common_btn_text_color));
				}
			}

			final String readChapterTitle = mCartoonChapterItem.getTitle();
			holder.buttonChapter.setText(readChapterTitle);
			// A new listener is attached on every bind, so it always captures the chapter now
			// shown at this position.
			holder.buttonChapter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Remembered so that collecting the comic afterwards stores this chapter.
					readChapter = mCartoonChapterItem.getIndex();

					// 将阅读信息存储到sqlite中
					if (readRecord == null) {

						readRecord = new ReadRecordItem();
						CartoonItem cItem = new CartoonItem();
						cItem.setId(cid);

						// A new record starts at the clicked chapter, page 0, titled with that
						// chapter.
						readRecord.setChapter(chapterIndex);
						readRecord.setReadItemTitle(readChapterTitle);
						readRecord.setPage(0);

						cItem.setTitle(mCartoonItem.getTitle());
						cItem.setLitpic(mCartoonItem.getLitpic());
						cItem.setStatus(mCartoonItem.getStatus());

						cItem.setWriter(mCartoonItem.getWriter());
						cItem.setArea(mCartoonItem.getArea());
						cItem.setClick(mCartoonItem.getClick());
						cItem.setDescription(mCartoonItem.getDescription());
						cItem.setLastchapter(mCartoonItem.getLastchapter());
						cItem.setLitpic2(mCartoonItem.getLitpic2());
						cItem.setPubdate(mCartoonItem.getPubdate());
						cItem.setStar(mCartoonItem.getStar());

						cItem.setStar1(mCartoonItem.getStar1());
						cItem.setStar2(mCartoonItem.getStar2());
						cItem.setStar3(mCartoonItem.getStar3());
						cItem.setStar4(mCartoonItem.getStar4());
						cItem.setStar5(mCartoonItem.getStar5());
						cItem.setType(mCartoonItem.getType());

						readRecord.setCartoonItem(cItem);

						mDatabaseManager.insertReadRecord(readRecord);
					} else {
						// An existing record moves to the clicked chapter at page 0. The in-memory
						// readRecord keeps its old values until onResume reloads it.
						mDatabaseManager.updateReadRecord(cid, chapterIndex, 0, readChapterTitle);
					}
					String settingRead = IManhuaApplication.imanhuaSetting.getSettingRead();

					Intent intent = new Intent();

					intent.putExtra("cid", cid);
					intent.putExtra("readChapter", chapterIndex);
					// The stored page is reused only when the clicked chapter is the recorded one.
					// With a record at chapter 5, page 12, clicking chapter 5 opens page 12, and
					// clicking chapter 6 opens page 0.
					if (readRecord != null && readRecord.getChapter() == mCartoonChapterItem.getIndex()) {
						intent.putExtra("readPage", readRecord.getPage());
					} else {
						intent.putExtra("readPage", 0);
					}
					intent.putExtra("chapterCount", cartoonChapterItemList.size());

					if (mCartoonItem.getType() == 1) {
						// The web reader gets this chapter's own URL, which is null if the
						// response gave none.
						intent.putExtra("url", mCartoonChapterItem.getUrl());
						intent.setClass(CartoonDetailActivity.this, WebViewReaderActivity.class);
					} else if (settingRead != null && "portrait".equals(settingRead)) {
						intent.setClass(CartoonDetailActivity.this, PortraitReaderActivity.class);
					} else {
						intent.setClass(CartoonDetailActivity.this, LandscapeReaderActivity.class);
					}
					startActivity(intent);
				}
			});

			return convertView;
		}

		class ViewHolder {
			Button buttonChapter;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Created on the main thread with the activity, so the HTTP callbacks' messages are handled
	 * there and may touch views.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Unknown codes are ignored.
			switch (msg.what) {
			case LOAD_DATA_SUCCESS:

				Helper.hideView(mLyLoading);
				// The loading panel is hidden before binding. initView shows the content panel
				// when it finishes.
				initView();

				break;
			case LOAD_DATA_EXCEPTION:
			case LOAD_DATA_FAILURE:
				Helper.hideView(mLyLoading);
				Helper.showView(mLyNodata);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Handles the download broadcasts registered in onCreate. Broadcasts without a "finishInfo"
	 * extra are ignored.
	 */
	private class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle.containsKey("finishInfo")) {

				DownloadInfoItem mDownloadInfoItem = (DownloadInfoItem) bundle.getParcelable("finishInfo");

				for (CartoonChapterItem item : cartoonChapterItemList) {
					// Both the comic id and the chapter index must match, since a broadcast may
					// concern another comic's download.
					if (item.getCid() == mDownloadInfoItem.getCid() && item.getIndex() == mDownloadInfoItem.getChapter()) {
						item.setStatus(mDownloadInfoItem.getStatus());
						break;
					}
				}
				// Before the first load there is no adapter, but the status is already written to
				// the list item.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
		}
	}

}
