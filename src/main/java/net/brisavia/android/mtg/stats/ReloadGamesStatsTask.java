/*
 * Computes per-entity win, draw and loss counts off the UI thread and shows them through a
 * StatsAdapter and a summary row. doInBackground picks the grouping (opponent, opponent deck or
 * our deck) from its first argument, then runs four grouped content-provider queries in a fixed
 * order: totals and then draws from our side, then totals and then draws from the opponent side.
 * All four merge into one Stats per id through a shared map and the mStatsList field. onPreExecute
 * shows the loading panel and empties the adapter, onProgressUpdate writes the grouping into the
 * header, and onPostExecute hands mStatsList to the adapter and fills the overall row.
 */
package net.brisavia.android.mtg.stats;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.Decks;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.Games;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.Players;

public class ReloadGamesStatsTask extends AsyncTask<Integer, String, Stats> {

	public static final int PERCENT_100 = 100;

	private Context mContext;
	private View mRoot;
	/**
	 * Every Stats created by the queries, in first-seen order; it is summed into the overall
	 * result and then given to the adapter as is.
	 */
	List<Stats> mStatsList = new ArrayList<Stats>();
	/**
	 * WHERE clause for games seen from our side; the draw query appends " AND win = 2" to it, so
	 * it has to be a non-empty condition.
	 */
	private String mQueryStringOurs;
	private String mQueryStringAsOpponent;
	/**
	 * Bound to all four queries, so both clauses need the same placeholders in the same order.
	 */
	private String[] mQueryArguments;
	private StatsAdapter mStatsAdapter;

	public ReloadGamesStatsTask(Context context, View root, StatsAdapter adapter, String queryStringOurs, String queryStringAsOpponent, String[] queryArguments) {
		mContext = context;
		mRoot = root;
		mStatsAdapter = adapter;
		mQueryStringOurs = queryStringOurs;
		mQueryStringAsOpponent = queryStringAsOpponent;
		mQueryArguments = queryArguments;
	}

	/**
	 * Looks up views inside the root passed in, not in an activity window.
	 */
	private View findViewById(final int id) {
		return mRoot.findViewById(id);
	}

	private String getString(final int resId) {
		return mContext.getString(resId);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		enableControls(false);
		// Empties whichever list the adapter holds, which after an earlier run is that task's
		// mStatsList.
		mStatsAdapter.clear();
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		// values[0] is the single grouping label published from doInBackground.
		String descriptor = String.format(getString(R.string.stats_selector), values[0]);

		TextView textView = (TextView) findViewById(R.id.stats_separator);
		textView.setText(descriptor);
	}

	@Override
	protected Stats doInBackground(Integer... params) {
		Uri uri;
		String statsSelector;
		String idColumnOurs;
		String idColumnAsOpponent;
		Uri slaveTableUri;
		// idColumnOurs groups the ours query and idColumnAsOpponent groups the as-opponent query, so each
		// entity is counted from both sides.
		switch (params[0]) {
		case StatsFragment.BY_OPPONENT:
			uri = Games.getContentUriByOpponent();
			statsSelector = getString(R.string.stats_separator);
			slaveTableUri = Players.getContentUri();
			idColumnOurs = "opponent_id";
			idColumnAsOpponent = "player_id";
			break;
		case StatsFragment.BY_OPPONENT_DECK:
			uri = Games.getContentUriByOpponentDeck();
			statsSelector = getString(R.string.stats_separator_oponent_deck);
			slaveTableUri = Decks.getContentUri();
			idColumnOurs = "opponent_deck";
			idColumnAsOpponent = "deck";
			break;
		// Any value other than the two cases above groups by our deck.
		default:
			uri = Games.getContentUriByDeck();
			statsSelector = getString(R.string.stats_separator_deck);
			slaveTableUri = Decks.getContentUri();
			idColumnOurs = "deck";
			idColumnAsOpponent = "opponent_deck";
			break;
		}

		// Delivered to onProgressUpdate on the UI thread, so the header names the grouping while
		// the queries still run.
		publishProgress(statsSelector);

		Map<String, Stats> statsMap = new HashMap<String, Stats>();

		// Column read from the Players or Decks row to label each entity.
		String nameColumn = "name";

		try {
			// Order matters: each draw query looks up Stats that its totals query already put in
			// the map, and the as-opponent totals reuse entries from our side so one entity is not
			// listed twice.
			processQueryTotals(uri, idColumnOurs, slaveTableUri, statsMap, nameColumn);
			processQueryWins(uri, idColumnOurs, slaveTableUri, statsMap, nameColumn);

			processQueryTotalsAsOpponent(uri, idColumnAsOpponent, slaveTableUri, statsMap, nameColumn);
			processQueryWinsAsOpponent(uri, idColumnAsOpponent, slaveTableUri, statsMap, nameColumn);
		} catch (IllegalArgumentException iae) {
			// Keep whatever stats were collected before the failure.
		}

		// Not added to mStatsList, so it never appears as a row; e.g. entities with total 3, draws
		// 1, wins 1 and total 2, draws 0, wins 2 sum to total 5, draws 1, wins 3.
		Stats overallStats = new Stats("", "");
		for (int index = 0; index < mStatsList.size(); index++) {
			overallStats.addTotalValues(mStatsList.get(index).getTotal(), mStatsList.get(index).getDraws(), mStatsList.get(index).getWins());
		}

		return overallStats;
	}

