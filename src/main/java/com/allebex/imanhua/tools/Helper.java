/*
 * Static utilities with no shared state. They cover view visibility and toasts, connectivity
 * checks on ConnectivityManager's active network, running-service lookup through ActivityManager,
 * and recursive deletion. They also copy streams, download an image into Constants.SAVE_DIRECTORY,
 * and rebuild a Notification with Notification.Builder. downloadImageFromUrl blocks on the network
 * through copyStream, so it belongs off the main thread.
 */
package com.allebex.imanhua.tools;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.allebex.imanhua.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * View, toast, network, service and file helpers.
 */
public class Helper {

	public static void showView(View view) {
		view.setVisibility(View.VISIBLE);
	}

	public static void hideView(View view) {
		// GONE rather than INVISIBLE, so the view also gives up its layout space.
		view.setVisibility(View.GONE);
	}

	public static void showShortToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// With no active network the info is null, which counts as unavailable.
		return info != null && info.isConnected();
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// Only the active network's type is checked, not whether it is connected, so a Wi-Fi
		// network that is still connecting already counts.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean is3G(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// Any mobile data network type matches, not only 3G.
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	/**
	 * className is the service's full class name, e.g. "com.allebex.imanhua.service.DownloadService".
	 */
	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, so no limit can hide the one being
		// looked for.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : services) {
			// The match is exact on the full class name, so a short name never matches.
			if (info.service.getClassName().equals(className))
				return true;
		}
		return false;
	}

	/**
	 * Deletes the folder at path with everything in it.
	 */
	public static void delFolder(String path) {
		delete(new File(path));
	}

	private static void delete(File file) {
		// Children are deleted first because File.delete fails on a non-empty folder. For a plain
		// file listFiles is null, so only the file itself is deleted.
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files)
				delete(f);
		}
		file.delete();
	}

	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] bytes = new byte[1024];
		int count;
		// Copies in 1024-byte chunks until read returns -1. Neither stream is closed here, because
		// the caller owns both.
		while ((count = is.read(bytes, 0, 1024)) != -1) {
			os.write(bytes, 0, count);
		}
	}

	/**
	 * Saves the picture at url into Constants.SAVE_DIRECTORY as fileName, or under the url's last
	 * path segment when fileName is null. Returns the saved file's path, or null when the download
	 * fails.
	 */
	public static String downloadImageFromUrl(String url, String fileName) {
		File dir = new File(Environment.getExternalStorageDirectory(), Constants.SAVE_DIRECTORY);
		if (!dir.exists())
			dir.mkdirs();
		if (fileName == null)
			fileName = url.substring(url.lastIndexOf("/") + 1);
		File file = new File(dir, fileName);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(file);
			copyStream(is, os);
			os.close();
			is.close();
			conn.disconnect();
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			// A failed download removes the partly written file, so no truncated picture stays in
			// the folder.
			file.delete();
			return null;
		}
	}

	/**
	 * What Notification.setLatestEventInfo, gone from the SDK, gave: the notification's icon,
	 * ticker, time, defaults, lights and flags, built with Notification.Builder, with this title,
	 * text and intent.
	 */
	public static Notification setLatestEventInfo(Context context, Notification notification,
			CharSequence contentTitle, CharSequence contentText, PendingIntent contentIntent) {
		// Copies icon, ticker, time, defaults and lights from the given notification into a new
		// builder and returns the built one. The given notification itself is left unchanged.
		Notification built = new Notification.Builder(context).setSmallIcon(notification.icon)
				.setTicker(notification.tickerText).setWhen(notification.when)
				.setDefaults(notification.defaults)
				.setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
				.setContentTitle(contentTitle).setContentText(contentText)
				.setContentIntent(contentIntent).getNotification();
		// The builder calls above do not carry the original's flags, so those flags are OR-ed onto
		// whatever flags the builder set.
		built.flags |= notification.flags;
		return built;
	}
}
