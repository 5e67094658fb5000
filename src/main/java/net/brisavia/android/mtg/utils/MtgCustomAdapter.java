/*
 * ListAdapter that also takes a selected column and value, and data-change notices.
 */
package net.brisavia.android.mtg.utils;

import android.widget.ListAdapter;

public interface MtgCustomAdapter extends ListAdapter {
	void setSelectedColumnAndValue(String column, String value);
	void notifyDataSetChanged();
}
