/*
 * Host that tabs query for views, tab changes, and selected and unselected colours.
 */
package net.brisavia.android.mtg.utils;

import android.view.View;

public interface TabManager {
	View findViewById(int id);
	void onTabChanged(int tabId);
	int getBgSelectedColor();
	int getTextSelectedColor();
	int getBgUnselectedColor();
	int getTextUnselectedColor();
}
