/*
 * Holds one play format's display label and numeric id, plus whether the current card is legal in
 * it, and draws that as a list row. Validity starts unknown. setValidity records the result and
 * marks it retrieved, and getFormatView uses those two flags to choose the unknown, valid or
 * invalid icon. convertFormatFromPosition turns an index into the available formats string array
 * into the format id stored here.
 */
package net.brisavia.android.mtg.search.card;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.deck.FormatUtils;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.Decks;

public class FormatInfo {

    private String  mDisplayString;
    private int     mFormatId;
    private boolean mIsValid;
    /**
     * Stays false until setValidity runs, so a row shows the unknown icon rather than the invalid
     * one before validation has produced a result.
     */
    private boolean mIsRetrieved = false;

    public FormatInfo(String displayString, int formatId) {
        mDisplayString   = displayString;
        mFormatId = formatId;
    }
    
    @Override
    public String toString() {
        // Returns the name FormatUtils gives for the id, which may differ from the display string
        // passed to the constructor.
        return FormatUtils.getFormatString(mFormatId);
    }

    public boolean isValid() {
        return mIsValid;
    }

    public boolean isRetrieved() {
        return mIsRetrieved;
    }

    public void setValidity(boolean valid) {
        mIsValid = valid;
        mIsRetrieved = true;
    }

    public int getFormatId() {
        return mFormatId;
    }

    public String getDisplayString() {
        return mDisplayString;
    }

    /**
     * Positions 0, 1, 3, 4 and 5 give position plus one, so 3 gives 4. Positions 2, 6, 7 and 8 map
     * to named constants, and any other position, including negatives, gives FORMAT_UNKNOWN.
     */
    public static int convertFormatFromPosition(int position) {
        // Maps a position in the available formats array to a format id
        switch (position) {
        case 0:
        case 1:
        case 3:
        case 4:
        case 5:
            return position + 1;
        case 2: return Decks.FORMAT_MODERN;
        case 6: return Decks.FORMAT_TINY_LEADERS;
        case 7: return Decks.FORMAT_DUEL_COMMANDER;
        case 8: return Decks.FORMAT_PAUPER;
        }

        return Decks.FORMAT_UNKNOWN;
    }
    
    public static View getFormatView(LayoutInflater inflater, View view, FormatInfo item, boolean validityCheck) {
        FormatsAndSetsAdapter.FormatViewHolder holder;
        // Only a freshly inflated row gets a new holder; a recycled row reuses the holder stored
        // in its tag, so the caller must only pass views first built by this method.
        if (view == null) {
            view = inflater.inflate(R.layout.format_list_item, null);

            holder = new FormatsAndSetsAdapter.FormatViewHolder();

            holder.text = (TextView) view.findViewById(R.id.format_name);
            holder.image = (ImageView) view.findViewById(R.id.format_valid_icon);

            view.setTag(holder);
        } else {
            holder = (FormatsAndSetsAdapter.FormatViewHolder) view.getTag();
        }

        holder.text.setText(item.getDisplayString());

        if(!validityCheck) {
            // INVISIBLE rather than GONE keeps the icon's space in the layout while hiding it.
            holder.image.setVisibility(View.INVISIBLE);            
        } else {
            holder.image.setVisibility(View.VISIBLE);
            if(!item.isRetrieved()) {
                holder.image.setImageResource(R.drawable.unknown);
            } else if(item.isValid()) {
                holder.image.setImageResource(R.drawable.valid);
            } else {
                holder.image.setImageResource(R.drawable.invalid);
            }
        }

        return view;
    }
}
