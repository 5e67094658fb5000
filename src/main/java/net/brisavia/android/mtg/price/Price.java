package net.brisavia.android.mtg.price;

public interface Price {
	/** True when the cached price is older than the caching period. */
	boolean isOld();
}
