package net.brisavia.android.mtg.deck;

import android.content.Intent;
import android.os.Bundle;

import net.brisavia.android.mtg.utils.EmptyFragment;
import net.brisavia.android.mtg.utils.MtgBaseActivity;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

/**
 * Deck list; with a detail pane the chosen deck, or the one named by an "_id" extra, opens beside
 * it.
 */
public class DecksActivity extends MtgBaseActivity<DeckListFragment> implements DeckListFragment.DecksFragmentListener {

	@Override
	protected DeckListFragment createMainFragment() {
		return new DeckListFragment();
	}

	@Override
	protected boolean hasInfoForDetailFragment() {
		return getIntent().hasExtra("_id");
	}

	@Override
	protected MtgBaseFragment createDetailsFragment() {
		long deckId = getIntent().getLongExtra("_id", -1);
		getMainFragment().setSelectedDeck(deckId);
		return newDeckFragment(deckId);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (hasDetailFragment() && hasInfoForDetailFragment()) {
			setDetailsFragment(createDetailsFragment());
		}
	}

	private static DeckViewFragment newDeckFragment(long deckId) {
		Bundle args = new Bundle();
		args.putLong("_id", deckId);
		DeckViewFragment fragment = new DeckViewFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void openDeckActivity(long deckId) {
		if (hasDetailFragment()) {
			setDetailsFragment(newDeckFragment(deckId));
			getMainFragment().setSelectedDeck(deckId);
		} else {
			super.openDeckActivity(deckId);
		}
	}

	@Override
	public void onDeckDeleted(long deckId) {
		// The deck may have been deleted from the detail pane, where "move to no deck" sends no
		// broadcast, so the list is reloaded here.
		MtgBaseFragment detail = getDetailsFragment();
		if (detail instanceof DeckViewFragment && ((DeckViewFragment) detail).getDeckId() == deckId) {
			setDetailsFragment(new EmptyFragment());
		}
		getMainFragment().reloadDecks();
	}

	@Override
	protected boolean isTopLevelActivity() {
		return true;
	}
}
