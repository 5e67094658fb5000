/*
 * Static helpers for decks and their cards in the tracker content provider. They derive a deck's
 * colors from its card costs, fill card data into deck cards, and return cursors over a deck's
 * cards split by card type, all sorted by a shared SortMode mapping. Deleting a deck runs through
 * a confirmation dialog with two outcomes: drop the deck's game records, or keep them with the
 * deck reset to 0. Both outcomes then remove the deck and its cards and notify the
 * DeleteDeckListener. The remaining methods read or write a deck's name, format and notes by _id.
 */
package net.brisavia.android.mtg.dao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.HashSet;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.deck.DeleteDeckListener;
import net.brisavia.android.mtg.game.LifeCounterFragment;
import net.brisavia.android.mtg.search.CardUtils;
import net.brisavia.android.mtg.search.SortMode;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.DeckCards;

/**
 * Suppresses the lint warning for toLowerCase called without an explicit Locale.
 */
@SuppressLint("DefaultLocale")
public final class DecksDao {

	private DecksDao() {

	}

	@SuppressLint("DefaultLocale")
	public static String getColorsOfDeck(ContentResolver contentResolver, Long deckId) {

		Cursor deckCardCursor = contentResolver.query(MtgTrackerContentProvider.DeckCards.getContentUri(),
				new String[] { "card_id" }, "deck_id = " + deckId,
				null, null);

		// Check Cards from DeckCardTable
		HashSet<String> colorsOfDeck = new HashSet<String>();

		String mana[] = { "W", "U", "B", "R", "G" };

		while (deckCardCursor.moveToNext()) {
			String cardId = deckCardCursor.getString(0);
			// Rows with a null card_id add no color; an unknown id gets an empty cost and adds
			// none either.
			if (cardId != null) {
				String cardCost = CardsDao.getCardCost(contentResolver, cardId);
				for (String cm : mana) {
					if (cardCost.contains(cm) || cardCost.contains(cm.toLowerCase())) {
						colorsOfDeck.add(cm);
					}
				}
			}
		}
		deckCardCursor.close();
		StringBuffer stringBuffer = new StringBuffer();
		for (String cm : colorsOfDeck) {
			stringBuffer.append(cm);
		}
		return stringBuffer.toString();
	}

	/*----------------------------
	* Delete a deck 
	----------------------------*/
	public static void deleteDeck(final Activity context, final long deckId, final DeleteDeckListener deleteDeckListener) {

		// The in-use check goes by deck id, as the life counter stores it. Delete removes games
		// played with or against the deck, then the deck and its
		// cards; "move to no deck" keeps those games with their deck set to 0.
		// If deck is on any active game, it should not be deleted
		if (LifeCounterFragment.checkIfDeckIsBeingUsed(String.valueOf(deckId), context)) return;
		
		// Delete button: removes games where the deck is on either side, then the deck, then its
		// cards. It then notifies the listener, logs the event and broadcasts a decks-changed
		// action, which the move path does not send.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				context.getContentResolver().delete(MtgTrackerContentProvider.Games.getContentUri(),
						"deck = " + deckId, null);
				context.getContentResolver().delete(MtgTrackerContentProvider.Games.getContentUri(),
						"opponent_deck = " + deckId, null);
				context.getContentResolver().delete(MtgTrackerContentProvider.Decks.getContentUri(),
						"_id = " + deckId, null);
				context.getContentResolver().delete(MtgTrackerContentProvider.DeckCards.getContentUri(),
						"deck_id = " + deckId, null);
				deleteDeckListener.onDeckDeleted(deckId);
				GoogleAnalyticsTracker.getInstance().trackEvent("deck",
						"delete", "", 1);

