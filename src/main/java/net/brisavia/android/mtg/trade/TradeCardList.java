/*
 * Exposes a trade adapter's rows as a CardList, reading columns by position on each call, so
 * results follow whatever cursor the adapter holds at that moment.
 */
package net.brisavia.android.mtg.trade;

import android.database.Cursor;

import net.brisavia.android.mtg.search.shared.CardList;
import net.brisavia.android.mtg.utils.QuickActionCursorAdapter;

/**
 * The rows of a trade list, read from the adapter's current cursor.
 */
public class TradeCardList implements CardList {
	private QuickActionCursorAdapter mAdapter;

	public TradeCardList(QuickActionCursorAdapter adapter) {
		mAdapter = adapter;
	}

	@Override
	public int getCount() {
		return mAdapter.getCount();
	}

	@Override
	public long getCardId(int pos) {
		// Moves the adapter's shared cursor, so other code reading it loses its place.
		Cursor c = mAdapter.getCursor();
		c.moveToPosition(pos);
		return c.getLong(c.getColumnIndex("card_id"));
	}

	@Override
	public String getCardName(int pos) {
		return mAdapter.getColumnAtPosition("card_name", pos);
	}

	@Override
	public String getCardSet(int pos) {
		return mAdapter.getColumnAtPosition("set_name", pos);
	}
}
