package net.brisavia.android.mtg.game;

import java.util.List;

/**
 * Snapshot of every player's poison, one entry per seat, kept on the game history.
 */
public class PlayersPoison {

	private final int[] mValues;

	public PlayersPoison(List<Player> players) {
		mValues = new int[players.size()];
		for (int i = 0; i < players.size(); i++) {
			mValues[i] = players.get(i).getPoison().getValue();
		}
	}
}
