/*
 * Counts, off the main thread, the games a profile played on either side, plus its wins and draws,
 * then hands the totals to the listener on the main thread; execute it with the profile id as
 * first parameter.
 */
package net.brisavia.android.mtg.profiles;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;
import net.brisavia.android.mtg.stats.Stats;

/**
 * Totals of one player's games, on either side of the table.
 */
public class LoadProfileGamesStatsTask extends AsyncTask<Long, Void, Stats> {

	public interface LoadProfileGamesStatsListener {
		void onStatsRetrievalCompleted(Stats stats);
	}

	private LoadProfileGamesStatsListener mListener;
	private Context mContext;

	public LoadProfileGamesStatsTask(LoadProfileGamesStatsListener listener, Context context) {
		mListener = listener;
		mContext = context;
	}

	@Override
	protected Stats doInBackground(Long... params) {
		String id = String.valueOf(params[0]);
		Cursor c = mContext.getContentResolver().query(MtgTrackerContentProvider.Games.getContentUri(),
				new String[] {"player_id", "win"}, "player_id = ? OR opponent_id = ?",
				new String[] {id, id}, null);
		int wins = 0;
		int draws = 0;
		// win is stored from player_id's side: 1 won, 0 lost, 2 draw.
		while (c.moveToNext()) {
			int win = c.getInt(1);
			if (win == 2) {
				draws++;
			} else if ((win == 1) == id.equals(c.getString(0))) {
				wins++;
			}
		}
		Stats stats = new Stats(id, "");
		stats.setTotalValues(c.getCount(), draws, wins);
		c.close();
		return stats;
	}

	@Override
	protected void onPostExecute(Stats stats) {
		mListener.onStatsRetrievalCompleted(stats);
	}
}
