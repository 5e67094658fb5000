/*
 * Supplies card-name suggestions for a dropdown: filter text is matched anywhere inside the card
 * name, and results are sorted by name.
 */
package net.brisavia.android.mtg;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

import net.brisavia.android.mtg.sql.MtgContentProvider;
import net.brisavia.android.mtg.utils.MtgBaseBaseActivity;

public class OracleCursorAdapter extends SimpleCursorAdapter {

    private ContentResolver mContentResolver;

    /**
     * The adapter starts with no cursor and binds only the name column to text1; cursors arrive
     * later through filtering.
     */
    public OracleCursorAdapter(Context context) {
        super(context, MtgBaseBaseActivity.mDropdownItemResId, null, new String[] { "name" },
                new int[] { android.R.id.text1 }, 0);
        mContentResolver = context.getContentResolver();
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        Cursor cursor = null;

        // With a null constraint it returns null, giving an empty list; otherwise "ab" becomes the
        // LIKE pattern "%ab%".
        if (constraint != null) {
            cursor = mContentResolver.query(MtgContentProvider.Cards.getContentUri(), null, "name Like ?",
                    new String[] { "%"+constraint+"%" }, " name ASC");

            // Set the column to convert to String to name
            setStringConversionColumn(cursor.getColumnIndex("name"));
        }

        return cursor;
    }

}
