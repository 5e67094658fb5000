package net.brisavia.android.mtg.cardlists;

import android.content.Intent;

import net.brisavia.android.mtg.dao.CardListsDao;
import net.brisavia.android.mtg.utils.MtgBaseActivity;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

/**
 * The lists of cards; with a detail pane the list named by the intent opens beside them.
 */
public class CardListsListActivity extends MtgBaseActivity<CardListsListFragment> {
	private static final String EXTRA_LIST_ID = "net.brisavia.android.extras.cadlist.id.long";

	@Override
	protected CardListsListFragment createMainFragment() {
		return CardListsListFragment.newInstance();
	}

	@Override
	protected boolean hasInfoForDetailFragment() {
		return getIntent().hasExtra(EXTRA_LIST_ID);
	}

	@Override
	protected MtgBaseFragment createDetailsFragment() {
		long id = getIntent().getLongExtra(EXTRA_LIST_ID, -1);
		getMainFragment().setSelectedItem(id);
		CardListsDao.setLatestCardList(this, id);
		return CardListFragment.newInstance(false, id);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The fragments read the list id and the file to import from the activity's intent.
		setIntent(intent);
		if (hasDetailFragment() && hasInfoForDetailFragment()) {
			setDetailsFragment(createDetailsFragment());
		}
	}

	@Override
	protected boolean isTopLevelActivity() {
		return true;
	}
}
