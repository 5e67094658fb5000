package net.brisavia.android.mtg.deck;

/**
 * Told how many deck cards a background update changed; may be called on a worker thread.
 */
public interface UpdateDeckListener {
	void onDeckUpdateCompleted(int numChanges);
}
