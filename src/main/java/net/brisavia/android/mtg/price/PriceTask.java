package net.brisavia.android.mtg.price;

import android.content.Context;
import android.os.AsyncTask;

import net.brisavia.android.mtg.search.card.SetInfo;

public class PriceTask extends AsyncTask<Void, Void, CardPrice> {
	private Context mContext;
	private String mCardName;
	private CardPriceListener mListener;
	private SetInfo mCardSet;

	public PriceTask(Context context, String cardName, SetInfo cardSet, CardPriceListener listener) {
		mContext = context;
		mCardName = cardName;
		mCardSet = cardSet;
		mListener = listener;
	}

	@Override
	protected CardPrice doInBackground(Void... params) {
		CardPrice price = null;
		try {
			// Runs off the UI thread. Any exception becomes a null result, which the listener must
			// handle.
			price = PriceApiFactory.getInstance(mContext).getCardPriceSync(mCardName, mCardSet);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return price;
	}

	@Override
	protected void onPostExecute(CardPrice result) {
		super.onPostExecute(result);
		// The requested card and set are passed back so the listener can drop results for a card or
		// set it no longer shows.
		mListener.onCardPriceRetrieved(result, mCardName, mCardSet);
	}

	public static interface CardPriceListener {
		public void onCardPriceRetrieved(CardPrice cardPrice, String cardName, SetInfo cardSet);
	}
}
