package net.brisavia.android.mtg.deck;

import android.content.Intent;

import net.brisavia.android.mtg.search.shared.CardList;
import net.brisavia.android.mtg.utils.MtgBaseActivity;

/**
 * Edits one deck. The intent extras ("_id", "card_name") become the fragment's arguments; a data
 * URI is a deck file to import.
 */
public class SingleDeckActivity extends MtgBaseActivity<DeckViewFragment> implements DeckListFragment.DecksFragmentListener {

	@Override
	protected DeckViewFragment createMainFragment() {
		DeckViewFragment fragment = new DeckViewFragment();
		fragment.setArguments(getIntent().getExtras());
		return fragment;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reused through REORDER_TO_FRONT: a fresh fragment reads the new deck, card or file.
		setIntent(intent);
		setMainFragment(createMainFragment());
	}

	@Override
	public void openCardActivity(CardList cl, int pos) {
		super.openCardActivity(cl, pos);
		// With a detail pane the deck stays visible, so the opened card is highlighted.
		if (hasDetailFragment()) {
			getMainFragment().setItemSelected(cl.getCardName(pos));
		}
	}

	@Override
	public void onDeckDeleted(long deckId) {
		finish();
	}

	@Override
	protected boolean isTopLevelActivity() {
		return false;
	}
}
