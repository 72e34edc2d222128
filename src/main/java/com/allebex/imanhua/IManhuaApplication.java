/*
 * Application class that sets up app-wide state in static fields when the process starts. It loads
 * the stored settings, configures the shared ImageLoader singleton, and records network
 * availability and type. initImageLoader builds a FileHelper for the cache directory and an Apache
 * HttpClient with a thread-safe connection manager, then hands both to the loader configuration.
 * BaseActivity depends on this class being the app's Application, because it casts
 * getApplication() to it.
 */
package com.allebex.imanhua;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.HttpClientImageDownloader;
import com.allebex.imanhua.tools.FileHelper;
import com.allebex.imanhua.tools.Helper;

import java.io.File;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class IManhuaApplication extends Application{

	public static boolean isNetworkAvailable;
	
	public static File mCacheDir;
	
	public static FileHelper mFileCache;
	
	/**
	 * Stays 0 when the device is on neither Wi-Fi nor 3G, because onCreate assigns it only in
	 * those two cases.
	 */
	public static int mNetWorkState;
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_3G = 2;
	
	/**
	 * Static, so every instance's getter and setter work on this one object.
	 */
	public static IManhuaSetting imanhuaSetting;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		imanhuaSetting = new IManhuaSetting(getApplicationContext());
		initImageLoader(getApplicationContext());
		
		isNetworkAvailable = Helper.isNetworkAvailable(this);
		// Wi-Fi is checked first, so if both checks were true the state would be TYPE_WIFI.
		if(Helper.isWifi(this)){
			mNetWorkState = TYPE_WIFI;
		}else if(Helper.is3G(this)){
			mNetWorkState = TYPE_3G;
		}
		
	}

	/**
	 * Sets mFileCache and mCacheDir as a side effect, then initialises the ImageLoader singleton
	 * that BaseActivity fetches through getInstance.
	 */
	public static void initImageLoader(Context context){
		mFileCache = new FileHelper(context);
		mCacheDir = mFileCache.getCacheDir();
		
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheOnDisc(true)
		.build();
		
		HttpParams httpParams = new BasicHttpParams();
		// Stale checking and redirects are turned off. Connect and read timeouts are 10 * 1000 =
		// 10000 ms, and the socket buffer is 8192 bytes.
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
		HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		HttpClientParams.setRedirecting(httpParams, false);
		HttpProtocolParams.setUserAgent(httpParams, "some_randome_user_agent");
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// The thread-safe manager lets the loader's pool threads share one HttpClient.
		ClientConnectionManager httpClientConnectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		
		// The disc cache in mCacheDir holds up to 50 * 1024 * 1024 = 52428800 bytes under MD5 file
		// names. Tasks run last in, first out, so the most recently requested image loads first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPoolSize(Constants.THREAD_POOL_COUNT).threadPriority(4).threadPriority(Thread.NORM_PRIORITY - 2)
	            .denyCacheImageMultipleSizesInMemory()
	            .memoryCache(new WeakMemoryCache())
				.memoryCacheSize(2 * 1024 * 1024)
				.discCacheSize(50 * 1024 * 1024)
				.discCacheFileCount(1000)
				.discCache(new TotalSizeLimitedDiscCache(mCacheDir, new Md5FileNameGenerator(), 50 * 1024 * 1024))
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
	            .tasksProcessingOrder(QueueProcessingType.LIFO)
	            .writeDebugLogs()
	            .defaultDisplayImageOptions(defaultOptions)
	            .imageDownloader(new HttpClientImageDownloader(context, new DefaultHttpClient(httpClientConnectionManager, httpParams)))
	            .build();
		ImageLoader.getInstance().init(config);
	}

	
	
	/**
	 * Returns the static field, so every instance sees the same setting object.
	 */
	public IManhuaSetting getImanhuaSetting() {
		return imanhuaSetting;
	}

	/**
	 * Replaces the static field for the whole process, not just for this instance.
	 */
	public void setImanhuaSetting(IManhuaSetting imanhuaSetting) {
		IManhuaApplication.imanhuaSetting = imanhuaSetting;
	}
	
}
