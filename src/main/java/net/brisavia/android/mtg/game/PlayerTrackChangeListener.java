package net.brisavia.android.mtg.game;

/**
 * Host of the Player views; player is the seat position.
 */
public interface PlayerTrackChangeListener {

	void onLifeWillChange(int player, int previousValue);

	void onLifeHasChanged(int player, int change, boolean forced);

	void onPlayerIsPoisoned(int player);

	void onGameHasChanged();
}
