package net.brisavia.android.mtg.search;

import net.brisavia.android.mtg.search.shared.CardList;

/*
 * Card list with only one Card, it can be used to skip a search and open directly the card details screen.
 */
public class SingleCardList implements CardList {

    private long mCardId;
    private String mCardName;

    /**
     * Every position returns this same id and name, and the count is always 1.
     */
    public SingleCardList(long cardId, String cardName) {
        mCardId = cardId;
        mCardName = cardName;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public long getCardId(int position) {
        return mCardId;
    }

    @Override
    public String getCardName(int position) {
        return mCardName;
    }

    @Override
    public String getCardSet(int position) {
        // No set is known for this card.
        return null;
    }

}
