/*
 * Price of one card, with its link and whether it is missing.
 */
package net.brisavia.android.mtg.price;

public interface CardPrice extends Price {
	String getUrl();
	boolean isMissing();
}
