/*
 * Shows and edits one deck: its card list, format spinner, notes, a stats line and a price view,
 * all read from and written to the app's content providers. onActivityCreated takes the deck id
 * from the fragment arguments or the activity intent. onResume then imports a deck or validates
 * the current one, loads the format and rebuilds the list, and starts the stats and price tasks.
 * Each card edit opens a CardEditDialog whose result arrives in onCardDetailsUpdated, which merges
 * rows, looks the card up, validates it and writes it. mEditingCardId, set before each dialog
 * opens, decides whether that write is an insert or an update. onPause stores notes and list
 * position and broadcasts when the deck changed.
 */
package net.brisavia.android.mtg.deck;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.StatsActivity;
import net.brisavia.android.mtg.dao.CardsDao;
import net.brisavia.android.mtg.dao.DecksDao;
import net.brisavia.android.mtg.price.CardListPrice;
import net.brisavia.android.mtg.price.CardPrice;
import net.brisavia.android.mtg.price.PriceView;
import net.brisavia.android.mtg.search.CardUtils;
import net.brisavia.android.mtg.search.card.tasks.ExecutorTools;
import net.brisavia.android.mtg.sql.MtgContentProvider;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;
import net.brisavia.android.mtg.stats.Stats;
import net.brisavia.android.mtg.stats.StatsAdapter;
import net.brisavia.android.mtg.utils.AnimationCompat;
import net.brisavia.android.mtg.utils.CardEditDialog;
import net.brisavia.android.mtg.utils.InAppPurchase;
import net.brisavia.android.mtg.utils.MtgListBaseFragment;

