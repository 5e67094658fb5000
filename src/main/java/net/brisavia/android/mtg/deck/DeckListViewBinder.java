/*
 * Binds a deck row's name, colors and format from the cursor, with the unnamed deck text for a
 * null or blank name.
 */
package net.brisavia.android.mtg.deck;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.search.CardUtils;

public class DeckListViewBinder implements SimpleCursorAdapter.ViewBinder {

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean result = false;
        // Returning true marks the view as bound; any other view returns false, so
        // SimpleCursorAdapter applies its default binding.
        if (view.getId() == R.id.deck_name) {
            TextView text = (TextView) view;
            CharSequence value = cursor.getString(columnIndex);
            // A name made only of spaces counts as blank.
            if (value != null && value.toString().trim().length() != 0) {
                text.setText(value);
            } else {
                text.setText(R.string.unnamed_deck);
            }
            result = true;
        } else if (view.getId() == R.id.deck_colors) {
            TextView text = (TextView) view;
            String value = cursor.getString(columnIndex);
            // The colors column is rendered as cost symbols by CardUtils.processCost.
            text.setText(CardUtils.processCost(view.getContext(), value));
            result = true;
        } else if (view.getId() == R.id.deck_format) {
            TextView text = (TextView) view;
            // The stored format number is turned into its display name by
            // DeckUtils.getFormatString.
            int value = cursor.getInt(columnIndex);
            text.setText(DeckUtils.getFormatString(view.getContext(), value));
            result = true;
        }
        return result;
    }
}
