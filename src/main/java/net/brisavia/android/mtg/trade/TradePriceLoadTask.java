/*
 * Loads the price total for one side of the trade off the main thread. onPreExecute shows the
 * loading state. doInBackground queries the trade rows whose named count column is above zero and
 * hands the cursor and column indexes to the price API. onPostExecute reports the result unless
 * the task was cancelled. The column name is the first argument to execute.
 */
package net.brisavia.android.mtg.trade;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;

import net.brisavia.android.mtg.price.CardListPrice;
import net.brisavia.android.mtg.price.CardPrice;
import net.brisavia.android.mtg.price.PriceApiFactory;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;

public class TradePriceLoadTask extends AsyncTask<String, Void, CardListPrice<? extends CardPrice>> {

    private Activity mParent;
    private CompletionListener mCompletionListener;

    public interface CompletionListener {
        void updatePriceInfo(CardListPrice<? extends CardPrice> priceInfo);
        void displayLoadingPrice();
    }

    public TradePriceLoadTask(Activity parent, CompletionListener completionListener) {
        mParent = parent;
        mCompletionListener = completionListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mCompletionListener.displayLoadingPrice();
    }

    @Override
    protected CardListPrice<? extends CardPrice> doInBackground(String... columnName) {
        // The column name is joined into the selection, so "trade_in" gives "trade_in > 0" and
        // rows with a zero count are skipped.
        final Cursor card = mParent.getContentResolver().query(MtgTrackerContentProvider.Trades.getContentUri(), null, columnName[0] + " > 0", null, null);
        final int nameIndex = card.getColumnIndex("card_name");
        // The chosen column supplies each card's amount, so the same task totals either side.
        final int amountIndex = card.getColumnIndex(columnName[0]);
        final int idIndex = card.getColumnIndex("card_id");
        final int setNameIndex = card.getColumnIndex("set_name");

        return PriceApiFactory.getInstance(mParent).getCardListPriceFromCursorWithSet(card, idIndex, nameIndex, amountIndex, setNameIndex);
    }

    @Override
    protected void onPostExecute(CardListPrice<? extends CardPrice> result) {
        // loadCurrentTrade cancels the previous task, so this check keeps an old result from
        // overwriting a newer one.
        if (!isCancelled()){
            mCompletionListener.updatePriceInfo(result);
        }
    }
}
