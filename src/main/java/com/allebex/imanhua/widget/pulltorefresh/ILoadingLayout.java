package com.allebex.imanhua.widget.pulltorefresh;

public interface ILoadingLayout {

	/**
	 * PullToRefreshScrollView checks NO_MORE_DATA to stop scroll-triggered loading, and checks
	 * REFRESHING to avoid starting a second load.
	 */
	public enum State {
		/**
		 * Initial Reset Status
		 */
		NONE,

		/**
		 * Reset position status
		 */
		RESET,

		/**
		 * pull to refresh
		 */
		PULL_TO_REFRESH,

		/**
		 * release to refresh
		 */
		RELEASE_TO_REFRESH,

		/**
		 * refreshing
		 */
		REFRESHING,

		/**
		 * loading
		 * @deprecated
		 */
		@Deprecated
		LOADING,

		/**
		 * No more to load
		 */
		NO_MORE_DATA,

	}

	/**
	 * get the state of the loading layout
	 * @return the state of the loading layout
	 */
	 State getState();

	/**
	 * set the state of the loading layout
	 * @param state
	 */
	 void setState(State state);

	/**
	 * when pulled!
	 * @param scale
	 */
	 void onPull(float scale);

	 int getContentSize();
}