	/**
	 * Counts rows with win = 2 per id among our games and passes them as draws. Its filter narrows
	 * the totals query's filter, so each id here already has a Stats in the map.
	 */
	protected void processQueryWins(Uri uri, String idColumn, Uri slaveTableUri, Map<String, Stats> statsMap, String nameColumn) {
		Cursor cursor = getContentResolver().query(uri,
				new String[] {
				idColumn,
						"count(*)" },
				mQueryStringOurs + " AND win = 2", mQueryArguments, null);

		final int countIndex = cursor.getColumnIndex("count(*)");
		final int idColumnIndex = cursor.getColumnIndex(idColumn);

		while (cursor.moveToNext()) {
			final int draws = cursor.getInt(countIndex);
			final String id = cursor.getString(idColumnIndex);
			Stats stats = statsMap.get(id);

			stats.adjustDrawsPlayer1(draws);
		}

		cursor.close();
	}

	/**
	 * Reads one row per id from the grouped URI, with count(*) as games and sum(win) as a raw sum
	 * that processQueryWins later corrects. Each row costs one extra query to fetch the name, and
	 * the new Stats goes into both statsMap and mStatsList.
	 */
	protected void processQueryTotals(Uri uri, String idColumn, Uri slaveTableUri, Map<String, Stats> statsMap, String nameColumn) {
		Cursor cursor = getContentResolver().query(uri,
				new String[] {
				idColumn,
						"count(*)",
						"sum(win)" },
				mQueryStringOurs, mQueryArguments, null);

		final int countIndex = cursor.getColumnIndex("count(*)");
		final int sumIndex = cursor.getColumnIndex("sum(win)");
		final int idColumnIndex = cursor.getColumnIndex(idColumn);

		while (cursor.moveToNext()) {
			final String id = cursor.getString(idColumnIndex);
			String name = getUsingSlaveTable(slaveTableUri, id, nameColumn);

			Stats stats = new Stats(id, name);
			stats.setValuesAsPlayer1(cursor.getInt(countIndex), cursor.getInt(sumIndex));

			statsMap.put(id, stats);
			mStatsList.add(stats);
		}

		cursor.close();
	}

	// OPPONENT

	protected void processQueryWinsAsOpponent(Uri uri, String idColumn, Uri slaveTableUri, Map<String, Stats> statsMap, String nameColumn) {
		// Same draw count as processQueryWins, but over games where the entity is the opponent;
		// adjustDrawsPlayer2 adds these back because the opponent's wins start as total minus
		// sum(win).
		Cursor cursor = getContentResolver().query(uri,
				new String[] {
				idColumn,
						"count(*)" },
				mQueryStringAsOpponent + " AND win = 2", mQueryArguments, null);

		final int countIndex = cursor.getColumnIndex("count(*)");
		final int idColumnIndex = cursor.getColumnIndex(idColumn);

		while (cursor.moveToNext()) {
			final int draws = cursor.getInt(countIndex);
			final String id = cursor.getString(idColumnIndex);
			Stats stats = statsMap.get(id);

			stats.adjustDrawsPlayer2(draws);
		}

		cursor.close();
	}

