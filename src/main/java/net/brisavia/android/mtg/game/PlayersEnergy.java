package net.brisavia.android.mtg.game;

import java.util.List;

/**
 * Snapshot of every player's energy, one entry per seat, kept on the game history.
 */
public class PlayersEnergy {

	private final int[] mValues;

	public PlayersEnergy(List<Player> players) {
		mValues = new int[players.size()];
		for (int i = 0; i < players.size(); i++) {
			mValues[i] = players.get(i).getEnergy().getValue();
		}
	}
}
