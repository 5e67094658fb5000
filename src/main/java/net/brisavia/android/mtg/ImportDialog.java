/*
 * Copies a user's decks, deck cards, players, deck-player links and game records from the importer
 * content provider into the app's own provider, driven from a dialog. Pressing migrate starts a
 * background thread that runs the steps in a fixed order, because later steps translate old ids
 * through maps that earlier steps fill. Deck maps are built by inspectDecks and extended by
 * migrateDecks, player maps by migrateUsers, and migrateStats reads all of them. Progress and the
 * final or error state are pushed back to the dialog's views with runOnUiThread, since the thread
 * must not touch views itself.
 */
package net.brisavia.android.mtg;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import net.brisavia.android.mtg.dao.DecksDao;
import net.brisavia.android.mtg.deck.DeckUtils;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;
import net.brisavia.android.mtg.sql.MtgTrackerContentProviderPro;

public class ImportDialog extends Dialog implements View.OnClickListener {

    /**
     * Status text view, reused for the intro text, each progress message, completion and error.
     */
    private TextView decksInfo;
    /**
     * Local deck name to local deck id, filled only by inspectDecks from the app's own Decks
     * table.
     */
    private Map<String, String> mExistingDecks;
    /**
     * Importer deck id to local deck id; migrateDecks skips any old id already present here, so
     * rerunning does not duplicate mapped decks.
     */
    private Map<String, String> mMigratedDecks;
    /**
     * Player name to local player id, used by migrateStats to fill player_id and opponent_id from
     * the name columns of imported games.
     */
    private Map<String, String> mMigratedUsers;
    /**
     * Importer player id to local player id, filled only by migrateUsersAsIs and read by
     * migratePlayerDecks.
     */
    private Map<String, String> mMigratedUserIds;
    private Activity mContext;

    public ImportDialog(Activity context) {
        super(context);
        mContext = context;
        setContentView(R.layout.dialog_migrate);

        findViewById(R.id.migrate).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
        decksInfo = (TextView) findViewById(R.id.migrating_decks_info);
        decksInfo.setText(mContext.getString(R.string.migrate_dialog_text));
        setTitle(mContext.getString(R.string.migrate_dialog_title));
    }

    @Override
    public void onClick(View v) {
        // The migrate button is disabled before the thread starts, so a second tap cannot launch a
        // concurrent migration; showErrorMessage re-enables it for a retry.
        if (v.getId() == R.id.migrate) {
            findViewById(R.id.migrate).setEnabled(false);
            performMigration();
        } else if (v.getId() == R.id.cancel || v.getId() == R.id.close) {
            dismiss();
        }
    }

