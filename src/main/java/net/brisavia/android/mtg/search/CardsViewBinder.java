/*
 * Binds cursor columns to list-row views, showing the card_cost column as mana symbol images
 * through CardUtils.processCost and returning false for every other view so that the adapter binds
 * it normally.
 */
package net.brisavia.android.mtg.search;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import net.brisavia.android.mtg.R;

public class CardsViewBinder implements SimpleCursorAdapter.ViewBinder
{
	private Context mContext;

	public CardsViewBinder(Context context)
	{
		mContext = context;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex)
	{
		boolean result = false;
		switch (view.getId())
		{
			case R.id.card_cost:
				((TextView) view).setText(CardUtils.processCost(mContext, cursor.getString(columnIndex)));
				result = true;
				break;
		}
		return result;
	}

}
