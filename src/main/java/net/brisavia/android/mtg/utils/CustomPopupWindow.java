/*
 * Wraps a PopupWindow tied to an anchor, sized to content, focusable and closed by outside
 * touches; call setContentView before findViewById or showing.
 */
package net.brisavia.android.mtg.utils;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Popup shown at the top right corner of its anchor, where the action menu opens.
 */
public class CustomPopupWindow {

	private View mAnchor;
	private View mContentView;
	private PopupWindow mWindow;

	public CustomPopupWindow(View anchor) {
		mAnchor = anchor;
		mWindow = new PopupWindow(anchor.getContext());
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
	}

	public void setContentView(int layoutResId) {
		// Inflated without a parent, so the root's layout_ attributes are ignored.
		mContentView = LayoutInflater.from(mAnchor.getContext()).inflate(layoutResId, null);
		mWindow.setContentView(mContentView);
	}

	public View findViewById(int id) {
		return mContentView.findViewById(id);
	}

	public void showLikeQuickAction() {
		int[] location = new int[2];
		mAnchor.getLocationOnScreen(location);
		// With TOP|RIGHT gravity x 0 hugs the right edge; y is the anchor's screen top, so an
		// anchor at y 300 puts the popup's top there.
		mWindow.showAtLocation(mAnchor, Gravity.TOP | Gravity.RIGHT, 0, location[1]);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
