/*
 * A started service that checks stored collections for new chapters once per creation and then
 * stops itself. onCreate sets up the database and request helpers and calls checkCollectsUpdate,
 * which sends all stored cartoon ids in one request and records each id's stored last chapter in
 * mCollectsMap. The asynchronous success callback flags changed entries in the database and
 * notifies about the last changed one; both callbacks call stopSelf, so the next start builds a
 * new instance with fresh fields.
 */
package com.allebex.imanhua.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.allebex.imanhua.AsyncRequest;
import com.allebex.imanhua.R;
import com.allebex.imanhua.models.CartoonItem;
import com.allebex.imanhua.models.CollectionItem;
import com.allebex.imanhua.tools.DatabaseManager;
import com.allebex.imanhua.tools.Helper;
import com.allebex.imanhua.ui.DownloadManagerActivity;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckCollectsUpdateService extends Service {

    private DatabaseManager mDatabaseManager;
    /**
     * A field initializer can hold this, since it is only the service's own reference.
     */
    private Context mContext = this;
    private AsyncRequest mAsyncRequest;
    private List<CollectionItem> collects;

    private NotificationManager mNotificationManager;
    private final static int NOTIFY_ID = 0;

    private String title;
    private String updateChapter;
    private boolean isUpdate = false;
    private HashMap<Integer, String> mCollectsMap = new HashMap<Integer, String>();

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mDatabaseManager = DatabaseManager.getInstance(mContext);
        mAsyncRequest = new AsyncRequest();
        // Runs from onCreate only, so a start while this instance is alive does not trigger a
        // second check.
        checkCollectsUpdate();
    }

    private void checkCollectsUpdate() {
        collects = mDatabaseManager.getCollections();
        // E.g. ids 3, 5 and 8 build "3+5+8+", trimmed to "3+5+8"; with no stored collections the
        // trim is skipped and the empty list is still requested.
        String cids = "";
        for (CollectionItem item : collects) {
            int cid = item.getCartoonItem().getId();
            cids += cid + "+";
            // Duplicate ids overwrite, so the later item's chapter is compared.
            mCollectsMap.put(cid, item.getCartoonItem().getLastchapter());
        }
        if (!"".equals(cids))
            cids = cids.substring(0, cids.length() - 1);
        String url = "http://api.comics.example/getconten/" + cids + "/";
        try {
            mAsyncRequest.get(url, null, new JsonHttpResponseHandler() {

                @Override
                public void onFinish() {
                }

                @Override
                public void onSuccess(JSONArray response) {
                    CartoonItem item = new CartoonItem();
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject result = response.getJSONObject(i);
                            int cid = result.getInt("id");
                            String lastChapter = result.getString("lastchapter");
                            // E.g. stored "10" and returned "11" flags the entry; equal strings or
                            // ids absent from the map are skipped.
                            if (mCollectsMap.containsKey(cid) && !lastChapter.equals(mCollectsMap.get(cid))) {
                                // Overwritten on each match, so only the final changed entry is
                                // named in the notice.
                                title = result.getString("title");
                                updateChapter = lastChapter;
                                isUpdate = true;
                                // Flag 1 marks an update, as CollectionItem's flag comment
                                // describes.
                                mDatabaseManager.updateCollectionFlag(cid, lastChapter, 1);
                            }
                        }
                    } catch (Exception e) {
                        // A parse error ends the loop early, but entries flagged before it keep
                        // their flag and the notice check still runs.
                        e.printStackTrace();
                    }
                    // loopj parses the JSON after onFinish has run, so the answer is checked here.
                    if(isUpdate){
                        String notifyTemplate = getResources().getString(R.string.notifyUpdateManga);
                        // The title fills the first format slot, the chapter the second.
                        String mangaUpdate = String.format(notifyTemplate, title, updateChapter);
                        String nofityTitle = getResources().getString(R.string.notifyUpdateTitle);
                        showNotification(nofityTitle, mangaUpdate);
                    }
                    // The one check is done, so a later start creates the service and checks again.
                    stopSelf();
                }

                // After a failure isUpdate stays false and nothing is shown.
                @Override
                public void onFailure(Throwable error) {
                    stopSelf();
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while starting the request are caught here.
            e.printStackTrace();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder; the service works only as a started service.
        return null;
    }

    /**
     * Ongoing plus no-clear keeps it on screen until NOTIFY_ID is cancelled. Notifying NOTIFY_ID
     * again replaces an earlier notice.
     */
    public void showNotification(String title, String content) {
        // Fetched again here rather than using the field set in onCreate.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.icon, "草狐漫画", System.currentTimeMillis());
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        notification.defaults = Notification.DEFAULT_LIGHTS;
        notification.ledARGB = Color.BLUE;
        notification.ledOnMS = 5000; // 闪光时间，毫秒

        CharSequence contentTitle = title; // 通知栏标题
        CharSequence contentText = content; // 通知栏内容
        Intent notificationIntent = new Intent(mContext, DownloadManagerActivity.class); // 点击该通知后要跳转的Activity
        PendingIntent contentItent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        // The returned notification replaces the local one and is what gets posted.
        notification = Helper.setLatestEventInfo(mContext, notification, contentTitle, contentText, contentItent);

        // 把Notification传递给NotificationManager
        notificationManager.notify(NOTIFY_ID, notification);
    }
}
