/*
 * Joins three play-simulator card lists (lands, creatures and other permanents) into one list.
 * Each list is preceded by a separator row titled with its count. A flat position is mapped to a
 * section by walking the sections in order, and the adapter registers itself as an observer of
 * each sub-adapter.
 */
package net.brisavia.android.mtg.deck.play;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.dao.PlaySimulatorDao;
import net.brisavia.android.mtg.utils.MtgCustomAdapter;
import net.brisavia.android.mtg.utils.MtgMultiCursorAdapter;
import net.brisavia.android.mtg.utils.QuickActionCursorAdapter;

/**
 * The battlefield in three sections: lands, creatures and other permanents.
 */
public class PlayBattlefieldAdapter extends MtgMultiCursorAdapter implements MtgCustomAdapter {
	private static final int[] TITLES = { R.string.lands, R.string.creatures, R.string.other };
	private BattlefieldFragment mParent;

	public PlayBattlefieldAdapter(FragmentActivity context, BattlefieldFragment parent) {
		super(0);
		mParent = parent;
		// The inherited section count, adapters and separators must all describe the same three
		// sections, because getView walks them together.
		mNumSections = 3;
		adapters = new CardPlayListAdapter[] {
				new CardPlayListAdapter(context, PlaySimulatorDao.getBattlefieldLandsList()),
				new CardPlayListAdapter(context, PlaySimulatorDao.getBattlefieldCreaturesList()),
				new CardPlayListAdapter(context, PlaySimulatorDao.getBattlefieldOtherList()) };
		separators = new SectionSeparator[mNumSections];
		LayoutInflater inflater = LayoutInflater.from(context);
		for (int i = 0; i < mNumSections; i++) {
			separators[i] = new SectionSeparator(inflater, i);
			// The count is read once here, giving a title such as "Lands (5)".
			separators[i].setText(context.getString(TITLES[i]) + " (" + adapters[i].getCount() + ")");
			adapters[i].registerDataSetObserver(this);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// For example, with 2 lands and 3 creatures, position 0 is the lands separator and 1 and 2
		// are lands. Position 3 is the creatures separator, and position 4 reaches p = 0 in the
		// creatures section, which is the first creature.
		int p = position;
		for (int i = 0; i < mNumSections; i++) {
			if (p == 0) {
				return separators[i].getView(convertView);
			}
			p--;
			if (p < adapters[i].getCount()) {
				View view = adapters[i].getView(p, convertView, parent);
				// The row's quick action goes to the fragment with the list position.
				QuickActionCursorAdapter.wrapQuickActionListener(position, view, mParent);
				return view;
			}
			p -= adapters[i].getCount();
		}
		// Reached only for a position past every section; the recycled view is returned unchanged.
		return convertView;
	}
}
