/*
 * Lists comics recommended for the comic whose id arrives as the "cid" extra, and opens
 * CartoonDetailActivity for the one tapped. init checks the network, shows either the loading or
 * the no-connection panel, starts the HTTP fetch and attaches a fresh adapter. The JSON callback
 * fills mItems and posts a message code to mHandler, which hides the loading panel and then
 * refreshes the list or shows the no-data panel. The adapter reads mItems directly, so that list
 * is the one data store, and both reload buttons just rerun init.
 */
package com.allebex.imanhua.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LetterOfRecommendActivity extends BaseActivity {
	/**
	 * Message codes sent from the HTTP callback to mHandler. EXCEPTION and FAILURE are handled the
	 * same way.
	 */
	private static final int LOAD_DATA_SUCCESS = 0;
	private static final int LOAD_DATA_EXCEPTION = 1;
	private static final int LOAD_DATA_FAILURE = 2;
	private LinearLayout mLyBack; // 返回
	private LinearLayout mLyNetworkNoconnect; // 网络无连接
	private LinearLayout mLyNodata; // 暂无数据
	private LinearLayout mLyLoading; // 加载中...
	private Button mNetworkNoconnectReload;
	private Button mNodataReload;
	private ListView viewLetterOfRecommendList;

	private ArrayList<CartoonItem> mItems = new ArrayList<CartoonItem>();
	private RecommendAdapter mAdapter;
	private int cid;
	private AsyncRequest mAsyncRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_letter_recommend_activity);

		// Defaults to 0 when the extra is absent, and becomes a path segment of the request.
		cid = getIntent().getIntExtra("cid", 0);

		findViewById();

		// Only the back and reload buttons are wired in setListener. init sets the list's item
		// listener itself, so it is renewed on every reload.
		init();

		setListener();
	}

	@Override
	protected void findViewById() {
		mLyBack = (LinearLayout) findViewById(R.id.ly_back);
		viewLetterOfRecommendList = (ListView) findViewById(R.id.viewLetterOfRecommendList);

		mLyNetworkNoconnect= (LinearLayout) findViewById(R.id.ly_network_noconnect);
		mLyNodata = (LinearLayout) findViewById(R.id.ly_nodata);
		mLyLoading = (LinearLayout) findViewById(R.id.ly_loading);
		mNetworkNoconnectReload = (Button) findViewById(R.id.btn_network_noconnect_reload);
		mNodataReload = (Button) findViewById(R.id.btn_nodata_reload);
	}

	@Override
	protected void setListener() {
		mLyBack.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// The null checks let a layout without these reload buttons still work. Each button reruns
		// the whole init flow.
		if (mNetworkNoconnectReload != null) {
			mNetworkNoconnectReload
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							init();
						}
					});
		}
		if (mNodataReload != null) {
			mNodataReload.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					init();
				}
			});
		}
	}

	@Override
	protected void init() {
		mAsyncRequest = new AsyncRequest();

		// When offline, no request is made and mItems is not cleared, so the new adapter shows
		// whatever was loaded before. The reload button on the no-connection panel is the way to
		// try again.
		if (Helper.isNetworkAvailable(LetterOfRecommendActivity.this)) {
			Helper.hideView(mLyNetworkNoconnect);
			Helper.hideView(mLyNodata);
			Helper.showView(mLyLoading);

			getLetterOfRecommend();
		} else {
			Helper.hideView(mLyNodata);
			Helper.hideView(mLyLoading);
			Helper.showView(mLyNetworkNoconnect);
		}
		mAdapter = new RecommendAdapter(LetterOfRecommendActivity.this);

		viewLetterOfRecommendList.setAdapter(mAdapter);

		viewLetterOfRecommendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes mItems directly, the same list getView and getItem read.
				CartoonItem item = mItems.get(position);
				Intent intent = new Intent(LetterOfRecommendActivity.this, CartoonDetailActivity.class);
				intent.putExtra("cid", item.getId());
				startActivity(intent);
			}
		});
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views whatever thread the HTTP callback posts from.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case LOAD_DATA_SUCCESS:
				Helper.hideView(mLyLoading);
				mAdapter.notifyDataSetChanged();
				// A successful but empty JSON array ends here: the loading panel is hidden and the
				// no-data panel with its reload button is shown.
				if (mItems.isEmpty()) {
					Helper.showView(mLyNodata);
				}
				break;
			case LOAD_DATA_EXCEPTION:
			case LOAD_DATA_FAILURE:
				Helper.hideView(mLyLoading);
				Helper.showView(mLyNodata);
				break;
			}
		}
	};

	private void getLetterOfRecommend() {
		Helper.hideView(mLyNodata);
		// A reload fetches the whole list again; init then attaches a new adapter to it.
		mItems.clear();

		// The cid is appended as a path segment followed by a slash. The handler overrides only
		// the JSONArray form of onSuccess.
		String url = "http://data.comics.example/recom/" + cid + "/";
		try {
			mAsyncRequest.get(url, null,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONArray response) {
							try {
								// optInt and optString do not throw on a missing key, so absent
								// numbers become 0 and absent strings empty. If an element is not
								// an object, getJSONObject throws, the items added so far stay in
								// mItems, and the EXCEPTION code is sent.
								for (int i = 0; i < response.length(); i++) {
									JSONObject book = response
											.getJSONObject(i);
									CartoonItem bookItem = new CartoonItem();
									bookItem.setId(book.optInt("id"));
									bookItem.setTitle(book
											.optString("title"));
									bookItem.setLitpic(book
											.optString("litpic"));
									bookItem.setWriter(book
											.optString("writer"));
									bookItem.setLastchapter(book
											.optString("lastchapter"));
									bookItem.setClick(book.optInt("click"));
									bookItem.setStatus(book
											.optString("status"));
									bookItem.setStar(book.optInt("star"));

									mItems.add(bookItem);
								}

								mHandler.sendEmptyMessage(LOAD_DATA_SUCCESS);
							} catch (Exception e) {
								e.printStackTrace();

								mHandler.sendEmptyMessage(LOAD_DATA_EXCEPTION);
							}
						}

						@Override
						public void onFinish() {
						}

						@Override
						public void onFailure(Throwable throwable) {
							mHandler.sendEmptyMessage(LOAD_DATA_FAILURE);
						}
					});
		} catch (Exception e) {
			// This catch covers errors thrown while starting the request. Failures reported later
			// arrive through onFailure.
			e.printStackTrace();

			mHandler.sendEmptyMessage(LOAD_DATA_EXCEPTION);
		}
	}

	/**
	 * Reads the activity's mItems on every call instead of holding a copy, and uses the position
	 * as the item id.
	 */
	class RecommendAdapter extends BaseAdapter {
		private Context mContext;

		public RecommendAdapter(Context context) {
			this.mContext = context;
		}

		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int aPosition) {
			return mItems.get(aPosition);
		}

		public long getItemId(int aPosition) {
			return aPosition;
		}

		public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
			ViewHolder holder;
			// On first inflation the child views are looked up once and cached in the row's tag.
			// Recycled rows reuse that holder instead of calling findViewById again.
			if (aConvertView == null) {
				holder = new ViewHolder();
				aConvertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_list_recent_cartoon, null);
				holder.sItemIcon = (ImageView) aConvertView
						.findViewById(R.id.sItemIcon);
				holder.sItemTitle = (TextView) aConvertView
						.findViewById(R.id.sItemTitle);
				holder.sItemAuthor = (TextView) aConvertView
						.findViewById(R.id.sItemAuthor);
				holder.sItemRateBar = (RatingBar) aConvertView
						.findViewById(R.id.sItemRateBar);
				holder.sItemLastUP = (TextView) aConvertView
						.findViewById(R.id.sItemLastUP);

				aConvertView.setTag(holder);
			} else {
				holder = (ViewHolder) aConvertView.getTag();
			}

			final CartoonItem item = mItems.get(aPosition);

			// litpic is a path relative to the image host and is appended as it stands.
			ImageManager.displayImage("http://img.comics.example/"
					+ item.getLitpic(), holder.sItemIcon);
			holder.sItemTitle.setText(item.getTitle());
			holder.sItemAuthor.setText(item.getWriter());
			// Halved in float, so star 7 gives rating 3.5.
			holder.sItemRateBar.setRating(item.getStar() / 2f);
			holder.sItemLastUP.setText("更新到" + item.getLastchapter());

			// Each bind replaces the row's click listener, so a recycled row opens the comic it
			// now shows rather than the one it was first inflated for.
			aConvertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, CartoonDetailActivity.class);
					intent.putExtra("cid", item.getId());
					startActivity(intent);

				}
			});
			return aConvertView;
		}

		class ViewHolder {
			public ImageView sItemIcon;
			public TextView sItemTitle;
			public TextView sItemAuthor;
			public RatingBar sItemRateBar;
			public TextView sItemLastUP;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics resume and pause calls, kept paired like the other screens.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
