/*
 * Single-method callback; cleanSearch takes no arguments and returns nothing.
 */
package net.brisavia.android.mtg.search;

public interface CleanSearchListener {
	void cleanSearch();
}