    private void performMigration() {
        Thread migrationThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Order matters: inspectDecks creates the deck maps that migrateDecks extends,
                    // and migrateUsers must run before migrateStats, which reads every map. Any
                    // exception from these steps aborts the remaining ones and shows the error
                    // state instead of completion.
                    inspectDecks();
                    migrateDecks();
                    onDecksMigrationFinished();
                    migrateUsers();
                    migrateStats();
                    onStatsMigrationFinished();
                    onWishlistMigrationFinished();
                } catch (Exception e) {
                    showErrorMessage();
                }
            }
        };

        decksInfo.setText(mContext.getText(R.string.migrating_decks));
        findViewById(R.id.migration_progress).setVisibility(View.VISIBLE);
        migrationThread.start();
    }

    /**
     * Both player maps are recreated here, so each run starts from empty user mappings. If copying
     * the importer's player table or its links throws, players are instead derived from the player
     * and opponent name columns of the imported games; entries added before the failure stay in
     * the maps.
     */
    protected void migrateUsers() {
        mMigratedUsers = new HashMap<String, String>();
        mMigratedUserIds = new HashMap<String, String>();
        try {
            migrateUsersAsIs();
            migratePlayerDecks();
        } catch (Exception e) {
            migrateNames("player", "deck");
            migrateNames("opponent", "opponent_deck");
        }
    }

    /**
     * Reads the given name column and deck column from each imported game row. A name found
     * locally reuses that player's id; an unknown name not yet in mMigratedUsers gets a new local
     * player whose id is taken from the last segment of the returned uri. The name-to-id pair is
     * then stored and a deck-player link is ensured for that game row.
     */
    protected void migrateNames(String identityColumn, String deckColumn) {
        Cursor cursor = mContext.getContentResolver().query(
                MtgTrackerContentProviderPro.GamesImporter.getContentUri(), new String[] {
                        identityColumn, deckColumn }, null, null, null);

        while (cursor.moveToNext()) {
            String name = cursor.getString(0);
            String id = null;
            Cursor players = mContext.getContentResolver().query(
                    MtgTrackerContentProvider.Players.getContentUri(),
                    new String[] { BaseColumns._ID }, "name = ?",
                    new String[] { name }, null);
            if (players.moveToFirst()) {
                id = players.getString(0);
            } else if (mMigratedUsers.get(name) == null) {
                ContentValues values = new ContentValues();
                values.put("name", name);
                Uri uri = mContext.getContentResolver().insert(
                        MtgTrackerContentProvider.Players.getContentUri(), values);
                id = uri.getLastPathSegment();
            }
            // The per-row lookup cursor is closed before the next game row so cursors do not pile
            // up over a long game list.
            players.close();
            
            mMigratedUsers.put(name, id);
            migratePlayerDecksIfNeeded(cursor, id);
        }
        cursor.close();
    }

    /**
     * Expects the cursor to be positioned on a row whose column 1 holds the deck value from
     * migrateNames' projection. That value is first tried as a key in mExistingDecks and then in
     * mMigratedDecks; the link row is only inserted when no row with this deck and player pair
     * exists yet.
     */
    protected void migratePlayerDecksIfNeeded(Cursor cursor, String userId) {
        String deckName = cursor.getString(1);
        String deckId = mExistingDecks.get(deckName);
        if (deckId == null) {
            deckId = mMigratedDecks.get(deckName);
        }
        Cursor link = mContext.getContentResolver().query(
                MtgTrackerContentProvider.DecksPlayer.getContentUri(),
                null,
                "deck_id = ? AND player_id = ?",
                new String[] { deckId, userId }, null);

        if (link.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put("deck_id", deckId);
            values.put("player_id", userId);
            mContext.getContentResolver().insert(
                    MtgTrackerContentProvider.DecksPlayer.getContentUri(), values);
        }
        link.close();
    }

    /**
     * Matches each importer player to a local player by name; on a match both maps point at the
     * existing local id, otherwise a new player is inserted with the name and dci value. For
     * example, importer player id 3 named Ann with no local match, inserted as local id 8, yields
     * mMigratedUserIds 3 to 8 and mMigratedUsers Ann to 8.
     */
    private void migrateUsersAsIs() {
        Cursor players = mContext.getContentResolver().query(
                MtgTrackerContentProviderPro.PlayersImporter.getContentUri(), null, null, null, null);
        int nameIdx = players.getColumnIndex("name");
        int dciIdx = players.getColumnIndex("dci");
        int idIdx = players.getColumnIndex(BaseColumns._ID);
        while (players.moveToNext()) {
            String name = players.getString(nameIdx);
            String id = players.getString(idIdx);
            Cursor user = mContext.getContentResolver().query(
                    MtgTrackerContentProvider.Players.getContentUri(), null,
                    "name = ?",
                    new String[] { name }, null);
            if (user.moveToFirst()) {
                String newUserId = user.getString(user.getColumnIndex(BaseColumns._ID));
                mMigratedUserIds.put(id, newUserId);
                mMigratedUsers.put(name, newUserId);
            } else {
                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("dci", players.getString(dciIdx));
                Uri uri = mContext.getContentResolver().insert(
                        MtgTrackerContentProvider.Players.getContentUri(), values);
                mMigratedUsers.put(name, uri.getLastPathSegment());
                mMigratedUserIds.put(id, uri.getLastPathSegment());
            }
            user.close();
        }
        players.close();
    }
    
    /**
     * Recreates the importer's deck-player links in local ids, translating the player through
     * mMigratedUserIds and the deck through mMigratedDecks, and skips pairs that already exist
     * locally so repeated runs do not add duplicate links.
     */
    private void migratePlayerDecks() {
    	Cursor importerLinks = mContext.getContentResolver().query(
    			MtgTrackerContentProviderPro.DecksPlayerImporter.getContentUri(), null, null, null, null);
    	int playerIdIdx = importerLinks.getColumnIndex("player_id");
    	int deckIdIdx = importerLinks.getColumnIndex("deck_id");
    	while (importerLinks.moveToNext()) {
    		String oldPlayerId = importerLinks.getString(playerIdIdx);
    		String oldDeckId = importerLinks.getString(deckIdIdx);
    		String newPlayerId = mMigratedUserIds.get(oldPlayerId);
    		String newDeckId = mMigratedDecks.get(oldDeckId);
    		Cursor localLink = mContext.getContentResolver().query(
    				MtgTrackerContentProvider.DecksPlayer.getContentUri(), 
    				null, 
    				"player_id = ? AND deck_id = ?", 
    				new String[]{ newPlayerId, newDeckId }, 
    				null);
    		if (!localLink.moveToFirst()) {
    			ContentValues values = new ContentValues();
    			values.put("player_id", newPlayerId);
    			values.put("deck_id", newDeckId);
    			mContext.getContentResolver().insert(
    					MtgTrackerContentProvider.DecksPlayer.getContentUri(), 
    					values);
    		}
    		localLink.close();
    	}
    	importerLinks.close();
    }

    /**
     * Final step of a successful run: swaps migrate and cancel for close and hides the progress
     * indicator; it only updates the dialog and copies no data itself.
     */
    protected void onWishlistMigrationFinished() {
        mContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                decksInfo.setText(mContext.getString(R.string.migration_complete));
                findViewById(R.id.migrate).setVisibility(View.GONE);
                findViewById(R.id.cancel).setVisibility(View.GONE);
                findViewById(R.id.close).setVisibility(View.VISIBLE);
                findViewById(R.id.migration_progress).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Leaves the dialog open with the error text and an enabled migrate button, so the user can
     * start the whole sequence again; already copied rows are skipped by the existence checks on a
     * rerun.
     */
    private void showErrorMessage() {
        mContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                decksInfo.setText(mContext.getString(R.string.migration_error));
                findViewById(R.id.migrate).setEnabled(true);
                findViewById(R.id.migration_progress).setVisibility(View.GONE);
            }
        });
    }

    public void onDecksMigrationFinished() {
        mContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                decksInfo.setText(mContext.getString(R.string.migrating_stats));
            }
        });
    }

    private void onStatsMigrationFinished() {
        mContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                decksInfo.setText(mContext.getString(R.string.migrating_wishlist));
            }
        });
    }

    /**
     * Prepares deck mapping before any deck is copied. The pair 0 to 0 is seeded first, so an
     * imported deck id of 0 maps to 0 and is never inserted by migrateDecks. Imported decks whose
     * name already exists locally map to that local deck instead of being copied; for example
     * local Burn with id 12 and importer deck 5 named Burn give mMigratedDecks 5 to 12.
     */
    public void inspectDecks() {
        mExistingDecks = new HashMap<String, String>();
        mMigratedDecks = new HashMap<String, String>();
        mMigratedDecks.put("0", "0");
        Cursor cursor = mContext.getContentResolver().query(
                MtgTrackerContentProvider.Decks.getContentUri(), null, null, null,
                null);

        int nameIdx = cursor.getColumnIndex("name");
        int idIdx = cursor.getColumnIndex(BaseColumns._ID);

        while (cursor.moveToNext()) {
            String deckName = cursor.getString(nameIdx);
            mExistingDecks.put(deckName, cursor.getString(idIdx));
        }
        cursor.close();
        try {
            Cursor importerCursor = mContext.getContentResolver().query(
                    MtgTrackerContentProviderPro.DecksImporter.getContentUri(), null, null, null, null);

            // The column positions used here come from the local decks cursor, not from the
            // importer cursor.
            while (importerCursor.moveToNext()) {
                String deckName = importerCursor.getString(nameIdx);
                String deckId = mExistingDecks.get(deckName);
                if (deckId != null) {
                    mMigratedDecks.put(importerCursor.getString(idIdx), deckId);
                }
            }
            importerCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each imported game unless a local game with the same date value already exists, using
     * the date as the duplicate check. Deck columns are translated through mMigratedDecks by old
     * id and player columns through mMigratedUsers by name; an old id or name missing from a map
     * is stored as a null value.
     */
    private void migrateStats() {
        Cursor cursor = mContext.getContentResolver().query(
                MtgTrackerContentProviderPro.GamesImporter.getContentUri(), null,
                null, null, null);

        int dateIdx = cursor.getColumnIndex("date");
        int winIdx = cursor.getColumnIndex("win");
        int deckIdx = cursor.getColumnIndex("deck");
        int opponentIdx = cursor.getColumnIndex("opponent");
        int playerIdx = cursor.getColumnIndex("player");
        int opponentDeckIdx = cursor.getColumnIndex("opponent_deck");

        while (cursor.moveToNext()) {
            String date = cursor.getString(dateIdx);
            Cursor games = mContext.getContentResolver().query(
                    MtgTrackerContentProvider.Games.getContentUri(), null,
                    "date = " + date, null, null);
            if (games.getCount() == 0) {
                String player = cursor.getString(playerIdx);
                String opponent = cursor.getString(opponentIdx);

                ContentValues values = new ContentValues();
                values.put("date", date);
                values.put("deck", mMigratedDecks.get(cursor.getString(deckIdx)));
                values.put("opponent_deck",
                        mMigratedDecks.get(cursor.getString(opponentDeckIdx)));
                values.put("win", cursor.getString(winIdx));
                values.put("player_id", mMigratedUsers.get(player));
                values.put("opponent_id", mMigratedUsers.get(opponent));
                mContext.getContentResolver().insert(
                        MtgTrackerContentProvider.Games.getContentUri(), values);
            }
            games.close();
        }
        cursor.close();
    }

    /**
     * Inserts each importer deck not already mapped, records its new local id as the last segment
     * of the returned uri, copies its cards under that id, then recomputes the deck's colours from
     * the new id. The mapping is stored before migrateCardsFromDeck runs because that method reads
     * the new id back from mMigratedDecks.
     */
    private void migrateDecks() {
        Cursor cursor = mContext.getContentResolver().query(
                MtgTrackerContentProviderPro.DecksImporter.getContentUri(), null,
                null, null, null);

        int nameIdx = cursor.getColumnIndex("name");
        int typeIdx = cursor.getColumnIndex("type");
        int idIdx = cursor.getColumnIndex(BaseColumns._ID);

        while (cursor.moveToNext()) {
            String oldDeckId = cursor.getString(idIdx);
            if (mMigratedDecks.get(oldDeckId) == null) {
                String deckName = cursor.getString(nameIdx);
                String type = cursor.getString(typeIdx);

                ContentValues values = new ContentValues();
                values.put("name", deckName);
                values.put("type", type);
                Uri uri = mContext.getContentResolver().insert(
                        MtgTrackerContentProvider.Decks.getContentUri(), values);
                mMigratedDecks.put(oldDeckId, uri.getLastPathSegment());
                migrateCardsFromDeck(oldDeckId);

                DeckUtils.updateDeckColors(Long.parseLong(uri.getLastPathSegment()), deckName, mContext);
            }
        }
        cursor.close();
    }

    /**
     * Copies every card row of one imported deck under its new local deck id, keeping card id,
     * name, main and sideboard amounts and card type as strings.
     */
    private void migrateCardsFromDeck(String oldDeckId) {
        Cursor cursor = mContext.getContentResolver().query(
                MtgTrackerContentProviderPro.DeckCardsImporter.getContentUri(),
                null, "deck_id = ?", new String[] {
                    oldDeckId }, null);
        String deckId = mMigratedDecks.get(oldDeckId);

        int cardIdIdx = cursor.getColumnIndex("card_id");
        int cardNameIdx = cursor.getColumnIndex("card_name");
        int amountIdx = cursor.getColumnIndex("amount");
        int sbIdx = cursor.getColumnIndex("sb_amount");
        int cardTypeIdx = cursor.getColumnIndex("card_type");

        while (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            values.put("deck_id", deckId);
            values.put("card_id", cursor.getString(cardIdIdx));
            values.put("card_name", cursor.getString(cardNameIdx));
            values.put("amount", cursor.getString(amountIdx));
            values.put("sb_amount", cursor.getString(sbIdx));
            values.put("card_type", cursor.getString(cardTypeIdx));
            mContext.getContentResolver().insert(
                    MtgTrackerContentProvider.DeckCards.getContentUri(), values);
        }
        cursor.close();
        // Cursor over all deck cards, handed to DecksDao.updateCardType()
        Cursor dc = mContext.getContentResolver().query(
                MtgTrackerContentProvider.DeckCards.getContentUri(), null, null,
                null, null);
        // The query has no selection, so each call passes every local deck-card row, not only the
        // cards just copied for this deck.
        DecksDao.updateCardType(mContext, dc);
    }
}
