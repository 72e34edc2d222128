/*
 * Exercises DatabaseManager on a fresh database for each test, covering collections, read records,
 * download info for each chapter and download tasks for each page. Each test inserts rows, changes
 * them through the update methods, reads them back with the finders and then deletes them. The
 * status numbers asserted are the values the manager writes at each step. For example, reaching
 * the last page of a chapter sets its status to 4, and pause and waiting then leave that value
 * alone.
 */
package com.allebex.imanhua.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.allebex.imanhua.TestSupport;
import com.allebex.imanhua.models.CartoonChapterItem;
import com.allebex.imanhua.models.CartoonItem;
import com.allebex.imanhua.models.ChapterItem;
import com.allebex.imanhua.models.CollectionItem;
import com.allebex.imanhua.models.DownloadInfoItem;
import com.allebex.imanhua.models.DownloadTaskItem;
import com.allebex.imanhua.models.ReadRecordItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The rules in DatabaseManager that collecting, history and downloading rest on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

	/**
	 * Reassigned before each test, so no test sees another test's rows.
	 */
	private DatabaseManager db;

	@Before
	public void setUp() {
		// Resetting before getInstance makes the manager open a new database instead of reusing
		// the singleton from an earlier test.
		TestSupport.resetDatabase();
		db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Fills only the fields these inserts use; lastchapter "1" gives later updates a value to
	 * replace.
	 */
	private static CartoonItem cartoon(int id) {
		CartoonItem item = new CartoonItem();
		item.setId(id);
		item.setTitle("t" + id);
		item.setPubdate(new Date());
		item.setLastchapter("1");
		return item;
	}

	@Test
	public void collections() {
		CollectionItem c = new CollectionItem();
		c.setCartoonItem(cartoon(1));
		c.setReadItemTitle("ch1");
		assertTrue(db.insertCollection(c));
		// The same CollectionItem is reused with cartoon 2; this second insert is not asserted.
		c.setCartoonItem(cartoon(2));
		db.insertCollection(c);
		// Cartoon 2, inserted last, comes first in getCollections.
		assertEquals(2, db.getCollections().get(0).getCartoonItem().getId());

		// An empty title keeps the stored one; the flag marks a new chapter.
		db.updateCollection(1, 5, 3, "");
		db.updateCollectionFlag(1, "9", 1);
		CollectionItem found = db.findCollectionByCid(1);
		assertEquals(5, found.getChapter());
		assertEquals(3, found.getPage());
		assertEquals("ch1", found.getReadItemTitle());
		assertEquals(1, found.getUpdateFlag());
		assertEquals("9", found.getCartoonItem().getLastchapter());

		// Both ids go in one call; afterwards each lookup reports absence, one as false and one as
		// null.
		db.delectCollectionsByCids(Arrays.asList(1, 2));
		assertFalse(db.findIsCollectionByCid(1));
		assertNull(db.findCollectionByCid(2));
	}

	@Test
	public void readRecordsLastReadFirst() {
		ReadRecordItem r = new ReadRecordItem();
		r.setCartoonItem(cartoon(1));
		db.insertReadRecord(r);
		r.setCartoonItem(cartoon(2));
		db.insertReadRecord(r);

		// Updating record 1 moves it ahead of record 2, even though record 2 was inserted later.
		db.updateReadRecord(1, 3, 4, "ch3");
		List<ReadRecordItem> list = db.getReadRecords();
		assertEquals(1, list.get(0).getCartoonItem().getId());
		ReadRecordItem found = db.findReadRecordsByCid(1);
		assertEquals(3, found.getChapter());
		assertEquals(4, found.getPage());
		assertEquals("ch3", found.getReadItemTitle());

		db.deleteReadRecordsByCids(Arrays.asList(1));
		assertNull(db.findReadRecordsByCid(1));
		// Only record 2 is left after deleting record 1.
		assertEquals(1, db.getReadRecords().size());
	}

	@Test
	public void downloadInfo() {
		CartoonChapterItem ch = new CartoonChapterItem();
		// Inserts cartoon 7 chapters 1 and 2, each with a total of 2; the one chapter object is
		// reused with a new index.
		for (int i = 1; i <= 2; i++) {
			ch.setIndex(i);
			assertTrue(db.insertDownloadInfo(7, "t7", "l7", 2, ch));
		}
		// Each insert reports its own rows, whatever row ids the table has reached.
		assertTrue(db.insertDownloadInfos(8, 0, "t8", "l8", 2, new ArrayList<>(Arrays.asList(ch, ch))));
		// Cartoon 8's rows are removed again, so the group checks below see only cartoon 7.
		db.delectDownloadInfoByCid(8);
		assertTrue(db.hasDownloadInfo(7, 1));
		// Chapter 3 was never inserted; getDownloadInfo must still return an item, and its status
		// must not be 4.
		assertNotEquals(4, db.getDownloadInfo(7, 3).getStatus());

		// The last page finishes the chapter.
		db.updateDownloadInfoTotle(7, 2, 2);
		// With a total of 2, the first increment leaves pos 1 and status 0; the second reaches pos
		// 2, equal to the total, and sets status 4.
		db.incrementDownloadInfoPos(7, 2);
		assertEquals(0, db.getDownloadInfo(7, 2).getStatus());
		db.incrementDownloadInfoPos(7, 2);
		assertEquals(2, db.getDownloadInfo(7, 2).getPos());
		assertEquals(4, db.getDownloadInfo(7, 2).getStatus());

		// Pause and wait leave finished chapters alone.
		db.updateDownloadInfosPause();
		// Pause sets the unfinished chapter 1 to 3, while chapter 2 stays at 4.
		assertEquals(3, db.getDownloadInfo(7, 1).getStatus());
		db.updateDownloadInfosWaiting(7, new ArrayList<>(Arrays.asList(1, 2)));
		// Waiting sets chapter 1 to 2 and leaves chapter 2 at 4, so the waiting queue holds one
		// entry.
		assertEquals(2, db.getDownloadInfo(7, 1).getStatus());
		assertEquals(4, db.getDownloadInfo(7, 2).getStatus());
		assertEquals(1, db.getDownloadInfoWaitingQueue().size());

		// One group per cartoon, with its chapter count and lowest status.
		ArrayList<DownloadInfoItem> groups = db.getDownloadInfoGroups();
		assertEquals(1, groups.size());
		assertEquals(2, groups.get(0).getCount());
		// The group status is the lower of 2 and 4.
		assertEquals(2, groups.get(0).getStatus());

		db.delectDownloadInfoByCid(7);
		assertFalse(db.hasDownloadInfo(7, 1));
	}

	@Test
	public void downloadTasks() {
		ChapterItem ch = new ChapterItem();
		ch.setCid(7);
		ch.setChapter(1);
		ch.setChapterpics(Arrays.asList("a.png", "b.png"));
		// One task is made for each picture, so this chapter gets two tasks.
		assertTrue(db.insertDownloadTask(ch));
		assertTrue(db.hasDownloadTasks(7, 1));

		ArrayList<DownloadTaskItem> queue = db.getDownloadTaskQueue(7, 1);
		assertEquals(2, queue.size());
		// New tasks start at status 3.
		assertEquals(3, queue.get(0).getStatus());
		db.updateDownloadTaskStatus(queue.get(0).getId(), 4);
		// Once the first task is set to 4, the queue returns only the other one.
		assertEquals(1, db.getDownloadTaskQueue(7, 1).size());

		db.updateDownloadTasksPause(7);
		// getDownloadTasks still lists the finished task first, and its status stays 4 after the
		// pause.
		ArrayList<DownloadTaskItem> all = db.getDownloadTasks(7, 1);
		assertEquals("a.png", all.get(0).getUrl());
		assertEquals(4, all.get(0).getStatus());

		db.delectDownloadTasks(7, 1);
		assertFalse(db.hasDownloadTasks(7, 1));
	}
}
