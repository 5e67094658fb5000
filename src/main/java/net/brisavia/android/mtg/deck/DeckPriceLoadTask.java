/*
 * Prices one deck off the UI thread. doInBackground queries the deck's card rows for the id given
 * to execute and finds four column positions. It hands the cursor, those positions and the
 * basic-lands preference to the price API. onPostExecute then passes the result to the
 * CompletionListener on the UI thread.
 */
package net.brisavia.android.mtg.deck;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;

import net.brisavia.android.mtg.Config;
import net.brisavia.android.mtg.price.CardListPrice;
import net.brisavia.android.mtg.price.CardPrice;
import net.brisavia.android.mtg.price.PriceApiFactory;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;

public class DeckPriceLoadTask extends
		AsyncTask<Long, Void, CardListPrice<?>> {

	public interface CompletionListener {
		public void updatePriceInfo(CardListPrice<? extends CardPrice> prices);
	}

	private CompletionListener mCompletionListener;
	private Activity mParent;

	public DeckPriceLoadTask(Activity parent,
			CompletionListener completionListener) {
		mParent = parent;
		mCompletionListener = completionListener;
	}

	@Override
	protected CardListPrice<? extends CardPrice> doInBackground(
			Long... params) {
		boolean includeBasicLands = Config.getUseBasicLands(mParent);

		// Only the first id is read, so calling execute with no argument throws here.
		Long deckId = params[0];
		Cursor dataBaseCursor = mParent.getContentResolver().query(
				MtgTrackerContentProvider.DeckCards.getContentUri(), null,
				"deck_id = ? ", new String[] { deckId.toString() }, null);

		int idIndex = dataBaseCursor.getColumnIndex("card_id");
		int nameIndex = dataBaseCursor.getColumnIndex("card_name");
		int amountIndex = dataBaseCursor.getColumnIndex("amount");
		int sideBoardAmountIndex = dataBaseCursor
				.getColumnIndex("sb_amount");

		return PriceApiFactory.getInstance(mParent).getCardListPriceFromCursor(
				dataBaseCursor, includeBasicLands, idIndex, nameIndex,
				amountIndex, sideBoardAmountIndex);
	}

	@Override
	protected void onPostExecute(CardListPrice<?> result) {
		// A cancelled task drops its result, and the listener is never called for it.
		if (!isCancelled()) {
			mCompletionListener.updatePriceInfo(result);
		}
	}
}