public class DeckViewFragment extends MtgListBaseFragment implements View.OnClickListener,
    AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener,
    DeckPriceLoadTask.CompletionListener, DeckUpdateListener, ImportDeckTask.ImportDeckTaskListener,
    UpdateDeckListener, ValidateFormatTask.NotifierListener, CardEditDialog.CardEditDialogListener {

  public static final String PARAM_CARD_NAME = "card_name";
  /**
   * Key in the default shared preferences for the list's first visible row, written in onPause and
   * read back in updateDeckListView.
   */
  private static final String DECK_VIEW_LIST_POSITION = "deck.view.list.position.int";
  /**
   * Also the card count at which a deck of unknown format stops being shown in red in
   * getNumCardsColor.
   */
  private static final int MIN_CARDS_TO_PLAYTEST = 40;
  private static final int TINY_LEADERS_DECK_SIZE = 50;
  private static final int EDH_DECK_SIZE = 100;

  static Object mLock = new Object();

  private TextView mDeckName;

  private ListView mDeckList;
  private String mCardName;
  private DeckCardsAdapter mDeckAdapter;
  private Long mDeckId;
  private DeckPriceLoadTask mDeckLoadPriceTask;

  /**
   * One map per physical main-deck copy, rebuilt by reloadCards while synchronized on this list.
   */
  List<HashMap<String, String>> mCards = new ArrayList<HashMap<String, String>>();

  private ReloadStatsTask mReloadStatsTask;

  private int mNumCards;
  /**
   * _id of the deck-card row that the next dialog result should update; null means the result is a
   * new card to insert or merge.
   */
  private String mEditingCardId;
  private List<Stats> mStatsList = new ArrayList<Stats>();
  /**
   * Tracks whether the header is at its shown position, so the show and hide calls only animate
   * when the state actually changes.
   */
  private boolean mHeaderIsShown = true;
  int mFormat;
  /**
   * Set by every card edit, combined with a rename check in onPause to decide on the change
   * broadcast, then cleared there.
   */
  private boolean mDeckHasChanged = false;

  @Override
  public String getTitle() {
    return "";
  }

  @Override
  protected int getFragmentResId() {
    return R.layout.deck_view_fragment;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Resetting the stored position to 0 makes updateDeckListView keep the list's own first
    // visible row until onPause stores a real one.
    saveListPosition(0);

    setHasOptionsMenu(true);
    findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        addCard();
      }
    });
    getActivity().findViewById(R.id.toolbar).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        animateShowHeader();
      }
    });
  }

  private boolean addCard() {
    // Clearing the id makes the dialog result go through the add path, which merges into an
    // existing row with the same name.
    mEditingCardId = null;
    new CardEditDialog(getContext(), "", 1, 0, this).show(CardEditDialog.DECK);
    return true;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mDeckName = (TextView) findViewById(R.id.deck_name);

    mDeckList = (ListView) findViewById(R.id.card_list);

    // Arguments win over the activity intent extras; Bundle.getLong yields 0 when "_id" is absent.
    Bundle bundle = getArguments();
    if (bundle == null) {
      bundle = getActivity().getIntent().getExtras();
    }
    mDeckId = bundle.getLong("_id");
    if (mDeckId != null) {
      String name = DecksDao.getDeckName(getActivity(), mDeckId, false);
      mDeckName.setHint(R.string.unnamed_deck);
      mDeckName.setText(name);
      DeckUtils.setLatestDeck(getActivity(), mDeckId);
    }
    mDeckList.setOnItemClickListener(this);

    // Three tabs pairing a segment button with its content view; the list tab opens first.
    addTab(R.id.segmented_deck_list, R.id.segmented_view_list);
    addTab(R.id.segmented_deck_stats, R.id.segmented_view_stats);
    addTab(R.id.segmented_deck_notes, R.id.segmented_view_decks);

    openTabByPosition(0);

    findViewById(R.id.stats_line).setOnClickListener(this);
    findViewById(R.id.stats_line).setBackgroundResource(android.R.drawable.list_selector_background);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.deck_base, menu);
    inflater.inflate(R.menu.deck_view, menu);
  }

  @Override
  public void onResume() {
    super.onResume();
    Intent i = getActivity().getIntent();
    String importDataName = i.getDataString();
    if (importDataName != null) {
      // The import runs from the intent's data URI; clearing the data afterwards keeps later
      // resumes from importing the same deck again.
      new ImportDeckTask(this, getContext(), i.getData()).execute();
      i.setData(null);
      setupFormat();
    } else {
      validateAddingCard();
      DeckUtils.updateDeckCardTypes(getActivity(), mDeckId, this);
      // Rows still unknown or unvalidated are checked in the background against the current
      // mFormat.
      if (!isFormatValidated(mDeckId.toString())) {
        new ValidateFormatTask(getActivity(), mFormat, this).execute(mDeckId);
      }
      setupFormat();
      reloadCards();
    }
    updateStatsAndPrice();

    // Notes are reloaded on every resume, matching the save in onPause.
    String notes = DecksDao.getNotes(getContentResolver(), mDeckId);
    TextView et = (TextView) findViewById(R.id.deckNotesText);
    et.setText(notes);
  }

  private void updateStatsAndPrice() {
    // Both tasks are kept in fields so onDetach can cancel them.
    mStatsList.clear();
    mReloadStatsTask = new ReloadStatsTask(this);
    ExecutorTools.execute(mReloadStatsTask, String.valueOf(mDeckId));
    mDeckLoadPriceTask = new DeckPriceLoadTask(getActivity(), this);
    ExecutorTools.execute(mDeckLoadPriceTask, mDeckId);
  }

  /**
   * Handles a card name passed in the arguments: finds a matching row in this deck, then opens the
   * edit dialog with that row's counts.
   */
  private void validateAddingCard() {
    Bundle bundle = getArguments();
    if (bundle != null) {
      String name = bundle.getString(PARAM_CARD_NAME);
      if (name != null) {
        int amount = 1;
        int sbAmount = 0;
        Cursor cursor = getContentResolver().query(MtgTrackerContentProvider.DeckCards.getContentUri(), null,
            "deck_id = ? AND card_name LIKE ?", new String[] { String.valueOf(mDeckId), name }, null);
        // With a match, the dialog starts from the stored counts and edits that row; values that
        // fail to parse keep the defaults of 1 and 0.
        if (cursor.getCount() > 0) {
          cursor.moveToFirst();
          mEditingCardId = cursor.getString(cursor.getColumnIndex("_id"));
          try {
            amount = Integer.parseInt(cursor.getString(cursor.getColumnIndex("amount")));
          } catch (Exception e) {
          }
          try {
            sbAmount = Integer.parseInt(cursor.getString(cursor.getColumnIndex("sb_amount")));
          } catch (Exception e) {
          }
        } else {
          mEditingCardId = null;
        }
        cursor.close();

        // Removing the name from both the intent and the arguments stops the dialog from reopening
        // on the next resume.
        getActivity().getIntent().removeExtra(PARAM_CARD_NAME);
        bundle = getArguments();
        bundle.remove(PARAM_CARD_NAME);
        new CardEditDialog(getContext(), name, amount, sbAmount, this).show(CardEditDialog.DECK);
      }
    }
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    int newFormat = convertFormatFromPosition(position);
    // When the spinner reports the format already in mFormat, as after setupFormat restores it,
    // nothing is written.
    if (mFormat != newFormat) {
      mFormat = newFormat;
      ContentValues values = new ContentValues();
      values.put("_id", mDeckId);
      values.put("type", mFormat);
      getContentResolver().update(MtgTrackerContentProvider.Decks.getContentUri(), values, "_id = ?",
          new String[] { String.valueOf(mDeckId) });
      // A format without a general gets any general marking cleared before the list is rebuilt and
      // cards are revalidated.
      if (!FormatUtils.hasGeneral(mFormat)) {
        DeckUtils.cleanExistingGeneral(getActivity(), mDeckId);
      }

      reloadCards();
      new ValidateFormatTask(getActivity(), mFormat, this).execute(mDeckId);
    }
  }

  // Maps the spinner position to the stored format id
  private int convertFormatFromPosition(int position) {
    // Positions 0 to 2 and 4 to 6 pass through unchanged; for example position 3 gives
    // FORMAT_MODERN, 9 gives FORMAT_PAUPER, and anything past 9 gives FORMAT_UNKNOWN.
    switch (position) {
    case 0:
    case 1:
    case 2:
    case 4:
    case 5:
    case 6:
      return position;
    case 3:
      return MtgTrackerContentProvider.Decks.FORMAT_MODERN;
    case 7:
      return MtgTrackerContentProvider.Decks.FORMAT_TINY_LEADERS;
    case 8:
      return MtgTrackerContentProvider.Decks.FORMAT_DUEL_COMMANDER;
    case 9:
      return MtgTrackerContentProvider.Decks.FORMAT_PAUPER;
    default:
      return MtgTrackerContentProvider.Decks.FORMAT_UNKNOWN;
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
  }

  /**
   * Loads the stored format and selects the spinner entry whose display text equals that format's
   * name; with no match the spinner keeps its default selection.
   */
  private void setupFormat() {
    mFormat = DecksDao.getDeckFormat(getActivity(), mDeckId);
    String formatName = DeckUtils.getFormatString(getContext(), mFormat);
    Spinner spinner = (Spinner) findViewById(R.id.spinner_deck_format);
    spinner.setPrompt(getString(R.string.deck_format));
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.formats,
        R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    // The listener is set before setSelection, so the selection call can report back through
    // onItemSelected, where the equal-format check stops any write.
    spinner.setOnItemSelectedListener(this);
    for (int i = 0; i < adapter.getCount(); i++) {
      if (adapter.getItem(i).equals(formatName)) {
        spinner.setSelection(i);
        break;
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    saveListPosition(mDeckList.getFirstVisiblePosition());
    TextView et = (TextView) findViewById(R.id.deckNotesText);
    DecksDao.saveNotes(getContentResolver(), mDeckId, et.getText().toString());
    // The stored name is read before updateDeckColors is called with the text field's value, and
    // compared with that value to detect a rename.
    String oldName = DecksDao.getDeckName(getActivity(), mDeckId);
    DeckUtils.updateDeckColors(mDeckId, mDeckName.getText().toString(), getContext());
    mDeckHasChanged = mDeckHasChanged || !oldName.equals(mDeckName.getText().toString());
    if (mDeckHasChanged){
      Intent intent = new Intent();
      intent.setAction("net.brisavia.mtg.action.decks.changed");
      getActivity().sendBroadcast(intent);
    }
    // Reset after each pause so a later pause broadcasts only for newer changes.
    mDeckHasChanged = false;
  }

  private void saveListPosition(int position) {
    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt(DECK_VIEW_LIST_POSITION, position)
        .commit();
  }

  /**
   * True when no row with a resolved card (card_id > 0) is marked unknown (0) or still unvalidated
   * (NULL). Rows without a matched card never block this.
   */
  protected boolean isFormatValidated(String deckId) {
    Cursor c = getActivity()
        .getContentResolver()
        .query(MtgTrackerContentProvider.DeckCards.getContentUri(), null,
            "deck_id = ? AND card_id > 0 AND (valid_in_format = ? OR valid_in_format IS NULL)",
            new String[] { deckId, String.valueOf(MtgTrackerContentProvider.DeckCards.VALIDITY_UNKNOWN) }, null);
    // A count of zero matching rows means every resolved card already has a definite validity
    // state.
    boolean validated = c.getCount() == 0;
    c.close();
    return validated;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Both tasks exist only after the first onResume, hence the null checks.
    if (mReloadStatsTask != null) {
      mReloadStatsTask.cancel(true);
    }
    if (mDeckLoadPriceTask != null) {
      mDeckLoadPriceTask.cancel(true);
    }
  }

  /**
   * Fills "type" and "cost" into a card map from the cards table, only when the map has a real id
   * (not null or "0") and no cost yet, and only when exactly one card row matches.
   */
  void completeCardInfo(Map<String, String> card) {
    Cursor cursorCard;
    String id = card.get("_id");
    String cost = card.get("cost");
    if (id != null && !id.equals("0") && cost == null) {
      cursorCard = getActivity().getContentResolver().query(MtgContentProvider.Cards.getContentUri(), null, "_id = ?",
          new String[] { id }, null);
      if (cursorCard.getCount() ==1) {
        cursorCard.moveToFirst();
        card.put("type", cursorCard.getString(cursorCard.getColumnIndex("type")));
        card.put("cost", cursorCard.getString(cursorCard.getColumnIndex("cost")));
      }
      cursorCard.close();
    }
  }

  @Override
  public void reloadCards() {
    // A new adapter is built on every reload from the current deck, format and sort mode.
    mDeckAdapter = new DeckCardsAdapter(getActivity(), this, mDeckId, mFormat, getSortMode());

    // A selection requested through setItemSelected before this reload is applied once and then
    // cleared.
    if (mCardName != null) {
      mDeckAdapter.setItemSelected(mCardName);
      mCardName = null;
    }

    mNumCards = mDeckAdapter.getMaindeckTotalCards();

    TextView deckCardCount = (TextView) findViewById(R.id.deck_num_cards);
    deckCardCount.setText("(" + mNumCards + ")");
    // The count's color follows getNumCardsColor for the current format.
    deckCardCount.setTextColor(getNumCardsColor(mFormat, mNumCards));
    mDeckAdapter.setEnableQuickActions(true);

    // Posting defers list setup until the view has been laid out, so the header height used there
    // is known.
    mDeckList.post(new Runnable() {
      @Override
      public void run() {
        updateDeckListView();
      }
    });

    mDeckList.setOnItemClickListener(this);
    mDeckList.setOnItemLongClickListener(this);

    // Each non-general main-deck row adds one entry per copy; a row with amount 3 adds three
    // identical maps.
    synchronized (mCards) {
      mCards.clear();
      for (int i = 0; i < mDeckAdapter.getMainDeckRowCount(); i++) {
        try {
          String type = mDeckAdapter.getColumnAtPosition("card_type", i);
          if (!type.equals(String.valueOf(MtgTrackerContentProvider.DeckCards.CARDTYPE_GENERAL))) {
            int amount = Integer.parseInt(mDeckAdapter.getColumnAtPosition("amount", i));
            final String cardName = mDeckAdapter.getColumnAtPosition("card_name", i);
            String cardId = mDeckAdapter.getColumnAtPosition("card_id", i);
            // A card_id of "-1" is resolved by name and the found id is written back to that deck
            // row, so later reloads read the stored id.
            if(cardId.equals("-1")){
              String deckCardId = mDeckAdapter.getColumnAtPosition("_id", i);
              cardId = String.valueOf(CardsDao.getCardIdByName(getContentResolver(), cardName));
              ContentValues cv = new ContentValues();
              cv.put("card_id", cardId);
              this.getContentResolver().update(MtgTrackerContentProvider.DeckCards.getContentUri(), cv, "deck_id = ? AND _id = ?", new String[]{String.valueOf(mDeckId),deckCardId});
            }
            for (int j = 0; j < amount; j++) {
              HashMap<String, String> elem = new HashMap<String, String>();
              elem.put("name", cardName);
              elem.put("type", type);
              elem.put("_id", cardId);
              mCards.add(elem);
            }
          }
        } catch (Exception e) {
          // Something weird with DB, check it
        }
      }
    }
  }

  protected void animateShowHeader() {
    if (!mHeaderIsShown) {
      animateHeader(0);
    }
  }

  protected void animateHideHeader() {
    if (mHeaderIsShown) {
      // Shifting the header up by its own height moves it out of view.
      animateHeader(-findViewById(R.id.header_title).getHeight());
    }
  }

  private void animateHeader(int topMargin) {
    if (canAnimateHeader()) {

      View header = findViewById(R.id.custom_header);

      String deckName = mDeckName.getText().toString();
      if (deckName == null || deckName.length() == 0) {
        deckName = getString(R.string.unnamed_deck);
      }
      AnimationCompat.animateHeader(topMargin,
          header, deckName, this);
      // Updated only when the animation ran, so a skipped animation leaves the old state in place.
      mHeaderIsShown = topMargin == 0;
    }
  }

  /**
   * Commander-style formats need exactly 100 cards and Tiny Leaders exactly 50; unknown formats
   * need at least 40 and all others at least 60. For example 99 cards in EDH give red and 61 in
   * Modern give white.
   */
  public static int getNumCardsColor(int type, int numCards) {
    int color = 0;
    switch (type) {
    case MtgTrackerContentProvider.Decks.FORMAT_EDH:
    case MtgTrackerContentProvider.Decks.FORMAT_DUEL_COMMANDER:
      color = (numCards == EDH_DECK_SIZE) ? Color.WHITE : Color.RED;
      break;
    case MtgTrackerContentProvider.Decks.FORMAT_TINY_LEADERS:
      color = (numCards == TINY_LEADERS_DECK_SIZE) ? Color.WHITE : Color.RED;
      break;
    case MtgTrackerContentProvider.Decks.FORMAT_UNKNOWN:
      color = (numCards >= MIN_CARDS_TO_PLAYTEST) ? Color.WHITE : Color.RED;
      break;
    default:
      color = (numCards >= 60) ? Color.WHITE : Color.RED;
      break;
    }
    return color;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == R.id.menu_deck_delete) {
      DecksDao.deleteDeck(getActivity(), mDeckId, (DeleteDeckListener) getActivity());
      return true;
    } else if (itemId == R.id.menu_deck_share) {
      return DeckUtils.shareDeck(getActivity(), mDeckId, getSortMode());
    } else if (itemId == R.id.menu_deck_save) {
      return DeckUtils.saveDeck(getActivity(), mDeckId, getSortMode());
    } else if (itemId == R.id.menu_deck_play) {
      // Playtest is gated twice: first by the purchase check, then by a 40-card minimum.
      if (isPlaytestUnlocked()) {
        if (mNumCards < MIN_CARDS_TO_PLAYTEST) {
          Toast.makeText(getContext(), getString(R.string.deck_too_small_to_platest_error), Toast.LENGTH_LONG).show();
        } else {
          GoogleAnalyticsTracker.getInstance().trackEvent("deck", "playtest", "", 1);
          ((DeckListFragment.DecksFragmentListener) getActivity()).openPlaySimulatorActivity(mDeckId);
        }
      } else {
        getMtgActivity().showInAppPurchaseOfItem(InAppPurchase.Playtest);
      }
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onDeckUpdateCompleted(final int numChanges) {
    // Callers may report from a background thread, so the toast and reload are moved to the UI
    // thread; zero changes leave the list untouched.
    getActivity().runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if (numChanges > 0) {
          Toast.makeText(getActivity(), getString(R.string.deck_updated), Toast.LENGTH_SHORT).show();
          reloadCards();
        }
      }
    });
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.stats_line) {
      Intent intent = new Intent(getActivity(), StatsActivity.class);
      intent.putExtra("filter_deck", mDeckId.toString());
      startActivity(intent);
    }
  }

  @Override
  public void updatePriceInfo(CardListPrice<? extends CardPrice> price) {
    // Skipped once the fragment is detached; any failure while filling the price view is dropped.
    if (!isDetached())
      try {
        PriceView priceView = (PriceView) findViewById(R.id.deck_price);
        priceView.setPriceViews(price, this);
      } catch (Exception e) {
      }
  }

  @Override
  public void setItemSelected(String cardName) {
    // Kept in mCardName so the next reloadCards selects it too, even when no adapter exists yet.
    mCardName = cardName;
    if (mDeckAdapter != null && cardName != null) {
      mDeckAdapter.setItemSelected(cardName);
      mDeckAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void notifyDataSetInvalidated() {
    reloadCards();
  }

  @Override
  protected void onCreateQuickActionMenu(PopupMenu popupMenu, int position) {
    popupMenu.inflate(R.menu.list_item_deck_edit);
    String id = mDeckAdapter.getColumnAtPosition("card_id", position);
    MenuItem setGeneral = popupMenu.getMenu().findItem(R.id.quick_action_card_set_general);
    // "Set general" shows only for formats with a general and for cards that can be a commander.
    if (!FormatUtils.hasGeneral(mFormat)) {
      setGeneral.setVisible(false);
    } else {
      if (CardUtils.canBeCommander(getContext(), id)) {
        setGeneral.setVisible(true);
      } else {
        setGeneral.setVisible(false);
      }
    }
    MenuItem viewCard = popupMenu.getMenu().findItem(R.id.quick_action_view_card);
    MenuItem searchCard = popupMenu.getMenu().findItem(R.id.quick_action_search_card);
    // A null or "0" card id means the row has no matched card, so the menu offers a search instead
    // of the card view.
    if (id == null || id.equals("0")) {
      viewCard.setVisible(false);
      searchCard.setVisible(true);
    } else {
      viewCard.setVisible(true);
      searchCard.setVisible(false);
    }
  }

  @Override
  protected void onQuickActionSelected(MenuItem item, int position) {
    int itemId = item.getItemId();
    if (itemId == R.id.quick_action_card_edit) {
      editCardAtPosition(position);
    } else if (itemId == R.id.quick_action_search_card || itemId == R.id.quick_action_view_card) {
      // Both actions open the card screen; the adapter maps the list position to the card's index
      // in the deck list.
      DeckCardList cards = new DeckCardList(mDeckAdapter);
      int realPos = mDeckAdapter.getRealCardPosition(position);
      getMtgActivity().openCardActivity(cards, realPos);
    } else if (itemId == R.id.quick_action_delete_card) {
      deleteCardFromDeck(String.valueOf(mDeckAdapter.getItemId(position)));
    } else if (itemId == R.id.quick_action_card_set_general) {
      cleanOldGeneralAndSetCurrent(mDeckAdapter.getItemId(position));
    }
  }

  private void cleanOldGeneralAndSetCurrent(long id) {
    // Any existing general marking is cleared first, then this row's card_type becomes the general
    // type.
    DeckUtils.cleanExistingGeneral(getActivity(), mDeckId);
    ContentValues cv = new ContentValues();
    cv.put("card_type", MtgTrackerContentProvider.DeckCards.CARDTYPE_GENERAL);
    getContext().getContentResolver()
        .update(MtgTrackerContentProvider.DeckCards.getContentUri(), cv, "_id = " + id, null);
    reloadCards();
  }

  private void editCardAtPosition(int position) {
    // Stores the row id so the dialog result updates this row; counts that fail to parse start at
    // 0.
    mEditingCardId = mDeckAdapter.getColumnAtPosition("_id", position);
    int amount = 0;
    int sbAmount = 0;
    try {
      amount = Integer.parseInt(mDeckAdapter.getColumnAtPosition("amount", position));
    } catch (Exception e) {
    }
    try {
      sbAmount = Integer.parseInt(mDeckAdapter.getColumnAtPosition("sb_amount", position));
    } catch (Exception e) {
    }

    String name = mDeckAdapter.getColumnAtPosition("card_name", position);
    new CardEditDialog(getContext(), name, amount, sbAmount, this).show(CardEditDialog.DECK);
  }

  @Override
  public void onCardDetailsUpdated(String name, int amount, int sbAmount) {
    onCardDetailsUpdated(name, amount, sbAmount, true);
  }

  @Override
  public void onCardDetailsUpdated(String name, int amount, int sbAmount, boolean update) {
    // Defaults used when the card is not found in the cards table: card id 0, empty details and an
    // unknown validity state.
    long type = 0;
    String cost = "";
    String typeLine = "";
    String cmc = "";
    int validateState = MtgTrackerContentProvider.DeckCards.VALIDITY_UNKNOWN;

    Cursor cursor = getContentResolver().query(MtgTrackerContentProvider.DeckCards.getContentUri(), null,
        "deck_id = ? AND card_name LIKE ?", new String[] { String.valueOf(mDeckId), name }, null);
    // Merge step over rows with the same name. When adding, the first match's counts are added to
    // the dialog's counts and that row becomes the one edited: 2 copies stored plus 1 added writes
    // 3. When editing, the first row that is not the edited one has its counts folded in and is
    // deleted. Each path stops after its first row.
    if (cursor.getCount() > 0) {
      cursor.moveToFirst();
      do{
        String id = cursor.getString(cursor.getColumnIndex("_id"));
        if (mEditingCardId == null) {
          amount += cursor.getInt(cursor.getColumnIndex("amount"));
          sbAmount += cursor.getInt(cursor.getColumnIndex("sb_amount"));
          mEditingCardId = id;
          break;
        } else if (!id.equals(mEditingCardId)) {
          amount += cursor.getInt(cursor.getColumnIndex("amount"));
          sbAmount += cursor.getInt(cursor.getColumnIndex("sb_amount"));
          deleteCardFromDeck(id);
          break;
        }
      }while(cursor.moveToNext());
    }
    cursor.close();

    // get from cards table
    long cardId = 0;
    cursor = getContentResolver().query(MtgContentProvider.Cards.getContentUri(), null, "name LIKE ?",
        new String[] { name }, null);
    // LIKE can match several names; an exact-name query then narrows it, and details are taken
    // only when a single row remains.
    if (cursor.getCount() > 1) {
      cursor.close();
      cursor = getContentResolver().query(MtgContentProvider.Cards.getContentUri(), null, "name = ?",
          new String[] { name }, null);
    }
    if (cursor.getCount() == 1) {
      cursor.moveToFirst();
      cardId = cursor.getLong(cursor.getColumnIndex("_id"));
      type = CardUtils.getCardType(cursor.getString(cursor.getColumnIndex("type")));
      typeLine = cursor.getString(cursor.getColumnIndex("type"));
      cost = cursor.getString(cursor.getColumnIndex("cost"));
      cmc = cursor.getString(cursor.getColumnIndex("cmc"));
      // Legality in the format and the copy-count check are combined with bitwise OR into the one
      // stored validity value.
      validateState = validateFormat(cardId) | validateCount(typeLine, name, amount, sbAmount, mFormat);
    }
    cursor.close();

    insertOrUpdateCardOnDeck(name, amount, sbAmount, cardId, type, typeLine, cost, cmc, validateState);
    // The reload is posted to the UI thread; stats and price are restarted as well.
    if (update) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          reloadCards();
        }
      });
      updateStatsAndPrice();
    }
    // Cleared so the next dialog result starts as an add unless an edit sets the id again.
    mEditingCardId = null;
    mDeckHasChanged = true;
  }

  // Returns 4 when the copy count breaks the format's limit, 1 otherwise
  static int validateCount(String type, String name, int amount, int sbAmount, int format) {
    // Basic types and two named cards are never limited by copy count.
    if (type.startsWith("Basic") || name.equalsIgnoreCase("Relentless Rats")
        || name.equalsIgnoreCase("Shadowborn Apostle")) {
      return MtgTrackerContentProvider.DeckCards.VALIDITY_VALID;
    }
    // Main deck and sideboard are counted together: 3 plus 2 is 5 and breaks the limit of four,
    // while in a singleton format 1 plus 1 already breaks it.
    if (amount + sbAmount > 4) {
      return MtgTrackerContentProvider.DeckCards.VALIDITY_INVALID_COPIES;
    } else if (FormatUtils.isSingleton(format) && amount + sbAmount > 1) {
      return MtgTrackerContentProvider.DeckCards.VALIDITY_INVALID_COPIES;
    }
    return MtgTrackerContentProvider.DeckCards.VALIDITY_VALID;
  }

  private void insertOrUpdateCardOnDeck(String name, int amount, int sbAmount, long cardId, long type, String typeLine,
      String cost, String cmc, int validateState) {
    // With no row being edited a new row is inserted; a cmc that is null or not an integer leaves
    // card_cmc_int unset.
    if (mEditingCardId == null) {
      Integer cmcValue = null;
      try {
        if (cmc != null) {
          cmcValue = Integer.valueOf(cmc);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      ContentValues values = new ContentValues();
      values.put("card_name", name);
      values.put("deck_id", mDeckId);
      values.put("amount", amount);
      values.put("sb_amount", sbAmount);
      values.put("card_id", cardId);
      values.put("card_type", type);
      values.put("card_type_line", typeLine);
      values.put("card_cost", cost);
      if (cmcValue != null) {
        values.put("card_cmc_int", cmcValue);
      }
      values.put("valid_in_format", validateState);
      getContentResolver().insert(MtgTrackerContentProvider.DeckCards.getContentUri(), values);
    } else {
      // Both counts at zero or below remove the edited row instead of updating it.
      if (amount <= 0 && sbAmount <= 0) {
        deleteCardFromDeck(mEditingCardId);
      } else {
        ContentValues values = new ContentValues();
        values.put("amount", amount);
        values.put("sb_amount", sbAmount);
        values.put("card_name", name);
        values.put("card_id", cardId);
        values.put("card_type", type);
        values.put("card_type_line", typeLine);
        values.put("card_cost", cost);
        values.put("valid_in_format", validateState);
        getContentResolver().update(MtgTrackerContentProvider.DeckCards.getContentUri(), values,
            "deck_id = ? AND _id = ?", new String[] { String.valueOf(mDeckId), mEditingCardId });
      }
    }
  }

  protected void onScroll(int scrollOffset) {
  }

  /**
   * Deletes by row id alone and then rebuilds the list.
   */
  private void deleteCardFromDeck(String cardToDeleteId) {
    getContentResolver().delete(MtgTrackerContentProvider.DeckCards.getContentUri(), "_id = ?",
        new String[] { cardToDeleteId });
    reloadCards();
  }

  private int validateFormat(long cardId) {
    // Decks of unknown format accept every card without a lookup.
    if (mFormat == MtgTrackerContentProvider.Decks.FORMAT_UNKNOWN) {
      return MtgTrackerContentProvider.DeckCards.VALIDITY_VALID;
    }

    String format = FormatUtils.getFormatString(mFormat);
    if (!FormatUtils.checkCardValidity(getContentResolver(), cardId, format)) {
      return MtgTrackerContentProvider.DeckCards.VALIDITY_INVALID;
    } else {
      return MtgTrackerContentProvider.DeckCards.VALIDITY_VALID;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    DeckCardList cards = new DeckCardList(mDeckAdapter);
    int realPos = mDeckAdapter.getRealCardPosition(position);
    getMtgActivity().openCardActivity(cards, realPos);
  }

  @Override
  protected void onQuickActionDismissed() {
    super.onQuickActionDismissed();
    mDeckAdapter.notifyDataSetChanged();
  }

  @Override
  public void setDeckName(String name) {
    mDeckName.setText(name);
  }

  @Override
  public void setDeckId(long id) {
    mDeckId = id;
    getMtgActivity().getIntent().putExtra("_id", id);
  }

  @Override
  public long getDeckId() {
    return mDeckId;
  }

  @Override
  public void setEditingCardId(String editingCardId) {
    mEditingCardId = editingCardId;
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    // The adapter's last position gets no quick-action menu; returning true consumes the long
    // click either way.
    if (position != mDeckAdapter.getCount() - 1) {
      mDeckAdapter.onItemLongClick(view);
      onQuickActionClicked(view, position);
    }
    return true;
  }

  /**
   * Called with the stats results: cmc curve and color pie are redrawn, then the win line is
   * filled from size games split into wins, losses and draws.
   */
  public void onDeckStatsReady(DeckStats stats, int size, int wins, int losses) {
    CmcView v = (CmcView) this.findViewById(R.id.cmc_layout);
    v.setCmcValues(stats.getCmcArray());
    v.invalidate();

    ColorPieView c = (ColorPieView) this.findViewById(R.id.deck_color_pie);
    c.setColorDistribution(stats.getColorDistribution());
    c.invalidate();

    int draws = size - wins - losses;

    TextView statsText = (TextView) findViewById(R.id.stats_line_text);
    TextView win = (TextView) findViewById(R.id.stats_line_win);
    ProgressBar progressView = (ProgressBar) findViewById(R.id.stats_line_bar);

    if (size == 0) {
      statsText.setText(getText(R.string.stats_empty));
      win.setText("");
      progressView.setVisibility(View.INVISIBLE);
    } else {
      progressView.setVisibility(View.VISIBLE);
      // Primary progress is the win share and secondary is everything but draws; 10 games with 5
      // wins and 3 losses give 2 draws, 50 and 80.
      progressView.setProgress((100 * wins) / size);
      progressView.setSecondaryProgress(100 - (100 * draws) / size);

      statsText.setText(String.format(getString(R.string.stats_overview), size));
      win.setText(StatsAdapter.formatStatsString(getActivity(), wins, draws, losses));

      // The scroll-to-hide header behaviour on the stats scroll view is only set up when at least
      // one game exists.
      ObservableScrollView scrollView = (ObservableScrollView) findViewById(R.id.scroll);
      ScrollViewScrollDetector scrollDetector = new ScrollViewScrollDetector() {

        @Override
        public void onScrollUp() {
          animateHideHeader();
        }

        @Override
        public void onScrollDown() {
          animateShowHeader();
        }
      };
      scrollDetector.setScrollThreshold(findViewById(R.id.custom_header).getHeight());
      scrollView.setOnScrollChangedListener(scrollDetector);
    }

  }

  /**
   * Attaches the adapter, restores the saved row and wires header hiding to list scrolling; a
   * NullPointerException, as when the views are gone by the time the post runs, ends it quietly.
   */
  private void updateDeckListView() {
    try {

      View header = findViewById(R.id.custom_header);
      AbsListViewScrollDetector scrollDetector = new AbsListViewScrollDetector() {

        @Override
        protected void onScrollUp() {
          animateHideHeader();
        }

        @Override
        protected void onScrollDown() {
          animateShowHeader();
        }
      };

      findViewById(R.id.loading_deck).setVisibility(View.GONE);

      int listPosition = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(DECK_VIEW_LIST_POSITION, 0);
      // A stored 0 means no saved position, so the list keeps its current first visible row.
      final int pos = listPosition == 0 ? mDeckList.getFirstVisiblePosition() : listPosition;

      scrollDetector.setScrollThreshold(header.getHeight());

      mDeckList.setOnScrollListener(scrollDetector);

      // Padding is set from the header and its shown state before the adapter is attached.
      AnimationCompat.setupPadding(findViewById(R.id.main_view), header, mHeaderIsShown);
      mDeckList.setAdapter(mDeckAdapter);
      mDeckList.setSelection(pos);

    } catch (NullPointerException e) {

    }
  }


  /**
   * Holder for a deck's cmc curve and color distribution, returning the arrays passed to the
   * constructor.
   */
  public class DeckStats {
    private int[] mCmcArray;
    private float[] mColorDistribution;

    public DeckStats(int[] cmcArray, float[] colorDistribution) {
      super();
      this.mCmcArray = cmcArray;
      this.mColorDistribution = colorDistribution;
    }

    public int[] getCmcArray() {
      return mCmcArray;
    }

    public float[] getColorDistribution() {
      return mColorDistribution;
    }

  }

}
