/*
 * Receives the row view and position of a clicked quick action.
 */
package net.brisavia.android.mtg.utils;

import android.view.View;

public interface QuickActionViewListener {
	void onQuickActionClicked(View rowView, int position);
}
