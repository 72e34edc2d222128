/*
 * Checks that the alarm IManhuaActivity schedules and CheckCollectsUpdateService both compare
 * stored collections with the stub server. A collection for cartoon 3 is stored with a stale
 * chapter text. Firing the alarm must set its update flag to 1, replace the last chapter and post
 * a notification that names it. The row is then reset, and the service run on its own must post
 * one notification and stop itself.
 */
package com.allebex.imanhua.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.allebex.imanhua.TestSupport;
import com.allebex.imanhua.models.CartoonItem;
import com.allebex.imanhua.models.CollectionItem;
import com.allebex.imanhua.tools.DatabaseManager;
import com.allebex.imanhua.ui.IManhuaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AlarmCheckSchedulerTest {

	@Test
	public void theHourlyAlarmFlagsACollectionWithANewChapterAndNotifies() throws Exception {
		TestSupport.startServer();
		// Dropping the singleton makes this insert land in a fresh database, not in one left by an
		// earlier test.
		TestSupport.resetDatabase();
		Context app = RuntimeEnvironment.getApplication();
		CartoonItem cartoon = new CartoonItem();
		cartoon.setId(3);
		cartoon.setTitle("old title");
		cartoon.setLastchapter("old chapter");
		cartoon.setPubdate(new Date());
		CollectionItem collect = new CollectionItem();
		collect.setCartoonItem(cartoon);
		DatabaseManager db = DatabaseManager.getInstance(app);
		db.insertCollection(collect);

		IManhuaActivity host = Robolectric.buildActivity(IManhuaActivity.class).setup().get();
		AlarmManager alarms = (AlarmManager) host.getSystemService(Context.ALARM_SERVICE);
		// Sending the alarm's PendingIntent runs the check as the scheduled time would.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The check is awaited by pumping the looper until a notification appears, for at most 15
		// seconds.
		assertTrue(TestSupport.idleUntil(() -> shadowOf(nm).getAllNotifications().size() > 0, 15000));

		CollectionItem stored = db.findCollectionByCid(3);
		assertEquals(1, stored.getUpdateFlag());
		String last = stored.getCartoonItem().getLastchapter();
		assertTrue(!"old chapter".equals(last));
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(last));

		// The service form of the check notifies the same way and stops once it is done.
		nm.cancelAll();
		// Restoring the stale chapter with flag 0 lets the service find the same update again.
		db.updateCollectionFlag(3, "old chapter", 0);
		CheckCollectsUpdateService service = Robolectric.buildService(CheckCollectsUpdateService.class).create().get();
		assertTrue(TestSupport.idleUntil(() -> shadowOf(service).isStoppedBySelf(), 15000));
		// Because cancelAll ran first, exactly one notification shows the service posted its own.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}
}
