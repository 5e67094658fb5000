/*
 * Drives an advanced card search screen. It reads the name, type and rules fields, the rarity
 * check boxes, five colour toggle buttons with a colour-mode spinner, a cmc operator and number,
 * and a spinner that switches between a format list and a set list, then joins them into one SQL
 * selection string. updateAdvSearch builds that string and starts PerformAdvancedSearchThread,
 * which queries the content provider off the UI thread, passes the cursor through performFiltering
 * and hands it to onResultReady. Search terms round-trip through SharedPreferences under a prefix,
 * and the last result cursor is parked in a static field so a restore can show it again.
 */
package net.brisavia.android.mtg.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Timer;
import java.util.TimerTask;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.deck.FormatUtils;
import net.brisavia.android.mtg.search.SearchUtils.CardSearchParams;
import net.brisavia.android.mtg.sql.MtgContentProvider;
import net.brisavia.android.mtg.utils.QuickActionCursorAdapter;

/**
 * Listens for touches on the colour buttons, for the end of the options-panel slide animation, and
 * for picks on the format-or-set mode spinner; click and editor events come through methods
 * overridden from SearchController.
 */
public class AdvancedSearchController extends SearchController implements View.OnTouchListener, Animation.AnimationListener, AdapterView.OnItemSelectedListener {

    /**
     * Preference keys for saved terms; saveSearchTerms and restoreSearchTerms put getPrefsPrefix()
     * in front of each, so subclasses with another prefix keep separate saved searches.
     */
    private static final String ADVANCED_SEARCH_CMC_VALUE = "save.search.advanced.cmc.value";
    private static final String ADVANCED_SEARCH_CMC_OPERATOR = "save.search.advanced.cmc.operator";
    private static final String ADVANCED_SEARCH_COLOR_MODE = "save.search.advanced.color.mode.int";
    private static final String ADVANCED_SEARCH_COLOR_G = "save.search.advanced.color.g";
	private static final String ADVANCED_SEARCH_COLOR_R = "save.search.advanced.color.r";
	private static final String ADVANCED_SEARCH_COLOR_B = "save.search.advanced.color.b";
	private static final String ADVANCED_SEARCH_COLOR_U = "save.search.advanced.color.u";
	private static final String ADVANCED_SEARCH_COLOR_W = "save.search.advanced.color.w";
	private static final String ADVANCED_SEARCH_FORMAT_DETAILS = "save.search.advanced.format.details";
	private static final String ADVANCED_SEARCH_FORMAT = "save.search.advanced.format.mode";
	private static final String ADVANCED_SEARCH_COMMON = "save.search.advanced.rarity.c";
	private static final String ADVANCED_SEARCH_UNCOMMON = "save.search.advanced.rarity.u";
	private static final String ADVANCED_SEARCH_RARE = "save.search.advanced.rarity.r";
	private static final String ADVANCED_SEARCH_MYTHIC = "save.search.advanced.rarity.m";
	private static final String ADVANCED_SEARCH_RULES = "save.search.advanced.rules";
	private static final String ADVANCED_SEARCH_TYPE = "save.search.advanced.type";
	private static final String ADVANCED_SEARCH_TEXT = "save.search.advanced.terms";
	/**
	 * Positions in the search_color_mode spinner; getColorQueryString maps each position to one of
	 * the four colour query builders.
	 */
	private static final int COLOR_MODE_ANY_NO_COLORLESS = 2;
	private static final int COLOR_MODE_EXACT = 3;
	private static final int COLOR_MODE_ANY = 1;
	private static final int COLOR_MODE_ALL = 0;

	// Underlying cursor
    private static Cursor sResult;
	/**
	 * Position 0 is a fixed "All Sets" row whose _id is -1, followed by the real sets sorted by
	 * name, so a set's position is one more than its place in the sets table order.
	 */
	private SimpleCursorAdapter mSetsAdapter;
	private ArrayAdapter<CharSequence> mFormatAdapter;
    /**
     * Last spinner position that was not -1. It is reused when the spinner reports no selection,
     * and in format mode it doubles as the format index.
     */
    private int mLastSetPos;
    /**
     * True when adv_card_set shows sets and false when it shows formats. It picks the adapter and
     * also decides how updateAdvSearch and the search thread read the selected position.
     */
    private boolean mFilteringBySet;

	// Filters
	private boolean mColorWhiteFilter;
	private boolean mColorBlueFilter;
	private boolean mColorBlackFilter;
	private boolean mColorRedFilter;
	private boolean mColorGreenFilter;
    /**
     * Card name passed on to each search so the result list can mark it; set by setSelectedCard.
     */
    private String mSelectedCard;

    // Views
    private View mMainView;

    /**
     * Ids of the five colour buttons, walked both when touch listeners are attached and when a
     * touch is matched to a button.
     */
    private int[] colorButtons = { R.id.card_white, R.id.card_blue, R.id.card_black, R.id.card_red, R.id.card_green };

