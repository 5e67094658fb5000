/*
 * Static helpers for the trades table behind MtgTrackerContentProvider.Trades, plus the Trade row
 * object. The trade-in and trade-out queries return cursors of rows whose count is above zero,
 * ordered by card name. Lookups by _id, or by card name or card id plus set name, map the first
 * matching row through Trade.fromCursor and return null when nothing matches. Card id, type and
 * cost are copied from the card catalogue provider when values are prepared, and updateCardType
 * fills them in later for rows that lack them. Trade's instance methods call the static delete and
 * update helpers, keyed on mId.
 */
package net.brisavia.android.mtg.trade;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.search.CardUtils;
import net.brisavia.android.mtg.sql.MtgContentProvider;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;

public final class TradeDao {

	/**
	 * The constructor is private, so the class is used only through its static methods.
	 */
	private TradeDao() {
	}

	public static Cursor getTradeOutCards(Context context) {
		Uri uri = MtgTrackerContentProvider.Trades.getContentUri();

		ContentResolver resolver = context.getContentResolver();
		// The caller owns the returned cursor and must close it.
		return resolver.query(uri, null, "trade_out > 0", null, "card_name ASC");
	}

	public static Cursor getTradeInCards(Context context) {
		Uri uri = MtgTrackerContentProvider.Trades.getContentUri();

		ContentResolver resolver = context.getContentResolver();
		return resolver.query(uri, null, "trade_in > 0", null, "card_name ASC");
	}

	public static void clean(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		// A null selection deletes every row in the trades table.
		contentResolver.delete(MtgTrackerContentProvider.Trades.getContentUri(), null, null);
	}


	public static ContentValues prepareContentValues(Context context, String cardName) {
		ContentValues values = new ContentValues();

		// Only the first catalogue row matching the name is used.
		Cursor cursor = context.getContentResolver().query(MtgContentProvider.Cards.getContentUri(), null, "name LIKE ?", new String[] { cardName }, null);

		String id;
		String type;
		String cost;

		if (cursor.moveToFirst()) {
			id = cursor.getString(cursor.getColumnIndex("_id"));
			type = cursor.getString(cursor.getColumnIndex("type"));
			cost = cursor.getString(cursor.getColumnIndex("cost"));

			values.put("card_id", id);
			values.put("card_type", type);
			values.put("card_cost", cost);
		} else {
			// No catalogue match stores card_id "0" to mark an unknown card, which updateCardType
			// later tries to resolve by name.
			values.put("card_id", "0");
			values.put("card_type", context.getString(R.string.card_unknown));
			values.put("card_cost", "");
		}
		values.put("card_name", cardName);

		cursor.close();

		return values;
	}

	public static Trade getTradeById(Context context, String id) {
		Uri uri = MtgTrackerContentProvider.Trades.getContentUri();

		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(uri, null, "_id = ?", new String[] { id }, null);

		Trade trade = null;
		if (cursor.moveToFirst()) {
			trade = Trade.fromCursor(cursor);
		}
		cursor.close();

		return trade;
	}
	
	public static Trade checkForExistingCardByName(Context context, String cardName, String setName) {
		return checkForExistingCardByField(context, "card_name", cardName, setName);
	}

	private static Trade checkForExistingCardByField(Context context, String field, String value, String setName) {
		ContentResolver cr = context.getContentResolver();
		Uri uri = MtgTrackerContentProvider.Trades.getContentUri();
		// The field name is joined into the selection text, so only the fixed column names passed
		// by the two public wrappers reach it, and value and set name go in as bound arguments.
		Cursor cur = cr.query(uri, null, field + " LIKE ? AND " + "set_name" + " = ?", new String[] { value, setName }, null);

		Trade trade = null;
		if (cur.moveToFirst()) {
			trade = Trade.fromCursor(cur);
		}
		cur.close();

		return trade;
	}

	public static Trade checkForExistingCardById(Context context, String cardId, String setName) {
		return checkForExistingCardByField(context, "card_id", cardId, setName);
	}

	public static void insertNewTrade(Context context, int tradeIn, int tradeOut, String cardId, String set, Trade trade) {

		ContentValues values = new ContentValues();
		values.put("set_name", set);
		values.put("card_id", cardId);
		values.put("card_name", CardUtils.getCardNameById(context, cardId));
		values.put("trade_in", tradeIn);
		values.put("trade_out", tradeOut);
		// ContentValues keeps the last value put for a key, so card_name is stored as
		// trade.mCardName, and trade must not be null.
		values.put("card_name", trade.mCardName);
		values.put("card_cost", trade.mCardCost);
		values.put("card_type", trade.mCardType);

		context.getContentResolver().insert(MtgTrackerContentProvider.Trades.getContentUri(), values);
	}