				Intent intent = new Intent();
				intent.setAction("net.brisavia.mtg.action.decks.changed");
				context.sendBroadcast(intent);
			}
		};

		// Only two buttons are offered; dismissing the dialog in any other way leaves everything
		// as it was.
		new AlertDialog.Builder(context)
				.setMessage(context.getText(R.string.ask_delete_stats_for_deck))
				.setTitle(context.getText(R.string.clean_stats))
				.setPositiveButton(context.getText(R.string.delete), listener)
				.setNeutralButton(context.getString(R.string.move_to_no_deck),
						new OnMoveToDeckClickListener(deleteDeckListener, context, deckId)).create().show();

	}

	/**
	 * Handler for the "move to no deck" button. It keeps game history by resetting the deck
	 * references to 0 before removing the deck and its cards.
	 */
	public static final class OnMoveToDeckClickListener implements DialogInterface.OnClickListener {
		private final DeleteDeckListener listener;
		private final Context context;
		private final long deckId;

		private OnMoveToDeckClickListener(DeleteDeckListener listener, Context context, long deckId) {
			super();
			this.listener = listener;
			this.context = context;
			this.deckId = deckId;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Update games to set the deck to 0 (No Deck)
			ContentValues cv = new ContentValues();
			// Sets the player's deck to "0" in every game that used this deck.
			cv.put("deck", "0");
			context.getContentResolver().update(MtgTrackerContentProvider.Games.getContentUri(), cv,
					"deck = " + deckId, null);

			// A fresh ContentValues is used so the second update does not also write deck = 0 to
			// games where this deck was only the opponent's.
			cv = new ContentValues();
			cv.put("opponent_deck", "0");
			context.getContentResolver().update(MtgTrackerContentProvider.Games.getContentUri(), cv,
					"opponent_deck = " + deckId, null);

			context.getContentResolver().delete(MtgTrackerContentProvider.Decks.getContentUri(),
					"_id = " + deckId, null);
			//Remove deck cards
			context.getContentResolver().delete(MtgTrackerContentProvider.DeckCards.getContentUri(),
					"deck_id = " + deckId, null);
			listener.onDeckDeleted(deckId);
			GoogleAnalyticsTracker.getInstance().trackEvent("deck",
					"delete", "", 1);
		}
	}

	/*----------------------------
	 * Decks table
	 ----------------------------*/

	public static int getNumDecks(ContentResolver contentResolver) {
		// Counts decks by fetching every row.
		Cursor decksCursor = contentResolver.query(MtgTrackerContentProvider.Decks.getContentUri(), null, null, null,
				null);
		int numDecks = decksCursor.getCount();
		decksCursor.close();
		return numDecks;
	}

	/**
	 * Fills in the card id, type, type line, cost and cmc of every deck card of the
	 * cursor that can be matched to a known card.
	 * 
	 * @return Number of deck cards updated
	 */
	public static int updateCardType(Context context, Cursor cursor) {
		int cardNameColumn = cursor.getColumnIndex("card_name");
		int idColumn = cursor.getColumnIndex("_id");
		int cardIdColumn = cursor.getColumnIndex("card_id");
		int cardCmcColumn = cursor.getColumnIndex("card_cmc_int");
		int numFix = 0;
		// Same matching rules as CardListsDao.updateCardType. Here card_type is the numeric code
		// from CardUtils.getCardType, and the raw type line and cmc are stored as well.
		while (cursor.moveToNext()) {
			String cardName;
			String cardId = cursor.getString(cardIdColumn);
			cardName = cursor.getString(cardNameColumn);
			long deckCardId = cursor.getLong(idColumn);
			// Preset from the row, so an entry with no single match writes its existing cmc back.
			Integer cardCmc=cursor.getInt(cardCmcColumn);
			Cursor cursorCard;
			long cardType = 0;
			String typeLine = "";
			String cost = "";
			if (cardId != null && !cardId.equals("0")) {
				cursorCard = CardUtils.getCardCursorById(context, cardId);
			} else {
				cursorCard = CardUtils.getCardCursorByName(context, cardName);
				cardId = "0";
			}
			if (cursorCard.getCount() == 1) {
				cursorCard.moveToFirst();
				if (cardId == null || cardId.equals("0")) {
					cardId = cursorCard.getString(cursorCard.getColumnIndex("_id"));
				}
				cardType = CardUtils.getCardType(cursorCard.getString(cursorCard.getColumnIndex("type")));
				typeLine = cursorCard.getString(cursorCard.getColumnIndex("type"));
				cost = cursorCard.getString(cursorCard.getColumnIndex("cost"));
				cardCmc = cursorCard.getInt(cursorCard.getColumnIndex("cmc"));
			}
			cursorCard.close();
			if (!cardId.equals("0")) {
				ContentValues values = new ContentValues();
				values.put("card_id", cardId);
				values.put("card_type", cardType);
				values.put("card_type_line", typeLine);
				values.put("card_cost", cost);
				values.put("card_cmc_int", cardCmc);
				context.getContentResolver().update(MtgTrackerContentProvider.DeckCards.getContentUri(), values,
						"_id = " + deckCardId, null);
				// Counts every row written, including stored-id rows with no single match, which
				// get type 0 and empty strings.
				numFix++;
			}
		}
		return numFix;
	}

	/*----------------------------
	* Get cursor for card types
	----------------------------*/

	public static Cursor getSideboardCursor(Context context, Long deckId, SortMode sortMode) {
		// Sideboard rows need sb_amount > 0; their main amount is not checked.
		return context.getContentResolver().query(MtgTrackerContentProvider.DeckCards.getContentUri(),
				null, "deck_id = " + deckId + " AND sb_amount > 0", null,getSortString(sortMode));
	}

	/**
	 * Get Deck total number of cards of the main deck.
	 * 
	 * @param context
	 * @param deckId
	 * @return Number of cards on the Deck
	 */
	public static int getDeckMainCount(Context context, Long deckId) {
		// Sums the amount column over all of the deck's rows; a sideboard-only row adds its main
		// amount, typically 0.
		Cursor cursor = context.getContentResolver().query(MtgTrackerContentProvider.DeckCards.getContentUri(), null,
				"deck_id = " + deckId, null, null);
		int amountColumn = cursor.getColumnIndex("amount");
		int numCards = 0;
		while (cursor.moveToNext()) {
			numCards += cursor.getInt(amountColumn);
		}
		cursor.close();
		return numCards;
	}
	
	public static Cursor getSpellsCursor(Context context, long deckId, SortMode sortMode) {
		// Spells are main-deck rows whose type is none of land, creature or general, or is unset.
		return context.getContentResolver().query(MtgTrackerContentProvider.DeckCards.getContentUri(), null,
				"deck_id = " + deckId
				+ " AND amount > 0 AND ("			
				+ "card_type NOT IN (?,?,?) OR card_type is NULL )", new String[]{ String.valueOf(DeckCards.CARDTYPE_LAND),String.valueOf(DeckCards.CARDTYPE_CREATURE),String.valueOf(DeckCards.CARDTYPE_GENERAL)}, getSortString(sortMode));

	}
	
	
	public static Cursor getCardTypeCursor(Context context, long deckId,int cardType, SortMode sortMode) {
		// Main-deck rows with amount > 0 of one type code; the per-type helpers below only pass
		// the matching DeckCards constant.
		return context.getContentResolver().query(MtgTrackerContentProvider.DeckCards.getContentUri(), null,
				"deck_id = " + deckId
				+ " AND amount > 0 AND " 
				+ "card_type = ?", new String[]{ String.valueOf(cardType) }, getSortString(sortMode));

	}
	
	public static Cursor getSchemesCursor(Activity context, long deckId, SortMode sortMode) {
		return getCardTypeCursor(context, deckId, DeckCards.CARDTYPE_SCHEME, sortMode);
	}	
	
	public static Cursor getPhenomenonCursor(Activity context, long deckId, SortMode sortMode) {
		return getCardTypeCursor(context, deckId, DeckCards.CARDTYPE_PHENOMENON, sortMode);
	}
	
	public static Cursor getPlanesCursor(Activity context, long deckId, SortMode sortMode) {
		return getCardTypeCursor(context, deckId, DeckCards.CARDTYPE_PLANE, sortMode);
	}
	
	public static Cursor getArtifactsCursor(Context context, long deckId, SortMode sortMode) {
		return getCardTypeCursor(context, deckId, DeckCards.CARDTYPE_ARTIFACT, sortMode);		
	}

	public static Cursor getEnchantmentsCursor(Context context, long deckId, SortMode sortMode) {
		return getCardTypeCursor(context, deckId, DeckCards.CARDTYPE_ENCHANTMENT, sortMode);		
	}

	public static Cursor getPlaneswalkersCursor(Context context, long deckId, SortMode sortMode) {
		return getCardTypeCursor(context, deckId, DeckCards.CARDTYPE_PLANESWALKER, sortMode);		
	}

	public static Cursor getSorceriesCursor(Context context, long deckId, SortMode sortMode) {
		return getCardTypeCursor(context, deckId, DeckCards.CARDTYPE_SORCERY, sortMode);		
	}

	public static Cursor getInstantsCursor(Context context, long deckId, SortMode sortMode) {
		return getCardTypeCursor(context, deckId, DeckCards.CARDTYPE_INSTANT, sortMode);		
	}
	
	public static Cursor getLandsCursor(Context context, long deckId, SortMode sortMode) {
		return getCardTypeCursor(context, deckId, DeckCards.CARDTYPE_LAND, sortMode);		
	}
	
	public static Cursor getCreaturesCursor(Context context, long deckId, SortMode sortMode) {
		return getCardTypeCursor(context, deckId, DeckCards.CARDTYPE_CREATURE, sortMode);
	}

	public static Cursor getOthersCursor(Context context, long deckId, SortMode sortMode) {

		// Rows of type 0 or with no type.
		return context.getContentResolver().query(MtgTrackerContentProvider.DeckCards.getContentUri(), null,
				"deck_id = " + deckId
						+ " AND amount > 0 AND ("			
						+ "card_type = 0 OR card_type is NULL )", null, getSortString(sortMode));
	}


	private static String getSortString(SortMode sortOrder) {
		String sortString;
		switch (sortOrder) {
			case NAME_ASC:
				sortString = "card_name COLLATE NOCASE ASC";
				break;
			case NAME_DESC:
				sortString = "card_name COLLATE NOCASE DESC";
				break;
			case CMC_ASC:
				// CMC sorts break ties by cost, then by case-insensitive name.
				sortString = "card_cmc_int ASC, card_cost DESC, card_name COLLATE NOCASE ASC";
				break;
			case CMC_DESC:
				sortString = "card_cmc_int DESC, card_cost ASC, card_name COLLATE NOCASE DESC";
				break;
			default:
				// Any other SortMode falls back to a case-sensitive name sort.
				sortString = "card_name ASC";
		}
		return sortString;
	}

	public static String getDeckName(Context context, Long deckId, boolean showDefaultNameIfDeckNameIsEmpty) {
		String deckName = null;
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(MtgTrackerContentProvider.Decks.getContentUri(), null, "_id = ? ",
				new String[] { String.valueOf(deckId) }, null);
		if (cursor.moveToFirst()) {
			deckName = cursor.getString(cursor.getColumnIndex("name"));
		}
		cursor.close();
		// With the flag set, a missing, empty or whitespace-only name becomes the localized
		// unnamed-deck text; without it, the result may be null.
		if (showDefaultNameIfDeckNameIsEmpty && (deckName == null || deckName.trim().length() == 0)) {
			deckName = context.getString(R.string.unnamed_deck);
		}
		return deckName;
	}

	public static String getDeckName(Context context, Long deckId) {
		return getDeckName(context, deckId, true);
	}

	public static int getDeckFormat(Activity activity, Long deckId) {
		// Stays FORMAT_UNKNOWN when no deck has this id; otherwise it is read from the "type"
		// column.
		int format = MtgTrackerContentProvider.Decks.FORMAT_UNKNOWN;
		ContentResolver contentResolver = activity.getContentResolver();
		Cursor cursor = contentResolver.query(MtgTrackerContentProvider.Decks.getContentUri(), null, "_id = ? ",
				new String[] { String.valueOf(deckId) }, null);
		if (cursor.moveToFirst()) {
			format = cursor.getInt(cursor.getColumnIndex("type"));
		}
		cursor.close();
		return format;
	}


	
	/*----------------------------
	 * Notes
	 ----------------------------*/

	public static String getNotes(ContentResolver contentResolver,
			Long deckId) {
		// Stays null when the deck does not exist or has no notes.
		String notes = null;
		Cursor cursor = contentResolver.query(
				MtgTrackerContentProvider.Decks.getContentUri(), null,
				"_id = ? ",
				new String[] { String.valueOf(deckId) }, null);
		if (cursor.moveToFirst()) {
			notes = cursor.getString(cursor.getColumnIndex("notes"));
		}
		cursor.close();
		return notes;
	}

	public static void saveNotes(ContentResolver contentResolver,Long deckId, String newNotes) {
		ContentValues values = new ContentValues();
		values.put("notes", newNotes);
		// An unknown deck id updates no row.
		contentResolver.update(
				MtgTrackerContentProvider.Decks.getContentUri(),
				values, "_id = ?",
				new String[] { String.valueOf(deckId) });
	}
}
