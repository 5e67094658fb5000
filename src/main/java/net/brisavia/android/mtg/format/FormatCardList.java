/*
 * Presents the banned-card cursor as a CardList, so a card view can step through the rows by
 * position and read each card's name and card_id. No set is known, so getCardSet gives null.
 */
package net.brisavia.android.mtg.format;

import android.database.Cursor;

import net.brisavia.android.mtg.search.shared.CardList;

public class FormatCardList implements CardList {

    private Cursor mCursor;
    private int mNameColId;
    private int mIdColId;

    public FormatCardList(Cursor cursor) {
        mCursor = cursor;
        mNameColId = mCursor.getColumnIndex("name");
        mIdColId = mCursor.getColumnIndex("card_id");
    }

    @Override
    public int getCount() {
       return mCursor.getCount();
    }

    @Override
    public long getCardId(int position) {
        // Moves the cursor to the row before each read. The cursor is shared with the banned list
        // adapter.
        mCursor.moveToPosition(position);
        return mCursor.getLong(mIdColId);
    }

    @Override
    public String getCardName(int position) {
        mCursor.moveToPosition(position);
        return mCursor.getString(mNameColId);
    }

    @Override
    public String getCardSet(int position) {
        return null;
    }

}
