/*
 * Base activity for the app's screens. onCreate applies the saved theme, records top-level
 * screens, builds the navigation drawer and toolbar, and then hands off to the subclass hooks.
 * Each resume binds the in-app billing service, whose connection fills mService and starts a
 * background refresh of purchases and prices, and each pause unbinds it. Resume also shows or
 * hides the ad, applies the screen-on and rotation preferences, and may schedule a rate-us prompt.
 * Navigation helpers either swap a fragment into the detail pane, when the layout has one, or
 * start a separate activity.
 */
package net.brisavia.android.mtg.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.Serializable;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.brisavia.android.mtg.Application;
import net.brisavia.android.mtg.MTGTrackerActivity;
import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.Settings;
import net.brisavia.android.mtg.StatsActivity;
import net.brisavia.android.mtg.TradeActivity;
import net.brisavia.android.mtg.UnlockFeaturesActivity;
import net.brisavia.android.mtg.UnlockFeaturesFragment;
import net.brisavia.android.mtg.cardlists.CardListActivity;
import net.brisavia.android.mtg.cardlists.CardListPhoneActivity;
import net.brisavia.android.mtg.cardlists.CardListsListActivity;
import net.brisavia.android.mtg.cardlists.CardListsListFragment;
import net.brisavia.android.mtg.dao.CardListsDao;
import net.brisavia.android.mtg.dao.DecksDao;
import net.brisavia.android.mtg.dao.GamesDao;
import net.brisavia.android.mtg.deck.DeckListFragment;
import net.brisavia.android.mtg.deck.DeckUtils;
import net.brisavia.android.mtg.deck.DecksActivity;
import net.brisavia.android.mtg.deck.SingleDeckActivity;
import net.brisavia.android.mtg.deck.play.PlaySimulationActivity;
import net.brisavia.android.mtg.format.FormatCardList;
import net.brisavia.android.mtg.format.FormatDetailsActivity;
import net.brisavia.android.mtg.format.FormatDetailsFragment;
import net.brisavia.android.mtg.format.FormatListActivity;
import net.brisavia.android.mtg.format.FormatListFragment;
import net.brisavia.android.mtg.game.PlayerLifeActivity;
import net.brisavia.android.mtg.profiles.ProfilesActivity;
import net.brisavia.android.mtg.profiles.ProfilesFragment;
import net.brisavia.android.mtg.search.CardActivity;
import net.brisavia.android.mtg.search.CardSearchActivity;
import net.brisavia.android.mtg.search.SingleCardList;
import net.brisavia.android.mtg.search.card.CardFragment;
import net.brisavia.android.mtg.search.card.CardFragmentListener;
import net.brisavia.android.mtg.search.card.CardSetFormatActivity;
import net.brisavia.android.mtg.search.shared.CardList;
import net.brisavia.android.mtg.search.shared.CursorCardList;
import net.brisavia.android.mtg.stats.StatsFragment;
import net.brisavia.android.mtg.trade.TradeFragment;

/**
 * Subclasses supply the layout, title, main fragment and top-level status through the abstract
 * hooks. Because onCreate is final, per-screen setup belongs in afterCreate, which runs after the
 * layout and drawer exist and before the toolbar is configured.
 */
public abstract class MtgBaseBaseActivity extends ActionBarActivity implements CardFragmentListener {

    /**
     * Used as the toolbar title only when the selector is off and the value is non-null and
     * non-empty; otherwise the title is hidden.
     */
    protected abstract String getMainTitle();

    /**
     * Inflated in onCreate through the setContentView override. The layout must contain
     * R.id.toolbar, and top-level screens also need R.id.drawer_layout and R.id.drawerMenu.
     */
    protected abstract int getLayoutResId();

    /**
     * True gives the screen a drawer and records it as the up-navigation target. Its home button
     * then works the drawer instead of unwinding.
     */
    protected abstract boolean isTopLevelActivity();

    /**
     * openCardActivity checks this so it does not reopen format details when the main pane already
     * shows them.
     */
    protected abstract MtgBaseFragment getMainFragment();

    protected abstract void afterCreate(Bundle savedInstance);

    public static final String SET_SELECTED = "set.selected.event";
    public static final String PRICE_ENGINE_CHANGED = "price.engine.changed";
    public static final String DEFAULT_TAB_CHANGED = "default.tab.changed.event";

    /**
     * Broadcast action sent when decks change
     */
    public static final String ACTION_DECKS_CHANGED = "net.brisavia.mtg.action.decks.changed";
    public static final String ACTION_CARDLISTS_CHANGED = "net.brisavia.mtg.action.cardlists.changed";

