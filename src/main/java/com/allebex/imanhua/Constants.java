/*
 * Fixed values shared across the app: server addresses, paging and layout counts, storage paths,
 * the preference file and database table names, download state codes and the image loader thread
 * count.
 */
package com.allebex.imanhua;

public class Constants {

	public static final String FROM = "android";
	
	public static final String DOMAIN = "http://data.manga.example/";
	
	/**
	 * Built by appending the script path to DOMAIN, so changing DOMAIN moves this URL as well.
	 */
	public static final String BASE_URL = DOMAIN + "action/searchAction.php";
	
	public static final String PICTURE_BASE_URL = "http://img.manga.example/";
	
	public static final int COUNT_PER_PAGE = 20;
	
	public static final int COLUMN_COUNT = 2;
	
	public static final int SLIDER_COUNT = 2;
	
	public static final int PICTURE_ROUND_RADIO = 6;

	 /* package name */
	public static final String PACKAGE_NAME = "com.allebex.imanhua";

	/**
	 * Every directory below is ROOT_DIRECTORY plus a suffix; for example, CACHE_DIRECTORY becomes
	 * /strawfox/cache. Changing the root moves all of them.
	 */
	public static final String ROOT_DIRECTORY = "/strawfox";

	public static final String CACHE_DIRECTORY = ROOT_DIRECTORY + "/cache";

	public static final String FILECACHE_DIRECTORY = ROOT_DIRECTORY + "/fileCache";
	
	public static final String DOWNLOAD_DIRECTORY = ROOT_DIRECTORY + "/download";

	public static final String FILE_DIRECTORY = ROOT_DIRECTORY + "/file";
	
	public static final String SAVE_DIRECTORY = ROOT_DIRECTORY + "/save";

	/* apk name */
	public final static String FILENAME = "strawfox.apk";
	
	/**
	 * Name of the SharedPreferences file that IManhuaSetting reads and writes.
	 */
	public static final String IMANHUA_SETTING = "setting";
	
	public static final String DATABASE_NAME = "imanhua.db";
	
	public static final String COLLECTIONS_TABLE_NAME = "imanhua_collections";
	
	public static final String READ_RECORDS_TABLE_NAME = "imanhua_read_records";
	
	public static final String DOWNLOADINFO_TABLE_NAME = "imanhua_downloadinfo";
	
	public static final String DOWNLOADTASK_TABLE_NAME = "imanhua_download_task";
	
	/**
	 * Download states are distinct int codes from 0 to 6 and are compared by value, so each must
	 * stay unique.
	 */
	public static final int DOWNLOAD_STATE_INIT = 0;
	public static final int DOWNLOAD_STATE_DOWNLOADING = 1;
	public static final int DOWNLOAD_STATE_WAITING = 2;
	public static final int DOWNLOAD_STATE_PAUSE = 3;
	public static final int DOWNLOAD_STATE_FINISH = 4;
	public static final int DOWNLOAD_STATE_CANCEL = 5;
	public static final int DOWNLOAD_STATE_PAUSEING = 6;
	
	/**
	 * IManhuaApplication passes this to the image loader configuration as its thread pool size.
	 */
	public static final int THREAD_POOL_COUNT = 3;
	
}
