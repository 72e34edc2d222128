/*
 * Shows the comic download list from DatabaseManager under a header with the overall state and one
 * pause/resume-all button. init builds the header and the adapter from the database list. After
 * that, DownloadReceiver swaps in new lists and updates the header from broadcasts, and onResume
 * reloads the list from the database. The header button, download, pause and the per-row pause
 * reach DownloadService in one of two ways: they start it with extras when it is not running, or
 * they broadcast an action carrying the same cid and chapter values when it is. Each row's menu
 * opens chapter management, deletes a finished comic's files and rows, or pauses that one comic by
 * its cid.
 */
package com.allebex.imanhua.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allebex.imanhua.BaseActivity;
import com.allebex.imanhua.Constants;
import com.allebex.imanhua.R;
import com.allebex.imanhua.models.DownloadInfoItem;
import com.allebex.imanhua.service.DownloadService;
import com.allebex.imanhua.tools.DatabaseManager;
import com.allebex.imanhua.tools.FileHelper;
import com.allebex.imanhua.tools.Helper;
import com.allebex.imanhua.tools.ImageManager;
import com.allebex.imanhua.widget.CustomDialog;

import java.io.File;
import java.util.List;

/**
 * Lists downloaded comics from the database and keeps a header showing the overall state. Item
 * status codes are the Constants.DOWNLOAD_STATE_* values, and INIT counts as paused like PAUSE.
 */
public class DownloadManagerActivity extends BaseActivity {
	private LinearLayout mLyBack;
	private TextView mTvGlobalInfo;
	private ImageButton mIbGlobalControBtn;
	private ListView mLvDlList;
	private LinearLayout mLyEmptyTips;
	private RelativeLayout dlTopBar;
	
	private DatabaseManager mDatabaseManager;
	/**
	 * The adapter reads this field on every call, so assigning a new list here (init, onResume,
	 * DownloadReceiver) takes effect as soon as notifyDataSetChanged runs.
	 */
	private List<DownloadInfoItem> mDownloadInfoGroups;
	/**
	 * Created only when init finds items, which is why the later refreshes check it for null.
	 */
	private DownloadManagerAdapter adapter;
	
	private DownloadReceiver receiver;
	/**
	 * The last dialog built by showMenu; its item listener dismisses through this field, which is
	 * assigned at create, before the dialog can be shown or clicked.
	 */
	private CustomDialog dialog;
	
