package com.allebex.imanhua.ui;

import android.view.View;
import com.allebex.imanhua.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Dbg9Test {
	@Test
	public void dbg() throws Exception {
		ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class).setup();
		View in = c.get().findViewById(R.id.searchInput);
		View decor = c.get().getWindow().getDecorView();
		System.err.println("DBG wv=" + in.getWindowVisibility() + " decor=" + decor.getVisibility() + " dwv=" + decor.getWindowVisibility() + " shown=" + in.isShown() + " attached=" + in.isAttachedToWindow());
		Object root = decor.getViewRootImpl();
		for (String n : new String[] {"mAppVisible", "mFirst", "mAdded"}) {
			try { java.lang.reflect.Field f = root.getClass().getDeclaredField(n); f.setAccessible(true); System.err.println("DBG " + n + "=" + f.get(root)); } catch (Exception e) { System.err.println("DBG no " + n); }
		}
		c.windowFocusChanged(true);
		System.err.println("DBG after wv=" + in.getWindowVisibility());
	}
}
