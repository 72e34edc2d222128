/*
 * Runs the launcher against the stub comic server and, once it starts another activity, builds
 * IManhuaActivity from the captured intent. The main looper is pumped for up to 30 seconds. If
 * nothing is started, the startup screen itself is reported and drawn. The screen it reaches is
 * rendered from its decor view into a bitmap and written as a PNG.
 */
package com.allebex.imanhua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.allebex.imanhua.ui.IManhuaActivity;
import com.allebex.imanhua.ui.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its users do (README: the start command): the launcher against the comic
 * server, then the screen it goes on to. Prints that screen and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestSupport.startServer();
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		// Peeking leaves the intent queued, so the next line can still take it.
		TestSupport.idleUntil(() -> shadowOf(startup).peekNextStartedActivity() != null, 30000);
		Intent next = shadowOf(startup).getNextStartedActivity();
		// The intent's component is not checked; it only supplies the extras for the
		// IManhuaActivity built here.
		Activity screen = next == null ? startup
				: Robolectric.buildActivity(IManhuaActivity.class, next).setup().get();
		if (screen instanceof IManhuaActivity) {
			System.out.println("Reached " + screen.getClass().getSimpleName() + ", tab "
					+ ((IManhuaActivity) screen).getTabHost().getCurrentTabTag());
		} else {
			System.out.println("Reached " + screen.getClass().getSimpleName());
		}
		View root = screen.getWindow().getDecorView();
		// Math.max keeps the bitmap at least 1x1, since createBitmap rejects a zero width or
		// height when the view was never laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/start.png");
		// Creates target/ first so the stream can open when the directory does not exist yet.
		out.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}
}
