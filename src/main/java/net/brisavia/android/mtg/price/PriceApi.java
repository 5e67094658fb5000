/*
 * Abstract price source for cards, typed by its CardPrice subclass. getCardPriceSync resolves the
 * name to a card id and asks the subclass for a stored price. It calls the subclass fetch getPrice
 * only when that price is absent or old. Both cursor methods run each row through getCardPriceSync
 * and collect the results with quantities into a CardListPrice from createCardListItem.
 */
package net.brisavia.android.mtg.price;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import net.brisavia.android.mtg.search.CardUtils;
import net.brisavia.android.mtg.search.card.SetInfo;
import net.brisavia.android.mtg.sql.MtgContentProvider;

public abstract class PriceApi<E extends CardPrice> {
	private Context mContext;
	/**
	 * Read from preferences once at construction. A later preference change reaches this object
	 * only through updatePriceCaching, and subclasses read it through getCachingDays.
	 */
	private int mCachingDays;

	public PriceApi(Context context) {
		mContext = context;
		mCachingDays = PriceCaching.getCurrentPriceCaching(mContext);
	}
	

	public void updatePriceCaching(int cachingDays){
		mCachingDays = cachingDays;
	}

	/**
	 * Returns null when the name has no card id. If getPrice throws, the local price is kept, so
	 * an old price, or null if none was stored, comes back. A null from getPrice replaces any old
	 * local price.
	 */
	public E getCardPriceSync(String cardName, SetInfo cardSet) {
		E price = null;
		String cardId = CardUtils.getCardId(mContext.getContentResolver(), cardName);
		if (cardId != null) {
			price = getCardPriceFromLocalDb(cardId, cardSet);
			if (price == null || price.isOld()) {
				try {
					price = getPrice(cardName, cardSet);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return price;
	}
	
	protected int getCachingDays(){
		return mCachingDays;
	}
	
	protected abstract CardListPrice<E> createCardListItem();

	/**
	 * Rows are read with moveToNext from the cursor's current position, so it must sit before the
	 * first row. No set is passed, and each quantity adds main and sideboard, so 3 and 1 count as
	 * 4.
	 */
	public CardListPrice<E> getCardListPriceFromCursor(Cursor cursor, boolean includeBasicLands,
			int idColumnNumber, int nameColumnNumber, int quantityColumnNumber, int sideboardQuantityColumnNumber) {
		CardListPrice<E> cardListPrice = createCardListItem();
		while (cursor.moveToNext()) {
			String cardId = cursor.getString(idColumnNumber);
			if (cardId != null) {
				String cardName = cursor.getString(nameColumnNumber);
				// Basic lands are skipped outright: they are neither priced nor counted as
				// missing.
				if (!includeBasicLands && CardUtils.isBasicLand(cardName)) {
					continue;
				}
				E price = getCardPriceSync(cardName, null);
				// Null and isMissing prices are recorded as missing but are still added with their
				// quantity.
				if (price == null || price.isMissing()) {
					cardListPrice.addMissing(cardName);
				}
				int quantity = cursor.getInt(quantityColumnNumber) + cursor.getInt(sideboardQuantityColumnNumber);
				cardListPrice.add(price, quantity);
			}
		}
		return cardListPrice;
	}
	
	protected ContentResolver getContentResolver() {
		return mContext.getContentResolver();
	}

	/**
	 * Visits rows by absolute position 0 to count-1, so the cursor's starting position does not
	 * matter. Each row is priced against the set named in its short-name column.
	 */
	public synchronized CardListPrice<E> getCardListPriceFromCursorWithSet(Cursor cursor, int idColumnNumber,
			int nameColumnNumber, int quantityColumnNumber, int shortNameColumnNumber) {
		CardListPrice<E> cardListPrice = createCardListItem();
		ContentResolver contentResolver = mContext.getContentResolver();

		int count = cursor.getCount();
		for (int index = 0; index < count; index++) {
			if (cursor.moveToPosition(index)) {
				getCardListPriceFromCurrentCursorWithSet(cursor, idColumnNumber, nameColumnNumber, quantityColumnNumber,
						shortNameColumnNumber, cardListPrice, contentResolver);
			}
		}

		return cardListPrice;
	}

	private void getCardListPriceFromCurrentCursorWithSet(Cursor cursor, int idColumnNumber, int nameColumnNumber,
			int quantityColumnNumber, int shortNameColumnNumber, CardListPrice<E> cardListPrice,
			ContentResolver contentResolver) {
		String cardId = cursor.getString(idColumnNumber);
		if (cardId != null) {
			String cardName = cursor.getString(nameColumnNumber);
			String shortName = cursor.getString(shortNameColumnNumber);
			
			E price = getCardPriceSync(cardName, SetInfo.fromShortName(contentResolver, shortName));
			// Only null counts as missing here, since isMissing is not checked. Only the main
			// quantity column is added.
			if (price == null) {
				Log.e("DeckPriceLoadTask", cardName + " does not have price");
				cardListPrice.addMissing(cardName);
			}
			cardListPrice.add(price, cursor.getInt(quantityColumnNumber));
		}
	}
	
	public abstract PriceApiFactory.PriceEngine getPriceEngine();

	public abstract void cleanCache();
	
	public abstract E getCardPriceFromLocalDb(String cardId, SetInfo cardSet);
	
	protected abstract E getPrice(String cardName, SetInfo cardSet);
	
	protected abstract void updateCardPrice(String cardName, String setId, E price);
	
	protected void updateCardInfo(E price, SetInfo cardSet, String cardName) {
		// "-1" is passed when there is no set or its short name is empty. Otherwise the short name
		// is expected to match a sets row, and that row's _id is used.
		String setId = "-1";
		if (cardSet != null && cardSet.getShortName().length() > 0) {
			Cursor foundSet = getContentResolver().query(MtgContentProvider.Sets.getContentUri(), null,
					"shortName = ?", new String[] { cardSet.getShortName() }, null);
			foundSet.moveToFirst();
			setId = foundSet.getString(foundSet.getColumnIndex("_id"));
			foundSet.close();
		}

		updateCardPrice(cardName, setId, price);
	}
	
}
