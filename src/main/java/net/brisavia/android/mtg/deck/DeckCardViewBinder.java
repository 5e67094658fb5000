/*
 * Colours the text of deck card list rows from the format-validity flags in each cursor row, for
 * use with a SimpleCursorAdapter.
 */
package net.brisavia.android.mtg.deck;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.DeckCards;
import net.brisavia.android.mtg.utils.MtgBaseActivity;

public class DeckCardViewBinder implements SimpleCursorAdapter.ViewBinder {
	
	private int mColorPrimary;
	
	public DeckCardViewBinder( Context context ) {
		mColorPrimary = MtgBaseActivity.getPrimaryColor( context );
	}

	public boolean setViewValue( View v, Cursor c, int i ) {
		
		if ( c.getColumnName( i ).equals( "valid_in_format" ) ) {
			// Set the color of the text depending on the format flags
			TextView tv = (TextView)v;
			
			int state = c.getInt( i );
			
			// The invalid bit is tested first, so a value with both bits set shows red; with
			// neither bit set the text is gray.
			if ( ( state & DeckCards.VALIDITY_INVALID ) == DeckCards.VALIDITY_INVALID ) {
				tv.setTextColor( Color.RED );
			} 
			else if ( ( state & DeckCards.VALIDITY_VALID ) == DeckCards.VALIDITY_VALID ) {
				tv.setTextColor( mColorPrimary );
			} else {
				tv.setTextColor( Color.GRAY );
			}
			
			// Returning true tells the adapter that the view is handled, so the adapter does not
			// write this column's value into the TextView.
			return true;
		} else if ( ( c.getColumnName( i ).equals( "amount" ) )
				|| ( c.getColumnName( i ).equals( "sb_amount" ) ) ) {
			TextView tv = (TextView)v;
			
			// Reads the flags from the same row, so the cursor must include valid_in_format. Too
			// many copies and a general invalid flag both give red.
			int state = c.getInt( c.getColumnIndex( "valid_in_format" ) );
			
			if ( ( state & DeckCards.VALIDITY_INVALID_COPIES ) == DeckCards.VALIDITY_INVALID_COPIES ) {
				tv.setTextColor( Color.RED );
			} else if ( ( state & DeckCards.VALIDITY_INVALID ) == DeckCards.VALIDITY_INVALID ) {
				tv.setTextColor( Color.RED );
			} else {
				tv.setTextColor( mColorPrimary );
			}
			// Only the color is set here; the adapter still binds the text.
			return false;
		}
		// Other columns fall through to the adapter's default binding.
		return false;
	}
}
