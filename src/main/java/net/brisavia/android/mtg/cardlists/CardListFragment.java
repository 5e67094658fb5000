/*
 * Shows one user card list and lets the user rename it, add, edit, delete, re-set and import
 * cards, and view, save, share or clear the list. Every add or edit ends in onCardDetailsUpdated,
 * which looks the card up in the card catalogue, merges it with any row already holding the same
 * name and set, and then inserts, updates or deletes a row in the list table. The field
 * mEditingCardId is shared state: callers set it to the list row being changed, or to null for an
 * add, before that method runs. CardListSearchController owns the list view and its search terms,
 * which onPause saves and later resumes restore.
 */
package net.brisavia.android.mtg.cardlists;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.dao.CardListsDao;
import net.brisavia.android.mtg.dao.CardsDao;
import net.brisavia.android.mtg.search.CardUtils;
import net.brisavia.android.mtg.search.SearchControllerListener;
import net.brisavia.android.mtg.search.card.SetInfo;
import net.brisavia.android.mtg.search.card.SetsAdapter;
import net.brisavia.android.mtg.sql.MtgContentProvider;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;
import net.brisavia.android.mtg.utils.MtgBaseActivity;
import net.brisavia.android.mtg.utils.MtgCardListBaseFragment;
import net.brisavia.filebrowser.FileBrowserActivity;

public class CardListFragment extends MtgCardListBaseFragment implements View.OnClickListener, UserListCardEditDialog.CollectionCardEditDialogListener, SearchControllerListener {
	
	private static final String ARG_IS_MAIN_FRAGMENT = "isMainFragment";
	private static final String ARG_LIST_ID = "cardListId";
	public static final String PARAM_CARD_NAME = "card_name";
	public static final String MODE = "param.mode";
	public static final String MODE_VIEW = "mode.option.view";
	public static final String MODE_ADD = "mode.option.add";
	/**
	 * Holds the list-row _id being edited, or null when adding. It is set by
	 * openEditDialogForCardName, onSetSelectedForCard and each import line, and
	 * onCardDetailsUpdated reads it and resets it to null after a nonzero write.
	 */
	private String mEditingCardId;
	
	private CardListSearchController mCardListSearchController;
	/**
	 * Stays false until the first onResume finishes, so the first resume calls updateAdvSearch and
	 * later resumes restore the terms saved in onPause.
	 */
	private boolean mShouldRestoreSearch = false;
	
