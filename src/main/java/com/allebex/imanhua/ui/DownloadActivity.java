/*
 * Shows the chapters of one comic, chosen by the "cid" intent extra, that are downloaded or
 * queued, and lets the user pause, resume, read or delete them. onCreate registers a receiver for
 * download-state broadcasts, reads the extras and the service's static status, then calls
 * findViewById, init and setListener in that order. The chapter list, the selection set, the edit
 * flag and the combined status are fields shared by the button listeners, the list adapter and the
 * receiver. Commands reach DownloadService as a broadcast when it is running, or as a startService
 * intent when it is not.
 */
package com.allebex.imanhua.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allebex.imanhua.BaseActivity;
import com.allebex.imanhua.Constants;
import com.allebex.imanhua.IManhuaApplication;
import com.allebex.imanhua.R;
import com.allebex.imanhua.models.DownloadInfoItem;
import com.allebex.imanhua.service.DownloadService;
import com.allebex.imanhua.tools.DatabaseManager;
import com.allebex.imanhua.tools.FileHelper;
import com.allebex.imanhua.tools.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The three setup hooks called from onCreate are overrides from BaseActivity; each is filled in
 * here for this screen.
 */
public class DownloadActivity extends BaseActivity
{
    /**
     * Set in init. The delete handler uses it to remove the task and info rows of each deleted
     * chapter.
     */
    private DatabaseManager mDatabaseManager;

    /**
     * Chapter rows for this comic. They are loaded from the database in init and replaced whole by
     * the receiver when a broadcast carries this comic's infos. The adapter, select-all and delete
     * all read this same field, so every replacement needs a notifyDataSetChanged before the list
     * shows it.
     */
    private ArrayList<DownloadInfoItem> mDownloadInfoItems;

    private LinearLayout mLyBack;

    /**
     * mDownloadMarChapter and downloadMarChapter2 both open the comic's detail screen, and the
     * second one is shown only while the list is empty. mDownloadMarComBtn is the pause-all or
     * resume-all toggle for the whole comic.
     */
    private Button mDownloadMarEdit, mDownloadMarDel, mDownloadMarSelAll, mDownloadMarChapter, downloadMarChapter2, mDownloadMarComBtn;

    /**
     * True while the list is in edit mode. The adapter reads it to show or hide each row's
     * checkbox, and the edit button flips it.
     */
    private boolean isEditPressed = false;

    private TextView mTitleInfo;

    private ListView mListDownLoad;

    /**
     * Comic id from the "cid" extra, 0 when the extra is absent. It names the comic's download
     * folder and goes into every command sent to the service.
     */
    private int cid;
    /**
     * Combined download state, compared against the Constants.DOWNLOAD_STATE_* codes. It starts
     * from DownloadService.status, is lowered by the item statuses in init, is re-read before
     * pause/resume and delete, and is set by the receiver.
     */
    private int status;

    private String title;

    private IManhuaApplication app;

    /**
     * Registered in onCreate and unregistered in onDestroy. The two calls must stay paired,
     * because unregistering a receiver that was never registered throws.
     */
    private DownloadReceiver receiver;