    /**
     * Preference key holding the fully qualified class name of the last top-level screen. onCreate
     * writes it and unwindToLastTopLevelActivity reads it.
     */
    protected static final String LAST_ACTIVITY_CLASS = "net.brisavia.android.lastTopLevelActivityClass.string";

    /**
     * Set in every onCreate from the package name. It is true when the name ends in "pro", which
     * also triggers license validation.
     */
    public boolean mIsProVersion;

    /**
     * Static, so it outlives any one activity. The first activity created fills it with its
     * application context, and later code such as openFacebookPage reuses it.
     */
    public static Context context;

    /**
     * Static and shared by every screen. Each onCreate resets it to match the chosen theme, so the
     * most recently created activity decides its value.
     */
    public static int mDropdownItemResId = android.R.layout.simple_list_item_1;

    /**
     * Request code that openSetsLegal passes to startActivityForResult on handsets.
     */
    public static final int ACTIVITY_SETS_FORMATS = 2;

    /**
     * Counts resumes across all instances in the process. maybeShowRateUsDialog increments it on
     * every resume, and the prompt is considered only once the count has reached 5.
     */
    private static int sTriesCounter = 0;

    /**
     * One generator per activity feeds the dice, coin and planechase rolls.
     */
    private Random mRandom = new Random();

    /**
     * Recreated on each showDicePopUp call. The roll handlers dismiss it before showing a result.
     */
    private CustomPopupWindow mDiceMenu;

    /**
     * Runs pending fragment transactions first, so a fragment just committed is attached and can
     * add its items before the options menu is rebuilt.
     */
    Runnable mUpdateMenuRunnable = new Runnable() {
        @Override
        public void run() {
            getSupportFragmentManager().executePendingTransactions();
            supportInvalidateOptionsMenu();
        }
    };

    // InApp Billing stuff
    private IInAppBillingService mService; // The InApp Billing Service
    static final int IAB_REQUEST_CODE = 6; // Just a code we will use to send
                                           // intents back and forth

    @Override
    protected void onPause() {
        super.onPause();
        // Unbind service
        try {
            // Pairs with the bindService call in onResume. When binding was skipped because no
            // unique billing service resolved, unbindService throws IllegalArgumentException,
            // which is ignored here.
            unbindService(mServiceConn);
        } catch (IllegalArgumentException e) {
            // The service is not running
        }
    }

