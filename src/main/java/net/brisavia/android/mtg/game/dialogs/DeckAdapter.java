package net.brisavia.android.mtg.game.dialogs;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

/**
 * Spinner of deck names over a Decks or DecksPlayer cursor; item ids are deck ids.
 */
public class DeckAdapter extends SimpleCursorAdapter {

	public DeckAdapter(Context context, Cursor cursor) {
		super(context, android.R.layout.simple_spinner_item, cursor,
				new String[] {"name"}, new int[] {android.R.id.text1}, 0);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public Object getItem(int position) {
		Cursor c = getCursor();
		c.moveToPosition(position);
		return c.getString(c.getColumnIndex("name"));
	}

	@Override
	public long getItemId(int position) {
		Cursor c = getCursor();
		c.moveToPosition(position);
		// The DecksPlayer join also carries the link row's _id, so its deck_id is preferred.
		int column = c.getColumnIndex("deck_id");
		return c.getLong(column != -1 ? column : c.getColumnIndex("_id"));
	}
}
