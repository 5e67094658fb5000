/*
 * Lists the cards on the battlefield and adds tapping to the shared play-zone list. The
 * quick-action menu shows either Tap or Untap, depending on the tapped flag that PlaySimulatorDao
 * holds for the card at that row, and both actions write that flag back. A row click converts the
 * list position to a card position. It then opens the card viewer over a BattlefieldCardList view
 * of the same adapter.
 */
package net.brisavia.android.mtg.deck.play;

import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.dao.PlaySimulatorDao;
import net.brisavia.android.mtg.search.shared.CardList;

public class BattlefieldFragment extends PlaySimulatorBaseFragment {
	@Override
	protected void onCreateQuickActionMenu(PopupMenu popupMenu, final int position) {
		popupMenu.inflate(R.menu.list_item_play_simulator_battlefield);
		// Exactly one of the two actions is visible, chosen from the stored tapped state of the
		// card at this row.
		if (isCardTapped(position)) {
			popupMenu.getMenu().findItem(R.id.quick_action_tap).setVisible(false);
			popupMenu.getMenu().findItem(R.id.quick_action_untap).setVisible(true);
		} else {
			popupMenu.getMenu().findItem(R.id.quick_action_tap).setVisible(true);
			popupMenu.getMenu().findItem(R.id.quick_action_untap).setVisible(false);
		}
		super.onCreateQuickActionMenu(popupMenu, position);
	}

	private boolean isCardTapped(int position) {
		return PlaySimulatorDao.isTapped(getCardIdAtPosition(position));
	}

	@Override
	protected void onQuickActionSelected(MenuItem item, int position) {
		if (item.getItemId() == R.id.quick_action_tap) {
			// Tap and untap act on the card id the base fragment holds as selected, not on the
			// position passed in.
			tapCurrentCard();
		} else if (item.getItemId() == R.id.quick_action_untap) {
			untapCurrentCard();
		} else {
			super.onQuickActionSelected(item, position);
		}
	}

	private void untapCurrentCard() {
		PlaySimulatorDao.setTapped(getSelectedCardId(), false);
	}

	private void tapCurrentCard() {
		PlaySimulatorDao.setTapped(getSelectedCardId(), true);
	}

	@Override
	protected int getFragmentResId() {
		return R.layout.fragment_play_battlefield;
	}

	public static Fragment newInstance() {
		return new BattlefieldFragment();
	}

	@Override
	protected PlayLocation getPlayLocation() {
		return PlayLocation.Battlefield;
	}

	@Override
	protected void recreateAdapter() {
		setAdapter(new PlayBattlefieldAdapter(getActivity(), this));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PlayBattlefieldAdapter battlefieldAdapter = (PlayBattlefieldAdapter) getAdapter();
		// Converted with getRealCardPosition so the index is in the same card positions that
		// BattlefieldCardList counts and looks up.
		position = battlefieldAdapter.getRealCardPosition(position);
		getMtgActivity().openCardActivity(new BattlefieldCardList(battlefieldAdapter), position);
		// The selection is set from the row id after the card viewer is asked to open.
		setSelectedCard(id);
	}

	/**
	 * Adapts the battlefield adapter to CardList so the card viewer can read ids and names by card
	 * position.
	 */
	public class BattlefieldCardList implements CardList {
		private PlayBattlefieldAdapter mBattlefieldAdapter;

		public BattlefieldCardList(PlayBattlefieldAdapter battlefieldAdapter) {
			mBattlefieldAdapter = battlefieldAdapter;
		}

		@Override
		public int getCount() {
			return mBattlefieldAdapter.getCardListCount();
		}

		@Override
		public long getCardId(int position) {
			// Stays -1 when the cardId column can't be read or parsed as a number, because any
			// exception is caught.
			long cardId = -1;
			try {
				cardId = Long.parseLong(mBattlefieldAdapter.getColumnByCardPosition("cardId", position));
			} catch (Exception ex) {
			}
			return cardId;
		}

		@Override
		public String getCardName(int position) {
			return mBattlefieldAdapter.getColumnByCardPosition("cardName", position);
		}

		@Override
		public String getCardSet(int position) {
			// The battlefield rows carry no set, so this is always null.
			return null;
		}
	}
}
