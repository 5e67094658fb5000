package net.brisavia.android.mtg.dao;

import android.content.ContentResolver;
import android.database.Cursor;

import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;

/**
 * Static helpers for recorded games.
 */
public final class GamesDao {

	private static final int GAMES_FOR_RATE_US = 10;

	private GamesDao() {
	}

	/**
	 * True once enough games are recorded to ask for a rating.
	 */
	public static boolean checkGamesForRateUs(ContentResolver contentResolver) {
		Cursor c = contentResolver.query(MtgTrackerContentProvider.Games.getContentUri(), null, null, null, null);
		int numGames = c.getCount();
		c.close();
		return numGames >= GAMES_FOR_RATE_US;
	}
}
