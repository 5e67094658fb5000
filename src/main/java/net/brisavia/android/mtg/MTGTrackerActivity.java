/*
 * Hosts the app's top-level dashboard and runs one-time data maintenance on the card database.
 * After creation it does three things. It converts the card types of decks, card lists and trades
 * once, behind a progress dialog. It fills in missing card ids on a plain background thread. It
 * asks for storage permissions. On each resume it may offer the data import dialog once, rebuilds
 * the last shown details fragment from its remembered class, and recalculates deck colours once.
 * The remaining callbacks mostly open other activities with intent extras.
 */
package net.brisavia.android.mtg;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import io.fabric.sdk.android.Fabric;

import net.brisavia.android.mtg.dao.CardListsDao;
import net.brisavia.android.mtg.dao.CardsDao;
import net.brisavia.android.mtg.dao.DecksDao;
import net.brisavia.android.mtg.deck.DeckListFragment;
import net.brisavia.android.mtg.deck.DeckUtils;
import net.brisavia.android.mtg.deck.DecksActivity;
import net.brisavia.android.mtg.format.FormatListActivity;
import net.brisavia.android.mtg.profiles.ProfilesActivity;
import net.brisavia.android.mtg.search.CardActivity;
import net.brisavia.android.mtg.search.SearchFragment;
import net.brisavia.android.mtg.search.shared.CardList;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;
import net.brisavia.android.mtg.stats.StatsFragment;
import net.brisavia.android.mtg.trade.TradeDao;
import net.brisavia.android.mtg.trade.TradeFragment;
import net.brisavia.android.mtg.utils.MtgBaseActivity;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

