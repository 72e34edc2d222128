package com.allebex.imanhua;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

/**
 * The app's HTTP client. Requests run on loopj's thread pool and the handler's callbacks come back
 * on the thread that called get.
 */
public class AsyncRequest {

	private AsyncHttpClient client = new AsyncHttpClient();
	// loopj holds a handler only weakly until its answer reaches the calling thread, so this keeps
	// every handler while the request object lives.
	private ArrayList<AsyncHttpResponseHandler> handlers = new ArrayList<AsyncHttpResponseHandler>();

	public void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		handlers.add(handler);
		client.get(url, params, handler);
	}
}
