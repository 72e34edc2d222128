package com.allebex.imanhua.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking GET, installed version code and the distance between two points.
 */
public class Tools {

	/**
	 * Returns the body of a GET to url, or null when the request fails. It blocks, so call it off
	 * the main thread.
	 */
	public static String executeGet(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			Helper.copyStream(is, os);
			is.close();
			conn.disconnect();
			return os.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the versionCode of the installed package, or 0 when it is not installed.
	 */
	public static int getVersionCode(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static float distance(PointF start, PointF end) {
		return PointF.length(end.x - start.x, end.y - start.y);
	}
}
