package net.brisavia.android.mtg.deck;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.sql.MtgContentProvider;

/**
 * Format codes 1 to 9 map to lower-case keys used by the database queries, and to localized labels
 * for display.
 */
public final class FormatUtils {

	private FormatUtils(){}
	
	/**
	 * Expects the keys produced by getFormatString. A null argument throws NullPointerException.
	 */
	public static boolean isEternal(String format) {
		return format.equals("legacy") || format.equals("vintage") || format.equals("edh") || format.equals("tiny_leaders") || format.equals("duel_commander") || format.equals("pauper");
	}

	public static String getFormatString(int format) {
		String result;
		switch (format) {
		case 1:
			result = "block";
			break;
		case 2:
			result = "standard";
			break;
		case 3:
			result = "pauper";
			break;
		case 4:
			result = "legacy";
			break;
		case 5:
			result = "vintage";
			break;
		case 6:
			result = "edh";
			break;
		case 7:
			result = "modern";
			break;
		case 9:
			result = "duel_commander";
			break;
		case 8:
			result = "tiny_leaders";
			break;
		default:
			result = "unknown";
		}
		return result;
	}

	public static int getFormatLocalizedString(int format) {
		int result;
		switch (format) {
		case 1:
			result = R.string.format_block;
			break;
		case 2:
			result = R.string.format_standard;
			break;
		case 3:
			result = R.string.format_pauper;
			break;
		case 4:
			result = R.string.format_legacy;
			break;
		case 5:
			result = R.string.format_vintage;
			break;
		case 6:
			result = R.string.format_edh;
			break;
		case 7:
			result = R.string.format_modern;
			break;
		case 9:
			result = R.string.format_duel_commander;
			break;
		case 8:
			result = R.string.format_tiny_leaders;
			break;
		default:
			result = R.string.format_undefined;
		}
		return result;
	}

	/**
	 * Probes codes 0 to 9 only. Matching the undefined label gives "unknown", and no match gives
	 * "".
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
		return format == 8
				|| format == 6
				|| format == 9;
	}

	/**
	 * Singleton formats are exactly the formats that have a general.
	 */
	public static boolean isSingleton(int format) {
		return format == 8
				|| format == 6
				|| format == 9;
	}

	/**
	 * cardId comes first in every argument array to fill the leading "_id = ?". The set-format
	 * branch passes formatString twice because its clause has two placeholders. Eternal formats
	 * accept any tournament-valid set, while others accept only sets listed for the format. Pauper
	 * also limits rarity to C or L.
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
			// tiny_leaders additionally caps cmc at 3.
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
	 * Unlike hasGeneral, this also includes pauper (3).
	 */
	public static boolean hasSpecialRules(int format) {
		return format == 6
				|| format == 8
				|| format == 9
				|| format == 3;
	}

	/**
	 * Returns null for formats without a rules page.
	 */
	public static String getFormatWebsite(int format) {
		String result;
		switch (format) {
		case 6:
			result = "http://www.mtgcommander.net/rules.php";
			break;
		case 8:
			result = "http://tinyleaders.blogspot.ie/p/tiny-leaders-magic-gathering-format.html";
			break;
		case 3:
			result = "http://archive.wizards.com/Magic/tcg/resources.aspx?x=magic/rules/pauper";
			break;
		case 9:
			result = "http://duelcommander.com/";
			break;
		default:
			result = null;
		}
		return result;
	}
}
