package net.brisavia.android.mtg.cardlists;

import android.content.Intent;

import net.brisavia.android.mtg.search.card.CardFragment;
import net.brisavia.android.mtg.utils.MtgBaseActivity;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

/**
 * One card list beside a card pane (layouts with a detail pane). A "card_name" extra opens that
 * card in the pane.
 */
public class CardListActivity extends MtgBaseActivity<CardListFragment> {

	@Override
	protected CardListFragment createMainFragment() {
		return CardListFragment.newInstance(true, getIntent().getLongExtra("extra.cardList.id.long", -1));
	}

	@Override
	protected boolean hasInfoForDetailFragment() {
		return getIntent().getStringExtra("card_name") != null;
	}

	@Override
	protected MtgBaseFragment createDetailsFragment() {
		return CardFragment.newInstance(getIntent().getStringExtra("card_name"), null);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reused through REORDER_TO_FRONT, possibly for another list or a file to import.
		setIntent(intent);
		setMainFragment(createMainFragment());
		if (hasDetailFragment() && hasInfoForDetailFragment()) {
			setDetailsFragment(createDetailsFragment());
		}
	}

	@Override
	protected boolean isTopLevelActivity() {
		return false;
	}
}
