/*
 * Robolectric tests of the app's start and its tab host. The startup screen must hand over to the
 * tab host, which opens on Home with the network present and on Favorite once
 * TestSupport.setNetwork(null) removes it. A failed update download at start is reported in a
 * toast, and the start still carries on to the host. The tab buttons, the hourly alarm and the
 * behaviour of finish are checked on the host. The stub server is started before any activity that
 * needs it, and each wait runs the main looper through TestSupport.idleUntil.
 */
package com.allebex.imanhua.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ImageView;

import com.allebex.imanhua.R;
import com.allebex.imanhua.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class IManhuaActivityTest {

	@Test
	public void startGoesOnToTabHostOnHomeWithNetworkAndOnFavoriteWithout() {
		TestSupport.startServer();
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		// The hand-over happens after work the main looper must run, so the test idles for up to
		// 30 s until an activity is queued; peek leaves it in the queue for getNextStartedActivity
		// below.
		assertTrue(TestSupport.idleUntil(() -> shadowOf(startup).peekNextStartedActivity() != null, 30000));
		Intent next = shadowOf(startup).getNextStartedActivity();
		assertEquals(IManhuaActivity.class.getName(), next.getComponent().getClassName());
		// StartupActivity must finish itself as it hands over to the host.
		assertTrue(startup.isFinishing());
		// The host is built from the very intent StartupActivity sent, so the tab it opens on is
		// checked as a real start would reach it.
		IManhuaActivity host = Robolectric.buildActivity(IManhuaActivity.class, next).setup().get();
		assertEquals("Home", host.getTabHost().getCurrentTabTag());

		// With the network cleared, a fresh host built without an intent opens on Favorite instead
		// of Home.
		TestSupport.setNetwork(null);
		IManhuaActivity offline = Robolectric.buildActivity(IManhuaActivity.class).setup().get();
		assertEquals("Favorite", offline.getTabHost().getCurrentTabTag());
	}

	@Test
	public void aFailedUpdateDownloadAtStartIsToldAndGoesOnToTheTabHost() throws Exception {
		TestSupport.startServer();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A plain file stands where the update's folder belongs, so the APK can't be written.
		File inTheWay = new File(Environment.getExternalStorageDirectory(), "strawfox/file");
		inTheWay.getParentFile().mkdirs();
		assertTrue(inTheWay.createNewFile());
		// Switches the stub server's version answer through its stub path so the startup check
		// offers an update; the finally block resets it even when an assertion fails, since later
		// tests share the server.
		new URL("http://data.manhua.example/stub/version/2").openStream().close();
		try {
			StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
			assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 15000));
			// The left button starts the download, which fails on the file in the way; the start
			// must still go on to the tab host and show installApkError.
			ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();
			assertTrue(TestSupport.idleUntil(() -> shadowOf(startup).peekNextStartedActivity() != null, 15000));
			assertEquals(IManhuaActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
			assertEquals(startup.getString(R.string.installApkError), ShadowToast.getTextOfLatestToast());
		} finally {
			new URL("http://data.manhua.example/stub/reset/").openStream().close();
		}
	}

	@Test
	public void tabButtonsSwitchTabAndIconAlarmIsSetAndFinishOnlyHides() {
		IManhuaActivity host = Robolectric.buildActivity(IManhuaActivity.class).setup().get();
		// The four arrays are parallel: index i holds the button, its plain and highlighted icon,
		// and the tab tag it selects.
		int[] buttons = { R.id.tab_spec_favorite_btn, R.id.tab_spec_home_btn, R.id.tab_spec_search_btn, R.id.tab_spec_setting_btn };
		int[] plain = { R.drawable.tabbar_favorite, R.drawable.tabbar_home, R.drawable.tabbar_search, R.drawable.tabbar_setting };
		int[] lit = { R.drawable.tabbar_favorite_highlighted, R.drawable.tabbar_home_highlighted,
				R.drawable.tabbar_search_highlighted, R.drawable.tabbar_setting_highlighted };
		String[] tags = { "Favorite", "Home", "Search", "Setting" };
		for (int i = 0; i < buttons.length; i++) {
			host.findViewById(buttons[i]).performClick();
			assertEquals(tags[i], host.getTabHost().getCurrentTabTag());
			for (int j = 0; j < buttons.length; j++) {
				ImageView icon = (ImageView) host.findViewById(buttons[j]);
				// After each click only the clicked button shows its highlighted icon; e.g. i = 1
				// (Home) expects tabbar_home_highlighted at j = 1 and the plain icon at the other
				// three.
				assertEquals(i == j ? lit[j] : plain[j], shadowOf(icon.getDrawable()).getCreatedFromResId());
			}
		}

		AlarmManager alarms = (AlarmManager) host.getSystemService(Context.ALARM_SERVICE);
		// Building the host schedules a repeating alarm of 3,600,000 ms, one hour, whose
		// PendingIntent carries the action openservice.
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(3600000L, alarm.getIntervalMs());
		assertEquals("openservice", shadowOf(alarm.operation).getSavedIntent().getAction());

		// finish on the host does not mark the activity as finishing, as the assertion below
		// requires.
		host.finish();
		assertFalse(host.isFinishing());
	}
}
