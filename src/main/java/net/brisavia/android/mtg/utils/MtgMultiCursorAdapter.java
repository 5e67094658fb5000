/*
 * Combines several section adapters into one list adapter, with a clickable separator row before
 * each section from mInitialSection up to mNumSections. Each position lookup walks the sections in
 * order. A lookup spends one position on the separator, then the section's count, so a collapsed
 * section (count zero) leaves only its separator. Separators report view type 0 and are disabled,
 * while rows of section i report type i + 1. The adapters, separators and mNumSections fields are
 * never assigned in this class, so they must be filled before the list asks for counts.
 */
package net.brisavia.android.mtg.utils;

import android.annotation.SuppressLint;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import net.brisavia.android.mtg.R;

public abstract class MtgMultiCursorAdapter extends DataSetObserver implements ListAdapter {

	protected ISectionAdapter []  adapters;
	private DataSetObserver mDataSetObserver;
	protected SectionSeparator[] separators;
	protected int mNumSections;
	protected boolean mQuickAction;
	protected int mInitialSection;
	
	public MtgMultiCursorAdapter(int initialSection) {
		mInitialSection = initialSection;
	}
	
	//Implements ListAdapter interface
	@Override
	public int getCount() {
		// Starts with one row per separator, then adds each section's item count; with two
		// adapters sized 2 and 3 and mInitialSection 0 this gives 2 + 2 + 3 = 7 rows.
		int count = adapters.length - mInitialSection;
		
		for (int i = mInitialSection; i < mNumSections; i++) {
			count += adapters[i].getCount();
		}
		return count;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getItemViewType(int position) {
		// Traced with sections sized 2 and 3: position 0 is a separator (type 0), 1 and 2 give
		// type 1, 3 is the second separator, 4 to 6 give type 2, and positions past the end also
		// give 0.
		for (int i = mInitialSection; i < mNumSections; i++) {
			if (position == 0) return 0;			
			position--; //Separator, ignore
			if (position < adapters[i].getCount()) 
				return i + 1;
			position -= adapters[i].getCount();
		}
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// One type for separators plus one per section, matching the i + 1 values from
		// getItemViewType.
		return mNumSections + 1;
	}

	@Override
	public final boolean isEnabled(int position) {
		// Separator rows are type 0, so they cannot be clicked.
		return (getItemViewType(position) != 0);
	}
	
	@Override
	public final Object getItem(int position) {
		// Same walk as getItemViewType; a separator position yields null rather than an item.
		for (int i = mInitialSection; i < mNumSections; i++) {
			if (position == 0) return null;
			position--; //Separator, ignore
			if (position < adapters[i].getCount())
				return adapters[i].getItem(position);
			position -=  adapters[i].getCount();
		}
		return null;
	}

	@Override
	public final long getItemId(int position) {
		for (int i = mInitialSection; i < mNumSections; i++) {
			if (position == 0) return 0;
			position--; //Separator, ignore
			if (position < adapters[i].getCount())
				return adapters[i].getItemId(position);			
			position -= adapters[i].getCount();
		}
		return 0;
	}

	@Override
	public final boolean hasStableIds() {
		return false;
	}

	@Override
	public final boolean isEmpty() {
		return false;
	}

	@Override
	public final void registerDataSetObserver(DataSetObserver observer) {
		// Only one observer is held; registering another replaces it, and unregistering clears it
		// whatever observer is passed.
		mDataSetObserver = observer;
	}

	@Override
	public final void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObserver = null;
	}
	
	@Override
	public final void onChanged() {
		// This adapter is itself a DataSetObserver, so change notifications it receives are
		// forwarded to the registered list observer, if any.
		if (mDataSetObserver != null) {
			mDataSetObserver.onChanged();
		}
	}
	
	@Override
	public final void onInvalidated() {
		if (mDataSetObserver != null) {
			mDataSetObserver.onInvalidated();
		}
	}

	/**
	 * Header row for the section adapters[mPosition]; clicking it expands or collapses that
	 * section and switches its arrow icon.
	 */
	public class SectionSeparator implements View.OnClickListener {
		private String mText;
		private LayoutInflater mInflater;
		private int mPosition;
		private View mView;
		
