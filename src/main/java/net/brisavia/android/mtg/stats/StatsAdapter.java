/*
 * Turns a list of Stats into rows of the stats_line layout, each with the entity's name and game
 * count, a win/draw/loss summary and a two-level progress bar. setValues keeps the caller's list
 * itself rather than a copy, and clear empties whichever list is held. formatStatsString is static
 * so the overall summary row can use the same wording.
 */
package net.brisavia.android.mtg.stats;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brisavia.android.mtg.R;

public class StatsAdapter extends BaseAdapter {

	private List<Stats> mStats;
	private Context mContext;
	private LayoutInflater mInflater;

	public StatsAdapter(Context context) {
		mContext = context;
		mStats = new ArrayList<Stats>();

		mInflater = LayoutInflater.from(context);
	}

	public void setValues(List<Stats> stats) {
		mStats = stats;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mStats.size();
	}

	@Override
	public Stats getItem(int position) {
		return mStats.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever setValues replaces the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Inflates only when there is no recycled view and caches the child lookups in a
		// ViewHolder tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.stats_line, null);

			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.stats_line_text);
			holder.textWin = (TextView) convertView.findViewById(R.id.stats_line_win);
			holder.bar = (ProgressBar) convertView.findViewById(R.id.stats_line_bar);
			holder.bar.setIndeterminate(false);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Stats item = getItem(position);

		holder.text.setText(String.format(mContext.getString(R.string.stats_player_header), item.mDisplay, item.getTotal()));

		final int lost = item.getLost();

		final String winString = formatStatsString(mContext, item.getWins(), item.getDraws(), lost);
		holder.textWin.setText(winString);

		// The primary bar shows wins and the secondary bar shows wins plus draws; e.g. 3 wins and
		// 1 draw out of 8 give 37 and 50 after truncation.
		holder.bar.setProgress(item.getWins() * 100 / item.getTotal());
		holder.bar.setSecondaryProgress((item.getWins() + item.getDraws()) * 100 / item.getTotal());

		return convertView;
	}

	/**
	 * Joins only the nonzero parts with commas, each with a truncated percentage of wins + draws +
	 * lost. So 1 win, 1 draw and 1 loss each show 33, and all zeros return an empty string without
	 * dividing.
	 */
	public static String formatStatsString(final Context context, int wins, int draws, int lost) {
		int total = wins + draws + lost;

		String s = "";
		if (wins > 0) {
			s += String.format(context.getString(R.string.stats_player_summary_win), wins * 100 / total, wins);
		}
		if (draws > 0) {
			if (s.length() > 0) {
				s += ", ";
			}
			s += String.format(context.getString(R.string.stats_player_summary_draw), draws * 100 / total, draws);
		}
		if (lost > 0) {
			if (s.length() > 0) {
				s += ", ";
			}
			s += String.format(context.getString(R.string.stats_player_summary_lost), lost * 100 / total, lost);
		}

		return s;
	}

	private class ViewHolder {
		public TextView text;
		public TextView textWin;
		public ProgressBar bar;
	}

	public final void clear() {
		mStats.clear();
		notifyDataSetChanged();
	}

}
