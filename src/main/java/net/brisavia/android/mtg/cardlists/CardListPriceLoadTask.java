package net.brisavia.android.mtg.cardlists;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;

import net.brisavia.android.mtg.price.CardListPrice;
import net.brisavia.android.mtg.price.CardPrice;
import net.brisavia.android.mtg.price.PriceApiFactory;
import net.brisavia.android.mtg.trade.TradePriceLoadTask;

/**
 * Computes a list's price off the UI thread from a cursor the caller owns. The cursor is read in
 * the background and never closed here, so the caller must not move or close it while the task
 * runs.
 */
public class CardListPriceLoadTask extends
		AsyncTask<String, Void, CardListPrice<? extends CardPrice>> {
	private TradePriceLoadTask.CompletionListener mCompletionListener;
	private Activity mParent;
	private Cursor mCursor;
	private boolean mCancelled;

	public CardListPriceLoadTask(Activity parent, Cursor cursor,
			TradePriceLoadTask.CompletionListener listener) {
		mParent = parent;
		mCompletionListener = listener;

		mCursor = cursor;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		mCompletionListener.displayLoadingPrice();
	}

	@Override
	protected CardListPrice<? extends CardPrice> doInBackground(
			String... params) {
		mCancelled = false;

		Cursor c = mCursor;

		final int idNum = c.getColumnIndex("card_id");
		final int name = c.getColumnIndex("card_name");
		final int setName = c
				.getColumnIndex("set_name");
		final int amount = c
				.getColumnIndex("amount");

		return PriceApiFactory.getInstance(mParent)
				.getCardListPriceFromCursorWithSet(c, idNum, name, amount,
						setName);
	}

	@Override
	protected void onPostExecute(CardListPrice<? extends CardPrice> cc) {
		// A result that arrives after cancellation is dropped, so a stale price never replaces
		// what the caller now shows.
		if (!isCancelled() && !mCancelled) {
			mCompletionListener.updatePriceInfo(cc);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();

		mCancelled = true;
	}
}
