/*
 * Presents a card list cursor as a CardList. Each getter moves the one shared cursor to the asked
 * position and reads a column by name, so the cursor is left wherever the last call put it.
 */
package net.brisavia.android.mtg.cardlists;

import android.database.Cursor;

import net.brisavia.android.mtg.search.shared.CardList;

/**
 * The rows of a card list cursor; set_name holds the set short name.
 */
public class UserListCardList implements CardList {
	private Cursor mCursor;

	public UserListCardList(Cursor cursor) {
		mCursor = cursor;
	}

	@Override
	public int getCount() {
		return mCursor.getCount();
	}

	@Override
	public long getCardId(int pos) {
		mCursor.moveToPosition(pos);
		return mCursor.getLong(mCursor.getColumnIndex("card_id"));
	}

	@Override
	public String getCardName(int pos) {
		return getString("card_name", pos);
	}

	@Override
	public String getCardSet(int pos) {
		return getString("set_name", pos);
	}

	/**
	 * The column index is looked up on every call, so the getters do not depend on column order in
	 * the query.
	 */
	private String getString(String column, int pos) {
		mCursor.moveToPosition(pos);
		return mCursor.getString(mCursor.getColumnIndex(column));
	}
}
