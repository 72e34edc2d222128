/*
 * Robolectric tests of the portrait page reader: turning pages by tap zones and across chapters,
 * the menu, bookmarks and read records, late loading of a failed or downloaded chapter, pinch
 * zoom, and the retry layer shown without network. The pager holds a chapter's pages with one
 * placeholder before and after them, and moving onto a placeholder brings in the neighbouring
 * chapter. setUp gives each test a running stub server, Wi-Fi and an empty database. open builds
 * the reader and stores it, its pager and the screen size in fields that pageInfo, pinch and the
 * tests share. ReaderSupport supplies the taps, touches and frame drawing that let a pager scroll
 * finish.
 */
package com.allebex.imanhua.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allebex.imanhua.IManhuaApplication;
import com.allebex.imanhua.R;
import com.allebex.imanhua.TestSupport;
import com.allebex.imanhua.image.GestureImageView;
import com.allebex.imanhua.models.CartoonChapterItem;
import com.allebex.imanhua.service.DownloadService;
import com.allebex.imanhua.tools.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** J11 (pages, tap zones, chapters, menu, record), J12 in the reader, and the error layer without network. */
@RunWith(RobolectricTestRunner.class)
public class PortraitReaderActivityTest {

	/**
	 * Set by open for the test under way; pageInfo and pinch read them, so open must be called
	 * first.
	 */
	private PortraitReaderActivity reader;
	private ViewPager pager;
	/**
	 * The reader's static screen size, used to choose tap points: x = w/6 lies in the left third,
	 * w*5/6 in the right third and w/2 in the centre.
	 */
	private int w, h;

