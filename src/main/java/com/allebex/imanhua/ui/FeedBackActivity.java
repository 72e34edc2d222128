/*
 * Collects a feedback message of up to limitWord characters and sends it, with device details, as
 * an HTTP GET through AsyncRequest. A text watcher keeps several things in step with the trimmed
 * input: the remaining-count label, its color, the largeToLimit flag and whether the send button
 * is enabled. The send click checks that flag before calling feedBack, which reports the outcome
 * with a toast.
 */
package com.allebex.imanhua.ui;

import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.allebex.imanhua.AsyncRequest;
import com.allebex.imanhua.BaseActivity;
import com.allebex.imanhua.R;
import com.allebex.imanhua.tools.Helper;
import com.allebex.imanhua.tools.SystemManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity {

	private LinearLayout mLyBack;
	private EditText feedbackmsg;
	private TextView tvTextLimit;
	/**
	 * These are the label's default colors, kept so the counter can switch back to them after it
	 * has turned red.
	 */
	private ColorStateList limitColor;
	private Button feedbackbtn;
	/**
	 * Only the text watcher sets this; it is true while the trimmed input is longer than
	 * limitWord.
	 */
	private boolean largeToLimit = false;
	private int limitWord = 200;
	private AsyncRequest mAsyncRequest;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_feedback_activity);
		// Views must be bound before setListener attaches listeners to them.
		findViewById();
		init();
		setListener();
	}
	
	@Override
	protected void findViewById() {
		mLyBack = (LinearLayout) findViewById(R.id.ly_back);
		feedbackmsg = (EditText) findViewById(R.id.feedbackmsg);
		tvTextLimit = (TextView) findViewById(R.id.tvTextLimit);
		limitColor = tvTextLimit.getTextColors();
		feedbackbtn = (Button) findViewById(R.id.feedbackbtn);
	}

	@Override
	protected void setListener() {
		mLyBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvTextLimit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires onTextChanged with length 0, which disables the button
				// and resets the counter to the whole limit remaining, as set here too.
				feedbackmsg.setText("");
				tvTextLimit.setText(limitWord + "/" + limitWord);
			}
		});
		feedbackmsg.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Counts trimmed characters, so leading and trailing spaces neither use up the
				// limit nor enable sending; text made only of spaces counts as 0.
				int inputwordcount = s.toString().trim().length();
				if(inputwordcount==0){
					feedbackbtn.setEnabled(false);
					tvTextLimit.setText(limitWord + "/" + limitWord);
					tvTextLimit.setTextColor(limitColor);
				}else{
					if (inputwordcount <= limitWord) {
						largeToLimit = false;
						tvTextLimit.setText((limitWord - inputwordcount) + "/" + limitWord);
						tvTextLimit.setTextColor(limitColor);
						feedbackbtn.setEnabled(true);
					} else {
						largeToLimit = true;
						// The remaining count goes negative past the limit: 205 characters shows
						// "-5/200".
						tvTextLimit.setText((limitWord - inputwordcount) + "/" + limitWord);
						tvTextLimit.setTextColor(getResources().getColor(R.color.text_color_red));
						feedbackbtn.setEnabled(false);
					}
				}
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		feedbackbtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The guard uses the flag set by the watcher rather than measuring again; the
				// empty check below uses the untrimmed text.
				if (largeToLimit)
				{
					showShortToast("字数不能超过" + limitWord + "字");
				} else{
					String feedalogmsg = feedbackmsg.getText().toString();
					if (feedalogmsg.length() == 0)
					{
						showShortToast("请填写反馈信息");
					} else {
						feedBack(feedalogmsg);
					}
				}
			}
		});
	}

	@Override
	protected void init() {
		mAsyncRequest = new AsyncRequest();
	}
	
	/**
	 * With no network it only shows a toast. Otherwise it builds the request and returns at once,
	 * and the handler reports the outcome later.
	 */
	private void feedBack(String msg){
		if(Helper.isNetworkAvailable(this)){
			int currentapiVersion =Build.VERSION.SDK_INT;
			SystemManager systemManager=new SystemManager(this);
			String ipAddress=systemManager.getLocalIpAddress();
			
			RequestParams params = new RequestParams();
			params.put("type", "add");
			params.put("content", msg);
			params.put("useragent", "android");
			params.put("ip",ipAddress);
			// Sends the SDK level as an int, not a version name.
			params.put("os",currentapiVersion);
			// Sent as milliseconds since the epoch, in string form.
			params.put("date", String.valueOf(System.currentTimeMillis()));
			
			try {
				mAsyncRequest.get("http://feedback-api.example/feed/", params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try{
							// A status of 1 means accepted, and any other value shows the retry
							// toast. A missing or non-integer status throws JSONException, which
							// is only printed, so no toast appears.
							int state=response.getInt("status");
							if(state==1){
								showShortToast("提交成功");
							}else{
								showShortToast("提交失败，请重试!");
							}
						}catch(JSONException e){
							e.printStackTrace();
						}
					}
					@Override
					public void onFinish(){}
					@Override
					public void onFailure(Throwable error) {
						showShortToast("提交失败，请重试!");
					}
				});
			} catch (Exception e) {
				// Catches exceptions thrown while issuing the request, as opposed to failures
				// reported later through onFailure.
				e.printStackTrace();
				showShortToast("提交失败，请重试!");
			}
			
		}else{
			showShortToast(R.string.network_noconnect);
		}
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // Paired with the call in onPause, so the analytics session covers only the time this
        // screen is in front.
        MobclickAgent.onResume(this);
    }
	@Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
