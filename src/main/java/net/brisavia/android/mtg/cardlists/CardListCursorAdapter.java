/*
 * Supplies dropdown suggestions of card names from one card list, filtered by the typed text
 * through the content provider.
 */
package net.brisavia.android.mtg.cardlists;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;
import net.brisavia.android.mtg.utils.MtgBaseBaseActivity;

public class CardListCursorAdapter extends SimpleCursorAdapter{

	private ContentResolver mContentResolver;
	private String mCardListId;
	
	public CardListCursorAdapter(Context context, long cardListId) {
		super(context, MtgBaseBaseActivity.mDropdownItemResId,
										null,
										new String[]{"card_name"}, 
										new int[]{android.R.id.text1},
										0);
		mContentResolver = context.getContentResolver();
		// Kept as a string because it is passed as a query selection argument.
		mCardListId = String.valueOf(cardListId);
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		Cursor cursor = null;
		// A null constraint runs no query and returns null, so no suggestions are shown.
		if(constraint != null){
			// Wrapping in % matches the text anywhere in the name, so "bolt" matches "Lightning
			// Bolt".
			cursor = mContentResolver.query(
				MtgTrackerContentProvider.CardsCardList.getContentUri(), null,
				"list_id = ? AND card_name Like ? ", 
				new String[]{ mCardListId, "%" + constraint + "%"},
				"card_name ASC");
			
			
			// Makes a picked suggestion fill the field with its card_name value.
			setStringConversionColumn(cursor
					.getColumnIndex("card_name"));
		}
		return cursor;
	}

}
