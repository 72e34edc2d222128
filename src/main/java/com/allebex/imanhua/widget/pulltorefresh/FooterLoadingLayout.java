/*
 * Inflates pulldown_footer and, for each state change that LoadingLayout.setState passes on, shows
 * the progress bar only while REFRESHING and sets the hint text for that state.
 */
package com.allebex.imanhua.widget.pulltorefresh;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allebex.imanhua.R;

/**
 * The load-more footer: a hint, with a progress bar while loading.
 */
public class FooterLoadingLayout extends LoadingLayout {

	private ProgressBar mProgressBar;
	private TextView mHintView;

	public FooterLoadingLayout(Context context) {
		super(context, R.layout.pulldown_footer);
		mProgressBar = (ProgressBar) findViewById(R.id.pull_to_load_footer_progressbar);
		mHintView = (TextView) findViewById(R.id.pull_to_load_footer_hint_textview);
	}

	@Override
	protected void onStateChanged(State curState, State oldState) {
		mProgressBar.setVisibility(curState == State.REFRESHING ? View.VISIBLE : View.GONE);
		switch (curState) {
		case RELEASE_TO_REFRESH:
			mHintView.setText(R.string.pull_to_refresh_footer_hint_ready);
			break;
		case REFRESHING:
			// The footer reuses the header's loading text.
			mHintView.setText(R.string.pull_to_refresh_header_hint_loading);
			break;
		case NO_MORE_DATA:
			mHintView.setText(R.string.pull_to_refresh_no_more_data);
			break;
		// Any other state, such as NONE, RESET or PULL_TO_REFRESH, gets the normal hint.
		default:
			mHintView.setText(R.string.pull_to_refresh_header_hint_normal2);
			break;
		}
	}
}
