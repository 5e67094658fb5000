/*
 * Price of one card from the second service, filled either by the XML handler or from a cache row.
 * Its link falls back to a product page built from the service id.
 */
package net.brisavia.android.mtg.price.tcgplayer;

import android.database.Cursor;
import android.text.format.DateUtils;

import net.brisavia.android.mtg.price.CardPrice;

public class TcgPlayerCardPrice extends TcgPlayerPrice implements CardPrice {

	/**
	 * The %s is filled with tcgPlayerId in getUrl.
	 */
	private static final String TCGPLAYER_QUERY = "http://store.tcgplayer.com/product.aspx?id=%s&partner=YOUR_TCGPLAYER_PARTNER_KEY";

	public String tcgPlayerId;

	/**
	 * Package-private so that TcgPlayerApi.updateCardPrice can read it directly.
	 */
	String mUrl;

	/**
	 * Card id read from the local cache.
	 */
	private String mCardId;

	public TcgPlayerCardPrice(Cursor c, int cachingDays) {
		hiPrice = c.getFloat(c.getColumnIndex("price_hi"));
		lowPrice = c.getFloat(c.getColumnIndex("price_low"));
		avgPrice = c.getFloat(c.getColumnIndex("price_avg"));
		foilPrice = c.getFloat(c.getColumnIndex("price_foil"));
		tcgPlayerId = c.getString(c.getColumnIndex("tcgplayerId"));
		mUrl = c.getString(c.getColumnIndex("url"));
		final long oldTimeStamp = c.getLong(c.getColumnIndex("timestamp"));
		final long newTimeStamp = System.currentTimeMillis();
		mCardId = c.getString(c.getColumnIndex("card_id"));
		// A row is fresh only if caching is on and its age is at most cachingDays days. With 2
		// days the limit is 172,800,000 ms, so a row written 100,000,000 ms ago is fresh.
		if (cachingDays != 0 && (newTimeStamp - oldTimeStamp) <= (DateUtils.DAY_IN_MILLIS * cachingDays)) {
			mIsOld = false;
		} else {
			// No caching or an expired entry
			mIsOld = true;
		}
	}

	public TcgPlayerCardPrice() {
	}

	@Override
	public String getUrl() {
		// A null or empty stored link falls back to the formatted product page.
		if (mUrl != null && mUrl.length() > 0) {
			return mUrl;
		} else {
			return String.format(TCGPLAYER_QUERY, tcgPlayerId);
		}

	}

	@Override
	public boolean isMissing() {
		// Always false, whatever the prices are.
		return false;
	}

	/**
	 * Null unless the price was read through the cache constructor.
	 */
	public String getCardId() {
		return mCardId;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}
}
