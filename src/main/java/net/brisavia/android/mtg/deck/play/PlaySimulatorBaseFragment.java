/*
 * Base for the play-test list pages; each subclass names one PlayLocation, which decides which
 * cards are listed. The list is rebuilt whenever a broadcast with that location's notification
 * action arrives; the receiver is registered in onViewCreated and removed in onDestroyView. A long
 * press opens a quick-action menu for moving the pressed card elsewhere. A move goes through
 * PlaySimulatorDao, rebuilds this list, refreshes the activity's page titles and broadcasts the
 * destination's action so that page reloads too.
 */
package net.brisavia.android.mtg.deck.play;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.dao.PlaySimulatorDao;
import net.brisavia.android.mtg.search.SortMode;
import net.brisavia.android.mtg.search.shared.CardList;
import net.brisavia.android.mtg.utils.MtgBaseFragment;
import net.brisavia.android.mtg.utils.MtgCustomAdapter;
import net.brisavia.android.mtg.utils.QuickActionCursorAdapter;

public abstract class PlaySimulatorBaseFragment extends MtgBaseFragment 
									implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Drives the broadcast filter, the adapter query, the menu entries hidden, and the source
	 * location of every move.
	 */
	protected abstract PlayLocation getPlayLocation();

	// -----------------
	// MEMBERS
	// -----------------
	private long mCardId;
	private MtgCustomAdapter mAdapter;
	private BroadcastReceiver mReceiver;
	
	// -----------------
	// SYSTEM OVERLOADS
	// -----------------
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The intent's contents are ignored; any matching broadcast rebuilds the whole list.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				recreateAdapter();
			}
		};
		
		IntentFilter intentFilter = new IntentFilter(getPlayLocation().getNotificationAction());
		// Registered on the activity, so it must be undone in onDestroyView.
		getActivity().registerReceiver(mReceiver, intentFilter);
		
		recreateAdapter();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(mReceiver);
	}
	
	protected void recreateAdapter() {
		// A fresh adapter is built on each refresh, with this location and the subclass's sort
		// order.
		CardPlayListAdapter adapter = new CardPlayListAdapter(this, getContext(), getPlayLocation(), getSortOrder());
		setAdapter(adapter);
	}
	
	protected final void setAdapter(MtgCustomAdapter adapter) {
		mAdapter = adapter;
		
		ListView list = (ListView) findViewById(R.id.list);
		// Click listeners are reattached each time the adapter is replaced.
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
	}
	
	protected SortMode getSortOrder() {
		// Null leaves the order to the adapter; subclasses override it to sort.
		return null;
	}
	// -----------------
	// OVERRIDES
	// -----------------
	
	@Override
	protected void onCreateQuickActionMenu(PopupMenu menu, int position) {
		// The card id is remembered here because the action handlers and the top/bottom dialog run
		// after the menu closes.
		mCardId = getCardIdAtPosition(position);
		PlayLocation location = getPlayLocation();
		
		menu.inflate(R.menu.list_item_play_simulator);
		
		// The entry for the card's current location is hidden. In the library, top and bottom
		// entries replace the single library entry; elsewhere the single entry opens a top/bottom
		// dialog.
		if (location.equals(PlayLocation.Hand)) {
			menu.getMenu().findItem(R.id.quick_action_move_to_hand).setVisible(false);
		}
		if (location.equals(PlayLocation.Battlefield)) {
			menu.getMenu().findItem(R.id.quick_action_move_to_battlefield).setVisible(false);
		}
		if (location.equals(PlayLocation.Graveyard)) {
			menu.getMenu().findItem(R.id.quick_action_move_to_graveyard).setVisible(false);
		}
		if (location.equals(PlayLocation.Exiled)) {
			menu.getMenu().findItem(R.id.quick_action_move_to_exiled).setVisible(false);
		}
		if (location.equals(PlayLocation.Library)) {
			menu.getMenu().findItem(R.id.quick_action_move_to_library).setVisible(false);
			menu.getMenu().findItem(R.id.quick_action_move_to_library_bottom).setVisible(true);
			menu.getMenu().findItem(R.id.quick_action_move_to_library_top).setVisible(true);
		} else {
			menu.getMenu().findItem(R.id.quick_action_move_to_library_bottom).setVisible(false);
			menu.getMenu().findItem(R.id.quick_action_move_to_library_top).setVisible(false);
		}
	}
	
	protected long getCardIdAtPosition(int position) {
		return mAdapter.getItemId(position);
	}
	
	protected long getSelectedCardId() {
		return mCardId;
	}

	@Override
	protected void onQuickActionSelected(MenuItem item, int position) {
		int id = item.getItemId();
		
		if (id == R.id.quick_action_move_to_hand) {
			moveCardAndNotify(getSelectedCardId(), PlayLocation.Hand);
			
		} else if (id == R.id.quick_action_move_to_battlefield) {
			moveCardAndNotify(getSelectedCardId(), PlayLocation.Battlefield);
			
		} else if (id == R.id.quick_action_move_to_graveyard) {
			moveCardAndNotify(getSelectedCardId(), PlayLocation.Graveyard);
			
		} else if (id == R.id.quick_action_move_to_library) {
			String[] items = new String[] {getString(R.string.move_to_library_top), getString(R.string.move_to_library_bottom)};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					moveToLibrary(which);
				}
			});
			
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} else if (id == R.id.quick_action_move_to_library_bottom) {
			// This entry is visible only in the library, where the card is already counted, so the
			// last index is size minus 1; with 40 cards the target is 39.
			int libraryPosition = PlaySimulatorDao.getLibrary().size() - 1;
			moveCardAndNotify(mCardId, PlayLocation.Library, libraryPosition);
		} else if (id == R.id.quick_action_move_to_library_top) {
			moveToLibrary(0);
		} else if (id == R.id.quick_action_move_to_exiled) {
			moveCardAndNotify(getSelectedCardId(), PlayLocation.Exiled);
		}
	}
	
	protected void moveToLibrary(int which) {
		// 0 puts the card on top; any other choice passes the library size, the index past the
		// end. With 40 cards that is 40, since the card comes from another location.
		int position = which == 0 ? 0 : PlaySimulatorDao.getLibrary().size();
		moveCardAndNotify(mCardId, PlayLocation.Library, position);
	}
	
	@Override
	protected void onQuickActionDismissed() {
		mAdapter.notifyDataSetChanged();
	}
	
	// -----------------
	// PUBLIC API
	// -----------------
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		getMtgActivity().openCardActivity(getCardList(), position);
		setSelectedCard(id);
	}
	
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true consumes the long press so the plain item click does not also run.
		QuickActionCursorAdapter.onItemLongClick(view);
		onQuickActionClicked(view, position);
		return true;
	}

	// -----------------
	// PRIVATE API
	// -----------------
	private CardList getCardList() {
		return new PlayCardList(getPlayLocation(), getSortOrder());
	}
	
	private void moveCardAndNotify(long cardId, PlayLocation to) {
		// Position 0 applies to destinations other than the library.
		moveCardAndNotify(cardId, to, 0);
	}
	
	private void moveCardAndNotify(long cardId, PlayLocation to, int position) {
		// The move always starts from this fragment's own location.
		PlaySimulatorDao.moveCard(getContentResolver(), cardId, getPlayLocation(), to, position);

		// This list is rebuilt directly, because the broadcast below reaches only the
		// destination's page. The cast requires the host to be PlaySimulationActivity.
		recreateAdapter();
		
		// update counter and layout title
		((PlaySimulationActivity)getMtgActivity()).updateTitles();
		
		Intent intent = new Intent();
		intent.setAction(to.getNotificationAction());
		getActivity().sendBroadcast(intent);
	}
	
	public void onEventArrived(String event, Bundle data) {
		// Only DECK_READY is handled here; every event still goes on to the superclass.
		if (event.equals(PlaySimulationActivity.DECK_READY)) {
			onDeckIsReady();
		}
		super.onEventArrived(event, data);
	}

	/**
	 * Empty hook for subclasses that react to the deck being ready.
	 */
	protected void onDeckIsReady() {}

	protected MtgCustomAdapter getAdapter() {
		return mAdapter;
	}
	
	protected final void setSelectedCard(long id) {
		boolean hasDetailFragment = getMtgActivity().hasDetailFragment();
		// Highlights the clicked row only when a detail pane is shown beside the list.
		if (hasDetailFragment) {
			getAdapter().setSelectedColumnAndValue(BaseColumns._ID, String.valueOf(id));
			// notify the adapter about the change
			getAdapter().notifyDataSetChanged();
		}
	}
	

}
