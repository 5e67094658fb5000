/*
 * Holds one entity's game counts, built from games on our side (player 1) and games as the
 * opponent (player 2), and recombined into mTotal, mWins and mDraws after each step. The order
 * set1, adjust1, set2, adjust2 matters because each adjust corrects the wins set just before it.
 */
package net.brisavia.android.mtg.stats;

public class Stats {

	public String mIdentifier;
	public String mDisplay;

	private int totalAsPlayer1;
	private int winsAsPlayer1;
	private int totalAsPlayer2;
	private int winsAsPlayer2;

	private int drawsAsPlayer1;
	private int drawsAsPlayer2;

	private int mWins = 0;
	private int mDraws = 0;
	private int mTotal = 0;

	public Stats(String identifier, String display) {
		mIdentifier = identifier;
		mDisplay = display;
	}

	public void setValuesAsPlayer1(int total, int wins) {
		totalAsPlayer1 = total;
		winsAsPlayer1 = wins;

		mTotal = totalAsPlayer1;
		mWins = winsAsPlayer1;
	}

	/**
	 * E.g. win values 1,1,0,2,2 give sum 6 with 2 draws, so wins = 6 - 2*2 = 2.
	 */
	public void adjustDrawsPlayer1(int draws) {
		drawsAsPlayer1 = draws;
		winsAsPlayer1 = winsAsPlayer1 - draws * 2;

		mDraws = drawsAsPlayer1;
		mWins = winsAsPlayer1;
	}

	public void setValuesAsPlayer2(int total, int wins) {
		totalAsPlayer2 = total;
		// For those same rows this gives 5 - 6 = -1; adjustDrawsPlayer2 then adds the 2 draws for
		// a final 1.
		winsAsPlayer2 = total - wins;

		mTotal = totalAsPlayer1 + totalAsPlayer2;
		mWins = winsAsPlayer1 + winsAsPlayer2;
	}

	public void adjustDrawsPlayer2(int draws) {
		drawsAsPlayer2 = draws;
		winsAsPlayer2 = winsAsPlayer2 + draws;

		mDraws = drawsAsPlayer1 + drawsAsPlayer2;
		mWins = winsAsPlayer1 + winsAsPlayer2;
	}

	public int getTotal() {
		return mTotal;
	}

	public int getLost() {
		// Losses are never stored; they are whatever remains of the total after wins and draws.
		return getTotal() - getWins() - getDraws();
	}

	public int getWins() {
		return mWins;
	}

	public int getDraws() {
		return mDraws;
	}

	public void setTotalValues(int total, int draws, int wins) {
		mTotal = total;
		mDraws = draws;
		mWins = wins;
	}

	public void addTotalValues(int total, int draws, int wins) {
		mTotal = mTotal + total;
		mDraws = mDraws + draws;
		mWins = mWins + wins;
	}
}
