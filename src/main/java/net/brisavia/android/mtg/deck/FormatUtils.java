/*
 * Converts deck format codes into stable keys, string resource ids and rule links, classifies
 * formats by their rules, and checks whether one card is legal in a format. The keys from
 * getFormatString are what isEternal and checkCardValidity compare against.
 * getUnlocalizedFormatName goes back from a localized name to such a key.
 */
package net.brisavia.android.mtg.deck;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.sql.MtgContentProvider;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.Decks;

public final class FormatUtils {

	private FormatUtils(){}
	
	/**
	 * Expects a key as produced by getFormatString, and a null argument throws
	 * NullPointerException. Pauper counts as eternal here, but checkCardValidity tests for it
	 * before this check.
	 */
	public static boolean isEternal(String format) {
		return format.equals("legacy") || format.equals("vintage") || format.equals("edh") || format.equals("tiny_leaders") || format.equals("duel_commander") || format.equals("pauper");
	}

	/**
	 * FORMAT_ALL and FORMAT_UNKNOWN have no case here, so both fall to "unknown".
	 */
	public static String getFormatString(int format) {
		String result;
		switch (format) {
		case Decks.FORMAT_BLOCK:
			result = "block";
			break;
		case Decks.FORMAT_STANDARD:
			result = "standard";
			break;
		case Decks.FORMAT_PAUPER:
			result = "pauper";
			break;
		case Decks.FORMAT_LEGACY:
			result = "legacy";
			break;
		case Decks.FORMAT_VINTAGE:
			result = "vintage";
			break;
		case Decks.FORMAT_EDH:
			result = "edh";
			break;
		case Decks.FORMAT_MODERN:
			result = "modern";
			break;
		case Decks.FORMAT_DUEL_COMMANDER:
			result = "duel_commander";
			break;
		case Decks.FORMAT_TINY_LEADERS:
			result = "tiny_leaders";
			break;
		default:
			result = "unknown";
		}
		return result;
	}

	/**
	 * Returns a resource id, not text, and FORMAT_ALL falls to the undefined string.
	 */
	public static int getFormatLocalizedString(int format) {
		int result;
		switch (format) {
		case Decks.FORMAT_BLOCK:
			result = R.string.format_block;
			break;
		case Decks.FORMAT_STANDARD:
			result = R.string.format_standard;
			break;
		case Decks.FORMAT_PAUPER:
			result = R.string.format_pauper;
			break;
		case Decks.FORMAT_LEGACY:
			result = R.string.format_legacy;
			break;
		case Decks.FORMAT_VINTAGE:
			result = R.string.format_vintage;
			break;
		case Decks.FORMAT_EDH:
			result = R.string.format_edh;
			break;
		case Decks.FORMAT_MODERN:
			result = R.string.format_modern;
			break;
		case Decks.FORMAT_DUEL_COMMANDER:
			result = R.string.format_duel_commander;
			break;
		case Decks.FORMAT_TINY_LEADERS:
			result = R.string.format_tiny_leaders;
			break;
		default:
			result = R.string.format_undefined;
		}
		return result;
	}

	/**
	 * Tries codes 0 through 9 in order and returns the key of the first whose localized name
	 * matches ignoring case. It returns "" when none matches.
	 */
	public static String getUnlocalizedFormatName(String format, Context context) {
		for (int i = 0; i < 10; i++) {
			if (context.getString(FormatUtils.getFormatLocalizedString(i))
					.equalsIgnoreCase(format)) {
				return FormatUtils.getFormatString(i);
			}
		}
		return "";
	}

	public static boolean hasGeneral(int format) {
		return format == Decks.FORMAT_TINY_LEADERS
				|| format == Decks.FORMAT_EDH
				|| format == Decks.FORMAT_DUEL_COMMANDER;
	}

	/**
	 * Covers the same three formats as hasGeneral.
	 */
	public static boolean isSingleton(int format) {
		return format == Decks.FORMAT_TINY_LEADERS
				|| format == Decks.FORMAT_EDH
				|| format == Decks.FORMAT_DUEL_COMMANDER;
	}

	/**
	 * Looks the card up in the advanced card view with the format's filter, and the card id always
	 * fills the first placeholder. Pauper also requires rarity 'C' or 'L'. Other eternal formats
	 * only exclude invalid sets, banned cards and special cards. The remaining formats require the
	 * set to be listed for that format, so the key fills two placeholders.
	 */
	public static boolean checkCardValidity(ContentResolver cr, long cardId,
			String formatString) {
		String formatClause;
		String[] selectionArgs;
		if (formatString.equals("pauper")) {
			formatClause = "cardsets.set_id NOT IN (SELECT _id FROM sets WHERE tournamentValid = 0)"
					+ "AND cards._id NOT IN (SELECT card_id from bannedformat WHERE format = ?) AND cards.special=0 AND (cardsets.rarity = 'C' OR cardsets.rarity = 'L')";
			selectionArgs = new String[] { String.valueOf(cardId), formatString };
		} else if (FormatUtils.isEternal(formatString)) {
			formatClause = "cardsets.set_id NOT IN (SELECT _id FROM sets WHERE tournamentValid = 0)"
					+ "AND cards._id NOT IN (SELECT card_id from bannedformat WHERE format = ?) AND cards.special=0";
			selectionArgs = new String[] { String.valueOf(cardId), formatString };
		} else {
			formatClause = "cardsets.set_id IN (SELECT set_id FROM setsformat WHERE format = ?)"
					+ "AND cards._id NOT IN (SELECT card_id from bannedformat WHERE format = ?) AND cards.special=0";
			selectionArgs = new String[] { String.valueOf(cardId), formatString,
					formatString };
		}

		Cursor c = cr.query(MtgContentProvider.Cards.getAdvancedContentUri(),
				null, "_id = ? AND " + formatClause, selectionArgs, null);
		boolean valid = false;
		if (c.moveToFirst()) {
			valid = true;
			// tiny_leaders reaches this point through the eternal branch and also needs a cmc of
			// at most 3, so a cmc 4 card found by the query still returns false.
			if (formatString.equals("tiny_leaders")) {
				// If tiny leaders, check CMC
				c.moveToFirst();
				valid = c.getInt(c.getColumnIndex("cmc")) <= 3;				
			}
		}
		c.close();
		return valid;
	}

	/**
	 * True for the three commander-style formats and pauper.
	 */
	public static boolean hasSpecialRules(int format) {
		return format == Decks.FORMAT_EDH
				|| format == Decks.FORMAT_TINY_LEADERS
				|| format == Decks.FORMAT_DUEL_COMMANDER
				|| format == Decks.FORMAT_PAUPER;
	}

	/**
	 * Returns null for any format without a rules page listed here.
	 */
	public static String getFormatWebsite(int format) {
		String result;
		switch (format) {
		case Decks.FORMAT_EDH:
			result = "http://www.mtgcommander.net/rules.php";
			break;
		case Decks.FORMAT_TINY_LEADERS:
			result = "http://tinyleaders.blogspot.ie/p/tiny-leaders-magic-gathering-format.html";
			break;
		case Decks.FORMAT_PAUPER:
			result = "http://archive.wizards.com/Magic/tcg/resources.aspx?x=magic/rules/pauper";
			break;
		case Decks.FORMAT_DUEL_COMMANDER:
			result = "http://duelcommander.com/";
			break;
		default:
			result = null;
		}
		return result;
	}
}
