package com.allebex.imanhua;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * The app's HTTP client. Requests run on loopj's thread pool and the handler's callbacks come back
 * on the thread that called get.
 */
public class AsyncRequest {

	private AsyncHttpClient client = new AsyncHttpClient();

	public void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.get(url, params, handler);
	}
}
