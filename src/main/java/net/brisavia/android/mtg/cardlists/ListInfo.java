package net.brisavia.android.mtg.cardlists;

import android.content.Context;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.DeckCards;

/**
 * Holds information about a whole list used to display information about it to
 * the user.
 */
public class ListInfo {

    public int totalCount = 0;
    public int distinctCount = 0;

    public int spellsTotal = 0;
    public int spellsDistinct = 0;

    public int landsTotal = 0;
    public int landsDistinct = 0;

    public int creaturesTotal = 0;
    public int creaturesDistinct = 0;

    /**
     * Call once per distinct card, since every call adds one to distinctCount. For example
     * update(4, 1) then update(2, 2) gives total 6, distinct 2, lands 4/1 and creatures 2/1.
     */
    public void update(int amount, int type) {
        totalCount += amount;
        distinctCount++;

        /*
         * Each card is counted in exactly one category: 1 is land, 2 is
         * creature, everything else counts as a spell.
         */
        switch (type) {
        case DeckCards.CARDTYPE_LAND:
            landsDistinct++;
            landsTotal += amount;
            break;
        case DeckCards.CARDTYPE_CREATURE:
            creaturesDistinct++;
            creaturesTotal += amount;
            break;
        default:
            spellsDistinct++;
            spellsTotal += amount;
        }
    }

    public CharSequence getMessage(Context context) {

        // The argument order must match the placeholders in card_list_report: overall, lands,
        // creatures and spells, each as total then distinct.
        return String.format(context.getString(R.string.card_list_report),
                totalCount, distinctCount, landsTotal, landsDistinct,
                creaturesTotal, creaturesDistinct, spellsTotal, spellsDistinct);
    }
}