	@Before
	public void setUp() {
		// Each test starts from Wi-Fi and an empty database, so read records and collections
		// written by one test are not seen by the next.
		TestSupport.startServer();
		TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);
		TestSupport.resetDatabase();
	}

	/**
	 * Returns the controller so a test can later drive pause, stop and destroy on the same reader.
	 */
	private ActivityController<PortraitReaderActivity> open(Intent intent) {
		ActivityController<PortraitReaderActivity> c = Robolectric.buildActivity(PortraitReaderActivity.class, intent).setup();
		reader = c.get();
		pager = (ViewPager) reader.findViewById(R.id.mReadViewPager);
		w = PortraitReaderActivity.mScreenWidth;
		h = PortraitReaderActivity.mScreenHeight;
		return c;
	}

	/**
	 * The reader's page label, a chapter title then page/count, e.g. 第2话 1/4.
	 */
	private String pageInfo() {
		return ((TextView) reader.findViewById(R.id.readPage)).getText().toString();
	}

	@Test
	public void pagesTapZonesChaptersMenuAndRecord() {
		CartoonDetailActivity detail = ReaderSupport.detail(1); // 3 chapters of 4 pages
		// This collection is what findCollectionByCid reads at the end of the test.
		detail.findViewById(R.id.detailCollect).performClick();
		ReaderSupport.chapterButton(detail, 1).performClick(); // newest first: chapter 1
		ActivityController<PortraitReaderActivity> c = open(shadowOf(detail).getNextStartedActivity());
		ReaderSupport.loaded(reader);
		assertEquals(6, pager.getAdapter().getCount()); // a placeholder before and after the 4 pages
		assertEquals("第2话 1/4", pageInfo());

		// A tap in the right third turns one page on, from item 1 (the first page) to 2; the left
		// third turns back.
		ReaderSupport.tap(reader, w * 5 / 6, h / 2);
		assertEquals(2, pager.getCurrentItem());
		ReaderSupport.tap(reader, w / 6, h / 2);
		assertEquals(1, pager.getCurrentItem());
		ReaderSupport.tap(reader, w / 6, h / 2); // before the first page: the previous chapter, at its end
		// The previous chapter also has 4 pages, so its last page sits at item 4, after its own
		// leading placeholder.
		assertTrue(TestSupport.idleUntil(() -> pageInfo().equals("第1话 4/4") && pager.getCurrentItem() == 4, 30000));
		ReaderSupport.tap(reader, w * 5 / 6, h / 2); // past the last page: the next chapter
		assertTrue(TestSupport.idleUntil(() -> pageInfo().equals("第2话 1/4") && pager.getCurrentItem() == 1, 30000));

		ReaderSupport.tap(reader, w / 2, h / 2);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.viewReaderMenu).getVisibility());
		reader.findViewById(R.id.readerMenuRegionTipsBtn).performClick(); // left-hand mode
		assertEquals(View.VISIBLE, reader.findViewById(R.id.portReverseTips).getVisibility());
		// The tips overlay shown for the new mode is dismissed by tapping it.
		reader.findViewById(R.id.viewRegionTips).performClick();
		assertEquals(View.GONE, reader.findViewById(R.id.viewRegionTips).getVisibility());
		ReaderSupport.tap(reader, w / 6, h / 2); // the left third now turns forward
		assertEquals(2, pager.getCurrentItem());

		ReaderSupport.tap(reader, w / 2, h / 2);
		SeekBar slider = (SeekBar) reader.findViewById(R.id.pageSeekbar);
		// One right key on the slider moves one page: item 2 to 3, which is page 3 of 4, or page 2
		// counting from zero, the value the bookmark then stores.
		slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(3, pager.getCurrentItem());

		reader.findViewById(R.id.readMenuPic).performClick();
		assertTrue(TestSupport.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("图片"), 30000));
		String saved = ShadowToast.getTextOfLatestToast();
		// The text after the six-character prefix, less its last character, is taken as the saved
		// file's path, and that file must be non-empty.
		assertTrue(saved, saved.startsWith("图片已保存在") && new File(saved.substring(6, saved.length() - 1)).length() > 0);
		reader.findViewById(R.id.readMenuBookmark).performClick();
		assertEquals("添加书签成功", ShadowToast.getTextOfLatestToast());
		assertEquals(2, DatabaseManager.getInstance(reader).findReadRecordsByCid(1).getPage());

		reader.findViewById(R.id.readMenuBrightness).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) dialog.findViewById(R.id.brightness)).setProgress(60);
		assertEquals(0.6f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		dialog.dismiss();

		reader.findViewById(R.id.readMenuSetting).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		// Rotating hands the position on as chapter 1, page 2, stores landscape as the reading
		// setting and finishes the portrait reader.
		reader.findViewById(R.id.readMenuRotatePort).performClick();
		Intent next = shadowOf(reader).getNextStartedActivity();
		assertEquals(LandscapeReaderActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("readChapter", -1));
		assertEquals(2, next.getIntExtra("readPage", -1));
		assertEquals("landscape", IManhuaApplication.imanhuaSetting.getSettingRead());
		assertTrue(reader.isFinishing());

		// Destroying the reader must end its clock thread; this$0 is the thread's enclosing
		// reader, so only threads of this reader count.
		c.pause().stop().destroy();
		assertTrue(TestSupport.idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t ->
				t instanceof PortraitReaderActivity.TimeThread && ReflectionHelpers.getField(t, "this$0") == reader), 3000)); // the clock ends with the reader
		DatabaseManager db = DatabaseManager.getInstance(reader);
		// After destroy, both the read record and the collection hold the last position: chapter
		// 1, page 2.
		assertEquals(1, db.findReadRecordsByCid(1).getChapter());
		assertEquals(2, db.findCollectionByCid(1).getPage());
		assertEquals(1, db.findCollectionByCid(1).getChapter());
	}

	@Test
	public void aChapterThatFailedToLoadLoadsLaterAndADownloadedOneIsPutInOnScreen() throws InterruptedException {
		// Chapter index 1 of comic 3 is stored as a download, and DownloadService is run for cid 3
		// so its pages are on disk before the reader opens.
		CartoonChapterItem second = new CartoonChapterItem();
		second.setIndex(1);
		second.setTitle("第2话");
		DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
		db.insertDownloadInfo(3, "星之物语", "cover/3.png", 5, second);
		CartoonDownloadActivityTest.runService(new Intent(RuntimeEnvironment.getApplication(), DownloadService.class).putExtra("cid", 3).putExtra("chapter", -1));
		open(new Intent().putExtra("cid", 3).putExtra("readChapter", 1).putExtra("chapterCount", 5));
		ReaderSupport.loaded(reader);

		// Offline, moving to the leading placeholder makes the load of chapter 0 fail; idleUntil
		// with a condition that is always false simply idles 5 s so the failure can land.
		TestSupport.setNetwork(null);
		pager.setCurrentItem(0); // the previous chapter, not downloaded, fails; going there again loads it
		TestSupport.idleUntil(() -> false, 5000);
		TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);
		// With the network back, leaving item 0 and returning to it loads the chapter again;
		// chapter 0 has 3 pages, so it opens at 3/3.
		pager.setCurrentItem(1);
		pager.setCurrentItem(0);
		assertTrue(TestSupport.idleUntil(() -> pageInfo().equals("第1话 3/3"), 30000));

		// Item 4 is the trailing placeholder after chapter 0's three pages, so moving there brings
		// in the downloaded chapter.
		pager.setCurrentItem(4); // the downloaded chapter after it, read on another thread
		Thread.sleep(4000);
		assertEquals(0, reader.mCollects.get(0).getChapter()); // still the pages on screen
		assertTrue(TestSupport.idleUntil(() -> pageInfo().equals("第2话 1/3"), 30000));
	}

	@Test
	public void pinchZoomsOnlyWhileZoomIsAllowedAndTapsStillTurnPages() {
		open(new Intent().putExtra("cid", 3).putExtra("readChapter", 0).putExtra("chapterCount", 5));
		ReaderSupport.loaded(reader);
		GestureImageView page = pinch();
		// scale is read by reflection; a spread from 200 to 360 pixels between the fingers must
		// leave it above 1.2.
		assertTrue((Float) ReflectionHelpers.getField(page, "scale") > 1.2f);
		// A tap still turns the page after zooming, from item 1 to 2.
		ReaderSupport.tap(reader, w * 5 / 6, h / 2);
		assertEquals(2, pager.getCurrentItem());

		// With setDtToEnlarge(false), the same pinch must leave the page at exactly scale 1.
		IManhuaApplication.imanhuaSetting.setDtToEnlarge(false);
		assertEquals(1f, (Float) ReflectionHelpers.getField(pinch(), "scale"), 0f);
	}

	/** Two fingers spread apart vertically on the page shown; returns its image. */
	private GestureImageView pinch() {
		// Pointer 1 goes down 200 pixels below pointer 0, then both fingers move out by 40 twice,
		// ending 360 apart.
		int x = w / 2;
		ReaderSupport.touch(reader, MotionEvent.ACTION_DOWN, x, h / 2 - 100);
		// The pointer index shifted into the action tells which finger goes down or up.
		ReaderSupport.touch(reader, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, h / 2 - 100, x, h / 2 + 100);
		ReaderSupport.touch(reader, MotionEvent.ACTION_MOVE, x, h / 2 - 140, x, h / 2 + 140);
		ReaderSupport.touch(reader, MotionEvent.ACTION_MOVE, x, h / 2 - 180, x, h / 2 + 180);
		ReaderSupport.touch(reader, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, h / 2 - 180, x, h / 2 + 180);
		ReaderSupport.touch(reader, MotionEvent.ACTION_UP, x, h / 2 - 180);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The page shown is the pager child whose left edge equals the pager's scroll offset.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return (GestureImageView) pager.getChildAt(i).findViewById(R.id.img);
			}
		}
		throw new AssertionError("no page shown");
	}

	@Test
	public void withoutNetworkTheLoadingLayerOffersRetry() {
		// Without network, the first load fails and the loading layer must show its refresh view
		// with readLoadErr.
		TestSupport.setNetwork(null);
		open(new Intent().putExtra("cid", 4).putExtra("readChapter", 0).putExtra("chapterCount", 2));
		assertTrue(TestSupport.idleUntil(() -> reader.findViewById(R.id.viewLoadingRefresh).getVisibility() == View.VISIBLE, 30000));
		assertEquals(reader.getString(R.string.readLoadErr), ((TextView) reader.findViewById(R.id.loadingTips)).getText().toString());

		TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);
		// A retry once the network is back loads the chapter: 6 items, so 4 pages plus the two
		// placeholders.
		reader.findViewById(R.id.viewLoadingRefresh).performClick();
		ReaderSupport.loaded(reader);
		assertEquals(6, pager.getAdapter().getCount());
	}
}
