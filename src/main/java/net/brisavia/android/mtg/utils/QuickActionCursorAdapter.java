/*
 * Binds cursor rows to a layout as a SimpleCursorAdapter, adding a quick-action icon and a
 * highlight for rows whose selected column matches a chosen value. getView shows the icon and
 * wires its touch handler through wrapQuickActionListener when a listener was given, and hides it
 * otherwise. The highlight uses the column index stored by setSelectedColumnAndValue, which does
 * nothing until a cursor is set.
 */
package net.brisavia.android.mtg.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.BaseColumns;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.brisavia.android.mtg.R;

public class QuickActionCursorAdapter extends SimpleCursorAdapter implements MtgCustomAdapter {

	private int mSelectedColumn;
	private String mSelectedValue;
	private QuickActionViewListener mListener;
	
	public QuickActionCursorAdapter(QuickActionViewListener listener, Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to, 0);
		mListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		if (mListener != null) {
			wrapQuickActionListener(position, view, mListener);	
		} else {
			view.findViewById(R.id.quick_action_selector).setVisibility(View.GONE);
		}

		// Reads the row that super.getView just moved the cursor to. A semi-transparent tint marks
		// a match, and other rows are reset to transparent because views are recycled.
		if (mSelectedValue != null && getCursor().getString(mSelectedColumn).equals(mSelectedValue)) {
			view.setBackgroundColor(Color.argb(50, 100, 100, 0));
		} else {
			view.setBackgroundColor(Color.TRANSPARENT);
		}
		return view;
	}

	public static void wrapQuickActionListener(final int position, View view, final QuickActionViewListener listener) {
		if (view != null) {
			((ImageView) view.findViewById(R.id.quick_action_selector)).setImageResource(R.drawable.ic_menu_quickaction);
			view.findViewById(R.id.quick_action_selector).setVisibility(View.VISIBLE);
			view.findViewById(R.id.quick_action_selector).setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View iconView, MotionEvent event) {
					// Acts only when the finger lifts: it switches the icon to its active image
					// and passes the row view (the icon's parent) and position to the listener.
					// Returning true keeps every touch on the icon from reaching the row.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						((ImageView) iconView).setImageResource(R.drawable.ic_menu_quickaction_active);										
						listener.onQuickActionClicked((View)iconView.getParent() , position);
					}
					return true;
				}
			});
		}
	}

	public static void onItemLongClick(View view) {
		// A view with no quick-action icon makes findViewById return null; the resulting exception
		// is caught, so such views are left unchanged.
		try {
		((ImageView) view.findViewById(R.id.quick_action_selector)).setImageResource(R.drawable.ic_menu_quickaction_active);
		} catch (NullPointerException e) {
			
		}
	}	

	@Override
	public void setSelectedColumnAndValue(String column, String columnValue) {
		if (getCursor() != null) {
			// The column name is resolved to an index once here; an unknown name gives -1 from
			// getColumnIndex.
			mSelectedColumn = getCursor().getColumnIndex(column);
			mSelectedValue = columnValue;
		}		
	}

	public void setSelectedId(long id) {
		setSelectedColumnAndValue(BaseColumns._ID, String.valueOf(id));	
	}

	public String getColumnAtPosition(String column, int position) {
		Cursor c = getCursor();
		// Moves the shared cursor, so afterwards it points at this row.
		c.moveToPosition(position);
		return c.getString(c.getColumnIndex(column));
	}
}
