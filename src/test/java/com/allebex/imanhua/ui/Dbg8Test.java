package com.allebex.imanhua.ui;

import android.content.Intent;
import android.net.ConnectivityManager;
import com.allebex.imanhua.R;
import com.allebex.imanhua.TestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Dbg8Test {
	@Test
	public void dbg() throws Exception {
		TestSupport.startServer();
		System.err.println("GET " + com.allebex.imanhua.tools.Tools.executeGet("http://data.comics-site.example//getconten/1/"));
		TestSupport.setNetwork(ConnectivityManager.TYPE_MOBILE);
		CartoonDetailActivity detail = Robolectric.buildActivity(CartoonDetailActivity.class,
				new Intent().putExtra("cid", 1)).setup().get();
		TestSupport.idleUntil(() -> detail.findViewById(R.id.btnDownload).hasOnClickListeners(), 10000);
		System.err.println("panels load=" + detail.findViewById(R.id.ly_loading).getVisibility() + " nodata=" + detail.findViewById(R.id.ly_nodata).getVisibility() + " noconn=" + detail.findViewById(R.id.ly_network_noconnect).getVisibility() + " cont=" + detail.findViewById(R.id.detailContainer).getVisibility());
		System.err.println("DL " + detail.findViewById(R.id.btnDownload).hasOnClickListeners() + " vis " + detail.findViewById(R.id.btnDownload).getVisibility());
	}
}
