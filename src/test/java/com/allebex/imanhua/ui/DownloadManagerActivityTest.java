/*
 * Exercises the screen that lists one row per downloading comic, with a global header and a
 * pause-all or resume-all button. Comics are stored directly in the database, and
 * CartoonDownloadActivityTest.runService runs the download service so that each comic is finished
 * or paused before the screen opens. The helpers row and menu find a comic's row by cid and drive
 * its popup menu. The main test checks the row tips, opening a comic, the per-row and global pause
 * and resume intents, and deleting a comic; the second test checks that a comic that was never
 * started counts as paused.
 */
package com.allebex.imanhua.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.allebex.imanhua.R;
import com.allebex.imanhua.TestSupport;
import com.allebex.imanhua.models.CartoonChapterItem;
import com.allebex.imanhua.models.DownloadInfoItem;
import com.allebex.imanhua.service.DownloadService;
import com.allebex.imanhua.tools.DatabaseManager;
import com.allebex.imanhua.tools.FileHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerActivityTest {

	/**
	 * These fields are set in the test and shared with the helpers, so row and menu work only
	 * after the manager screen has been built.
	 */
	private Application app;
	private DownloadManagerActivity manager;
	private ListView list;

	/** The row of comic cid, bound afresh. */
	private View row(int cid) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((DownloadInfoItem) list.getAdapter().getItem(i)).getCid() == cid)
				return list.getAdapter().getView(i, null, list);
		return null;
	}

	/** Opens comic cid's row menu and taps its item at position. */
	private void menu(int cid, int position, String label) {
		row(cid).findViewById(R.id.fItemMenuBtn).performClick();
		ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.listviewPanel);
		assertEquals(label, items.getAdapter().getItem(position));
		items.performItemClick(null, position, position);
	}

	/**
	 * Builds the intent passed to runService, with chapter -1 and the given pause flag; pause true
	 * leaves that comic paused rather than finished.
	 */
	private Intent service(int cid, boolean pause) {
		return new Intent(app, DownloadService.class).putExtra("cid", cid).putExtra("chapter", -1).putExtra("pause", pause);
	}

	@Test
	public void listsComicsWithStatePausesResumesAllAndRowMenuWorks() {
		TestSupport.startServer();
		TestSupport.resetDatabase();
		TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);
		app = RuntimeEnvironment.getApplication();
		DatabaseManager db = DatabaseManager.getInstance(app);
		for (int cid = 1; cid <= 2; cid++) {
			CartoonChapterItem chapter = new CartoonChapterItem();
			chapter.setTitle("第1话");
			db.insertDownloadInfo(cid, "comic" + cid, "cover/" + cid + ".png", 3, chapter);
		}
		// After these runs comic 1 is finished and comic 2 is paused, which sets the header to the
		// paused text.
		CartoonDownloadActivityTest.runService(service(1, false));
		CartoonDownloadActivityTest.runService(service(2, true));

		manager = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
		list = manager.findViewById(R.id.dlList);
		TextView global = manager.findViewById(R.id.globalInfo);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("已暂停", global.getText().toString());
		// "共1话" counts the single chapter stored for each comic.
		assertEquals("已完成，共1话", ((TextView) row(1).findViewById(R.id.fItemDownloadTips)).getText().toString());
		assertEquals("已暂停", ((TextView) row(2).findViewById(R.id.fItemDownloadTips)).getText().toString());

		// Tapping a row opens that comic's chapter screen, with its cid in the intent.
		row(2).performClick();
		Intent open = shadowOf(manager).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(2, open.getIntExtra("cid", 0));
		// Menu item 1 is "暂停" for a row that is not finished, and it sends a pause for that comic
		// alone.
		menu(2, 1, "暂停");
		Intent pauseOne = shadowOf(app).getNextStartedService();
		assertEquals(2, pauseOne.getIntExtra("cid", 0));
		assertTrue(pauseOne.getBooleanExtra("pause", false));

		// The static service status is set directly to choose what the global button does: with 1
		// it sends a pause for every comic (cid -1), and with 3 it sends a resume.
		DownloadService.status = 1;
		manager.findViewById(R.id.globalControBtn).performClick();
		Intent pauseAll = shadowOf(app).getNextStartedService();
		assertEquals(-1, pauseAll.getIntExtra("cid", 0));
		assertTrue(pauseAll.getBooleanExtra("pause", false));
		DownloadService.status = 3;
		manager.findViewById(R.id.globalControBtn).performClick();
		Intent resumeAll = shadowOf(app).getNextStartedService();
		assertEquals(-1, resumeAll.getIntExtra("cid", 0));
		assertFalse(resumeAll.getBooleanExtra("pause", false));
		// Running the resume-all intent finishes comic 2, so every comic is done: the header reads
		// finished and the global button is hidden.
		CartoonDownloadActivityTest.runService(resumeAll);
		assertEquals("已完成", global.getText().toString());
		assertEquals("已完成，共1话", ((TextView) row(2).findViewById(R.id.fItemDownloadTips)).getText().toString());
		assertEquals(View.GONE, manager.findViewById(R.id.globalControBtn).getVisibility());
		// a new download, paused at once: the header and its resume-all button come back
		CartoonChapterItem chapter = new CartoonChapterItem();
		chapter.setTitle("第1话");
		// A third comic, run with pause true, brings the paused header and the button back, so
		// both follow the current state rather than staying as they were.
		db.insertDownloadInfo(3, "comic3", "cover/3.png", 3, chapter);
		CartoonDownloadActivityTest.runService(service(3, true));
		assertEquals("已暂停", global.getText().toString());
		assertEquals(View.VISIBLE, manager.findViewById(R.id.globalControBtn).getVisibility());

		assertTrue(new File(FileHelper.getDownloadDir(), "1/0/0.png").exists());
		// For a finished row, item 1 is "删除": it removes the comic's directory and its rows,
		// leaving comics 2 and 3 in the list.
		menu(1, 1, "删除");
		assertFalse(new File(FileHelper.getDownloadDir(), "1").exists());
		assertTrue(db.getDownloadInfos(1).isEmpty());
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void aDownloadNotYetStartedCountsAsPaused() {
		// This test uses no server and does not run the service, so the stored row keeps its
		// initial status.
		TestSupport.resetDatabase();
		CartoonChapterItem chapter = new CartoonChapterItem();
		chapter.setTitle("第1话");
		DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).insertDownloadInfo(1, "comic1", "cover/1.png", 3, chapter); // status 0
		manager = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
		assertEquals("已暂停", ((TextView) manager.findViewById(R.id.globalInfo)).getText().toString());
		assertEquals(View.VISIBLE, manager.findViewById(R.id.globalControBtn).getVisibility());
	}
}
