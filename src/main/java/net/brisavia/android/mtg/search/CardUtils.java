/*
 * Turns card rules text and mana costs into spannables that show mana symbol images, and wraps
 * content-provider lookups for cards, sets and printings. convertRulesText and processCost both
 * walk a string and pass each symbol position to getImageResource. That method finds a drawable id
 * by reflecting on an R.drawable field named "mana_" plus the lower-cased token. When no such
 * field exists, it falls back to per-character cases and to the parallel hybrid, split and
 * Phyrexian tables. Most query helpers open a cursor, read the first or every row and close it;
 * getCardCursorByName and getCardCursorById instead hand an open cursor to the caller, who must
 * close it.
 */
package net.brisavia.android.mtg.search;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.Collections;

import net.brisavia.android.mtg.Application;
import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.search.card.SetInfo;
import net.brisavia.android.mtg.sql.MtgContentProvider;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.DeckCards;

public final class CardUtils
{
	/**
	 * Selection for a single row by _id; its one placeholder takes the row id as a string.
	 */
	public static final String CARD_BY_ID_QUERY = "_id = ?";
	
	/**
	 * No wildcards are added, so the whole name must match, though SQLite LIKE ignores ASCII
	 * letter case and any % or _ inside the name acts as a wildcard.
	 */
	private static final String CARD_LIKE_NAME_QUERY = "name LIKE ?";

	private static final String ISLAND = "island";

	private static final String PLAINS = "plains";

	private static final String SWAMP = "swamp";

	private static final String MOUNTAIN = "mountain";

	private static final String FOREST = "forest";

	public static final String SETS_FILTER = "_id = ?";

	public static final int NO_COST = -1;
	
	/**
	 * Each token sits at the same index as its drawable in sPhyrexianResId, and processArrayOfCost
	 * relies on that pairing.
	 */
	private static String[] sPhyrexianCost = { "(W/P)", "(U/P)", "(B/P)", "(R/P)", "(G/P)" };
	
	private static int[] sPhyrexianResId = { R.drawable.mana_wp, R.drawable.mana_up, R.drawable.mana_bp,
			R.drawable.mana_rp, R.drawable.mana_gp };
	
	/**
	 * Paired index by index with sSplitResId.
	 */
	private static String[] sSplitCost = { "(2/W)", "(2/U)", "(2/B)", "(2/R)", "(2/G)" };

	private static int[] sSplitResId = { R.drawable.mana_2w, R.drawable.mana_2u, R.drawable.mana_2b,
			R.drawable.mana_2r, R.drawable.mana_2g };
	
	/**
	 * Parenthesized hybrid tokens; these share sHybridResId with sHybridCostWithBrackets, so both
	 * lists must keep the same colour-pair order.
	 */
	private static String[] sHybridCost = { "(W/U)", "(U/B)", "(B/R)", "(R/G)", "(G/W)", "(W/B)", "(B/G)",
			"(G/U)", "(U/R)", "(R/W)" };
	
	/**
	 * Brace form found in rules text; each entry must stay at the same index as its parenthesized
	 * twin above.
	 */
	private static String[] sHybridCostWithBrackets = { "{W/U}", "{U/B}", "{B/R}", "{R/G}", "{G/W}", "{W/B}", "{B/G}",
		"{G/U}", "{U/R}", "{R/W}" };

	private static int[] sHybridResId = { R.drawable.mana_wu, R.drawable.mana_ub, R.drawable.mana_br,
			R.drawable.mana_rg, R.drawable.mana_gw, R.drawable.mana_wb, R.drawable.mana_bg, R.drawable.mana_gu,
			R.drawable.mana_ur, R.drawable.mana_rw };

	private CardUtils()
	{
	}

