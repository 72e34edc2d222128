package com.allebex.imanhua.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.allebex.imanhua.R;

/**
 * The reader for type-1 comics, whose chapters are web pages: it loads the chapter's url.
 */
public class WebViewReaderActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_webview_reader_activity);
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
