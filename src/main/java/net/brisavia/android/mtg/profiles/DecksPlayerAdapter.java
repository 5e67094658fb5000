/*
 * Lists every deck, sorted by name, with a checkbox that shows whether the given player is linked
 * to it in the decks-player table. A click on the checkbox writes or removes that link. The view
 * binder sets each checkbox with its own query, and getView attaches one click listener per
 * position. onDeckStatusChanged changes the table and then notifies the adapter, so rows rebind
 * and their checkboxes are queried again. A filter query provider narrows the list to decks whose
 * name contains the typed text.
 */
package net.brisavia.android.mtg.profiles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;

public class DecksPlayerAdapter extends SimpleCursorAdapter {
	
	/**
	 * Player id as a string, used in both the lookup queries and the inserted link rows.
	 */
	private String mPlayerId;
	/**
	 * Click listeners kept by list position (index equals position), created only when a row at
	 * that position is first shown.
	 */
	private List<View.OnClickListener> mClickListeners;
	
	public DecksPlayerAdapter(Context context, String playerId) {
		// The "_id" column is bound to the checkbox so the binder can look up the deck-player link
		// by deck id.
		super(context, R.layout.simple_checklist_list_item,
				context.getContentResolver().query(MtgTrackerContentProvider.Decks.getContentUri(),
				null, null, null, "name ASC"), 
				new String[] {"name", "_id"},
				new int[] {R.id.deckName,R.id.deckSelected}, FLAG_REGISTER_CONTENT_OBSERVER);
		mContext = context;
		mPlayerId = playerId;
		mClickListeners = new ArrayList<View.OnClickListener>();
		setViewBinder(new PlayerDecksViewBinder());
		setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				// Matches names that contain the text anywhere, e.g. "elf" matches "Elves of Deep
				// Shadow", sorted by name like the first query.
				return mContext.getContentResolver().query(MtgTrackerContentProvider.Decks.getContentUri(),
						null, "name LIKE ?", new String[]{"%" + constraint + "%"}, "name ASC");
			}
		});
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        // Fills the list up to the requested position, e.g. with 3 listeners and position 5 it
        // adds listeners for 3, 4 and 5.
        for (int i = mClickListeners.size(); i <= position; i++) {
        	mClickListeners.add(new DeckUserClickListener(i));
        }
        View deckSelected = row.findViewById(R.id.deckSelected);
        // A non-focusable checkbox lets a tap on the rest of the row still reach the list's item
        // click listener.
        deckSelected.setFocusable(false);
        deckSelected.setOnClickListener(mClickListeners.get(position));
        return row;
    }
	
	/**
	 * position indexes the adapter's current cursor, which after filtering is the filtered one, so
	 * it matches the row the user saw.
	 */
	public void onDeckStatusChanged(int position, boolean added) {
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		long deckId = cursor.getLong(cursor.getColumnIndex("_id"));
		if (added) {
			ContentValues values = new ContentValues();
			values.put("player_id", mPlayerId);
			values.put("deck_id", deckId);
			mContext.getContentResolver().insert(MtgTrackerContentProvider.DecksPlayer.getContentUri(), values);
		} else {
			mContext.getContentResolver().delete(MtgTrackerContentProvider.DecksPlayer.getContentUri(),
					"player_id = ? AND deck_id = ?",
					new String[]{mPlayerId, String.valueOf(deckId)});
		}
		// Rebinding reruns the binder's per-row query, so the checkboxes show the table as it is
		// now.
		notifyDataSetChanged();
	}
	
	public class PlayerDecksViewBinder implements ViewBinder {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			// Here columnIndex is the "_id" column, so the query checks for a link between this
			// deck and the player.
			if (view.getId() == R.id.deckSelected) {
				Cursor c = mContext.getContentResolver().query(MtgTrackerContentProvider.DecksPlayer.getContentUri(),
						null, "deck_id = ? AND player_id = ?",
						new String[]{ cursor.getString(columnIndex), mPlayerId }, null);
				boolean hasDeck = c.getCount() > 0;
				c.close();
				((CheckBox) view).setChecked(hasDeck);
			} else if (view.getId() == R.id.deckName) {
				String name = cursor.getString(columnIndex);
				// Names that are null, empty or only whitespace are shown as the unnamed-deck
				// text.
				if (name == null || name.trim().length() == 0) {
					name = view.getContext().getString(R.string.unnamed_deck);
				}
				((TextView) view).setText(name);
			} else {
				// Returning false for other views leaves them to SimpleCursorAdapter's default
				// binding.
				return false;
			}
			return true;
		}
	}

	public class DeckUserClickListener implements View.OnClickListener {
		
		private int mPosition;
		
		public DeckUserClickListener(int position) {
			mPosition = position;
		}

		@Override
		public void onClick(View v) {
			// isChecked reads the state after the click has toggled it, so a checked box adds the
			// link and an unchecked one removes it.
			onDeckStatusChanged(mPosition, ((CheckBox) v).isChecked());
		}

	}
}