	/**
	 * Lays an image span over each braced symbol in rules text and leaves the characters
	 * themselves in place; a null text yields an empty spannable.
	 */
	public static Spannable convertRulesText(final Context context, String rulesText)
	{
		if (rulesText == null)
		{
			rulesText = "";
		}
		final SpannableString spannable = new SpannableString(rulesText);
		int opening = rulesText.indexOf('{');
		while (opening != -1)
		{
			int ending = rulesText.indexOf('}', opening);
			// If another '{' comes before the closing brace, the symbol is cut short there, so one
			// unclosed brace does not swallow the next symbol.
			final int nextOpening = rulesText.indexOf('{', opening + 1);
			if (nextOpening != -1 && (nextOpening < ending))
			{
				ending = nextOpening;
			}
			// imgStr holds the opening brace and the body but not the closing brace, e.g. "{W/U"
			// for "{W/U}", so a length of 4 with a slash marks a two-colour hybrid.
			final String imgStr = rulesText.substring(opening, ending);
			int start = opening + 1;
			CostInfo costInfo;
			// start chooses what getImageResource parses: normally the character after the brace,
			// e.g. "T" in "{T}", but for hybrids the brace itself, so that the '{' case there
			// matches the five-character "{W/U}" against sHybridCostWithBrackets.
			if (imgStr.length() == 4 && imgStr.contains("/"))
			{
				// hybrid case
				start = opening;
				costInfo = getImageResource(rulesText, start);
			}
			else
			{
				costInfo = getImageResource(rulesText, start);
			}
			// A resId of 0, from a hybrid-style token found in no table, leaves the symbol as
			// plain text. Span end: for "{10}" at 0, start is 1 and size is 2, giving 0+2+2=4; for
			// "{W/U}", start equals opening and size is 5, giving 0+5+0=5.
			if (costInfo.resId > 0)
			{
				final Drawable drawable = context.getResources().getDrawable(costInfo.resId);
				// A freshly loaded Drawable has empty bounds, so the intrinsic size is set here or
				// the ImageSpan would draw nothing.
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				// the span also covers the surrounding braces
				spannable.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE), opening, opening + costInfo.size
						+ 2 * (start - opening), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			// Searching from ending skips the symbol just handled; when ending was cut short at a
			// later '{', that brace is found again at once.
			opening = rulesText.indexOf('{', ending);
		}
		return spannable;
	}

