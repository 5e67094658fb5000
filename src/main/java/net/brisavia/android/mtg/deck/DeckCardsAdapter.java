/*
 * Builds a sectioned card list for one deck: each section has a header row followed by its cards,
 * and one extra footer row comes at the end. The constructor queries the deck's cards by card type
 * through DecksDao and wraps each cursor in a SectionAdapter with a matching SectionSeparator,
 * kept in the inherited adapters and separators arrays. It also sums card amounts into the header
 * counts and a main deck total. The general section sits at index 0 and the sideboard at the last
 * index. The sections between them depend on the extended deck view setting and on whether the
 * deck has schemes, planes or phenomena, and getView walks both arrays to map a flat list position
 * to a header, a card row or the footer.
 */
package net.brisavia.android.mtg.deck;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.brisavia.android.mtg.Config;
import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.dao.DecksDao;
import net.brisavia.android.mtg.search.CardUtils;
import net.brisavia.android.mtg.search.SortMode;
import net.brisavia.android.mtg.utils.MtgBaseActivity;
import net.brisavia.android.mtg.utils.MtgMultiCursorAdapter;
import net.brisavia.android.mtg.utils.QuickActionCursorAdapter;
import net.brisavia.android.mtg.utils.QuickActionViewListener;
import net.brisavia.android.mtg.utils.SectionAdapter;