	/**
	 * These mirror the header state, but the header button chooses its branch from
	 * DownloadService.status, not from isPause.
	 */
	private boolean isAllFinish = false;
	private boolean isPause = true;
	/**
	 * Last status seen, taken either from DownloadService.status on a click or from a status
	 * broadcast.
	 */
	private int status;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_download_manager_activity);
		
		// Registered before the views are filled and unregistered in onDestroy, so broadcasts
		// update the list and header for the activity's whole life.
		receiver = new DownloadReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.DOWNLOAD_RECEIVER");	
		registerReceiver(receiver, filter);
		
		// Views must be bound first, because init writes the header and list into them.
		findViewById();
		init();
		setListener();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void findViewById() {
		mLyBack = (LinearLayout) findViewById(R.id.ly_back);
		mTvGlobalInfo = (TextView) findViewById(R.id.globalInfo);
		this.mIbGlobalControBtn = (ImageButton) this
				.findViewById(R.id.globalControBtn);
		this.mLvDlList = (ListView) this.findViewById(R.id.dlList);
		this.mLyEmptyTips = (LinearLayout) this.findViewById(R.id.emptyTips);
		this.dlTopBar = (RelativeLayout) this.findViewById(R.id.dlTopBar);
	}

	@Override
	protected void setListener() {
		mLyBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mIbGlobalControBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the service's static status at click time. PAUSE takes the resume path and
				// any other value pauses.
				status = DownloadService.status;
				if (status == Constants.DOWNLOAD_STATE_PAUSE) {
					// 如果当前未联网
					if (!Helper
							.isNetworkAvailable(DownloadManagerActivity.this)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								DownloadManagerActivity.this);
						builder.setMessage(getResources().getString(
								R.string.network_noconnect));
						builder.setCancelable(false);
						builder.setPositiveButton(getResources().getString(
								R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										Settings.ACTION_DATA_ROAMING_SETTINGS);
								startActivity(intent);
							}
						});
						builder.setNegativeButton(
								DownloadManagerActivity.this.getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.show();
					} else if (Helper
							.is3G(DownloadManagerActivity.this)) { // 如果是通过3G联网的话
						AlertDialog.Builder builder = new AlertDialog.Builder(
								DownloadManagerActivity.this);
						builder.setMessage(getResources().getString(
								R.string.network_noconnect));
						builder.setCancelable(false);
						builder.setPositiveButton(getResources().getString(
								R.string.networkBtnYes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								download();
							}
						});
						builder.setNegativeButton(
								DownloadManagerActivity.this.getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.show();
					} else {
						download();
					}
				} else {
					// Any status other than PAUSE, INIT included, takes the pause-all path.
					pause();
				}
			}
		});
	}

	@Override
	protected void init() {
		// 获取下载列表
		mDatabaseManager = DatabaseManager.getInstance(this);
		mDownloadInfoGroups = mDatabaseManager.getDownloadInfoGroups();

		if (mDownloadInfoGroups != null && mDownloadInfoGroups.size() > 0) {// 如果下载列表不为空
			Helper.showView(dlTopBar);
			// The first item that is PAUSE or INIT, or DOWNLOADING or WAITING, decides the header
			// and ends the loop. Only when no item matches does isAllFinish stay true. For example,
			// statuses [FINISH, PAUSE] show paused, and [FINISH, FINISH] show complete with the
			// button hidden.
			for (DownloadInfoItem i : mDownloadInfoGroups) {
				if (i.getStatus() == Constants.DOWNLOAD_STATE_PAUSE
						|| i.getStatus() == Constants.DOWNLOAD_STATE_INIT) {
					isPause = true;
					isAllFinish = false;
					break;
				} else if (i.getStatus() == Constants.DOWNLOAD_STATE_DOWNLOADING
						|| i.getStatus() == Constants.DOWNLOAD_STATE_WAITING) {
					isPause = false;
					isAllFinish = false;
					break;
				} else {
					isAllFinish = true;
				}
			}
			
			if (isAllFinish) {
				mTvGlobalInfo.setText(R.string.dlMarComplete);
				Helper.hideView(mIbGlobalControBtn);
			}else {
				if (isPause) {
					mTvGlobalInfo.setText(R.string.dlMarPaused);
					mIbGlobalControBtn.setImageResource(R.drawable.dl_resume_s);
				}else {
					mTvGlobalInfo.setText(R.string.dlMarDownloading);
					mIbGlobalControBtn.setImageResource(R.drawable.dl_paused);
				}
				Helper.showView(mIbGlobalControBtn);
			}
			
			// One adapter instance serves every later refresh because it reads the outer list
			// field.
			adapter = new DownloadManagerAdapter(DownloadManagerActivity.this);
			mLvDlList.setAdapter(adapter);
		} else {
			// With a null or empty list no adapter is created, so later refreshes only replace the
			// list reference.
			Helper.hideView(dlTopBar);
			mTvGlobalInfo.setText("");
			mLyEmptyTips.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 所有的开始下载
	 */
	private void download(){
		// 获取所有下载列表的操作
		// 如果这时没有下载操作 则启动下载
		if (!Helper.isServiceRunning(this,
				"com.allebex.imanhua.service.DownloadService")) {
			// Service not running: start it with cid and chapter set to -1 in the intent extras.
			Intent intent = new Intent(DownloadManagerActivity.this,
					DownloadService.class);
			intent.putExtra("cid", -1);
			intent.putExtra("chapter", -1);
			startService(intent);
		} else {
			// Service already running: the same values go out as a broadcast on the download
			// action instead of a second start.
			Intent download = new Intent()
					.setAction("android.basic.notification.download.download");
			Bundle bundle = new Bundle();
			bundle.putInt("cid", -1);
			bundle.putInt("chapter", -1);
			download.putExtras(bundle);
			sendBroadcast(download);
		}
		// The header text and icon are not touched here; they change only when a status broadcast
		// arrives.
		isPause = false;
	}
	
	/**
	 * 所有的暂停下载
	 */
	private void pause(){
		if (!Helper.isServiceRunning(DownloadManagerActivity.this,
				"com.allebex.imanhua.service.DownloadService")) {
			Intent intent = new Intent(DownloadManagerActivity.this,
					DownloadService.class);
			intent.putExtra("cid", -1);
			intent.putExtra("chapter", -1);
			// A started service learns about the pause from this extra, while the broadcast path
			// signals it through its action name.
			intent.putExtra("pause", true);
			startService(intent);
		} else {
			Intent pause = new Intent()
					.setAction("android.basic.notification.download.pause");
			Bundle bundle = new Bundle();
			bundle.putInt("cid", -1);
			bundle.putInt("chapter", -1);
			pause.putExtras(bundle);
			sendBroadcast(pause);
		}
		isPause = true;
	}
		
	/**
	 * Caches one row's views in the row's tag so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		ImageView itemCover;
		TextView itemTitle;
		TextView itemTips;
		Button itemMenuBtn;
	}
	
	public class DownloadManagerAdapter extends BaseAdapter {
		private Context mContext;
		
		public DownloadManagerAdapter(Context context) {
			mContext = context;
		}
		
		@Override
		public int getCount() {
			return mDownloadInfoGroups.size();
		}

		@Override
		public Object getItem(int position) {
			return mDownloadInfoGroups.get(position);
		}

		@Override
		public long getItemId(int postion) {
			// The position is used as the id, so ids shift when an item is deleted.
			return postion;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row inflates the layout and caches its views, and a recycled row reuses the
			// cached holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_download_manager, null);
				holder.itemCover = (ImageView) convertView
						.findViewById(R.id.fItemIcon);
				holder.itemTitle = (TextView) convertView
						.findViewById(R.id.fItemTitle);
				holder.itemTips = (TextView) convertView
						.findViewById(R.id.fItemDownloadTips);
				holder.itemMenuBtn = (Button) convertView
						.findViewById(R.id.fItemMenuBtn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final DownloadInfoItem item = mDownloadInfoGroups.get(position);

			ImageManager.displayImage(
					"http://img.comics.example/" + item.getLitpic(), holder.itemCover);

			holder.itemTitle.setText(item.getTitle());
			// The layout's colour, as a recycled row may still be red from a downloading item.
			holder.itemTips.setTextColor(0xFF666666);
			// 如果所有分集下载完成
			if (item.getStatus() == Constants.DOWNLOAD_STATE_FINISH) {
				String sFormat = getResources().getString(
						R.string.dlMarProgFinish);
				// For example, an item with count 12 puts 12 into the dlMarProgFinish format.
				String sFinalTip = String.format(sFormat, item.getCount());
				holder.itemTips.setText(sFinalTip);
			} else if (item.getStatus() == Constants.DOWNLOAD_STATE_DOWNLOADING) {
				String sFormat = getResources().getString(
						R.string.dlMarDownloading);
				// For example, cname "Ch 5" with pos 3 and total 10 gives the downloading label
				// followed by " Ch 5 3/10", shown in red.
				String sFinalTip = sFormat + " " + item.getCname()
						+ " " + item.getPos() + "/" + item.getTotal();
				holder.itemTips.setTextColor(mContext.getResources().getColor(
						R.color.text_color_red));
				holder.itemTips.setText(sFinalTip);
			} else if (item.getStatus() == Constants.DOWNLOAD_STATE_PAUSE
					|| item.getStatus() == Constants.DOWNLOAD_STATE_INIT) {
				holder.itemTips.setText(R.string.dlMarPaused);
			} else if (item.getStatus() == Constants.DOWNLOAD_STATE_WAITING) {
				holder.itemTips.setText(R.string.dlMarWaiting);
			}
			
			// Listeners are set again on every bind because a recycled row must act on the item it
			// now shows, captured here as final.
			holder.itemMenuBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMenu(item);
				}
			});
			
			// A row click opens DownloadActivity with the same cid, status and title extras as the
			// menu's first option.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e("cccccc", "ccccc");
					Intent intent = new Intent(
							DownloadManagerActivity.this,
							DownloadActivity.class);
					intent.putExtra("cid", item.getCid());
					intent.putExtra("status", item.getStatus());
					intent.putExtra("title", item.getTitle());
					startActivity(intent);
				}
			});

			return convertView;
		}
	}
	
	/**
	 * 显示弹出菜单
	 */
	private void showMenu(final DownloadInfoItem item) {
		String[] sub_items;
		// Finished comics get delete as the second option and all others get pause; the listener
		// below dispatches by comparing label text, so the labels here and there must match.
		if (item.getStatus() == Constants.DOWNLOAD_STATE_FINISH) {
			sub_items = new String[] { "章节管理", "删除" };
		} else {
			sub_items = new String[] { "章节管理", "暂停" };
		}
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(item.getTitle());
		final String[] ss = sub_items;
		builder.setItems(sub_items, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Refers to the field set at create below, not to a parameter.
				dialog.dismiss();
				if (ss[position].equals("章节管理")) {
					Intent intent = new Intent(
							DownloadManagerActivity.this,
							DownloadActivity.class);
					intent.putExtra("cid", item.getCid());
					intent.putExtra("status", item.getStatus());
					intent.putExtra("title", item.getTitle());
					startActivity(intent);
				}
				
				if (ss[position].equals("删除")) {
					// The comic's files sit in a folder named by its cid under the download dir;
					// the folder, the task rows and the info row are all removed.
					File cidRootPath = new File(FileHelper.getDownloadDir(),
							String.valueOf(item.getCid()));
					Helper.delFolder(cidRootPath.getAbsolutePath());

					mDatabaseManager.delectDownloadTasksByCid(item.getCid());
					mDatabaseManager.delectDownloadInfoByCid(item.getCid());
					// Removes the item from the shown list and refreshes; once the list is empty,
					// the view switches to the same empty state that init uses.
					mDownloadInfoGroups.remove(item);
					adapter.notifyDataSetChanged();
					if (mDownloadInfoGroups == null
							|| mDownloadInfoGroups.size() == 0) {
						Helper.hideView(dlTopBar);
						mTvGlobalInfo.setText("");
						mLyEmptyTips.setVisibility(View.VISIBLE);
					}
				}

				if (ss[position].equals("暂停")) { // 通过通知来发送数据
					// Pauses this comic only: the same two routes as pause(), but with the item's
					// cid, and the header is left to the status broadcast.
					if (!Helper
							.isServiceRunning(DownloadManagerActivity.this,
									"com.allebex.imanhua.service.DownloadService")) {
						Intent intent = new Intent(
								DownloadManagerActivity.this,
								DownloadService.class);
						intent.putExtra("cid", item.getCid());
						intent.putExtra("chapter", -1);
						intent.putExtra("pause", true);
						startService(intent);
					} else {
						Intent pause = new Intent()
								.setAction("android.basic.notification.download.pause");
						Bundle bundle = new Bundle();
						bundle.putInt("cid", item.getCid());
						bundle.putInt("chapter", -1);
						pause.putExtras(bundle);
						sendBroadcast(pause);
					}
				}
			}
		});
		builder.setPositiveButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/** 
	 * 下载动作的广播接收
	 **/
	private class DownloadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 这个地方必须先获取包裹
			Bundle bundle = intent.getExtras();
			
			// 更新列表
			if (bundle.containsKey("groups")) {
				// Replaces the list reference as a whole; the adapter picks up the new list on
				// notify.
				mDownloadInfoGroups = bundle.getParcelableArrayList("groups");
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			
			// 更新状态
			if (bundle.containsKey("status")) {
				status = bundle.getInt("status");
				// Only FINISH, PAUSE and DOWNLOADING change the header. Any other value is stored in
				// status but leaves the display as it was. PAUSE and DOWNLOADING show the
				// pause/resume-all button again.
				if (status == Constants.DOWNLOAD_STATE_FINISH) {
					isAllFinish = true;
					mTvGlobalInfo.setText(R.string.dlMarComplete);
					Helper.hideView(mIbGlobalControBtn);
				} else if(status == Constants.DOWNLOAD_STATE_PAUSE) {
					isPause = true;
					mTvGlobalInfo.setText(R.string.dlMarPaused);
					mIbGlobalControBtn.setImageResource(R.drawable.dl_resume_s);
					Helper.showView(mIbGlobalControBtn);
				}else if(status == Constants.DOWNLOAD_STATE_DOWNLOADING) {
					isPause = false;
					mTvGlobalInfo.setText(R.string.dlMarDownloading);
					mIbGlobalControBtn.setImageResource(R.drawable.dl_paused);
					Helper.showView(mIbGlobalControBtn);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(receiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads from the database on every resume, including the first one right after onCreate;
		// the header is not recomputed here.
		mDownloadInfoGroups = mDatabaseManager.getDownloadInfoGroups();
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}
	
	public void onPause() {
		super.onPause();
	};
}
