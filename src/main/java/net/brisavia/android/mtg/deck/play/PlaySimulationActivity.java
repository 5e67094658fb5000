/*
 * Runs a play-test of one deck, identified by the deck id extra of the launching intent. loadDeck
 * starts a PrepareDeckTask, which resets the game state in PlaySimulatorDao and draws the opening
 * hand off the UI thread. When it finishes, it broadcasts the hand and library notification
 * actions so those list pages reload, then refreshes the page titles. A five-page ViewPager shows
 * library, hand, battlefield, graveyard and exiled cards, and its titles carry card counts that
 * updateTitles re-reads from the DAO. The action-bar selector dialog lists the same pages. Life
 * and turn counters live in fields, survive recreation through the saved-instance bundle, and are
 * reset together with the deck by resetGame.
 */
package net.brisavia.android.mtg.deck.play;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.dao.PlaySimulatorDao;
import net.brisavia.android.mtg.utils.MtgBaseBaseActivity;
import net.brisavia.android.mtg.utils.MtgBaseFragment;
import net.brisavia.android.mtg.utils.SelectorItem;
import net.brisavia.android.mtg.utils.SelectorMenu;

public class PlaySimulationActivity extends MtgBaseBaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, Animation.AnimationListener {

	// ---------------
	// CONSTANTS
	// ---------------
	// Actions
	public static final String ACTION_LIBRARY_CHANGED = "net.brisavia.mtg.action.library.changed"; //$NON-NLS-1$
	public static final String ACTION_HAND_CHANGED = "net.brisavia.mtg.action.hand.changed"; //$NON-NLS-1$
	public static final String ACTION_BATTLEFIELD_CHANGED = "net.brisavia.mtg.action.battlefield.changed"; //$NON-NLS-1$
	public static final String ACTION_GRAVEYARD_CHANGED = "net.brisavia.mtg.action.graveyard.changed"; //$NON-NLS-1$
	public static final String ACTION_EXILED_CHANGED = "net.brisavia.mtg.action.exiled.changed"; //$NON-NLS-1$
	// Intent Extras
	public static final String EXTRA_DECK_ID = "net.brisavia.mtg.extra.deckid.long"; //$NON-NLS-1$
	// Events
	static final String DECK_READY = "net.shlafi.mtg.event.deck_ready"; //$NON-NLS-1$

	// Save instance
	private static final String SAVE_CURRENT_LIFE = "net.brisavia.mtg.play.save.life.int"; //$NON-NLS-1$
	/**
	 * Only life and turn are saved; the card counts below are read back from PlaySimulatorDao by
	 * updateTitles rather than restored.
	 */
	private static final String SAVE_CURRENT_TURN = "net.brisavia.mtg.play.save.turn.int"; //$NON-NLS-1$

	// -----------------
	// MEMBERS
	// -----------------
	private int mNumCardsInLibrary = 0; 
	/**
	 * Counts shown in the page titles, filled by updateTitles; the battlefield has no counter and
	 * its title shows none.
	 */
	private int mNumCardsInHand = 0;
	private int mNumCardsInGraveyard = 0;
	private int mNumCardsExiled = 0;
	private int mCurrentTurn = 0;
	/**
	 * Starting life, also the value resetGame restores.
	 */
	private int mLifePoints = 20;
	private PlayFragmentsAdapter mFragmentsAdapter;
	/**
	 * Kept so onDestroy can cancel the running preparation and close its progress dialog; each
	 * loadDeck call replaces it.
	 */
	private PrepareDeckTask mPrepareDeckTask;
	
	// -----------------
	// PLAY LOCATIONS
	// -----------------
	private static final int POSITION_LIBRARY = 0;
	/**
	 * These are pager page indices and also the item ids of the selector menu, so both must stay
	 * in the 0..4 range that getCount covers.
	 */
	private static final int POSITION_HAND = 1;
	private static final int POSITION_BATTLEFIELD = 2;
	private static final int POSITION_GRAVEYARD = 3;
	private static final int POSITION_EXILED = 4;
	
