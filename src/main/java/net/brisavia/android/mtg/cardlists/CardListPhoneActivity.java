/*
 * Shows the card lists in a swipeable pager with one fragment per list, and opens on the list
 * whose id arrives in the intent extras. Pager positions and list ids are matched by reading the
 * all-card-lists cursor row by row in createAdapter, getItem and onPageSelected, so all three
 * depend on that query returning rows in the same order each time. Whenever a page is selected,
 * its position is kept, the options menu is rebuilt and that list's id is stored as the latest
 * card list. On restore the adapter is rebuilt from the saved bundle only if none exists yet.
 */
package net.brisavia.android.mtg.cardlists;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.dao.CardListsDao;
import net.brisavia.android.mtg.search.CardActivity;
import net.brisavia.android.mtg.utils.MtgBaseBaseActivity;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

public class CardListPhoneActivity extends MtgBaseBaseActivity implements
		ViewPager.OnPageChangeListener {
	/**
	 * Pager position last reported by onPageSelected; saved under "card_position" and read back
	 * only when restore has to rebuild the adapter.
	 */
	private int mCurrentPosition;

	private CardListFragmentAdapter adapter;

	@Override
	protected void afterCreate(Bundle savedInstanceState) {
		// The launching intent must carry extras, because createAdapter reads the list id straight
		// from that bundle.
		parseIntent();
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.card_activity;
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes parseIntent read the new list id instead of the one
		// the activity first started with.
		setIntent(intent);
		parseIntent();
	}

	private void parseIntent() {
		createAdapter(getIntent().getExtras());
	}

	private void createAdapter(Bundle extras) {
		// Bundle.getLong yields 0 when the key is absent.
		long listId = extras.getLong("extra.cardList.id.long");

		Cursor c = CardListsDao.getAllCardListsCursor(getContentResolver());

		final int idColumn = c.getColumnIndex("_id");
		int listIndex = 0;

		// Find the pager position of the requested list
		while (c.moveToNext()) {
			// Rows before the match are counted, so lists with ids 5, 9, 12 and listId 9 give
			// index 1; with no match the index ends at the row count, one past the last page.
			if (c.getLong(idColumn) == listId) {
				break;
			} else {
				listIndex++;
			}
		}
		c.close();

		// A fresh adapter is built on every call, including for each new intent.
		adapter = new CardListFragmentAdapter(getSupportFragmentManager(), listIndex);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setOnPageChangeListener(this);

		pager.setAdapter(adapter);
		
		pager.setCurrentItem(adapter.getInitialPosition());
		
		// Setting the current item to 0 on a pager already at 0 reports no page change, so the
		// first list is selected by hand to refresh the menu and the latest list.
		if (adapter.getInitialPosition() == 0) {
			onPageSelected(0);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		CardActivity.saveCurrentList(outState);
		
		outState.putInt("card_position", mCurrentPosition);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		CardActivity.restoreList(savedInstanceState);
		
		// createAdapter then looks up "extra.cardList.id.long" in the saved bundle rather than in
		// the intent.
		if (adapter == null) {
			mCurrentPosition = savedInstanceState.getInt("card_position");
			createAdapter(savedInstanceState);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Each page is a CardListFragment for the list whose row sits at that position in the
	 * all-lists cursor, and the page count is the number of lists.
	 */
	public class CardListFragmentAdapter extends FragmentPagerAdapter {
		private int mStartPos;

		public CardListFragmentAdapter(FragmentManager fm, int startPos) {
			super(fm);
			mStartPos = startPos;
		}

		@Override
		public Fragment getItem(int position) {
			Cursor c = CardListsDao.getAllCardListsCursor(getContentResolver());

			c.moveToPosition(position);

			long cardListId = c.getLong(c
					.getColumnIndex("_id"));

			Fragment f = CardListFragment.newInstance(true, cardListId);
			c.close();

			return f;
		}

		@Override
		public int getCount() {
			return CardListsDao.getNumCardLists(getContentResolver());
		}
		
		public int getInitialPosition() {
			return mStartPos;
		}
	}

	@Override
	protected boolean isTopLevelActivity() {
		return false;
	}

	@Override
	protected MtgBaseFragment getMainFragment() {
		return null;
	}

	@Override
	protected String getMainTitle() {
		return "";
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPosition = position;

		supportInvalidateOptionsMenu();

		Cursor c = CardListsDao.getAllCardListsCursor(getContentResolver());

		int idCol = c.getColumnIndex("_id");

		c.moveToPosition(position);

		long listId = c.getLong(idCol);
		c.close();
		
		CardListsDao.setLatestCardList(getContext(), listId);
	}
}