    /**
     * Rows ticked in edit mode. Membership is tested with contains, remove and removeAll, so it
     * depends on how DownloadInfoItem defines equality.
     */
    private Collection<DownloadInfoItem> mSelects = new ArrayList<DownloadInfoItem>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listdownload);

        app = (IManhuaApplication) this.getApplication();

        receiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        // Only this action is received. The receiver reads the optional "infos" and "status"
        // extras from it.
        filter.addAction("android.intent.action.DOWNLOAD_RECEIVER");
        // Context.RECEIVER_NOT_EXPORTED exists from API 33 and keeps broadcasts from other apps
        // out. Older versions use the two-argument form, which has no export flag.
        if (Build.VERSION.SDK_INT >= 33)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, filter);
        }

        cid = getIntent().getIntExtra("cid", 0);
        // The service-wide status is read from a static field. init then lowers it using the
        // per-chapter statuses.
        status = DownloadService.status;
        title = getIntent().getStringExtra("title");

        // Order matters: init needs the views found here, and it creates the adapter that the
        // setListener handlers reference when clicked.
        findViewById();
        init();
        setListener();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void findViewById()
    {
        mLyBack = (LinearLayout) findViewById(R.id.ly_back);
        mDownloadMarEdit = (Button) findViewById(R.id.downloadMarEdit);
        mDownloadMarComBtn = (Button) findViewById(R.id.downloadMarComBtn);
        mDownloadMarChapter = (Button) findViewById(R.id.downloadMarChapter);
        mDownloadMarSelAll = (Button) findViewById(R.id.downloadMarSelAll);
        mDownloadMarDel = (Button) findViewById(R.id.downloadMarDel);
        mTitleInfo = (TextView) findViewById(R.id.titleInfo);
        mListDownLoad = (ListView) findViewById(R.id.listDownLoad);
        downloadMarChapter2 = (Button) findViewById(R.id.downloadMarChapter2);
    }

    @Override
    protected void setListener()
    {
        mLyBack.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        // Entering edit mode hides the chapter and pause/resume buttons and shows select-all and
        // delete; leaving reverses this. notifyDataSetChanged rebinds every row so its checkbox
        // appears or disappears.
        mDownloadMarEdit.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (!isEditPressed)
                {
                    isEditPressed = true;
                    adapter.notifyDataSetChanged();
                    mDownloadMarEdit.setText(R.string.done);
                    Helper.hideView(mDownloadMarChapter);
                    Helper.hideView(mDownloadMarComBtn);
                    Helper.showView(mDownloadMarSelAll);
                    Helper.showView(mDownloadMarDel);
                }
                else
                {
                    isEditPressed = false;
                    adapter.notifyDataSetChanged();
                    mDownloadMarEdit.setText(R.string.dlMarEdit);
                    Helper.showView(mDownloadMarChapter);
                    Helper.showView(mDownloadMarComBtn);
                    Helper.hideView(mDownloadMarSelAll);
                    Helper.hideView(mDownloadMarDel);
                }
            }
        });
        // Pause-all or resume-all for the whole comic. Unlike the per-row commands, these commands
        // carry chapter -1 instead of a single chapter number.
        mDownloadMarComBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The service's status is re-read at click time, because it may have changed since
                // init or the last broadcast.
                status = DownloadService.status;
                // Only DOWNLOADING leads to a pause. Every other state, including PAUSE, WAITING
                // and FINISH, sends a download command.
                if (status == Constants.DOWNLOAD_STATE_DOWNLOADING)
                {
                    status = Constants.DOWNLOAD_STATE_PAUSEING;

                    mDownloadMarComBtn.setText(R.string.dlMarPausing);
                    // A running service gets a broadcast. Otherwise the service is started with an
                    // intent whose "pause" extra is true.
                    if (Helper.isServiceRunning(DownloadActivity.this, "com.allebex.imanhua.service.DownloadService"))
                    {
                        Intent intent = new Intent()
                                .setAction("android.basic.notification.download.pause");
                        Bundle bundle = new Bundle();

                        bundle.putInt("cid", cid);
                        bundle.putInt("chapter", -1);
                        intent.putExtras(bundle);
                        DownloadActivity.this.sendBroadcast(intent);
                    }
                    else
                    {
                        Intent intentDownloadService = new Intent(DownloadActivity.this, DownloadService.class);
                        intentDownloadService.putExtra("cid", cid);
                        intentDownloadService.putExtra("chapter", -1);
                        intentDownloadService.putExtra("pause", true);
                        DownloadActivity.this.startService(intentDownloadService);
                    }
                }
                else
                {
                    if (Helper.isServiceRunning(DownloadActivity.this, "com.allebex.imanhua.service.DownloadService"))
                    {
                        Intent intent = new Intent()
                                .setAction("android.basic.notification.download.download");
                        Bundle bundle = new Bundle();

                        bundle.putInt("cid", cid);
                        bundle.putInt("chapter", -1);
                        intent.putExtras(bundle);
                        DownloadActivity.this.sendBroadcast(intent);
                    }
                    else
                    {
                        Intent intentDownloadService = new Intent(DownloadActivity.this, DownloadService.class);
                        intentDownloadService.putExtra("cid", cid);
                        intentDownloadService.putExtra("chapter", -1);
                        DownloadActivity.this.startService(intentDownloadService);
                    }
                    // The label is set at once, before any status broadcast arrives. The receiver
                    // later changes it to pause-all when DOWNLOADING is reported.
                    mDownloadMarComBtn.setText("准备下载");
                }
            }
        });
        // Both chapter buttons start CartoonDetailActivity with the same cid.
        mDownloadMarChapter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(DownloadActivity.this, CartoonDetailActivity.class);
                intent.putExtra("cid", cid);
                DownloadActivity.this.startActivity(intent);
            }
        });
        downloadMarChapter2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(DownloadActivity.this, CartoonDetailActivity.class);
                intent.putExtra("cid", cid);
                DownloadActivity.this.startActivity(intent);
            }
        });
        // Selects every row when fewer than all are ticked, and clears the selection otherwise.
        // Example: with 5 rows and 2 ticked, a tap selects all 5; with all 5 ticked, a tap clears
        // them.
        mDownloadMarSelAll.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mSelects.size() < mDownloadInfoItems.size())
                {
                    mSelects.clear();
                    for (DownloadInfoItem item : mDownloadInfoItems)
                    {
                        mSelects.add(item);
                    }
                    mDownloadMarSelAll.setText(R.string.cancel);
                    // Delete is emphasised only on the select-all path. Clearing leaves its colour
                    // unchanged until a checkbox changes it.
                    mDownloadMarDel.setTextColor(getResources()
                            .getColor(R.color.bar_btn_text_color_emph));
                }
                else
                {
                    mSelects.clear();
                    mDownloadMarSelAll.setText(R.string.dlMarSelAll);
                }
                // Rebinds the rows so each checkbox matches mSelects.
                adapter.notifyDataSetChanged();
            }
        });
        mDownloadMarDel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With an empty selection the tap does nothing.
                if (mSelects.size() > 0)
                {
                    status = DownloadService.status;
                    // Deletion is refused while the service reports downloading, so files are not
                    // removed under an active download. The message depends on whether every row
                    // was selected.
                    if (status != Constants.DOWNLOAD_STATE_DOWNLOADING)
                    {
                        // Each chapter's files sit under downloadDir/cid/chapter. Example: cid 12
                        // and chapter 3 delete the folder 12/3 under the download dir, then that
                        // chapter's task and info rows.
                        File cidRootPath = new File(FileHelper.getDownloadDir(), String.valueOf(cid));
                        for (DownloadInfoItem i : mSelects)
                        {
                            int chap = i.getChapter();
                            File chapterPath = new File(cidRootPath, String.valueOf(chap));
                            Helper.delFolder(chapterPath.getAbsolutePath());
                            mDatabaseManager.delectDownloadTasks(cid, chap);
                            mDatabaseManager.delectDownloadInfo(cid, chap);
                        }
                        // The comic folder is removed only when it has no entries left. listFiles
                        // returns null for a missing or unreadable folder, and then nothing more
                        // is deleted.
                        File[] subFiles = cidRootPath.listFiles();
                        if (subFiles != null && subFiles.length == 0)
                        {
                            Helper.delFolder(cidRootPath.getAbsolutePath());
                        }
                        // The deleted rows leave the list before the selection is cleared, because
                        // removeAll needs the selection.
                        mDownloadInfoItems.removeAll(mSelects);
                        mSelects.clear();
                        showShortToast("删除成功");
                        adapter.notifyDataSetChanged();
                        // With no rows left, only the chapter buttons stay visible. Otherwise the
                        // bar returns to the pause/resume layout and the edit label is reset.
                        if (mDownloadInfoItems.size() == 0)
                        {
                            Helper.showView(mDownloadMarChapter);
                            Helper.hideView(mDownloadMarComBtn);
                            Helper.showView(downloadMarChapter2);

                            Helper.hideView(mDownloadMarSelAll);
                            Helper.hideView(mDownloadMarDel);
                        }
                        else
                        {
                            mDownloadMarEdit.setText(R.string.dlMarEdit);
                            Helper.hideView(downloadMarChapter2);
                            Helper.hideView(mDownloadMarChapter);
                            Helper.showView(mDownloadMarComBtn);

                            Helper.hideView(mDownloadMarSelAll);
                            Helper.showView(mDownloadMarDel);
                        }
                    }
                    else
                    {
                        if (mSelects.size() == mDownloadInfoItems.size())
                        {
                            showShortToast(R.string.dlMarEditErr);
                        }
                        else
                        {
                            showShortToast(R.string.dlMarDelHasTask);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void init()
    {
        // Loads this comic's rows, so cid must already have been read in onCreate.
        mDatabaseManager = DatabaseManager.getInstance(this);
        mDownloadInfoItems = mDatabaseManager.getDownloadInfos(cid);
        for (DownloadInfoItem item : mDownloadInfoItems)
        {
            // Start from the service's status and lower it to the smallest item status. With the
            // codes used here, one downloading item makes the whole comic count as downloading.
            // The button hides only when every item and the service are at FINISH. Example:
            // service FINISH, items [FINISH, PAUSE] gives PAUSE, so the button reads "resume all".
            // With no items the service value is kept.
            if (status > item.getStatus())
                status = item.getStatus();
        }
        // FINISH hides the toggle, DOWNLOADING labels it pause-all, and any other combined state
        // labels it resume-all.
        if (status == Constants.DOWNLOAD_STATE_FINISH)
        {
            Helper.hideView(mDownloadMarComBtn);

        }
        else if (status == Constants.DOWNLOAD_STATE_DOWNLOADING)
        {
            mDownloadMarComBtn.setText(R.string.dlMarPauseAll);
        }
        else
        {
            mDownloadMarComBtn.setText(R.string.dlMarResumeAll);
        }

        // title comes from the "title" extra. A missing extra gives null, which a TextView shows
        // as empty text.
        mTitleInfo.setText(title);
        Helper.showView(mDownloadMarChapter);
        mDownloadMarChapter.setText(R.string.dlMarChapter);
        // The adapter is created even for an empty comic, so edit and later broadcasts find it. An
        // empty comic also shows the second chapter button.
        adapter = new DownloadItemAdapter(this);
        mListDownLoad.setAdapter(adapter);
        if (mDownloadInfoItems.size() > 0)
        {
            Helper.hideView(downloadMarChapter2);
        }
        else
        {
            Helper.showView(downloadMarChapter2);
        }
    }

    /**
     * Created in init, before any click or broadcast can use it.
     */
    private DownloadItemAdapter adapter;

    /**
     * Binds the rows of mDownloadInfoItems to listitemdownload views. It reads the activity's
     * fields directly and keeps no copy of the data.
     */
    class DownloadItemAdapter extends BaseAdapter
    {

        private Context mContext;

        public DownloadItemAdapter(Context context)
        {
            mContext = context;
        }

        @Override
        public int getCount()
        {
            // The null check keeps the count at 0 until init has loaded the list.
            return mDownloadInfoItems != null ? mDownloadInfoItems.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return mDownloadInfoItems != null ? mDownloadInfoItems.get(position) : null;
        }

        @Override
        public long getItemId(int position)
        {
            // The position serves as the id, so ids are not kept when the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // Holder pattern: inflate the row once, cache its child views in the tag, and reuse
            // them when the row is recycled.
            if (convertView == null)
            {
                holder = new ViewHolder();
                // Inflated with a null parent, so the XML root's layout params are not resolved
                // against the list.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.listitemdownload, null);
                holder.dItemInfoBox = (RelativeLayout) convertView.findViewById(R.id.dItemInfoBox);
                holder.dItemChapter = (TextView) convertView.findViewById(R.id.dItemChapter);
                holder.dItemTitle = (TextView) convertView.findViewById(R.id.dItemTitle);
                holder.dItemProg = (ProgressBar) convertView.findViewById(R.id.dItemProg);
                holder.dItemProgText = (TextView) convertView.findViewById(R.id.dItemProgText);
                holder.dItemSel = (CheckBox) convertView.findViewById(R.id.dItemSel);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every binding below is done again on each call, because a recycled row still shows
            // the previous item's values.
            final DownloadInfoItem item = mDownloadInfoItems.get(position);
            holder.dItemChapter.setText(item.getCname());
            // Progress text is "pos/total", e.g. 3/20, followed by a status word for DOWNLOADING,
            // WAITING, PAUSE and FINISH. Any other code shows only the numbers.
            String itemProgText = new StringBuilder().append(item.getPos()).append('/').append(item.getTotal()).toString();
            if (item.getStatus() == Constants.DOWNLOAD_STATE_PAUSE)
            {
                itemProgText += " " + getResources().getString(R.string.dlMarPaused);
            }
            else if (item.getStatus() == Constants.DOWNLOAD_STATE_FINISH)
            {
                itemProgText += " " + getResources().getString(R.string.dlMarComplete);
            }
            else if (item.getStatus() == Constants.DOWNLOAD_STATE_WAITING)
            {
                itemProgText += " " + getResources().getString(R.string.dlMarWaiting);
            }
            else if (item.getStatus() == Constants.DOWNLOAD_STATE_DOWNLOADING)
            {
                itemProgText += " " + getResources().getString(R.string.dlMarDownloading);
            }
            // The max is set before the progress, so the progress is not clipped to an old max.
            // Example: total 20 and pos 3 fill 3/20 of the bar.
            holder.dItemProg.setMax(item.getTotal());
            holder.dItemProg.setProgress(item.getPos());
            holder.dItemProgText.setText(itemProgText);

            // The checkbox shows only in edit mode. Its checked state is bound in both modes.
            if (isEditPressed)
            {
                holder.dItemSel.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.dItemSel.setVisibility(View.GONE);
            }

            // The recycled row's listener still belongs to its previous item, so drop it first.
            holder.dItemSel.setOnCheckedChangeListener(null);
            if (mSelects.contains(item))
            {
                holder.dItemSel.setChecked(true);
            }
            else
            {
                holder.dItemSel.setChecked(false);
            }

            // Keeps mSelects in step with the box and colours delete as emphasised while anything
            // is selected, grey otherwise. After the add the set cannot be empty, so the checked
            // branch always emphasises. The captured final item ties the listener to the row's
            // item at bind time.
            holder.dItemSel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        if (!mSelects.contains(item))
                            mSelects.add(item);
                        if (mSelects.size() > 0)
                        {
                            mDownloadMarDel.setTextColor(getResources().getColor(
                                    R.color.bar_btn_text_color_emph));
                        }
                        else
                        {
                            mDownloadMarDel.setTextColor(getResources().getColor(
                                    R.color.text_color_grey));
                        }
                    }
                    else
                    {
                        if (mSelects.contains(item))
                            mSelects.remove(item);
                        if (mSelects.size() > 0)
                        {
                            mDownloadMarDel.setTextColor(getResources().getColor(
                                    R.color.bar_btn_text_color_emph));
                        }
                        else
                        {
                            mDownloadMarDel.setTextColor(getResources().getColor(
                                    R.color.text_color_grey));
                        }
                    }
                }
            });

            // Final copy so the click listener can rewrite this row's progress text.
            final ViewHolder itemHolder = holder;

            holder.dItemInfoBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Row tap depends on status. Complete opens the reader. Waiting or downloading
                    // pauses that chapter. Anything else resumes it.
                    if (item.getStatus() == Constants.DOWNLOAD_STATE_FINISH)
                    {
                        // The reader's orientation comes from the app-wide setting. Only the exact
                        // value "portrait" selects the portrait reader; any other value, null
                        // included, gives landscape.
                        String settingRead = IManhuaApplication.imanhuaSetting.getSettingRead();
                        Intent intent = new Intent();

                        if (settingRead != null && "portrait".equals(settingRead))
                        {
                            intent.setClass(DownloadActivity.this, PortraitReaderActivity.class);
                        }
                        else
                        {
                            intent.setClass(DownloadActivity.this, LandscapeReaderActivity.class);
                        }

                        // Reading starts at page 0 of the tapped chapter, and the chapter count
                        // goes along with it.
                        intent.putExtra("cid", item.getCid());
                        intent.putExtra("readChapter", item.getChapter());
                        intent.putExtra("readPage", 0);
                        intent.putExtra("chapterCount", item.getChapterCount());
                        startActivity(intent);
                    }
                    else if (item.getStatus() == Constants.DOWNLOAD_STATE_WAITING
                            || item.getStatus() == Constants.DOWNLOAD_STATE_DOWNLOADING)
                    {
                        // Shows the pausing label at once. The row's stored status changes only
                        // when a later broadcast replaces the list.
                        itemHolder.dItemProgText.setText(new StringBuilder()
                                .append(item.getPos())
                                .append('/')
                                .append(item.getTotal())
                                .append(" ")
                                .append(getResources().getString(R.string.dlMarPausing))
                                .toString());
                        // Same broadcast-or-start choice as pause-all, but this command carries
                        // this row's chapter number.
                        if (Helper.isServiceRunning(DownloadActivity.this, "com.allebex.imanhua.service.DownloadService"))
                        {
                            Intent intent = new Intent()
                                    .setAction("android.basic.notification.download.pause");
                            Bundle bundle = new Bundle();

                            bundle.putInt("cid", cid);
                            bundle.putInt("chapter", item.getChapter());
                            intent.putExtras(bundle);
                            DownloadActivity.this.sendBroadcast(intent);
                        }
                        else
                        {
                            Intent intentDownloadService = new Intent(DownloadActivity.this, DownloadService.class);
                            intentDownloadService.putExtra("cid", cid);
                            intentDownloadService.putExtra("chapter", item.getChapter());
                            intentDownloadService.putExtra("pause", true);
                            DownloadActivity.this.startService(intentDownloadService);
                        }
                    }
                    else
                    {
                        // Resume for paused and any other states. The start-service path sets
                        // "pause" to false explicitly, and the broadcast carries it too.
                        if (Helper.isServiceRunning(DownloadActivity.this, "com.allebex.imanhua.service.DownloadService"))
                        {
                            Intent intent = new Intent()
                                    .setAction("android.basic.notification.download.download");
                            Bundle bundle = new Bundle();

                            bundle.putInt("cid", cid);
                            bundle.putInt("chapter", item.getChapter());
                            bundle.putBoolean("pause", false);
                            intent.putExtras(bundle);
                            DownloadActivity.this.sendBroadcast(intent);
                        }
                        else
                        {
                            Intent intentDownloadService = new Intent(DownloadActivity.this, DownloadService.class);
                            intentDownloadService.putExtra("cid", cid);
                            intentDownloadService.putExtra("chapter", item.getChapter());
                            intentDownloadService.putExtra("pause", false);
                            DownloadActivity.this.startService(intentDownloadService);
                        }
                    }
                }
            });
            return convertView;
        }

        /**
         * Child views of one row, cached in the row's tag by getView.
         */
        class ViewHolder
        {
            public TextView dItemChapter;

            public TextView dItemTitle;

            public ProgressBar dItemProg;

            public TextView dItemProgText;

            public RelativeLayout dItemInfoBox;

            public CheckBox dItemBtn;

            public CheckBox dItemSel;
        }

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The receiver registered in onCreate is released here, after the superclass teardown.
        unregisterReceiver(receiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * 接收下载状态更新的广播
     * 
     */
    private class DownloadReceiver extends BroadcastReceiver
    {
        /**
         * Registered without a handler, so onReceive runs on the main thread and may update views
         * directly.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras();

            // A broadcast's "infos" array replaces the list only when it holds this comic's
            // chapters. The adapter reads this field directly, so a notify is enough to show it.
            ArrayList<DownloadInfoItem> infos = bundle.getParcelableArrayList("infos");
            if (infos != null && infos.size() > 0 && infos.get(0).getCid() == cid)
                mDownloadInfoItems = infos;
            // The "status" extra is optional. Only PAUSE, DOWNLOADING and FINISH are handled, and
            // any other code leaves status and the button as they are.
            if (bundle.containsKey("status"))
            {
                if (bundle.getInt("status") == Constants.DOWNLOAD_STATE_PAUSE)
                {
                    status = Constants.DOWNLOAD_STATE_PAUSE;
                    mDownloadMarComBtn.setText(R.string.dlMarResumeAll);
                }
                // DOWNLOADING switches the button to "pause all". PAUSE switches it to "resume
                // all". FINISH only records the state.
                if (bundle.getInt("status") == Constants.DOWNLOAD_STATE_DOWNLOADING)
                {
                    status = Constants.DOWNLOAD_STATE_DOWNLOADING;
                    if (mDownloadMarComBtn.getText() != getString(R.string.dlMarPauseAll))
                    {
                        mDownloadMarComBtn.setText(R.string.dlMarPauseAll);
                    }
                }
                if (bundle.getInt("status") == Constants.DOWNLOAD_STATE_FINISH)
                {
                    status = Constants.DOWNLOAD_STATE_FINISH;
                }
            }

            // Rebinds only when rows exist. An empty list is not redrawn here.
            if (mDownloadInfoItems != null && mDownloadInfoItems.size() > 0)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
