package net.brisavia.android.mtg.game;

import java.util.List;

/**
 * Snapshot of every player's life, one entry per seat, kept on the game history.
 */
public class PlayersLife {

	private final int[] mValues;

	public PlayersLife(List<Player> players) {
		mValues = new int[players.size()];
		for (int i = 0; i < players.size(); i++) {
			mValues[i] = players.get(i).getTrackedLife().getValue();
		}
	}
}
