/*
 * Drives the settings screen under Robolectric against the local comic server. It covers the
 * toggles, the orientation popup, the cache size display and clearing, and the rows that open
 * other screens. It also runs the update check twice: once against the app's own version, and once
 * against a changed version that leads through two dialogs and DownloadAPKService to an installer
 * intent. Two smaller tests cover the image disc cache's limit and the preference screen.
 */
package com.allebex.imanhua.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allebex.imanhua.IManhuaSetting;
import com.allebex.imanhua.R;
import com.allebex.imanhua.TestSupport;
import com.allebex.imanhua.service.DownloadAPKService;
import com.allebex.imanhua.tools.FileHelper;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	@Test
	public void togglesAndReaderChoiceAreSavedAndShownCacheClearsAndEntriesOpen() throws Exception {
		// The 1 MiB file (1024 * 1024 bytes) must exist before setup(), since the size asserted
		// right after setup reads "1.00M" from it.
		File cached = new File(new FileHelper(RuntimeEnvironment.getApplication()).getCacheDir(), "page");
		try (FileOutputStream out = new FileOutputStream(cached)) {
			out.write(new byte[1024 * 1024]);
		}
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		TextView cacheSize = (TextView) settings.findViewById(R.id.tv_cache_size);
		assertEquals("1.00M", cacheSize.getText().toString());
		((CheckBox) settings.findViewById(R.id.cb_setting_allow_zoom)).performClick();
		((CheckBox) settings.findViewById(R.id.cb_setting_flow_watch)).performClick();
		settings.findViewById(R.id.ly_setting_orientation).performClick();
		// The orientation choice appears as a PopupWindow, taken from the application shadow as
		// the latest one shown; its landscape item is stored as "landscape".
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.path_popu_item_landscape).performClick();
		settings.findViewById(R.id.ly_setting_clean_cache).performClick();
		assertEquals("0.00M", cacheSize.getText().toString());

		// A fresh IManhuaSetting reads what was persisted, so these asserts prove the clicks were
		// saved and not only drawn. Each CheckBox click flips it.
		IManhuaSetting stored = new IManhuaSetting(settings);
		assertFalse(stored.isDtToEnlarge());
		assertTrue(stored.isMobNetworkRead());
		assertEquals("landscape", stored.getSettingRead());
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.cb_setting_allow_zoom)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.cb_setting_flow_watch)).isChecked());
		assertEquals(again.getString(R.string.setting_landscape_read),
				((TextView) again.findViewById(R.id.tv_setting_orientation)).getText().toString());

		again.findViewById(R.id.ly_setting_download_manager).performClick();
		// getNextStartedActivity returns intents in start order, so each click's intent is checked
		// right after that click.
		assertEquals(DownloadManagerActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		again.findViewById(R.id.ly_setting_feedback).performClick();
		assertEquals(FeedBackActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void checkUpdateSaysNewestOrDownloadsTheApkInTheBackgroundAndStartsTheInstaller() throws Exception {
		TestSupport.startServer();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.ly_setting_check_update).performClick();
		// ComicServer reads its versionCode from the app's AndroidManifest, so its first answer
		// equals the installed version and the isNew toast is expected; the wait allows up to 15
		// s.
		assertTrue(TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 15000));
		assertEquals(settings.getString(R.string.isNew), ShadowToast.getTextOfLatestToast());

		// GET /stub/version/2 makes the server's update answer versionCode 2 and the apk path
		// strawfox-2.apk from now on, so the next check is expected to show the offer dialog.
		new URL("http://data.manhua.example/stub/version/2").openStream().close();
		// checkPermission is left empty so all other actions pass, while checkExit throws; a
		// System.exit from the app then unwinds as a SecurityException in this thread instead of
		// stopping the JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			settings.findViewById(R.id.ly_setting_check_update).performClick();
			assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 15000));
			Dialog offer = ShadowDialog.getLatestDialog();
			offer.findViewById(R.id.left_button).performClick();
			Dialog progress = ShadowDialog.getLatestDialog();
			// The offer's left button replaces it with a separate, showing progress dialog, and
			// that dialog's left button hands the download to DownloadAPKService.
			assertTrue(progress != offer && progress.isShowing());
			progress.findViewById(R.id.left_button).performClick();
			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals(DownloadAPKService.class.getName(), service.getComponent().getClassName());
			try {
				TestSupport.idleUntil(() -> false, 15000);
			} catch (SecurityException expected) {
				// the app ends its process once the installer is started
			}
		} finally {
			// The finally restores both the SecurityManager and the server's version, scores and
			// feedback, even when an assert fails, so later tests see the data files' state.
			System.setSecurityManager(null);
			new URL("http://data.manhua.example/stub/reset/").openStream().close();
		}
		// External storage was marked mounted at the start; the server sizes the APK body by
		// apkSize in update.properties.
		File apk = new File(Environment.getExternalStorageDirectory(), "strawfox/file/strawfox.apk");
		assertTrue(apk.length() > 0);
		Intent installer = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());

		// A direct start with start id 1, once the file is complete, must post notification 1 at
		// progress 100.
		Robolectric.buildService(DownloadAPKService.class).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getNotification(1);
		assertEquals(100, shown.extras.getInt(Notification.EXTRA_PROGRESS));
	}

	@Test
	public void theImageCacheKeepsWithinItsFiftyMegabytes() throws Exception {
		DiscCacheAware images = ImageLoader.getInstance().getDiscCache();
		File page = null;
		// Sixty 1 MiB pages go in, ten more than the limit, so the cache has to drop some.
		// get(url) gives the file it uses for that url, which setLength fills before put records
		// it.
		for (int i = 0; i < 60; i++) {
			String url = "http://img.comics.example/page/1/0/" + i + ".png";
			page = images.get(url);
			try (RandomAccessFile out = new RandomAccessFile(page, "rw")) {
				out.setLength(1024 * 1024);
			}
			images.put(url, page);
		}
		assertTrue(FileHelper.getFolderSize(page.getParentFile()) <= 50);
	}

	@Test
	public void preferenceScreenOpensWithTheReadModeEntry() {
		SoftwareSettingActivity screen = Robolectric.buildActivity(SoftwareSettingActivity.class).setup().get();
		assertNotNull(screen.findPreference("readModeSetting"));
	}
}
