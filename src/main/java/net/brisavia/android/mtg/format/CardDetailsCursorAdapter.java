/*
 * Binds a cursor's name, type and cost columns to the three text views of a card row.
 * CardsViewBinder does the binding, and the listener receives each row's quick actions.
 */
package net.brisavia.android.mtg.format;

import android.content.Context;
import android.database.Cursor;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.search.CardsViewBinder;
import net.brisavia.android.mtg.utils.QuickActionCursorAdapter;
import net.brisavia.android.mtg.utils.QuickActionViewListener;

/**
 * Card rows (name, type, cost) over a cursor of card columns.
 */
public class CardDetailsCursorAdapter extends QuickActionCursorAdapter {

	public CardDetailsCursorAdapter(QuickActionViewListener listener, Context context, Cursor c) {
		super(listener, context, R.layout.card_list_item, c, new String[] { "name", "type", "cost" },
				new int[] { R.id.card_name, R.id.card_type, R.id.card_cost });
		// Every bound column goes through this card binder rather than the default text binding.
		setViewBinder(new CardsViewBinder(context));
	}

}