	// -----------------
	// SYSTEM OVERLOADS
	// -----------------
	
	@Override
    protected int getLayoutResId() {
	    return R.layout.activity_play_simulator;
    }
	
	@Override
    protected void afterCreate(Bundle savedInstanceState) {
		findViewById(R.id.playSimulatorNextTurnButton).setOnClickListener(this);
		findViewById(R.id.playSimulatorShowMoreOptions).setOnClickListener(this);
		findViewById(R.id.playSimulatorPlayerLife).setOnClickListener(this);
		
		// Swaps in the preferred button layout and wires the life buttons before anything reads
		// them.
		handleButtonsLayout();
		
		// Starts deck preparation, or calls finish when the intent has no deck id; the pager below
		// is still set up either way.
		parseIntent();
		
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		mFragmentsAdapter = new PlayFragmentsAdapter(getSupportFragmentManager());
		pager.setAdapter(mFragmentsAdapter);
		pager.setOnPageChangeListener(this);
		// Opens on the hand, the page whose title setupActionBar puts in the selector.
		pager.setCurrentItem(POSITION_HAND);
    }
	

	@Override
	protected void setupActionBar() {
		super.setupActionBar();
		// Uses the adapter built in afterCreate, so it relies on that having run first.
		setMenuSelectorText(mFragmentsAdapter.getPageTitle(POSITION_HAND).toString());
	}

	@Override
	public boolean usingSelectorOnActionBar() {
	    return true;
	}
	

