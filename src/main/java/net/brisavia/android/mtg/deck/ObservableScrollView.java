/*
 * Scroll view that passes each new vertical scroll offset to an optional ScrollViewScrollDetector,
 * which decides the direction. With no detector set, it behaves as a plain ScrollView.
 */
package net.brisavia.android.mtg.deck;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that passes its scroll changes to a ScrollViewScrollDetector.
 */
public class ObservableScrollView extends ScrollView {
	private ScrollViewScrollDetector mListener;

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollChangedListener(ScrollViewScrollDetector listener) {
		mListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Only the vertical offset is passed on; horizontal movement is ignored.
		if (mListener != null) {
			mListener.onScrollChanged(t);
		}
	}
}
