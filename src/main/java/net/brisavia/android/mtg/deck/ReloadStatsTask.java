/*
 * Computes deck statistics off the main thread, then hands them to the fragment on the main
 * thread. One query over the deck's cards fills a mana-value histogram and per-colour shares. A
 * second query tallies games, wins and losses. The game counts are kept in fields because the
 * task's result type carries only the curve and the colours.
 */
package net.brisavia.android.mtg.deck;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import net.brisavia.android.mtg.search.CardUtils;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;

/**
 * Builds the mana curve and colour share of a deck's main-deck spells (lands left out) and counts
 * the games played with it, then hands them to the fragment. The parameter is the deck id.
 */
public class ReloadStatsTask extends AsyncTask<String, Void, DeckViewFragment.DeckStats> {
	private static final String COLORS = "WUBRG";

	private final DeckViewFragment mFragment;
	private final Context mContext;
	private int mGames;
	private int mWins;
	private int mLosses;

	public ReloadStatsTask(DeckViewFragment fragment) {
		mFragment = fragment;
		// The application context is kept for the background queries. The fragment must be
		// attached when the task is created, since its activity is read here.
		mContext = fragment.getActivity().getApplicationContext();
	}

	@Override
	protected DeckViewFragment.DeckStats doInBackground(String... params) {
		ContentResolver cr = mContext.getContentResolver();
		// Twenty buckets indexed by mana value; the index is capped at 19 below.
		int[] cmc = new int[20];
		// W, U, B, R, G, then colourless (artifacts).
		float[] colors = new float[6];
		float symbols = 0;

		Cursor c = cr.query(MtgTrackerContentProvider.DeckCards.getContentUri(), null,
				"deck_id = ? AND amount > 0 AND card_id > 0 AND card_type <> 1", new String[] { params[0] }, null);
		while (c.moveToNext()) {
			int amount = c.getInt(c.getColumnIndex("amount"));
			// Copies are counted, not distinct cards. For example, 4 copies of a 7-cost card add 4
			// to cmc[7], and a 25-cost card lands in cmc[19].
			cmc[Math.min(CardUtils.getCMC(mContext, c.getString(c.getColumnIndex("card_id"))), 19)] += amount;

			String cost = c.getString(c.getColumnIndex("card_cost"));
			if (cost == null || cost.length() == 0) {
				continue;
			}
			int colored = 0;
			// Each coloured symbol is weighted by the card's copies. For example, 2 copies of a
			// cost containing U twice and R once add 4 to U, 2 to R and 6 to colored.
			for (char ch : cost.toCharArray()) {
				int i = COLORS.indexOf(ch);
				if (i >= 0) {
					colors[i] += amount;
					colored += amount;
				}
			}
			// A cost with none of W, U, B, R or G counts once per copy as colourless.
			if (colored == 0) {
				colors[5] += amount;
				colored = amount;
			}
			symbols += colored;
		}
		c.close();
		// Shares become fractions of all counted symbols. With no symbols the array stays all
		// zero, so there is no division by zero.
		if (symbols > 0) {
			for (int i = 0; i < colors.length; i++) {
				colors[i] /= symbols;
			}
		}

		// win: 1 won, 0 lost, 2 drawn.
		c = cr.query(MtgTrackerContentProvider.Games.getContentUri(), new String[] { "win" }, "deck = ?",
				new String[] { params[0] }, null);
		// Every game row adds to the total, so draws count as games without adding to wins or
		// losses.
		mGames = c.getCount();
		while (c.moveToNext()) {
			int win = c.getInt(0);
			if (win == 1) {
				mWins++;
			} else if (win == 0) {
				mLosses++;
			}
		}
		c.close();

		// DeckStats is an inner class, so it is created on the fragment instance.
		return mFragment.new DeckStats(cmc, colors);
	}

	@Override
	protected void onPostExecute(DeckViewFragment.DeckStats stats) {
		mFragment.onDeckStatsReady(stats, mGames, mWins, mLosses);
	}
}
