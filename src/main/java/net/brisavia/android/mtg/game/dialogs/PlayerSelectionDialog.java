/*
 * Dialog for choosing which stored player profile and which deck a game seat uses. The name
 * spinner lists profiles and starts on the seat's current player. setDecksAdapter rebuilds the
 * deck spinner whenever the dialog is shown, another name is picked or the all-decks checkbox
 * changes, listing either every deck or only the chosen player's decks. OK reports the picked
 * profile and deck id back to the Player and closes, and the checkbox state is kept in default
 * shared preferences between dialogs.
 */
package net.brisavia.android.mtg.game.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.game.Player;
import net.brisavia.android.mtg.profiles.ProfilesAdapter;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;

public class PlayerSelectionDialog extends Dialog
        implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener {

    private static final String PREF_ALLOW_ALL_DECKS_USER = "pref.game.user.select.allow.decks.boolean";
    private Spinner mPlayerNameSpinner;
    private Spinner mDecksSpinner;
    private Player mCallback;
    private Context mContext;
    private CheckBox mUseAllDecks;

    public PlayerSelectionDialog(final Context context,
                                 final Player callback) {
        super(context);
        setContentView(R.layout.player_name_and_deck_dialog);
        mCallback = callback;
        mContext = context;
        ProfilesAdapter adapter = ProfilesAdapter.createForSpinner(context);
        int playerPosition = adapter.getPositionForId(callback.getPlayerId());

        findViewById(R.id.button_ok).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);

        mPlayerNameSpinner = (Spinner) findViewById(R.id.player_name_spinner);
        mPlayerNameSpinner.setAdapter(adapter);
        mPlayerNameSpinner.setOnItemSelectedListener(this);

        mUseAllDecks = (CheckBox) findViewById(R.id.allowAllDecksCheckbox);

        // Restores the last checkbox state, off by default.
        mUseAllDecks.setChecked(PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean(PREF_ALLOW_ALL_DECKS_USER, false));

        mUseAllDecks.setOnCheckedChangeListener(this);

        mDecksSpinner = (Spinner) findViewById(R.id.player_deck);
        mPlayerNameSpinner.setSelection(playerPosition);
        setTitle(callback.getDefaultName());
    }

    @Override
    public void show() {
        // Decks are loaded after super.show, so the list is rebuilt each time the dialog opens.
        super.show();
        setDecksAdapter(mContext, mCallback, mCallback.getPlayerId());
    }

    protected void setDecksAdapter(Context context, Player callback, long id) {
        DeckAdapter decksAdapter;
        // When checked, every deck is listed; otherwise only decks linked to the given player id.
        // Both lists are sorted by name.
        if (mUseAllDecks.isChecked()) {
            decksAdapter = new DeckAdapter(context, context.getContentResolver().query(
                    MtgTrackerContentProvider.Decks.getContentUri(),
                    null, null, null, "name ASC"));
        } else {
            decksAdapter = new DeckAdapter(context, context.getContentResolver().query(
                    MtgTrackerContentProvider.DecksPlayer.getContentUri(),
                    null, "player_id = ?", new String[]{String.valueOf(id)}, "name ASC"));
        }
        mDecksSpinner.setAdapter(decksAdapter);

        // Looks for the seat's current deck name among the items and stops at the first match;
        // with no match the spinner keeps the adapter's default position.
        for (int loop = 0; loop < decksAdapter.getCount(); loop++) {
            if (callback.getDeckName().equals(decksAdapter.getItem(loop))) {
                final int newPosition = loop;
                // Posting runs the selection on a later pass of the UI thread, after the new
                // adapter has been set on the spinner.
                mDecksSpinner.post(new Runnable() {
                    @Override
                    public void run() {
                        mDecksSpinner.setSelection(newPosition);
                        mDecksSpinner.invalidate();
                    }
                });
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_ok) {
            // The selected item id is the profile's _id, which getById turns back into a
            // PlayerInfo.
            PlayerInfo pi = PlayerInfo.getById(String.valueOf(mPlayerNameSpinner.getSelectedItemId()), mContext);
            mCallback.onPlayerSelected(pi);

            // The deck is sent only when the deck spinner is not gone, and its id is passed as a
            // string.
            if (mDecksSpinner.getVisibility() != View.GONE) {
                mCallback.setPlayerDeck(String.valueOf(mDecksSpinner.getSelectedItemId()));
            }
            dismiss();
        } else if (v.getId() == R.id.button_cancel) {
            cancel();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
        // The id is read again from the name spinner's adapter for the given position, and the
        // deck list is reloaded for that player.
        id = mPlayerNameSpinner.getAdapter().getItemId(pos);
        setDecksAdapter(mContext, mCallback, id);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Reloads decks for the currently selected player with the new filter, then stores the
        // choice; commit writes synchronously.
        long id = mPlayerNameSpinner.getSelectedItemId();
        setDecksAdapter(mContext, mCallback, id);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREF_ALLOW_ALL_DECKS_USER, isChecked);
        editor.commit();
    }

}
