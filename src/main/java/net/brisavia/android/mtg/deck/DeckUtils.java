/*
 * Turns a stored deck into plain text and exports it, and holds small deck helpers that work
 * through the content provider. getDeckAsString assembles "// Section" headers followed by "amount
 * name" lines. saveDeck and shareDeck both start from that text, writing it to a .dec file or
 * handing it to a send chooser. ImportDeckTask reads the same text back, since it skips "//" lines
 * and reads the "SB:" prefix. updateDeckCardTypes runs card-type resolution on one background
 * thread at a time, kept in the static updateThread, and the last opened deck id lives in default
 * shared preferences.
 */
package net.brisavia.android.mtg.deck;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.FileOutputStream;

import net.brisavia.android.mtg.Config;
import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.dao.DecksDao;
import net.brisavia.android.mtg.search.SortMode;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;

public final class DeckUtils {

	/**
	 * Key under which setLatestDeck and getLatestDeckId store the last opened deck id in default
	 * shared preferences.
	 */
	private static final String PREF_LATEST_DECK = "pref_latest_deck";

	/**
	 * The card-type update thread most recently started; it is shared by all callers and replaced
	 * on each updateDeckCardTypes call.
	 */
	private static Thread updateThread;

	private DeckUtils() {
	}

	/**
	 * Builds the export text; for example, a deck named Burn with 60 main cards starts "// Deck:
	 * Burn (60)", then sections such as "\n// Lands\n4 Mountain\n". The Lands, Creatures and
	 * Sideboard headers are always written, even with no rows, while General appears only when
	 * such a row exists.
	 */
	public static String getDeckAsString(Context context, Long deckId,
			SortMode sortMode) {
		String deckName = DecksDao.getDeckName(context, deckId);

		StringBuffer result = new StringBuffer()
				.append("// Deck: ")
				.append(deckName)
				.append(" (")
				.append(DecksDao.getDeckMainCount(context, deckId))
				.append(")\n");

		Cursor cursor = getGeneralCursor(context, deckId);
		// Column positions are read once from the general cursor and passed on to every later
		// section cursor and both breakdown helpers.
		int amountIndex = cursor.getColumnIndex("amount");
		int nameIndex = cursor.getColumnIndex("card_name");
		int sbAmountIndex = cursor.getColumnIndex("sb_amount");

		// Only the first general row is written, though the cursor may hold more.
		if (cursor.getCount() > 0) {
			result.append("\n// General\n");
			cursor.moveToFirst();
			result.append(cursor.getInt(amountIndex)).append(" ")
					.append(cursor.getString(nameIndex)).append("\n");
		}
		cursor.close();
		int i = 0;

		// This setting decides whether the remaining spells appear as one Spells section or split
		// into one section per card type.
		boolean extendedDeckView = Config.useExtendedDeckView(context);

		cursor = DecksDao.getLandsCursor(context, deckId, sortMode);
		result.append("\n// Lands\n");
		for (i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			result.append(cursor.getInt(amountIndex)).append(" ")
					.append(cursor.getString(nameIndex)).append("\n");
		}
		cursor.close();

		cursor = DecksDao.getCreaturesCursor(context, deckId, sortMode);
		result.append("\n// Creatures\n");
		for (i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			result.append(cursor.getInt(amountIndex)).append(" ")
					.append(cursor.getString(nameIndex)).append("\n");
		}
		cursor.close();

		if (extendedDeckView) {
			result.append(getExtendedBreakdown(context, deckId, amountIndex,
					nameIndex, sortMode));
		} else {
			result.append(getSimpleBreakdown(context, deckId, amountIndex,
					nameIndex, sortMode));
		}

		// Sideboard lines take the sb_amount column and an "SB: " prefix, e.g. "SB: 2 Duress",
		// which is the form ImportDeckTask's pattern reads back as a sideboard entry.
		cursor = DecksDao.getSideboardCursor(context, deckId, sortMode);
		result.append("\n// Sideboard\n");
		for (i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			result.append("SB: ").append(cursor.getInt(sbAmountIndex)).append(" ")
					.append(cursor.getString(nameIndex)).append("\n");
		}
		cursor.close();

		return result.toString();
	}

