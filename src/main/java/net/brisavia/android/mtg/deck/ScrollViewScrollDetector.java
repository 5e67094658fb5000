package net.brisavia.android.mtg.deck;

/**
 * Reports the direction once an ObservableScrollView has moved more than the threshold since the
 * last report.
 */
public abstract class ScrollViewScrollDetector {
	private int mLastScrollY;
	private int mScrollThreshold;

	public abstract void onScrollUp();

	public abstract void onScrollDown();

	public void setScrollThreshold(int scrollThreshold) {
		mScrollThreshold = scrollThreshold;
	}

	void onScrollChanged(int scrollY) {
		if (Math.abs(scrollY - mLastScrollY) > mScrollThreshold) {
			// A growing scroll offset moves the content up.
			if (scrollY > mLastScrollY) {
				onScrollUp();
			} else {
				onScrollDown();
			}
			mLastScrollY = scrollY;
		}
	}
}