    /**
     * The helper calls use the remote billing service, so they run on a background AsyncTask. This
     * is started from onServiceConnected right after mService is assigned.
     */
    public void checkItems() {
        AsyncTask<Void, Void, Void> mTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                InAppBIllingHelper.getPurchasedItems(getApplicationContext(), mService);
                InAppBIllingHelper.updatePrices(getApplicationContext(), mService);
                return null;
            }
        };
        mTask.execute((Void) null);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the billing request code is intercepted, and its extras and result code go to the
        // helper. Every other code reaches the superclass, so fragment results still arrive.
        if (requestCode == IAB_REQUEST_CODE) {
            InAppBIllingHelper.processIabResponse(data.getExtras(), resultCode, getApplicationContext());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The callbacks set mService when bound and clear it on disconnect. Each new connection calls
     * checkItems, so purchase state is refreshed on every resume that binds.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            checkItems();
        }
    };

    public void openInAppBillingForItem(final String pItem) {
        // Logs the start of a purchase to analytics, then hands off to the billing helper with the
        // current service binding.
        GoogleAnalyticsTracker.getInstance().trackEvent("purchase", pItem, "started", 1);
        InAppBIllingHelper.openInAppBillingForItem(pItem, mService, this);
    }

    /**
     * Returns if the user purchased the given item
     * 
     * @param pItem
     * @return
     */
    public boolean isItemPurchased(String pItem) {
        // The helper receives only the item code and the application context, not mService.
        return InAppBIllingHelper.isItemPurchased(pItem, getApplicationContext());
    }

    public boolean isAdFree() {
        // Pro builds count as ad-free with no purchase. Otherwise the AdFree item's billing code
        // must be reported as purchased.
        return isProVersion() || isItemPurchased(InAppPurchase.AdFree.getIabCode());
    }

    public boolean isAdvancedSearchUnlocked() {
        return true;
    }

    public void onAdvancedSearchUnlockClicked() {
    }

    public void showInAppPurchaseOfItem(final InAppPurchase pItem) {
        // The message text comes from the item itself. Confirming starts the purchase flow for its
        // billing code, and cancelling does nothing.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setMessage(pItem.getFullString(this));
        dialog.setPositiveButton(getString(R.string.unlock_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openInAppBillingForItem(pItem.getIabCode());
            }
        });
        dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // ignore
            }
        });
        dialog.create().show();
    }

    /**
     * Get explicit Intent for the billing service, or null if it can't be resolved
     * 
     * @return
     */
    private Intent getExplicitIapIntent() {
        Intent explicitServiceIntent = null;

        PackageManager pm = getPackageManager();
        // Implicit bind action for the billing service. It is resolved below into an explicit
        // component, and that explicit intent is what onResume binds with.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");

        List<ResolveInfo> infoList = pm.queryIntentServices(intent, 0);

        // Only exactly one match yields an intent. With zero or several matches, null is returned,
        // onResume skips binding and mService stays null.
        if (infoList != null && infoList.size() == 1) {
            ResolveInfo info = infoList.get(0);

            String pkgName = info.serviceInfo.packageName;
            String className = info.serviceInfo.name;
            ComponentName intentService = new ComponentName(pkgName, className);

            explicitServiceIntent = new Intent();
            explicitServiceIntent.setComponent(intentService);
        }
        return explicitServiceIntent;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the first activity created sets the static context; later ones leave that
        // application context in place.
        if (context == null) {
            context = getApplicationContext();
        }

        // Applying the theme to grab the styles
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The theme must be applied before setContentView inflates views. Any stored value other
        // than "Light", including an unrecognised one, selects the dark theme and its dropdown row
        // layout.
        String themeName = prefs.getString("theme", "Light");
        if (themeName.equals("Light")) {
            setTheme(R.style.AppThemeLight);
            mDropdownItemResId = android.R.layout.simple_list_item_1;
        } else {
            setTheme(R.style.AppThemeDark);
            mDropdownItemResId = android.R.layout.simple_dropdown_item_1line;
        }

        // For example, a package name ending in ".pro" gives true, and any other ending gives the
        // free behaviour with ads and purchases.
        mIsProVersion = getApplication().getPackageName().endsWith("pro");

        if (mIsProVersion) {
            Application app = (Application) getApplication();
            app.validateLicense(this);
        }

        // remember the last top level Activity so it can be reopened
        // when navigating up
        if (isTopLevelActivity()) {
            // commit writes synchronously, so the class name is stored before the rest of creation
            // runs.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(LAST_ACTIVITY_CLASS, getClass().getName()).commit();
        }

        // Goes through the override below, which also installs the toolbar as the support action
        // bar.
        setContentView(getLayoutResId());

        // Set up the navigation drawer
        if (isTopLevelActivity()) {
            // Drawer setup runs only for top-level screens, so mDrawerLayout and mDrawerToggle
            // stay null elsewhere. onPostCreate, onOptionsItemSelected and openMenuDrawer depend
            // on that.
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

            // Retrieving the drawer style to adjust the menu background
            TypedValue typedValue = new TypedValue();
            // Resolving colorBackground from the theme set above gives the drawer menu the light
            // or dark background.
            getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
            findViewById(R.id.drawerMenu).setBackgroundColor(getResources().getColor(typedValue.resourceId));
            // The toggle uses the app name string as both its open and close description. Opening
            // or closing the drawer rebuilds the options menu, and opening also calls
            // hideKeyboard.
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    supportInvalidateOptionsMenu();
                }

                @Override
                public void onDrawerOpened(View view) {
                    super.onDrawerOpened(view);
                    hideKeyboard();
                    supportInvalidateOptionsMenu();
                };
            };
            mDrawerLayout.setDrawerListener(mDrawerToggle);
            // The wrapper is built with this activity and the drawer layout and is not kept in a
            // field.
            new MtgMenuDrawerWrapper(this, mDrawerLayout);
        }

        // Subclass setup runs once the layout and drawer exist but before setupActionBar. The
        // selector flag and title are therefore read after afterCreate has finished.
        afterCreate(savedInstanceState);

        setupActionBar();

    }

    protected void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The home flags are set on the action bar installed by setContentView, and then the same
        // toolbar is installed again.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        setSupportActionBar(toolbar);
        // Selector mode hides the title and reveals the toolbar's custom view. Each tap builds a
        // fresh dialog from createMenuSelector and shows it, so a subclass that enables the
        // selector must return a dialog there.
        if (usingSelectorOnActionBar()) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            toolbar.findViewById(R.id.action_bar_custom_view).setVisibility(View.VISIBLE);
            mToolbarMenuSelector = (TextView) toolbar.findViewById(R.id.menu_selector);
            mToolbarMenuSelector.setVisibility(View.VISIBLE);
            mToolbarMenuSelector.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mSelectorDialog = createMenuSelector();
                    mSelectorDialog.show();
                }
            });
        } else {
            String mainTitle = getMainTitle();
            if (mainTitle != null && mainTitle.length() > 0) {
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSupportActionBar().setTitle(getMainTitle());
            } else {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }
    }

    private void hideKeyboard() {
    }

    private TextView mToolbarMenuSelector;
    private Dialog mSelectorDialog;

    /**
     * The default returns no dialog. It is called only when usingSelectorOnActionBar returns true.
     */
    protected Dialog createMenuSelector() {
        return null;
    }

    /**
     * The default keeps the plain title. Subclasses that return true get the tappable selector in
     * setupActionBar.
     */
    protected boolean usingSelectorOnActionBar() {
        return false;
    }

    /**
     * Does nothing when the selector was never set up, which is the case whenever
     * usingSelectorOnActionBar returns false.
     */
    public void setMenuSelectorText(String pText) {
        if (mToolbarMenuSelector != null) {
            mToolbarMenuSelector.setText(pText);
        }
    }

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only top-level screens have a toggle. Syncing after a restore makes the indicator match
        // whether the drawer is open.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every layout passed here must provide R.id.toolbar, which becomes the support action bar
        // with home shown as up.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
    }

    protected boolean isDashboard() {
        return this instanceof MTGTrackerActivity;
    }

    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Getting ready with InApp Billing
        Intent serviceIntent = getExplicitIapIntent();
        // Binding happens on every resume and is released in onPause, so the service is held only
        // while the screen is in the foreground.
        if (serviceIntent != null) {
            bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        }

        // Controls the AD view
        View adView = findViewById(R.id.ad);
        // The instanceof check also covers a layout with no ad view, since findViewById then
        // returns null.
        if (adView instanceof AdView) {
            if (!isAdFree()) {
                ((AdView) adView).loadAd(new AdRequest());
            } else {
                adView.setVisibility(View.GONE);
            }
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Both display preferences default to true, so a missing key keeps the screen on and
        // allows rotation. Disabling rotation requests an orientation that ignores the sensor.
        boolean stayAwake = preferences.getBoolean("stay_awake", true);
        if (stayAwake) {
            getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        boolean allowRotation = preferences.getBoolean("allow_rotation", true);
        if (allowRotation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        maybeShowRateUsDialog();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean eventHandled = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_SEARCH:
            // Both the down and up events of the search key are consumed, but the search screen
            // opens only on the down event, so one press launches it once.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                openSearchActivity();
            }
            eventHandled = true;
            break;

        default:
            eventHandled = super.dispatchKeyEvent(event);
        }

        return eventHandled;
    }

    public void openInBrowser(String pUrl) {
        // A null URL is ignored. Otherwise the parsed URI is opened with ACTION_VIEW.
        if (pUrl != null) {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.parse(pUrl));
            startActivity(i);
        }
    }

    protected void openSearchActivity() {
        openSearchActivity(null);
    }

    public void openSearchActivity(String text) {
        Intent searchIntent = new Intent(this, CardSearchActivity.class);
        // REORDER_TO_FRONT brings an existing search screen forward instead of stacking another.
        // Null or empty text adds no search_string extra.
        searchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (text != null && text.length() > 0) {
            searchIntent.putExtra("search_string", text);
        }
        startActivity(searchIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.general, menu);
        return true;
    }

    /**
     * Flip a virtual coin
     */
    private void flipCoin() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        /* Creates ImageView to be the View of the AlertDialog */
        ImageView image = new ImageView(this);
        // nextBoolean picks heads or tails with equal odds, and the image and title are chosen
        // together.
        if (mRandom.nextBoolean()) {
            image.setImageResource(R.drawable.quarter_head);
            builder.setTitle(getText(R.string.head));
        } else {
            image.setImageResource(R.drawable.quarter_tail);
            builder.setTitle(getText(R.string.tails));
        }
        builder.setView(image);
        builder.setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void onClick(DialogInterface dialog, int which) {
        // do nothing
    }

    /**
     * Display the Dice menu
     */
    protected void showDicePopUp(View pView) {

        // Each call builds a new popup anchored on the given view. All six entries share one
        // listener that dispatches by view id in onDiceDialogClick.
        mDiceMenu = new CustomPopupWindow(pView);
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDiceDialogClick(v);
            }
        };

        mDiceMenu.setContentView(R.layout.dice);
        mDiceMenu.findViewById(R.id.dice_4).setOnClickListener(onClick);
        mDiceMenu.findViewById(R.id.dice_6).setOnClickListener(onClick);
        mDiceMenu.findViewById(R.id.dice_10).setOnClickListener(onClick);
        mDiceMenu.findViewById(R.id.dice_20).setOnClickListener(onClick);
        mDiceMenu.findViewById(R.id.planeswalker_dice).setOnClickListener(onClick);
        mDiceMenu.findViewById(R.id.coin).setOnClickListener(onClick);

        mDiceMenu.showLikeQuickAction();

    }

    public void onDiceDialogClick(View pView) {
        // Numbered dice are dismissed inside displayDiceResult, while the planechase and coin
        // branches dismiss the popup here before showing their dialogs. Ids not listed are
        // ignored.
        if (pView.getId() == R.id.dice_4) {
            displayDiceResult(4);
        } else if (pView.getId() == R.id.dice_6) {
            displayDiceResult(6);
        } else if (pView.getId() == R.id.dice_10) {
            displayDiceResult(10);
        } else if (pView.getId() == R.id.dice_20) {
            displayDiceResult(20);
        } else if (pView.getId() == R.id.planeswalker_dice) {
            mDiceMenu.dismiss();
            rollPlanechaseDice();
        } else if (pView.getId() == R.id.coin) {
            mDiceMenu.dismiss();
            flipCoin();
        }
    }

    protected void rollPlanechaseDice() {
        int diceResId;
        // Planechase rolls
        switch (mRandom.nextInt(6)) {
        case 0:
            diceResId = R.drawable.planeswalker_dice_plane;
            break;
        case 1:
            diceResId = R.drawable.planeswalker_dice_chaos;
            break;
        default:
            diceResId = R.drawable.planeswalker_dice_empty;
            break;
        }
        ImageView image = new ImageView(MtgBaseBaseActivity.this);
        image.setImageResource(diceResId);
        AlertDialog.Builder planechaseDice = new AlertDialog.Builder(MtgBaseBaseActivity.this).setView(image)
                .setTitle(R.string.planechase_dice);
        planechaseDice.setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        planechaseDice.create().show();

    }

    /**
     * Rolls a dice with the given number of sides and shows the result
     * 
     * @param pDice
     *            the dice range
     */
    private void displayDiceResult(int pDice) {
        // nextInt(pDice) gives 0 to pDice-1, and the increment shifts this to 1 to pDice. For a
        // D20, a draw of 19 shows 20 and a draw of 0 shows 1. pDice must be positive.
        int rnd = mRandom.nextInt(pDice);
        rnd++;
        mDiceMenu.dismiss();
        TextView value = new TextView(this);
        value.setText(String.valueOf(rnd));
        value.setTextSize(52);
        value.setTextColor(Color.BLACK);
        value.setGravity(Gravity.CENTER);
        value.setBackgroundResource(R.drawable.planeswalker_dice_empty);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // The title appends the die size, for example "(D6)" for the six-sided die.
        dialog.setTitle(getString(R.string.dice_roll) + "(D" + pDice + ")");
        dialog.setView(value);
        dialog.setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every listed item reports handled, even when the drawer toggle does not handle the
        // click. Unknown ids return false so other handlers can take them.
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.menu_search:
            openSearchActivity();
            break;

        case android.R.id.home:
            // A toggle exists only on top-level screens, where home opens or closes the drawer.
            // Without one, a top-level screen goes back and any other screen returns to the last
            // recorded top-level screen.
            if (mDrawerToggle != null) {
                mDrawerToggle.onOptionsItemSelected(item);
            } else {
                if (isTopLevelActivity()) {
                    super.onBackPressed();
                } else {
                    unwindToLastTopLevelActivity();
                }
            }
            break;

        case R.id.menu_roll_dice:
            showDicePopUp(findViewById(android.R.id.content));
            break;

        case R.id.menu_settings:
            openSettings();
            break;

        default:
            handled = false;
        }
        return handled;
    }

    private void unwindToLastTopLevelActivity() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to the dashboard class when no top-level screen has been recorded yet.
        String className = prefs.getString(MtgBaseBaseActivity.LAST_ACTIVITY_CLASS, MTGTrackerActivity.class.getName());

        // then open the activity
        try {
            Class<?> clazz = Class.forName(className);
            Intent homeIntent = new Intent(this, clazz);
            // CLEAR_TOP finishes the activities above an existing instance of that screen, so up
            // navigation returns to it instead of adding a copy.
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(homeIntent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            // A stored name that does not resolve to a class falls back to ordinary back
            // navigation.
            super.onBackPressed();
        }
    }

    @Override
    public void addToCardList(String cardName) {
        Intent addToCardListIntent;
        // The presence of the detail pane decides between the tablet and phone card list screens.
        // Both open in add mode on the most recent list id from CardListsDao.
        if (hasDetailFragment()) {
            addToCardListIntent = new Intent(this, CardListActivity.class);
        } else {
            addToCardListIntent = new Intent(this, CardListPhoneActivity.class);
        }
        addToCardListIntent.putExtra("param.mode", "mode.option.add");
        addToCardListIntent.putExtra("extra.cardList.id.long",
                CardListsDao.getLatestCardListId(getContext()));
        addToCardListIntent.putExtra("card_name", cardName);
        addToCardListIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(addToCardListIntent);
    }

    @Override
    public void addToDeck(String cardName) {
        // Targets the most recent deck as reported by DeckUtils, and REORDER_TO_FRONT brings an
        // existing deck screen forward.
        Long deckId = DeckUtils.getLatestDeckId(getContext());
        Intent addToDeckIntent = new Intent(getContext(), SingleDeckActivity.class);
        addToDeckIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        addToDeckIntent.putExtra("_id", deckId);
        addToDeckIntent.putExtra("card_name", cardName);
        startActivity(addToDeckIntent);
    }

    public void openSingleCardActivity(long pCardId) {
        Intent i = new Intent(this, CardActivity.class);
        i.putExtra("card_id", pCardId);
        startActivity(i);
    }

    public void openSingleCardActivity(String pCardName) {
        Intent i = new Intent(this, CardActivity.class);
        // A null or empty name adds no extra, so CardActivity starts without a card name.
        if (pCardName != null && pCardName.length() > 0) {
            i.putExtra("card_name", pCardName);
        }
        startActivity(i);
    }

    public void openCardActivity(String pCardName) {
        // On tablets the card replaces the detail pane, with no set given. On phones a card screen
        // is started.
        if (hasDetailFragment()) {
            setDetailsFragment(CardFragment.newInstance(pCardName, null));
        } else {
            Intent i = new Intent(this, CardActivity.class);
            i.putExtra("card_name", pCardName);
            startActivity(i);
        }
    }

    public void openCardActivity(CardList cards, int position) {
        long cardId = cards.getCardId(position);
        // A negative id at the position means there is no card to show, so nothing opens.
        if (cardId < 0) {
            return;
        }

        // The list is stored statically before any launch, so CardActivity can look up the card by
        // the position passed in card_position.
        CardActivity.storeSharedCardList(cards);

        if (hasDetailFragment()) {
            // Search-backed lists reopen the search screen with its refresh and restore flags.
            // Format lists open format details, reading the format from the detail-pane fragment,
            // unless that is already the main fragment. Any other list shows the card in the
            // detail pane.
            if (cards instanceof CursorCardList || cards instanceof SingleCardList) {
                Intent i = new Intent(this, CardSearchActivity.class);
                i.putExtra("card_name", cards.getCardName(position));
                i.putExtra("search.results.refresh", true);
                i.putExtra("search.status.restore", true);
                startActivity(i);
            } else if (cards instanceof FormatCardList && !(getMainFragment() instanceof FormatDetailsFragment)) {
                Intent i = new Intent(this, FormatDetailsActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                i.putExtra("format.name.argument.int",
                        ((FormatDetailsFragment) getDetailsFragment()).getCurrentFormat());
                i.putExtra("extra.position.cardlist.int", position);
                i.putExtra("extra.selected.card.name", cards.getCardName(position));
                startActivity(i);
            } else {
                setDetailsFragment((CardFragment.newInstance(cards.getCardName(position), cards.getCardSet(position))));
            }
        } else {
            // Phones pass only the position; the card itself comes from the shared list stored
            // above.
            Intent i = new Intent(this, CardActivity.class);
            i.putExtra("card_position", position);
            startActivity(i);
        }
    }

    public boolean isProVersion() {
        return mIsProVersion;
    }

    protected void runDelayedOnUiThread(final Runnable runnable, int pTimeMilliseconds) {
        // Each call creates its own Timer thread. Its task posts the runnable to the UI thread
        // after pTimeMilliseconds.
        final Timer myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(runnable);
                // Ends the timer's thread; its only task has run.
                myTimer.cancel();
            }
        }, pTimeMilliseconds);
    }

    public void openFacebookPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The installed-package check uses the static context. On success the intent targets the
        // app's own URI, and otherwise it targets the web address.
        try {
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            intent.setData(Uri.parse("fb://page/100000000001"));
        } catch (Exception e) { // catches not only NameNotFound but Security too
            intent.setData(Uri.parse("http://www.facebook.com/examplecardapp"));
        }
        startActivity(intent);
    }

    public void openFormatDetails(int pFormat) {
        Intent i = new Intent(getContext(), FormatDetailsActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.putExtra("format.name.argument.int", pFormat);
        startActivity(i);
    }

    protected void setDetailsFragment(MtgBaseFragment pFragment) {
        // commitAllowingStateLoss lets the swap go through even after state has been saved, at the
        // cost that the change may be missing if the activity is later restored.
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();

        t.replace(R.id.fragment_detail, pFragment);
        t.commitAllowingStateLoss();

        // Visibility is set explicitly so the pane shows even if it was hidden before.
        findViewById(R.id.fragment_detail).setVisibility(View.VISIBLE);

        // Trigger a menu refresh
        runOnUiThread(mUpdateMenuRunnable);
    }

    public boolean hasDetailFragment() {
        // Tablet layouts are recognised by the presence of the fragment_detail view. Without it,
        // navigation uses separate activities.
        return findViewById(R.id.fragment_detail) != null;
    }

    protected MtgBaseFragment getDetailsFragment() {
        // Returns null when nothing has been placed in the pane. The cast requires any fragment
        // there to extend MtgBaseFragment.
        return (MtgBaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_detail);
    }

    public void openSetsLegal(String cardName, String cardId, Serializable availableSets) {
        // On tablet, open the card at its position in the shared card list
        if (hasDetailFragment()) {
            // cardId must be numeric text, or parseLong throws NumberFormatException. If the card
            // is not in the shared list, findCardById returns 0 and the first card opens.
            int position = findCardById(CardActivity.getSharedCardList(), Long.parseLong(cardId));
            Intent i = new Intent(this, CardActivity.class);
            i.putExtra("card_position", position);
            startActivity(i);
        }

        // On handset mode, open a new Activity
        else {
            // Handsets open the set and format screen for a result, using ACTIVITY_SETS_FORMATS as
            // the request code.
            Intent i = new Intent(getContext(), CardSetFormatActivity.class);
            i.putExtra("extra.card.name.string", cardName);
            i.putExtra("extra.card.id.string", cardId);
            i.putExtra("extra.set.array", availableSets);
            startActivityForResult(i, ACTIVITY_SETS_FORMATS);
        }
    }

    /**
     * Linear search by id that returns the first matching position, and 0 both for a null list and
     * for no match. For example, ids [7, 9, 4] with pId 9 give 1, and with pId 5 give 0.
     */
    private int findCardById(CardList cards, long pId) {
        if (cards != null) {
            for (int i = 0; i < cards.getCount(); i++) {
                if (cards.getCardId(i) == pId) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * The default ignores the selection; subclasses may override it.
     */
    public void onSetSelected(int pSet) {
        // nothing to be done here.
    }

    public void openDeckActivity(long deckId) {
        Intent i = new Intent(this, SingleDeckActivity.class);
        i.putExtra("_id", deckId);
        startActivity(i);
    };

    public void openPlaySimulatorActivity(final long deckId) {
        Intent intent = new Intent(this, PlaySimulationActivity.class);
        intent.putExtra("net.brisavia.mtg.extra.deckid.long", deckId);
        startActivity(intent);
    }

    public void openLifeCounter() {
        Intent i = new Intent(this, PlayerLifeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    public void openStats() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Stats default to enabled; when they are disabled the call does nothing.
        boolean statsEnabled = prefs.getBoolean("enable_stats", true);
        if (statsEnabled) {
            // Opens in the detail pane only when the subclass opts in and the layout has a pane.
            // Otherwise StatsActivity is brought forward or started.
            if (openDrawerOptionOnDetailFragment() && hasDetailFragment()) {
                setDetailsFragment(StatsFragment.newInstance(null));
            } else {

                Intent i = new Intent(this, StatsActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
            }
        }
    }

    /**
     * Returning false here makes every drawer entry start its own activity. A subclass that
     * returns true on a tablet layout gets the entry's fragment in the detail pane instead.
     */
    protected boolean openDrawerOptionOnDetailFragment() {
        return false;
    }

    public void openDecks() {
        if (openDrawerOptionOnDetailFragment() && hasDetailFragment()) {
            setDetailsFragment(new DeckListFragment());
        } else {
            Intent i = new Intent(this, DecksActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
        }
    }

    public void openCardLists() {
        if (openDrawerOptionOnDetailFragment() && hasDetailFragment()) {
            setDetailsFragment(CardListsListFragment.newInstance());
        } else {
            Intent i = new Intent(this, CardListsListActivity.class);
            i.putExtra("param.mode", "mode.option.view");
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
        }
    }

    public void openProfiles() {
        if (openDrawerOptionOnDetailFragment() && hasDetailFragment()) {
            setDetailsFragment(new ProfilesFragment());
        } else {
            Intent i = new Intent(this, ProfilesActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
        }
    }

    public void openTrade() {
        if (openDrawerOptionOnDetailFragment() && hasDetailFragment()) {
            setDetailsFragment(new TradeFragment());
        } else {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    public void openFormats() {
        if (openDrawerOptionOnDetailFragment() && hasDetailFragment()) {
            setDetailsFragment(FormatListFragment.newInstance());
        } else {
            Intent intent = new Intent(this, FormatListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    public void openSettings() {
        Intent intent = new Intent(this, Settings.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    public void openUnlockFeatures() {
        if (openDrawerOptionOnDetailFragment() && hasDetailFragment()) {
            setDetailsFragment(UnlockFeaturesFragment.newInstance());
        } else {
            Intent intent = new Intent(this, UnlockFeaturesActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    public void openCardList(long id) {
        openCardList(id, true);
    }

    public void openCardList(long id, boolean pShouldCreateCardList) {
        if (hasDetailFragment()) {
            Intent cards = new Intent(this, CardListsListActivity.class);
            cards.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // The tablet and phone screens receive the list id under different extra keys, and
            // only the tablet screen gets the create flag.
            cards.putExtra("net.brisavia.android.extras.cadlist.id.long", id);
            cards.putExtra("net.brisavia.android.mtg.shouldCreateList.boolean", pShouldCreateCardList);

            // Any data URI on this activity's intent is passed to the opened screen and cleared
            // here, so it is forwarded only once even if openCardList runs again.
            if (getIntent().getData() != null) {
                cards.setData(getIntent().getData());
                getIntent().setData(null);
            }

            startActivity(cards);
        } else {
            Intent intent = new Intent(this, CardListPhoneActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("extra.cardList.id.long", id);

            if (getIntent().getData() != null) {
                intent.setData(getIntent().getData());
                getIntent().setData(null);
            }

            startActivity(intent);
        }
    }

    protected void maybeShowRateUsDialog() {
        // Eligibility is checked before the increment. In a fresh process, resumes with the
        // counter at 0 to 4 fail, so the sixth resume is the first that can show the prompt.
        if (shouldShowRateUsDialog()) {
            runDelayedOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Shown 200 ms later on the UI thread through runDelayedOnUiThread.
                        showRateUsDialog();
                    } catch (Exception e) {
                        // ignore, the Activity may already be gone
                    }
                }
            }, 200);
        }
        sTriesCounter++;
    }

    private static final String PREF_USER_DECLINED_RATING = "net.brisavia.mtg.userDeclinedRating.boolean";
    private static final String PREF_MIN_TIMESTAMP_RATING = "net.brisavia.mtg.minTimestampRating.long";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which stays within int range before being widened to
     * long.
     */
    private static final long MILLISECONDS_IN_A_DAY = 1000 * 60 * 60 * 24;

    private boolean shouldShowRateUsDialog() {
        boolean rateUs = false;
        if (sTriesCounter >= 5) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // only show it if the user didn't decline yet
            if (!prefs.getBoolean(PREF_USER_DECLINED_RATING, false)) {
                // make sure the postponed time has been reached
                long timeToShow = prefs.getLong(PREF_MIN_TIMESTAMP_RATING, System.currentTimeMillis());
                // With no stored timestamp the default is the current time, so this check passes
                // at first eligibility. After a postponement it passes once a day has elapsed.
                if (System.currentTimeMillis() >= timeToShow) {
                    // has more than 2 decks and enough games played
                    if (DecksDao.getNumDecks(getContentResolver()) > 2
                            && GamesDao.checkGamesForRateUs(getContentResolver())) {
                        // Requires more than two decks, that is at least three, plus the games
                        // check from GamesDao.
                        rateUs = true;
                    }
                }
            }
        }
        return rateUs;
    }

    private void showRateUsDialog() {
        // "Yes" opens the store page, "No" records a permanent decline, and "Later" postpones the
        // prompt by a day.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.rate_us_title)
                .setMessage(R.string.rate_us_message).setPositiveButton(R.string.rate_us_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openGooglePlayForRating();
                    }
                }).setNegativeButton(R.string.rate_us_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onUserDeclinedRating();
                    }
                }).setNeutralButton(R.string.rate_us_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onUserDelayedRating();
                    }
                }).create();
        // Button clicks also dismiss the dialog, so this listener runs after every choice as well
        // as after a back press or outside tap. Each choice therefore also pushes the next prompt
        // a day ahead, which a recorded decline overrides.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onUserDelayedRating();
            }
        });
        dialog.show();
    }

    protected void onUserDelayedRating() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        // Stores now plus one day as the earliest time shouldShowRateUsDialog can pass.
        edit.putLong(PREF_MIN_TIMESTAMP_RATING, System.currentTimeMillis() + MILLISECONDS_IN_A_DAY);
        edit.commit();
    }

    protected void onUserDeclinedRating() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        edit.putBoolean(PREF_USER_DECLINED_RATING, true);
        edit.commit();
    }

    protected void openGooglePlayForRating() {
        // Marks the rating as declined before opening the store, so the prompt is not shown again
        // afterwards.
        onUserDeclinedRating();
        final String appPackageName = getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + appPackageName));
        startActivity(intent);
    }

    public void openMenuDrawer() {
        // Only top-level screens create the drawer and toggle, so this must be called from one of
        // them; elsewhere both fields are null.
        mDrawerLayout.openDrawer(Gravity.LEFT);
        mDrawerToggle.syncState();
    }
}