public class DeckCardsAdapter extends MtgMultiCursorAdapter {
/**
 * Both column lists bind valid_in_format twice, to the name and type views in TO; FROM2 differs
 * only in reading sb_amount, so sideboard rows show sideboard amounts.
 */
private static final String[] FROM1 = { "card_name", "amount", "valid_in_format", "valid_in_format" };
private static final String[] FROM2 = { "card_name", "sb_amount", "valid_in_format", "valid_in_format" };
private static final int[] TO = { R.id.card_name, R.id.card_amount, R.id.card_name, R.id.card_type };
private Context mContext;
/**
 * Sum of the general's amount and every type section's amounts; sideboard cards are not part of
 * it.
 */
private int mMainDeckCount;
private QuickActionViewListener mListener;
private int mColorPrimary;

public DeckCardsAdapter(Activity context, QuickActionViewListener listener, long deckId,
        int deckFormat, SortMode sortMode) {
    // The argument is 0 for formats with a general and 1 otherwise; the loops below start at
    // mInitialSection, so when that is 1, section 0 is left out of observers, notifications and
    // getView.
    super(FormatUtils.hasGeneral(deckFormat) ? 0 : 1);
    mContext = context;
    mColorPrimary = MtgBaseActivity.getPrimaryColor(context);
    mNumSections = 5;
    // Section count before the optional extras: 5 is general, lands, creatures, spells and
    // sideboard, while the extended view splits spells into instants, sorceries, enchantments,
    // artifacts and planeswalkers, giving 9, or 10 with an other section.
    boolean extendDeckView = Config.useExtendedDeckView(mContext);
    if (extendDeckView) {
        Cursor others = DecksDao.getOthersCursor(context, deckId, sortMode);
        if (others.getCount() > 0)
            mNumSections = 10;
        else
            mNumSections = 9;
        // This cursor only serves the count; it is queried again when the sections are filled
        // below.
        others.close();
    } else {
        mNumSections = 5;
    }
    // The schemes, planes and phenomenon cursors stay open because the same cursors are handed to
    // their section adapters below, or closed there when empty. Example: extended view, other
    // cards present and one scheme give 10 + 1 = 11 sections, with the sideboard at index 10.
    Cursor schemes = DecksDao.getSchemesCursor(context, deckId, sortMode);
    if (schemes.getCount() > 0)
        mNumSections = mNumSections + 1;

    Cursor planes = DecksDao.getPlanesCursor(context, deckId, sortMode);
    if (planes.getCount() > 0)
        mNumSections = mNumSections + 1;

    Cursor pheno = DecksDao.getPhenomenonCursor(context, deckId, sortMode);
    if (pheno.getCount() > 0)
        mNumSections = mNumSections + 1;

    // Every index gets a separator here, but adapters are filled one by one below, and the
    // position counter has to end exactly at mNumSections - 1 so every slot gets an adapter.
    adapters = new SectionAdapter[mNumSections];
    separators = new SectionSeparator[mNumSections];
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    for (int i = 0; i < mNumSections; ++i) {
        separators[i] = new SectionSeparator(inflater, i);
    }

    Cursor general = DeckUtils.getGeneralCursor(context, deckId);
    Cursor sideboard = DecksDao.getSideboardCursor(context, deckId, sortMode);

    // The index of amount is taken from the general cursor and reused for every type cursor, so
    // those queries must put amount at the same column position.
    int col = general.getColumnIndex("amount");
    mMainDeckCount = 0;
    String generalTitle = context.getString(R.string.general);
    int cursorCount = general.getCount();
    int gen = 0;
    // Only the first general row's amount is added.
    if (cursorCount > 0) {
        general.moveToFirst();
        gen = general.getInt(col);
        mMainDeckCount += gen;
    }
    // The general header carries no count, unlike the type headers.
    separators[0].setText(generalTitle);

    // Sideboard amounts go only into the sideboard header, never into mMainDeckCount.
    int sideboardCount = countCursor(sideboard, sideboard.getColumnIndex("sb_amount"));

    mListener = listener;
    adapters[0] = new SectionAdapter(context, general, R.layout.deck_card_list_item, FROM1,
            TO, "card_id");

    processCardTypeAtPosition(context, DecksDao.getLandsCursor(context, deckId, sortMode),
            R.string.lands, 1, col);
    processCardTypeAtPosition(context, DecksDao.getCreaturesCursor(context, deckId, sortMode),
            R.string.creatures, 2, col);
    // pos is the next free section index; each added section advances it by one, and optional
    // sections that turn out empty are closed without taking an index, matching the counts made at
    // the top.
    int pos = 3;
    if (!extendDeckView) {
        processCardTypeAtPosition(context, DecksDao.getSpellsCursor(context, deckId, sortMode),
                R.string.spells, pos, col);
        pos = 4;
    } else {
        processCardTypeAtPosition(context, DecksDao.getInstantsCursor(context, deckId, sortMode),
                R.string.instants, pos, col);
        pos = 4;

        processCardTypeAtPosition(context, DecksDao.getSorceriesCursor(context, deckId, sortMode),
                R.string.sorceries, pos, col);
        pos = pos + 1;

        processCardTypeAtPosition(context,
                DecksDao.getEnchantmentsCursor(context, deckId, sortMode), R.string.enchantments,
                pos, col);
        pos = pos + 1;

        processCardTypeAtPosition(context, DecksDao.getArtifactsCursor(context, deckId, sortMode),
                R.string.artifacts, pos, col);
        pos = pos + 1;

        processCardTypeAtPosition(context,
                DecksDao.getPlaneswalkersCursor(context, deckId, sortMode), R.string.planeswalkers,
                pos, col);
        pos = pos + 1;

        Cursor others = DecksDao.getOthersCursor(context, deckId, sortMode);
        if (others.getCount() > 0) {
            processCardTypeAtPosition(context, others, R.string.other, pos, col);
            pos = pos + 1;
        } else {
            others.close();
        }
    }

    if (schemes.getCount() > 0) {
        processCardTypeAtPosition(context, schemes, R.string.schemes, pos, col);
        pos = pos + 1;
    } else {
        schemes.close();
    }

    if (planes.getCount() > 0) {
        processCardTypeAtPosition(context, planes,
                R.string.planes, pos, col);
        pos = pos + 1;
    } else {
        planes.close();
    }

    if (pheno.getCount() > 0) {
        processCardTypeAtPosition(context, pheno,
                R.string.phenomenom, pos, col);
        pos = pos + 1;
    } else {
        pheno.close();
    }

    adapters[mNumSections - 1] = new SectionAdapter(context, sideboard,
            R.layout.deck_card_list_item, FROM2, TO, "card_id");

    // Observers start at mInitialSection, while the view binder is set on every adapter, the
    // general one included.
    for (int i = mInitialSection; i < mNumSections; ++i) {
        adapters[i].registerDataSetObserver(this);
    }
    for (int i = 0; i < adapters.length; ++i) {
        adapters[i].setViewBinder(new DeckCardViewBinder(mContext));
    }
    // The localized sideboard title is followed by the total, so fifteen sideboard cards give a
    // header ending in (15).
    String sideboardHeader = context.getString(R.string.sideboard) + " (" + sideboardCount + ")";
    separators[mNumSections - 1].setText(sideboardHeader);
}

@Override
public final void notifyDataSetChanged() {
    // Forwards to each shown section without calling the superclass; the constructor registered
    // this adapter as an observer of these same sections.
    for (int i = mInitialSection; i < mNumSections; ++i) {
        adapters[i].notifyDataSetChanged();
    }
}

protected void processCardTypeAtPosition(Context context, Cursor cursor, int resId, int pos,
        int col) {
    // The header shows summed amounts, not rows: rows with amounts 4, 4 and 2 give (10).
    int typeCount = countCursor(cursor, col);
    String type = context.getString(resId) + " (" + typeCount + ")";
    mMainDeckCount += typeCount;
    separators[pos].setText(type);
    adapters[pos] = new SectionAdapter(context, cursor, R.layout.deck_card_list_item, FROM1, TO,
            "card_id");
}

/**
 * Sums one integer column over all rows and leaves the cursor on its last row; an empty cursor
 * gives 0.
 */
private int countCursor(Cursor cursor, int col) {
    int typeCount = 0;
    for (int i = 0; i < cursor.getCount(); ++i) {
        cursor.moveToPosition(i);
        typeCount += cursor.getInt(col);
    }
    return typeCount;
}

@Override
public View getView(int position, View convertView, ViewGroup parent) {
    // Every position except the last maps into the sections; the last one is the footer.
    if (getItemViewType(position) != getViewTypeCount() - 1) {
        int p = position;
        // Each section takes one header row and then its cards. Example with mInitialSection 1 and
        // three lands: position 0 is the lands header, 1 to 3 are lands cards 0 to 2, and position
        // 4 reduces to p 0 in the next pass, the creatures header.
        for (int i = mInitialSection; i < mNumSections; ++i) {
            if (p == 0) {
                convertView = separators[i].getView(convertView);
                return convertView;
            }

            p = p - 1; // Separator.
            if (p < adapters[i].getCount()) {
                convertView = adapters[i].getView((p), convertView, parent);
                if (mQuickAction) {
                    QuickActionCursorAdapter.wrapQuickActionListener(position, convertView,
                            mListener);
                } else {
                    // Hide the arrow.
                    convertView.findViewById(R.id.quick_action_selector).setVisibility(View.GONE);
                }

                // A card id above 0 marks a row linked to a known card, which gets its cost
                // symbols and type line in the primary color; otherwise the cost is hidden and the
                // type view shows the unknown card text in gray.
                long id = adapters[i].getCardId(p);
                TextView cost = (TextView) convertView.findViewById(R.id.card_cost);
                TextView name = (TextView) convertView.findViewById(R.id.card_type);
                if (id > 0) {
                    String costString = adapters[i].getColumnAtPosition("card_cost", p);
                    String nameString = adapters[i].getColumnAtPosition("card_type_line", p);
                    cost.setVisibility(View.VISIBLE);
                    name.setVisibility(View.VISIBLE);
                    cost.setText(CardUtils.processCost(mContext, costString));
                    name.setText(nameString);
                    name.setTextColor(mColorPrimary);
                } else {
                    cost.setVisibility(View.INVISIBLE);
                    name.setText(R.string.card_unknown);
                    name.setTextColor(Color.GRAY);
                }
                return convertView;
            }
            p = p - adapters[i].getCount();
        }
        // Positions past all sections but before the footer yield no view.
        convertView = null;
    } else {
        // A recycled view here is a footer, because the footer has its own view type.
        if (convertView == null) {
            // Inflate the view.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_deck_end,
                    parent, false);
        }
    }

    return convertView;
}

public int getMainDeckRowCount() {
    // Starts with one header row per shown section, sideboard included, then adds the cards of
    // every section but the sideboard, giving the number of rows before the first sideboard card.
    // Example: headers for lands, creatures, spells and sideboard plus 3 + 4 + 2 cards give 13.
    int rowCount = adapters.length - mInitialSection;
    for (int i = mInitialSection; i < mNumSections - 1; ++i) {
        rowCount += adapters[i].getCount();
    }
    return rowCount;
}

public int getMaindeckTotalCards() {
    return mMainDeckCount;
}

public void setItemSelected(String itemSelected) {
    super.setSelectedColumnAndValue("card_name", itemSelected);
}

@Override
public int getCount() {
    // One extra row for the footer.
    return super.getCount() + 1;
}

@Override
public int getViewTypeCount() {
    // The extra type keeps footer views apart from section rows when views are recycled.
    return super.getViewTypeCount() + 1;
}

@Override
public final int getItemViewType(int position) {
    if (position == getCount() - 1) {
        return getViewTypeCount() - 1;
    }

    return super.getItemViewType(position);
}
}