	@Override
	protected Dialog createMenuSelector() {
		final SelectorMenu menuAdapter = new SelectorMenu(this);
		// Adds one entry per pager page, with the page index as the item id.
		onMenuSelectorCreated(menuAdapter);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(menuAdapter.getTitle());
		builder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onMenuSelectorSelected((SelectorItem)menuAdapter.getItem(which));
			}

		});
		
		builder.setInverseBackgroundForced(true);
		return builder.create();
	}
	
	protected void onMenuSelectorSelected(SelectorItem item) {
		// The item id is the page index added in onMenuSelectorCreated, so it can go straight to
		// setCurrentItem.
		int page = item.getItemId();
		((ViewPager)findViewById(R.id.pager)).setCurrentItem(page);
	}
	
	private void onMenuSelectorCreated(SelectorMenu menu) {
		for (int i=0; i<mFragmentsAdapter.getCount(); i++) {
			menu.add(i, mFragmentsAdapter.getPageTitle(i).toString());
		}
	}
	
	@Override
	public void onBackPressed() {
		// The exit confirmation appears only when the preference is on; with the default false,
		// back leaves immediately.
		if (shouldShowAlert()) {
			showAlert();
		} else {
			super.onBackPressed();
		}
	}
	
	private void showAlert() {
		new AlertDialog.Builder(this)
			.setMessage(R.string.alert_exit_playtest)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Calls the superclass directly so the preference check in this class's
					// onBackPressed is not repeated and the alert does not reopen.
					PlaySimulationActivity.super.onBackPressed();
				}
			})
			.setNegativeButton(R.string.playtest_exit_no, new DialogInterface.OnClickListener() {
				// Does nothing, so the dialog just closes and the play-test continues.
				public void onClick(DialogInterface dialog, int which) {
					
				}
			})
			.create()
			.show();
	}

	private boolean shouldShowAlert() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		return pref.getBoolean("showAlertExitingPlaytest", false);
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
	    outState.putInt(SAVE_CURRENT_LIFE, mLifePoints);
	    outState.putInt(SAVE_CURRENT_TURN, mCurrentTurn);
    }
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    
	    // getInt yields 0 for a missing key.
	    mLifePoints = savedInstanceState.getInt(SAVE_CURRENT_LIFE);
	    mCurrentTurn = savedInstanceState.getInt(SAVE_CURRENT_TURN);
	    // Adding 0 leaves the restored value unchanged and only writes it into the life view.
	    updateLife(0);
    }
	
	@SuppressLint("InflateParams")
    private void handleButtonsLayout() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Stored as a string; 1 and 2 select alternative layouts, and any other number keeps the
		// one from the activity layout. A non-numeric value makes parseInt throw.
		String layout = pref.getString("buttons_layout", "0");
		
		LayoutInflater inflater = LayoutInflater.from(this);
		switch (Integer.parseInt(layout)) {
		case 1: {
			View v = inflater.inflate(R.layout.buttons_layout2, null, false);
			replaceView(R.id.buttons_layout, v);
			break;
		}
		
		case 2: {
			View v = inflater.inflate(R.layout.buttons_layout3, null, false);
			replaceView(R.id.buttons_layout, v);
			break;
		}
			
		default:
			break;
		}
		
		// Listeners are attached after any replacement, so they land on the buttons now on screen;
		// each alternative layout must carry these ids.
		findViewById(R.id.add_1_button).setOnClickListener(this);
		findViewById(R.id.add_5_button).setOnClickListener(this);
		findViewById(R.id.substract_1_button).setOnClickListener(this);
		findViewById(R.id.substract_5_button).setOnClickListener(this);
	}
	
	private void replaceView(int viewId, View newView) {
		// The old view is removed and the new one inserted at the same child index, keeping the
		// sibling order. The new view was inflated without a root, so addView gives it the
		// parent's default layout params.
		ViewGroup parent = (ViewGroup) findViewById(viewId).getParent();
		for (int i=0; i<parent.getChildCount(); i++) {
			if (parent.getChildAt(i).getId() == viewId) {
				parent.removeViewAt(i);
				parent.addView(newView, i);
				break;
			}
		}
	}

	@Override
    protected MtgBaseFragment getMainFragment() {
	    // No single main fragment; the pages come from the pager adapter.
	    return null;
    }

	@Override
    protected boolean isTopLevelActivity() {
	    return false;
    }

	@Override
    protected String getMainTitle() {
	    return "";
    }

	public void updateTitles() {
		// Library size comes from the DAO's in-memory list, while the other counts are queried
		// through the content resolver.
		mNumCardsInLibrary = PlaySimulatorDao.getLibrary().size();
		mNumCardsInHand = PlaySimulatorDao.getCount(getContentResolver(), PlayLocation.Hand);
		mNumCardsInGraveyard = PlaySimulatorDao.getCount(getContentResolver(), PlayLocation.Graveyard);
		mNumCardsExiled = PlaySimulatorDao.getCount(getContentResolver(), PlayLocation.Exiled);
		
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// Makes the pager ask for its page titles again, and the selector text is then set to the
		// current page's new title.
		pager.getAdapter().notifyDataSetChanged();
		setMenuSelectorText(pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
        MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.play_simulator, menu);
		
    	return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.menu_play_reset:
        	// Resetting happens only after the user confirms.
        	askForConfirmationOnReset();
        	break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
	}
	
	private void askForConfirmationOnReset() {
		new AlertDialog.Builder(this)
			.setMessage(getText(R.string.reset_game_body))
			.setTitle(getText(R.string.reset_game_title))
			.setPositiveButton(getText(android.R.string.yes), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					resetGame();
				}
			})
			.setNegativeButton(getText(android.R.string.no), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create()
			.show();
	}
	
	/**
	 * Life is set first and then redrawn with updateLife(0). updateTitles runs before the new task
	 * finishes, so it shows the counts of the moment; onPostExecute calls it again once the new
	 * hand is drawn.
	 */
	private void resetGame() {
		mCurrentTurn = 0;
		updateTurnCounter();
		mLifePoints = 20;
		updateLife(0);
		loadDeck();
		updateTitles();
	}
	
	@Override
    public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Stores the new intent so loadDeck's getIntent reads this deck id, not the old one.
		setIntent(intent);
		parseIntent();
    }
	
	private void parseIntent() {
		loadDeck();
	}
	
	private void loadDeck() {
		Intent intent = getIntent();
		// 0 is the default when the extra is absent and is treated as no deck, which closes the
		// activity.
		long deckId = intent.getLongExtra(EXTRA_DECK_ID, 0);
		if (deckId == 0) {
			finish();
			return;
		}
		
		mPrepareDeckTask = new PrepareDeckTask();
		mPrepareDeckTask.execute(deckId);
	}

	@Override
	protected void onDestroy() {
		// A recreated activity prepares the deck again, so this one's task and dialog end here.
		if (mPrepareDeckTask != null) {
			// cancel(false) does not interrupt a doInBackground already running; it prevents
			// onPostExecute from being called.
			mPrepareDeckTask.cancel(false);
			// mDialog is always set here, because execute runs onPreExecute on this thread before
			// returning. It must be dismissed here since the cancelled task's onPostExecute will
			// not run.
			mPrepareDeckTask.mDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
    public void onClick(View view) {
		if (view.getId() == R.id.playSimulatorNextTurnButton) {
			advanceTurn();
		} else if (view.getId() == R.id.playSimulatorShowMoreOptions) {
			// Toggles the life panel. Hiding plays hide_down first and sets GONE only in
			// onAnimationEnd; showing sets VISIBLE at once while show_up plays.
			ImageView imageView = (ImageView) view;
			View v = findViewById(R.id.playSimulatorLifeLayout);
			int visibility = v.getVisibility();
			
			if (visibility == View.VISIBLE) {
				Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.hide_down);
				animation.setAnimationListener(this);
				imageView.setImageResource(R.drawable.play_show_more);
				v.startAnimation(animation);
			} else {
				Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.show_up);
				v.startAnimation(animation);
				v.setVisibility(View.VISIBLE);
				imageView.setImageResource(R.drawable.play_show_less);
			}
		} else if (view.getId() == R.id.add_1_button) {
			// Life has no bounds here and can go below zero.
			updateLife(1);
		} else if (view.getId() == R.id.add_5_button) {
			updateLife(5);
		} else if (view.getId() == R.id.substract_1_button) {
			updateLife(-1);
		} else if (view.getId() == R.id.substract_5_button) {
			updateLife(-5);
		}
    }

	@Override
    public void onAnimationEnd(Animation animation) {
		// Only the hide animation has this listener, so this runs only after hiding.
		findViewById(R.id.playSimulatorLifeLayout).setVisibility(View.GONE);
    }

	@Override
    public void onAnimationRepeat(Animation animation) {
    }

	@Override
    public void onAnimationStart(Animation animation) {
    }
	
	public void advanceTurn() {
		mCurrentTurn++;
		// Untapping comes before the counter redraw; both run on the UI thread.
		untapAllCards();
		updateTurnCounter();
	}
	
	private void untapAllCards() {
		PlaySimulatorDao.untapAllCards();

		Intent intent = new Intent();
		// Fragments for the battlefield register for this same action, so their list rebuilds with
		// the untapped cards.
		intent.setAction(PlayLocation.Battlefield.getNotificationAction());
		sendBroadcast(intent);
	}
	
	private void updateTurnCounter() {
		((TextView) findViewById(R.id.playSimulatorTurnCount)).setText(getString(R.string.currentTurn) + " " + mCurrentTurn);
	}
	
	private void updateLife(int amount) {
		// A zero amount is used elsewhere to redraw the current value without changing it.
		mLifePoints += amount;
		((TextView) findViewById(R.id.playSimulatorPlayerLife)).setText(String.valueOf(mLifePoints));
	}
	
	// --------------------
	// NESTED CLASS
	// --------------------
	public class PlayFragmentsAdapter extends FragmentPagerAdapter {

		public PlayFragmentsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
        public Fragment getItem(int position) {
			// Stays null for a position outside 0..4, which getCount keeps the pager from
			// requesting.
			Fragment target = null;
			
			switch(position) {
			case POSITION_LIBRARY:
				target = LibraryFragment.newInstance();
				break;
				
			case POSITION_HAND:
				target = HandFragment.newInstance();
				break;
				
			case POSITION_BATTLEFIELD:
				target = BattlefieldFragment.newInstance();
				break;
				
			case POSITION_GRAVEYARD:
				target = GraveyardFragment.newInstance();
				break;
				
			case POSITION_EXILED:
				target = ExiledFragment.newInstance();
				break;
			}
			return target;
        }

		@Override
        public int getCount() {
	        // Must match the number of POSITION constants.
	        return 5;
        }
		
		@Override
        public CharSequence getPageTitle(int position) {
			// Battlefield is the only title without a count, matching updateTitles, which does not
			// count it.
			CharSequence title = null;
			switch(position) {
			case POSITION_LIBRARY:
				title = getString(R.string.library) + " (" + mNumCardsInLibrary + ")";
				break;
				
			case POSITION_HAND:
				title = getString(R.string.hand)  + " (" + mNumCardsInHand + ")";
				break;
				
			case POSITION_BATTLEFIELD:
				title = getString(R.string.battlefield);
				break;
				
			case POSITION_GRAVEYARD:
				title = getString(R.string.graveyard)  + " (" + mNumCardsInGraveyard + ")";
				break;
				
			case POSITION_EXILED:
				title = getString(R.string.exiled)  + " (" + mNumCardsExiled + ")";
				break;
			}
			return title;
	        
        }
		
	}
	
	public class PrepareDeckTask extends AsyncTask<Long, Void, Void> {
		/**
		 * Created on the UI thread in onPreExecute and read by onPostExecute and by the activity's
		 * onDestroy.
		 */
		private ProgressDialog mDialog;
		
		@Override
		protected Void doInBackground(Long... data) {
			// Only the first parameter, the deck id passed by loadDeck, is used.
			PlaySimulatorDao.resetGame(PlaySimulationActivity.this.getContext(), data[0]);
			
			// Draws the opening hand one card at a time. If a draw throws, drawing stops; for
			// example, a failure on the third draw leaves two cards in hand.
			int numCards = HandFragment.INITIAL_HAND_SIZE;
			while(numCards > 0) {
				--numCards;
				try {
					PlaySimulatorDao.drawCard(getContentResolver());
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
			
			return null;
		}
		
		@Override
        protected void onPreExecute() {
	        super.onPreExecute();
	        
	        mDialog = new ProgressDialog(PlaySimulationActivity.this);
	        mDialog.setIndeterminate(true);
	        mDialog.setCancelable(false);
	        mDialog.setMessage(getString(R.string.preparing_play_simulator));
	        mDialog.show();
        }

		@Override
        protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        
	        // Dismissed only if still showing.
	        if (mDialog != null && mDialog.isShowing()) {
	        	mDialog.dismiss();
	        }
			Intent intent;
			
			intent = new Intent();
			// Hand and library both changed, so their fragments are told to rebuild their lists;
			// the titles follow.
			intent.setAction(PlayLocation.Hand.getNotificationAction());
			sendBroadcast(intent);
			
			intent = new Intent();
			intent.setAction(PlayLocation.Library.getNotificationAction());
			sendBroadcast(intent);
			
	        updateTitles();
	        
	        // update action bar
	        supportInvalidateOptionsMenu();
        }
		
	}

	@Override
    public void onPageScrollStateChanged(int state) {
	    
    }

	@Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	    
    }

	@Override
    public void onPageSelected(int position) {
		// Keeps the selector text in step with the page the user swiped to.
		setMenuSelectorText(mFragmentsAdapter.getPageTitle(position).toString());
    }
		
}
