/*
 * Loads a card list's total price in the background and reports it through a
 * TradePriceLoadTask.CompletionListener, which shows a loading state before the work starts and
 * gets the price afterwards unless the task was cancelled.
 */
package net.brisavia.android.mtg.cardlists;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;

import net.brisavia.android.mtg.price.CardListPrice;
import net.brisavia.android.mtg.price.CardPrice;
import net.brisavia.android.mtg.price.PriceApiFactory;
import net.brisavia.android.mtg.trade.TradePriceLoadTask;

/**
 * Computes a list's price off the UI thread from a copy of the rows of a cursor the caller owns,
 * which the list adapter may move meanwhile; the caller's cursor is never closed here.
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

		MatrixCursor copy = new MatrixCursor(cursor.getColumnNames());
		// Rewinding to -1 copies from the first row whatever the caller's position was, and leaves
		// the caller's cursor past its last row; every value is copied with getString, so numbers
		// are held as text.
		for (cursor.moveToPosition(-1); cursor.moveToNext();) {
			Object[] row = new Object[cursor.getColumnCount()];
			for (int i = 0; i < row.length; i++) row[i] = cursor.getString(i);
			copy.addRow(row);
		}
		mCursor = copy;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		mCompletionListener.displayLoadingPrice();
	}

	@Override
	protected CardListPrice<? extends CardPrice> doInBackground(
			String... params) {
		// Reset at the start of each run; onCancelled sets it to keep a late result from being
		// delivered.
		mCancelled = false;

		Cursor c = mCursor;

		// getColumnIndex returns -1 for any of these columns missing from the copied cursor.
		final int cardIdColumn = c.getColumnIndex("card_id");
		final int cardNameColumn = c.getColumnIndex("card_name");
		final int setNameColumn = c
				.getColumnIndex("set_name");
		final int amountColumn = c
				.getColumnIndex("amount");

		return PriceApiFactory.getInstance(mParent)
				.getCardListPriceFromCursorWithSet(c, cardIdColumn, cardNameColumn, amountColumn,
						setNameColumn);
	}

	@Override
	protected void onPostExecute(CardListPrice<? extends CardPrice> price) {
		// The price goes to the listener only if neither the task's cancelled state nor the flag
		// set in onCancelled is raised.
		if (!isCancelled() && !mCancelled) {
			mCompletionListener.updatePriceInfo(price);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();

		mCancelled = true;
	}
}
