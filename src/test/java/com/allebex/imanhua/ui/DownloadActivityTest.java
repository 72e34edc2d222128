/*
 * Drives the per-comic download screen through one long scenario in which each step builds on the
 * state the previous one left. Three chapters of comic 1 are stored, and chapter 0 is downloaded
 * by running the service. Two database updates then leave one chapter waiting and one paused. The
 * test taps rows to pause and resume, sends broadcasts that must be ignored, and opens the
 * finished chapter in the reader offline from files on disk. It then ticks and deletes every
 * chapter in edit mode, and finally checks that a comic with no stored rows adopts the chapters a
 * broadcast carries.
 */
package com.allebex.imanhua.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allebex.imanhua.R;
import com.allebex.imanhua.TestSupport;
import com.allebex.imanhua.models.CartoonChapterItem;
import com.allebex.imanhua.models.DownloadInfoItem;
import com.allebex.imanhua.service.DownloadService;
import com.allebex.imanhua.tools.DatabaseManager;
import com.allebex.imanhua.tools.FileHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric runs the activities, services and broadcasts in the JVM, so no device is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

	@Test
	public void chaptersShowProgressPauseResumeReadOfflineAndDelete() throws Exception {
		// Start from the stub server, an emptied database and Wi-Fi, because the download below
		// fetches pages over the network.
		TestSupport.startServer();
		TestSupport.resetDatabase();
		TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);
		Application app = RuntimeEnvironment.getApplication();
		DatabaseManager db = DatabaseManager.getInstance(app);
		// Chapters 0 to 2 are titled 1 to 3 and stored under comic 1 with a page count argument of
		// 3, which the later rows depend on.
		for (int index = 0; index < 3; index++) {
			CartoonChapterItem chapter = new CartoonChapterItem();
			chapter.setIndex(index);
			chapter.setTitle("第" + (index + 1) + "话");
			db.insertDownloadInfo(1, "星之少年", "cover/1.png", 3, chapter);
		}
		// Runs the service for chapter 0 only, so that chapter reaches the finished state checked
		// at row 2.
		CartoonDownloadActivityTest.runService(new Intent(app, DownloadService.class).putExtra("cid", 1).putExtra("chapter", 0));
		// After these two updates the rows read waiting, paused and finished; the taps below
		// confirm it, because row 0 sends a pause and row 1 sends a resume.
		db.updateDownloadInfosPause(1, 1);
		db.updateDownloadInfoStatus(1, 2, 2);

		DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class,
				new Intent().putExtra("cid", 1).putExtra("title", "星之少年")).setup().get();
		ListView list = screen.findViewById(R.id.listDownLoad);
		// Rows come in descending chapter order: row 0 is chapter 2, row 1 is chapter 1 and row 2
		// is chapter 0, as the chapter extras of the started intents show.
		assertEquals(3, list.getAdapter().getCount()); // waiting, paused, finished
		View done = list.getAdapter().getView(2, null, list);
		// "4/4" is the page count of the chapter the service finished, the same four pages the
		// reader test below writes as files.
		assertEquals("4/4 已完成", ((TextView) done.findViewById(R.id.dItemProgText)).getText().toString());

		// Tapping the waiting chapter's info box is expected to start the service with a pause
		// request for that chapter (2).
		list.getAdapter().getView(0, null, list).findViewById(R.id.dItemInfoBox).performClick();
		Intent pause = shadowOf(app).getNextStartedService();
		assertEquals(2, pause.getIntExtra("chapter", -1));
		assertTrue(pause.getBooleanExtra("pause", false));
		// Tapping the paused chapter (1) sends a resume, so the pause extra must read false even
		// though its default here is true.
		list.getAdapter().getView(1, null, list).findViewById(R.id.dItemInfoBox).performClick();
		Intent resume = shadowOf(app).getNextStartedService();
		assertEquals(1, resume.getIntExtra("chapter", -1));
		assertFalse(resume.getBooleanExtra("pause", true));

		// Another comic's chapters, or a broadcast without any, leave the list as it is.
		ArrayList<DownloadInfoItem> other = db.getDownloadInfos(1);
		// Retagging the fetched rows as comic 2 makes a broadcast that belongs to another comic;
		// the same list is reused at the end of the test.
		for (DownloadInfoItem item : other)
			item.setCid(2);
		app.sendBroadcast(new Intent("android.intent.action.DOWNLOAD_RECEIVER").putParcelableArrayListExtra("infos", other));
		app.sendBroadcast(new Intent("android.intent.action.DOWNLOAD_RECEIVER").putExtra("pause", true));
		// The condition is never true, so this only lets the queued broadcasts be delivered during
		// the full timeout of 100.
		TestSupport.idleUntil(() -> false, 100);
		// Row 0 still carries cid 1, so neither broadcast replaced the list.
		assertEquals(1, ((DownloadInfoItem) list.getAdapter().getItem(0)).getCid());

		// A finished chapter opens in the reader from its files, without the network.
		done.findViewById(R.id.dItemInfoBox).performClick();
		Intent read = shadowOf(screen).getNextStartedActivity();
		assertEquals(PortraitReaderActivity.class.getName(), read.getComponent().getClassName());
		// From here on there is no network, so the reader can only show what is stored under the
		// download directory.
		TestSupport.setNetwork(null);
		for (int page = 0; page < 4; page++) // 7x5 pages, unlike the server's, tell the files apart
			ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", new File(FileHelper.getDownloadDir(), "1/0/" + page + ".png"));
		// Page 1 is overwritten with three bytes that no image decoder reads, so it cannot appear
		// as a 7-pixel-wide bitmap.
		Files.write(new File(FileHelper.getDownloadDir(), "1/0/1.png").toPath(), new byte[] { 1, 2, 3 }); // unreadable: the server's 60x90 page instead
		PortraitReaderActivity reader = Robolectric.buildActivity(PortraitReaderActivity.class, read).setup().get();
		ViewPager pager = reader.findViewById(R.id.mReadViewPager);
		// Only the first child holding a bitmap decides this wait: it passes when that bitmap is 7
		// pixels wide, which means it came from the written files.
		assertTrue(TestSupport.idleUntil(() -> {
			for (int i = 0; i < pager.getChildCount(); i++)
				if (((ImageView) pager.getChildAt(i).findViewById(R.id.img)).getDrawable() instanceof BitmapDrawable)
					return ((BitmapDrawable) ((ImageView) pager.getChildAt(i).findViewById(R.id.img)).getDrawable()).getBitmap().getWidth() == 7;
			return false;
		}, 10000));
		// This wait passes as soon as any child shows a bitmap 60 pixels wide, the replacement for
		// the page that cannot be decoded.
		assertTrue(TestSupport.idleUntil(() -> {
			for (int i = 0; i < pager.getChildCount(); i++)
				if (((ImageView) pager.getChildAt(i).findViewById(R.id.img)).getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) ((ImageView) pager.getChildAt(i).findViewById(R.id.img)).getDrawable()).getBitmap().getWidth() == 60)
					return true;
			return false;
		}, 10000));

		// Edit mode shows the tick boxes used below.
		screen.findViewById(R.id.downloadMarEdit).performClick();
		// a row shown for a ticked chapter, then bound to an unticked one, leaves the first ticked
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.dItemSel).performClick();
		// Reusing the ticked row view as the convert view for position 1 must not move the tick
		// with it: a freshly bound row 0 is still checked.
		list.getAdapter().getView(1, row, list);
		assertTrue(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.dItemSel)).isChecked());
		// Selecting all and deleting removes comic 1's directory, its database rows and every list
		// row, and then makes the downloadMarChapter2 view visible.
		screen.findViewById(R.id.downloadMarSelAll).performClick();
		screen.findViewById(R.id.downloadMarDel).performClick();
		assertFalse(new File(FileHelper.getDownloadDir(), "1").exists());
		assertTrue(db.getDownloadInfos(1).isEmpty());
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.downloadMarChapter2).getVisibility());

		// a comic with nothing stored: edit works, and the service's list of its chapters is shown
		DownloadActivity empty = Robolectric.buildActivity(DownloadActivity.class, new Intent().putExtra("cid", 2)).setup().get();
		empty.findViewById(R.id.downloadMarEdit).performClick();
		// This time the broadcast's items carry cid 2, matching the screen, so all three are
		// shown.
		app.sendBroadcast(new Intent("android.intent.action.DOWNLOAD_RECEIVER").putParcelableArrayListExtra("infos", other));
		TestSupport.idleUntil(() -> false, 100);
		assertEquals(3, ((ListView) empty.findViewById(R.id.listDownLoad)).getAdapter().getCount());
	}
}
