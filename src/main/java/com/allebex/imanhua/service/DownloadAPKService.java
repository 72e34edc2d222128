package com.allebex.imanhua.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.allebex.imanhua.R;
import com.allebex.imanhua.task.CheckUpdate;

/**
 * Started when the user moves the APK download to the background. The download itself goes on in
 * CheckUpdate's task; this service shows CheckUpdate.progress in a notification until it reaches
 * 100, then stops itself.
 */
public class DownloadAPKService extends Service {

	private static final int NOTIFY_ID = 1;
	private static final long INTERVAL = 500;

	private Handler mHandler = new Handler();

	private Runnable mShowProgress = new Runnable() {
		@Override
		public void run() {
			Notification notification = new Notification.Builder(DownloadAPKService.this)
					.setSmallIcon(R.drawable.icon)
					.setContentTitle(getString(R.string.updateTitle))
					.setContentText(CheckUpdate.progress + "%")
					.setProgress(100, CheckUpdate.progress, false).getNotification();
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(NOTIFY_ID, notification);
			if (CheckUpdate.progress < 100) {
				mHandler.postDelayed(this, INTERVAL);
			} else {
				stopSelf();
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mHandler.removeCallbacks(mShowProgress);
		mHandler.post(mShowProgress);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mShowProgress);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
