/*
 * Shows a paged, pull-to-refresh list of comic entries ordered by publication date, held in the
 * shared static list IManhuaData.mHomeRecentList. When the fragment becomes visible,
 * setUserVisibleHint wires the list, adapter and refresh listeners, and it starts a first-page
 * request only if the shared list is empty. Each request goes through AsyncLoadData. Its JSON
 * callback fills or extends the shared list and posts a message to mHandler, which hides the
 * loading panel, ends the pull gesture and decides whether more pages exist. current_page,
 * totlePages and isAdd are shared by the listener, the callback and the handler, so isAdd must be
 * set before each request.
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
import com.loopj.android.http.RequestParams;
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

public class HomeRecentsFragment extends Fragment {

	private View view;
	private Context mContext;
	private AsyncRequest mAsyncRequest;
	
	/**
	 * Values of Message.what posted to mHandler by the request callbacks; EXCEPTION and FAILURE
	 * are handled the same way.
	 */
	private static final int LOAD_DATA_SUCCESS = 0;
	private static final int LOAD_DATA_EXCEPTION = 1;
	private static final int LOAD_DATA_FAILURE = 2;
	private static final int INIT_VIEW_SUCCESS = 3;
	private static final int INIT_VIEW_FAILURE = 4;

	private final String mPageName = "HomeRecentsFragment";
	private LinearLayout mLyNetworkNoconnect;
	private Button mNetworkNoconnectReload;
	private LinearLayout mLyNodata;
	private Button mNodataReload;
	private LinearLayout mLyLoading;
	
	private ListView mListView;
	private PullToRefreshListView mPullToRefreshView;
	
	/**
	 * Label text shows month-day hour:minute without the year.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private RecentAdapter mAdapter;

	/**
	 * True only when the shared list was empty at the moment the fragment became visible, which
	 * triggers the first load.
	 */
	private boolean updateFlag = false;
	/**
	 * True means the current request appends the next page; false means its result replaces the
	 * shared list.
	 */
	private boolean isAdd = false;
	/**
	 * Zero-based page index sent as the "page" parameter; totlePages is taken from the server's
	 * totalPage field.
	 */
	private int current_page = 0; 
	private int totlePages = 0; 
	
	public static HomeRecentsFragment newInstance(Context context) {
		HomeRecentsFragment fFragment = new HomeRecentsFragment();
		// onCreateView takes the context again from the activity the fragment is attached to, so
		// one restored without this call, or after its activity was recreated, has a live one.
		fFragment.mContext = context;
		return fFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		view = inflater.inflate(R.layout.view_home_recent_fragment, container, false);
		
		mLyNetworkNoconnect = (LinearLayout) view.findViewById(R.id.ly_network_noconnect);
		mLyNodata = (LinearLayout) view.findViewById(R.id.ly_nodata);
		mLyLoading = (LinearLayout) view.findViewById(R.id.ly_loading);
		mNetworkNoconnectReload = (Button) view.findViewById(R.id.btn_network_noconnect_reload);
		mNodataReload = (Button) view.findViewById(R.id.btn_nodata_reload);
		mPullToRefreshView = (PullToRefreshListView) view.findViewById(R.id.recentListview);  
		
		// More rows are fetched by scrolling to the end rather than by a pull-up gesture; that
		// still arrives as onPullUpToRefresh.
		mPullToRefreshView.setPullLoadEnabled(false);
		mPullToRefreshView.setScrollLoadEnabled(true);
		
		return view;
	}

	/**
	 * Relies on onCreateView having already run, since mPullToRefreshView and the panels are used
	 * here. All setup repeats on every visible call, so a new adapter and listeners are installed
	 * each time the tab is shown.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (isVisibleToUser) {
			mAsyncRequest=new AsyncRequest();
			// The list is static, so rows loaded earlier are reused without a request.
			if(IManhuaData.mHomeRecentList.size()==0){
				updateFlag = true;
			}else{
				updateFlag = false;
			}	
			if(updateFlag){
				init();
			}
			
			setOnListener();
			
			mListView = mPullToRefreshView.getRefreshableView();
			mAdapter = new RecentAdapter();
			mListView.setAdapter(mAdapter);
			mListView.setCacheColorHint(Color.TRANSPARENT);
			mListView.setDivider(getResources().getDrawable(R.drawable.list_line));
			mListView.setDividerHeight(1);
			
			mPullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					// Back to page 0 with isAdd false, so the callback replaces the shared list
					// instead of appending.
					current_page=0;
					isAdd = false;
					AsyncLoadData();
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					// The page is advanced before the check and kept when the check fails. With
					// totlePages 3 and pages 0 to 2 loaded, current_page becomes 3, no request is
					// sent and the footer reports no more data.
					current_page = current_page+1;
					if(current_page < totlePages){
						mPullToRefreshView.setHasMoreData(true);
						isAdd = true;
						AsyncLoadData();
					}else{
						mPullToRefreshView.setHasMoreData(false);
					}				
				}
			});
			
			setLastUpdateTime();
			
		}
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	/**
	 * Both reload buttons rerun init, which restarts from page 0.
	 */
	private void setOnListener() {
		if (mNetworkNoconnectReload != null) {
			mNetworkNoconnectReload.setOnClickListener(new Button.OnClickListener() {
						@Override
						public void onClick(View v) {
							init();
						}
					});
		}
		if (mNodataReload != null) {
			mNodataReload.setOnClickListener(new Button.OnClickListener() {
						@Override
						public void onClick(View v) {
							init();
						}
					});
		}
	}
	
	/**
	 * Only with a network connection does it show the loading panel and send a request; otherwise
	 * it shows the no-connection panel, whose button calls init again.
	 */
	private void init() {
		current_page=0;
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
	/**
	 * Requests page current_page with 15 items per page, sorted by pubdate. Callers set
	 * current_page and isAdd first, because the callback and mHandler read them when the response
	 * arrives.
	 */
	private void AsyncLoadData(){	
	    RequestParams params = new RequestParams();
	    params.put("page", String.valueOf(current_page));
	    params.put("pagesize", String.valueOf(15));
	    params.put("order", "pubdate"); 
		mAsyncRequest.get("http://data.comics.example/action/searchAction.php", params, new JsonHttpResponseHandler(){

			@Override
			public void onFinish() {	
			}
			@Override
			public void onSuccess(JSONArray returnObj) {				
				//加载成功
				if(!isAdd){
					// A first load or refresh starts a new list; an append keeps the existing one
					// and adds to its end.
					IManhuaData.mHomeRecentList = new ArrayList<CartoonItem>();
				}
				try {
					for(int i=0;i<returnObj.length();i++){
			    		// A missing or mistyped field throws, which is caught below. Items parsed
			    		// before it stay in the list, and the exception message is posted instead
			    		// of success.
			    		JSONObject jsonobj=returnObj.getJSONObject(i);
			    		CartoonItem bookItem=new CartoonItem();
						bookItem.setId(jsonobj.getInt("id"));
						bookItem.setTitle(jsonobj.getString("title"));
						bookItem.setLitpic(jsonobj.getString("litpic"));			
						bookItem.setWriter(jsonobj.getString("writer"));
						bookItem.setLastchapter(jsonobj.getString("lastchapter"));
						bookItem.setClick(jsonobj.getInt("click"));
						bookItem.setStatus(jsonobj.getString("status"));
						bookItem.setStar(jsonobj.getInt("star"));
						IManhuaData.mHomeRecentList.add(bookItem);
						// Read from every element, so the last one's value wins; an empty array
						// leaves totlePages unchanged.
						totlePages = jsonobj.getInt("totalPage");
					}
					// Pull view updates are posted to mHandler. The adapter hears of the changed list
					// below, in this same callback, so no scroll in between asks for rows now gone.
					mHandler.sendEmptyMessage(LOAD_DATA_SUCCESS);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(LOAD_DATA_EXCEPTION);
				}
				// Also runs after a caught exception, so partly parsed items still appear.
				mAdapter.notifyDataSetChanged();
			}
			@Override
			public void onFailure(Throwable e) {
				//加载失败
				mHandler.sendEmptyMessage(LOAD_DATA_FAILURE);
			}
		});
	}
	
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullToRefreshView.setLastUpdatedLabel(text);
	}

	/**
	 * Zero maps to an empty label; setLastUpdateTime always passes the current time.
	 */
	private String formatDateTime(long time) {
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}
	
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
	 * messages are handled there.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case LOAD_DATA_SUCCESS:
				Helper.hideView(mLyLoading);
				mAdapter.notifyDataSetChanged();
				if(isAdd){
					mPullToRefreshView.onPullUpRefreshComplete();
		    	}else{
		    		mPullToRefreshView.onPullDownRefreshComplete();
		    	}
				
		    	// With totlePages 3: current_page 1 gives 1 < 2, so more data is available;
		    	// current_page 2 gives 2 < 2 false, so the footer shows the end.
		    	if(current_page<totlePages -1){
		    		mPullToRefreshView.setHasMoreData(true);
		    	}else{
		    		mPullToRefreshView.setHasMoreData(false);
		    	}
				
		    	setLastUpdateTime();
				break;
			case LOAD_DATA_EXCEPTION:
			case LOAD_DATA_FAILURE:
				Helper.hideView(mLyLoading);
				// A failed append keeps the rows already shown, and the next pull-up asks for the
				// same page again. Only a failed first-page load reveals the no-data panel with its
				// reload button.
				if(isAdd){
					current_page = current_page-1;
					mPullToRefreshView.onPullUpRefreshComplete();
		    	}else{
		    		mPullToRefreshView.onPullDownRefreshComplete();
		    		Helper.showView(mLyNodata);
		    	}
				break;

			default:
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
		// Paired with onPageStart in onResume under the same page name, so the analytics timing
		// covers the resumed period.
		MobclickAgent.onPageEnd(mPageName);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
	}
	/**
	 * Holds no copy of the data and reads the shared list on every call, so any change to that
	 * list must be followed by notifyDataSetChanged.
	 */
	class RecentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return IManhuaData.mHomeRecentList.size();
		}

		@Override
		public Object getItem(int position) {
			return IManhuaData.mHomeRecentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			// A row is inflated once and its child views are cached in the tag; recycled rows
			// reuse the holder and only rebind data.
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
			
			final CartoonItem item = IManhuaData.mHomeRecentList.get(position);
			final ViewHolder itemHolder = holder;
			// The cover URL is the image host plus litpic. Setting the placeholder when loading
			// starts keeps a recycled row from showing the previous item's cover.
			ImageManager.displayImage("http://img.comics.example/" + item.getLitpic(), holder.sItemIcon,new SimpleImageLoadingListener() {
						
				   @Override
				   public void onLoadingStarted(String imageUri, View view) {
					   itemHolder.sItemIcon.setImageResource(R.drawable.cover2);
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
				}
			);
			
			holder.sItemTitle.setText(item.getTitle());
			holder.sItemAuthor.setText(item.getWriter());
			holder.sItemRateBar.setMax(5);
			// Integer division drops the remainder before the rating is set, so a star value of 7
			// gives a rating of 3.
			holder.sItemRateBar.setRating(item.getStar()/2);
			holder.sItemLastUP.setText("更新到"+item.getLastchapter());
			
			// Set on every bind so that a recycled row opens the item now at its position, passing
			// that item's id as "cid".
			convertView.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(mContext, CartoonDetailActivity.class);
					it.putExtra("cid", item.getId());
					startActivity(it);
				}
			});
			return convertView;
		}

		/**
		 * Caches one row's child views so that getView avoids repeated findViewById calls.
		 */
		class ViewHolder {
			public ImageView sItemIcon;
			public TextView sItemTitle,sItemAuthor,sItemLastUP;
			public RatingBar sItemRateBar;
		}

	}
	
}
