/*
 * Cursor adapter over the players table sorted by name. It serves both as a list showing name and
 * DCI, and, through createForSpinner, as a spinner of names. A view binder formats the rows, a
 * filter query provider re-queries by name substring, and getView tints the row whose "_id"
 * matches the id given to setSelectedId. getPositionForId maps a player id back to its row
 * position.
 */
package net.brisavia.android.mtg.profiles;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;

public class ProfilesAdapter extends SimpleCursorAdapter {
	
	/**
	 * Index of "_id" in the cursor, taken when setSelectedId is called.
	 */
	private int mSelectedColumn;
	/**
	 * Selected id as a string; null until setSelectedId is first called, so no row is tinted
	 * before then.
	 */
	private String mSelectedValue;
	
	/**
	 * Binds only the name column, with the platform spinner layouts for the closed view and the
	 * drop-down.
	 */
	public static ProfilesAdapter createForSpinner(Context context) {
		ProfilesAdapter adapter = new ProfilesAdapter(context, 
				android.R.layout.simple_spinner_item, new String[] {"name"},
				new int[] {android.R.id.text1}, FLAG_REGISTER_CONTENT_OBSERVER);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}
	
	public ProfilesAdapter(Context context, int flags) {
		this(context, R.layout.profile_list_item,
				new String[] {"name", "dci"}, 
				new int[] {R.id.profileName, R.id.profileDci}, 
				flags);
	}
	
	/**
	 * Both public creation paths start from a cursor over every player sorted by name.
	 */
	private ProfilesAdapter(Context context, int layout, String[] from, int[] to, int flags) {
		super(context, layout, context.getContentResolver().query(
				MtgTrackerContentProvider.Players.getContentUri(),
				null, null, null, "name ASC"), from, to, flags);
		setViewBinder(new ProfilesViewBinder());
		setFilterQueryProvider(new ProfilesFilterQueryProvider(context.getContentResolver()));
	}
	
	public class ProfilesViewBinder implements ViewBinder {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			if (view.getId() == R.id.profileDci) {
				String dci = cursor.getString(columnIndex);
				// A DCI is shown with its prefix; a null or empty one hides the view (GONE), so it
				// takes no space.
				if (dci != null && dci.length() > 0) {
					view.setVisibility(View.VISIBLE);
					((TextView) view).setText("DCI#: " + dci);
				} else {
					view.setVisibility(View.GONE);
				}
			} else {
				// Any other bound column is a name; null or empty names get the unnamed-player
				// text, but whitespace-only names are shown as they are.
				String name = cursor.getString(columnIndex);
				if (name == null || name.length() == 0) {
					name = view.getContext().getString(R.string.unnamed_player);
				}
				((TextView) view).setText(name);
			}
			// Always true, so the default SimpleCursorAdapter binding never runs.
			return true;
		}
	}
	
	public class ProfilesFilterQueryProvider implements FilterQueryProvider {
		
		private ContentResolver mContentResolver;

		public ProfilesFilterQueryProvider(ContentResolver contentResolver) {
			mContentResolver = contentResolver;
		}

		@Override
		public Cursor runQuery(CharSequence constraint) {
			// Substring match on name, e.g. "ann" matches "Joanna", kept in name order.
			return mContentResolver.query(MtgTrackerContentProvider.Players.getContentUri(),
					null, "name LIKE ?", new String[]{"%" + constraint + "%"}, "name ASC");
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Compares as strings: after setSelectedId(7), the row whose "_id" reads "7" is tinted.
		if (mSelectedValue != null && getCursor().getString(mSelectedColumn).equals(mSelectedValue)) {
			// A tint with alpha 50 of 255, so the row content stays readable.
			view.setBackgroundColor(Color.argb(50, 100, 100, 0));
		} else {
			view.setBackgroundColor(Color.TRANSPARENT);
		}
		return view;
	}
	
	public void setSelectedId(long selectedId) {
		// The column index comes from the cursor in use before any replacement below.
		mSelectedColumn = getCursor().getColumnIndex("_id");
		mSelectedValue = String.valueOf(selectedId);
		// -1 also reloads every player, dropping any filter applied to the current cursor.
		if (selectedId == -1) {
			changeCursor(mContext.getContentResolver().query(
					MtgTrackerContentProvider.Players.getContentUri(),
					null, null, null, "name ASC"));
		}
		notifyDataSetChanged();
	}
	
	public int getPositionForId(long id) {
		// Linear scan over the rows now in the cursor; returns -1 when the id is not among them.
		for (int i=0; i<getCount(); i++) {
			if (id == getItemId(i)) {
				return i;
			}
		}
		return -1;
	}
}
