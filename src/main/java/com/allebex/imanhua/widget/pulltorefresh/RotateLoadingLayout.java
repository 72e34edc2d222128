/*
 * Builds the pull-to-refresh header and maps each state change from LoadingLayout onto an arrow, a
 * progress bar and a hint text. The constructor passes the header layout to the superclass and
 * looks up the child views in it. It also loads the two arrow animations, which onStateChanged
 * reuses on every transition. The arrow turns up on entering the ready state and turns back only
 * when the pull state follows the ready state. Refreshing hides the arrow behind the progress bar,
 * and any other state restores the resting look.
 */
package com.allebex.imanhua.widget.pulltorefresh;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allebex.imanhua.R;

/**
 * The pull-down header: the arrow turns up once a release would refresh, and a progress bar
 * replaces it while refreshing.
 */
public class RotateLoadingLayout extends LoadingLayout {

	private ImageView mArrowImageView;
	private ProgressBar mProgressBar;
	private TextView mHintTextView;
	private TextView mHeaderTimeView;
	private Animation mRotateUpAnim;
	private Animation mRotateDownAnim;

	public RotateLoadingLayout(Context context) {
		super(context, R.layout.pulldown_header);
		// These lookups rely on the superclass having already inflated the layout; an id not in it
		// would leave the field null and fail at the first state change.
		mArrowImageView = (ImageView) findViewById(R.id.pull_to_refresh_header_arrow);
		mProgressBar = (ProgressBar) findViewById(R.id.pull_to_refresh_header_progressbar);
		mHintTextView = (TextView) findViewById(R.id.pull_to_refresh_header_hint_textview);
		mHeaderTimeView = (TextView) findViewById(R.id.pull_to_refresh_header_time);
		mRotateUpAnim = AnimationUtils.loadAnimation(context, R.anim.pull_arrow_up);
		mRotateDownAnim = AnimationUtils.loadAnimation(context, R.anim.pull_arrow_down);
	}

	@Override
	public void setLastUpdatedLabel(CharSequence label) {
		// The label becomes the format argument of the last-time string resource, so the resource
		// decides the wording around it.
		mHeaderTimeView.setText(getContext().getString(R.string.pull_to_refresh_header_last_time, label));
	}

	@Override
	protected void onStateChanged(State curState, State oldState) {
		switch (curState) {
		case PULL_TO_REFRESH:
			// The rotate-down animation plays only when coming back from the ready state, so
			// entering the pull state from rest does not animate.
			if (oldState == State.RELEASE_TO_REFRESH) {
				mArrowImageView.startAnimation(mRotateDownAnim);
			}
			mHintTextView.setText(R.string.pull_to_refresh_header_hint_normal);
			break;
		case RELEASE_TO_REFRESH:
			mArrowImageView.startAnimation(mRotateUpAnim);
			mHintTextView.setText(R.string.pull_to_refresh_header_hint_ready);
			break;
		case REFRESHING:
			// Clearing drops any rotation left by the up or down animation before the arrow is
			// hidden or shown again.
			mArrowImageView.clearAnimation();
			mArrowImageView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			mHintTextView.setText(R.string.pull_to_refresh_header_hint_loading);
			break;
		default:
			mArrowImageView.clearAnimation();
			mArrowImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			mHintTextView.setText(R.string.pull_to_refresh_header_hint_normal);
			break;
		}
	}
}
