/*
 * Turns list scroll callbacks into up or down events for a subclass. Each callback's first visible
 * row and that row's top offset are compared with the values stored by the previous callback.
 */
package net.brisavia.android.mtg.deck;

import android.widget.AbsListView;

/**
 * Reports the direction when the first visible row changes, or when it moves more than the
 * threshold.
 */
public abstract class AbsListViewScrollDetector implements AbsListView.OnScrollListener {
	private int mLastFirstItem;
	private int mLastTop;
	private int mScrollThreshold;

	protected abstract void onScrollUp();

	protected abstract void onScrollDown();

	public void setScrollThreshold(int scrollThreshold) {
		mScrollThreshold = scrollThreshold;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// With no rows there is no top offset to read, so the stored values stay as they were.
		if (view.getChildCount() == 0) {
			return;
		}
		int top = view.getChildAt(0).getTop();
		if (firstVisibleItem != mLastFirstItem) {
			if (firstVisibleItem > mLastFirstItem) {
				onScrollUp();
			} else {
				onScrollDown();
			}
		} else if (Math.abs(top - mLastTop) > mScrollThreshold) {
			// Within the same first row, a smaller top means the content moved up. For example,
			// with a threshold of 20, a top going from -10 to -40 differs by 30 and reports up.
			if (top < mLastTop) {
				onScrollUp();
			} else {
				onScrollDown();
			}
		}
		// Stored on every callback, so the threshold applies to the change between two consecutive
		// callbacks.
		mLastFirstItem = firstVisibleItem;
		mLastTop = top;
	}
}
