package net.brisavia.android.mtg.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import net.brisavia.android.mtg.sql.MtgContentProvider;

/**
 * Utils for doing queries and validating cards.
 */

public final class CardsDao{
	
	private static final String[] CARD_COST_PROJECTION = {"cost"};
	
	private CardsDao() {

	}
	
	/**
	 * Rows are sorted by multiverseId descending, so the first row holds the highest value among
	 * the card's printings; an empty string is returned when the card has none.
	 */
	public static String getMultiverseIdByCardId(Context context, String cardId){
		Cursor cursor = context.getContentResolver().query(
				MtgContentProvider.CardSets.getContentUri(), null,
				"card_id = ?", new String[] { cardId }, "multiverseId DESC");
		String multiverseId;
		if (cursor.moveToFirst()) {
			int mvIdColumn = cursor.getColumnIndex("multiverseId");
			multiverseId = cursor.getString(mvIdColumn);
		}else{
			multiverseId = "";
		}
		cursor.close();
		return multiverseId;
	}

	/**
	 * Verify if the set is available for the card.
	 * @param cr
	 *            - Content resolver used for the queries
	 * @param cardId
	 *            - The card
	 * @param shortName
	 *            - Set short name
	 * 
	 * @return Short name of the set, or empty string if the card is not in that set.
	 */

	public static String validateSetNameForCard(ContentResolver cr, String cardId, String shortName) {
		String result = "";
		
		// set short name can't be null
		if (shortName == null ) return result;
		
		// card id 0 means the card is unknown
		if (cardId.equals("0")) return result;
		
		
		Cursor setsCursor = cr.query(
				MtgContentProvider.Sets.getContentUri(),
				null, "shortName = ?",
				new String[] { shortName}, null);
				while(setsCursor.moveToNext()){
					int setIdColumn = setsCursor.getColumnIndex("_id");
					String setId = setsCursor.getString(setIdColumn);
					Cursor cardSetCursor = cr.query(
							MtgContentProvider.CardSets.getContentUri(), null,
							"card_id = ? AND set_id = ?",
									new String[] { cardId, setId }, null);
					if(cardSetCursor.moveToFirst()){
						result = shortName;
					}
					cardSetCursor.close();
				}
				setsCursor.close();
		return result;
	}
	

	public static String getCardCost(ContentResolver contentResolver,String cardId) {
		Cursor cardCursor = contentResolver.query(MtgContentProvider.Cards.getContentUri(),
				CARD_COST_PROJECTION, "_id = ?", new String[] { cardId }, null);
		String cardCost;
		if (cardCursor.moveToFirst()) {
			cardCost = cardCursor.getString(0);
		}else{
			cardCost = "";
		}
		cardCursor.close();
		return cardCost;
	}
	
	/**
	 * The first matching row wins; 0 is returned when nothing matches, the same value the rest of
	 * the code uses for an unknown card.
	 */
	public static long getCardIdByName(ContentResolver contentResolver, String cardName) {
		long cardId;
		Cursor cardCursor = contentResolver.query(MtgContentProvider.Cards.getContentUri(),
				new String[] { "_id" }, "name LIKE ? ", new String[]{cardName}, null);
		if (cardCursor.moveToFirst()) {
			cardId = cardCursor.getLong(0);
		} else {
			cardId = 0;
		}
		cardCursor.close();
		return cardId;
	}
}
