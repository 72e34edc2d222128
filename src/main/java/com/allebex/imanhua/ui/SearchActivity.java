/*
 * Offers comic search: a grid of categories fetched as JSON and a text box whose typing fetches
 * matching titles as autocomplete suggestions. Submitting the box or tapping a category opens
 * SearchResultActivity with a key and a type. Network callbacks only fill the shared lists and
 * post a message code to mHandler, which switches the loading, no-data and offline layouts and
 * refreshes the grid or the suggestions. init can run again from either reload button, and it
 * rebuilds the request object, the adapter and the text watcher.
 */
package com.allebex.imanhua.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.allebex.imanhua.AsyncRequest;
import com.allebex.imanhua.BaseActivity;
import com.allebex.imanhua.R;
import com.allebex.imanhua.models.SearchCateItem;
import com.allebex.imanhua.tools.Helper;
import com.allebex.imanhua.widget.RefreshableView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class SearchActivity extends BaseActivity implements TextWatcher {

	/**
	 * Message codes for mHandler: the first three give the outcome of the category request, the
	 * next three that of the keyword search.
	 */
	private static final int LOAD_CATE_DATA_SUCCESS = 0;
	private static final int LOAD_CATE_DATA_EXCEPTION = 1;
	private static final int LOAD_CATE_DATA_FAILURE = 2;
	private static final int SEARCH_KEY_SUCCESS = 3;
	private static final int SEARCH_KEY_EXCEPTION = 4;
	private static final int SEARCH_KEY_FAILURE = 5;
	private LinearLayout mLyNetworkNoconnect;
	private LinearLayout mLyNodata;
	private LinearLayout mLyLoading;
	private Button mNetworkNoconnectReload;
	private Button mNodataReload;
	private RefreshableView mRefreshableView;
	private AutoCompleteTextView searchInput;
	private ImageView searchBtn;
	private ImageView searchClearBtn;
	private GridView catesGridView;
	private CateAdapter adapter;
	/**
	 * Replaced by a new list on each successful category response; CateAdapter reads this field on
	 * every call, so it sees the new list after notifyDataSetChanged.
	 */
	private ArrayList<SearchCateItem> cates = new ArrayList<SearchCateItem>();
	/**
	 * Shared by afterTextChanged, the search response handler and the suggestion adapter.
	 */
	private ArrayList<String> searchResults = new ArrayList<String>();
	private ArrayAdapter mSearchCompleteAdapter;
	private AsyncRequest mAsyncRequest;
	private boolean isAdd = false;
	private Context mContext = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views must be found before listeners are set and before init, which uses catesGridView
		// and searchInput.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_search_activity);
		findViewById();
		setListener();
		init();
	}

	@Override
	protected void findViewById() {
		mLyNetworkNoconnect = (LinearLayout) findViewById(R.id.ly_network_noconnect);
		mLyNodata = (LinearLayout) findViewById(R.id.ly_nodata);
		mLyLoading = (LinearLayout) findViewById(R.id.ly_loading);
		mNetworkNoconnectReload = (Button) findViewById(R.id.btn_network_noconnect_reload);
		mNodataReload = (Button) findViewById(R.id.btn_nodata_reload);
		searchInput = (AutoCompleteTextView) findViewById(R.id.searchInput);
		searchBtn = (ImageView) findViewById(R.id.searchBtn);
		searchClearBtn = (ImageView) findViewById(R.id.searchClearBtn);
		catesGridView = (GridView) findViewById(R.id.cate);
	}

	@Override
	protected void setListener() {
		// Both reload buttons rerun the whole of init, which issues a fresh category request.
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
		
		// Only this handler hides the clear button, since afterTextChanged only ever shows it;
		// setting the empty text also fires afterTextChanged.
		searchClearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchInput.setText("");
				searchClearBtn.setVisibility(View.INVISIBLE);
			}
		});
		
		// The key is trimmed, so input of only spaces counts as empty and shows the tip instead of
		// searching.
		searchBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String key = searchInput.getEditableText().toString().trim();
				if(key.length() > 0){
					Intent intent = new Intent();
					intent.setClass(SearchActivity.this, SearchResultActivity.class);
					intent.putExtra("key", key);
					intent.putExtra("type", "search");
					startActivity(intent);
				}else{
					showShortToast(R.string.SearchEmptyTips);
				}
			}
		});
		
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the keyboard's search action is handled; returning false lets the editor
				// also run its default handling.
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
		            if(imm.isActive()){  
		            	imm.hideSoftInputFromWindow(v.getApplicationWindowToken() , 0);
		            } 
		            String key = searchInput.getEditableText().toString().trim();
					if(key.length() > 0){
						Intent intent = new Intent();
						intent.setClass(SearchActivity.this, SearchResultActivity.class);
						intent.putExtra("key", key);
						intent.putExtra("type", "search");
						startActivity(intent);
					}else{
						showShortToast(R.string.SearchEmptyTips);
					}
			    }
				return false;
			}
		});
	}

	@Override
	protected void init() {
		// A new request object is made on each init, including reloads.
		mAsyncRequest = new AsyncRequest();

		if (Helper.isNetworkAvailable(this)) {
			// All three state layouts are hidden before loading is shown, so a reload started from
			// either error layout begins from a clean state.
			Helper.hideView(mLyNetworkNoconnect);
			Helper.hideView(mLyNodata);
			Helper.hideView(mLyLoading);
			Helper.showView(mLyLoading);

			getCateList();
		} else {
			Helper.showView(mLyNetworkNoconnect);
		}

		// The adapter is set even offline, showing whatever cates already holds.
		adapter = new CateAdapter(this);

		catesGridView.setAdapter(adapter);
		
		// Removing first keeps repeated init calls from registering the watcher twice, which would
		// send two requests per edit.
		searchInput.removeTextChangedListener(this);
		searchInput.addTextChangedListener(this);
	}

	/**
	 * Each array element must carry title, pic, type and key; a missing field throws, and any
	 * exception, including one thrown by the request call itself, is reported as
	 * LOAD_CATE_DATA_EXCEPTION, which shows the no-data layout.
	 */
	private void getCateList() {
		Helper.hideView(mLyNodata);
		String requestUrl = "http://data.comics.example/cate/";
		try {
			mAsyncRequest.get(requestUrl, null, new JsonHttpResponseHandler() {

				// 当以JSONArray形式接收数据时调用
				public void onSuccess(JSONArray response) {
					cates = new ArrayList<SearchCateItem>();
					try {
						for (int i = 0; i < response.length(); i++) {
							JSONObject result = response.getJSONObject(i);
							SearchCateItem mItem = new SearchCateItem();
							mItem.setTitle(result.getString("title"));
							mItem.setPic(result.getString("pic"));
							mItem.setType(result.getString("type"));
							mItem.setKey(result.getString("key"));
							cates.add(mItem);
						}
						mHandler.sendEmptyMessage(LOAD_CATE_DATA_SUCCESS);
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(LOAD_CATE_DATA_EXCEPTION);
					}
				}

				@Override
				public void onFailure(Throwable throwable) {
					mHandler.sendEmptyMessage(LOAD_CATE_DATA_FAILURE);
				}

				@Override
				public void onFinish() {
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(LOAD_CATE_DATA_EXCEPTION);
		}
	}
	
	/** 按关键字查询内容 */
	private void searchKeyFromUrl(final String key) {
		String requestUrl = "http://data.comics.example/action/searchAction.php";
		RequestParams params= new RequestParams(); 
		params.put("type", "keyword");
		params.put("keyword", key);
		params.put("page", 0); 
		params.put("pagesize", 20);
		params.put("order", "pubdate");
		mAsyncRequest.get(requestUrl, params, new JsonHttpResponseHandler(){
			
			public void onSuccess(JSONArray response) {
				// A late answer for a keyword other than the one typed now is dropped, and the
				// current one replaces the list, so answers are never mixed.
				if (!key.equals(searchInput.getText().toString().trim())) {
					return;
				}
				searchResults.clear();
				try {
					for (int i = 0; i < response.length(); i++) {
						JSONObject result = response.getJSONObject(i);
						searchResults.add(result.getString("title"));//将查询到的内容放入list中
					}
					mHandler.sendEmptyMessage(SEARCH_KEY_SUCCESS);//发送页面更新消息
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// A failed search sends no message, so the suggestions stay as they were.
			@Override
			public void onFailure(Throwable throwable) {
			}
			
			@Override
            public void onFinish() {
            }
			
		});
	}

	@Override
	public void afterTextChanged(Editable s) {
		searchInput.setFocusable(true);
		String input = (s.toString().trim());
		if(input.length() > 0){
			searchClearBtn.setVisibility(View.VISIBLE);
		}
		searchResults.clear();//清空数据
		searchKeyFromUrl(input);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Works on the outer cates list directly rather than holding its own copy.
	 */
	class CateAdapter extends BaseAdapter {
		private Context mContext;

		private CateAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return cates.size();
		}

		@Override
		public Object getItem(int position) {
			return cates.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_search_cate, null);
				mViewHolder = new ViewHolder();
				mViewHolder.itemCate = (LinearLayout) convertView
						.findViewById(R.id.itemCate);
				mViewHolder.mFlImage = (FrameLayout) convertView
						.findViewById(R.id.fl_image);
				mViewHolder.imageView = (ImageView) convertView
						.findViewById(R.id.catePic);
				mViewHolder.titleView = (TextView) convertView
						.findViewById(R.id.cateTitle);

				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}

			final SearchCateItem item = cates.get(position);
			// 图片大小
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((mScreenWidth - 15 * 4) / 3,
					(mScreenWidth - 15 * 4) / 3);
			mViewHolder.mFlImage.setLayoutParams(params);

			imageLoader.displayImage("http://img.comics.example/" + item.getPic(),
					mViewHolder.imageView);

			mViewHolder.titleView.setText(item.getTitle());

			// The listener is reset on every call because recycled views must open the item now at
			// this position; unlike the search box, the intent carries the item's own type and its
			// title.
			mViewHolder.itemCate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String key = item.getKey();
					String type = item.getType();
					String title = item.getTitle();

					Intent intent = new Intent();
					intent.setClass(SearchActivity.this, SearchResultActivity.class);
					intent.putExtra("key", key);
					intent.putExtra("type", type);
					intent.putExtra("title", title);
					startActivity(intent);
				}
			});

			return convertView;
		}

		class ViewHolder {
			LinearLayout itemCate;
			FrameLayout mFlImage;
			ImageView imageView;
			TextView titleView;
		}
	}

	/**
	 * Built when the activity is constructed, so its messages are handled on the main thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_CATE_DATA_SUCCESS:
				Helper.hideView(mLyLoading);
				adapter.notifyDataSetChanged();
				break;
			// Both outcomes show the no-data layout, whose reload button reruns init.
			case LOAD_CATE_DATA_EXCEPTION:
			case LOAD_CATE_DATA_FAILURE:
				Helper.hideView(mLyLoading);
				Helper.showView(mLyNodata);
				break;
			case SEARCH_KEY_SUCCESS://更新autocompleteview
				// This already runs on the main thread, so runOnUiThread runs the block at once.
				runOnUiThread(new Runnable(){
					
					public void run() {
						// A fresh adapter is made for each result set, over the same shared
						// searchResults list.
						mSearchCompleteAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.vw_autocomplateview, searchResults);
						searchInput.setAdapter(mSearchCompleteAdapter);
						mSearchCompleteAdapter.notifyDataSetChanged();
					}
				});
				break;
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics needs onResume and onPause to be paired so that page sessions are timed
		// correctly.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
