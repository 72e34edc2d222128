/*
 * Tests the two pages of the favorites screen, collections and reading history, against rows
 * written straight into the database. Each test adds rows, then pauses and resumes the activity so
 * the page reloads them. It then checks row texts, the empty-state view, taps that open the comic
 * detail, and the row menu's open, delete and clear-all items. The page helper finds a pager
 * fragment by the tag the support library's FragmentPagerAdapter gives it, and menu taps an item
 * in the latest dialog. One test recreates the activity to check that the restored fragments use
 * the new screen.
 */
package com.allebex.imanhua.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allebex.imanhua.R;
import com.allebex.imanhua.TestSupport;
import com.allebex.imanhua.models.CartoonItem;
import com.allebex.imanhua.models.CollectionItem;
import com.allebex.imanhua.models.ReadRecordItem;
import com.allebex.imanhua.tools.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/** J18, J19: the favorites pages list what the database holds each time they are shown. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteActivityTest {

	/**
	 * Set in setUp before each test; helpers such as page and assertDetail read the current
	 * activity through it, so after recreate they see the new one.
	 */
	private ActivityController<FavoriteActivity> controller;
	private DatabaseManager db;

	@Before
	public void setUp() {
		TestSupport.startServer();
		TestSupport.resetDatabase();
		controller = Robolectric.buildActivity(FavoriteActivity.class).setup();
		db = DatabaseManager.getInstance(controller.get());
	}

	@Test
	public void collectionsListOpenClearMarkAndMenu() {
		// Page 0 is collections; on an empty database its no-records view is shown.
		View page = page(0);
		View empty = page.findViewById(R.id.ry_my_collect_norecords);
		assertEquals(View.VISIBLE, empty.getVisibility());
		for (int cid = 1; cid <= 3; cid++) {
			CollectionItem c = new CollectionItem();
			c.setCartoonItem(comic(cid));
			// Only comic 1 gets a read chapter, so the other rows show the unread text.
			c.setReadItemTitle(cid == 1 ? "第1话" : null);
			db.insertCollection(c);
		}
		// Marks comic 1 as updated, which the update tip on its row reflects.
		db.updateCollectionFlag(1, null, 1);
		controller.pause().resume(); // shown again
		ListView list = (ListView) page.findViewById(R.id.lv_collect_records);
		assertTrue(TestSupport.idleUntil(() -> list.getChildCount() == 3, 5000));
		assertEquals(View.GONE, empty.getVisibility());
		// Rows come newest first, so with three comics inserted in order 1 to 3, comic 1 sits at
		// index 2 and comic 3 at index 0.
		View row = list.getChildAt(2); // newest first: comic 1 last
		assertEquals("漫画1", text(row, R.id.fItemTitle));
		assertEquals("看到第1话", text(row, R.id.fItemReading));
		assertEquals("未看", text(list.getChildAt(0), R.id.fItemReading));
		// The update text is built from the lastchapter value "第9话" set in comic.
		assertEquals("更新至第9话", text(row, R.id.fItemUpdate));
		assertEquals(View.VISIBLE, row.findViewById(R.id.fItemUpdateTips).getVisibility());
		ImageView cover = (ImageView) row.findViewById(R.id.fItemIcon);
		assertTrue(TestSupport.idleUntil(() -> cover.getDrawable() != null, 5000));

		// Opening an updated comic clears its tip on the row and its flag in the database (index 2
		// in getCollections).
		list.performItemClick(row, 2, 2);
		assertEquals(View.GONE, row.findViewById(R.id.fItemUpdateTips).getVisibility());
		assertEquals(0, db.getCollections().get(2).getUpdateFlag());
		Intent open = assertDetail(1);
		// The detail screen must show the stored title even without a network, and must not show
		// its no-network panel.
		TestSupport.setNetwork(null); // offline the detail shows the copy saved with the collection
		CartoonDetailActivity detail = Robolectric.buildActivity(CartoonDetailActivity.class, open).setup().get();
		assertTrue(TestSupport.idleUntil(() -> text(detail.getWindow().getDecorView(), R.id.detailTitle).startsWith("漫画1"), 5000));
		assertEquals(View.GONE, detail.findViewById(R.id.ly_network_noconnect).getVisibility());
		TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);

		// Row 0 is comic 3, so menu item 0 opens comic 3's detail.
		list.getChildAt(0).findViewById(R.id.fItemMenuBtn).performClick();
		menu(0); // 详情目录
		assertDetail(3);
		list.getChildAt(0).findViewById(R.id.fItemMenuBtn).performClick();
		// Item 2 deletes one collection; item 1, reached through a long press, clears them all and
		// brings back the empty view.
		menu(2); // 删除
		assertEquals(2, db.getCollections().size());
		assertEquals(2, list.getAdapter().getCount());
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		menu(1); // 全部清空
		assertEquals(0, db.getCollections().size());
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, empty.getVisibility());
	}

	@Test
	public void collectionsMenuAfterRecreateOpensOnTheNewScreen() {
		CollectionItem c = new CollectionItem();
		c.setCartoonItem(comic(1));
		db.insertCollection(c);
		// The dialog must be built on the recreated activity; the assertSame below compares its
		// base context with the controller's current activity.
		controller.recreate(); // as after a rotation: the pager's fragments are restored, not made anew
		ListView list = (ListView) page(0).findViewById(R.id.lv_collect_records);
		assertTrue(TestSupport.idleUntil(() -> list.getChildCount() == 1, 5000));
		list.getChildAt(0).findViewById(R.id.fItemMenuBtn).performClick();
		assertSame(controller.get(), ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
	}

	@Test
	public void historyListsNewestFirstOpensAndDeletes() {
		// Page 1 is the reading history.
		View page = page(1);
		View empty = page.findViewById(R.id.ry_my_recent_read_norecords);
		assertEquals(View.VISIBLE, empty.getVisibility());
		for (int cid = 1; cid <= 3; cid++) {
			ReadRecordItem r = new ReadRecordItem();
			r.setCartoonItem(comic(cid));
			db.insertReadRecord(r);
		}
		// Updating comic 2's record makes it the most recent, so it moves to row 0 with the
		// chapter text set here.
		db.updateReadRecord(2, 1, 0, "第2话"); // read last
		controller.pause().resume();
		ListView list = (ListView) page.findViewById(R.id.lv_recent_read_records);
		assertTrue(TestSupport.idleUntil(() -> list.getChildCount() == 3, 5000));
		assertEquals(View.GONE, empty.getVisibility());
		assertEquals("漫画2", text(list.getChildAt(0), R.id.fItemTitle));
		assertEquals("看到第2话", text(list.getChildAt(0), R.id.fItemReading));

		// Tapping the row opens the detail for the comic in it (2).
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertDetail(2);
		list.getChildAt(0).findViewById(R.id.fItemMenuBtn).performClick();
		menu(2); // 删除
		assertEquals(2, db.getReadRecords().size());
		assertEquals(2, list.getAdapter().getCount());
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		menu(1); // 全部清空
		assertEquals(0, db.getReadRecords().size());
		assertEquals(View.VISIBLE, empty.getVisibility());
	}

	/**
	 * Waits up to 5000 for the pager fragment at that position to exist, then returns its view.
	 */
	private View page(int position) {
		String tag = "android:switcher:" + R.id.vPager + ":" + position;
		assertTrue(TestSupport.idleUntil(() -> controller.get().getSupportFragmentManager()
				.findFragmentByTag(tag) != null, 5000));
		return controller.get().getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	/**
	 * Every comic has the last chapter "第9话" and today's date, so only the id, title and cover
	 * path differ between rows.
	 */
	private static CartoonItem comic(int cid) {
		CartoonItem item = new CartoonItem();
		item.setId(cid);
		item.setTitle("漫画" + cid);
		item.setLitpic("cover/" + cid + ".png");
		item.setLastchapter("第9话");
		item.setPubdate(new Date());
		return item;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps an item of the row menu dialog. */
	private static void menu(int item) {
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listviewPanel);
		items.performItemClick(null, item, item);
		// Lets the tap's queued work run before the caller checks the database or the list.
		TestSupport.idleUntil(() -> true, 0);
	}

	/**
	 * Reads the next activity started by the current screen, asserts that it is the comic detail
	 * for cid, and returns it so the caller can launch it.
	 */
	private Intent assertDetail(int cid) {
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(CartoonDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(cid, intent.getIntExtra("cid", 0));
		return intent;
	}
}
