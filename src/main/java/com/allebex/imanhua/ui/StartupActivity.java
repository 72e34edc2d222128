package com.allebex.imanhua.ui;

import android.app.Activity;
import android.os.Bundle;

import com.allebex.imanhua.R;
import com.allebex.imanhua.task.CheckUpdate;

/**
 * The launcher. It shows the startup picture while CheckUpdate asks the server for a newer
 * version; CheckUpdate then goes on to IManhuaActivity and finishes this one, or offers the update.
 */
public class StartupActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_startup_activity);
		new CheckUpdate(this, true).checkUpdate();
	}
}
