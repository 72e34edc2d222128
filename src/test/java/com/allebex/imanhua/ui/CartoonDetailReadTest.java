/*
 * Checks which reader and start position the detail page of cartoon 2, with 4 chapters, hands to
 * the next activity. With no read record, Read opens the portrait reader at chapter 0, page 0.
 * After the setting is switched to landscape, grid button 0 opens chapter 3, the newest. A saved
 * record and a pause and resume relabel Read and make it open at the recorded chapter and page.
 */
package com.allebex.imanhua.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;

import com.allebex.imanhua.IManhuaApplication;
import com.allebex.imanhua.R;
import com.allebex.imanhua.TestSupport;
import com.allebex.imanhua.tools.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8: Read, a chapter button and Continue open the reader the setting names, at the recorded place. */
@RunWith(RobolectricTestRunner.class)
public class CartoonDetailReadTest {

	/**
	 * The -1 defaults make a missing extra fail instead of passing as zero.
	 */
	private static void assertOpens(Intent intent, Class<?> reader, int chapter, int page) {
		assertEquals(reader.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("cid", -1));
		assertEquals(chapter, intent.getIntExtra("readChapter", -1));
		assertEquals(page, intent.getIntExtra("readPage", -1));
		assertEquals(4, intent.getIntExtra("chapterCount", -1));
	}

	@Test
	public void readChapterAndContinueOpenTheChosenReader() {
		TestSupport.startServer();
		TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);
		TestSupport.resetDatabase();
		CartoonDetailActivity detail = ReaderSupport.detail(2); // 4 chapters

		detail.findViewById(R.id.detailRead).performClick();
		assertOpens(shadowOf(detail).getNextStartedActivity(), PortraitReaderActivity.class, 0, 0);

		// Changed on the live page with no rebuild, so the reader choice must be read when the
		// button is clicked.
		IManhuaApplication.imanhuaSetting.setSettingRead("landscape");
		ReaderSupport.chapterButton(detail, 0).performClick();
		assertOpens(shadowOf(detail).getNextStartedActivity(), LandscapeReaderActivity.class, 3, 0);

		// what a reader saves on leaving chapter 3 at its third page; back on the same detail page
		DatabaseManager.getInstance(detail).updateReadRecord(2, 3, 2, null);
		// Pause then resume makes the page reload the record; the label shows chapter index 3 as
		// chapter 4, index plus one.
		new Instrumentation().callActivityOnPause(detail);
		new Instrumentation().callActivityOnResume(detail);
		assertEquals("续看：第4话", ((Button) detail.findViewById(R.id.detailRead)).getText().toString());
		detail.findViewById(R.id.detailRead).performClick();
		assertOpens(shadowOf(detail).getNextStartedActivity(), LandscapeReaderActivity.class, 3, 2);
		// Continuing from the record leaves its chapter at 3.
		assertEquals(3, DatabaseManager.getInstance(detail).findReadRecordsByCid(2).getChapter());
	}
}
