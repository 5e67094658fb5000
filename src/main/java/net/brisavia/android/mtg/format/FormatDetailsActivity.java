package net.brisavia.android.mtg.format;

import android.content.Intent;

import net.brisavia.android.mtg.search.card.CardFragment;
import net.brisavia.android.mtg.utils.MtgBaseActivity;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

/**
 * One format's legal sets and banned cards; with a detail pane, the selected banned card is shown
 * beside them.
 */
public class FormatDetailsActivity extends MtgBaseActivity<FormatDetailsFragment> {

	private static final String SELECTED_CARD = "extra.selected.card.name";

	@Override
	protected FormatDetailsFragment createMainFragment() {
		return FormatDetailsFragment.newInstance(getIntent().getExtras());
	}

	@Override
	protected boolean hasInfoForDetailFragment() {
		return getIntent().getStringExtra(SELECTED_CARD) != null;
	}

	@Override
	protected MtgBaseFragment createDetailsFragment() {
		return CardFragment.newInstance(getIntent().getStringExtra(SELECTED_CARD), null);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Brought to front with another format or card: rebuild both panes.
		setIntent(intent);
		afterCreate(null);
	}

	@Override
	protected boolean isTopLevelActivity() {
		return false;
	}
}
