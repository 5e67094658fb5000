/*
 * Recomputes format validity for each deck card that has a card id and writes it back one row at a
 * time. When that is done, it asks the listener on the main thread to invalidate its views.
 * Legality comes from FormatUtils unless the deck's format is unknown, in which case every card
 * counts as legal. The copy-count result of DeckViewFragment.validateCount is ORed into that
 * value.
 */
package net.brisavia.android.mtg.deck;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;

/**
 * Revalidates every known card of a deck against a format and stores the valid_in_format flags:
 * 1 valid, 2 not legal in the format, 4 too many copies (2 and 4 combine).
 */
public class ValidateFormatTask extends AsyncTask<Long, Void, Void> {

	/**
	 * Called once, after all rows have been updated.
	 */
	public interface NotifierListener {
		void notifyDataSetInvalidated();
	}

	private final ContentResolver mResolver;
	private final int mFormat;
	private final NotifierListener mListener;

	public ValidateFormatTask(Activity activity, int format, NotifierListener listener) {
		mResolver = activity.getContentResolver();
		mFormat = format;
		mListener = listener;
	}

	@Override
	protected Void doInBackground(Long... params) {
		// Resolved once, since the format is the same for every card.
		String format = FormatUtils.getFormatString(mFormat);
		Cursor c = mResolver.query(MtgTrackerContentProvider.DeckCards.getContentUri(), null,
				"deck_id = ? AND card_id > 0", new String[] { String.valueOf(params[0]) }, null);
		while (c.moveToNext()) {
			long cardId = c.getLong(c.getColumnIndex("card_id"));
			int state = mFormat == MtgTrackerContentProvider.Decks.FORMAT_UNKNOWN || FormatUtils.checkCardValidity(mResolver, cardId, format)
					? MtgTrackerContentProvider.DeckCards.VALIDITY_VALID : MtgTrackerContentProvider.DeckCards.VALIDITY_INVALID;
			// A null type line is passed as empty text, so validateCount always gets a string.
			String type = c.getString(c.getColumnIndex("card_type_line"));
			state |= DeckViewFragment.validateCount(type == null ? "" : type, c.getString(c.getColumnIndex("card_name")),
					c.getInt(c.getColumnIndex("amount")), c.getInt(c.getColumnIndex("sb_amount")), mFormat);
			ContentValues values = new ContentValues();
			values.put("valid_in_format", state);
			// Each row is updated by its own _id, so there is one provider update per card.
			mResolver.update(MtgTrackerContentProvider.DeckCards.getContentUri(), values, "_id = ?",
					new String[] { c.getString(c.getColumnIndex("_id")) });
		}
		c.close();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		mListener.notifyDataSetInvalidated();
	}
}