public class MTGTrackerActivity extends MtgBaseActivity<DashboardFragment> implements DeckListFragment.DecksFragmentListener,
        StatsFragment.StatsFragmentListener {

    /**
     * Preference key recording that the import dialog was offered; onResume reads it with a
     * default of false and sets it right after showing the dialog.
     */
    private static final String MIGRATION_DIALOG_SHOWN = "migrate_data_to_pro_showed";
    /**
     * Flag read by areDecksConverted and written by setDecksConverted; afterCreate sets it as soon
     * as the conversion task is started, not when the task finishes.
     */
    private static final String PREF_ARE_DECKS_CONVERTED = "net.brisavia.android.mtg.areDecksConverted.boolean";
    /**
     * Read with a default of true, so the first resume after install recalculates deck colours,
     * then stores false.
     */
    private static final String PREF_NEEDS_UPDATE_DECKS = "needsToUpdateDecks";

    private static final int VERSION_MIGRATE_DECKS = 118;

    /**
     * Package name probed by isFreeVersionInstalled through the package manager.
     */
    private static final String MTG_TRACKER_FREE_PACKAGE = "net.brisavia.android.mtg.free";

    /**
     * Class of the details fragment last passed to setDetailsFragment, kept across instance-state
     * save and restore by class name; onResume builds a fresh instance from it instead of reusing
     * the old object.
     */
    private Class<? extends MtgBaseFragment> mLastFragmentClass;

    @Override
    protected DashboardFragment createMainFragment() {
        return new DashboardFragment();
    }

    @Override
    protected void afterCreate(final Bundle savedInstanceState) {
        // The base setup runs first, so the steps below run after it.
        super.afterCreate(savedInstanceState);

        // Initialize Crashlytics
        Fabric.with(this, new Crashlytics());

        // Convert the card types of decks, card lists and trades once
        if (!areDecksConverted()) {
            // Runs asynchronously; the call returns while migrateDatabase is still working in the
            // background.
            convertDecks();
            // Written immediately after the task is launched, so on the next start the conversion
            // is skipped whether or not it completed.
            setDecksConverted();
        }

        // Starts its own thread, so it can run while the conversion task above is still in
        // progress.
        fixMissingIds();

        checkPermissions();

    }

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 14;
    /**
     * Does nothing when write permission is already granted. Otherwise it requests read and write
     * together under MY_PERMISSIONS_REQUEST_STORAGE, either at once or after the user accepts an
     * explanation dialog when the platform says a rationale should be shown.
     */
    public void checkPermissions() {
        // Check for Read/Write Permissions
        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.permissions_explanation)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Request the permission.
                                ActivityCompat.requestPermissions(MTGTrackerActivity.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        MY_PERMISSIONS_REQUEST_STORAGE);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // DO NOTHING
                            }
                        })
                        .create();
                // Cancel only closes the dialog, so the request waits until this method runs again
                // on a later creation.
                dialog.show();

            } else {
                // Request the permission. The result will be received in onRequestPermissionResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_STORAGE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
            }
        }
    }

    /**
     * Runs fixDecks and then fixCardLists one after the other on a new plain thread, keeping the
     * queries and per-row updates off the main thread; nothing reports completion back to the
     * activity.
     */
    private void fixMissingIds() {
        new Thread() {
            public void run() {
                fixDecks();
                fixCardLists();
            }
        }.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items here, so the menu is still displayed.
        return true;
    }

    /**
     * Repairs deck card rows whose card_id is -1 by looking up the id from the stored card_name.
     * For example, a row with _ID 7 gets getCardIdByName for its name, and the result is written
     * back with the selection "_id = ?" and argument "7". Rows are updated one at a time while the
     * cursor is iterated.
     */
    private void fixDecks() {
        Cursor cursor = getContentResolver().query(
                MtgTrackerContentProvider.DeckCards.getContentUri(), null, "card_id = -1", null, null);

        // Column indexes are resolved once before the loop rather than per row.
        final int rowIdIndex = cursor.getColumnIndex(BaseColumns._ID);
        final int cardNameIndex = cursor.getColumnIndex("card_name");

        while (cursor.moveToNext()) {
            final String rowID = cursor.getString(rowIdIndex);
            final String cardName = cursor.getString(cardNameIndex);

            final long cardId = CardsDao.getCardIdByName(getContentResolver(), cardName);

            ContentValues values = new ContentValues();
            values.put("card_id", cardId);
            // DECK_CARD_BY_ID with the row's _ID as its only argument limits the update to that
            // single row.
            getContentResolver().update(MtgTrackerContentProvider.DeckCards.getContentUri(), values, DECK_CARD_BY_ID,
                    new String[]{ rowID });
        }
        cursor.close();

    }

    /**
     * Same repair as fixDecks, applied to card-list rows through the CardsCardList URI and
     * CARD_LIST_BY_ID.
     */
    private void fixCardLists() {
        Cursor cursor = getContentResolver().query(
                MtgTrackerContentProvider.CardsCardList.getContentUri(), null, "card_id = -1", null, null);

        final int rowIdIndex = cursor.getColumnIndex(BaseColumns._ID);
        final int cardNameIndex = cursor.getColumnIndex("card_name");

        while (cursor.moveToNext()) {
            final String rowID = cursor.getString(rowIdIndex);
            final String cardName = cursor.getString(cardNameIndex);

            final long cardId = CardsDao.getCardIdByName(getContentResolver(), cardName);

            ContentValues values = new ContentValues();
            values.put("card_id", cardId);
            getContentResolver().update(MtgTrackerContentProvider.CardsCardList.getContentUri(), values, CARD_LIST_BY_ID,
                    new String[]{ rowID });
        }
        cursor.close();

    }


    /**
     * Selection with one placeholder for the row _ID, used by fixDecks.
     */
    private static final String DECK_CARD_BY_ID = BaseColumns._ID + " = ?";

    /**
     * Same selection as DECK_CARD_BY_ID, used by fixCardLists.
     */
    private static final String CARD_LIST_BY_ID =
            BaseColumns._ID + " = ?";

    @Override
    protected boolean useSingleFragmentOnTablets() {
        return true;
    }

    private void setDecksConverted() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_ARE_DECKS_CONVERTED, true);
        // commit writes synchronously, so the flag is stored before afterCreate continues.
        editor.commit();
    }

    /**
     * Wraps migrateDatabase in an AsyncTask. onPreExecute shows a progress dialog on the UI
     * thread, doInBackground runs the migration off it, and onPostExecute dismisses the dialog,
     * ignoring any exception the dismiss throws.
     */
    private void convertDecks() {

        class DeckConvert extends AsyncTask<Void, Void, Void> {

            private ProgressDialog mDialog;

            @Override
            protected Void doInBackground(Void... params) {
                migrateDatabase();
                return null;
            }

            @Override
            protected void onPostExecute(final Void result) {
                super.onPostExecute(result);
                try{
                    mDialog.dismiss();
                } catch (Exception ex){}
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mDialog = new ProgressDialog(MTGTrackerActivity.this);
                mDialog.setMessage(MTGTrackerActivity.this.getString(R.string.updating_db));
                mDialog.show();
            }
        }

        // execute returns at once; the dialog and migration proceed on their own.
        new DeckConvert().execute();
    }

    /**
     * Queries every row, with no selection, of the deck-card, card-list and trade tables in turn,
     * handing each cursor to its DAO's updateCardType, which does the actual conversion.
     */
    private void migrateDatabase() {
        Cursor cursor = getContentResolver().query(MtgTrackerContentProvider.DeckCards.getContentUri(), null, null, null, null);
        DecksDao.updateCardType(getBaseContext(), cursor);

        cursor = getContentResolver().query(MtgTrackerContentProvider.CardsCardList.getContentUri(), null, null, null, null);
        CardListsDao.updateCardType(getApplicationContext(), cursor);

        cursor = getContentResolver().query(MtgTrackerContentProvider.Trades.getContentUri(), null, null, null, null);
        TradeDao.updateCardType(getApplicationContext(), cursor);

    }

    private boolean areDecksConverted() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Defaults to false, so a first launch with no stored flag runs the conversion.
        return settings.getBoolean(PREF_ARE_DECKS_CONVERTED, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        mRegisterForHome = false;
        // The import dialog is considered only when both conditions hold.
        if (mIsProVersion && isFreeVersionInstalled()) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            boolean showDialog = !settings.getBoolean(MIGRATION_DIALOG_SHOWN, false);

            if (showDialog) {
                ImportDialog dialog = new ImportDialog(this);
                dialog.show();

                // The flag is stored right after show(), so the dialog is offered once no matter
                // how the user answers it.
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(MIGRATION_DIALOG_SHOWN, true);
                editor.commit();
            }

        }

        // Null until a details fragment has been set or a class name was restored from saved
        // state.
        if (mLastFragmentClass != null) {
            try {
                // Needs a public no-argument constructor; if reflection fails the exception is
                // swallowed and the current details fragment is left as it is.
                MtgBaseFragment lastFragment = mLastFragmentClass.newInstance();
                // A rebuilt search fragment is told to refresh its results and restore its status
                // through these argument flags.
                if (lastFragment instanceof SearchFragment) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("search.results.refresh", true);
                    bundle.putBoolean("search.status.restore", true);
                    lastFragment.setArguments(bundle);
                }

                // Goes through this class's override, which records the same class again in
                // mLastFragmentClass.
                setDetailsFragment(lastFragment);
            } catch (Exception e) {}
        }

        if (needsToUpdateDecks()) {
            // Update colors of decks and stats
            DeckUtils.calculateColorOfAllDecks(MTGTrackerActivity.this);

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MTGTrackerActivity.this);
            SharedPreferences.Editor editor = settings.edit();
            // Cleared after recalculating, so later resumes skip this step until the flag is set
            // true again.
            editor.putBoolean(PREF_NEEDS_UPDATE_DECKS, false);
            editor.commit();
        }
    }

    private boolean needsToUpdateDecks() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MTGTrackerActivity.this);
        return settings.getBoolean(PREF_NEEDS_UPDATE_DECKS, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the analytics session when the activity is destroyed.
        GoogleAnalyticsTracker.getInstance().stopSession();
    }

    @Override
    protected boolean openDrawerOptionOnDetailFragment() {
        return true;
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which yields false;
     * any other outcome yields true.
     */
    public boolean isFreeVersionInstalled() {
        boolean installed = false;
        try {
            getPackageManager().getPackageInfo(MTG_TRACKER_FREE_PACKAGE, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The import item sets retValue to true. The settings item starts the activity but leaves
        // retValue false, so the base class also receives that item.
        boolean retValue = false;

        if (item.getItemId() == R.id.menu_import) {
            ImportDialog dialog = new ImportDialog(MTGTrackerActivity.this);
            dialog.show();
            retValue = true;
        } else if (item.getItemId() == R.id.menu_settings) {
            Intent intent = new Intent(this, Settings.class);
            // REORDER_TO_FRONT brings an existing Settings activity in the task forward instead of
            // stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }

        if (!retValue) {
            retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    @Override
    public void openDeckActivity(final long deckId) {
        Intent intent = new Intent(getContext(), DecksActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The deck id travels under the _ID column name as the extra key.
        intent.putExtra(BaseColumns._ID, deckId);
        startActivity(intent);
    }

    @Override
    public void openFormatDetails(final int name) {
        Intent intent = new Intent(getContext(), FormatListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The format is passed as an int under this extra key.
        intent.putExtra("format.name.argument.int", name);
        startActivity(intent);
    }

    @Override
    public void setDetailsFragment(MtgBaseFragment fragment) {
        super.setDetailsFragment(fragment);

        // Records the class after the base class has set the fragment; onResume and
        // onSaveInstanceState rely on it.
        mLastFragmentClass = fragment.getClass();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a class that was actually set is saved, so a null value never reaches the bundle.
        if (mLastFragmentClass != null)
            outState.putString(SELECTED_FRAGMENT_CLASS_NAME, mLastFragmentClass.getName());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Cleared first, so a missing or unloadable class name leaves no stale class behind;
        // Class.forName failures are swallowed.
        mLastFragmentClass = null;
        String fragmentClassName = savedInstanceState.getString(SELECTED_FRAGMENT_CLASS_NAME);
        if (fragmentClassName != null) {
            try {
                mLastFragmentClass = (Class<? extends MtgBaseFragment>) Class
                        .forName(fragmentClassName);
            } catch (Exception e) {}
        }
    }

    private static final String SELECTED_FRAGMENT_CLASS_NAME = "save.selected.fragment.class.name";

    @Override
    public void filterStats(String name, String opponent, String opponentDeck) {
        // The three filter values go to StatsActivity as separate extras, one per key.
        Intent intent = new Intent(this, StatsActivity.class);
        intent.putExtra("filter_deck", name);
        intent.putExtra("filter_oponent", opponent);
        intent.putExtra("filter_op_deck", opponentDeck);
        startActivity(intent);
    }

    @Override
    public void onStatsChanged() {
        MtgBaseFragment detailsFragment = getDetailsFragment();

        // Stats are reloaded only when the current details fragment is a StatsFragment; otherwise
        // the notification is ignored.
        if (detailsFragment instanceof StatsFragment)
            ((StatsFragment) detailsFragment).reloadStats();
    }

    @Override
    protected boolean isTopLevelActivity() {
        return true;
    }

    @Override
    public void onDeckDeleted(final long id) {
        // Do Nothing
    }

    @Override
    public void openCardActivity(final CardList cardList, int position) {
        // With trades showing, the card list is stored in CardActivity's shared slot and
        // TradeActivity is opened with the card name at the given position; every other case uses
        // the base behaviour.
        if (getDetailsFragment() instanceof TradeFragment) {
            CardActivity.storeSharedCardList(cardList);

            Intent intent = new Intent(this, TradeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("card_name", cardList.getCardName(position));
            startActivity(intent);
        } else {
            super.openCardActivity(cardList, position);
        }
    }

    @Override
    public void openProfileById(final long id) {
        // The profile activity is started only when a details fragment exists; otherwise the call
        // does nothing.
        if (hasDetailFragment()) {
            Intent profilesIntent = new Intent(getContext(), ProfilesActivity.class);
            profilesIntent.putExtra("net.brisavia.mtg.player.id", id);
            profilesIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(profilesIntent);
        }
    }


}