	/**
	 * All views are looked up inside the view named by viewId, so mMainView must be set before any
	 * findViewById call below.
	 */
	protected AdvancedSearchController(SearchControllerListener listener, int viewId, String columnName) {
		super(R.id.advanced_no_results, columnName);
		mListener = listener;
        mMainView = mListener.findViewById(viewId);
        // The adapter is built before any search runs, using whatever mResult and mSortMode hold
        // at this point.
        QuickActionCursorAdapter adapter = createAdapter(mListener);

		mList = (ListView) findViewById(R.id.advanced_search_list);
		mList.setOnItemClickListener(this);
		mList.setAdapter(adapter);

        // Prepare sets list
        Cursor setsCursor = mListener.getContentResolver().query(MtgContentProvider.Sets.getContentUri(), null, null, null, "set_name ASC");
		((Spinner)findViewById(R.id.adv_set_format_spinner)).setOnItemSelectedListener(this);

		// Because "All Sets" has _id -1, picking it yields setId -1, which the search thread
		// treats as no set filter.
		MatrixCursor matrixCursor = new MatrixCursor(new String[] {"_id", "set_name" });
		matrixCursor.addRow(new String[] { "-1", "All Sets" });
		Cursor[] cursors = {matrixCursor, setsCursor };
        mSetsAdapter = new SimpleCursorAdapter(mListener.getContext(), android.R.layout.simple_spinner_item,
                new MergeCursor(cursors), new String[] { "set_name" }, new int[] { android.R.id.text1 }, 0);
        mSetsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mFormatAdapter = ArrayAdapter.createFromResource(mListener.getContext(), R.array.searchable_formats, android.R.layout.simple_spinner_item);
        mFormatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		((Spinner)findViewById(R.id.adv_card_set)).setAdapter(mFormatAdapter);
		// Starts in format mode, matching the format adapter just placed on adv_card_set.
		mFilteringBySet = false;

        mText = (AutoCompleteTextView) findViewById(R.id.adv_search_card);

        // Force black text before API 11
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mText.setTextColor(Color.BLACK);
        }
		mText.setOnEditorActionListener(this);
        // getAutocompleteAdapter returns null here, so name completion is off unless a subclass
        // supplies an adapter.
        mText.setAdapter(getAutocompleteAdapter(mListener.getContext()));

		findViewById(R.id.advanced_search_button).setOnClickListener(this);
		findViewById(R.id.advanced_options_toogle).setOnClickListener(this);

		// Defaults
        ((Spinner) findViewById(R.id.adv_cmc_spinner)).setSelection(2);

