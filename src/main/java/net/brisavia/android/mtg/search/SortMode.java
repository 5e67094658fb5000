package net.brisavia.android.mtg.search;

/**
 * Card sort orders. The constant names are stored in preferences, so they must not change.
 */
public enum SortMode {
	NAME_ASC, NAME_DESC, CMC_ASC, CMC_DESC, DRAW_ORDER
}