	/**
	 * Ids already seen from our side reuse their Stats, so both sides add up in one entry; ids
	 * seen only as opponent get a new Stats whose player-1 values stay zero.
	 */
	protected void processQueryTotalsAsOpponent(Uri uri, String idColumn, Uri slaveTableUri, Map<String, Stats> statsMap, String nameColumn) {
		Cursor cursor = getContentResolver().query(uri,
				new String[] {
				idColumn,
						"count(*)",
						"sum(win)" },
				mQueryStringAsOpponent, mQueryArguments, null);

		final int countIndex = cursor.getColumnIndex("count(*)");
		final int sumIndex = cursor.getColumnIndex("sum(win)");
		final int idColumnIndex = cursor.getColumnIndex(idColumn);

		while (cursor.moveToNext()) {
			final String id = cursor.getString(idColumnIndex);
			Stats stats = statsMap.get(id);

			if (null == stats) {
				String name = getUsingSlaveTable(slaveTableUri, id, nameColumn);

				stats = new Stats(id, name);
				statsMap.put(id, stats);
				mStatsList.add(stats);
			}

			stats.setValuesAsPlayer2(cursor.getInt(countIndex), cursor.getInt(sumIndex));
		}

		cursor.close();
	}

	/**
	 * Fetches one row by _ID from the Players or Decks table and returns its name column, or an
	 * empty string when no row matches.
	 */
	private String getUsingSlaveTable(Uri tableUri, String id, String nameColumn) {
		Cursor cursorOnce = getContentResolver().query(tableUri, null,
				BaseColumns._ID + " = ?",
				new String[] { id }, null);
		String value = "";
		if (cursorOnce.moveToNext()) {
			final int nameIndex = cursorOnce.getColumnIndex(nameColumn);
			value = cursorOnce.getString(nameIndex);
		}
		cursorOnce.close();

		return value;
	}

	@Override
	protected void onPostExecute(Stats overallStats) {
		super.onPostExecute(overallStats);
		// The adapter keeps this list itself, so a later task's onPreExecute clear() empties it.
		mStatsAdapter.setValues(mStatsList);

		final int lost = overallStats.getLost();

		TextView textViewAllPlayersStat1 = (TextView) findViewById(R.id.stats_line_text);
		TextView textViewAllPlayersStat2 = (TextView) findViewById(R.id.stats_line_win);
		ProgressBar progressBarStatistics = (ProgressBar) findViewById(R.id.stats_line_bar);

		// With no games the loading panel stays visible, now with the empty message, because
		// enableControls(true) is called only in the else branch.
		if (overallStats.getTotal() == 0) {
			textViewAllPlayersStat1.setText("");
			textViewAllPlayersStat2.setText("");
			progressBarStatistics.setVisibility(View.INVISIBLE);
			findViewById(R.id.stats_separator).setVisibility(View.INVISIBLE);

			final TextView loadingTextView = (TextView) findViewById(R.id.loading_stats_text);
			loadingTextView.setText(R.string.stats_empty);
		} else {
			findViewById(R.id.stats_separator).setVisibility(View.VISIBLE);
			progressBarStatistics.setVisibility(View.VISIBLE);
			// Primary bar is the win share; the secondary bar covers wins plus draws by taking
			// away the loss share. E.g. total 10, wins 4, draws 2, lost 4 gives 40 and 100 - 40 =
			// 60, each share truncated by integer division.
			progressBarStatistics.setProgress(overallStats.getWins() * PERCENT_100 / overallStats.getTotal());
			progressBarStatistics.setSecondaryProgress(PERCENT_100 - lost * PERCENT_100 / overallStats.getTotal());

			textViewAllPlayersStat1.setText(String.format(getString(R.string.stats_overview), overallStats.getTotal()));
			textViewAllPlayersStat2.setText(StatsAdapter.formatStatsString(mContext, overallStats.getWins(), overallStats.getDraws(), lost));
			mStatsAdapter.notifyDataSetInvalidated();

			enableControls(true);
		}
	}

	private ContentResolver getContentResolver() {
		return mContext.getContentResolver();
	}

	/**
	 * false shows the panel with the loading text; true hides it with GONE, so it takes no layout
	 * space.
	 */
	public void enableControls(boolean enable) {
		if (enable) {
			findViewById(R.id.loading_stats).setVisibility(View.GONE);
		} else {
			final TextView loadingTextView = (TextView) findViewById(R.id.loading_stats_text);
			loadingTextView.setText(R.string.loading_stats);
			findViewById(R.id.loading_stats).setVisibility(View.VISIBLE);
		}
	}
}