		// Colour buttons use touch, not click; onTouch flips their state on finger-up.
		for (int i : colorButtons) {
            findViewById(i).setOnTouchListener(this);
        }
    }

    /**
     * Uses "name" as the card name column.
     */
    public AdvancedSearchController(SearchControllerListener listener, int viewId) {
        this(listener, viewId, "name");
    }

    /**
     * Scopes every lookup to mMainView, so ids resolve only inside this controller's part of the
     * layout; final so subclasses cannot redirect it.
     */
    @Override
    protected final View findViewById(int resId) {
        return mMainView.findViewById(resId);
    }

    /**
     * Hook for subclasses; null leaves the name field without suggestions.
     */
    protected SimpleCursorAdapter getAutocompleteAdapter(Context context) {
        return null;
    }

    protected QuickActionCursorAdapter createAdapter(SearchControllerListener listener) {
        QuickActionCursorAdapter adapter = new CardSearchResultAdapter(listener, listener.getContext(),
                R.layout.card_list_item, mResult, new String[] { "name", "cmc", "cost", "type" },
                new int[] { R.id.card_name, R.id.card_type, R.id.card_cost, R.id.card_type }, mSortMode, null);
        adapter.setViewBinder(new CardsViewBinder(listener.getContext()));
        return adapter;
    }

	/**
	 * Runs the search for the keyboard's search action, or for an Enter key-down from hardware
	 * keys. Enter key-up and other actions are not handled, so the system may process them.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			updateAdvSearch();
			handled = true;
		} else if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
			updateAdvSearch();
			handled = true;
		}
		return handled;
	}

	/**
	 * The toggle either asks the listener to unlock when locked, slides the options panel open, or
	 * starts the slide-up whose end (onAnimationEnd) hides the panel. The cardFilteredInfo view
	 * resets every field and searches again.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.advanced_options_toogle) {
            if (!mListener.isAdvancedSearchUnlocked()) {
                mListener.onAdvancedSearchUnlockClicked();
            } else if (findViewById(R.id.advanced_options).getVisibility() == View.GONE) {
                Animation animation = AnimationUtils.loadAnimation(v.getContext(), R.anim.slide_down);
                findViewById(R.id.advanced_options).startAnimation(animation);
                findViewById(R.id.advanced_options).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.advanced_options_toogle)).setImageResource(R.drawable.circle_arrow_up);
            } else {
                Animation animation = AnimationUtils.loadAnimation(v.getContext(), R.anim.slide_up);
                animation.setAnimationListener(this);
                findViewById(R.id.advanced_options).startAnimation(animation);
            }
        } else if (v.getId() == R.id.advanced_search_button) {
            // Subclasses can allow searching while locked by overriding allowSimpleSearchIfLocked;
            // otherwise a locked user is sent to the unlock flow instead.
            if (allowSimpleSearchIfLocked() || mListener.isAdvancedSearchUnlocked()) {
                GoogleAnalyticsTracker.getInstance().trackEvent("search", getClass().getSimpleName(), "", 1);
                updateAdvSearch();
            } else {
                mListener.onAdvancedSearchUnlockClicked();
            }
        } else if (v.getId() == R.id.cardFilteredInfo) {
            cleanSearchFields();
            updateAdvSearch();
        }
	}

    /**
     * Hook; false means the search button needs the unlock.
     */
    protected boolean allowSimpleSearchIfLocked() {
        return false;
    }

    /**
     * Reads the stored flag for a colour button id; any other id reads as false.
     */
    private boolean getCurrentStatus(int id) {
		return id == R.id.card_white ? mColorWhiteFilter
				: id == R.id.card_blue ? mColorBlueFilter
						: id == R.id.card_black ? mColorBlackFilter
								: id == R.id.card_red ? mColorRedFilter : id == R.id.card_green ? mColorGreenFilter : false;
	}

	/**
	 * Any exception from building or starting the search is dropped, so callers such as
	 * notifyDataSetChanged never see a failure.
	 */
	protected void updateAdvSearch() {
		try {
			updateAdvSearch(mSelectedCard);
		} catch (Exception e) {
			// Ignore search failures
		}
	}

	/**
	 * Synchronized so two triggers cannot interleave while reading fields and computing
	 * mLastSetPos. It collapses the options panel, works out setId, joins the text, rarity, colour
	 * and cmc clauses into one selection, and starts the background search.
	 */
	protected synchronized void updateAdvSearch(String selectedCard) {
		// Set query
		String name = mText.getText().toString().trim();
		String fQuery = null;

        // Hides any earlier "no results" view before a new search begins.
        findViewById(R.id.advanced_no_results).setVisibility(View.GONE);

		enableControls(false);
		// The slide-up ends in onAnimationEnd, which hides the options panel so the results list
		// shows.
		Animation animation = AnimationUtils.loadAnimation(mListener.getContext(), R.anim.slide_up);
		animation.setAnimationListener(this);
		findViewById(R.id.advanced_options).startAnimation(animation);

		// Filter
		long setId;
		int cardFormatPosition = ((Spinner) findViewById(R.id.adv_card_set)).getSelectedItemPosition();
		// In set mode the position indexes the merged sets cursor. Example: position 0 reads the
		// "All Sets" row and gives setId -1; position 3 reads the third real set's _id.
		if (mFilteringBySet) {
			Cursor cursor = mSetsAdapter.getCursor();
            mLastSetPos = cardFormatPosition == -1 ? mLastSetPos : cardFormatPosition;
            cursor.moveToPosition(mLastSetPos);
			setId = cursor.getLong(cursor.getColumnIndex("_id"));
		} else {
            // In format mode setId is the format position, not a database id. Position 0 becomes
            // -1, meaning no format filter, and position 2 stays 2 for the thread to look up in
            // mFormatAdapter.
            mLastSetPos = cardFormatPosition == -1 ? mLastSetPos : cardFormatPosition;
            setId = mLastSetPos == 0 ? -1 : mLastSetPos;
		}

		View v = findViewById(R.id.card_rarities);
		String fRarityQuery = CardUtils.getRarityQuery(v);
		CardSearchParams params = SearchUtils.getParams(name, ((TextView) findViewById(R.id.adv_search_card_type)).getText().toString().trim(),
				((TextView) findViewById(R.id.adv_search_card_rules)).getText().toString().trim());
		String fColorQueryString = getColorQueryString();
        String fCmcQuery = getCmcQuery();
		// Each part begins with its own " AND ..." or is empty, so they can be joined directly
		// after params.queryString. The ? placeholders come only from params, and the thread
		// appends its own after them.
		fQuery = params.queryString + fRarityQuery + fColorQueryString + fCmcQuery;

		enableControls(false);
		performAdvancedSearch(name, fQuery, params, setId, selectedCard);
	}

    /**
     * Builds " AND cmc <op> <n>" from the operator spinner's item text and the number field.
     * Example: item text ">=" and text "3" give " AND cmc >= 3".
     */
    private String getCmcQuery() {
        TextView cmcText = (TextView) findViewById(R.id.adv_cmc);
        Spinner cmcSpinner = (Spinner) findViewById(R.id.adv_cmc_spinner);
        String connector = "";

        // An empty or non-numeric field makes parseInt throw, which leaves the clause empty, so
        // cmc is not filtered.
        try {
            int cmc = Integer.parseInt(cmcText.getText().toString());
            connector = " AND cmc " + cmcSpinner.getSelectedItem().toString() + " " + cmc;
        } catch (Exception e) {
            // Do nothing
        }

        return connector;
    }

    @SuppressLint("DefaultLocale")
	protected void performAdvancedSearch(String name, String fQuery, CardSearchParams params, final long setId, final String selectedCard) {
        new PerformAdvancedSearchThread(selectedCard, fQuery, name, setId, params).start();
    }

    /**
     * Hook on the finished cursor before it is delivered; the default returns it unchanged, and a
     * null return skips delivery.
     */
    protected Cursor performFiltering(Cursor cursor) {
        return cursor;
    }

	/**
	 * Unknown positions, including -1 for no selection, give no colour clause.
	 */
	private String getColorQueryString() {
        switch (((Spinner) findViewById(R.id.search_color_mode)).getSelectedItemPosition()) {
            case COLOR_MODE_ALL:
                return getColorQueryStringNonExcluding();

            case COLOR_MODE_ANY:
                return getColorQueryStringExcluding();

            case COLOR_MODE_ANY_NO_COLORLESS:
                return getColorQueryStringExcludingOthersAndColorless();

            case COLOR_MODE_EXACT:
                return getColorQueryStringExactly();

            default:
                break;
        }

        return "";
    }

	/**
	 * Requires at least one selected colour and forbids every unselected one, so colourless costs
	 * fail the OR group. Example: white and blue selected excludes B, R and G and requires W or U.
	 * With nothing selected, only the five exclusions remain.
	 */
	private String getColorQueryStringExcludingOthersAndColorless() {
		String nonColors = "";
		String colors = "";

		if (!mColorWhiteFilter) {
			nonColors += " AND cost not Like '%W%'";
		} else {
			colors += " OR cost Like '%W%'";
		}

		if (!mColorBlueFilter) {
			nonColors += " AND cost not Like '%U%'";
		} else {
			colors += " OR cost Like '%U%'";
		}

		if (!mColorBlackFilter) {
			nonColors += " AND cost not Like '%B%'";
		} else {
			colors += " OR cost Like '%B%'";
		}

		if (!mColorRedFilter) {
			nonColors += " AND cost not Like '%R%'";
		} else {
			colors += " OR cost Like '%R%'";
		}

		if (!mColorGreenFilter) {
			nonColors += " AND cost not Like '%G%'";
		} else {
			colors += " OR cost Like '%G%'";
		}

		// substring(3) drops the leading " OR" of the first alternative so the group reads "( cost
		// Like ... OR ... )".
		return colors.length() > 0 ? nonColors + "AND (" + colors.substring(3) + ")" : nonColors;
	}

	/**
	 * Every colour is either required or forbidden, so the cost letters must match the selection
	 * exactly. With none selected, only costs free of all five letters match.
	 */
	private String getColorQueryStringExactly() {
		String fColorQueryString = "";
		if (!mColorWhiteFilter) {
			fColorQueryString += " AND cost not Like '%W%'";
		} else {
			fColorQueryString += " AND cost Like '%W%'";
		}

		if (!mColorBlueFilter) {
			fColorQueryString += " AND cost not Like '%U%'";
		} else {
			fColorQueryString += " AND cost Like '%U%'";
		}

		if (!mColorBlackFilter) {
			fColorQueryString += " AND cost not Like '%B%'";
		} else {
			fColorQueryString += " AND cost Like '%B%'";
		}

		if (!mColorRedFilter) {
			fColorQueryString += " AND cost not Like '%R%'";
		} else {
			fColorQueryString += " AND cost Like '%R%'";
		}

		if (!mColorGreenFilter) {
			fColorQueryString += " AND cost not Like '%G%'";
		} else {
			fColorQueryString += " AND cost Like '%G%'";
		}
		return fColorQueryString;
	}

	/**
	 * Requires each selected colour and leaves the others open; with none selected, the clause is
	 * empty and colour is not filtered.
	 */
	private String getColorQueryStringNonExcluding() {
		String fColorQueryString = "";

		if (mColorWhiteFilter) {
			fColorQueryString += " AND cost Like '%W%'";
		}

		if (mColorBlueFilter) {
			fColorQueryString += " AND cost Like '%U%'";
		}

		if (mColorBlackFilter) {
			fColorQueryString += " AND cost Like '%B%'";
		}

		if (mColorRedFilter) {
			fColorQueryString += " AND cost Like '%R%'";
		}

		if (mColorGreenFilter) {
			fColorQueryString += " AND cost Like '%G%'";
		}
		return fColorQueryString;
	}

	/**
	 * Forbids each unselected colour; costs with no colour letters still match, so colourless
	 * cards pass.
	 */
	private String getColorQueryStringExcluding() {
		String fColorQueryString = "";

		if (!mColorWhiteFilter) {
			fColorQueryString += " AND cost not Like '%W%'";
		}

		if (!mColorBlueFilter) {
			fColorQueryString += " AND cost not Like '%U%'";
		}

		if (!mColorBlackFilter) {
			fColorQueryString += " AND cost not Like '%B%'";
		}

		if (!mColorRedFilter) {
			fColorQueryString += " AND cost not Like '%R%'";
		}

		if (!mColorGreenFilter) {
			fColorQueryString += " AND cost not Like '%G%'";
		}
		return fColorQueryString;
	}

	/**
	 * Besides the base behaviour, it shows the "searching" indicator while disabled and locks the
	 * search and options buttons so a second search cannot be started mid-query.
	 */
	@Override
	protected void enableControls(boolean enabled) {
        super.enableControls(enabled);

		if (enabled) {
			findViewById(R.id.searching).setVisibility(View.GONE);
		} else {
			findViewById(R.id.searching).setVisibility(View.VISIBLE);
		}
		
		findViewById(R.id.advanced_search_button).setEnabled(enabled);
		findViewById(R.id.advanced_options_toogle).setEnabled(enabled);
	}

	/**
	 * Requires mResult to be non-null and the position to be inside it; it moves the shared
	 * cursor, so callers must not rely on its prior position.
	 */
	public String getColumnAtPosition(String field, int position) {
		mResult.moveToPosition(position);
		return mResult.getString(mResult.getColumnIndex(field));
	}

	/**
	 * Re-runs the current search so the list reflects changed data.
	 */
	public void notifyDataSetChanged() {
		updateAdvSearch();
	}

	/**
	 * Position 0 of the mode spinner selects formats and any other position selects sets; the
	 * adapter is swapped right away.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (position == 0) {
			mFilteringBySet = false;
		} else {
			mFilteringBySet = true;
		} 
		setFormatOrSetAdapter();
	}
	
	/**
	 * Swapping adapters resets the shown list, so callers that restore a position must select it
	 * after this call.
	 */
	public void setFormatOrSetAdapter() {
		Spinner spinner = (Spinner) findViewById(R.id.adv_card_set);
		if (mFilteringBySet) {
			spinner.setAdapter(mSetsAdapter);
		} else {
			spinner.setAdapter(mFormatAdapter);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Do nothing
	}
	
	/**
	 * Saves each field under the prefix and parks the current cursor in the static slot for a
	 * later restore.
	 */
	@Override
	public void saveSearchTerms(SharedPreferences.Editor edit) {
        String prefix = getPrefsPrefix();
        edit.putString(prefix + ADVANCED_SEARCH_TEXT, mText.getText().toString());
        edit.putString(prefix + ADVANCED_SEARCH_TYPE, ((TextView) findViewById(R.id.adv_search_card_type)).getText().toString());
        edit.putString(prefix + ADVANCED_SEARCH_RULES, ((TextView) findViewById(R.id.adv_search_card_rules)).getText().toString());
        edit.putBoolean(prefix + ADVANCED_SEARCH_FORMAT, mFilteringBySet);
        edit.putInt(prefix + ADVANCED_SEARCH_FORMAT_DETAILS, ((Spinner) findViewById(R.id.adv_card_set)).getSelectedItemPosition());

        // Rarities
        edit.putBoolean(prefix + ADVANCED_SEARCH_MYTHIC, ((CheckBox) findViewById(R.id.adv_search_mythic)).isChecked());
        edit.putBoolean(prefix + ADVANCED_SEARCH_RARE, ((CheckBox) findViewById(R.id.adv_search_rare)).isChecked());
        edit.putBoolean(prefix + ADVANCED_SEARCH_UNCOMMON, ((CheckBox) findViewById(R.id.adv_search_uncommon)).isChecked());
        edit.putBoolean(prefix + ADVANCED_SEARCH_COMMON, ((CheckBox) findViewById(R.id.adv_search_common)).isChecked());

        // Colors
        edit.putBoolean(prefix + ADVANCED_SEARCH_COLOR_W, mColorWhiteFilter);
        edit.putBoolean(prefix + ADVANCED_SEARCH_COLOR_U, mColorBlueFilter);
        edit.putBoolean(prefix + ADVANCED_SEARCH_COLOR_B, mColorBlackFilter);
        edit.putBoolean(prefix + ADVANCED_SEARCH_COLOR_R, mColorRedFilter);
        edit.putBoolean(prefix + ADVANCED_SEARCH_COLOR_G, mColorGreenFilter);
        edit.putInt(prefix + ADVANCED_SEARCH_COLOR_MODE, ((Spinner) findViewById(R.id.search_color_mode)).getSelectedItemPosition());

        // CMC
        edit.putInt(prefix + ADVANCED_SEARCH_CMC_OPERATOR, ((Spinner) findViewById(R.id.adv_cmc_spinner)).getSelectedItemPosition());
        edit.putString(prefix + ADVANCED_SEARCH_CMC_VALUE, ((TextView) findViewById(R.id.adv_cmc)).getText().toString());
        storeStaticResult(mResult);
	}

    /**
     * Restores fields only; the empty card and false flag mean no saved result is shown.
     */
    public void restoreSearchTerms(SharedPreferences prefs) {
		restoreSearchTerms(prefs, "", false);
	}
	
    /**
     * Fields are set right away. The set or format position is applied 200 ms later on the UI
     * thread, and when restoreSearch is true the parked cursor is shown then.
     */
    @Override
    public void restoreSearchTerms(SharedPreferences prefs, String selectedCard, boolean restoreSearch ) {
        String prefix = getPrefsPrefix();
		mText.setText(prefs.getString(prefix + ADVANCED_SEARCH_TEXT, ""));
		((TextView) findViewById(R.id.adv_search_card_type)).setText(prefs.getString(prefix + ADVANCED_SEARCH_TYPE, ""));
		((TextView) findViewById(R.id.adv_search_card_rules)).setText(prefs.getString(prefix + ADVANCED_SEARCH_RULES, ""));
		// The adapter is chosen from the saved flag before the mode spinner is set, so the list
		// matches even before onItemSelected fires.
		mFilteringBySet = prefs.getBoolean(prefix + ADVANCED_SEARCH_FORMAT, false);
		setFormatOrSetAdapter();
		Spinner spinner = (Spinner) findViewById(R.id.adv_set_format_spinner);
		// Position 1 is enough to mean set mode, since onItemSelected treats any non-zero position
		// as sets.
		if (mFilteringBySet) {
			spinner.setSelection(1);
		} else {
			spinner.setSelection(0);
		}

        // Rarities
		((CheckBox) findViewById(R.id.adv_search_mythic)).setChecked(prefs.getBoolean(prefix + ADVANCED_SEARCH_MYTHIC, false));
        ((CheckBox) findViewById(R.id.adv_search_rare)).setChecked(prefs.getBoolean(prefix + ADVANCED_SEARCH_RARE, false));
        ((CheckBox) findViewById(R.id.adv_search_uncommon)).setChecked(prefs.getBoolean(prefix + ADVANCED_SEARCH_UNCOMMON, false));
        ((CheckBox) findViewById(R.id.adv_search_common)).setChecked(prefs.getBoolean(prefix + ADVANCED_SEARCH_COMMON, false));

        // Colors
		applyBgToColorFilter(R.id.card_white, ADVANCED_SEARCH_COLOR_W, prefs);
        applyBgToColorFilter(R.id.card_blue, ADVANCED_SEARCH_COLOR_U, prefs);
        applyBgToColorFilter(R.id.card_black, ADVANCED_SEARCH_COLOR_B, prefs);
        applyBgToColorFilter(R.id.card_red, ADVANCED_SEARCH_COLOR_R, prefs);
        applyBgToColorFilter(R.id.card_green, ADVANCED_SEARCH_COLOR_G, prefs);
        ((Spinner) findViewById(R.id.search_color_mode)).setSelection(prefs.getInt(prefix + ADVANCED_SEARCH_COLOR_MODE, COLOR_MODE_ALL));

        // CMC
        ((Spinner) findViewById(R.id.adv_cmc_spinner)).setSelection(prefs.getInt(prefix + ADVANCED_SEARCH_CMC_OPERATOR, 0));
        ((TextView) findViewById(R.id.adv_cmc)).setText(prefs.getString(prefix + ADVANCED_SEARCH_CMC_VALUE, ""));

        // Delayed set spinner update
		final int setPos = prefs.getInt(prefix + ADVANCED_SEARCH_FORMAT_DETAILS, 0);
		final Spinner setSpinner = (Spinner) findViewById(R.id.adv_card_set);
		// The delay lets the adapter swap and spinner callbacks settle first; selecting at once
		// could be undone when onItemSelected swaps the adapter again.
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// The one task has run, so its timer thread ends.
				timer.cancel();
                // Timer tasks run on a background thread, so view changes are posted to the UI
                // thread.
                mListener.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setSpinner.setSelection(setPos);

                        // When a parked cursor exists, the options panel is hidden and the cursor
                        // is shown as if a search had just ended, using the restored name text.
                        if (restoreSearch) {
                            mResult = restoreStaticResult();
                            if (mResult != null) {
                                findViewById(R.id.advanced_options).setVisibility(View.GONE);
                                onResultReady(mText.getText().toString(), selectedCard);
                            }
                        }
                    }
                });
			}
		};
		// Runs once; the task cancels the timer so its thread ends.
		timer.schedule(task, 200);
	}

    /**
     * Reads the saved flag with the current prefix; an absent key counts as off.
     */
    private void applyBgToColorFilter(int id, String prefKey, SharedPreferences prefs) {
        applyBgToColorFilter(id, prefs.getBoolean(getPrefsPrefix() + prefKey, false));
    }
	
	/**
	 * Keeps the button background and the matching colour flag in step; the flags, not the views,
	 * are what the query builders read.
	 */
	private void applyBgToColorFilter(int id, boolean check) {
		View view = findViewById(id);
		view.setBackgroundResource(check ? R.drawable.btn_bottom_pressed : R.drawable.btn_default_normal);
		if (id == R.id.card_white) {
			mColorWhiteFilter = check;
		} else if (id == R.id.card_blue) {
			mColorBlueFilter = check;
		} else if (id == R.id.card_black) {
			mColorBlackFilter = check;
		} else if (id == R.id.card_red) {
			mColorRedFilter = check;
		} else if (id == R.id.card_green) {
			mColorGreenFilter = check;
		}
		view.invalidate();
	}

    /**
     * sResult is static, so the cursor outlives this controller and is shared by every instance
     * that uses these two methods.
     */
    @Override
    protected void storeStaticResult(Cursor result) {
        sResult = result;
    }

    @Override
    protected Cursor restoreStaticResult() {
        return sResult;
    }

    /**
     * Prefix for all saved keys; subclasses override it to keep their terms apart.
     */
    protected String getPrefsPrefix() {
        return "adv.";
    }

    /**
     * Stored so later searches carry the same selection, then marked in the current list.
     */
    @Override
    protected void setSelectedCard(String cardName) {
        mSelectedCard = cardName;
        setItemSelected(getColumnCardName(), cardName);
    }

    @Override
    public void updateSortInSearch() {
        updateAdvSearch();
    }

    /**
     * Ends the slide-up started by the toggle or by a search: hides the panel and flips the arrow
     * to point down.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        findViewById(R.id.advanced_options).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.advanced_options_toogle)).setImageResource(R.drawable.circle_arrow_down);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // Do nothing
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Do nothing
    }

    /**
     * Pro users also get the options panel reopened so they can enter new terms.
     */
    @Override
    public void clearSearchTerms() {
        cleanSearchFields();

        if (mListener.isProVersion() && findViewById(R.id.advanced_options).getVisibility() == View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(mText.getContext(), R.anim.slide_down);
            findViewById(R.id.advanced_options).startAnimation(animation);
            findViewById(R.id.advanced_options).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.advanced_options_toogle)).setImageResource(R.drawable.circle_arrow_up);
        }
    }

    /**
     * Resets every field to the constructor defaults, including cmc operator position 2 and format
     * mode, and clears the shown results.
     */
    protected void cleanSearchFields() {
        mText.setText("");
        ((TextView) findViewById(R.id.adv_search_card_type)).setText("");
        ((TextView) findViewById(R.id.adv_search_card_rules)).setText("");
        mFilteringBySet = false;
        setFormatOrSetAdapter();
        ((Spinner) findViewById(R.id.adv_set_format_spinner)).setSelection(0);
        ((Spinner) findViewById(R.id.adv_card_set)).setSelection(0);
        ((CheckBox) findViewById(R.id.adv_search_mythic)).setChecked(false);
        ((CheckBox) findViewById(R.id.adv_search_rare)).setChecked(false);
        ((CheckBox) findViewById(R.id.adv_search_uncommon)).setChecked(false);
        ((CheckBox) findViewById(R.id.adv_search_common)).setChecked(false);
        applyBgToColorFilter(R.id.card_white, false);
        applyBgToColorFilter(R.id.card_blue, false);
        applyBgToColorFilter(R.id.card_black, false);
        applyBgToColorFilter(R.id.card_red, false);
        applyBgToColorFilter(R.id.card_green, false);
        ((Spinner) findViewById(R.id.search_color_mode)).setSelection(0);
        ((Spinner) findViewById(R.id.adv_cmc_spinner)).setSelection(2);
        ((TextView) findViewById(R.id.adv_cmc)).setText("");
        clearResults();
    }

    /**
     * ACTION_DOWN must return true or the view would not receive the matching ACTION_UP that does
     * the toggle.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            handled = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            for (int i : colorButtons) {
                if (v.getId() == i) {
                    applyBgToColorFilter(i, !getCurrentStatus(i));
                    return true;
                }
            }

            // Touch-up on a view that is not a colour button is left unhandled.
            return false;
        }

        return handled;
    }

    /**
     * The cardFilteredInfo view, wired to onClick's clear-and-search branch, shows only when
     * showCleanList allows it.
     */
    @Override
    protected void prepareNoResultsLayout(View layout) {
        if (showCleanList()) {
            layout.findViewById(R.id.cardFilteredInfo).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.cardFilteredInfo).setOnClickListener(this);
        } else {
            layout.findViewById(R.id.cardFilteredInfo).setVisibility(View.GONE);
        }
    }

    /**
     * Hook; false hides the clean-and-retry view.
     */
    protected boolean showCleanList() {
        return false;
    }

    /**
     * Holds a snapshot of the query inputs taken on the UI thread; the results go into the shared
     * mResult field.
     */
    private final class PerformAdvancedSearchThread extends Thread {
        private final String selectedCard;
        private final String fQuery;
        private final String searchString;
        private final long setId;
        private final CardSearchParams params;

        private PerformAdvancedSearchThread(String selectedCard, String fQuery, String searchString, long setId, CardSearchParams params) {
            this.selectedCard = selectedCard;
            this.fQuery = fQuery;
            this.searchString = searchString;
            this.setId = setId;
            this.params = params;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void run() {
            // -1 means "All Sets" or no format, so only the built selection applies.
            if (setId == -1) {
                mResult = mListener.getContentResolver().query(MtgContentProvider.Cards.getAdvancedContentUri(),
                        MtgContentProvider.Cards.getProjectionMap(), fQuery, params.params, getSorting());
            } else if (mFilteringBySet) {
                // The set id goes last because its ? is appended after fQuery, whose placeholders
                // take the params values in order.
                String[] fParams = new String[params.params.length + 1];
                System.arraycopy(params.params, 0, fParams, 0, params.params.length);
                fParams[params.params.length] = String.valueOf(setId);
                mResult = mListener.getContentResolver().query(MtgContentProvider.Cards.getAdvancedContentUri(), null,
                        fQuery + " AND set_id = ? ", fParams, getSorting());
            } else {
                // setId is the format list position here. The display name is lowercased and
                // turned into the internal format name used in the database.
                String givenFormat = mFormatAdapter.getItem((int) setId).toString().toLowerCase();
                String format = FormatUtils.getUnlocalizedFormatName(givenFormat, mListener.getContext());

                String[] fParams;
                String filterQuery;

                // Pauper excludes sets with tournamentValid = 0, cards banned in the format and
                // special cards, and keeps only rarities 'C' or 'L'. Only the ban check takes a
                // parameter.
                if (format.equals("pauper")) {
                    fParams = new String[params.params.length + 1];
                    System.arraycopy(params.params, 0, fParams, 0, params.params.length);
                    fParams[params.params.length] = format;
                    filterQuery = "cardsets.set_id NOT IN (SELECT _id FROM sets WHERE tournamentValid = 0)" +
                            "AND cards._id NOT IN (SELECT card_id from bannedformat WHERE format = ?)" +
                            " AND cards.special=0 AND (cardsets.rarity = 'C' OR cardsets.rarity = 'L')";
                } else if (FormatUtils.isEternal(format)) {
                    fParams = new String[params.params.length + 1];
                    System.arraycopy(params.params, 0, fParams, 0, params.params.length);
                    fParams[params.params.length] = format;
                    filterQuery = "cardsets.set_id NOT IN (SELECT _id FROM sets WHERE tournamentValid = 0)" +
                            "AND cards._id NOT IN (SELECT card_id from bannedformat WHERE format = ?)" +
                            " AND cards.special=0";

                } else {
                    // Other formats use two placeholders, one for the setsformat legality check
                    // and one for the ban list, so the format name is appended twice in that
                    // order.
                    fParams = new String[params.params.length + 2];
                    System.arraycopy(params.params, 0, fParams, 0, params.params.length);
                    fParams[params.params.length] = format;
                    fParams[params.params.length + 1] = format;
                    filterQuery = "cardsets.set_id IN (SELECT set_id FROM setsformat WHERE format = ?)" +
                            "AND cards._id NOT IN (SELECT card_id from bannedformat WHERE format = ?)" +
                            " AND cards.special=0";

                }

                // Tiny Leaders adds a cmc cap of 3 on top of the legality rules.
                if (format.equals("tiny_leaders")) {
                    filterQuery += " AND cards.cmc <= 3";
                }
                mResult = mListener.getContentResolver().query(MtgContentProvider.Cards.getAdvancedContentUri(),
                        MtgContentProvider.Cards.getProjectionMap(), fQuery + " AND " + filterQuery, fParams, getSorting());
            }

            // The subclass hook sees the raw cursor, and may replace or drop it before delivery.
            mResult = performFiltering(mResult);

            // A null cursor from the provider or the hook leaves the earlier results in place,
            // with no callback.
            if (mResult != null) {
                onResultReady(searchString, selectedCard);
            }
        }
    }
}
