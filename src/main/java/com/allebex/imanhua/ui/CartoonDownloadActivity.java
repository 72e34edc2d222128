/*
 * Lets the user pick chapters of one comic and hands them to the download service. onCreate reads
 * the chapter list, title, comic id and cover from the intent, then finds views, builds the grid
 * adapter and sets listeners, in that order. Grid taps and the select-all button edit the shared
 * mSelects list, and each change updates the count label and turns the confirm button on or off.
 * Confirm checks the network and the mobile-data setting, and may ask first on mobile data.
 * download then records new chapters in the database and either passes them to the running service
 * or starts it.
 */
package com.allebex.imanhua.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.allebex.imanhua.AsyncRequest;
import com.allebex.imanhua.BaseActivity;
import com.allebex.imanhua.Constants;
import com.allebex.imanhua.IManhuaApplication;
import com.allebex.imanhua.R;
import com.allebex.imanhua.models.CartoonChapterItem;
import com.allebex.imanhua.models.ChapterItem;
import com.allebex.imanhua.service.DownloadService;
import com.allebex.imanhua.tools.DatabaseManager;
import com.allebex.imanhua.tools.Helper;
import com.allebex.imanhua.widget.DialogAlert;

import java.util.ArrayList;

/**
 * 章节下载选择页
 */
public class CartoonDownloadActivity extends BaseActivity {

	private LinearLayout mLyBack;// 返回
	private TextView mTvTitle;//标题栏
	/**
	 * Chapters received from the intent. The grid shows them in this order, and select-all
	 * compares the selection's size against this list's size.
	 */
	private ArrayList<CartoonChapterItem> mCartoonChapterItemList;
	private ArrayList<ChapterItem> mChapterItems;
	private DatabaseManager mDatabaseManager;
	/**
	 * Comic id from the intent. It is stored with each download record and sent to the service.
	 */
	private int cid;

	private Button mBtnSelectStatus;//全选按钮
	private TextView mTvDownloadTips;// 多选文字提示
	private Button mBtnComfirmDownload;//确认下载
	private GridView mGridView;//章节容器