		public SectionSeparator(LayoutInflater inflater, int position) {
			mInflater = inflater;
			mPosition = position;
		}
		
		@Override
		public void onClick(View view) {
			// The section's toggle sets the new state first, so the icon refresh afterwards reads
			// the state just set.
			adapters[mPosition].toggle();			
			updateImageDisplay();
		}
		
		private void updateImageDisplay() {
			// mView is set only in getView, so this relies on getView having run first.
			ImageView imageView = (ImageView) mView.findViewById(R.id.sectionSeparatorImage);
			if (adapters[mPosition].isExpanded()) {				
				imageView.setImageResource(R.drawable.ic_section_expanded);
			} 
			else {
				imageView.setImageResource(R.drawable.ic_section_compacted);
			}
		}
		
		public void setText(String text) {
			mText = text;
		}
		
		@SuppressLint("InflateParams")
		public View getView(View convertView) { 
			// The view is kept so later clicks can update its icon; a recycled convertView is
			// reused instead of inflating a new one.
			mView = convertView;
			if (mView == null) {
				mView = mInflater.inflate(R.layout.list_item_section_separator, null);
			}
			mView.setOnClickListener(this);
			TextView tv = (TextView) mView.findViewById(R.id.sectionSeparatorText);
			tv.setText(mText);
			updateImageDisplay();
			return mView;
		}
	}	
	
	public final void onItemLongClick(View view) {
		QuickActionCursorAdapter.onItemLongClick(view);
	}	

	/**
	 * Returns null for a separator position or one past the end; otherwise the list position
	 * becomes a row inside its section, e.g. list position 4 with sections sized 2 and 3 reads row
	 * 0 of the second section.
	 */
	public String getColumnAtPosition(String column, int position) {
		String result = null;
		for (int i = mInitialSection; i < mNumSections; i++) {
			if (position == 0) return result; 
			position--; // Separator, ignore
			if (position < adapters[i].getCount()) {
				result = adapters[i].getColumnAtPosition(column, position);
				return result;
			}
			position -= adapters[i].getCount();
		}
		return result;
	}

	/**
	 * Unlike getColumnAtPosition, this position counts card rows only, with no separators; with
	 * sections sized 2 and 3, card position 2 reads row 0 of the second section.
	 */
	public String getColumnByCardPosition(String column, int position) {
		String result = null;
		for (int i = mInitialSection; i < mNumSections; i++) {
			int count = adapters[i].getCount();
			if (position < count) {
				result = adapters[i].getColumnAtPosition(column, position);
				return result;
			}
			position -= count;				
		}
		return result;	
	}
	
	public void notifyDataSetChanged() {
		// Only sections from mInitialSection onward are notified, while setSelectedColumnAndValue
		// below goes through every adapter.
		for (int i = mInitialSection; i < mNumSections; i++) {
			adapters[i].notifyDataSetChanged();
		}
	}
	
	public void setEnableQuickActions(boolean quickAction) {
		mQuickAction = quickAction;
	}
	
	public int getCardListCount() {
		int count = 0;
		for (int i = mInitialSection; i < mNumSections; i++) {
			count += adapters[i].getCount();
		}
		return count;
	}
	
	/**
	 * Converts a list position to a card position by subtracting one for each separator reached.
	 * With sections sized 2 and 3, list position 4 gives 2 and list position 1 gives 0. A
	 * separator position returns the number of cards before it.
	 */
	public int getRealCardPosition(int position) {
		int pos = position;
		for (int i = mInitialSection; i < mNumSections; i++) {
			if (pos == 0) return position;
			pos--; //Separator, ignore
			position--;
			if (pos < adapters[i].getCount())
				return position;			
			pos -= adapters[i].getCount();
		}
		return position;		
	}
	
	public void setSelectedColumnAndValue(String column, String columnValue) {
		for (ISectionAdapter adapter : adapters) {
			adapter.setSelectedColumnAndValue(column, columnValue);
			adapter.notifyDataSetChanged();
		}
	}
}
