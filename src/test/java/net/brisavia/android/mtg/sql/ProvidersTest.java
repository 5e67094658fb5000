/*
 * Exercises the app's content providers through the ContentResolver of a launched activity: card
 * lookup and suggestions, the provider's setup from cleared static state, the advanced query with
 * its format filter, a format's banned list, and inserts and reads across the tracker tables. rows
 * turns a cursor into "col,col;" text and closes it, and values builds ContentValues from
 * alternating key and value strings.
 */
package net.brisavia.android.mtg.sql;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import net.brisavia.android.mtg.AppTest;
import net.brisavia.android.mtg.utils.MtgBaseBaseActivity;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.*;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

public class ProvidersTest extends AppTest {
	private ContentResolver cr;

	@Before
	public void start() {
		// Each test gets the resolver of a freshly launched activity.
		cr = launch().getContentResolver();
	}

	private static String rows(Cursor c) {
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) {
			// Every column is read as a string and every row ends with ";", so the row ("Lightning
			// Bolt", "R") becomes "Lightning Bolt,R;". A cursor with no rows gives "".
			for (int i = 0; i < c.getColumnCount(); i++) s.append(i == 0 ? "" : ",").append(c.getString(i));
			s.append(";");
		}
		c.close();
		return s.toString();
	}

	@Test
	public void cardSearchByNameAndSuggestions() {
		assertEquals("Lightning Bolt,R;", rows(cr.query(MtgContentProvider.Cards.getContentUri(),
				new String[] {"name", "cost"}, "name LIKE ?", new String[] {"%bolt%"}, null)));
		// The suggestion URI swaps "/cards" in the cards URI for "/search_suggest_query/serra", so
		// it keeps the provider's authority.
		Uri suggest = Uri.parse(MtgContentProvider.Cards.getContentUri().toString()
				.replace("/cards", "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/serra"));
		assertEquals("Serra Angel,Creature — Angel;", rows(cr.query(suggest, new String[] {
				SearchManager.SUGGEST_COLUMN_INTENT_DATA, SearchManager.SUGGEST_COLUMN_TEXT_2}, null, null, null)));
	}

	@Test
	public void cardProviderAnswersInAProcessWhereNoScreenRanYet() throws Exception {
		// Clears the static fields mAuthority and sUriMatcher by reflection and nulls the shared
		// context. A provider created afresh must then rebuild its URI handling without any of
		// them and still report CONTENT_TYPE for the cards URI.
		for (String name : new String[] {"mAuthority", "sUriMatcher"}) {
			Field field = MtgContentProvider.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		MtgBaseBaseActivity.context = null;
		Uri cards = Uri.parse("content://net.brisavia.android.mtgpro.cards/cards");
		assertEquals(MtgContentProvider.Cards.CONTENT_TYPE, Robolectric.setupContentProvider(MtgContentProvider.class,
				cards.getAuthority()).getType(cards));
	}

	@Test
	public void advancedQueryJoinsSetsAndLeavesBannedCardsOut() {
		// The first two arguments fill FORMAT_WHERE's two placeholders with "modern", and the last
		// three fill the IN list. Only Lightning Bolt comes back, so the format condition drops
		// Ponder and Black Lotus.
		assertEquals("Lightning Bolt;", rows(cr.query(MtgContentProvider.Cards.getAdvancedContentUri(),
				new String[] {"cards.name"}, MtgContentProvider.FORMAT_WHERE + " AND cards.name IN (?,?,?)",
				new String[] {"modern", "modern", "Ponder", "Lightning Bolt", "Black Lotus"}, null)));
	}

	@Test
	public void formatBannedList() {
		assertEquals("Ancestral Recall;Black Lotus;Sol Ring;Time Walk;", rows(cr.query(
				MtgContentProvider.BannedFormat.getContentUri(), new String[] {"name"}, "format = ?",
				new String[] {"legacy"}, "name ASC")));
	}

	@Test
	public void trackerRowsInsertAndReadBack() {
		// Row ids are parsed from the returned URIs. The game is stored for player 0 against Ann
		// as opponent, using the new deck.
		long deck = ContentUris.parseId(cr.insert(Decks.getContentUri(), values("name", "Burn", "type", "2")));
		long player = ContentUris.parseId(cr.insert(Players.getContentUri(), values("name", "Ann", "dci", "42")));
		cr.insert(Games.getContentUri(), values("date", "1", "win", "1", "deck", String.valueOf(deck),
				"player_id", "0", "opponent_id", String.valueOf(player)));
		long list = ContentUris.parseId(cr.insert(CardLists.getContentUri(), values("name", "Trades")));
		cr.insert(CardsCardList.getContentUri(), values("list_id", String.valueOf(list), "card_name", "Sol Ring",
				"amount", "3"));
		assertEquals("Burn,2;", rows(cr.query(Decks.getContentUri(), new String[] {"name", "type"}, "_id = " + deck,
				null, null)));
		assertEquals("Ann,42;", rows(cr.query(Players.getContentUri(), new String[] {"name", "dci"}, "_id = " + player, null, null)));
		// The games query exposes a "name" column that gives the opponent's name, Ann, next to the
		// deck id.
		assertEquals(deck + ",Ann;", rows(cr.query(Games.getContentUri(), new String[] {"deck", "name"}, null, null,
				null)));
		// The by-opponent URI accepts count(*) in the projection and returns one row per opponent:
		// Ann with one game.
		assertEquals(player + ",1;", rows(cr.query(Games.getContentUriByOpponent(), new String[] {"opponent_id",
				"count(*)"}, null, null, null)));
		// The projection may hold a subquery, here reading the list's name from cardListsList by
		// list_id.
		assertEquals("Trades,Sol Ring,3;", rows(cr.query(CardsCardList.getContentUri(), new String[] {"(SELECT name FROM "
				+ "cardListsList WHERE _id = list_id)", "card_name", "amount"}, null, null, null)));
	}

	/**
	 * kv alternates keys and values. An odd length throws ArrayIndexOutOfBoundsException when the
	 * last key's value is read.
	 */
	private static ContentValues values(String... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) v.put(kv[i], kv[i + 1]);
		return v;
	}
}
