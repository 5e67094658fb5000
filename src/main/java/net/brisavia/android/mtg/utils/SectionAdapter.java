/*
 * Provides one collapsible section of cursor rows that starts expanded; while collapsed its count
 * drops to zero, so the combined list hides its rows. Rows whose chosen column equals a selected
 * value are tinted, and card ids come from the column named in the constructor.
 */
package net.brisavia.android.mtg.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;

public class SectionAdapter extends SimpleCursorAdapter implements ISectionAdapter {

	boolean mExpanded;	
	private int mCardIdCol;
	private int mColumnPos;
	private String mColumnValue;
	
	public SectionAdapter(Context context, Cursor c, int layout, String[] from, int[] to, String cardIdCol) {
		super(context, layout, c, from, to, 0);
		mExpanded = true;
		// The card id column index is fixed from the cursor given here, so that cursor must not be
		// null.
		mCardIdCol = c.getColumnIndex(cardIdCol);
	}
	
	@Override
	public void toggle() {
		mExpanded = !mExpanded;
		// Invalidation tells observers the rows are gone or back, since getCount now changes.
		notifyDataSetInvalidated();			
	}

	@Override
	public int getCount() {
		return (mExpanded ? super.getCount() : 0);
	}

	@Override
	public void setSelectedColumnAndValue(String column, String columnValue) {

		mColumnPos = getCursor().getColumnIndex(column);
		mColumnValue = columnValue;
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		
		// When no value is selected the background is left as bound, so a recycled view keeps its
		// earlier color.
		if (mColumnValue != null) {
			Cursor c = getCursor();
			c.moveToPosition(position);
			if (c.getString(mColumnPos).equals(mColumnValue)) {
				view.setBackgroundColor(Color.argb(50, 100, 100, 0));
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}		
		}

		return view;
	}
	
	@Override
	public long getCardId(int position) {
		Cursor c = getCursor();
		// Moves the shared cursor to the row before reading the id.
		c.moveToPosition(position);
		return c.getLong(mCardIdCol);
	}

	@Override
	public String getColumnAtPosition(String column, int position) {
		getCursor().moveToPosition(position);
		return getCursor().getString(getCursor().getColumnIndex(column));
	}

	@Override
	public boolean isExpanded() {
		return mExpanded;
	}
}
