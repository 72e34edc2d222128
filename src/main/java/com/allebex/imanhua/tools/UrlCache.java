/*
 * Keeps fetched text in files under the cache directory, on external storage when it is mounted
 * and under the system root directory otherwise. setUrlCache creates the directory and writes the
 * text. getUrlCache reads it back only if the file's age is within the limit for the current
 * network type, and returns null otherwise. getCacheDecodeString flattens a URL into a string
 * without path separators, which suits its use as a file name.
 */
package com.allebex.imanhua.tools;

import android.os.Environment;
import android.util.Log;

import com.allebex.imanhua.Constants;
import com.allebex.imanhua.IManhuaApplication;

import java.io.File;
import java.io.IOException;

/**
 * Cache工具类
 */
public class UrlCache {

    /**
     * Ages in milliseconds: 3,600,000 for Wi-Fi and 18,000,000 for mobile data.
     */
    public static final int CONFIG_CACHE_WIFI_TIMEOUT = 1 * 60 * 60 * 1000;//1小时
    public static final int CONFIG_CACHE_MOBILE_TIMEOUT = 5 * 60 * 60 * 1000;//5个小时
    private static final String TAG = UrlCache.class.getName();

    public static String getUrlCache(String url, String file) {

        String result = null;
        // Only url is checked; the file that is looked up comes from the second argument.
        if (url == null) {
            return result;
        }

        File urlFile;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            urlFile = new File(Environment.getExternalStorageDirectory(), Constants.FILECACHE_DIRECTORY + "/" + file);
        } else {
            urlFile = new File(Environment.getRootDirectory(), Constants.FILECACHE_DIRECTORY + "/" + file);
        }

        if (urlFile.exists() && urlFile.isFile()) {
            // This is the file's age in ms. TYPE_WIFI rejects entries older than one hour and
            // TYPE_3G older than five hours. Any other state applies no age limit.
            long overdueTime = System.currentTimeMillis() - urlFile.lastModified();
            // A negative age means the file's timestamp lies in the future. When the network is
            // up, such an entry counts as a miss.
            if (IManhuaApplication.isNetworkAvailable && overdueTime < 0) {
                return result;
            } else if (IManhuaApplication.mNetWorkState == IManhuaApplication.TYPE_WIFI
                    && overdueTime > CONFIG_CACHE_WIFI_TIMEOUT) {
                return result;
            } else if (IManhuaApplication.mNetWorkState == IManhuaApplication.TYPE_3G
                    && overdueTime > CONFIG_CACHE_MOBILE_TIMEOUT) {
                return result;
            }
            // A read failure is printed and returns null, the same as a miss.
            try {
                result = FileHelper.readTextFile(urlFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static void setUrlCache(String value, String url) {

        File urlFile;
        File sdcachedir;

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            sdcachedir = new File(Environment.getExternalStorageDirectory(), Constants.FILECACHE_DIRECTORY);
        } else {
            sdcachedir = new File(Environment.getRootDirectory(), Constants.FILECACHE_DIRECTORY);
        }

        if (!sdcachedir.exists()) {
            sdcachedir.mkdirs();
        }
        // The name is used as given, so it should already be flattened, for example by
        // getCacheDecodeString. A name with '/' would point into a subdirectory that mkdirs did
        // not create, and the write would fail.
        urlFile = new File(sdcachedir, url);
        try {
            FileHelper.writeTextFile(urlFile, value);
        } catch (IOException e) {
            Log.d(TAG, "write " + urlFile.getAbsolutePath() + " data failed!");
            e.printStackTrace();
        }
    }

    public static String getCacheDecodeString(String str) {
        if (str != null) {
            str = str.replaceAll("[.:/,%?&=]", "+").replaceAll("[+]+", "+");
            return str;
        }
        return null;
    }
}
