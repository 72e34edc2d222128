/*
 * Downloads one page image for a queued task into a folder per cid and chapter, and records
 * completion in the database. downloader runs the whole request on the caller's thread; a
 * non-empty file marks the task finished and calls incrementDownloadInfoPos for its cid and
 * chapter, while any other outcome deletes the file and leaves the task state alone.
 */
package com.allebex.imanhua.task;

import android.content.Context;

import com.allebex.imanhua.Constants;
import com.allebex.imanhua.models.DownloadTaskItem;
import com.allebex.imanhua.tools.DatabaseManager;
import com.allebex.imanhua.tools.FileHelper;
import com.allebex.imanhua.tools.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Download {

	private FileHelper mFileHelper;
	private DatabaseManager mDatabaseManager;
	public Context mContext;
	public String downloadUrl;
	public File savepathFile;
	public String savePath;
	public String fileName;

	public Download(Context context) {
		mContext = context;
		mFileHelper = new FileHelper(mContext);
		mDatabaseManager = DatabaseManager.getInstance(mContext);
	}

	public void downloader(DownloadTaskItem dti) {
		String url = "http://img.manhua.example/" + dti.getUrl();

		String fileName;
		if (url != null && !"".equals(url)) {
			// The name is the text after the last slash, e.g. a path ending in 12/3.jpg saves as
			// 3.jpg, so two pages of one chapter with the same last segment share a file.
			fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
		} else {
			fileName = "temp.jpg";
		}

		// Layout is download directory, then cid, then chapter, then file name; mkdirs also
		// creates missing parents.
		File cidRootPath = new File(FileHelper.getDownloadDir(),
				String.valueOf(dti.getCid()));
		if (!cidRootPath.exists()) {
			cidRootPath.mkdirs();
		}
		File chapterRootPath = new File(cidRootPath, String.valueOf(dti.getChapter()));
		if (!chapterRootPath.exists()) {
			chapterRootPath.mkdirs();
		}
		File file = new File(chapterRootPath, fileName);

		try {
			URL imageUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			conn.setInstanceFollowRedirects(true);

			InputStream inputStream = conn.getInputStream();
			OutputStream outputStream = new FileOutputStream(file);
			Helper.copyStream(inputStream, outputStream);
			outputStream.close();
			inputStream.close();
			conn.disconnect();
			// Only a non-empty file counts as done; a zero-byte result is removed and its task
			// stays unfinished.
			if (file != null && file.length() > 0) {
				mDatabaseManager.updateDownloadTaskStatus(dti.getId(), Constants.DOWNLOAD_STATE_FINISH);
				mDatabaseManager.incrementDownloadInfoPos(dti.getCid(), dti.getChapter());
			}
			else {
				file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A partial page is not kept; the task stays unfinished for a later pass.
			file.delete();
		}

	}
}