	public static CardListFragment newInstance(boolean isMainFragment, long cardListId) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(ARG_IS_MAIN_FRAGMENT, isMainFragment);
		bundle.putLong(ARG_LIST_ID, cardListId);
		CardListFragment f = new CardListFragment();
		f.setArguments(bundle);
		return f;
	}
	
	@Override
	protected int getFragmentResId() {
		return R.layout.cards_list_fragment;
	}
	
	@Override
	public String getTitle() {
		return getString(R.string.menu_card_lists);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		setHasOptionsMenu(true);
		
		// A missing id reads as -1, and any negative id skips the name editor entirely.
		long cardListId = getArguments().getLong(ARG_LIST_ID, -1);
		if(cardListId >= 0) {
			EditText cardListNameView = (EditText) findViewById(R.id.card_list_name);
			String cardListName = CardListsDao.getCardListName(getContext(), cardListId);
			// The text is set before the watcher is added, so loading the stored name does not
			// save it again or touch the controller, which is still null here.
			cardListNameView.setText(cardListName);
			cardListNameView.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {
					long cardListId = mCardListSearchController.getCardListId();
					CardListsDao.saveCardListName(getContext(), cardListId, s.toString());
					
					Intent intent = new Intent();
					intent.setAction("net.brisavia.mtg.action.cardlists.changed");
					getContext().sendBroadcast(intent);
				}
			});
		}
		
		// Created after the watcher is registered but before the user can type, which
		// afterTextChanged relies on.
		mCardListSearchController = new CardListSearchController(this, R.id.cardlist_view, cardListId);
		findViewById(R.id.fab).setOnClickListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Search terms go to the default shared preferences, and commit writes them synchronously
		// before the fragment is paused.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		mCardListSearchController.saveSearchTerms(editor);
		editor.commit();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		
		// Runs before the search is restored, so an import or card request carried by the activity
		// intent is handled on every resume.
		validateIntentData(getActivity().getIntent());
		
		if(shouldRestoreSearch()) {
			mCardListSearchController.restoreSearchTerms(prefs);
			mCardListSearchController.notifyDataSetChanged();
		} else {
			mCardListSearchController.updateAdvSearch();
		}
		
		mShouldRestoreSearch = true;
	}
	
	private boolean shouldRestoreSearch() {
		return mShouldRestoreSearch;
	}
	
	/**
	 * Acts only when the intent names this list, trying the newer extra key first and then the
	 * older one. A data URI starts an import and is then cleared, so the next resume does not
	 * import it again. In view mode the card name is only selected. Any other mode opens the add
	 * dialog with one copy and removes the extra, so the dialog opens only once.
	 */
	private void validateIntentData(Intent intent) {
		long activityListId = intent.getLongExtra("extra.cardList.id.long", -1);
		if(activityListId == -1) {
			activityListId = intent.getLongExtra("net.brisavia.android.extras.cadlist.id.long", -1);
		}
		
		// The long from the intent is compared with the unboxed value of getListId, so equal ids
		// match.
		if(activityListId == getListId()) {
			if(intent.getDataString() != null) {
				new ImportTask(intent).execute(intent.getData());
				intent.setData(null);
			}
			
			if(intent.getExtras() != null) {
				String cardName= intent.getExtras().getString(PARAM_CARD_NAME);
				if(cardName != null) {
					String mode = intent.getExtras().getString(MODE);
					if(mode.equals(MODE_VIEW)) {
						setItemSelected(cardName);
					} else {
						openEditDialogForCardName(cardName, "", 1);
						intent.removeExtra(PARAM_CARD_NAME);
					}
				}
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.wishlist, menu);
	}
	
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
		  boolean result = true;
		  int itemId = item.getItemId();
		  if (itemId == R.id.menu_wishlist_info) {
		  		ListInfo listInfo = mCardListSearchController.getListInfo();
		  		
		  		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext())
		  		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		  			public void onClick(DialogInterface dialog, int which) {
		  				dialog.dismiss();
		  			}
		  		}).setTitle(R.string.card_list_report_title)
		  		.setMessage(listInfo.getMessage(getContext()));
		  		
		  		AlertDialog dialog = dialogBuilder.create();
		  		dialog.show();
		  		result = super.onOptionsItemSelected(item);
		  } else if (itemId == R.id.menu_wishlist_import_into) {
		  		Intent fileBrowserIntent = new Intent(getContext(), FileBrowserActivity.class);
		  		fileBrowserIntent.putExtra("extra.cardList.id.long", getListId());
		  		// The file browser returns to the two-pane activity when a detail pane exists, and
		  		// otherwise to the phone activity. It carries the list id so that
		  		// validateIntentData accepts the chosen file.
		  		if(getMtgActivity().hasDetailFragment()) {
		  			fileBrowserIntent.putExtra("fileBrowser.callbackActivityClass", CardListActivity.class.getName());
		  		} else {
		  			fileBrowserIntent.putExtra("fileBrowser.callbackActivityClass", CardListPhoneActivity.class.getName());
		  		}
				startActivity(fileBrowserIntent);
		  		result = super.onOptionsItemSelected(item);
		  } else if (itemId == R.id.menu_save_wishlist) {
		  		CardListsDao.saveCardList(getContext(), mCardListSearchController.getCardListId());
		  } else if (itemId == R.id.menu_share_wishlist) {
		  		CardListsDao.shareCardList(getContext(), mCardListSearchController.getCardListId());
		  } else if (itemId == R.id.menu_add_to_wishlist) {
		  		openEditDialogForCardName("", "", 1);
		  		result = super.onOptionsItemSelected(item);
		  } else if (itemId == R.id.menu_clear_wishlist) {
		  		showConfirmationDialog();
		  } else {
		  		result = super.onOptionsItemSelected(item);
		  }
	    return result;
	  }
	  
	private Long getListId() {
		return getArguments().getLong(ARG_LIST_ID, -1);
	}
	
	/**
	 * Clearing needs an explicit yes, and setCancelable(false) stops back or outside taps from
	 * dismissing the question.
	 */
	private void showConfirmationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(getString(R.string.confirm_clean_list))
		.setCancelable(false)
		.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				clearCardList();
			}
		})
		.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private boolean clearCardList() {
		mCardListSearchController.clearList(getContentResolver());
		notifyDataSetChanged();
		
		// Price loading is cancelled because the rows it was fetching for no longer exist.
		mCardListSearchController.cancelPriceLoading();
		return true;
	}
	
	private void openEditDialogForCardName(String cardName, String setName, int numberOfCards) {
		// When a row already holds this name and set, its id becomes mEditingCardId, so the
		// dialog's callback updates that row instead of inserting a second one.
		mEditingCardId = checkForExistingCard(cardName, setName);
		
		if(mEditingCardId != null) {
			GoogleAnalyticsTracker.getInstance().trackEvent("list", "editCard", mCardListSearchController.getClass().getSimpleName(), 1);
		} else {
			GoogleAnalyticsTracker.getInstance().trackEvent("list", "addCard", mCardListSearchController.getClass().getSimpleName(), 1);
		}
		
		UserListCardEditDialog d = new UserListCardEditDialog(getContext(), cardName, setName, numberOfCards, this);
		d.show(mCardListSearchController.getCardListId());
	}
	
	@Override
	protected void onCreateQuickActionMenu(PopupMenu menu, int pos) {
		super.onCreateQuickActionMenu(menu, pos);
		menu.inflate(R.menu.list_item_card_list);
		String cardId = mCardListSearchController.getColumnAtPosition("card_id", pos);
		MenuItem viewCard = menu.getMenu().findItem(R.id.quick_action_view_card);
		MenuItem searchCard = menu.getMenu().findItem(R.id.quick_action_search_card);
		if(cardId != null && !cardId.equals("0")) {
			viewCard.setVisible(true);
			searchCard.setVisible(false);
		} else {
			viewCard.setVisible(false);
			searchCard.setVisible(true);
		}
		
		if(isMainFragment() && getMtgActivity().hasDetailFragment()) {
			openCardActivity(mCardListSearchController.getColumnAtPosition("card_name", pos));
		}
	}
	
	/**
	 * Any failure to read the arguments, for example when none were set, yields false.
	 */
	private boolean isMainFragment() {
		boolean result = false;
		try {
			result = getArguments().getBoolean(ARG_IS_MAIN_FRAGMENT);
		} catch (Exception e) {}
		return result;
	}
	
	@Override
	public void openCardActivity(String cardName) {
		// A catalogue id of 0 means the name is unknown, so no card page opens and nothing is
		// selected.
		if(CardsDao.getCardIdByName(getContentResolver(), cardName) != 0) {
			super.openCardActivity(cardName);
			mCardListSearchController.setItemSelected(cardName);
		}
	}
	
	@Override
	protected void onQuickActionSelected(MenuItem selectedItem, int pos) {
		int itemId = selectedItem.getItemId();
		if (itemId == R.id.quick_action_card_edit) {
			editCardAtPosition(pos);
		} else if (itemId == R.id.quick_action_view_card || itemId == R.id.quick_action_search_card) {
			openSingleCardActivity(mCardListSearchController.getColumnAtPosition("card_name", pos));
		} else if (itemId == R.id.quick_action_delete_card) {
			deleteCardAtPosition(pos);
		} else if (itemId == R.id.quick_action_card_select_set) {
			setSetToCardAtPosition(pos);
		}
	}
	
	/**
	 * Offers the card's known sets. Picking one rewrites the row under that set's short name,
	 * while cancelling passes an empty set name. Either way the same amount and list-row id are
	 * sent, so the existing row is updated rather than a new one added.
	 */
	private void setSetToCardAtPosition(int pos) {
		final String cardId = mCardListSearchController.getColumnAtPosition("card_id", pos);
		final String cardName = mCardListSearchController.getCardName(pos);
		final String listRowId = mCardListSearchController.getColumnAtPosition("_id", pos);
		final int amount = Integer.parseInt(mCardListSearchController.getColumnAtPosition("amount", pos));
		final ArrayList<SetInfo> cardSets = CardUtils.getCardSets(getContext(), cardId);
		
		SetsAdapter adapter = new SetsAdapter(this, cardSets, cardId, cardName);
		
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onSetSelectedForCard(cardName, cardSets.get(which).getShortName(), amount, listRowId);
			}
		};
		
		AlertDialog dialog = new AlertDialog.Builder(getContext())
		.setAdapter(adapter, clickListener)
		.setTitle(cardName)
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onSetSelectedForCard(cardName, "", amount, listRowId);
			}
		})
		.create();
		dialog.show();
	}
	
	protected void onSetSelectedForCard(String cardName, String setName, int amount, String listRowId) {
		// Targets the row by its list _id so that onCardDetailsUpdated updates it, merging it with
		// another row if that row already has the chosen set.
		mEditingCardId = listRowId;
		onCardDetailsUpdated(cardName, setName, amount);
	}
	
	private void editCardAtPosition(int pos) {
		String cardName = mCardListSearchController.getColumnAtPosition("card_name", pos);
		String setName = mCardListSearchController.getColumnAtPosition("set_name", pos);
		int numberOfCards = Integer.parseInt(mCardListSearchController.getColumnAtPosition("amount", pos));
		
		openEditDialogForCardName(cardName, setName, numberOfCards);
	}
	
	private void deleteCardAtPosition(int pos) {
		// Uses the list row's _id, not the catalogue card_id, so only this entry is removed.
		String cardId = mCardListSearchController.getColumnAtPosition("_id", pos);
		deleteCardById(cardId);
		removeDetailsFragmentIfPresent();
	}
	
	private void removeDetailsFragmentIfPresent() {
		FragmentActivity a = getActivity();
		if(a instanceof MtgBaseActivity) {
			((MtgBaseActivity)a).removeDetailsFragment();
		}
	}
	
	private void deleteCardById(String cardId) {
		Uri uri = MtgTrackerContentProvider.CardsCardList.getContentUri();
		getContentResolver().delete(uri, "_id = ?", new String[] {cardId});
		notifyDataSetChanged();

		mCardListSearchController.cancelPriceLoading();
	}
	
	@Override
	protected void onQuickActionDismissed() {
		super.onQuickActionDismissed();
		notifyDataSetChanged();
	}
	
	@Override
	protected void notifyDataSetChanged() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mCardListSearchController.notifyDataSetChanged();
			}
		});
	}
	
	private void notifyDataSetInvalidated() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mCardListSearchController.notifyDataSetChanged();
			}
		});
	}
	
	public void onCardDetailsUpdated(String cardName, String setName, int numberOfCards, boolean shouldNotifyChanged, boolean shouldOpenCard) {
		// The first lookup uses LIKE. If that returns more than one card, the query is repeated
		// with exact equality to pick the right one. When nothing matches, the id stays "0" and
		// the cost and type stay empty.
		Cursor cardCursor = getContentResolver().query(MtgContentProvider.Cards.getContentUri(), null, "name LIKE ?", new String[] {cardName}, null);
		ContentValues cv = new ContentValues();
		String cardId = "0", cardCost = "", cardType = "";
		
		//Support for cards with same name
		if(cardCursor.getCount() > 1) {
			cardCursor.close();
			
			cardCursor = getContentResolver().query(MtgContentProvider.Cards.getContentUri(), null, "name = ?", new String[] {cardName}, null);
		}
		if(cardCursor.moveToFirst()) {
			cardId = cardCursor.getString(cardCursor.getColumnIndex("_id"));
			cardCost = cardCursor.getString(cardCursor.getColumnIndex("cost"));
			cardType = cardCursor.getString(cardCursor.getColumnIndex("type"));
		}
		cv.put("card_id", cardId);
		cardCursor.close();
		
		// The set name used for the merge check and the stored row is the one CardsDao returns for
		// this card, not the raw input.
		String finalSetName = CardsDao.validateSetNameForCard(getContentResolver(), cardId, setName);
		String newListElementId = checkForExistingCard(cardName, finalSetName);
		// Another row with the same name and set, other than the row being edited, has its amount
		// added. For example, editing row 5 to two copies in a set where row 9 already holds three
		// gives five, and row 9 is deleted below.
		if(newListElementId != null && (mEditingCardId == null || !newListElementId.equals(mEditingCardId))) {
			Cursor newListElementCursor = getContentResolver().query(MtgTrackerContentProvider.CardsCardList.getContentUri(), null, "_id = ?", new String[] {String.valueOf(newListElementId)}, null);
			if(newListElementCursor.moveToFirst()) {
				numberOfCards += newListElementCursor.getInt(newListElementCursor.getColumnIndex("amount"));
			}
			newListElementCursor.close();
		}
		
		// On an add, an existing matching row becomes the target, so adding one copy to a row of
		// three updates it to four instead of inserting a duplicate.
		if(mEditingCardId == null) {
			mEditingCardId = newListElementId;
		} else if(newListElementId != null && !mEditingCardId.equals(newListElementId)) {
			getContentResolver().delete(MtgTrackerContentProvider.CardsCardList.getContentUri(), "_id = ?", new String[] {String.valueOf(newListElementId)});
		}
		
		// A total of zero removes the edited row, and with no row to remove nothing is written.
		if(numberOfCards == 0) {
			if(mEditingCardId != null) {
				deleteCardById(mEditingCardId);
			}
		} else {
			cv.put("amount", numberOfCards);
			cv.put("list_id", mCardListSearchController.getCardListId());
			cv.put("card_name", cardName);
			cv.put("card_type", cardType);
			cv.put("card_cost", cardCost);
			cv.put("set_name", finalSetName);
			if(mEditingCardId != null) {
				getContentResolver().update(MtgTrackerContentProvider.CardsCardList.getContentUri(), cv, "_id = ?", new String[] {String.valueOf(mEditingCardId)});
			} else {
				getContentResolver().insert(MtgTrackerContentProvider.CardsCardList.getContentUri(), cv);
			}
			
			// Refreshing the list and cancelling price loading happen only when asked. The import
			// asks on every fourth line, so the list is not reloaded for each row.
			if(shouldNotifyChanged) {
				notifyDataSetInvalidated();
				mCardListSearchController.cancelPriceLoading();
			}
			// The card opens only on a user-driven edit in the main fragment of a two-pane screen,
			// never during an import.
			if(shouldNotifyChanged && shouldOpenCard && isMainFragment() && getMtgActivity().hasDetailFragment()) {
				openCardActivity(cardName);
			}
			
			// Cleared so that a later call with no target is treated as an add.
			mEditingCardId = null;
		}
	}
	
	public class ImportTask extends AsyncTask<Uri, Void, Void>{
		private ProgressDialog dialog;
		
		public ImportTask(Intent intent) {}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("");
			dialog.setMessage(getString(R.string.importing));
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog cancels the task, and doInBackground checks
					// isCancelled before each line.
					cancel(true);
				}
			});
			dialog.show();
		}
		
		@Override
		protected Void doInBackground(Uri... uris) {
			// Matches a count, an optional bracketed set, then the name. For example, "4 [ABC]
			// Some Card" gives count 4, set "[ABC]" and name "Some Card".
			Pattern p = Pattern.compile("\\s*(\\d+)\\s*(\\[.*\\])?\\s*(.*)");
			
			try {
				InputStream input = getContentResolver().openInputStream(uris[0]);
				InputStreamReader reader = new InputStreamReader(input);
				BufferedReader bf = new BufferedReader(reader);
				String line = bf.readLine();
				int counter = 0;
				while(line != null && !isCancelled()) {
					counter++;
					if(line.trim().startsWith("//")) {
						// A comment line becomes empty, and an empty string has no digit for the
						// pattern to find, so the line is skipped.
						line = "";
					}
					
					Matcher m = p.matcher(line);
					if(m.find()) {
						String set;
						if(m.group(2) != null && m.group(2).length() != 0) {
							set = m.group(2);
							// Removes the surrounding brackets, turning "[ABC]" into "ABC".
							set = set.substring(1, set.length() - 1);
						} else {
							set = "";
						}
						// A count too large for an int throws here, and the catch below ends the
						// whole import at that line.
						int numberOfCards = Integer.parseInt(m.group(1));
						final String cardName = m.group(3);
						
						// Each line is treated as an add, so it merges into any existing row with
						// the same name and set.
						mEditingCardId = null;
						onCardDetailsUpdated(cardName, set, numberOfCards, counter%4 == 0, false);
					}
					line = bf.readLine();
				}
				bf.close();
			} catch (Exception e) {
				// Any error stops reading at that point, and rows already written by earlier lines
				// stay in the list.
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onCancelled(Void result) {
			super.onCancelled(result);
			// Reuses onPostExecute to dismiss the progress dialog and refresh the list before
			// showing the cancellation toast.
			onPostExecute(result);
			
			Toast.makeText(getContext(), R.string.import_cancelled, Toast.LENGTH_LONG).show();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Exceptions from dismissing the dialog, refreshing or tracking are ignored, so they
			// do not escape the task's completion.
			try {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				
				notifyDataSetChanged();
				GoogleAnalyticsTracker.getInstance().trackEvent("list", "import", "", 1);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Returns the _id of the first row in this list whose name matches with LIKE and whose set
	 * matches, or null if there is none. An empty set name also matches rows whose set_name is
	 * NULL.
	 */
	private String checkForExistingCard(String cardName, String setName) {
		String result = null;
		Cursor cursor;
		if(setName.equals("")) {
			cursor = getContentResolver().query(
					MtgTrackerContentProvider.CardsCardList.getContentUri(), null,
							"card_name LIKE ? AND list_id = ? AND (set_name = ? OR set_name IS NULL)",
							new String[] {cardName, String.valueOf(mCardListSearchController.getCardListId()), setName },
							null);
		} else {
			cursor = getContentResolver().query(
					MtgTrackerContentProvider.CardsCardList.getContentUri(), null,
							"card_name LIKE ? AND list_id = ? AND set_name = ?",
							new String[] {cardName, String.valueOf(mCardListSearchController.getCardListId()), setName },
							null);
		}
		
		if(cursor.moveToFirst()) {
			result = cursor.getString(cursor.getColumnIndex("_id"));
		}
		cursor.close();
		
		return result;
	}
	
	@Override
	public void enableControls(boolean enable) {}
	
	@Override
	public void finish() {}
	
	public void setItemSelected(String cardName) {
		// The name is also put into the activity intent's extras, where validateIntentData reads
		// it on later resumes.
		Intent i = getActivity().getIntent();
		i.putExtra(PARAM_CARD_NAME, cardName);
		
		mCardListSearchController.setItemSelected(cardName);
	}
	
	protected void displayDiceResult(int diceValue) {}
	
	public void rollPlanechaseDice() {}
	
	public void onDiceDialogClick(View view) {}
	
	public void showDicePopUp(View v) {}
	
	protected void flipCoin() {}
	
	@Override
	public void onCardDetailsUpdated(String cardName, String setName, int numberOfCards) {
		onCardDetailsUpdated(cardName, setName, numberOfCards, true, true);
	}

	@Override
	public void onAdvancedSearchUnlockClicked() {
		getMtgActivity().onAdvancedSearchUnlockClicked();
	}

	@Override
	public void onClick(View v) {
		// The floating button opens a blank add dialog for one copy, like the add menu item.
		if(v.getId() == R.id.fab) {
			openEditDialogForCardName("", "", 1);
		}
	}
}