	private IManhuaApplication app;
	private AsyncRequest mAsyncRequest;
	private String title;
	private String litpic;
	//数据加载
	private static final int LOAD_DATA_SUCCESS = 0;
	private static final int LOAD_DATA_EXCEPTION = 1;
	private static final int LOAD_DATA_FAILURE = 2;
	private ChapterButtonAdapter adapter;
	/**
	 * Chapters chosen for download. It holds the same objects as mCartoonChapterItemList, and
	 * contains/remove decide membership through CartoonChapterItem's equals.
	 */
	private ArrayList<CartoonChapterItem> mSelects  = new ArrayList<CartoonChapterItem>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_cartoon_download_activity);

		app = (IManhuaApplication) getApplication();
		Bundle bundle = this.getIntent().getExtras();
		// The launching intent must carry these extras; without a bundle this line throws.
		mCartoonChapterItemList = bundle.getParcelableArrayList("cartoonChapterItemList");
		title = bundle.getString("title");
		cid = bundle.getInt("cid");
		litpic = bundle.getString("litpic");

		// init needs the views found here, and setListener's handlers call download and the
		// adapter, which init sets up.
		findViewById();
		init();
		setListener();
	}

	@Override
	protected void findViewById() {
		mLyBack = (LinearLayout) findViewById(R.id.ly_back);
		mTvTitle = (TextView) findViewById(R.id.tv_title);

		mTvDownloadTips = (TextView) findViewById(R.id.tvDownloadTips);
		mBtnComfirmDownload = (Button) findViewById(R.id.btnComfirmDownload);
		mBtnSelectStatus =  (Button) findViewById(R.id.btnSelectStatus);
		mGridView = (GridView) findViewById(R.id.gy_chapter_buttons_container);
	}

	@Override
	protected void setListener() {

		mLyBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mBtnSelectStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Select-all when anything is unselected, otherwise clear. Select-all adds every
				// chapter, including finished ones that cannot be tapped one by one.
				if(mSelects.size() < mCartoonChapterItemList.size()){
					mSelects.clear();
					//全选
					for(CartoonChapterItem chapterItem : mCartoonChapterItemList){
						mSelects.add(chapterItem);
					}
					mBtnSelectStatus.setText(R.string.cancel);
					// The label shows the count followed by the item suffix, e.g. "12项" for twelve
					// chapters.
					mTvDownloadTips.setText(mSelects.size()+"项");
					mBtnComfirmDownload.setTextColor(getResources().getColorStateList(R.drawable.common_btn_green_text_color));
					mBtnComfirmDownload.setClickable(true);
				}else{
					mSelects.clear();
					mBtnSelectStatus.setText(R.string.all_select);
					mTvDownloadTips.setText(R.string.cartoonDownloadTips);
					mBtnComfirmDownload.setTextColor(getResources().getColor(R.color.bar_btn_text_color));
					mBtnComfirmDownload.setClickable(false);
				}
				// Redraws the grid so each button's style matches the new selection.
				adapter.notifyDataSetChanged();
			}
		});
		mBtnComfirmDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When this setting is on, the download starts on any connection without asking.
				boolean mobNetworkDownload = IManhuaApplication.imanhuaSetting.isMobNetworkDownload();
				// With no connection the tap simply does nothing and shows no message.
				if (!Helper.isNetworkAvailable(CartoonDownloadActivity.this)) { return;}
				if (mobNetworkDownload) {
					download();
					return;
				}
				// On mobile data with the setting off, the user must confirm first. On any other
				// connection the download starts at once.
				if (Helper.is3G(CartoonDownloadActivity.this)) {
					DialogAlert.Builder builder = new DialogAlert.Builder(CartoonDownloadActivity.this);
					builder.setTitle(getString(R.string.dlAlertTipTitle));
					builder.setMessage(getString(R.string.dlFlowTip));
					builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							download();
						}
					});
					builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				} else {
					download();
				}
			}
		});
	}

	/**
	 * For each selected chapter not yet in the download info table, inserts a record and collects
	 * the chapter's index. Chapters already recorded are skipped, so chaps can be empty. Nothing
	 * happens on an empty selection, which the disabled confirm button already prevents.
	 */
	private void download() {
		if (Helper.isNetworkAvailable(this)) {
		if (mSelects.size() > 0) {
				ArrayList<Integer> chaps = new ArrayList<Integer>();
				for(CartoonChapterItem mCartoonChapterItem : mSelects){
					if(!mDatabaseManager.hasDownloadInfo(cid, mCartoonChapterItem.getIndex())){
						// The whole list's size is stored as the comic's chapter count.
						mDatabaseManager.insertDownloadInfo(cid, title, litpic, mCartoonChapterItemList.size(), mCartoonChapterItem);
						chaps.add(mCartoonChapterItem.getIndex());
					}
				}
			   // The service is found by its class name as a string, so this text must follow any
			   // rename or move of DownloadService.
			   if(Helper.isServiceRunning(CartoonDownloadActivity.this, "com.allebex.imanhua.service.DownloadService")){
				   int status = DownloadService.status;
				   Log.e("status",status+"");
				   // When the service reports DOWNLOADING, its running thread takes the new
				   // chapters directly. Otherwise the broadcast sends cid with chapter -1.
				   if(status == Constants.DOWNLOAD_STATE_DOWNLOADING){//直接把task添加进DownloadService
					   Log.e("add","add|");
					   // The running thread gets only the newly recorded chapter indexes, which
					   // may be none.
					   DownloadService.mDownloadThread.add(cid, chaps);
				   }else{
					   Log.e("android.basic.notification.download.download","android.basic.notification.download.download");
					   // Only receivers registered for this exact action string get it. Chapter -1
					   // means no single chapter is named.
					   Intent intent = new Intent().setAction("android.basic.notification.download.download");
					   Bundle bundle = new Bundle();
					   bundle.putInt("cid", cid);
					   bundle.putInt("chapter", -1);
					   intent.putExtras(bundle);
					   sendBroadcast(intent);
				   }
		    	   showShortToast(R.string.detailDlAddTadkTips);
		      }else{
	    	      // When the service isn't running, it is started with the same cid and chapter -1
	    	      // as the broadcast.
	    	      Intent intent = new Intent(CartoonDownloadActivity.this, DownloadService.class);
	    	      intent.putExtra("cid", cid);
	    	      intent.putExtra("chapter", -1);
	    	      startService(intent);
	    	      showShortToast(R.string.detailDlAddTadkTips);
		      }
		      // The page closes after the request even when every selected chapter was already
		      // recorded.
		      finish();
		    }
		} else {
			showShortToast(R.string.network_noconnect);
		}
	}

	@Override
	protected void init() {
		mDatabaseManager = DatabaseManager.getInstance(CartoonDownloadActivity.this);
		mAsyncRequest = new AsyncRequest();
		mTvTitle.setText(title);//设置标题

        //初始化按钮
		adapter = new ChapterButtonAdapter(this);
		mGridView.setAdapter(adapter);
	}

	/**
	 * Selected buttons are green with emphasis text, and others are white with black text. getView
	 * and the tap handler both use this, so a button looks the same however it was drawn.
	 */
	private void setButtonStyle(Button view, boolean check) {
		if (check) {
			view.setBackgroundResource(R.drawable.common_btn_green);
			view.setTextColor(getResources().getColor(R.color.emphasizeBtnText));
		} else {
			view.setBackgroundResource(R.drawable.common_btn_white);
			view.setTextColor(getResources().getColor(R.color.text_color_black));
		}
	}

	/**
	 * Shows one button per chapter, reading the activity's chapter list and mSelects directly, so
	 * notifyDataSetChanged is enough to show a new selection.
	 */
	private class ChapterButtonAdapter extends BaseAdapter {
		private Context mContext;
		public ChapterButtonAdapter(Context context) {
			this.mContext = context;
		}
		
		@Override
		public int getCount() {
			return mCartoonChapterItemList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCartoonChapterItemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A row is inflated and its button cached in a ViewHolder only when the grid gives no
			// view to reuse.
			if (null == convertView) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(this.mContext)
						.inflate(R.layout.item_cartoon_chapter, null);
				holder.buttonChapter = (Button) convertView
							.findViewById(R.id.btn_chapter);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final CartoonChapterItem mCartoonChapterItem = mCartoonChapterItemList.get(position);

			if (mCartoonChapterItem != null) {
				if (mSelects.contains(mCartoonChapterItem)) {
					setButtonStyle(holder.buttonChapter, true);
				} else {
					setButtonStyle(holder.buttonChapter, false);
				}
			}
			holder.buttonChapter.setText(String.valueOf(mCartoonChapterItem.getTitle()));
			// Finished chapters are shown grey and cannot be tapped.
			if (mCartoonChapterItem.getStatus() == Constants.DOWNLOAD_STATE_FINISH) {//状态为4时置灰不可选
				holder.buttonChapter.setBackgroundResource(R.drawable.drawable_common_btn_grey);
				// setClickable(false) also blocks any click listener a reused button still holds
				// from an earlier row.
				holder.buttonChapter.setClickable(false);
			} else {
				// A new listener is set each time the row is drawn and captures this row's
				// chapter, so a reused button acts on its current chapter. Setting a listener also
				// makes the button clickable again after a grey row.
				holder.buttonChapter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mSelects.contains(mCartoonChapterItem)){
							//移除
							mSelects.remove(mCartoonChapterItem);
							setButtonStyle((Button)v, false);
						}else{
							//添加
							mSelects.add(mCartoonChapterItem);
							setButtonStyle((Button)v, true);
						}
						// Keeps the label and confirm button in step with the selection after each
						// tap, the same way the select-all handler does.
						if(mSelects.size() == 0){
							mTvDownloadTips.setText(R.string.cartoonDownloadTips);
							mBtnComfirmDownload.setTextColor(getResources().getColor(R.color.bar_btn_text_color));
							mBtnComfirmDownload.setClickable(false);
						}else{
							mTvDownloadTips.setText(mSelects.size()+"项");
							mBtnComfirmDownload.setTextColor(getResources().getColorStateList(R.drawable.common_btn_green_text_color));
							mBtnComfirmDownload.setClickable(true);
						}
					}
				});
	    	}
			return convertView;
		}
     
		/**
		 * Holds the chapter button found once for each inflated row.
		 */
		class ViewHolder {
			Button buttonChapter;
		}
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so the analytics session covers only the time this page is in the
		// foreground.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
