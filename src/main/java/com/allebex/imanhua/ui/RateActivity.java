/*
 * Shows a comic's average score and a five-bar chart with a value for each star level, and lets
 * the user submit a rating. All figures arrive as intent extras and seed the chart in init.
 * Tapping the button sends the chosen stars, doubled, to the server. A reply holding a score
 * replaces the six values and rebuilds the chart in the same points list. The listener enables the
 * button only while the user's chosen rating is above zero.
 */
package com.allebex.imanhua.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.allebex.imanhua.AsyncRequest;
import com.allebex.imanhua.BaseActivity;
import com.allebex.imanhua.R;
import com.allebex.imanhua.tools.Helper;
import com.allebex.imanhua.widget.chart.Bar;
import com.allebex.imanhua.widget.chart.BarGraph;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RateActivity extends BaseActivity {

	private LinearLayout mLyBack;
	private RatingBar rate_bar; // 分数评分
	private TextView rate_score; // 评分分数
	private LinearLayout layout_rate_chart;
	private BarGraph bargraph; // 评分柱图
	private Button rateBtn;

	private int cid;
	/**
	 * Each value defaults to 0 if its extra is missing. star is the shown score, and star1 to
	 * star5 are the bar values for one to five stars.
	 */
	private int star;
	private int star1;
	private int star2;
	private int star3;
	private int star4;
	private int star5;

	private AsyncRequest mAsyncRequest;

	/**
	 * The whole stars the user last chose. The float rating is truncated, so 3.5 becomes 3.
	 */
	private int rateProgress;
	private ArrayList<Bar> points;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_rate);

		cid = getIntent().getIntExtra("cid", 0);
		star = getIntent().getIntExtra("star", 0);
		star1 = getIntent().getIntExtra("star1", 0);
		star2 = getIntent().getIntExtra("star2", 0);
		star3 = getIntent().getIntExtra("star3", 0);
		star4 = getIntent().getIntExtra("star4", 0);
		star5 = getIntent().getIntExtra("star5", 0);

		findViewById();

		init();

		setListener();
	}

	@Override
	protected void findViewById() {
		mLyBack = (LinearLayout) findViewById(R.id.ly_back);
		rate_bar = (RatingBar) findViewById(R.id.rate_bar);
		rate_score = (TextView) findViewById(R.id.rate_score);
		layout_rate_chart = (LinearLayout) findViewById(R.id.layout_rate_chart);
		bargraph = (BarGraph) findViewById(R.id.bargraph);
		rateBtn = (Button) findViewById(R.id.rateBtn);
	}

	@Override
	protected void setListener() {
		mLyBack.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		rate_bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// Only user touches count, so setting the bar from code changes neither
				// rateProgress nor the button state.
				if (fromUser) {
					rateProgress = (int) rating;
					if (rating > 0) {
						rateBtn.setEnabled(true);
					} else {
						rateBtn.setEnabled(false);
					}
				}
			}
		});

		rateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Doubles the stars for the server, so 4 stars become 8. The > 0 check keeps a
				// zero rating from being sent.
				int rateScore = rateProgress * 2;
				if (rateScore > 0) {
					setRate(rateScore);
				}
			}
		});
	}

	@Override
	protected void init() {
		String sFormat = getResources().getString(R.string.rateScore);
		// star gets the 分 suffix before substitution into the rateScore format string, so 8
		// becomes 8分.
		String sFinalTip = String.format(sFormat, star + "分");
		rate_score.setText(sFinalTip);

		mAsyncRequest = new AsyncRequest();

		/**
		 * 评分星级分布柱图
		 */
		points = new ArrayList<Bar>();

		// Bars are added in 1- to 5-star order and all use the same colour.
		Bar barStar1 = new Bar();
		barStar1.setColor(Color.parseColor("#96d142"));
		barStar1.setName("1星");
		barStar1.setValue(star1);

		Bar barStar2 = new Bar();
		barStar2.setColor(Color.parseColor("#96d142"));
		barStar2.setName("2星");
		barStar2.setValue(star2);

		Bar barStar3 = new Bar();
		barStar3.setColor(Color.parseColor("#96d142"));
		barStar3.setName("3星");
		barStar3.setValue(star3);

		Bar barStar4 = new Bar();
		barStar4.setColor(Color.parseColor("#96d142"));
		barStar4.setName("4星");
		barStar4.setValue(star4);

		Bar barStar5 = new Bar();
		barStar5.setColor(Color.parseColor("#96d142"));
		barStar5.setName("5星");
		barStar5.setValue(star5);

		points.add(barStar1);
		points.add(barStar2);
		points.add(barStar3);
		points.add(barStar4);
		points.add(barStar5);

		// points is kept in a field so setRate can clear and refill the same list.
		bargraph.setBars(points);
	}

	private void setRate(int rateScore) {

		if (Helper.isNetworkAvailable(this)) {
			// cid and the score are joined by a hyphen, so cid 12 and score 8 give a path ending
			// setscore/12-8/.
			String url = "http://data.comics.example/setscore/" + cid + "-" + rateScore
					+ "/";
			try {
				mAsyncRequest.get(url, null,
						new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(JSONObject response) {
								try {

									// A reply without "score" counts as a refused rating and
									// leaves the chart unchanged.
									if (response.has("score")) {
										star = response.getInt("score");

										// getInt throws JSONException when any count is missing.
										// That happens before points.clear, so the old chart stays
										// and no toast is shown.
										star1 = response.getInt("star1");
										star2 = response.getInt("star2");
										star3 = response.getInt("star3");
										star4 = response.getInt("star4");
										star5 = response.getInt("star5");

										points.clear();

										Bar barStar1 = new Bar();
										barStar1.setColor(Color
												.parseColor("#96d142"));
										barStar1.setName("1星");
										barStar1.setValue(star1);

										Bar barStar2 = new Bar();
										barStar2.setColor(Color
												.parseColor("#96d142"));
										barStar2.setName("2星");
										barStar2.setValue(star2);

										Bar barStar3 = new Bar();
										barStar3.setColor(Color
												.parseColor("#96d142"));
										barStar3.setName("3星");
										barStar3.setValue(star3);

										Bar barStar4 = new Bar();
										barStar4.setColor(Color
												.parseColor("#96d142"));
										barStar4.setName("4星");
										barStar4.setValue(star4);

										Bar barStar5 = new Bar();
										barStar5.setColor(Color
												.parseColor("#96d142"));
										barStar5.setName("5星");
										barStar5.setValue(star5);

										points.add(barStar1);
										points.add(barStar2);
										points.add(barStar3);
										points.add(barStar4);
										points.add(barStar5);

										// Hands the refilled list to the chart again so it picks
										// up the server's values.
										bargraph.setBars(points);

										showShortToast("评分成功");
									} else {
										showShortToast("评分失败，请重试!");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								} 
							}

							@Override
							public void onFinish() {
							}

							@Override
							public void onFailure(Throwable throwable) {
								showShortToast("评分失败，请重试!");
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
				showShortToast("评分失败，请重试!");
			}
		} else {
			// When offline, nothing is sent and rateProgress keeps its value, so pressing the
			// button again retries with the same rating.
			showShortToast(R.string.network_noconnect);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
