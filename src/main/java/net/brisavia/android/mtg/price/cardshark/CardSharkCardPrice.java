package net.brisavia.android.mtg.price.cardshark;

import android.database.Cursor;
import android.text.format.DateUtils;

import net.brisavia.android.mtg.price.CardPrice;

/**
 * One card's CardShark price, built either from a cached row or by the XML handler.
 */
public class CardSharkCardPrice extends CardSharkPrice implements CardPrice {

	/**************************************************************************
	 * Public Members
	 **************************************************************************/
	public String url;

	/**************************************************************************
	 * Public Methods
	 **************************************************************************/
	public CardSharkCardPrice(Cursor c, int cachingDays) {
		price = c.getFloat(c.getColumnIndex("price"));
		foilPrice = c.getFloat(c.getColumnIndex("price_foil"));
		url = c.getString(c.getColumnIndex("url"));
		final long oldTimeStamp = c
				.getLong(c.getColumnIndex("timestamp"));
		final long newTimeStamp = System.currentTimeMillis();
		// The long constant keeps this from overflowing: 86400000 * 25 ints would be 2,160,000,000,
		// past the int maximum. With 3 days, an entry stays fresh for 259,200,000 ms, and 0 days
		// always means old.
		if (cachingDays != 0
				&& (newTimeStamp - oldTimeStamp) <= (DateUtils.DAY_IN_MILLIS * cachingDays)) {
			mIsOld = false;
		} else {
			// No caching or an expired entry
			mIsOld = true;
		}
	}

	/**
	 * Prices stay 0, url null and the price is not old until the parser fills them in.
	 */
	public CardSharkCardPrice() {
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public boolean isMissing() {
		// Missing when neither price is known.
		return price == 0.0f && foilPrice == 0.0f;
	}

}
