package com.allebex.imanhua;

import android.os.Looper;
import android.os.MessageQueue;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

/**
 * The app's HTTP client. Requests run on loopj's thread pool and the handler's callbacks come back
 * on the thread that called get.
 */
public class AsyncRequest {

	/**
	 * loopj holds a handler only weakly until the calling thread's looper delivers its answer, so
	 * each handler is kept here until its request has finished and that looper has gone idle.
	 */
	private static final HashMap<RequestHandle, AsyncHttpResponseHandler> sPending = new HashMap<RequestHandle, AsyncHttpResponseHandler>();

	private AsyncHttpClient client = new AsyncHttpClient();

	public void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		final RequestHandle request = client.get(url, params, handler);
		if (Looper.myLooper() == null) {
			return;
		}
		sPending.put(request, handler);
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			@Override
			public boolean queueIdle() {
				if (!request.isFinished()) {
					return true;
				}
				sPending.remove(request);
				return false;
			}
		});
	}
}
