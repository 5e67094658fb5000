package net.brisavia.android.mtg.utils;

/**
 * Entry of a SelectorMenu: the id given to add and its label.
 */
public class SelectorItem {

	private int mItemId;
	private String mText;

	public SelectorItem(int itemId, String text) {
		mItemId = itemId;
		mText = text;
	}

	public int getItemId() {
		return mItemId;
	}

	@Override
	public String toString() {
		return mText;
	}
}