	/**
	 * Returns null for a null cost; otherwise every character of the cost is covered by spans.
	 */
	public static Spannable processCost(final Context context, final String manaCost)
	{
		SpannableString spannable = null;
		if (manaCost == null)
		{
			spannable = null;
		}
		else
		{
			spannable = new SpannableString(manaCost);
			// i advances by each token's size, so "2WW" becomes three one-character images and
			// "(W/U)" becomes one image over five characters.
			for (int i = 0; i < manaCost.length();)
			{
				final CostInfo costInfo = getImageResource(manaCost, i);
				final Drawable drawable = context.getResources().getDrawable(costInfo.resId);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				spannable
						.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE), i, i + costInfo.size, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				i += costInfo.size;
			}
		}
		return spannable;
	}

	private static boolean isNumeric(char ch)
	{
		return ch >= '0' && ch <= '9';
	}

	/**
	 * Resolves the token that begins at index into a drawable id and a character length.
	 * Characters after the first are taken while they are digits, so "10" names the field mana_10;
	 * after an 'X' nothing more is taken, so "X1" is two tokens. The lint suppression covers
	 * toLowerCase with the default locale.
	 */
	@SuppressLint("DefaultLocale")
	private static CostInfo getImageResource(final String manaCost, int index)
	{
		final CostInfo costInfo = new CostInfo();
		int start = index;
		int stop = start + 1;

		if (manaCost.charAt(start) == 'X')
		{
		}
		else
		{
			while (stop < manaCost.length() && isNumeric(manaCost.charAt(stop)))
			{
				stop++;
			}
		}
		costInfo.size = (stop - start);
		final String field = "mana_" + manaCost.substring(start, stop).toLowerCase();
		try
		{
			// Reads a static R.drawable field by name, hence getInt(null); any failure, such as
			// for "mana_(", which no field can be named, lands in the catch below.
			final Class<R.drawable> clz = R.drawable.class;
			costInfo.resId = clz.getField(field).getInt(null);

		}
		catch (final Exception e)
		{
			// not a number
			switch (manaCost.charAt(start))
			{
				case '(':
					processHybridAndSplitCost(manaCost.substring(start, start + 5), costInfo, sHybridCost);
				break;
				case 'C':
					costInfo.resId = R.drawable.mana_c;
				break;
				case 'E':
					costInfo.resId = R.drawable.e;
				break;
				case 'Q':
					costInfo.resId = R.drawable.q;
				break;
				case 'S':
					costInfo.resId = R.drawable.mana_snow;
					// An S that has no mana_s field consumes three characters rather than one.
					costInfo.size = 3;
				break;
				case 'T':
					costInfo.resId = R.drawable.t;
				break;
				case '{':
					processHybridAndSplitCost(manaCost.substring(start, start + 5), costInfo, sHybridCostWithBrackets);
				break;
				default:
					costInfo.resId = R.drawable.mana_1;
					costInfo.size = 1;
			}
		}
		return costInfo;
	}
	
	/**
	 * Sets size to the token length (5 for "(W/U)"), then tries the given hybrid table, the split
	 * table and the Phyrexian table, stopping at the first nonzero id; resId stays 0 when none
	 * match. The split and Phyrexian tables hold only parenthesized forms.
	 */
	private static void processHybridAndSplitCost(String substring, CostInfo costInfo, String[] hybridCost)
	{
		costInfo.size = substring.length();
		costInfo.resId = processArrayOfCost(substring, hybridCost, sHybridResId);
		if (costInfo.resId == 0)
		{
			costInfo.resId = processArrayOfCost(substring, sSplitCost, sSplitResId);
			if (costInfo.resId == 0)
			{
				costInfo.resId = processArrayOfCost(substring, sPhyrexianCost, sPhyrexianResId);
			}
		}
	}
	
	/**
	 * Case-insensitive linear search that returns the id at the same index in resArray, or 0 when
	 * the token is absent; e.g. "(g/w)" equals "(G/W)" at index 4, giving mana_gw.
	 */
	private static int processArrayOfCost(String manaCost, String[] hybridArray, int[] resArray)
	{
		int i = 0;
		int result = 0;
		for (int length = hybridArray.length; i < length; i++)
		{
			if (manaCost.equalsIgnoreCase(hybridArray[i]))
			{
				result = resArray[i];
				break;
			}
		}
		return result;
	}

	// returns the numeric code stored in the strippedType column
	public static int getCardType(String typeStr)
	{
		// Branch order settles overlaps: "Artifact Land" is a land, "Artifact Creature" is a
		// creature, and "Enchant Creature" is an enchantment because "Enchant " with its space is
		// tested before "Creature". "Planeswalker" is tested before "Plane", which it contains. A
		// string that matches none of these is a spell, and a null type throws
		// NullPointerException.
		int strippedType = DeckCards.CARDTYPE_ENCHANTMENT;
		if (typeStr.contains("Land"))
		{
			strippedType = DeckCards.CARDTYPE_LAND;
		}
		else if (typeStr.contains("Enchant "))
		{
			strippedType = DeckCards.CARDTYPE_ENCHANTMENT;
		}
		else if (typeStr.contains("Creature"))
		{
			strippedType = DeckCards.CARDTYPE_CREATURE;
		}
		else if (typeStr.contains("Summon"))
		{
			strippedType = DeckCards.CARDTYPE_CREATURE;
		}
		else if (typeStr.contains("Artifact"))
		{
			strippedType = DeckCards.CARDTYPE_ARTIFACT;
		}
		else if (typeStr.contains("Enchantment"))
		{
			strippedType = DeckCards.CARDTYPE_ENCHANTMENT;
		}
		else if (typeStr.contains("Instant"))
		{
			strippedType = DeckCards.CARDTYPE_INSTANT;
		}
		else if (typeStr.contains("Sorcery"))
		{
			strippedType = DeckCards.CARDTYPE_SORCERY;
		}
		else if (typeStr.contains("Planeswalker"))
		{
			strippedType = DeckCards.CARDTYPE_PLANESWALKER;
		}
		else if (typeStr.contains("Plane"))
		{
			strippedType = DeckCards.CARDTYPE_PLANE;
		}
		else if (typeStr.contains("Scheme"))
		{
			strippedType = DeckCards.CARDTYPE_SCHEME;
		}
		else if (typeStr.contains("Phenomenon"))
		{
			strippedType = DeckCards.CARDTYPE_PHENOMENON;
		}
		else
		{
			strippedType = DeckCards.CARDTYPE_SPELL;
		}
		return strippedType;
	}

	/**
	 * Reads the cmc column of the card with that row id, or returns 0 when no row matches.
	 */
	public static int getCMC(Context context, String cardRowId)
	{
		int cmc = 0;
		Cursor cursor = context.getContentResolver().query(MtgContentProvider.Cards.getContentUri(), null, CARD_BY_ID_QUERY, new String[]{ cardRowId }, null);
		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			cmc = cursor.getInt(cursor.getColumnIndex("cmc"));
		}
		cursor.close();
		return cmc;
	}

	/**
	 * Appends the multiverse id to the base read from the imageServerCard preference through the
	 * application context, falling back to a built-in base.
	 */
	public static String getImageMultiverseIdUrl(String multiverseId)
	{
		final StringBuilder url = new StringBuilder(PreferenceManager.getDefaultSharedPreferences(Application.sContext).getString("imageServerCard", "http://gatherer.wizards.com/Handlers/Image.ashx?type=card&multiverseid="));
		url.append(multiverseId);
		return url.toString();
	}

	/**
	 * input[0] is the card name, and an optional non-empty input[1] names the set folder, else
	 * "general". The result is the imageServerCardByName base, then the set, "/", the escaped name
	 * and ".jpg".
	 */
	public static String getImageUrl(String... input)
	{
		String name = input[0];
		String setName = "general";
		if (input.length > 1 && input[1] != null && input[1].length() > 0)
		{
			setName = input[1];
		}
		// For split cards only the first half is kept, minus the space before the slashes: "Fire
		// // Ice" has "//" at 5, so the name becomes "Fire".
		int index = name.indexOf("//");
		if (index != -1)
		{
			name = name.substring(0, index - 1);
		}
		return PreferenceManager.getDefaultSharedPreferences(Application.sContext).getString("imageServerCardByName", "http://www.wizards.com/global/images/magic/") + setName + "/" + escapeCardName(name)
				+ ".jpg";
	}

	/**
	 * Builds a file-name form of the name: ':', apostrophes, commas and ')' are dropped and spaces
	 * and hyphens become '_', so "Jace, the Mind-Sculptor" becomes "Jace_the_Mind_Sculptor".
	 */
	private static String escapeCardName(String name)
	{
		String result = "";
		for (int i = 0; i < name.length(); i++)
		{
			switch (name.charAt(i))
			{
				case ':':
				case '\'':
				case ',':
				case ')':
					break;
				// '(' discards everything collected so far, so "Foo (Bar)" yields "Bar".
				case '(':
					// remove
					result = "";
					break;
				case ' ':
				case '-':
					result += "_";
					break;
				default:
					result += name.charAt(i);
			}
		}
		return result;
	}

	/**
	 * Returns the _id of the first row whose name matches under LIKE, or null when none does;
	 * String.valueOf sends a null name as the text "null".
	 */
	public static String getCardId(ContentResolver contentResolver, String cardName)
	{
		final Cursor cursor = contentResolver.query(MtgContentProvider.Cards.getContentUri(), null, CARD_LIKE_NAME_QUERY, new String[]{String.valueOf(cardName)}, null);
		String cardId = null;
		if (cursor.getCount() != 0)
		{
			cursor.moveToFirst();
			cardId = cursor.getString(cursor.getColumnIndex("_id"));
		}
		cursor.close();
		return cardId;
	}

	public static Cursor getCardCursorByName(Context context, String queryName)
	{
		// fall back to an exact match when the name is ambiguous
		final Cursor cursor = context.getContentResolver().query(MtgContentProvider.Cards.getContentUri(), null,
				CARD_LIKE_NAME_QUERY, new String[]{ queryName }, null);
		// The exact-match cursor may come back empty, and whichever cursor is returned stays open
		// for the caller to close.
		if (cursor.getCount() > 1)
		{
			cursor.close();
			return context.getContentResolver().query(MtgContentProvider.Cards.getContentUri(), null,
					"name = ?", new String[] { queryName }, null);
		}
		return cursor;
	}
	
	/**
	 * Returns the card's cost column, or "" when the id matches no row.
	 */
	public static String getCardCost(Context context, String cardRowId)
	{
		String cardCost = "";
		final Cursor cursor = context.getContentResolver().query(MtgContentProvider.Cards.getContentUri(), null,
				CARD_BY_ID_QUERY, new String[]{ cardRowId }, null);
		if (cursor.moveToFirst())
		{
			cardCost = cursor.getString(cursor.getColumnIndex("cost"));
		}
		cursor.close();
		return cardCost;
	}
	
	/**
	 * Whole-name, case-insensitive match against the five basic land names; a null name throws.
	 */
	public static boolean isBasicLand(String cardName)
	{
		return cardName.equalsIgnoreCase(PLAINS) || cardName.equalsIgnoreCase(ISLAND)
				|| cardName.equalsIgnoreCase(SWAMP) || cardName.equalsIgnoreCase(MOUNTAIN)
				|| cardName.equalsIgnoreCase(FOREST);
	}

	/**
	 * Returns "" when no rarity box is checked. Otherwise the clause always starts with " AND ",
	 * so callers must put it after another condition or strip that prefix. With mythic and common
	 * checked, ", 'M', 'C'" loses its first comma, giving " AND rarity IN (  'M', 'C')".
	 */
	public static String getRarityQuery(View searchView)
	{
		String query = "";
		final boolean mythic = ((CheckBox) searchView.findViewById(R.id.adv_search_mythic)).isChecked();
		final boolean rare = ((CheckBox) searchView.findViewById(R.id.adv_search_rare)).isChecked();
		final boolean uncommon = ((CheckBox) searchView
				.findViewById(R.id.adv_search_uncommon)).isChecked();
		final boolean common = ((CheckBox) searchView
				.findViewById(R.id.adv_search_common)).isChecked();
		if (mythic || rare || uncommon || common)
		{
			query = "";
			if (mythic)
			{
				query += ", 'M'";
			}
			if (rare)
			{
				query += ", 'R'";
			}
			if (uncommon)
			{
				query += ", 'U'";
			}
			if (common)
			{
				query += ", 'C'";
			}
			query = " AND rarity IN ( " + query.substring(1) + ")";
		}
		return query;
	}
	
	/**
	 * Result for one token: resId is the drawable to show (0 when no table matched) and size is
	 * how many characters of the source string the token spans.
	 */
	public static class CostInfo
	{
		public int resId;

		public int size;

		public CostInfo()
		{
			resId = R.drawable.mana_0;
			size = 1;
		}
	}

	/**
	 * Lists each printing of the card whose set has a non-empty imageDir, running one sets query
	 * per card-set row to fill in the set's names and ids. The list is sorted by SetInfo's own
	 * ordering and is empty when the card has no rows.
	 */
	public static ArrayList<SetInfo> getCardSets(final Context context, String cardId)
	{
		final Cursor cursor = context.getContentResolver().query(MtgContentProvider.CardSets.getContentUri(),
				null, "card_id = ?", new String[]{ cardId }, null);
		cursor.moveToFirst();
		final ArrayList<SetInfo> infoList = new ArrayList<SetInfo>();
		final int setIdIdx = cursor.getColumnIndex("set_id");
		final int rarityIdx = cursor.getColumnIndex("rarity");
		final int multiverseIdIdx = cursor.getColumnIndex("multiverseId");
		// moveToFirst above returns false on an empty cursor, and this count check keeps the
		// do-while from reading a row that does not exist.
		if (cursor.getCount() > 0)
		{
			do
			{
				final String rarity = cursor.getString(rarityIdx);
				final String multiverseId = cursor.getString(multiverseIdIdx);
				final Cursor setCursor = context.getContentResolver().query(MtgContentProvider.Sets.getContentUri(), null, "_id = ?", new String[]{ cursor.getString(setIdIdx)}, null);
				setCursor.moveToFirst();
				final String imageDir = setCursor.getString(setCursor.getColumnIndex("imageDir"));
				final String setName = setCursor.getString(setCursor.getColumnIndex("set_name"));
				if (imageDir != null && imageDir.length() > 0)
				{
					final String tcgPlayerId = setCursor.getString(setCursor.getColumnIndex("tcg_player_id"));
					final String cardSharkName = setCursor.getString(setCursor.getColumnIndex("cardSharkName"));
					final String shortName = setCursor.getString(setCursor.getColumnIndex("shortName"));
					final SetInfo setInfo = new SetInfo(imageDir, tcgPlayerId, cardSharkName, setName, shortName, rarity, multiverseId);
					infoList.add(setInfo);
				}
				setCursor.close();
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		Collections.sort(infoList);
		return infoList;
	}
	
	/**
	 * Finds a set by its shortName and pairs it with the card's printing in that set, returning
	 * null when no set has that short name. If the card has no printing there, rarity falls back
	 * to "C" and multiverseId to "".
	 */
	public static SetInfo getCardSetInfo(final Context context, String cardId, String setName)
	{
		SetInfo setInfo = null;
		final Cursor cursor = context.getContentResolver().query(MtgContentProvider.Sets.getContentUri(), null, "shortName = ?", new String[]{ setName }, null);
		if (cursor.moveToFirst())
		{
			final String imageDir = cursor.getString(cursor.getColumnIndex("imageDir"));
			final String setDisplayName = cursor.getString(cursor.getColumnIndex("set_name"));
			final String cardSharkName = cursor.getString(cursor.getColumnIndex("cardSharkName"));
			final String id = cursor.getString(cursor.getColumnIndex("_id"));
			final String tcgPlayerId = cursor.getString(cursor.getColumnIndex("tcg_player_id"));
			// The set cursor is closed on both branches before the card-set query opens.
			cursor.close();
			final Cursor cardSetCursor = context.getContentResolver().query(MtgContentProvider.CardSets.getContentUri(), null, "set_id = ? AND card_id = ?", new String[]{ id, cardId }, null);
			String rarity = "C";
			String multiverseId = "";
			if (cardSetCursor.moveToFirst())
			{
				rarity = cardSetCursor.getString(cardSetCursor.getColumnIndex("rarity"));
				multiverseId = cardSetCursor.getString(cardSetCursor.getColumnIndex("multiverseId"));
			}
			cardSetCursor.close();
			setInfo = new SetInfo(imageDir, tcgPlayerId, cardSharkName, setDisplayName, setName, rarity, multiverseId);
		}
		else
		{
			cursor.close();
		}
		return setInfo;
	}

	/**
	 * Only name is projected, so column 0 holds it; returns "" when the id is not found.
	 */
	public static String getCardNameById(Context context, String cardId)
	{
		String name = "";
		Cursor cursor = context.getContentResolver().query(MtgContentProvider.Cards.getContentUri(),
				new String[]{ "name" }, CARD_BY_ID_QUERY, new String[]{ cardId }, null);
		if (cursor.moveToFirst())
		{
			name = cursor.getString(0);
		}
		cursor.close();
		return name;
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public static Cursor getCardCursorById(Context context, String cardId)
	{
		return context.getContentResolver().query(MtgContentProvider.Cards.getContentUri(), null,
				CARD_BY_ID_QUERY, new String[]{ cardId }, null);
	}
	
	public static boolean canBeCommander(Context context, String cardId)
	{
		// only legendary creatures and planeswalkers whose text allows it qualify
		boolean isCommander = false;
		Cursor cursor = getCardCursorById(context, cardId);
		if (cursor.moveToFirst())
		{
			String type = cursor.getString(cursor.getColumnIndex("type"));
			int cardType = CardUtils.getCardType(type);
			// && binds tighter than ||, so the test is (creature and Legendary) or (planeswalker
			// and the text phrase); the text column is read only for planeswalkers.
			if (cardType == DeckCards.CARDTYPE_CREATURE && type.contains("Legendary") || cardType == DeckCards.CARDTYPE_PLANESWALKER &&
					cursor.getString(cursor.getColumnIndex("text")).contains("can be your commander"))
			{
				isCommander = true;
			}
		}
		cursor.close();
		return isCommander;
	}
	
}
