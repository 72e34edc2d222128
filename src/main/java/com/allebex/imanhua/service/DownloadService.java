/*
 * Runs a started Android service that downloads comic picture files into per-comic, per-chapter
 * folders on a worker DownloadThread. A start command or a "download" broadcast creates the
 * thread. The thread loads chapter rows from the database and, for a chapter with no task rows
 * yet, fetches its picture list from the web (addDownloadTask). It then saves each picture with
 * downloader and broadcasts progress after every file. The static status and mDownloadThread are
 * shared with stateReceiver, which uses them to start a new thread or to retarget or pause the
 * running one; pausing works through a flag the copy loops poll and through pause() removing
 * entries from the thread's lists under its monitor.
 */
package com.allebex.imanhua.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.allebex.imanhua.AsyncRequest;
import com.allebex.imanhua.Constants;
import com.allebex.imanhua.R;
import com.allebex.imanhua.models.ChapterItem;
import com.allebex.imanhua.models.DownloadInfoItem;
import com.allebex.imanhua.models.DownloadTaskItem;
import com.allebex.imanhua.tools.DatabaseManager;
import com.allebex.imanhua.tools.FileHelper;
import com.allebex.imanhua.tools.Helper;
import com.allebex.imanhua.tools.Tools;
import com.allebex.imanhua.ui.DownloadManagerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service {
    /**
     * Shared overall state, read by the receiver to decide whether to start a new thread or steer
     * the running one. DOWNLOAD_STATE_DOWNLOADING means a pass is running, DOWNLOAD_STATE_PAUSE and
     * DOWNLOAD_STATE_FINISH come from the lowest group status, and DOWNLOAD_STATE_PAUSEING is the
     * value before any pass has run.
     */
    public static int status = Constants.DOWNLOAD_STATE_PAUSEING;
    /**
     * The one id used by showNotification and clearNotification, so each new notification replaces
     * the one before it.
     */
    private static final int NOTIFY_ID = 0;
    /**
     * Fetched in onCreate; showNotification and clearNotification look up their own manager
     * instead.
     */
    private NotificationManager mNotificationManager;
    private Notification mNotification;

    /**
     * Set to the service itself at construction and passed to the database, file helper, network
     * check and notification intent.
     */
    private Context mContext = DownloadService.this;
    private DatabaseManager mDatabaseManager;
    private AsyncRequest mAsyncRequest;
    /**
     * Working objects that addDownloadTask overwrites for each JSON element it parses.
     */
    private ChapterItem mChapterItem;

    private FileHelper mFileHelper;
    private List<String> mWebPicsList;

    private List<DownloadInfoItem> mDownloadInfoQueues;
    /**
     * Picture tasks of the chapter being processed, replaced for each chapter in run; pause()
     * prunes it from the main thread, so reads and removals happen under the thread's monitor.
     */
    private ArrayList<DownloadTaskItem> mDownloadTaskQueue;
    /**
     * Static so that stateReceiver and downloader reach the same thread; onStartCommand and the
     * receiver replace it.
     */
    public static DownloadThread mDownloadThread;

    private IService mDownloadListener;

    /**
     * Maps a status code to notification text. Codes other than DOWNLOADING, PAUSE, FINISH and
     * PAUSEING show nothing.
     */
    Handler handler = new Handler() {
        // The Handler is created with the service on the main thread, so the download thread only
        // posts status codes and the notification is built there.
        public void handleMessage(Message msg) {
            if (msg.what == Constants.DOWNLOAD_STATE_FINISH) {
                showNotification("下载完成");
            } else if (msg.what == Constants.DOWNLOAD_STATE_DOWNLOADING) {
                showNotification("下载正在进行中");
            } else if (msg.what == Constants.DOWNLOAD_STATE_PAUSEING) {
                showNotification("下载正在暂停。。。");
            } else if (msg.what == Constants.DOWNLOAD_STATE_PAUSE) {
                showNotification("下载暂停中");
            }
        }
    };

    @Override
    public void onCreate() {

        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mDatabaseManager = DatabaseManager.getInstance(mContext);
        mAsyncRequest = new AsyncRequest();
        mFileHelper = new FileHelper(mContext);

        // The receiver stays registered from here on; onReceive acts on the pause and download
        // actions.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mFilter.addAction("android.basic.notification.download.pause");
        mFilter.addAction("android.basic.notification.download.download");
        mFilter.addAction("android.basic.notification.download.delete");
        registerReceiver(stateReceiver, mFilter);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Missing extras give -1, which run reads as "every comic" for cid and "every chapter of
        // that comic" for chapter.
        int cid = intent.getIntExtra("cid", -1);
        int chapter = intent.getIntExtra("chapter", -1);
        boolean pause = intent.getBooleanExtra("pause", false);

        // Every start command replaces the static reference with a fresh thread, whatever an older
        // thread is doing. START_REDELIVER_INTENT has the system resend this intent after the
        // process is killed, so the pass restarts with the same extras.
        mDownloadThread = new DownloadThread(cid, chapter);
        mDownloadThread.setPause(pause);
        mDownloadThread.start();
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Shared by the worker and by pause(), which runs on the main thread; each broadcast builds a
     * new Intent into it right before sending.
     */
    private Intent intent;
    /**
     * One download pass over a scope of chapter rows chosen by cid and chapter; the receiver can
     * change the scope, pause flag and queue while it runs.
     */
    public class DownloadThread extends Thread {
        /**
         * Set through setPause from the receiver and polled by run after each picture and by
         * downloader between copy chunks.
         */
        private boolean isPause = false;
        private int cid = -1;
        private int chapter = -1;
        /**
         * run holds this lock for its whole pass.
         */
        private String control = "";

        /**
         * Chapter rows still to process; add() appends to it and pause() removes from it while run
         * iterates.
         */
        private ArrayList<DownloadInfoItem> mDownloadQueues;
        private boolean stop = false;

        public DownloadThread(int cid, int chapter) {
            this.cid = cid;
            this.chapter = chapter;
        }


        public void run() {

            // The body sets stop to true at its end, so a thread performs one pass.
            while (!stop) {
                synchronized (control) {

                    // For cid 7 and chapter 3 the single row is appended to any list given through
                    // setmDownloadQueues; for cid 7 and chapter -1 all chapters of comic 7 are
                    // first marked waiting and then loaded; for cid -1 every row is marked waiting
                    // and loaded.
                    if (cid != -1) {
                        if (chapter != -1) {
                            if (mDownloadQueues == null)
                                mDownloadQueues = new ArrayList<DownloadInfoItem>();
                            mDownloadQueues.add(mDatabaseManager.getDownloadInfo(cid, chapter));
                        } else {
                            mDatabaseManager.updateDownloadInfosWaiting(cid);
                            mDownloadQueues = mDatabaseManager.getDownloadInfoWaitingQueue(cid);
                        }
                    } else {
                        mDatabaseManager.updateDownloadInfosWaiting();
                        mDownloadQueues = mDatabaseManager.getDownloadInfoWaitingQueue();
                    }

                    Log.e("threadStart", "threadStart");
                    // DOWNLOADING is broadcast only when there is work. An empty queue falls
                    // straight through to the final summary.
                    if (mDownloadQueues != null && mDownloadQueues.size() > 0) {
                        handler.sendEmptyMessage(Constants.DOWNLOAD_STATE_DOWNLOADING);
                        status = Constants.DOWNLOAD_STATE_DOWNLOADING;

                        intent = new Intent();
                        intent.setAction("android.intent.action.DOWNLOAD_RECEIVER");
                        intent.setPackage(getPackageName());
                        intent.putExtra("status", status);
                        sendBroadcast(intent);
                    }
                    // The size is read again on each iteration because add() may append and
                    // pause() may remove rows mid-loop.
                    for (int i = 0; i < mDownloadQueues.size(); i++) {
                        DownloadInfoItem queue;
                        // pause() removes entries from these lists on the main thread, under the
                        // same lock.
                        synchronized (this) {
                            if (i >= mDownloadQueues.size())
                                break;
                            queue = mDownloadQueues.get(i);
                        }
                        // The chapter row is marked downloading before any of its pictures are
                        // fetched.
                        mDatabaseManager.updateDownloadInfoStatus(queue.getCid(), queue.getChapter(),
                                Constants.DOWNLOAD_STATE_DOWNLOADING);
                        // A chapter with no task rows gets its picture list fetched and one task
                        // per picture stored; later passes reuse the stored tasks.
                        if (isFirst(queue.getCid(), queue.getChapter())) {
                            addDownloadTask(queue.getCid(), queue.getChapter());

                        }
                        // Kept in a service field rather than a local so pause() can remove this
                        // chapter's tasks.
                        mDownloadTaskQueue = mDatabaseManager.getDownloadTaskQueue(queue.getCid(),
                                queue.getChapter());
                        for (int j = 0; j < mDownloadTaskQueue.size(); j++) {
                            DownloadTaskItem item;
                            synchronized (this) {
                                if (j >= mDownloadTaskQueue.size())
                                    break;
                                item = mDownloadTaskQueue.get(j);
                            }
                            // Blocks until the picture is saved, discarded after a pause or fails
                            // with an exception.
                            downloader(item);
                            Log.e("threadm", "threadm");
                            intent = new Intent();
                            intent.setAction("android.intent.action.DOWNLOAD_RECEIVER");
                            intent.setPackage(getPackageName());
                            // Each progress broadcast carries all group rows and every chapter row
                            // of the current comic.
                            intent.putParcelableArrayListExtra("groups",
                                    mDatabaseManager.getDownloadInfoGroups());

                            intent.putParcelableArrayListExtra("infos",
                                    mDatabaseManager.getDownloadInfos(queue.getCid()));

                            // finishInfo is attached only at the last index, e.g. j == 11 for a
                            // chapter of 12 tasks; if pause() shrank the list, the last remaining
                            // index counts instead.
                            if (j == mDownloadTaskQueue.size() - 1) {
                                intent.putExtra("finishInfo", mDatabaseManager.getDownloadInfo(queue.getCid(),
                                        queue.getChapter()));
                            }
                            // status still holds DOWNLOADING, set when this pass found work.
                            intent.putExtra("status", status);

                            sendBroadcast(intent);

                            // A pause marks tasks paused for the thread's cid, or for all comics
                            // when cid is -1, and leaves the picture loop; the check after the
                            // loop then marks chapter rows paused and leaves the chapter loop too.
                            if (isPause()) {
                                if (cid != -1) {
                                    mDatabaseManager.updateDownloadTasksPause(cid);
                                } else
                                    mDatabaseManager.updateDownloadTasksPause();
                                break;
                            }

                        }
                        if (isPause()) {
                            if (cid != -1) {
                                mDatabaseManager.updateDownloadInfosPause(cid);
                            } else
                                mDatabaseManager.updateDownloadInfosPause();
                            break;
                        }
                        // A paused current chapter was removed, so the next one now has index i.
                        synchronized (this) {
                            if (!mDownloadQueues.contains(queue))
                                i--;
                        }
                    }

                    // The summary broadcast is sent at the end of every pass, whether the queue
                    // was empty, finished or paused.
                    intent = new Intent();
                    intent.setAction("android.intent.action.DOWNLOAD_RECEIVER");
                    intent.setPackage(getPackageName());


                    ArrayList<DownloadInfoItem> groups = mDatabaseManager.getDownloadInfoGroups();

                    intent.putParcelableArrayListExtra("groups", groups);

                    // Uses the thread's own cid, which is -1 when the pass covered every comic.
                    intent.putParcelableArrayListExtra("infos",
                            mDatabaseManager.getDownloadInfos(cid));
                    // the overall status is the lowest status among all groups
                    status = Constants.DOWNLOAD_STATE_FINISH;
                    // Worked example: group statuses {DOWNLOADING, PAUSE, FINISH} give DOWNLOADING.
                    // With no groups at all, status stays FINISH and the "completed" notification
                    // is shown.
                    for (DownloadInfoItem temp : groups) {
                        if (temp.getStatus() < status) {
                            status = temp.getStatus();
                        }
                    }
                    // DOWNLOADING or other values leave the earlier notification in place.
                    if (status == Constants.DOWNLOAD_STATE_PAUSE) {

                        handler.sendEmptyMessage(Constants.DOWNLOAD_STATE_PAUSE);
                    } else if (status == Constants.DOWNLOAD_STATE_FINISH) {
                        handler.sendEmptyMessage(Constants.DOWNLOAD_STATE_FINISH);
                    }
                    intent.putExtra("status", status);
                    sendBroadcast(intent);

                    Log.e("threadend", "threadend");
                    // Ends the while loop, so the thread finishes after this summary.
                    stop = true;
                }
            }
        }

        /**
         * Marks rows waiting and appends them to the running queue: the listed chapters of cid,
         * all chapters of cid when the list is empty, or every row when cid is -1. The queue must
         * already exist, which run ensures once it passes the selection step.
         */
        public void add(int cid, ArrayList<Integer> chapters) {
            if (cid != -1) {
                if (chapters.size() > 0) {
                    mDatabaseManager.updateDownloadInfosWaiting(cid, chapters);
                    Collection<DownloadInfoItem> chaps = mDatabaseManager
                            .getDownloadInfoWaitingQueue(cid, chapters);
                    mDownloadQueues.addAll(chaps);
                } else {
                    mDatabaseManager.updateDownloadInfosWaiting(cid);
                    Collection<DownloadInfoItem> mQueues = mDatabaseManager
                            .getDownloadInfoWaitingQueue(cid);
                    mDownloadQueues.addAll(mQueues);
                }
            } else {
                mDatabaseManager.updateDownloadInfosWaiting();
                Collection<DownloadInfoItem> mQueues = mDatabaseManager
                        .getDownloadInfoWaitingQueue();
                mDownloadQueues.addAll(mQueues);
            }
        }

        /**
         * The database rows are marked paused first; removing the entries then makes run skip the
         * chapter. Example: queue [A, B, C] while B runs at i = 1; pausing B empties B's task list
         * so the picture loop breaks, the queue becomes [A, C], the contains check steps i back to
         * 0 and the next iteration takes C at index 1. The task list must be non-null, which holds
         * once run has reached a chapter.
         */
        public void pause(int cid, int chapter) {
            mDatabaseManager.updateDownloadTasksPause(cid, chapter);
            mDatabaseManager.updateDownloadInfosPause(cid, chapter);

            synchronized (this) {
                Iterator<DownloadTaskItem> iterator = mDownloadTaskQueue.iterator();
                while (iterator.hasNext()) {
                    DownloadTaskItem element = iterator.next();
                    if (element.getCid() == cid && element.getChapter() == chapter) {
                        iterator.remove();
                    }
                }

                Iterator<DownloadInfoItem> it = mDownloadQueues.iterator();
                while (it.hasNext()) {
                    DownloadInfoItem element = it.next();
                    if (element.getCid() == cid && element.getChapter() == chapter) {
                        it.remove();
                    }
                }
            }

            // Listeners receive a broadcast holding only the pause extra, without groups or
            // status.
            intent = new Intent();
            intent.setAction("android.intent.action.DOWNLOAD_RECEIVER");
            intent.setPackage(getPackageName());
            intent.putExtra("pause", true);
            sendBroadcast(intent);
        }

        public void delete(int cid, ArrayList<Integer> chapters) {

        }

        public boolean isPause() {
            return isPause;
        }

        public void setPause(boolean pause) {
            this.isPause = pause;
        }

        public int getCid() {
            return cid;
        }

        /**
         * The receiver calls this on a running thread; run reads cid again in its pause branches,
         * so a new value changes which rows those mark paused.
         */
        public void setCid(int cid) {
            this.cid = cid;
        }

        public ArrayList<DownloadInfoItem> getmDownloadQueues() {
            return mDownloadQueues;
        }

        /**
         * Lets a caller supply the list before start; run appends to it only when both cid and
         * chapter are set, and replaces it otherwise.
         */
        public void setmDownloadQueues(
                ArrayList<DownloadInfoItem> mDownloadQueues) {
            this.mDownloadQueues = mDownloadQueues;
        }

        public boolean isStop() {
            return stop;
        }

        public void setStop(boolean stop) {
            this.stop = stop;
        }

        public int getChapter() {
            return chapter;
        }

        public void setChapter(int chapter) {
            this.chapter = chapter;
        }

    }


    /**
     * Builds an ongoing, non-clearable notification with a blue light that opens
     * DownloadManagerActivity when tapped; posting under NOTIFY_ID replaces any earlier download
     * notification.
     */
    public void showNotification(String content) {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification(R.drawable.icon, "草狐漫画", System.currentTimeMillis());
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.defaults = Notification.DEFAULT_LIGHTS;
        notification.ledARGB = Color.BLUE;
        notification.ledOnMS = 5000;

        CharSequence contentTitle = "草狐漫画下载任务"; // 通知栏标题
        CharSequence contentText = content; // 通知栏内容
        Intent notificationIntent = new Intent(mContext, DownloadManagerActivity.class);
        PendingIntent contentItent = PendingIntent.getActivity(this, 0, notificationIntent, 0); // 设置PendingIntent
        // The returned notification is the one posted, so the content title, text and intent come
        // from Helper.
        notification = Helper.setLatestEventInfo(mContext, notification, contentTitle, contentText, contentItent);

        notificationManager.notify(NOTIFY_ID, notification); // 发出通知
    }

    /**
     * Removes the single notification that showNotification keeps updating.
     */
    public void clearNotification() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFY_ID); // 删除通知
    }

    /**
     * Runs on the main thread, while the download thread reads the flags and lists it changes.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.basic.notification.download.pause")) {
                Bundle bundle = intent.getExtras();
                // Bundle.getInt returns 0 for a missing key, so the sender must put -1 explicitly
                // to mean "all".
                int cid = bundle.getInt("cid");
                int chapter = bundle.getInt("chapter");
                if (mDownloadThread != null) {
                    // Statuses PAUSE, FINISH and INIT are treated as no pass running. The old thread
                    // is replaced by a fresh, unstarted one, so a later download action can start
                    // it.
                    if (status == Constants.DOWNLOAD_STATE_PAUSE || status == Constants.DOWNLOAD_STATE_FINISH
                            || status == Constants.DOWNLOAD_STATE_INIT) {
                        if (!mDownloadThread.isStop())
                            mDownloadThread.setStop(true);
                        if (!mDownloadThread.isInterrupted()) {
                            mDownloadThread.interrupt();
                            mDownloadThread = null;
                        }
                        mDownloadThread = new DownloadThread(cid, chapter);
                    }
                } else
                    mDownloadThread = new DownloadThread(cid, chapter);

                // When a pass is running, a pause of one chapter removes just that chapter through
                // pause(). Otherwise the running thread is retargeted and flagged, so it stops
                // after the current copy chunk or picture. In the other statuses nothing further
                // happens here.
                if (status == Constants.DOWNLOAD_STATE_DOWNLOADING) {
                    if(cid!=-1&& chapter!=-1)
                        mDownloadThread.pause(cid,chapter);
                    else{
                        mDownloadThread.setCid(cid);
                        mDownloadThread.setChapter(chapter);
                        mDownloadThread.setPause(true);
                    }
                }
            }
            // PAUSE, FINISH and INIT count as no pass running, so a fresh thread is started with
            // the flag cleared. During DOWNLOADING, or PAUSEING before any pass, the existing
            // thread is only retargeted and unpaused; it keeps its loaded queue.
            if (action.equals("android.basic.notification.download.download")) {
                Bundle bundle = intent.getExtras();
                int cid = bundle.getInt("cid");
                int chapter = bundle.getInt("chapter");
                if (mDownloadThread != null) {
                    if (status == Constants.DOWNLOAD_STATE_PAUSE || status == Constants.DOWNLOAD_STATE_FINISH
                            || status == Constants.DOWNLOAD_STATE_INIT) {
                        if (!mDownloadThread.isStop())
                            mDownloadThread.setStop(true);
                        if (!mDownloadThread.isInterrupted()) {
                            mDownloadThread.interrupt();
                            mDownloadThread = null;
                        }
                        mDownloadThread = new DownloadThread(cid, chapter);
                        mDownloadThread.setPause(false);
                        mDownloadThread.start();
                    } else {
                        mDownloadThread.setCid(cid);
                        mDownloadThread.setChapter(chapter);
                        mDownloadThread.setPause(false);
                    }
                } else {
                    // With no thread yet, the first download action starts a pass.
                    mDownloadThread = new DownloadThread(cid, chapter);
                    mDownloadThread.setPause(false);
                    mDownloadThread.start();

                }

            }
        }

    };

    /**
     * 添加下载资源，形成一个下载列队
     */
    public void addDownloadTask(int cid, int chapter) {
        // When offline nothing is stored, so isFirst stays true and a later pass asks for the
        // picture list again.
        if (Helper.isNetworkAvailable(mContext)) {

            // For cid 12 and chapter 3 the request path ends in getchapter/12-3/.
            String url = "http://data.comics.example//getchapter/"
                    + cid + "-" + chapter + "/";
            // The GET blocks the download thread; malformed JSON throws a JSONException, and any
            // elements after the one that failed are skipped.
            String result = Tools.executeGet(url);

            try {
                JSONArray array = new JSONArray(result);
                // Each array element yields one ChapterItem with its own picture list; each
                // element also overwrites the chapter's total with its own picture count.
                for (int i = 0; i < array.length(); i++) {
                    mChapterItem = new ChapterItem();
                    JSONObject object = array.getJSONObject(i);
                    mChapterItem = new ChapterItem();
                    mWebPicsList = new ArrayList<String>();

                    mChapterItem.setCid(cid);
                    mChapterItem.setChapter(chapter);

                    String title = object.getString("title");
                    mChapterItem.setCartoonTitle(title);

                    // Without a body the chapter is stored with an empty picture list and a total
                    // of 0.
                    if (object.has("body")) {
                        JSONObject bodyObject = object.getJSONObject("body");

                        if (bodyObject.has("chapterpics")) {
                            JSONArray picsArray = bodyObject.getJSONArray("chapterpics");

                            for (int j = 0; j < picsArray.length(); j++) {
                                mWebPicsList.add(picsArray.getString(j));
                            }

                        }
                        // Once a body is present, chaptername is required; if it is missing
                        // getString throws and no task is stored for this element.
                        String cname = bodyObject.getString("chaptername");
                        mChapterItem.setChapterName(cname);
                    }
                    mChapterItem.setChapterpics(mWebPicsList);

                    mDatabaseManager.insertDownloadTask(mChapterItem);
                    mDatabaseManager.updateDownloadInfoTotle(cid, chapter, mWebPicsList.size());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 判断是否是首次下载
     */
    public boolean isFirst(int cid, int chapter) {
        // True when the database holds no task rows for this chapter, meaning its picture list has
        // never been fetched and stored.
        if (!mDatabaseManager.hasDownloadTasks(cid, chapter))
            return true;
        return false;
    }

    /**
     * Saves one picture to <download dir>/<cid>/<chapter>/<last URL segment>; for a task URL
     * "a/b/001.jpg", cid 12 and chapter 3 the file is 12/3/001.jpg under the download dir.
     */
    public void downloader(DownloadTaskItem taskItem) {
        boolean isOver = false;

        String url = "http://img.comics.example/" + taskItem.getUrl();

        // Only a URL that ends in a carriage return is cleaned, and then every carriage return in
        // it is removed.
        if (url.endsWith("\r"))
            url = url.replaceAll("\\r", "");

        String fileName;
        // The name is the text after the last slash; the temp.jpg fallback applies only to an
        // empty string.
        if (url != null && !"".equals(url))
            fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
        else
            fileName = "temp.jpg";

        File cidRootPath = new File(FileHelper.getDownloadDir(), String.valueOf(taskItem.getCid()));

        // mkdirs also creates the download dir itself when it does not exist yet.
        if (!cidRootPath.exists())
            cidRootPath.mkdirs();

        File chapterRootPath = new File(cidRootPath, String.valueOf(taskItem.getChapter()));

        if (!chapterRootPath.exists())
            chapterRootPath.mkdirs();

        File file = new File(chapterRootPath, fileName);

        try {

            URL imageUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
            // Connecting and each read wait at most 30 seconds before throwing.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            InputStream is = conn.getInputStream();

            OutputStream os = new FileOutputStream(file);
            byte[] bytes = new byte[1024];
            int count = 0;
            // isOver turns true with the first written chunk; a response with no bytes leaves it
            // false, so the empty file is deleted below.
            while ((count = is.read(bytes, 0, 1024)) != -1) {
                // A set pause flag stops copying between 1 KB chunks, and the partial file is
                // removed below.
                if (mDownloadThread != null && mDownloadThread.isPause()) {
                    isOver = false;
                    break;
                }
                os.write(bytes, 0, count);
                isOver = true;
            }
            os.close();
            conn.disconnect();

            // Only a non-empty file that was copied to its end counts as done. The task row
            // gets DOWNLOAD_STATE_FINISH and the chapter position goes up by one. Otherwise the file
            // is removed.
            if (file != null && file.length() > 0 && isOver) {
                mDatabaseManager.updateDownloadTaskStatus(taskItem.getId(),
                        Constants.DOWNLOAD_STATE_FINISH);
                mDatabaseManager.incrementDownloadInfoPos(taskItem.getCid(),
                        taskItem.getChapter());
            } else {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
