package net.brisavia.android.mtg.cardlists;

import android.content.Context;
import android.database.Cursor;

import java.text.NumberFormat;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.search.CardSearchResultAdapter;
import net.brisavia.android.mtg.search.CleanSearchListener;
import net.brisavia.android.mtg.search.SortMode;
import net.brisavia.android.mtg.utils.QuickActionViewListener;

/** CardAdapter to show a list of cards and the number of cards in the list in
  * the bottom
  */
public class CardListAdapter extends CardSearchResultAdapter{
	/**
	 * Total shown in the footer row; 0 until setListTotals is called.
	 */
	private int mTotalCards;

	public CardListAdapter(QuickActionViewListener qavl,
			Context context, int layout, Cursor cursor,
			String[] from, int[] to, SortMode sort,
			CleanSearchListener cleanSearchListener) {
		super(qavl, context, layout, cursor, from, to, sort,
				cleanSearchListener);
	}

	public void setListTotals(int totalCards){
		mTotalCards = totalCards;
	}
	
	@Override
	protected boolean shouldHideTouchToClean(int position) {
		// Prevent touching on the last view in the list.
		return super.shouldHideTouchToClean(position) || mTotalCards == position;
	}

	@Override
	protected String getHeaderText(int numberCards) {
		// Formats with the default locale's grouping, e.g. 1234 becomes "1,234" in English.
		String numOfCardsText = NumberFormat.getInstance().format(numberCards);
		String totalCardsText = NumberFormat.getInstance().format(mTotalCards);
		
		return String.format(mContext.getString(R.string.num_cards_list_found),
				numOfCardsText, totalCardsText);
	}


	@Override
	public int getCount() {
		// Add the last item to the adapter which will contain the number of cards
		return super.getCount() + 1;
	}
	
	@Override
	public final int getItemViewType(int position) {
		// If the last item in the adapter which contain the number of cards 
		// return another item view type so that it can be processed differently 
		// in the implementing classes.
		if(position == getCount() - 1){
			return 0;
		}
		return super.getItemViewType(position);
	}

}
