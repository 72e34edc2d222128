/*
 * Turns a chapter's picture list from the server into stored download tasks and records the
 * chapter's page total in the database. addDownloadTask fetches and parses the chapter
 * synchronously, and isFirst reports whether tasks for a cid and chapter already exist, so a
 * caller can check before adding, since addDownloadTask itself does no such check.
 */
package com.allebex.imanhua.task;

import android.content.Context;

import com.allebex.imanhua.models.ChapterItem;
import com.allebex.imanhua.models.DownloadInfoItem;
import com.allebex.imanhua.tools.DatabaseManager;
import com.allebex.imanhua.tools.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager {

	private boolean isPause = false;
	private int status;
	private List<DownloadInfoItem> mDownloadInfoQueues;
	public Download download;
	public Context mContext;
	private DatabaseManager mDatabaseManager;

	public DownloadManager(Context context) {
		mContext = context;
		download = new Download(mContext);
		mDatabaseManager = DatabaseManager.getInstance(mContext);
	}

	public void download() {
	}

	public void addDownloadTask(int cid, int chapter) {
		String url = "http://data.manhua.example//getchapter/" + cid + "-"
				+ chapter + "/";

		String result = Tools.executeGet(url);

		try {
			// Each element becomes one task whose total is set to its picture count; an element
			// without body gets an empty list and a total of 0. A JSONException, such as a body
			// lacking chaptername, stops the loop, keeping the elements already inserted and
			// dropping the rest.
			JSONArray chapterArray = new JSONArray(result);
			for (int i = 0; i < chapterArray.length(); i++) {
				ChapterItem mChapterItem = new ChapterItem();
				JSONObject o = chapterArray.getJSONObject(i);

				mChapterItem.setCid(cid);
				mChapterItem.setChapter(chapter);

				String title = o.getString("title");
				mChapterItem.setCartoonTitle(title);

				ArrayList<String> mWebPicsList = new ArrayList<String>();
				if (o.has("body")) {
					JSONObject body = o.getJSONObject("body");
					if (body.has("chapterpics")) {
						JSONArray chapterpics = body
								.getJSONArray("chapterpics");
						for (int j = 0; j < chapterpics.length(); j++) {
							mWebPicsList.add(chapterpics.getString(j));
						}
					}
					String chapterName = body.getString("chaptername");
					mChapterItem.setChapterName(chapterName);
				}

				mChapterItem.setChapterpics(mWebPicsList);

				mDatabaseManager.insertDownloadTask(mChapterItem);
				mDatabaseManager.updateDownloadInfoTotle(cid, chapter, mWebPicsList.size());
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public boolean isFirst(int cid, int chapter) {
		return !mDatabaseManager.hasDownloadTasks(cid, chapter);
	}

}