	public static void deleteTrade(Context context, String id) {
		context.getContentResolver().delete(MtgTrackerContentProvider.Trades.getContentUri(), "_id = ?", new String[] { id });
	}

	
	public static void updateTrade(Context context, String id, int tradeIn, int tradeOut, String setName) {
		ContentValues values = new ContentValues();

		values.put("set_name", setName);
		values.put("trade_in", tradeIn);
		values.put("trade_out", tradeOut);

		context.getContentResolver().update(MtgTrackerContentProvider.Trades.getContentUri(), values, "_id = ?", new String[] { String.valueOf(id) });
	}
	
	/**
	 * Walks the cursor with moveToNext from its current position, so a fresh cursor is read from
	 * its first row. Each row is looked up in the catalogue by card id, or by name when the id is
	 * null or "0". For example, a row with a null id whose name matches exactly one card with _id
	 * 42 is updated to card_id 42 with that card's type and cost. A name matching two cards leaves
	 * the id at "0", and that row is not written.
	 */
	public static void updateCardType(Context context, Cursor cursor) {
		int cardNameColumn = cursor.getColumnIndex("card_name");
		int tradeIdColumn = cursor.getColumnIndex("_id");
		int cardIdColumn = cursor.getColumnIndex("card_id");

		while (cursor.moveToNext()) {
			String cardId = cursor.getString(cardIdColumn);
			String cardName = cursor.getString(cardNameColumn);
			long tradeId = cursor.getLong(tradeIdColumn);
			String cost, type;
	
			Cursor tempCard;
			if (cardId == null || cardId.equals("0")) {
				tempCard = CardUtils.getCardCursorByName(context, cardName);
				// Turns a null id into "0" so the equals checks below cannot throw.
				cardId = "0";
			} else {
				tempCard = CardUtils.getCardCursorById(context, cardId);
			}
			
			// Zero or several matches give blank type and cost.
			if (tempCard.getCount() == 1) {
				tempCard.moveToFirst();
				if (cardId == null || cardId.equals("0")) {
					cardId = tempCard.getString(tempCard.getColumnIndex("_id"));
				}
				type = tempCard.getString(tempCard.getColumnIndex("type"));
				cost = tempCard.getString(tempCard.getColumnIndex("cost"));
			} else {
				type = "";
				cost = "";
			}
			tempCard.close();

			if (!cardId.equals("0")) {
				ContentValues values = new ContentValues();
				values.put("card_id", cardId);
				values.put("card_type", type);
				values.put("card_cost", cost);
				// tradeId comes from getLong, so joining it straight into the selection yields a
				// plain number.
				context.getContentResolver().update(MtgTrackerContentProvider.Trades.getContentUri(), values, "_id" + " = " + tradeId, null);
			}
		}
	}


	/**
	 * An in-memory copy of one trades row; its public fields are not refreshed by updateSet or
	 * updateValues after they write.
	 */
	public static class Trade {
		// DB Values
		public String mId;
		public String mCardName;
		public String mCardId;
		public int mTradeIn;
		public int mTradeOut;
		public String mSetName, mCardType, mCardCost;

		public Trade(String id, String cardName, String cardId, int tradeIn, int tradeOut, String setName, String cardType, String cardCost) {
			super();
			mId = id;
			mCardName = cardName;
			mCardId = cardId;
			mTradeIn = tradeIn;
			mTradeOut = tradeOut;
			mSetName = setName;
			mCardType = cardType;
			mCardCost = cardCost;
		}

		/**
		 * The cursor must sit on a row and contain all eight columns.
		 */
		public static Trade fromCursor(Cursor cursor) {
			String id = cursor.getString(cursor.getColumnIndex("_id"));
			int tradeIn = cursor.getInt(cursor.getColumnIndex("trade_in"));
			int tradeOut = cursor.getInt(cursor.getColumnIndex("trade_out"));
			String cardId = cursor.getString(cursor.getColumnIndex("card_id"));
			String cardName = cursor.getString(cursor.getColumnIndex("card_name"));
			String setName = cursor.getString(cursor.getColumnIndex("set_name"));
			String cardType = cursor.getString(cursor.getColumnIndex("card_type"));
			String cardCost = cursor.getString(cursor.getColumnIndex("card_cost"));
			return new Trade(id, cardName, cardId, tradeIn, tradeOut, setName, cardType, cardCost);
		}

		public void delete(Context context) {
			deleteTrade(context, mId);
		}

		public void updateSet(Context context, String set) {
			// Writes the stored mTradeIn and mTradeOut back together with the new set name.
			updateTrade(context, mId, mTradeIn, mTradeOut, set);
		}

		public void updateValues(Context context, int tradeIn, int tradeOut) {
			// When both counts are zero the row is deleted, which matches the trade list queries
			// that only show counts above zero.
			if (tradeIn == 0 && tradeOut == 0) {
				delete(context);
			} else {
				ContentValues values = new ContentValues();
				values.put("trade_in", tradeIn);
				values.put("trade_out", tradeOut);
				context.getContentResolver().update(MtgTrackerContentProvider.Trades.getContentUri(), values, "_id = ?", new String[] { mId });
			}
		}
	}

}