	/**
	 * Writes the Spells section from DecksDao.getSpellsCursor, and writes its header even when the
	 * cursor is empty.
	 */
	private static String getSimpleBreakdown(Context context, Long deckId,
			int amountIndex, int nameIndex, SortMode sortMode) {
		Cursor cursor = DecksDao.getSpellsCursor(context, deckId, sortMode);

		String result = "\n// Spells\n";
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			result += cursor.getInt(amountIndex) + " "
					+ cursor.getString(nameIndex) + "\n";
		}
		cursor.close();
		return result;
	}

	/**
	 * Writes one section per card type in a fixed order: instants, sorceries, enchantments,
	 * artifacts, planeswalkers, other. Unlike the simple view, a type with no rows gets no header,
	 * so if every query is empty the result is an empty string.
	 */
	private static String getExtendedBreakdown(Context context, Long deckId,
			int amountIndex, int nameIndex, SortMode sortMode) {
		Cursor cursor;
		String result = "";
		int i = 0;

		cursor = DecksDao.getInstantsCursor(context, deckId, sortMode);
		if (cursor.getCount() > 0) {
			result += "\n// Instants\n";
			for (i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				result += cursor.getInt(amountIndex) + " "
						+ cursor.getString(nameIndex) + "\n";
			}
		}
		cursor.close();

		cursor = DecksDao.getSorceriesCursor(context, deckId, sortMode);
		if (cursor.getCount() > 0) {
			result += "\n// Sorceries\n";
			for (i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				result += cursor.getInt(amountIndex) + " "
						+ cursor.getString(nameIndex) + "\n";
			}
		}
		cursor.close();

		cursor = DecksDao.getEnchantmentsCursor(context, deckId, sortMode);
		if (cursor.getCount() > 0) {
			result += "\n// Enchantments\n";
			for (i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				result += cursor.getInt(amountIndex) + " "
						+ cursor.getString(nameIndex) + "\n";
			}
		}
		cursor.close();

		cursor = DecksDao.getArtifactsCursor(context, deckId, sortMode);
		if (cursor.getCount() > 0) {
			result += "\n// Artifacts\n";
			for (i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				result += cursor.getInt(amountIndex) + " "
						+ cursor.getString(nameIndex) + "\n";
			}
		}
		cursor.close();

		cursor = DecksDao.getPlaneswalkersCursor(context, deckId, sortMode);
		if (cursor.getCount() > 0) {
			result += "\n// Planeswalkers\n";
			for (i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				result += cursor.getInt(amountIndex) + " "
						+ cursor.getString(nameIndex) + "\n";
			}
		}
		cursor.close();

		cursor = DecksDao.getOthersCursor(context, deckId, sortMode);
		if (cursor.getCount() > 0) {
			result += "\n// Other\n";
			for (i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				result += cursor.getInt(amountIndex) + " "
						+ cursor.getString(nameIndex) + "\n";
			}
		}
		cursor.close();

		return result;
	}

	/**
	 * Writes the export text to mtgtracker/<deck name>.dec under the external storage root and
	 * reports success or failure by toast. It returns true in every case, including a failed write
	 * or unmounted storage.
	 */
	public static boolean saveDeck(Context context, Long deckId,
			SortMode sortMode) {
		GoogleAnalyticsTracker.getInstance().trackEvent("deck", "save", "", 1);
		String deckString = getDeckAsString(context, deckId, sortMode);
		String state = Environment.getExternalStorageState();
		if (state.contains(Environment.MEDIA_MOUNTED)) {
			File sdCardRoot = Environment.getExternalStorageDirectory();
			String deckName = DecksDao.getDeckName(context, deckId);
			// A null or empty name falls back to the localized unnamed-deck string, so the file
			// name is never just ".dec".
			if (deckName == null || deckName.length() == 0) {
				deckName = context.getString(R.string.unnamed_deck);
			}
			File dir = new File(sdCardRoot, "mtgtracker");
			// The result of mkdir is ignored, so an existing folder is simply reused; if it cannot
			// be created, opening the stream throws and the catch below reports it.
			dir.mkdir();
			// Slashes become spaces so the name stays one path segment, e.g. "Red/Green" saves as
			// "Red Green.dec"; an existing file of that name is overwritten.
			File file = new File(dir, deckName.replace("/", " ") + ".dec");

			try {
				FileOutputStream f = new FileOutputStream(file);
				try {
					// getBytes encodes with the platform default charset.
					f.write(deckString.getBytes());
				} finally {
					// Closing in finally releases the stream even when the write throws, and the
					// exception still reaches the outer catch.
					f.close();
				}
				Toast.makeText(
						context,
						String.format(
								context.getString(R.string.toast_deck_saved),
								file.getPath()), Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(
						context,
						context.getText(R.string.toast_no_sdcard_error) + ":"
								+ e.getLocalizedMessage(), Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(context,
					context.getText(R.string.toast_no_sdcard_error),
					Toast.LENGTH_LONG).show();
		}
		return true;
	}

	/**
	 * Offers the export text as text/plain through a system chooser to any app handling
	 * ACTION_SEND, and always returns true.
	 */
	public static boolean shareDeck(Activity context, Long deckId,
			SortMode sortMode) {
		GoogleAnalyticsTracker.getInstance().trackEvent("deck", "share", "", 1);
		String deck = getDeckAsString(context, deckId, sortMode);
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, deck);
		context.startActivity(Intent.createChooser(sendIntent, "Share deck"));
		return true;
	}

	/**
	 * Maps a deck format constant to a localized display name; FORMAT_UNKNOWN and any unlisted
	 * value share the undefined string. Unlike FormatUtils.getFormatLocalizedString, this method
	 * also maps FORMAT_ALL.
	 */
	public static String getFormatString(Context context, int format) {
		String result;
		switch (format) {
		case MtgTrackerContentProvider.Decks.FORMAT_BLOCK:
			result = context.getString(R.string.format_block);
			break;
		case MtgTrackerContentProvider.Decks.FORMAT_STANDARD:
			result = context.getString(R.string.format_standard);
			break;
		case MtgTrackerContentProvider.Decks.FORMAT_PAUPER:
			result = context.getString(R.string.format_pauper);
			break;
		case MtgTrackerContentProvider.Decks.FORMAT_LEGACY:
			result = context.getString(R.string.format_legacy);
			break;
		case MtgTrackerContentProvider.Decks.FORMAT_VINTAGE:
			result = context.getString(R.string.format_vintage);
			break;
		case MtgTrackerContentProvider.Decks.FORMAT_ALL:
			result = context.getString(R.string.format_all);
			break;
		case MtgTrackerContentProvider.Decks.FORMAT_EDH:
			result = context.getString(R.string.format_edh);
			break;
		case MtgTrackerContentProvider.Decks.FORMAT_MODERN:
			result = context.getString(R.string.format_modern);
			break;
		case MtgTrackerContentProvider.Decks.FORMAT_TINY_LEADERS: {
			result = context.getString(R.string.format_tiny_leaders);
			break;
		}
		case MtgTrackerContentProvider.Decks.FORMAT_DUEL_COMMANDER:
			result = context.getString(R.string.format_duel_commander);
			break;
		case MtgTrackerContentProvider.Decks.FORMAT_UNKNOWN:
		default:
			result = context.getString(R.string.format_undefined);
			break;
		}
		return result;
	}

	/**
	 * Interrupts any previous update thread before starting a new one, so updateThread always
	 * refers to the latest request. The listener is then called from that background thread, not
	 * from the UI thread.
	 */
	public static void updateDeckCardTypes(Activity context, long deckId,
			UpdateDeckListener listener) {
		if (updateThread != null) {
			updateThread.interrupt();
		}
		updateThread = new UpdateDeckCardTypesThread(listener, context, deckId);
		updateThread.start();
	}



	/**
	 * commit writes synchronously, and deckId is unboxed here, so it must not be null.
	 */
	public static void setLatestDeck(Context context, Long deckId) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putLong(DeckUtils.PREF_LATEST_DECK, deckId).commit();
	}

	/**
	 * Returns -1 when no deck id has been stored yet.
	 */
	public static Long getLatestDeckId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(
				PREF_LATEST_DECK, -1);
	}

	/**
	 * Selects this deck's rows with card_type 3 and a positive amount, sorted by name;
	 * getDeckAsString prints the first of them under "// General".
	 */
	public static Cursor getGeneralCursor(Context context, long deckId) {
		return context.getContentResolver().query(
				MtgTrackerContentProvider.DeckCards.getContentUri(),
				null,
				"deck_id = " + deckId + " AND amount > 0 AND card_type = 3",
				null,
				"card_name ASC ");
	}

	/**
	 * Hands every card_type 3 row of the deck, whatever its amount, to DecksDao.updateCardType.
	 */
	public static void cleanExistingGeneral(Context context, Long deckId) {
		Cursor c = context.getContentResolver().query(
				MtgTrackerContentProvider.DeckCards.getContentUri(),
				null,
				"deck_id = " + deckId + " AND card_type = 3", null, null);
		DecksDao.updateCardType(context, c);
	}

	/**
	 * Rewrites the deck row's colors with the value from DecksDao.getColorsOfDeck, and puts the
	 * given id and name back in the same update.
	 */
	public static void updateDeckColors(Long deckId, String deckName,
			Context context) {
		ContentResolver resolver = context.getContentResolver();

		ContentValues cv = new ContentValues();
		cv.put("_id", deckId);
		cv.put("name", deckName);
		cv.put("colors", DecksDao.getColorsOfDeck(resolver, deckId));
		resolver.update(MtgTrackerContentProvider.Decks.getContentUri(), cv,
				"_id = ?", new String[] { String.valueOf(deckId) });
	}

	/**
	 * The projection fixes column 0 as _id and column 1 as name. moveToNext starts before the
	 * first row, so each deck gets one update and an empty table does nothing.
	 */
	public static void calculateColorOfAllDecks(Context context) {
		Cursor c = context.getContentResolver().query(
				MtgTrackerContentProvider.Decks.getContentUri(),
				new String[] { "_id", "name" }, null, null, null);
		while (c.moveToNext()) {
			updateDeckColors(c.getLong(0), c.getString(1), context);
		}
		c.close();
	}

	/**
	 * Background job behind updateDeckCardTypes; it keeps its Activity, deck id and listener in
	 * final fields for its whole run.
	 */
	private static final class UpdateDeckCardTypesThread extends Thread {
		private final UpdateDeckListener listener;
		private final Activity context;
		private final long deckId;

		private UpdateDeckCardTypesThread(UpdateDeckListener listener,
				Activity context, long deckId) {
			super();
			this.listener = listener;
			this.context = context;
			this.deckId = deckId;
		}

		@Override
		public void run() {
			// Selects the deck's rows whose card_id is null or 0.
			Cursor cardListCursor = context.getContentResolver().query(
					MtgTrackerContentProvider.DeckCards.getContentUri(),
					null,
					"deck_id = " + deckId
							+ " AND (card_id IS NULL OR card_id = 0)", null,
					null);
			try {
				// The count returned by updateCardType goes to the listener; if anything throws,
				// the listener is not called and the exception is only printed.
				int amount = DecksDao.updateCardType(context, cardListCursor);
				listener.onDeckUpdateCompleted(amount);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closing in finally releases the cursor on both the success path and the failure
				// path.
				cardListCursor.close();
			}
		}
	}
}
