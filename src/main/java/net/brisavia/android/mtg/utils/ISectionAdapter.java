/*
 * Defines what a list adapter must offer here: an expanded state that can be toggled, card ids and
 * column values by position, and a selected column/value pair, plus the usual Adapter and
 * SimpleCursorAdapter methods so callers can use it in those roles.
 */
package net.brisavia.android.mtg.utils;

import android.database.DataSetObserver;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;

public interface ISectionAdapter {

	boolean isExpanded();
	long getCardId( int position );
	void toggle();
	String getColumnAtPosition( String column, int position );
	void setSelectedColumnAndValue( String column, String value );
	void registerDataSetObserver(DataSetObserver observer);
	int getCount();
	Object getItem(int position);
	long getItemId(int position);
	View getView(int position, View convertView, ViewGroup parent);
	void setViewBinder(SimpleCursorAdapter.ViewBinder binder);
	void notifyDataSetChanged();
	
}
