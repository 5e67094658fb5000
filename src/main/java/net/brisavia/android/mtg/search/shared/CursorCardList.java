package net.brisavia.android.mtg.search.shared;

import android.database.Cursor;

/**
 * Card list over a card search result cursor (_id and name columns). Each lookup moves the cursor.
 */
public class CursorCardList implements CardList {

	private Cursor mCursor;

	public CursorCardList(Cursor cursor) {
		mCursor = cursor;
	}

	@Override
	public int getCount() {
		return mCursor.getCount();
	}

	@Override
	public long getCardId(int pos) {
		mCursor.moveToPosition(pos);
		return mCursor.getLong(mCursor.getColumnIndex("_id"));
	}

	@Override
	public String getCardName(int pos) {
		mCursor.moveToPosition(pos);
		return mCursor.getString(mCursor.getColumnIndex("name"));
	}

	@Override
	public String getCardSet(int pos) {
		return null;
	}

}
